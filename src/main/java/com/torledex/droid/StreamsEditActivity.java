/*
 * Shows every workspace tab as a header row followed by one row per stream in it, and lets the
 * user reorder, add and delete streams. The nested adapter flattens Workspace.tabs() into list
 * positions, and the click, drop and delete handlers map a row back to a tab and an index within
 * it by the same cumulative walk. Changes are applied directly to the Tab objects, then
 * Workspace.save() is called and the adapter is told to redraw. Picking or adding a stream hands
 * off to SelectStreamActivity with a tab index and a stream index, where -1 marks an addition.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.torledex.droid.util.DragableListView;

import java.util.ArrayList;
import java.util.Iterator;

public class StreamsEditActivity extends BaseActivity {

	private static final String TAG = "TabsEdit Activity";
	
	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	
	protected DragableListView tabsList;
	protected Button manageTabsButton;
	protected Button manageAccountsButton;

	private LayoutInflater inflater;
	/**
	 * Lets the anonymous listeners below reach the activity without qualifying this.
	 */
	StreamsEditActivity activity = this;
	
	// Used for storing non-persistent state between restarts
	protected ConfigurationData data = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streams_edit);
        
        // Layout
        navigationTitle = (TextView)findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button)findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton)findViewById(R.id.top_navigation_compose_button);
        
        tabsList = (DragableListView)findViewById(R.id.tabs_list);
        manageTabsButton = (Button)findViewById(R.id.manage_tabs_button);
        manageAccountsButton = (Button)findViewById(R.id.manage_accounts_button);        
        
        // The adapter reads Workspace.tabs() on every call and keeps no copy of the rows, so
        // notifyDataSetChanged alone refreshes it.
        tabsList.setAdapter(new TabsEditListAdapter(tabsList, this));
        
        navigationTitle.setText(R.string.title_edit_streams);
        navigationBackButton.setText(R.string.button_done);
        navigationComposeButton.setVisibility(View.GONE);
        navigationBackButton.setBackgroundResource(R.drawable.btn_nav_hi);
        
        navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
        });
        
        manageTabsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, TabsEditActivity.class);
				activity.startActivity(intent);
			}
        });
        
        manageAccountsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, AccountsEditActivity.class);
				activity.startActivity(intent);
			}
        });
        
        tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Tab tab;
				int i = 0;
				int positionInTab = -1;
				int last = 0;
				// Walks the tabs, adding one header row plus the stream count to last. With tab A
				// holding 2 streams and B holding 1, the rows are A,A0,A1,B,B0; position 4 stops
				// at i=1, last=3 and gives positionInTab 0. On a header row the loop breaks with
				// positionInTab still -1.
				for (i=0, last=0, tab = null; i<Workspace.tabs().size(); i++, last+=1+tab.streams.size()) {
					tab = Workspace.tabs().get(i);
					if (position == last) break;
					if (position < last + 1 + tab.streams.size()) {
						positionInTab = position-last-1;
						break;
					}
				}
				Log.d(TAG, "Tab "+i+" Stream "+positionInTab);
				// Header rows open nothing; only stream rows start the picker for that slot.
				if (positionInTab >= 0) {
					Intent intent = new Intent(activity, SelectStreamActivity.class);
					intent.putExtra("tab_index", i);
					intent.putExtra("stream_index", positionInTab);
					activity.startActivity(intent);
				}
			}
        	
        });
        
        tabsList.setDragListener(new DragableListView.DragListener(){
			@Override
			public boolean drag(int from, int before) {
				return before != 0; // to disallow draging to the top of the first tab
			}
		});
        tabsList.setDropListener(new DragableListView.DropListener(){
			@Override
			public void drop(int from, int before) {
				Log.d(TAG, "Drop from "+from+" before "+before);
				if (from != before+1) { // No change if dropping just before the next item

					// Both row positions are turned into a tab and an index within it; the index
					// is -1 when the row is a tab header.
					TabsEditListAdapter adapter = (TabsEditListAdapter) tabsList.getAdapter();
					Tab fromTab = adapter.getTab(from);
					Tab beforeTab = adapter.getTab(before);
					int positionInFromTab = adapter.getPositionInTab(from);
					int positionInBeforeTab = adapter.getPositionInTab(before);
					
					if (positionInBeforeTab < 0) positionInBeforeTab = -1; // dropping on a tab, before first item
					// Ensures the add calls below have a list to insert into.
					if (beforeTab.streams == null) beforeTab.streams = new ArrayList<Stream>();
					// Clamps to the last existing index, so a target past the end of the tab
					// becomes "after its last stream".
					if (positionInBeforeTab >= beforeTab.streams.size()) positionInBeforeTab = beforeTab.streams.size()-1;
					
					if (positionInFromTab >= 0) { // Not dragging a tab
						// Fetched before removal, because removing shifts the row mapping.
						Stream dragged = (Stream) adapter.getItem(from);
						fromTab.streams.remove(dragged);
						// Same tab, moving down: removal has already shifted the target down by
						// one, so inserting at its old index lands just after it. Moving row 1
						// (A0) after row 2 (A1) turns [A0,A1] into [A1], then [A1,A0].
						if (fromTab == beforeTab  && positionInFromTab <= positionInBeforeTab) {
							beforeTab.streams.add(positionInBeforeTab, dragged);
						} else if (positionInBeforeTab < beforeTab.streams.size()) {
							// Otherwise the stream goes just after the target, or at index 0 when
							// the target is the tab header (-1+1). Dropping B0 after A0 gives A =
							// [A0,B0,A1].
							beforeTab.streams.add(positionInBeforeTab+1, dragged);
						} else {
							beforeTab.streams.add(dragged);
						}
					}
					
					
					// Runs even when a tab header was dragged, in which case nothing was moved.
					Workspace.save();
					adapter.notifyDataSetChanged();
				}
			}
		});
        
        inflater = LayoutInflater.from(this);
        
        try {
        	// Non-null only when the activity is recreated after a configuration change; a fresh
        	// start builds new data and records the view, so a rotation does not track it again.
        	data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception e) { }
        if (data == null) {
        	data = new ConfigurationData();
        	trackView("/tabs/streams");
        }
    }

    /**
     * Rows are refreshed on each return to the foreground, so workspace changes made while this
     * activity was paused appear.
     */
    @Override
    public void onResume() {
    	if(Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        
        // Configure initial data
        setupContent();

        verifyAccountLimits();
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

	
	/**
	 * Hands data to the next instance created by a configuration change; see onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance () {
		return data;
	}
    
	
    public void setupContent() {
		((BaseAdapter)tabsList.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Override default to prevent searches on this activity.
     */
    @Override
    public boolean onSearchRequested() {
    	return false;
    }
    
    /**
     * Finds the tab's index by reference and starts the picker with stream index -1, whereas a row
     * click passes the stream's real index. If the tab is not found, tabIndex ends equal to the
     * tab count.
     */
    public void performStreamAddition(Tab tab) {
		Intent intent = new Intent(activity, SelectStreamActivity.class);
		int tabIndex = 0;
		for (; tabIndex<Workspace.tabs().size() && Workspace.tabs().get(tabIndex) != tab; tabIndex++);
		intent.putExtra("tab_index", tabIndex);
		intent.putExtra("stream_index", -1);
		activity.startActivity(intent);    	
    }
    
	/**
	 * Flattens tabs into rows: each tab gives one header row followed by its streams. getItem,
	 * getTab and getPositionInTab repeat the same cumulative walk, so they must stay in step with
	 * getCount and with the click handler in onCreate.
	 */
	public class TabsEditListAdapter extends BaseAdapter implements ListAdapter {
		ListView listView;
		StreamsEditActivity activity;
		private static final String TAG = "TabsEditListAdapter";
		
        public TabsEditListAdapter(ListView listView, StreamsEditActivity activity) {
        	this.listView = listView;
        	this.activity = activity;
        }
		
		/**
		 * Each tab is expected to have a non-null streams list, since size() is read unguarded.
		 */
		public int getCount() {
			int rows = 0;
			for (Tab tab : Workspace.tabs()) {
				rows += 1+tab.streams.size(); // One for the tab, then one for each stream in it.
			}
			return rows;
		}
		
		/**
		 * i is the row of the current tab's header. With tabs of 2 and 1 streams, position 2
		 * returns A's streams.get(1) and position 3 returns B.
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
			// Reached only for positions at or past getCount().
			return null;
		}

        /**
         * Returns the tab owning a row, whether header or stream; past the end it falls back to
         * the last tab.
         */
        public Tab getTab(int position) {
			int i = 0;
			for (Tab tab : Workspace.tabs()) {
				if (position == i)
					return tab;
				if (position < i + 1 + tab.streams.size()) {
					return tab;
				}
				i += 1+tab.streams.size();
			}
			return Workspace.tabs().get(Workspace.tabs().size()-1);
        }
        
        /**
         * Returns -1 for a header row, the stream's index within its tab for a stream row, and 0
         * past the end.
         */
        public int getPositionInTab(int position) {
			int i = 0;
			for (Tab tab : Workspace.tabs()) {
				if (position == i)
					return -1;
				if (position < i + 1 + tab.streams.size()) {
					return position-i-1;
				}
				i += 1+tab.streams.size();
			}
			return 0;
        }
		
		/**
		 * Ids are plain positions, so they change whenever streams are reordered.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Type 0 is a tab header and 1 a stream; values must stay below getViewTypeCount() so
		 * ListView keeps separate recycle pools.
		 */
		@Override
		public int getItemViewType(int position) {
			switch (getItemViewLayout(getItem(position))) {
				case R.layout.item_tab: return 0;
				case R.layout.item_stream_edit: return 1;
				default: return -1;
			}
		}
		
		/**
		 * Exact class match: any object whose class is not exactly Tab gets the stream layout.
		 */
		public int getItemViewLayout(Object object) {
			if (object.getClass() == Tab.class)
				return R.layout.item_tab;
			else
				return R.layout.item_stream_edit;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		
		/**
		 * A recycled row is reused only when its TagData was built for the same layout; otherwise
		 * a fresh row is inflated, since the two layouts hold different child views.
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
			
			
	    	if (layout == R.layout.item_tab) {
	    		Tab tab = (Tab) object;
				
				// Stored on the tag because the add button's listener reads the tab from the row's
				// tag at click time.
				tag.tab = tab;
				
				tag.title.setText(tab.name);
				
				tag.actionButton.setVisibility(View.VISIBLE);
				tag.actionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The button's parent must be the row carrying the TagData.
						TagData tag = (TagData)((View)v.getParent()).getTag();
						performStreamAddition(tag.tab);
					}
				});
				
	    	} else if (layout == R.layout.item_stream_edit) { // Stream
	    		Stream stream = (Stream) object;
				tag.stream = stream;
				// The owning tab is kept so a delete removes the stream from the right list.
				tag.tab = getTab(position);

		    	// A stream without a list shows a placeholder title and the default image.
		    	if (stream.list() != null) {
			    	tag.title.setText(stream.list().title());
					tag.subTitle.setText(stream.list().subTitle());
	    			Requester.loadImageIntoView(tag.image, stream.list().iconUrl(), R.drawable.empty_profile_image);
		    	} else {
	    	    	tag.title.setText("…");
	    			tag.subTitle.setText("");
	    			tag.image.setImageResource(R.drawable.empty_profile_image);	    		
		    	}
	    		
	    		// Visibility is set both ways because a recycled row keeps the previous stream's
	    		// marker state.
	    		if (stream.notify)
	    			tag.notifyMarker.setVisibility(View.VISIBLE);
	    		else
	    			tag.notifyMarker.setVisibility(View.GONE);
				
				tag.actionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TagData tag = (TagData)((View)v.getParent()).getTag();
						performStreamDelete(tag.tab, tag.stream);
					}
				});
	    	}
			
			return row;
			
		}
	}
	

	// Used to dynamically create a prompt with positive and negative buttons
	static Tab tabForStreamToDelete;
	static Stream streamToDelete;
	
	/**
	 * Stores the target in the static fields, then asks for confirmation; only the positive button
	 * removes it. The message uses the list's title, or the placeholder when there is none.
	 */
	public void performStreamDelete(Tab tab, Stream stream) {

		tabForStreamToDelete = tab;
		streamToDelete = stream;
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_delete_stream)
		.setMessage(Globals.getString(R.string.msg_prompt_delete_stream, stream.list() != null ? stream.list().title() : "…"))
		.setPositiveButton(R.string.button_yes_delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Removes by equality from the owning tab, then persists before redrawing.
				tabForStreamToDelete.streams.remove(streamToDelete);

				Workspace.save();
				
				dialog.dismiss();

				// Both calls redraw the rows and make the list re-read its count.
				activity.tabsList.invalidateViews();
				((BaseAdapter)activity.tabsList.getAdapter()).notifyDataSetChanged();
				
				// Cleared after either choice, so no earlier target lingers.
				streamToDelete = null;
				tabForStreamToDelete = null;
			}
		})
		.setNegativeButton(R.string.button_no_keep, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				streamToDelete = null;
				tabForStreamToDelete = null;
				dialog.dismiss();
				
			}
		})
		.show();
		
	}
	
	/**
	 * Caches a row's child views and the item it shows; layout records which item layout the row
	 * was inflated from, for the reuse check in getView.
	 */
	class TagData {
		
		TextView title;
		TextView subTitle;
		ImageView image;
		ImageView actionButton;
		View notifyMarker;
		Tab tab = null;
		Stream stream = null;
		int layout;
		
		TagData(View row, int layout) {
			this.layout = layout;
			// Stream rows get title, subtitle, image, delete button and notify marker; tab rows
			// get only title and the add button, leaving the rest null.
			if (layout == R.layout.item_stream_edit) {
				title = (TextView)row.findViewById(R.id.title);
				subTitle = (TextView)row.findViewById(R.id.subtitle);
				image = (ImageView) row.findViewById(R.id.image);
				actionButton = (ImageView) row.findViewById(R.id.delete_button);
				notifyMarker = row.findViewById(R.id.notify);
			} else if (layout == R.layout.item_tab) {
				title = (TextView)row.findViewById(R.id.title);
				actionButton = (ImageView) row.findViewById(R.id.add_button);
			}
		}
	}
	
    /**
     * Empty holder; its presence on restore only marks a configuration-change restart.
     */
    protected static class ConfigurationData {
    }
}
