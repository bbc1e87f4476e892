package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterSearch;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.TabHostDonut;
import com.torledex.droid.util.TabWidgetDonut;

import java.util.List;

/**
 * Search screen with a single trending tab. Its state lives in ConfigurationData, which is handed
 * back across configuration changes so the typed query, account and tab survive a rotation.
 */
public class SearchActivity extends BaseActivity {
	private static final String TAG = "Search Activity";
	
	protected static final int TRENDING_TAB = 0;
	
    /**
     * Lets the anonymous listeners and the inner task reach the outer instance.
     */
    SearchActivity activity = this;
	protected LayoutInflater inflater;
    protected ConfigurationData data = null;

	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected TabHostDonut tabHost;
	protected TabWidgetDonut tabWidget;

	protected ListView trendingList;
	protected View trendingProgressBar;
	
	protected EditText searchField;
	protected ImageButton searchButton;
	
	protected TwitterSearchAdapter trendingAdapter;
	
	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// Standard layout elements
		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

		searchField = (EditText) findViewById(R.id.search_field);
		searchButton = (ImageButton) findViewById(R.id.search_button);
		
		tabHost = (TabHostDonut) findViewById(R.id.tabhost);
		tabWidget = (TabWidgetDonut) findViewById(android.R.id.tabs);
		
		trendingList = (ListView) findViewById(R.id.trending_list);
		trendingProgressBar = findViewById(R.id.trending_progress_bar);
		
		navigationTitle.setText(R.string.title_search);
		navigationBackButton.setText(R.string.button_back);
		
		trendingAdapter = new TwitterSearchAdapter(trendingList);
		trendingList.setAdapter(trendingAdapter);
		
		inflater = LayoutInflater.from(this);
		
