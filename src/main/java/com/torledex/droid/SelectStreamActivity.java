/*
 * Lets the user choose what one stream in a workspace tab shows: one of the selected account's
 * fixed feeds, a saved or typed search, or a list. onCreate finds the views, attaches the three
 * adapters and their listeners, and builds three tabs. It then restores ConfigurationData from a
 * configuration change or builds it from the intent. onResume selects the stored tab and calls
 * setupContent, which redraws the account strip and fills only the current tab, starting a
 * background load when a Twitter account's searches or lists are not loaded yet; the task calls
 * setupContent again when it finishes. Every selection path points the stream at the chosen list
 * id, appends it to the tab if it is new, saves the workspace and finishes the activity.
 */
package com.torledex.droid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterList;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.TwitterSearch;
import com.torledex.droid.model.TwitterSearchMessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.TabHostDonut;
import com.torledex.droid.util.TabWidgetDonut;

import java.util.ArrayList;
import java.util.List;

public class SelectStreamActivity extends BaseActivity {
	
	private static final String TAG = "SelectStream Activity";
	
	/**
	 * These indices must follow the order in which onCreate adds the tabs (feeds, searches,
	 * lists), because onResume passes data.selectedTab straight to setCurrentTab.
	 */
	static final int FEEDS_TAB = 0;
	static final int SEARCHES_TAB = 1;
	static final int LISTS_TAB = 2;
	
	/**
	 * Suffixes for the feed streams built in setupContent as "<account id>-<suffix>". An entry's
	 * index here is also its row in the feeds list, which is used to check the current row.
	 * Non-Twitter accounts only use index 0, so "home" must stay first.
	 */
	static final String FEEDS[] = {
		"home",
		"mentions",
		"direct",
		"directsent",
		"sent",
		"pending",
		"favorites"
	};
	
	
	protected ViewGroup accountsContainer;	
	protected TabHostDonut tabHost;
	protected TabWidgetDonut tabWidget;
	protected ListView feedsList = null;
	protected ListView searchesList = null;
	protected View searchesProgressBar = null;
	protected EditText searchField = null;
	protected ImageButton searchButton = null;
	protected ListView listsList = null;
	protected View listsProgressBar = null;
	protected CheckBox notifyCheckBox = null;
	protected FeedListAdapter feedsAdapter = null;
	protected TwitterSearchAdapter searchesAdapter = null;
	protected TwitterListAdapter listsAdapter = null;
	private LayoutInflater inflater;
	
	SelectStreamActivity activity = this; // for non-static inner classes
	/**
	 * False until the first setupContent. onResume's setCurrentTab fires the tab listener, and
	 * this flag stops that listener from filling content before onResume makes its own call. Later
	 * tab switches refill the content.
	 */
	boolean contentHasBeenSetup = false;
	
	/**
	 * Holds all selection state. onRetainNonConfigurationInstance returns it and onCreate picks it
	 * up again, so a rotation keeps the tab, the account and the stream being edited instead of
	 * re-reading the intent. streams holds the rows of the feeds tab.
	 */
	protected static class ConfigurationData {
		int selectedTab = 0;
		Tab tab = null;
		Stream stream = null;
		/**
		 * True only when this screen created the stream. The selection handlers append the stream
		 * to the tab only in that case, so an existing stream is changed in place and not added a
		 * second time.
		 */
		boolean isNewStream = false;
		Account selectedAccount = null;
		ArrayList<Stream> streams = new ArrayList<Stream>();
	}
	protected ConfigurationData data = null;
	
