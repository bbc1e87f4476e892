package com.torledex.droid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Profile;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's own Twitter accounts as profiles and offers a search by screen name; both open
 * ProfileActivity. State is kept in ConfigurationData so it survives configuration changes.
 */
public class ProfilesActivity extends BaseActivity {
	private static final String TAG = "Profiles Activity";

	// Reference to the activity. Important for inline classes.
	ProfilesActivity activity = this;
	
	// Current configuration data (UI).
	protected ConfigurationData data = null;

	// The layout inflater.
	protected LayoutInflater inflater;
	
	// Navigation bar UI components. 
	protected Button navigationBackButton;
	protected TextView navigationTitle;
	protected ImageButton navigationComposeButton;
	
	protected EditText searchField;
	protected ImageButton searchButton;

	protected ListView profilesList;
	
	protected ProfileListAdapter profilesAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);        
        
        // Get the UI components.
        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
        
     	// Save the UI components.
    	searchField = (EditText) findViewById(R.id.search_field); 
    	searchButton = (ImageButton) findViewById(R.id.search_button);
        
        profilesList = (ListView) findViewById(R.id.list);
 
        // Set the title of the page.
        navigationTitle.setText(R.string.title_profiles);
        
        // Back button customization.
        navigationBackButton.setText(R.string.button_back);
        
        // Get the layout inflater and save it.
		inflater = LayoutInflater.from(this);
		
        navigationBackButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
        // Compose button customization.
        navigationComposeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
        		Intent intent = new Intent(activity,ComposeActivity.class);
        		// data is set in onCreate before any click can happen, but its account may still
        		// be null, in which case the extra is left out.
        		if (data.account != null)
        			intent.putExtra("account", data.account.name());
				activity.startActivity(intent);
			}
		});     
		
		// Any editor action, including Enter, starts the search; a hardware Enter reports its key
		// down and its key up, and only the down counts. Returning true consumes it, so the
		// keyboard performs no default action.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					performSearch();
				return true;
			}
		});
        
        searchButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				performSearch();
			}
		});     
  
        // Gets the object returned by onRetainNonConfigurationInstance before a configuration
        // change. Any exception, including a failed cast, leaves data null and falls through to a
        // fresh start.
        try {
        	data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception e) { }
       
        // Initialize content.
        if (data == null) {
        	data = new ConfigurationData();

        	Intent intent = getIntent();
        	
		    // The account named in the extra wins. If the extra is absent or the lookup gives
		    // null, the last used account is taken, which may itself be null.
		    if (intent.hasExtra("account"))
        		data.account = Workspace.account(intent.getStringExtra("account"));
        	if (data.account == null) {
        		data.account = Globals.lastAccountUsed();
        	}
        	
        	// Snapshot of the Twitter accounts at creation. Other account kinds are skipped, and
        	// accounts added later appear only in a new instance.
        	data.profiles = new ArrayList<Profile>();
        	for (Account account: Workspace.accounts())
        		if (account instanceof TwitterAccount) {
        			data.profiles.add(((TwitterAccount)account).asProfile());
        		}

            // Track page view
            trackView("/profiles/index");
        }
	}
	
	@Override
	public void onResume() {
		if (Globals.debug)
			Log.d(TAG, "onResume");
		super.onResume();
		
		// Initialize contents of the activity.
		setupContent();
	}
	
	@Override
	public void onPause() {
		if (Globals.debug)
			Log.d(TAG, "onPause");
		
		// Collect some information from the search fields.
		data.search = searchField.getText().toString().trim();
	    
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (Globals.debug)
			Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeps the account, search text and profile list across a configuration change.
		return data;
	}
	
	// Initialize the contents of the activity with information from the
	// configuration data.
	public void setupContent() {
		// An empty or missing search is not written back, so it never clears what the field
		// already holds.
		if (data.search != null && data.search.length() > 0)
			searchField.setText(data.search);
		
		// Built once per activity instance, so repeated resumes keep the same adapter. A recreated
		// activity builds a new one over the retained list.
		if (profilesAdapter == null) {
			profilesAdapter = new ProfileListAdapter(profilesList, data.profiles);
			profilesList.setAdapter(profilesAdapter);
		}
	}
	
	public void performSearch() {
		// The trimmed text is sent as profile_name even when it is empty.
		data.search = searchField.getText().toString().trim();
		Intent intent = new Intent(this, ProfileActivity.class);
		if (data.account != null)
			intent.putExtra("account", data.account.name());
    	intent.putExtra("profile_name", data.search);
		startActivity(intent);	
	}
	
	@Override
	public boolean onSearchRequested() {
		// This activity does not support search.
		return false;
	}

	/**
	 * Fields start null. onCreate fills account and profiles, and search is set on pause or when a
	 * search is performed.
	 */
	protected static class ConfigurationData {
		Account account;			// The active account.
		String search;				// Search string.
		List<Profile> profiles;
		
		protected ConfigurationData() {
			account = null;
			search = null;
			profiles = null;
		}
	}
	
	/**
	 * Lists the profiles plus one trailing notice row while loading is true. loading starts false
	 * and is not changed in this class.
	 */
	public class ProfileListAdapter extends BaseAdapter implements ListAdapter, AbsListView.OnScrollListener {
		private static final String TAG = "ProfileListAdapter";
		
		public static final int FOLLOWING = 0;
		public static final int FOLLOWERS = 1;
		int mode;
		ListView listView;
		boolean loading;
		List<Profile> profiles;
		
		public ProfileListAdapter(ListView listView, List<Profile> profiles) {
			this.listView = listView;
			this.profiles = profiles;
			// Takes over the list's scroll and item click listeners, replacing any that were set
			// before.
			this.listView.setOnScrollListener(this);
			this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> list, View item,	int index, long arg3) {
					// The tag is the ProfileTagData set in getView. Only profile rows open
					// ProfileActivity; notice rows ignore taps.
					ProfileTagData tag = (ProfileTagData) item.getTag();
					if (tag.layout == R.layout.item_profile) {
						Intent intent = new Intent(activity,ProfileActivity.class);
			    		if (data.account != null)
			    			intent.putExtra("account", data.account.name());
						intent.putExtra("profile_name", tag.profile.screenName);
						intent.putExtra("profile_id", tag.profile.userId);
						intent.putExtra("profile_image", tag.profile.profileImageUrl);
						intent.putExtra("profile_full_name", tag.profile.fullName);
						activity.startActivity(intent);						
					}
				}
			});
			this.loading = false;
		}
		
		public int getCount() {
			// While loading, one extra row is counted for the notice: 3 profiles give 4 rows.
			return profiles.size() + (loading ? 1 : 0);
	    }

	    public Object getItem(int position) {
	    	return position < (profiles.size() - (loading ? 1 : 0)) ? profiles.get(position) : "Loading";
	    }

	    public long getItemId(int position) {
	    	return position;
	    }
	    
	    public int getItemViewType(int position) {
	    	return position < (profiles.size() - (loading ? 1 : 0)) ? 0 : 1;
	    }
	    
	    /**
	     * Recycles recycledView only when its tag was built for the same layout; otherwise it inflates a
	     * fresh view, so the ProfileTagData fields always match the layout.
	     */
	    public View getView(int position, View recycledView, ViewGroup parent) {
	    	Object object = getItem(position);
	    	
	    	// Find the resource to load.
	    	int layout;
	    	if (position < (profiles.size() - (loading ? 1 : 0))) 
	    		layout = R.layout.item_profile;
	    	else  
	    		layout = R.layout.message_notice;
	    	
	    	ViewGroup view;
	    	ProfileTagData tag;
	    	if (recycledView == null) {
	    		view = (ViewGroup) inflater.inflate(layout, parent, false);
	    		tag = new ProfileTagData(view, layout);
		    	view.setTag(tag);
		    	
	    	} else {
	    		view = (ViewGroup) recycledView;
		    	tag = (ProfileTagData) view.getTag();
		    	
		    	// Check if we need to reload the notice because of change of UI.
		    	// There are two possible UI for notices.
		    	// If the layout needs to be switched, we should get a new layout.
		    	if (tag.layout != layout) {
		    		view = (ViewGroup) inflater.inflate(layout, parent, false);
		    		tag = new ProfileTagData(view, layout);
			    	view.setTag(tag);
		    	}
	    	}
	    	
	    	if (layout == R.layout.item_profile) {
				tag.profile = (Profile) object;
				tag.title.setText(tag.profile.screenName);
				tag.subTitle.setText(tag.profile.fullName);
				Requester.loadImageIntoView(
						tag.image, tag.profile.profileImageUrl, 
						R.drawable.empty_profile_image);	    	   		
			} else {
				// Clears the profile, text and drawables that a recycled notice view may still
				// show.
				tag.profile = null;
				tag.progress.setVisibility(View.VISIBLE);
	    		tag.title.setText("");
	    		tag.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    		tag.subTitle.setText("");
			}
	    	
	    	return view;
	    }
	    
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	
    /**
     * View holder kept as a row's tag. Which fields are set depends on the layout: profile rows
     * fill title, subTitle and image, and notice rows fill title, subTitle and progress.
     */
    class ProfileTagData {
    	int layout;
    	Profile profile;
    	// Views of the current layout; unused ones stay null.
		TextView title;
		TextView subTitle;
		ImageView image;
		ProgressBar progress;

		ProfileTagData(View view, int layout) {
			profile = null;
			this.layout = layout;
			if (layout == R.layout.item_profile) {
				title = (TextView) view.findViewById(R.id.title);
				subTitle = (TextView) view.findViewById(R.id.subtitle);
				image = (ImageView) view.findViewById(R.id.image);
				progress = null;
			} else {
				title = (TextView) view.findViewById(R.id.from_text);
				subTitle = (TextView) view.findViewById(R.id.message_text);
				image = null;
				progress = (ProgressBar) view.findViewById(R.id.progress);
			}
		}
	}

}