		// Set all event handlers
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		navigationComposeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				// data is only assigned further down in onCreate, but clicks cannot arrive until
				// onCreate has returned, so it is set by then.
				if (data.account != null) {
					intent.putExtra("account", data.account.name());
				}
				activity.startActivity(intent);		
			}
		});
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				// Every editor action, including Enter, starts a search; a hardware Enter reports
				// its key down and its key up, and only the down counts. Returning true consumes
				// it.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					performSearch();
				return true;
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSearch();
			}
		});
		
		trendingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is set by TwitterSearchAdapter.getView and holds the search bound to
				// this row.
				SearchTagData tag = (SearchTagData) view.getTag();
				searchField.setText(tag.search.query);
				performSearch();
			}
		});
		
		// Tab Setup

		tabHost.setup();
        ViewGroup tabView = (ViewGroup) inflater.inflate(R.layout.tab_indicator_text, tabWidget, false);
        ((TextView) tabView.findViewById(R.id.title)).setText(R.string.title_tab_trending);
        // The tag id "trending" must match the string checked in onTabChanged.
        TabHostDonut.TabSpec tabSpec = tabHost.newTabSpec("trending").setContent(R.id.tab_trending).setIndicator(tabView);
        tabHost.addTab(tabSpec);
		tabHost.setOnTabChangedListener(new TabHostDonut.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (tabId.equals("trending")) {
					data.selectedTab = TRENDING_TAB;
				}
			}
		});
		
		searchField.requestFocus();
		
        // Extract configuration data
        try {
            // This is null on a fresh launch. Any failure is ignored, so the activity starts with
            // new state.
            data = (ConfigurationData) this.getLastNonConfigurationInstance();
        } catch (Exception e) {}
        // The intent is only read and the view only tracked on a fresh launch. After a rotation
        // the retained state is kept as it is.
        if (data == null) {
            data = new ConfigurationData();

            // Account

            Intent intent = getIntent();
            if (intent.hasExtra("account")) {
            	data.account = Workspace.account(intent.getStringExtra("account"));
            }            
            // Falls back to the last used account when the extra is absent or names no known
            // account.
            if (data.account == null) {
            	data.account = Globals.lastAccountUsed();
            }
            
            // Get request
            
    		if (intent.hasExtra("search")) {
    			// An explicit "search" extra takes precedence over the intent URI.
    			data.search = intent.getStringExtra("search");
           	} else {
        		Uri uri = intent.getData();
        		if (uri != null) {
        			if (Globals.debug) Log.d(TAG, "URI " + uri);
        			String scheme = uri.getScheme();
        			if (scheme.startsWith("x-hoot")) {
               			// The path's one segment becomes the query, e.g. "/android" gives
               			// "android"; no path gives null.
               			data.search = uri.getLastPathSegment();
        			}
        		}
        	}       	

    		trackView("/search/index");
    	}
	}

	/**
	 * Called when the activity comes to the foreground and starts
	 * interacting with the user.
	 */
	@Override
	public void onResume() {
		if (Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
		
		// The tab must be restored before setupContent, which branches on selectedTab.
		tabHost.setCurrentTab(data.selectedTab);
		setupContent();
	}
	
	/**
	 * Called when the system is about to place the activity in the background.
	 * Activities in the background are considered "at risk" and might be shut
	 * down to reclaim resources if there is memory pressure. Do not use this
	 * call, or any call, to store persistent data (such as database writes).
	 */
	@Override
	public void onPause() {
		if (Globals.debug) Log.d(TAG, "onPause");

		// Saves the typed text so that it survives a rotation and is written back into the field
		// by setupContent.
		data.search = searchField.getText().toString().trim();

		super.onPause();
	}
	
    /**
     * Called when the activity is no longer visible to the user.
     */
	@Override
	public void onStop() {
		if (Globals.debug) Log.d(TAG, "onStop");
		super.onStop();
	}
	
	/**
	 * Called on configuration changes such as an orientation change, so that
	 * the configuration data survives the activity being recreated.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return data;
	}
	
	public void setupContent() {
		// A null or empty stored query leaves the field as it is.
		if (data.search != null && data.search.length() > 0) {
			searchField.setText(data.search);
		}
		if (data.selectedTab == TRENDING_TAB) {
			// Only Twitter accounts have trending topics. For any other account the list is shown
			// but stays empty, because the adapter's searches are null.
			if (data.account != null && data.account instanceof TwitterAccount) {
				// A null value means the topics are not loaded yet. A progress bar is shown, and
				// the task calls setupContent again when it finishes.
				if (((TwitterAccount) data.account).twitterTrendingTopics() != null) {
					trendingList.setVisibility(View.VISIBLE);
					trendingProgressBar.setVisibility(View.GONE);
					
					trendingAdapter.searches = ((TwitterAccount) data.account).twitterTrendingTopics();
					trendingAdapter.notifyDataSetChanged();
				} else {
					trendingList.setVisibility(View.GONE);
					trendingProgressBar.setVisibility(View.VISIBLE);
					loadTrendingTopics();
				}
			} else {
				trendingList.setVisibility(View.VISIBLE);
				trendingProgressBar.setVisibility(View.GONE);
			}
		}		
		searchField.requestFocus();
	}
	
	/**
	 * The trimmed query is sent even when it is empty. SearchResultsActivity finishes itself on an
	 * empty search.
	 */
	public void performSearch() {
		data.search = searchField.getText().toString().trim();
		Intent intent = new Intent(this, SearchResultsActivity.class);
		if (data.account != null) {
			intent.putExtra("account", data.account.name());
		}
		intent.putExtra("search", data.search);
		startActivity(intent);
	}
	
	@Override 
	public boolean onSearchRequested() {
		// Returning false suppresses the system search dialog.
		return false;
	}
	
	/**
	 * The flag keeps a second load from starting if setupContent runs again before the first load
	 * completes. It is only read and written on the UI thread.
	 */
	private void loadTrendingTopics() {
		if (backgroundTaskRunning == false) {
			backgroundTaskRunning = true;
			new LoadTrendingTopicsTask().execute();
		}
	}
	boolean backgroundTaskRunning = false;
	
	
	/**
	 * Data that should be retained across orientation change (internal)
	 */
	protected static class ConfigurationData {
		Account account = null;
        String search = null;
        /**
         * A fresh screen opens on the trending tab.
         */
        int selectedTab = TRENDING_TAB;
	}
	
	private class LoadTrendingTopicsTask extends AsyncTask<Void, Void, Boolean> {
		protected LoadTrendingTopicsTask() { }
		
		/**
		 * Runs off the UI thread. The loaded topics are read back from the account in setupContent
		 * rather than passed through the result.
		 */
		protected Boolean doInBackground(Void... params) {
			if (activity.data.account != null && activity.data.account instanceof TwitterAccount) {
				((TwitterAccount) activity.data.account).loadTwitterTrendingTopics();
			}
			
			return new Boolean(false);
		}
		
		protected void onPostExecute(Boolean result) {
			// The flag is cleared before setupContent, so that call is free to start another load
			// if topics are still missing.
			backgroundTaskRunning = false;
			activity.setupContent();
		}
	}
	
	/**
	 * Row view holder. search is rebound on every getView and read by the item click listener.
	 */
	class SearchTagData {
		TwitterSearch search = null;
		
		TextView title;
		TextView subTitle;
		ImageView image;
		
		SearchTagData(View view) {
			title = (TextView) view.findViewById(R.id.title);
			subTitle = (TextView) view.findViewById(R.id.subtitle);
			image = (ImageView) view.findViewById(R.id.image);
		}
	}
	
	/**
	 * searches stays null until trending topics are assigned, and getCount reports 0 until then.
	 */
	public class TwitterSearchAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "TwitterSearchAdapter";
		
		ListView listView;
		List<TwitterSearch> searches;
		
		public TwitterSearchAdapter(ListView listView) {
			this.listView = listView;
			this.searches = null;
		}
		
		public int getCount() {
			return searches != null ? searches.size() : 0;
		}
		
		public Object getItem(int position) {
			// searches is not null here, because positions only come from below getCount.
			return searches.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			TwitterSearch search = (TwitterSearch) getItem(position);
			
			View view;
			SearchTagData tag;
	    	// A recycled row keeps its holder, and only a new row is inflated and tagged.
	    	if (convertView == null) {
	    		view = (ViewGroup) activity.inflater.inflate(R.layout.item_search, parent, false);
	    		tag = new SearchTagData(view);
	    		view.setTag(tag);
	    	} else {
	    		view = (ViewGroup) convertView;
	    		tag = (SearchTagData) view.getTag();
	    	}
	    	// This must be reassigned every time, or a recycled row would still carry the previous
	    	// row's search.
	    	tag.search = search;
	    	
	    	tag.title.setText(search.name);
	    	tag.subTitle.setText("");
	    	Requester.loadImageIntoView(tag.image, "@android:drawable/ic_menu_search", R.drawable.empty_profile_image);
	    	
			return view;
		}
	}
}
