/*
 * Lets the user rename, add, delete and reorder the workspace's tabs in a draggable list. The list
 * adapter reads Workspace.tabs() directly on every call, so each handler changes that shared list
 * and then asks the list to redraw. The rename, add and delete dialogs also call Workspace.save().
 * A tap on a row opens the rename prompt for the tab at that position, and a row's delete button
 * opens the delete prompt for the tab bound to that row. An empty ConfigurationData is retained
 * across configuration changes only to tell a first creation, which records the page view, from a
 * recreation.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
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
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.DragableListView;

public class TabsEditActivity extends BaseActivity {
	private final static String TAG = "Tabs Edit Activity";
	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected DragableListView tabsList;
	protected Button addTabButton;
	TabsEditActivity activity = this;
	protected ConfigurationData data = null;
	/**
	 * Holds the tab whose rename dialog is open, so the OK handler can still reach it after
	 * performRenameTab returns; both dialog buttons set it back to null.
	 */
	Tab tabToRename = null;
	Tab tabToDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs_edit);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		tabsList = (DragableListView) findViewById(R.id.tabs_list);
		addTabButton  = (Button) findViewById(R.id.add_tab_button);

		// Setup the tabs listview
		tabsList.setAdapter(new TabsListAdapter(tabsList, this));

		navigationTitle.setText(R.string.title_tabs);
		navigationBackButton.setText(R.string.button_done);
		navigationComposeButton.setVisibility(View.GONE);
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});

		addTabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performNewTab();
			}
		});

		tabsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The click position indexes Workspace.tabs() directly, which matches the rows
				// because getView reads the same list in the same order.
				performRenameTab(Workspace.tabs().get(position));
			}
		});

		tabsList.setDropListener(new DragableListView.DropListener() {
			public void drop(int from, int to) {
				// The drop target is shifted down one place before use. Example: from 1, to 2
				// becomes to 3, so the tab is removed from index 1 and, as from < to, reinserted
				// at 2. From 3, to 0 becomes to 1, so it goes back in at 1. When the shifted
				// target equals the source, nothing moves but the rows are still redrawn.
				to = to + 1;
				Log.d(TAG, "Drop from " + from + " to " + to);
				if (from != to) {
					Tab tab = Workspace.tabs().get(from);
					Workspace.tabs().remove(from);
					if (from > to) {
						Workspace.tabs().add(to, tab);
					} else {
						// Removing the tab moved every later tab up one place, hence to-1 when
						// moving downward.
						Workspace.tabs().add(to-1, tab);
					}
				}
				((BaseAdapter)tabsList.getAdapter()).notifyDataSetChanged();
			}    		
		});

		inflater = LayoutInflater.from(this);
		try {
			// Returns what onRetainNonConfigurationInstance handed back before a recreation, or
			// null on a first start; any exception is dropped and treated as a first start.
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch (Exception e) {
		}

		if (data == null) {
			data = new ConfigurationData();
			// Recorded only on a first creation, so a rotation does not count the page again.
			trackView("/tabs/edit");
		}
	}

	@Override
	public void onResume() {
		if (Globals.debug)
			Log.d(TAG, "onResume");
		// The refresh comes after the base resume so that changes made to Workspace.tabs() while
		// this screen was hidden are drawn.
		super.onResume();

		// Refresh the tabs list
		setupContent();		
	}

	@Override
	public void onPause() {
		if (Globals.debug)
			Log.d(TAG, "onPause");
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
		return data;
	}

	/**
	 * Empty; a non-null instance from getLastNonConfigurationInstance only marks a recreation.
	 */
	protected static class ConfigurationData {
	}
	
	public void setupContent() {
		((BaseAdapter)tabsList.getAdapter()).notifyDataSetChanged();
	}

	// used to disable search on the hardware search button
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	
    protected void performRenameTab(Tab tab) {
    	// A null tab opens no dialog.
    	if (tab != null) {
    		tabToRename = tab;

    		final EditText editText = new EditText(this);
    		// Prefills the current name; whatever is in the field on OK, including an empty
    		// string, becomes the new name.
    		editText.setText(tabToRename.name);
    		new AlertDialog.Builder(this)
    		.setTitle(R.string.title_rename_tab)
    		.setView(editText)
    		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				tabToRename.name = editText.getText().toString();
    				// The name was written straight into the Tab held in Workspace.tabs(), so
    				// saving the workspace stores it.
    				Workspace.save();
    				activity.tabsList.invalidateViews();
    				((BaseAdapter)activity.tabsList.getAdapter()).notifyDataSetChanged();
    				tabToRename = null;
    			}})
    		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				tabToRename = null;
    				dialog.dismiss();
    			}
    		}).show();
    	}
    }

    protected void performNewTab() {
    	final EditText editText = new EditText(this);
    	// A hint rather than text, so the field starts empty; OK creates the tab from whatever was
    	// typed, with no check for an empty name.
    	editText.setHint(R.string.msg_tab_name_hint);
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.title_new_tab)
    	.setView(editText)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.dismiss();
        		Workspace.tabs().add(new Tab(editText.getText().toString()));
        		Workspace.save();
				activity.tabsList.invalidateViews();
				((BaseAdapter)activity.tabsList.getAdapter()).notifyDataSetChanged();
				tabToRename = null;
        	}})
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		tabToRename = null;
        		dialog.dismiss();
        	}
        }).show();
    }

	public void performTabDelete(Tab tab) {
		// Kept for the Yes handler, which runs after this method returns; both buttons clear it.
		tabToDelete = tab;
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.title_delete_account)
    	.setMessage(Globals.getString(R.string.msg_prompt_delete_tab, tab.name))
    	.setPositiveButton(R.string.button_yes_delete, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// Removes the tab together with its streams; the list is then redrawn from the
    			// updated Workspace.tabs().
    			Workspace.removeTabAndStreams(tabToDelete);
    			dialog.dismiss();
    			activity.tabsList.invalidateViews();
				((BaseAdapter)activity.tabsList.getAdapter()).notifyDataSetChanged();
				tabToDelete = null;
    		}})
    	.setNegativeButton(R.string.button_no_keep, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			tabToDelete = null;
    			dialog.dismiss();
    		}
    	}).show();
	}


    /**
     * Row view holder stored as the row's tag; tab is reassigned on every bind because ListView
     * reuses rows for other positions.
     */
    class TagData {
        Tab tab = null;
        TextView title;
        TextView subTitle;
        ImageView deleteButton;
        
        TagData(View v) {
            title = (TextView) v.findViewById(R.id.title);
            subTitle = (TextView) v.findViewById(R.id.subtitle);
            deleteButton = (ImageView) v.findViewById(R.id.delete_button);
         }
    }

    /**
     * Assigned in onCreate; the adapter reaches it through its activity field when it inflates
     * rows.
     */
    private LayoutInflater inflater;
    
    public class TabsListAdapter extends BaseAdapter implements ListAdapter {
        private final static String TAG = "TabsListAdapter";
        ListView listView;
        TabsEditActivity activity;
        
        public TabsListAdapter(ListView theList, TabsEditActivity theActivity) {
        	listView = theList;
        	activity = theActivity;
        }

        public int getCount() {
            return Workspace.tabs().size();
        }

        public Object getItem(int position) {
            return Workspace.tabs().get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids, so a tab's id changes when tabs are reordered.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	Tab tab = Workspace.tabs().get(position);

            if (convertView == null) {
                // Inflate a new row if one isn't recycled
                convertView = activity.inflater.inflate(R.layout.item_tab_edit, parent, false);
                
                //... And populate the tag
                TagData d = new TagData(convertView);
                convertView.setTag(d);
            }
            
            // Fill in the tab data
            TagData tag = (TagData) convertView.getTag();
            tag.tab = tab;
            tag.title.setText(tab.name);
            tag.subTitle.setText(Globals.getString(R.string.msg_tab_stream_count, tab.streams.size()));
            
            // A new listener is set on each bind and reads the tab from the row's tag at click
            // time, so a recycled row deletes the tab it currently shows.
            tag.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Relies on the delete button being a direct child of the row view that
					// carries the TagData tag.
					TagData tag = (TagData) ((View)v.getParent()).getTag();
					performTabDelete(tag.tab);
				}
			});
            return convertView;
        }
    }
}