	/**
	 * Set by loadLists and loadSearches and cleared in the tasks' onPostExecute. While it is true,
	 * no other load starts and account button clicks are ignored.
	 */
	boolean backgroundTaskRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_select_stream);
		
		accountsContainer = (ViewGroup)findViewById(R.id.accounts_container);
		notifyCheckBox = (CheckBox)findViewById(R.id.notify_checkbox);
		feedsList = (ListView)findViewById(R.id.feeds_list);
		searchesList = (ListView)findViewById(R.id.searches_list);
		searchesProgressBar = findViewById(R.id.searches_progress_bar);
		searchField = (EditText)findViewById(R.id.search_field);
		searchButton = (ImageButton)findViewById(R.id.search_button);
		listsList = (ListView)findViewById(R.id.lists_list);
		listsProgressBar = findViewById(R.id.lists_progress_bar);
		tabHost = (TabHostDonut)findViewById(R.id.tabhost);
		tabWidget = (TabWidgetDonut)findViewById(android.R.id.tabs);
		
		// The adapters exist before data is assigned further down. FeedListAdapter's getCount
		// checks for a null data, and the other two adapters start with null collections.
		feedsAdapter = new FeedListAdapter(feedsList);
		feedsList.setAdapter(feedsAdapter);
		
		searchesAdapter = new TwitterSearchAdapter(searchesList);
		searchesList.setAdapter(searchesAdapter);
		
		listsAdapter = new TwitterListAdapter(listsList);
		listsList.setAdapter(listsAdapter);
		
		inflater = LayoutInflater.from(this);
		
		// Writes the flag straight onto the stream being edited, even before any row is picked,
		// then asks the service to reschedule refreshes and saves the workspace.
		notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				data.stream.notify = isChecked;
				TorleDexService.scheduleRefresh();
				Workspace.save();
			}
		});
		
		// Each selection handler uses the same sequence: switch the stream to the chosen list id
		// with changeList, add the stream to the tab only if it is new, save, and finish.
		feedsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// FeedListAdapter.getView sets this tag. Its stream's listName is the id built in
				// setupContent, such as "123-mentions".
				FeedsTagData tag = (FeedsTagData) view.getTag();
				data.stream.changeList(tag.stream.listName);
				if(data.isNewStream)
					data.tab.streams.add(data.stream);
				Workspace.save();
				activity.finish();
			}
		});
		
		searchesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchTagData tag = (SearchTagData) view.getTag();
				data.stream.changeList(tag.search.messageList().idstr());
				if(data.isNewStream)
					data.tab.streams.add(data.stream);
				Workspace.save();
				activity.finish();
			}
		});
		
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter reports its key down and its key up; only the down counts.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
				// The typed text becomes a new search message list, and only its id is kept for
				// the stream.
				data.stream.changeList((new TwitterSearchMessageList(searchField.getText().toString())).idstr());
				if(data.isNewStream)
					data.tab.streams.add(data.stream);
				Workspace.save();
				activity.finish();
				return true;
			}
		});
		
		// Does the same as the keyboard action above, for a tap on the search icon.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				data.stream.changeList((new TwitterSearchMessageList(searchField.getText().toString())).idstr());
				if(data.isNewStream)
					data.tab.streams.add(data.stream);
				Workspace.save();
				activity.finish();
			}
		});
		
		listsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListsTagData tag = (ListsTagData) view.getTag();
				// the "no lists" notice row carries no tag
				if (tag == null)
					return;
				data.stream.changeList(tag.list.messageList().idstr());
				if(data.isNewStream)
					data.tab.streams.add(data.stream);
				Workspace.save();
				activity.finish();
			}
		});
		
		tabHost.setup();
		TabHostDonut.TabSpec spec;
		ViewGroup tabIndicator;
		tabHost.setup();
		// Each tab gets its own inflated indicator that shows only an icon. The ids "feeds",
		// "searches" and "lists" are matched in the change listener below.
		tabIndicator = (ViewGroup)inflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_profile);
		spec = tabHost.newTabSpec("feeds").setContent(R.id.tab_feeds).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		tabIndicator = (ViewGroup)inflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_search);
		spec = tabHost.newTabSpec("searches").setContent(R.id.tab_searches).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		tabIndicator = (ViewGroup)inflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_groups);
		spec = tabHost.newTabSpec("lists").setContent(R.id.tab_lists).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		// Maps the tab id back to its constant and stores it in data, so the choice survives
		// recreation and setupContent knows which tab to fill.
		tabHost.setOnTabChangedListener(new TabHostDonut.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("feeds"))
					data.selectedTab = FEEDS_TAB;
				else if (tabId.equals("searches"))
					data.selectedTab = SEARCHES_TAB;
				else if (tabId.equals("lists"))
					data.selectedTab = LISTS_TAB;
				if (contentHasBeenSetup)
					setupContent();
			}
		});
		
		
		// Returns the object handed over by onRetainNonConfigurationInstance, or null on a fresh
		// start. An exception also leaves data null, so the intent path below builds the state.
		try {
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch(Exception e) { }
		
		if (data == null) {
			data = new ConfigurationData();
			
			Intent intent = getIntent();
			// Missing extras default to the first tab and its first stream. A negative
			// stream_index means a new stream should be created.
			int tabIndex = intent.getIntExtra("tab_index", 0);
			int streamIndex = intent.getIntExtra("stream_index", 0);
			
			Log.d(TAG, "Tab " + tabIndex + " Stream " + streamIndex);
			data.tab = Workspace.tabs().get(tabIndex);
			if (streamIndex >= 0) {
				data.stream = data.tab.streams.get(streamIndex);
				if (data.stream != null) {
					if (data.stream.list() != null) {
						// The account comes from the stream's list. When the list has no account,
						// the last account used is taken instead.
						data.selectedAccount = data.stream.list().account;
						if (data.selectedAccount == null)
							data.selectedAccount = Globals.lastAccountUsed();
					} else {
						data.selectedAccount = Globals.lastAccountUsed();
					}
				} else {
					// could not find stream
					data.selectedAccount = Globals.lastAccountUsed();
					// Fallback when the tab holds a null entry. If the last account's id is "123",
					// the new stream is "123-home", and it is marked new so a selection appends
					// it.
					data.stream = new Stream(data.selectedAccount.idstr() + "-home");
					data.isNewStream = true;
				}
			} else {
				// new stream
				data.selectedAccount = Globals.lastAccountUsed();
				data.stream = new Stream(data.selectedAccount.idstr() + "-home");
				data.isNewStream = true;
			}
			
			// The starting tab depends on the exact class of the stream's list, so a subclass of
			// either type, or a stream without a list, falls through to the feeds tab.
			if (data.stream.list() != null && data.stream.list().getClass() == TwitterMessageList.TwitterListStatusesList.class)
				data.selectedTab = LISTS_TAB;
			else if (data.stream.list() != null && data.stream.list().getClass() == TwitterSearchMessageList.class)
				data.selectedTab = SEARCHES_TAB;
			else
				data.selectedTab = FEEDS_TAB;
			
			// Runs only on a fresh start, so restoring after a rotation is not tracked again.
			trackView("/tabs/streams/select");
		}
	}
	
	@Override
	public void onResume() {
		if (Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
		// Also fires the tab listener, which keeps data.selectedTab the same. setupContent then
		// fills that tab.
		tabHost.setCurrentTab(data.selectedTab);
		setupContent();
		verifyAccountLimits();
	}

	@Override
	public void onPause() {
		if (Globals.debug) Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (Globals.debug) Log.d(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passed back to the next instance's onCreate through getLastNonConfigurationInstance.
		return data;
	}

	/**
	 * Rebuilds the account strip, then fills only the current tab. It is called from onResume,
	 * from tab changes after the first setup, from account button clicks and from both load tasks
	 * when they finish.
	 */
	public void setupContent() {
		setupAccounts();
		
		// CompoundButton fires its listener only when the state actually changes. Here the new
		// state equals the stream's own flag, so the listener writes back the same value.
		notifyCheckBox.setChecked(data.stream.notify);
		
		if (data.selectedTab == FEEDS_TAB) {
			// Rebuilt every time so that switching accounts shows that account's feeds. The list
			// is cleared even when no account is selected, which leaves the feeds list empty.
			data.streams.clear();
			if (data.selectedAccount != null) {
				int selectedPosition = -1;
				// Twitter accounts get all seven feed types; any other account gets only "home".
				for(int i = 0; i < (data.selectedAccount instanceof TwitterAccount ? FEEDS.length : 1); ++i) {
					String feedType = FEEDS[i];
					// One stream is built per entry in FEEDS (only home for Facebook) for the selected
					// account, e.g. "123-mentions". The row whose type matches the current stream is checked.
					Stream stream = new Stream(data.selectedAccount.idstr() + "-" + feedType);
					data.streams.add(stream);
					if(data.stream.listType().equals(feedType))
						selectedPosition = i;
				}
				// A row is checked only when one matches. For example, if listType() returns
				// "sent", i is 4 at the match and row 4 is checked; if nothing matches, no row is
				// checked.
				if(selectedPosition >= 0) {
					feedsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					feedsList.setItemChecked(selectedPosition, true);
				}
			}
			feedsAdapter.notifyDataSetChanged();
		} else if (data.selectedTab == SEARCHES_TAB) {
			// The query is filled in only when the current list is exactly the search class.
			if (data.stream != null && data.stream.list() != null && data.stream.list().getClass() == TwitterSearchMessageList.class)
				searchField.setText(((TwitterSearchMessageList)data.stream.list()).query);
			if (data.selectedAccount != null && data.selectedAccount instanceof TwitterAccount) {
				// A null result means the searches are not loaded yet. The progress bar shows, a
				// load starts, and the task's setupContent call comes back here to read what it
				// stored.
				if (((TwitterAccount)data.selectedAccount).twitterSearches() != null) {
					searchesList.setVisibility(View.VISIBLE);
					searchesProgressBar.setVisibility(View.GONE);
					searchesAdapter.searches = ((TwitterAccount)data.selectedAccount).twitterSearches();
					searchesAdapter.notifyDataSetChanged();
				} else {
					searchesList.setVisibility(View.GONE);
					searchesProgressBar.setVisibility(View.VISIBLE);
					loadSearches();
				}
			} else {
				// When the account is not a Twitter account, the adapter is left as it is and only
				// the visibility is reset.
				searchesList.setVisibility(View.VISIBLE);
				searchesProgressBar.setVisibility(View.GONE);
			}
		} else if (data.selectedTab == LISTS_TAB) {
			if (data.selectedAccount != null && data.selectedAccount instanceof TwitterAccount) {
				// Same pattern as searches: null means not loaded, so the list is hidden and a
				// load starts.
				if (((TwitterAccount)data.selectedAccount).twitterLists() != null) {
					listsList.setVisibility(View.VISIBLE);
					listsProgressBar.setVisibility(View.GONE);
					listsAdapter.lists = ((TwitterAccount)data.selectedAccount).twitterLists();
					listsAdapter.notifyDataSetChanged();
				} else {
					listsList.setVisibility(View.GONE);
					listsProgressBar.setVisibility(View.VISIBLE);
					loadLists();
				}
			} else {
				listsList.setVisibility(View.VISIBLE);
				listsProgressBar.setVisibility(View.GONE);
			}
		}
		contentHasBeenSetup = true;
	}

	/**
	 * Adds one image button per workspace account, in the order of Workspace.accounts(). The click
	 * handler relies on a button's child index in the container matching its account index.
	 */
	public void setupAccounts() {
		LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in dp scaled by screen density; at density 1.5 this gives 9, 6, 3 and 6
		// pixels.
		accountButtonLayout.setMargins((int)(6 * Globals.screenDensity), (int)(4 * Globals.screenDensity), (int)(2 * Globals.screenDensity), (int)(4 * Globals.screenDensity));

		accountsContainer.removeAllViews();
		for(Account account: Workspace.accounts()) {
		  ImageView accountButton = new ImageView(this);
		  accountButton.setMinimumHeight((int)(40 * Globals.screenDensity));
		  accountButton.setMinimumWidth((int)(40 * Globals.screenDensity));
		  accountButton.setMaxHeight((int)(40 * Globals.screenDensity));
		  accountButton.setMaxWidth((int)(40 * Globals.screenDensity));
		  accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
		  accountButton.setAdjustViewBounds(true);
		  accountButton.setPadding((int)(6 * Globals.screenDensity), (int)(6 * Globals.screenDensity), (int)(6 * Globals.screenDensity), (int)(6 * Globals.screenDensity));
		  
		  int overlay = 0;
		  accountButton.setImageResource(R.drawable.empty_profile_image);
		  // Compares by identity. The selected account gets less padding, a selected background
		  // and the check overlay.
		  if(data.selectedAccount == account) {
			  accountButton.setPadding((int)(4 * Globals.screenDensity), (int)(4 * Globals.screenDensity), (int)(4 * Globals.screenDensity), (int)(4 * Globals.screenDensity));
			  overlay = R.drawable.check;
			  accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
		  }
		  
		  accountButton.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  // Ignores the click while a load is running, so the content is not rebuilt for
				  // another account in the middle of a load.
				  if(backgroundTaskRunning)
					  return;
				  
				  ViewGroup parent = (ViewGroup)v.getParent();
				  if(parent != null) {
					  // Finds the tapped button's position among the container's children, then
					  // maps it to the account at the same index.
					  for(int i = 0; i <= parent.getChildCount(); ++i) {
						  if(parent.getChildAt(i) == v) {
							  data.selectedAccount = Workspace.accounts().get(i);
							  setupContent();
							  return;
						  }
					  }
				  }
			  }
		  });
		  // All buttons share the same layout params object.
		  accountsContainer.addView(accountButton, accountButtonLayout);
		  // The overlay chosen above, 0 for unselected buttons or the check drawable for the
		  // selected one, goes into the image transformation.
		  Requester.loadImageIntoView(accountButton, account.iconUrl(), R.drawable.empty_profile_image, new Requester.ImageTransformation(overlay, 22, 26), false);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	/*************************************************************************
	 * Lists
	 ************************************************************************/
	
	class ListsTagData {
		/**
		 * getView sets this to the row's list; it stays null on the notice row, which never gets a
		 * tag.
		 */
		TwitterList list = null;
		TextView title;
		TextView subTitle;
		ImageView image;
		ListsTagData(View view) {
			title = (TextView)view.findViewById(R.id.title);
			subTitle = (TextView)view.findViewById(R.id.subtitle);
			image = (ImageView)view.findViewById(R.id.image);
		}
	}
	
	/**
	 * When there are no lists (null or empty), it reports one row, a "no lists" notice that uses
	 * its own view type.
	 */
	public class TwitterListAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "TwitterListAdapter";
		ListView listView;
		List<TwitterList> lists;
		
		public TwitterListAdapter(ListView listView) {
			super();
			this.listView = listView;
			this.lists = null;
		}
		
		@Override
		public int getCount() {
			return (lists != null && lists.size() > 0) ? lists.size() : 1;
		}
		
		@Override
		public Object getItem(int position) {
			// getView calls this only when lists is non-empty.
			return lists.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is a list row and type 1 is the notice; getViewTypeCount returns 2 to match.
			// Because of this, the ListView never passes a notice view as recycledView to the
			// list-row branch, whose tag cast needs a ListsTagData.
			return (lists != null && lists.size() > 0) ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int pos, View recycledView, ViewGroup parent) {
			TwitterList list = null;
			if (lists != null && lists.size() > 0)
				list = (TwitterList)getItem(pos);
			ViewGroup view;
			if (list == null) {
				// The notice is always freshly inflated and never tagged, so the click handler
				// sees a null tag and ignores the tap.
				view = (ViewGroup)inflater.inflate(R.layout.message_notice, parent, false);
				View progress = view.findViewById(R.id.progress);
				progress.setVisibility(View.GONE);
				TextView title = (TextView)view.findViewById(R.id.from_text);
				title.setText(R.string.msg_no_lists);
				TextView subtitle = (TextView)view.findViewById(R.id.message_text);
				subtitle.setVisibility(View.GONE);
			} else {
				ListsTagData tag;
				if (recycledView == null) {
					view = (ViewGroup)inflater.inflate(R.layout.item_list, parent, false);
					tag = new ListsTagData(view);
					view.setTag(tag);
				} else {
					view = (ViewGroup)recycledView;
					tag = (ListsTagData)view.getTag();
				}
				// The tag is rebound on every call so that a recycled row reports its current list
				// to the click handler.
				tag.list = list;
				
				tag.title.setText(list.fullName);
				tag.subTitle.setText("");
				
	            // Image
				Requester.loadImageIntoView(tag.image, "@drawable/ic_groups", R.drawable.empty_profile_image);
			}
			return view;
		}
	}

	private class LoadListsTask extends AsyncTask<Void, Void, Boolean> {
		protected LoadListsTask() {
			super();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread and reads data.selectedAccount when it runs. The result is
			// not used; setupContent checks twitterLists() to decide whether the load stored
			// anything.
			boolean ok = false;
			if (data.selectedAccount != null && data.selectedAccount instanceof TwitterAccount)
				ok = ((TwitterAccount)data.selectedAccount).loadTwitterLists();
			return new Boolean(ok);
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. The flag is cleared before setupContent, so that call can
			// start another load if one is needed.
			backgroundTaskRunning = false;
			activity.setupContent();
		}
	}
	
	private void loadLists() {
		// Lists and searches share this flag, so at most one load task runs at a time.
		if (backgroundTaskRunning) return;
		backgroundTaskRunning = true;
		(new LoadListsTask()).execute();
	}
	
	/*************************************************************************
	 * Searches
	 ************************************************************************/
	
	class SearchTagData {
		TwitterSearch search = null;
		TextView title;
		TextView subTitle;
		ImageView image;
		SearchTagData(View view) {
			title = (TextView)view.findViewById(R.id.title);
			subTitle = (TextView)view.findViewById(R.id.subtitle);
			image = (ImageView)view.findViewById(R.id.image);
		}
	}
	
	/**
	 * Shows no rows until setupContent gives it the account's searches; unlike the lists adapter,
	 * it has no notice row.
	 */
	public class TwitterSearchAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "TwitterSearchAdapter";
		ListView listView;
		List<TwitterSearch> searches;
		
		public TwitterSearchAdapter(ListView listView) {
			super();
			this.listView = listView;
			this.searches = null;
		}
		
		@Override
		public int getCount() {
			return (searches != null) ? searches.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return searches.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int pos, View recycledView, ViewGroup parent) {
			TwitterSearch search = (TwitterSearch)getItem(pos);
			ViewGroup view;
			SearchTagData tag;
			if (recycledView == null) {
				view = (ViewGroup)inflater.inflate(R.layout.item_search, parent, false);
				tag = new SearchTagData(view);
				view.setTag(tag);
			} else {
				view = (ViewGroup)recycledView;
				tag = (SearchTagData)view.getTag();
			}
			// The tag is rebound on every call so that a recycled row hands the click handler its
			// current search.
			tag.search = search;
			
			tag.title.setText(search.name);
			tag.subTitle.setText("");
			
			// Image
			Requester.loadImageIntoView(tag.image, "@android:drawable/ic_menu_search", R.drawable.empty_profile_image);
			
			return view;
		}
	}

	private class LoadSearchesTask extends AsyncTask<Void, Void, Boolean> {
		protected LoadSearchesTask() {
			super();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Works the same way as LoadListsTask.doInBackground, using loadTwitterSearches; the
			// result is not used either.
			boolean ok = false;
			if (data.selectedAccount != null && data.selectedAccount instanceof TwitterAccount)
				ok = ((TwitterAccount)data.selectedAccount).loadTwitterSearches();
			return new Boolean(ok);
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			// Clears the flag and refills the tab on the UI thread, the same as the lists task.
			backgroundTaskRunning = false;
			activity.setupContent();
		}
	}
	
	private void loadSearches() {
		// Returns without doing anything while any load, lists or searches, is running.
		if (backgroundTaskRunning) return;
		backgroundTaskRunning = true;
		(new LoadSearchesTask()).execute();
	}

	/*************************************************************************
	 * Feeds
	 ************************************************************************/

	class FeedsTagData {
		Stream stream = null;
		TextView title;
		TextView subTitle;
		ImageView image;
		FeedsTagData(View view) {
			title = (TextView)view.findViewById(R.id.title);
			subTitle = (TextView)view.findViewById(R.id.subtitle);
			image = (ImageView)view.findViewById(R.id.image);
		}
	}
	
	/**
	 * Reads data.streams directly instead of keeping a copy, so setupContent must both rebuild
	 * that list and call notifyDataSetChanged.
	 */
	public class FeedListAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "FeedListAdapter";
		
		ListView listView;
		
		public FeedListAdapter(ListView listView) {
			super();
			this.listView = listView;
		}
		
		@Override
		public int getCount() {
			// data is still null when the adapter is attached in onCreate, so this check comes
			// first.
			return (activity.data != null && activity.data.streams != null) ? activity.data.streams.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return activity.data.streams.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int pos, View recycledView, ViewGroup parent) {
			Stream stream = (Stream)getItem(pos);
			ViewGroup view;
			FeedsTagData tag;
			if (recycledView == null) {
				view = (ViewGroup)inflater.inflate(R.layout.item_stream, parent, false);
				tag = new FeedsTagData(view);
				view.setTag(tag);
			} else {
				view = (ViewGroup)recycledView;
				tag = (FeedsTagData)view.getTag();
			}
			// The stream is stored on the row so the feeds click handler can read its listName.
			tag.stream = stream;
			
			// The title, subtitle and icon all come from the stream's list object.
			tag.title.setText(stream.list().title());
			tag.subTitle.setText(stream.list().subTitle());
			
			// Image
			Requester.loadImageIntoView(tag.image, stream.list().iconUrl(), R.drawable.empty_profile_image);
			
			return view;
		}
	}
}
