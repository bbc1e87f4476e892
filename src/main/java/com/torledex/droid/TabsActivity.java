/*
 * Lists every workspace tab as a header row followed by its streams and lets the user pick a
 * stream; the pick goes back to the calling activity as tab_index and stream_index extras and this
 * activity finishes. When the workspace has no tabs, each resume sends the user to
 * AccountsEditActivity for a result, and the activity finishes if there are still none afterwards.
 * The adapter flattens Workspace.tabs() with the same cumulative walk the click handler uses, and
 * an options menu opens preferences, search, profiles and stats.
 */
package com.torledex.droid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.Workspace;

public class TabsActivity extends BaseActivity {

	private static final String TAG = "Tabs Activity";
	
	/**
	 * Request code matched in onActivityResult.
	 */
	protected static final int RETURNED_FROM_ACCOUNTS_ACTIVITY = 1;

	
	// Layout
	protected TextView navigationTitle;
	protected Button navigationEditButton;
	protected ImageButton navigationComposeButton;
	
	protected ListView tabsList;

	LayoutInflater inflater;
	TabsActivity activity = this;
	
	// Used for storing non-persistent state between restarts
	protected ConfigurationData data = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setContext(this);
        setContentView(R.layout.activity_tabs);
        
        // Layout
        navigationTitle = (TextView)findViewById(R.id.top_navigation_title_text);
        navigationEditButton = (Button)findViewById(R.id.top_navigation_left_button);
        navigationComposeButton = (ImageButton)findViewById(R.id.top_navigation_compose_button);
        
        tabsList = (ListView)findViewById(R.id.tabs_list);
        // The adapter reads Workspace.tabs() on each call, so notifyDataSetChanged alone refreshes
        // it.
        tabsList.setAdapter(new TabsListAdapter(tabsList, this));
                
        navigationTitle.setText(R.string.title_streams);
        navigationEditButton.setText(R.string.button_edit);
        navigationEditButton.setBackgroundResource(R.drawable.btn_nav_square_hi);
        
        navigationEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, StreamsEditActivity.class);
				activity.startActivity(intent);
			}
        });
        
        navigationComposeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				activity.startActivity(intent);
			}
        });
        
        tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Tab tab;
				int i = 0;
				int positionInTab = -1;
				int last = 0;
				// Same walk as the adapter: last is the header row of tab i. Header rows leave
				// positionInTab at -1 and are ignored.
				for (i=0, last=0, tab = null; i<Workspace.tabs().size(); i++, last+=1+tab.streams.size()) {
					tab = Workspace.tabs().get(i);
					if (position == last) break;
					if (position < last + 1 + tab.streams.size()) {
						positionInTab = position-last-1;
						break;
					}
				}
				if (positionInTab >= 0) {
					// The intent is not started; it only carries the selection back to the caller
					// through setResult before finishing.
					Intent intent = new Intent(activity, StreamsActivity.class);
					intent.putExtra("tab_index", i);
					intent.putExtra("stream_index", positionInTab);
					
			    	activity.setResult(RESULT_OK, intent);
			    	activity.finish();
				}
			}
        	
        });
    
        inflater = LayoutInflater.from(this);
        
        // Non-null only after a configuration change, so trackView runs once per fresh start.
        try {
        	data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception e) { }
        if (data == null) {
        	data = new ConfigurationData();
        	trackView("/tabs");
        }
    }

    /**
     * setupContent runs on every resume, so returning from any child activity re-checks for an
     * empty workspace.
     */
    @Override
    public void onResume() {
    	if(Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        
        // Configure initial data
        setupContent();

    }
    
    @Override
    public void onPause() {
    	if(Globals.debug) Log.d(TAG, "onPause");
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	if(Globals.debug) Log.d(TAG, "onStop");
    	super.onStop();
    }

	
	@Override
	public Object onRetainNonConfigurationInstance () {
		return data;
	}
    
	
    public void setupContent() {
    	
    	// With no tabs there is nothing to list, so account setup starts for a result, handled in
    	// onActivityResult.
    	if (Workspace.tabs().size() == 0) {
        	// Launch configuration
    		Intent intent = new Intent(activity, AccountsEditActivity.class);
    		activity.startActivityForResult(intent, RETURNED_FROM_ACCOUNTS_ACTIVITY);
    	} else {
    		((BaseAdapter)tabsList.getAdapter()).notifyDataSetChanged();        		
    	}
    }
    

    /**
     * Item ids for the options menu, matched in onOptionsItemSelected.
     */
    private static final int MENU_SEARCH = 1;
    private static final int MENU_PROFILES = 2;
    private static final int MENU_STATS = 3;
    private static final int MENU_PREFERENCES = 4;
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it is about to show, so items are never
		// duplicated.
		menu.clear();
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_PROFILES, 0, R.string.menu_profiles).setIcon(R.drawable.ic_menu_groups);
		menu.add(0, MENU_STATS, 0, R.string.menu_stats).setIcon(R.drawable.ic_menu_stats);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
	    case MENU_SEARCH:
	    	// Goes through the override below, so it opens SearchActivity.
	    	onSearchRequested();
	        break;		
	    case MENU_PROFILES:
	    	intent = new Intent(activity, ProfilesActivity.class);
	    	activity.startActivity(intent);
	        break;
	    case MENU_STATS:
	    	intent = new Intent(activity, StatsActivity.class);
	    	activity.startActivity(intent);
	        break;
	    case MENU_PREFERENCES:
	    	intent = new Intent(activity, PreferencesActivity.class);
	    	activity.startActivity(intent);
	        break;
	    default:
	    	// Unknown ids fall to the base class; handled ones return true.
	    	return super.onOptionsItemSelected(item);
		}
	    return true;
	}
	
	/**
	 * Replaces the platform search with SearchActivity, for the search key and the menu item
	 * alike.
	 */
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);
		return true;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case RETURNED_FROM_ACCOUNTS_ACTIVITY:
			// If setup produced no tabs, the activity finishes instead of showing an empty list.
			if (Workspace.tabs().size() > 0) {
				this.setupContent();
			} else {
				this.finish();
			}
			break;
		}
	}
	
    
	/**
	 * Same flattening as the editor's adapter: one header row per tab, then its streams, with
	 * stream rows drawn in the read-only item_stream layout.
	 */
	public class TabsListAdapter extends BaseAdapter implements ListAdapter {
		ListView listView;
		TabsActivity activity;
		private static final String TAG = "TabsListAdapter";
		
        public TabsListAdapter(ListView listView, TabsActivity activity) {
        	this.listView = listView;
        	this.activity = activity;
        }
		
		public int getCount() {
			int rows = 0;
			for (Tab tab : Workspace.tabs()) {
				rows += 1+tab.streams.size(); // One for the tab, then one for each stream in it.
			}
			return rows;
		}
		
		/**
		 * i is the header row of the current tab; positions at or past getCount() return null.
		 */
		public Object getItem(int position) {
			int i = 0;
			for (Tab tab : Workspace.tabs()) {
				if (position == i)
					return tab;
				if (position < i + 1 + tab.streams.size()) {
					return tab.streams.get(position-i-1);
				}
				i += 1+tab.streams.size();
			}
			return null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * 0 for tab headers, 1 for streams; kept below getViewTypeCount() for recycling.
		 */
		@Override
		public int getItemViewType(int position) {
			switch (getItemViewLayout(getItem(position))) {
				case R.layout.item_tab: return 0;
				case R.layout.item_stream: return 1;
				default: return -1;
			}
		}
		
		/**
		 * Exact class match; anything not exactly a Tab is drawn as a stream.
		 */
		public int getItemViewLayout(Object object) {
			if (object.getClass() == Tab.class)
				return R.layout.item_tab;
			else
				return R.layout.item_stream;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		
		/**
		 * A recycled row is reused only if its TagData matches the needed layout; otherwise a new
		 * row is inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
		
			ViewGroup row;
			TagData tag;
			Object object = getItem(position);
			int layout = getItemViewLayout(object);
			
			
	    	if (convertView == null) {
	            row = (ViewGroup) activity.inflater.inflate(layout, parent, false);
	            tag = new TagData(row, layout);
	            row.setTag(tag);
	    	} else {
	    		row = (ViewGroup)convertView;
	    		tag = (TagData)row.getTag();
	    		if (tag.layout != layout) {
		            row = (ViewGroup) activity.inflater.inflate(layout, parent, false);
		            tag = new TagData(row, layout);
		            row.setTag(tag);
	    		}
	    	}
			
			
            // The row's tag records the item it currently shows.
            tag.object = object;
            
	    	if (layout == R.layout.item_tab) {
	    		Tab tab = (Tab)object;
    			tag.title.setText(tab.name);
	    	} else if (layout == R.layout.item_stream) {

	    		Stream stream = (Stream) object;

		    	// Streams without a list show a placeholder title and the default image.
		    	if (stream.list() != null) {
			    	tag.title.setText(stream.list().title());
					tag.subTitle.setText(stream.list().subTitle());
	    			Requester.loadImageIntoView(tag.image, stream.list().iconUrl(), R.drawable.empty_profile_image);
		    	} else {
	    	    	tag.title.setText("…");
	    			tag.subTitle.setText("");
	    			tag.image.setImageResource(R.drawable.empty_profile_image);	    		
		    	}
	    	}
			
			return row;
			
		}
	}
	

	/**
	 * Holds a row's child views plus its layout, which getView compares before reusing the row.
	 */
	class TagData {
		
		Object object = null;
		
		TextView title;
		TextView subTitle;
		ImageView image;
		
		int layout;
		
		TagData(View row, int layout) {
			this.layout = layout;
			// The same three ids are looked up for both layouts.
			title = (TextView)row.findViewById(R.id.title);
			subTitle = (TextView)row.findViewById(R.id.subtitle);
			image = (ImageView) row.findViewById(R.id.image);

		}
	}
	
    /**
     * Empty holder whose presence on restore marks a configuration-change restart.
     */
    protected static class ConfigurationData {
    }
}
