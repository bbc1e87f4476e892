/*
 * Shows one user's profile as a screen with seven tabs: the profile itself, their timeline,
 * mentions, following, followers, favorites and lists. onCreate fills the shared
 * ConfigurationData, either from the instance kept across a configuration change or from the
 * launching intent. onResume then calls setupContent, which either renders a loaded Profile or
 * shows the prefetched name and image and starts LoadProfileTask; that task calls setupContent
 * again once the profile arrives. Each tab loads its data only when it is selected: message tabs
 * resume their MessageListView, while following, followers and lists start AsyncTasks. Those tasks
 * write into data.profile and then refresh the views on the UI thread.
 */
package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Profile;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterList;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.TwitterSearchMessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;
import com.torledex.droid.util.TabHostDonut;
import com.torledex.droid.util.TabHostDonut.OnTabChangeListener;
import com.torledex.droid.util.TabWidgetDonut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The view fields are found again in every onCreate. Everything that must survive a rotation is
 * kept in data, which is handed back through onRetainNonConfigurationInstance.
 */
public class ProfileActivity extends BaseActivity {
	private static final String TAG = "Profile Activity";
	
	// activity request codes
	protected static final int ACTIVITY_RESULT_RELATIONSHIP_EDITOR = 1;
	
	// menu ids
	private static final int MENU_RESET = Menu.FIRST+100;
	/**
	 * MENU_RESET is placed 100 above Menu.FIRST, so it can never collide with these four
	 * consecutive ids.
	 */
	private static final int MENU_SEARCH = Menu.FIRST;
	private static final int MENU_PROFILES = Menu.FIRST+1;
	private static final int MENU_STATS = Menu.FIRST+2;
	private static final int MENU_PREFERENCES = Menu.FIRST+3;
	
	// tab numbers
	static final int PROFILE_TAB = 0;
	/**
	 * These are positions, not ids. They must match the order of the addTab calls in onCreate
	 * (profile is added first at 0, lists last at 6), because setCurrentTab and selectedTab use
	 * them as indexes.
	 */
	static final int TIMELINE_TAB = 1;
	static final int MENTIONS_TAB = 2;
	static final int FOLLOWING_TAB = 3;
	static final int FOLLOWERS_TAB = 4;
	static final int FAVORITES_TAB = 5;
	static final int LISTS_TAB = 6;
	
	
	/**
	 * Class used to save data between screen redraws during configuration
	 * changes.
	 */
	static protected class ConfigurationData {
		/**
		 * A profile is identified either by profile or by profileName. setupContent finishes the
		 * activity when both are null.
		 */
		Account account = null;
		TwitterAccount twitterAccount = null;
		String profileName = null;
		Profile profile = null;
		/**
		 * Passed unchanged to the direct-message composer and to the relationship editor, and only
		 * when the intent supplied it.
		 */
		String adParameters = null;
		/**
		 * Shown in place of real profile data while LoadProfileTask is still running; ignored once
		 * data.profile is set.
		 */
		String prefetchedFullName = null;
		String prefetchedImageUrl = null;
		/**
		 * Written by the tab change listener and replayed by setupContent, so the same tab reopens
		 * after a rotation or a return to this screen.
		 */
		int selectedTab = PROFILE_TAB;
	}
	
	// activity used to access instance variables inside inner classes
	ProfileActivity activity = this;
	
	// configuration data
	protected ConfigurationData data = null;
		
	// views
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected TextView navigationTitle;
	protected TabHostDonut tabHost;
	protected TabWidgetDonut tabWidget;
	protected ImageView imageView;
	protected TextView nameText;
	protected TextView fullnameText;
	protected Button replyButton;
	protected Button messageButton;
	protected ImageButton actionsButton;
	protected Button relationshipsButton;
	protected TextView relationshipsText;
	protected TableLayout relationshipsTable;
	protected TextView descriptionText;
	protected TextView detailsText;
	protected TextView messagesCount;
	protected TextView favoritesCount;
	protected TextView followersCount;
	protected TextView followingCount;
	protected TextView messagesLabel;
	protected TextView favoritesLabel;
	protected TextView followersLabel;
	protected TextView followingLabel;
	protected TextView messagesTitle;
	protected TextView favoritesTitle;
	protected TextView followersTitle;
	protected TextView followingTitle;
	protected ListView followingListView;
	protected ListView followersListView;
	/**
	 * These three lists are given their message sources in setupContent and are paused in onPause.
	 */
	protected MessageListView timelineMessages;
	protected MessageListView mentionsMessages;
	protected MessageListView favoritesMessages;
	
	// other instance variables
	protected LayoutInflater inflater;
	
	// flag signaling tasks are running to avoid having too many running at once
	boolean loadingFollowingInBackground = false;
	/**
	 * Each flag is set just before its task starts and cleared in that task's onPostExecute.
	 * Because of this, at most one following load, one followers load and one lists load run at
	 * once; backgroundTaskRunning guards only the lists load.
	 */
	boolean loadingFollowersInBackground = false;
	boolean backgroundTaskRunning = false;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Globals.debug) Log.d(TAG, "onCreate");		
		// All findViewById calls below depend on this layout being set first.
		setContentView(R.layout.activity_profile);
		
		// find view components
		navigationTitle = (TextView)findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button)findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton)findViewById(R.id.top_navigation_compose_button);
		
		// The tab host and its widget stay disabled in setupContent until a full profile has been
		// loaded.
		tabHost = (TabHostDonut)findViewById(R.id.tabhost);
		tabWidget = (TabWidgetDonut)findViewById(android.R.id.tabs);
		
		imageView = (ImageView)findViewById(R.id.image_view);
		nameText = (TextView)findViewById(R.id.name_text);
		fullnameText = (TextView)findViewById(R.id.fullname_text);
		replyButton = (Button)findViewById(R.id.reply_button);
		messageButton = (Button)findViewById(R.id.message_button);
		actionsButton = (ImageButton)findViewById(R.id.actions_button);
		relationshipsButton = (Button)findViewById(R.id.relationships_button);
		relationshipsText = (TextView)findViewById(R.id.relationships_text);
		relationshipsTable = (TableLayout)findViewById(R.id.relationships_table);
		descriptionText = (TextView)findViewById(R.id.description_text);
		detailsText = (TextView)findViewById(R.id.details_text);
		messagesCount = (TextView)findViewById(R.id.messages_count);
		favoritesCount = (TextView)findViewById(R.id.favorites_count);
		followersCount = (TextView)findViewById(R.id.followers_count);
		followingCount = (TextView)findViewById(R.id.following_count);
		messagesLabel = (TextView)findViewById(R.id.messages_label);
		favoritesLabel = (TextView)findViewById(R.id.favorites_label);
		followersLabel = (TextView)findViewById(R.id.followers_label);
		followingLabel = (TextView)findViewById(R.id.following_label);
		messagesTitle = (TextView)findViewById(R.id.messages_title);
		favoritesTitle = (TextView)findViewById(R.id.favorites_title);
		followersTitle = (TextView)findViewById(R.id.followers_title);
		followingTitle = (TextView)findViewById(R.id.following_title);
		followersListView = (ListView)findViewById(R.id.followers_list);
		followingListView = (ListView)findViewById(R.id.following_list);
		timelineMessages = (MessageListView)findViewById(R.id.timeline_messages);
		mentionsMessages = (MessageListView)findViewById(R.id.mentions_messages);
		favoritesMessages = (MessageListView)findViewById(R.id.favorites_messages);
		
		// init variables
		inflater = LayoutInflater.from(this);
		
		// configure activity
		navigationTitle.setText("");
		// The title starts blank; setupContent fills it with the screen name once one is known.
		navigationBackButton.setText(R.string.button_back);
		
		// setup listeners
		navigationBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		navigationComposeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				// The account is passed by name, and only when one was resolved in onCreate;
				// otherwise the composer gets no account extra.
				if(data.account != null) intent.putExtra("account", data.account.name());
				activity.startActivity(intent);
			}			
		});
		
		// Each statistic opens its tab whether the number or the label is tapped, so both views of
		// a pair share the same target.
		messagesCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(TIMELINE_TAB);
			}
		});
		messagesLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(TIMELINE_TAB);
			}
		});
		
		favoritesCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FAVORITES_TAB);
			}
		});
		favoritesLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FAVORITES_TAB);
			}
		});
		
		followersCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FOLLOWERS_TAB);
			}
		});
		followersLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FOLLOWERS_TAB);
			}
		});
		
		followingCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FOLLOWING_TAB);
			}
		});
		followingLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabHost.setCurrentTab(FOLLOWING_TAB);
			}
		});
		
		replyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				if(data.account != null) intent.putExtra("account", data.account.name());
				// The reply is prefilled with a mention and a trailing space, so the cursor starts
				// after it: profileName "alice" gives "@alice ".
				intent.putExtra("text", "@" + data.profileName + " ");
				activity.startActivity(intent);
			}			
		});
		
		messageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				if(data.account != null) intent.putExtra("account", data.account.name());
				intent.putExtra("text", "");
				// The composer is put in direct-message mode, with the recipient taken from
				// profileName and an empty starting text.
				intent.putExtra("direct_message", true);
				intent.putExtra("dm_to", data.profileName);
				if(data.adParameters != null) intent.putExtra("ad_params", data.adParameters);
				activity.startActivity(intent);
			}			
		});
		
    	// create tab container
		LayoutInflater tabInflater = LayoutInflater.from(this);
		TabHostDonut.TabSpec spec;
		ViewGroup tabIndicator;
		
		// Setup runs once, before any tab is added. The seven addTab calls that follow fix the tab
		// indexes named by the constants.
		tabHost.setup();		
				
		// The indicator is inflated with attachToRoot false, so the view is handed to the tab spec
		// rather than added to the widget directly.
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_profile);
		spec = tabHost.newTabSpec("profile").setContent(R.id.tab_profile).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_timeline);		
		spec = tabHost.newTabSpec("timeline").setContent(R.id.tab_timeline).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_mentions);		
		spec = tabHost.newTabSpec("mentions").setContent(R.id.tab_mentions).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_groups);		
		spec = tabHost.newTabSpec("following").setContent(R.id.tab_following).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_groups);		
		spec = tabHost.newTabSpec("followers").setContent(R.id.tab_followers).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_favorites);		
		spec = tabHost.newTabSpec("favorites").setContent(R.id.tab_favorites).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabIndicator = (ViewGroup)tabInflater.inflate(R.layout.tab_indicator, tabWidget, false);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_groups);		
		spec = tabHost.newTabSpec("lists").setContent(R.id.tab_lists).setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Besides recording the selected tab, each branch starts that tab's lazy load. The
				// profile tab needs nothing, because setupContent has already filled it.
				if(tabId.equals("profile")) {
					// nothing to do here
					data.selectedTab = PROFILE_TAB;
				}
				else if(tabId.equals("timeline")) {
					trackView("/profile/timeline");
					// Resuming the list lets it load from the source that setupContent assigned.
					timelineMessages.resume();
					data.selectedTab = TIMELINE_TAB;
				}
				else if(tabId.equals("mentions")) {
					trackView("/profile/mentions");
					mentionsMessages.resume();
					data.selectedTab = MENTIONS_TAB;
				}
				else if(tabId.equals("following")) {
					trackView("/profile/following");
					// setupFollowing returns early while data.profile is null, so an early tab
					// switch is harmless.
					setupFollowing();
					data.selectedTab = FOLLOWING_TAB;
				}
				else if(tabId.equals("followers")) {
					trackView("/profile/followers");
					setupFollowers();
					data.selectedTab = FOLLOWERS_TAB;
				}
				else if(tabId.equals("favorites")) {
					trackView("/profile/favorites");
					favoritesMessages.resume();
					data.selectedTab = FAVORITES_TAB;
				}
				else if(tabId.equals("lists")) {
					trackView("/profile/lists");
					// loadLists is called directly here; setupLists runs when LoadListsTask
					// finishes and decides what is visible.
					loadLists();
					data.selectedTab = LISTS_TAB;
				}
			}			
		});
		
		relationshipsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The editor opens only after followingAccount is set, which
				// LoadRelationshipsInformationTask does. Before that, taps do nothing, and the
				// button is also disabled in the meantime.
				if(data.profile != null && data.profile.followingAccount != null) {
					Intent intent = new Intent(activity, RelationshipEditActivity.class);
					intent.putExtra("profile", data.profile);
					if(data.adParameters != null) intent.putExtra("ad_params", data.adParameters);
					// The edited profile comes back through onActivityResult under
					// ACTIVITY_RESULT_RELATIONSHIP_EDITOR.
					activity.startActivityForResult(intent, ACTIVITY_RESULT_RELATIONSHIP_EDITOR);
				}
			}			
		});
		
		relationshipsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(data.profile != null && data.profile.followingAccount != null) {
					Intent intent = new Intent(activity, RelationshipEditActivity.class);
					intent.putExtra("profile", data.profile);		
					if(data.adParameters != null) intent.putExtra("ad_params", data.adParameters);
					activity.startActivityForResult(intent, ACTIVITY_RESULT_RELATIONSHIP_EDITOR);
				}
			}			
		});
		
		// process any retained configuration data
		try {
			// After a configuration change this returns the object that
			// onRetainNonConfigurationInstance gave back. On a fresh start it is null, and a
			// failure is swallowed so the intent path below runs instead.
			data = (ConfigurationData)this.getLastNonConfigurationInstance();
		}
		catch(Exception e) {
			// just continue processing
		}
		// The intent is read only on a fresh start. After a rotation, the retained data already
		// holds everything below, including the selected tab.
		if(data == null) {
			// process intent data if no retained data
			data = new ConfigurationData();
			
    		Intent intent = getIntent();
    		if(intent.hasExtra("account")) {
    			// get account specified in intent
    			data.account = Workspace.account(intent.getStringExtra("account"));
    		}
    		
    		// When the intent names no account, or names one Workspace cannot find, the last used
    		// account is taken instead.
    		if(data.account == null) {
    			// get default account
    			data.account = Globals.lastAccountUsed();
    		}
    		
    		// twitterAccount stays null for any other kind of account. The background tasks check
    		// it and skip their network calls when it is null.
    		if(data.account != null && data.account instanceof TwitterAccount) {
    			data.twitterAccount = (TwitterAccount)data.account;
    		}
    		
    		// The sources are tried in priority order: a full serialized profile, then a bare
    		// profile name, then the name from the intent URI.
    		if(intent.hasExtra("profile")) {
    			data.profile = (Profile)intent.getSerializableExtra("profile");
    		}
    		else if(intent.hasExtra("profile_name")) {
    			data.profileName = intent.getStringExtra("profile_name");
    		}
    		else {
    			Uri uri = intent.getData();
    			if(uri != null) {
    				if(Globals.debug) Log.d(TAG, "URI " + uri);
    				// Only URIs whose scheme starts with "x-hoot" are used. Their last path
    				// segment becomes the profile name, so "/example" gives "example".
    				if(uri.getScheme().startsWith("x-hoot")) {
    	    			// For example, a path of "/example" gives the name "example"; no path gives null.
    	    			data.profileName = uri.getLastPathSegment();
    	    		}
    			}
    		}
    		
    		// check if full name was specified in args
    		if(intent.hasExtra("profile_full_name")) {
    			// The full name and image URL let the screen show the person right away, while
    			// LoadProfileTask fetches the rest.
    			data.prefetchedFullName = intent.getStringExtra("profile_full_name");    			
    		}
    		
    		// check if image URL was specified in args
    		if(intent.hasExtra("profile_image")) {
    			data.prefetchedImageUrl = intent.getStringExtra("profile_image");    
    		}
    		
			// check if ad parameters were specified in args
    		if(intent.hasExtra("ad_params")) {
    			data.adParameters = intent.getStringExtra("ad_params");
    		}
    		
    		// track PV
			trackView("/profile/index");
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		if(Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
		// setupContent runs on every resume, not just after onCreate. Returning from another
		// screen therefore rebuilds the views and gives the message lists new sources.
		setupContent();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		if(Globals.debug) Log.d(TAG, "onPause");
		// The null checks guard against a pause arriving before the views were found.
		if(timelineMessages != null) timelineMessages.pause();
		if(mentionsMessages != null) mentionsMessages.pause();
		if(favoritesMessages != null) favoritesMessages.pause();
		super.onPause();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		if(Globals.debug) Log.d(TAG, "onStop");
		super.onStop();
	}
	
	
	/* (non-Javadoc)
	 * @see com.torledex.droid.BaseActivity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// return data so it can be restored later
		return data;
	}
	
	
	/**
	 * Updates views with information from account, if available
	 */
	public void setupContent() {
		// There are two paths. With a loaded profile everything is drawn and relationship data is
		// prepared. With only a name, placeholders are drawn and LoadProfileTask is started, and
		// that task calls back into this method.
		if(data.profile != null) {
			// enable tabs, since a valid profile was specified
			tabWidget.setEnabled(true);
			// Tabs are enabled only on this path, so the lists that need data.profile cannot be
			// opened too early.
			tabHost.setEnabled(true);
			
			// set profile name
			data.profileName = data.profile.screenName;

			// update components
			navigationTitle.setText(data.profile.screenName);
			// profileName was just overwritten with the screen name, so replies, messages and the
			// message lists below all use the loaded profile's name.
			nameText.setText(data.profile.screenName);
			fullnameText.setText(data.profile.fullName);
			
			// counts
			String count = Helper.formattedNumber(data.profile.followersCount);
			// The same formatted string fills both the count under the header and the tab title
			// that includes the number.
			followersCount.setText(count);
			followersTitle.setText(Globals.getString(R.string.title_followers_n, count));
			count = Helper.formattedNumber(data.profile.followingCount);
			followingCount.setText(count);
			followingTitle.setText(Globals.getString(R.string.title_following_n, count));
			count = Helper.formattedNumber(data.profile.favoritesCount);
			favoritesCount.setText(count);
			favoritesTitle.setText(Globals.getString(R.string.title_favorites_n, count));
			count = Helper.formattedNumber(data.profile.statusesCount);
			messagesCount.setText(count);
			messagesTitle.setText(Globals.getString(R.string.title_messages_n, count));
			             
			// The larger sizes are used only when all four counts are at most 100000, inclusive.
			// If any one is above that, for example 150000 followers, all eight views drop to 18
			// and 12 so longer numbers still fit.
			if(data.profile.followersCount<=100000 && data.profile.followingCount<=100000 && data.profile.statusesCount<=100000 && data.profile.favoritesCount<=100000) {
				followersCount.setTextSize(22);
				followingCount.setTextSize(22);
				messagesCount.setTextSize(22);
				favoritesCount.setTextSize(22);
				followersLabel.setTextSize(16);
				followingLabel.setTextSize(16);
				messagesLabel.setTextSize(16);
				favoritesLabel.setTextSize(16);
			}
			else {
				followersCount.setTextSize(18);
				followingCount.setTextSize(18);
				messagesCount.setTextSize(18);
				favoritesCount.setTextSize(18);
				followersLabel.setTextSize(12);
				followingLabel.setTextSize(12);
				messagesLabel.setTextSize(12);
				favoritesLabel.setTextSize(12);
			}
			
			
			// description
			if(data.profile.description != null && data.profile.description.length() > 0) {
				// The description is parsed as HTML, and LinkMovementMethod makes any links in it
				// tappable.
				descriptionText.setText(Html.fromHtml(data.profile.description));
				descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				descriptionText.setText("");
			}
			
			// other details
			StringBuffer detailsHTML = new StringBuffer();
			if(data.profile.url != null && data.profile.url.length() > 0) {
				// The URL is used both as the link target and as its visible text. Each section
				// ends with a blank line.
				detailsHTML.append("<a href='").append(data.profile.url).append("'>").append(data.profile.url).append("</a><br />\n\r");
				detailsHTML.append("<br />\n\r");
			}
			if(data.profile.location != null && data.profile.location.length() > 0) {
				detailsHTML.append("<b>").append(Globals.getString(R.string.label_location)).append(": </b>").append(data.profile.location).append("<br />\n\r");
				detailsHTML.append("<br />\n\r");
			}
			// When the profile has no URL or location, the buffer stays empty and the details view
			// is cleared.
			detailsText.setText(Html.fromHtml(detailsHTML.toString()));
			detailsText.setMovementMethod(LinkMovementMethod.getInstance());
			
			// load profile image
			Requester.loadImageIntoView(imageView, data.profile.profileImageUrl, R.drawable.empty_profile_image);
			
			// update relationship info
			prepareRelationshipsInformation();
		}
		else {
			// With neither a profile nor a name there is nothing to look up, so the screen closes.
			// The early return skips the tab and message setup below.
			if(data.profileName == null) {
				// we don't have enough information to load the activity
				finish();
				return;
			}
			
			// disable tabs
			tabWidget.setEnabled(false);
			// Tabs stay disabled until LoadProfileTask succeeds and calls setupContent again with
			// a profile.
			tabHost.setEnabled(false);
			
			// update components
			navigationTitle.setText(data.profileName);
			nameText.setText(data.profileName);
			// The prefetched full name is shown when the caller supplied one; otherwise the screen
			// name is repeated.
			fullnameText.setText((data.prefetchedFullName!=null?data.prefetchedFullName:data.profileName));
			relationshipsText.setText("");
			descriptionText.setText("");
			detailsText.setText("");
			// A placeholder image is shown until the loaded profile brings its own URL.
			if(data.prefetchedImageUrl != null) {
				Requester.loadImageIntoView(imageView, data.prefetchedImageUrl, R.drawable.empty_profile_image);
			}
			else {
				imageView.setImageResource(R.drawable.empty_profile_image);	
			}
			
			// load profile
			new LoadProfileTask(this).execute();
		}
		
		// prepare data for messages view
		if(data.account instanceof TwitterAccount) {
			// profileName is set on both paths above before this point. The timeline and favorites
			// come from the user's own feeds, while mentions are a search for "@" plus the name.
			MessageList messages = new TwitterMessageList.TwitterUserTimelineList((TwitterAccount)data.account, data.profileName);
			timelineMessages.adapter.setMessageList(messages);
			
			messages = new TwitterSearchMessageList("@" + data.profileName);
			mentionsMessages.adapter.setMessageList(messages);
			
			messages = new TwitterMessageList.TwitterUserFavoritesList((TwitterAccount)data.account, data.profileName);
			favoritesMessages.adapter.setMessageList(messages);
		}
		
		// setup tab and possibly load data if needed
		int selectedTab = data.selectedTab;
		// The target tab is read into a local first, because selecting the profile tab can fire
		// the listener, which sets data.selectedTab to PROFILE_TAB. Selecting the profile tab
		// first also means the second call is a real change, so the target tab's load runs again.
		tabHost.setCurrentTab(PROFILE_TAB);
		tabHost.setCurrentTab(selectedTab);
	}
	
	
	/**
	 * Shows relationships information gathered previously. If not previously
	 * gathered, starts background task to retrieve relationship data.
	 */
	protected void prepareRelationshipsInformation() {		
		// The text is built as HTML and converted to styled text at the end.
		StringBuffer info = new StringBuffer();
		
		// A protected profile gets a red notice ahead of any relationship text, on both the loaded
		// and the fetching path.
		if(data.profile != null && data.profile.isProtected==1) {
			info.append("<b><font color='#DD0000'>").append(Globals.getString(R.string.msg_protected_account)).append(".</font></b>");
			info.append("<br />\n");			
		}
		
		// The relationship maps are filled by LoadRelationshipsInformationTask. Until
		// accountFollows is set, this method shows a fetching message and starts that task
		// instead.
		if(data.profile != null && data.profile.accountFollows != null) {
			// update the relationships information interface
						
			relationshipsButton.setEnabled(true);
			
			// accounts the profile follows
			List<String> accounts = new ArrayList<String>();
			// Only accounts in the workspace are listed, in workspace order, and only when their
			// name is a key in the map; the map's values are never read.
			for(Account account : Workspace.accounts()) {
				if(data.profile.followingAccount.containsKey(account.name())) {
					accounts.add(account.name());
				}
			}
			if(accounts.size() > 0) {
				// Helper.listToParagraph joins the names into the sentence, and a period and space
				// are added after it.
				info.append(Globals.getString(R.string.msg_profile_follows_accounts, Helper.listToParagraph(accounts)));
				info.append(". ");
			}
			
			// accounts that follow the profile
			accounts = new ArrayList<String>();
			for(Account account : Workspace.accounts()) {
				if(data.profile.accountFollows.containsKey(account.name())) {
					accounts.add(account.name());
				}
			}
			if(accounts.size() > 0) {
				info.append(Globals.getString(R.string.msg_account_follows_profile, Helper.listToParagraph(accounts)));
				info.append(". ");
			}
			else {
				// Unlike the other two sentences, this one always appears, saying that none of the
				// accounts follows the profile when the list is empty.
				info.append(Globals.getString(R.string.msg_you_dont_follow)).append(". ");
			}
			
			
			// accounts that block the profile
			accounts = new ArrayList<String>();
			for(Account account : Workspace.accounts()) {
				if(data.profile.accountBlocks.containsKey(account.name())) {
					accounts.add(account.name());
				}
			}
			if(accounts.size() > 0) {
				info.append(Globals.getString(R.string.msg_account_blocks_profile, Helper.listToParagraph(accounts)));
				info.append(". ");
			}
		}
		else {
			// The button stays disabled until the task ends. On success, the task calls this
			// method again with the maps set, so it takes the first branch.
			info.append(Globals.getString(R.string.msg_fetching_relationship_info));
			relationshipsButton.setEnabled(false);
			
			new LoadRelationshipsInformationTask(this).execute();
		}
		
		relationshipsText.setText(info.toString());
		// The HTML-converted version is what stays on screen. LinkMovementMethod makes links in it
		// tappable.
		relationshipsText.setText(Html.fromHtml(info.toString()));
		relationshipsText.setMovementMethod(LinkMovementMethod.getInstance());
		// Both views are asked to lay out again, because the text length can change the table's
		// height.
		relationshipsText.requestLayout();
		relationshipsTable.requestLayout();
	}
	
	
	/* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is cleared and rebuilt each time it is prepared, so items are never added
		// twice.
		menu.clear();
		
		MenuItem item = null;
		
		item = menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.menu_reset);
		item.setIcon(R.drawable.ic_menu_refresh);
		
		item = menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		
		item = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search);
		item.setIcon(android.R.drawable.ic_menu_search);
						
		item = menu.add(Menu.NONE, MENU_PROFILES, Menu.NONE, R.string.menu_profiles);
		item.setIcon(R.drawable.ic_menu_groups);
		
		item = menu.add(Menu.NONE, MENU_STATS, Menu.NONE, R.string.menu_stats);
		item.setIcon(R.drawable.ic_menu_stats);

		return true;
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		
        switch(item.getItemId()) {
        	case MENU_RESET:
				// Only the timeline, mentions, favorites and lists tabs react to a reset. The
				// profile, following and followers tabs leave their data as it is, but the item
				// still reports as handled.
				if(data.selectedTab != PROFILE_TAB) {
					if(data.selectedTab == TIMELINE_TAB) {			
						timelineMessages.reset();
					}
					else if(data.selectedTab == MENTIONS_TAB) {			
						mentionsMessages.reset();
					}
					else if(data.selectedTab == FAVORITES_TAB) {
						favoritesMessages.reset();
					}
					else if(data.selectedTab == LISTS_TAB) {
						// After the profile's lists are reset, setupLists shows whatever
						// twitterLists() now returns, or the progress bar with a new load when it
						// is null.
						data.profile.resetLists();
						setupLists();
					}
				}
        		ret = true;
        		break;
        	case MENU_SEARCH:
        		// This goes through the override below, which opens SearchActivity.
        		onSearchRequested();
                ret = true;
                break;
        	case MENU_PROFILES:
        		Intent intent = new Intent(activity, ProfilesActivity.class);
        		if(data.account != null) intent.putExtra("account", data.account.name());
        		activity.startActivity(intent);
        		ret = true;
        		break;         		
        	case MENU_PREFERENCES:
        		intent = new Intent(activity, PreferencesActivity.class);        		
        		activity.startActivity(intent);
        		ret = true;
        		break;         		
        	case MENU_STATS:
        		intent = new Intent(activity, StatsActivity.class);
        		if(data.account != null) intent.putExtra("account", data.account.name());
        		activity.startActivity(intent);
        		ret = true;
        		break;            		   			
        	default:
        		ret = super.onOptionsItemSelected(item);
        		break;
        }
        return ret;
    }
    
    
    /**
     * Looks at following data and sets up or updates the following list
     */
    public void setupFollowing() {
    	// This runs from the tab listener, from the adapter's scroll callback, and after each
    	// LoadMoreFollowingTask.
    	Log.d(TAG, "setupFollowing");
    	// The list comes from the profile: until it has loaded there is nothing to show, and
    	// setupContent selects this tab again once it has.
    	if(data.profile == null) return;
    	
    	ListView listView = followingListView;
    	// The adapter is created once per list view and reused; later calls only refresh it.
    	ProfileListAdapter adapter = (ProfileListAdapter)listView.getAdapter();
    	if(adapter == null) {
    		adapter = new ProfileListAdapter(listView, ProfileListAdapter.FOLLOWING);
    		listView.setAdapter(adapter);
    	}    	
    	// While more profiles can be loaded, the adapter shows an extra loading row after the last
    	// profile.
    	if(adapter.profiles.canLoadMore()) {
    		adapter.loading = true;
    	}
    	else {
    		adapter.loading = false;
    	}
    	// The adapter's override copies the current size of profiles into count before the list
    	// redraws.
    	adapter.notifyDataSetChanged();
    	
		// A new page is requested only when none is in flight. The flag is cleared by the task
		// after it has refreshed this list.
		if(!loadingFollowingInBackground && adapter.profiles.canLoadMore()) {
			Log.d(TAG, "-- load more");
			loadingFollowingInBackground = true;
			new LoadMoreFollowingTask().execute();
		}
	}
    

    /**
     * Looks at follower data and sets up or updates the follower list
     */
    public void setupFollowers() {
    	// This mirrors setupFollowing for the followers list, with its own adapter, flag and task.
    	Log.d(TAG, "setupFollowers");
    	// The list comes from the profile: until it has loaded there is nothing to show, and
    	// setupContent selects this tab again once it has.
    	if(data.profile == null) return;
    	
    	ListView listView = followersListView;
    	ProfileListAdapter adapter = (ProfileListAdapter)listView.getAdapter();
    	
    	if(adapter == null) {
    		adapter = new ProfileListAdapter(listView, ProfileListAdapter.FOLLOWERS);
    		listView.setAdapter(adapter);
    	}
    	
    	// When more pages are possible, the trailing loading row is shown.
    	if(adapter.profiles.canLoadMore()) {
    		adapter.loading = true;
    	}
    	else {
    		adapter.loading = false;
    	}
    	adapter.notifyDataSetChanged();
    	
		// loadingFollowersInBackground keeps scroll events from starting a second followers load.
		if(!loadingFollowersInBackground && adapter.profiles.canLoadMore()) {
			Log.d(TAG, "-- load more");
			loadingFollowersInBackground = true;
			new LoadMoreFollowersTask().execute();
		}
	}
    
    
    /**
     * Looks at list of lists and sets up or updates the lists tab
     */
    public void setupLists() {
    	// Both views come from the lists tab. Exactly one of them is visible after this method
    	// returns.
    	View progressBar = findViewById(R.id.lists_progress_bar);
    	ListView listsList = (ListView)findViewById(R.id.lists_list);
    	
    	if(data.profile != null) {
    		// profile is loaded, decide how to setup page
    		if(data.profile.twitterLists() != null) {
    			// lists have already been loaded
    			listsList.setVisibility(View.VISIBLE);
    			progressBar.setVisibility(View.GONE);
    			
    			// setup listview
    			TwitterListAdapter adapter = (TwitterListAdapter)listsList.getAdapter();
    			// The adapter is created once and reused; only its list reference is swapped
    			// below.
    			if(adapter == null) {
    				adapter = new TwitterListAdapter(listsList);
    				listsList.setAdapter(adapter);
    			}
    			
    			// The adapter takes the profile's own list object, so it shows whatever that list
    			// holds at the next redraw.
    			adapter.lists = data.profile.twitterLists();
    			adapter.notifyDataSetChanged();
    			
    			// The click listener is replaced on every call. It reads the tapped row's tag to
    			// open that list by owner and slug.
    			listsList.setOnItemClickListener(new OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    					ListsTagData tag = (ListsTagData)view.getTag();
    					
					    Intent intent = new Intent(activity, ListActivity.class);
					    // data.account is dereferenced here without the null check used elsewhere.
					    intent.putExtra("account", data.account.name());
					    intent.putExtra("profile_name", tag.list.ownerScreenName);
					    intent.putExtra("list_name", tag.list.slug);
					    activity.startActivity(intent);
    				}    				
    			});
    		}
    		else {
    			// start loading lists from network
    			listsList.setVisibility(View.GONE);
    			// The progress bar covers the tab while LoadListsTask runs. That task's
    			// onPostExecute calls setupLists again.
    			progressBar.setVisibility(View.VISIBLE);
    			
    			loadLists();
    		}
    	}
    	else {
    		// With no profile loaded yet, an empty list is shown rather than the progress bar, and
    		// no load starts.
    		listsList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
    	}	
	}
    
    
    /**
     * Called when user taps search key or menu item
     */
    @Override
    public boolean onSearchRequested() {
		// The search screen is always opened directly, and true reports the request as handled.
		Intent intent = new Intent(activity, SearchActivity.class); 
		activity.startActivity(intent);
		return true;
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
    	switch(requestCode) {					        	 
			case ACTIVITY_RESULT_RELATIONSHIP_EDITOR:				
				if(Globals.debug) Log.d(TAG, "ACTIVITY_RESULT_RELATIONSHIP_EDITOR");
				// The editor may return no intent, for example when it is cancelled; then the
				// current relationship data stays.
				if(intent != null) {
					Profile profile = (Profile)intent.getSerializableExtra("profile");
					if(profile != null) {
						// Only the follow and block maps are copied from the edited profile. Then
						// the text and button are rebuilt from them.
						data.profile.accountFollows = profile.accountFollows;
						data.profile.accountBlocks = profile.accountBlocks;
						prepareRelationshipsInformation();
					}
				}
	        break;
    	}
    }
    
    
    /**
     * Class that manages following/followers list items
     */
    class ProfileTagData {
    	/**
    	 * layout records which row type these views belong to, so a recycled row can be checked
    	 * before reuse. image is null for the loading row, and progress is null for a profile row.
    	 */
    	int layout;
    	Profile profile = null;
    	TextView title;
    	TextView subTitle;
    	ImageView image;
    	ProgressBar progress;
    	
    	ProfileTagData(View view, int layout) {
    		this.layout = layout;
    		if(layout == R.layout.item_profile) {
	    		title = (TextView)view.findViewById(R.id.title);
	    		subTitle = (TextView)view.findViewById(R.id.subtitle);
	    		image = (ImageView)view.findViewById(R.id.image);
	    		progress = null;
    		}
    		else {
    			// managing a message_notice layout
    			title = (TextView)view.findViewById(R.id.from_text);
	    		// The loading row reuses the message notice views: its text fields are blanked and
	    		// its progress bar is shown.
	    		subTitle = (TextView)view.findViewById(R.id.message_text);
	    		image = null;
	    		progress = (ProgressBar)view.findViewById(R.id.progress);
    		}
    	}
    }
    
    
    /**
     * Class that manages composite list items
     */
    class ListsTagData {
    	/**
    	 * list is set in getView, so the click listener in setupLists can find which list the row
    	 * shows.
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
     * Class that manages follower/following lists
     * Use mode = FOLLOWING or FOLLOWERS to determine what kind listing to 
     * manage.
     */
    public class ProfileListAdapter extends BaseAdapter implements ListAdapter, OnScrollListener {
    	/**
    	 * FOLLOWING selects the profile's following list; any other value, such as FOLLOWERS,
    	 * selects its followers.
    	 */
    	public static final int FOLLOWING = 0;
        public static final int FOLLOWERS = 1;
    	
    	private static final String TAG = "ProfileListAdapter";
    	
    	int mode;
    	ListView listView;
    	/**
    	 * The list is obtained from data.profile, so an adapter may only be built once the profile
    	 * is loaded; both setup methods check this first.
    	 */
    	Profile.ProfileList profiles;
    	// The profiles shown: the load task adds to profiles off the UI thread, and the list learns
    	// of them only when notified.
    	int count = 0;
    	/**
    	 * When true, getCount reports one extra row, drawn as the loading indicator.
    	 */
    	boolean loading;
    	
        public ProfileListAdapter(ListView listView, int mode) {
        	this.listView = listView;
        	this.mode = mode;
        	if(mode == FOLLOWING) {
        		// Both lists are requested through the displayed Twitter account, which may be
        		// null for other kinds of account.
        		this.profiles = data.profile.following(data.twitterAccount);
        	}
        	else {
        		this.profiles = data.profile.followers(data.twitterAccount);
        	}
        	// The adapter also listens for scrolling, so that it can request the next page when
        	// the user nears the end.
        	this.listView.setOnScrollListener(this);
        	this.listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View selectedView, int position, long id) {
					Log.d(TAG, "item selected " + position);

					ProfileTagData tag = (ProfileTagData)selectedView.getTag();
					// Only real profile rows open another ProfileActivity; taps on the loading row
					// are ignored. The name, image and full name extras let the new screen show
					// the person before its own load finishes.
					if(tag.layout == R.layout.item_profile) {
				    	Intent intent = new Intent(activity, ProfileActivity.class);
				    	if(data.account != null) intent.putExtra("account", data.account.name());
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
        
        @Override
        public void notifyDataSetChanged() {
            // count is refreshed only here, so rows added by a background load appear after the
            // next notify rather than partway through a draw.
            this.count = this.profiles.size();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, 20 loaded profiles with loading set give 21 rows, and row 20 is the
            // loading indicator.
            return this.count+(this.loading?1:0);
        }

        @Override
        public Object getItem(int position) {
            // Positions past count return a placeholder string rather than a Profile.
            return (position<this.count)?this.profiles.get(position):"Loading";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getItemViewType(int position) {
        	// Type 0 marks profile rows and type 1 marks the trailing loading row, using the same
        	// test as getItem.
        	return (position<this.count)?0:1;
        }
        
        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {      	  	
        	Object object = getItem(position);
        	int layout = R.layout.message_notice;
        	// The layout is chosen by position: profile rows below count, and the notice layout
        	// for the trailing row.
        	if(position < this.count) layout = R.layout.item_profile;
    		ViewGroup view = null;
    		ProfileTagData tag = null;
    		
    		if(recycledView == null) {
    			view = (ViewGroup)inflater.inflate(layout, parent, false);
    			tag = new ProfileTagData(view, layout);
    			view.setTag(tag);
    		}
    		else {
    			view = (ViewGroup)recycledView;
    			tag = (ProfileTagData)view.getTag();
    			// A recycled row of the other type cannot be refilled, so a new one is inflated
    			// and tagged instead.
    			if(tag.layout != layout) {
    				// recycled view is of different layout type
    				// so, we need to re-inflate
    				view = (ViewGroup)inflater.inflate(layout, parent, false);
        			tag = new ProfileTagData(view, layout);
        			view.setTag(tag);
    			}
    		}
    		
    		if(layout == R.layout.item_profile) {
    			// The profile is kept on the tag for the click listener. The image view is
    			// refilled each time because rows are recycled.
    			tag.profile = (Profile)object;
	    		tag.title.setText(tag.profile.screenName);
	    		tag.subTitle.setText(tag.profile.fullName);
	    		
	    		// load profile image
	    		Requester.loadImageIntoView(tag.image, tag.profile.profileImageUrl, R.drawable.empty_profile_image);
    		}
    		else {
    			tag.profile = null;
    			// The title's compound drawables are cleared as well as its text, so a reused
    			// notice view shows only the spinner.
    			tag.progress.setVisibility(View.VISIBLE);
    			tag.title.setText("");
    			tag.title.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    			tag.subTitle.setText("");
    		}
    		return view;
        }
                
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	// A page is requested once the first visible row is within 15 of the end. For example,
        	// with 40 profiles this happens when firstVisibleItem passes 25; it never happens with
        	// 15 or fewer. The setup method's flag check stops repeated scroll events from
        	// stacking loads.
        	if(profiles.canLoadMore() && profiles.size()>15 && firstVisibleItem>(profiles.size()-15)) {
    			if(mode == FOLLOWING) {
    				setupFollowing();
    			}
    			else {
    				setupFollowers();
    			}
    		}
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
    
    
    /**
     * Class that manages Twitter lists list
     */
    public class TwitterListAdapter extends BaseAdapter implements ListAdapter {
    	private static final String TAG = "TwitterListAdapter";
    	
    	ListView listView;
    	List<TwitterList> lists;
    	
        public TwitterListAdapter(ListView listView) {
        	this.listView = listView;
        	this.lists = null;
        }
        
        @Override
        public int getCount() {
            // A null list, before setupLists assigns one, counts as zero rows.
            return (lists!=null)?lists.size():0;
        }

        @Override
        public Object getItem(int position) {
            // This is safe only for positions below getCount, which the list view guarantees.
            return lists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {      	  	
        	TwitterList list = (TwitterList)getItem(position);
    		ViewGroup view = null;
    		ListsTagData tag = null;
    		
    		if(recycledView == null) {
    			view = (ViewGroup)inflater.inflate(R.layout.item_list, parent, false);
    			// List rows have a single layout, so a recycled view's tag can always be reused as
    			// it is.
    			tag = new ListsTagData(view);
    			view.setTag(tag);
    		}
    		else {
    			view = (ViewGroup)recycledView;
    			tag = (ListsTagData)view.getTag();
    		}
    		    		
    		tag.list = list;
    		tag.title.setText(list.fullName);
    		// The subtitle is blanked so a recycled row never shows text from an earlier list.
    		tag.subTitle.setText("");
    		Requester.loadImageIntoView(tag.image, "@drawable/ic_groups", R.drawable.empty_profile_image);
    		    		
    		return view;
        }
    }
    
    
    /**
     * Background task used to load profile in case ProfileActivity was brought
     * in without sufficient data.
     */
    private class LoadProfileTask extends AsyncTask<Void, Void, TwitterAPI.TwitterResponse> {
    	ProfileActivity activity;
    	
    	protected LoadProfileTask(ProfileActivity activity) {
    		this.activity = activity;
    	}
    	
		@Override
		protected void onPreExecute() {
			// The details area is hidden behind a progress bar until the profile request returns.
			activity.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.details_group).setVisibility(View.GONE);
		}
		
		@Override
		protected TwitterAPI.TwitterResponse doInBackground(Void... params) {
			TwitterAPI.TwitterResponse response = null;
			try {
				// Without a Twitter account the response stays null, and onPostExecute shows the
				// failure toast.
				if(data.twitterAccount != null) {
					response = data.twitterAccount.twitterAPI().usersShow(data.profileName);
				}
			}
			catch(Exception e) {
				// Network or API errors are logged and turned into a null response, so the UI
				// thread handles every failure in one place.
				Log.e(TAG, "Error loading profile " + data.profileName, e);
				response = null;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(TwitterAPI.TwitterResponse response) {
			activity.findViewById(R.id.progress_bar).setVisibility(View.GONE);
			activity.findViewById(R.id.details_group).setVisibility(View.VISIBLE);

			if(response != null && response.isOk()) {
				try {
					// profileName is cleared here and set again from the loaded screen name when
					// setupContent runs.
					data.profile = new Profile(response.asJSONObject());
					data.profileName = null;
					// Now that profile is set, setupContent takes its loaded branch, enables the
					// tabs and starts fetching relationship information.
					activity.setupContent();
				}
				catch(Exception e) {
					Log.e(TAG, "Error parsing JSON response while toggling favorites", e);
					Toast.makeText(activity, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// On failure the placeholders stay up and the tabs stay disabled.
				Toast.makeText(activity, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
			}
		}    	
    }
    
    
    /**
     * Background task used to load additional sources for activity. For now
     * this task loads relationship information, which includes who follows the 
     * current profile and which of them you follow.
     */
    private class LoadRelationshipsInformationTask extends AsyncTask<Void, Void, Boolean> {
    	ProfileActivity activity;
    	/**
    	 * Each map holds an entry only for accounts where the flag was true, keyed by account
    	 * name.
    	 */
    	HashMap<String, Boolean> followingUs;
    	HashMap<String, Boolean> weFollow;
    	HashMap<String, Boolean> weBlock;
    	HashMap<String, Boolean> weNotify;
    	
    	protected LoadRelationshipsInformationTask(ProfileActivity activity) {
    		this.activity = activity;
    	}
    	
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The maps are built fresh on each run, so a repeated fetch never mixes with earlier
			// results.
			this.followingUs = new HashMap<String, Boolean>();
			this.weFollow = new HashMap<String, Boolean>();
			this.weBlock = new HashMap<String, Boolean>();
			this.weNotify = new HashMap<String, Boolean>();
			
			// we need to query each account and find out if they follow the 
			// profile being shown
			if(data.twitterAccount != null) {
				for(Account account : Workspace.accounts()) {
					if(account instanceof TwitterAccount) {
						TwitterAccount twitterAccount = (TwitterAccount)account;
						// One showFriendship call is made for each Twitter account in the
						// workspace. Every call goes through the displayed account's API, with the
						// workspace account as source and the profile as target.
						TwitterAPI.TwitterResponse response = activity.data.twitterAccount.twitterAPI().showFriendship(twitterAccount.name(), activity.data.profileName);
						if(response.isOk()) {
							// A reply without a relationship.source object is skipped. Missing
							// flags default to false, so only true values create entries.
							JSONObject json = response.asJSONObject().optJSONObject("relationship");
							if(json != null) json = json.optJSONObject("source");
							if(json != null) {
								if(json.optBoolean("following", false)) weFollow.put(twitterAccount.name(), new Boolean(true));
								if(json.optBoolean("followed_by", false)) followingUs.put(twitterAccount.name(), new Boolean(true));
								if(json.optBoolean("blocking", false)) weBlock.put(twitterAccount.name(), new Boolean(true));
								if(json.optBoolean("notifications_enabled", false)) weNotify.put(twitterAccount.name(), new Boolean(true));
							}
						}
					}
				}
				// The result is true whenever a Twitter account was available, even if some calls
				// did not succeed.
				return new Boolean(true);
			}
			else {
				return new Boolean(false);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result.booleanValue()) {
				// The maps are stored on the profile only on success, and then the relationship
				// text is rebuilt. The notification map is filled but never stored.
				activity.data.profile.accountFollows = this.weFollow;
				activity.data.profile.followingAccount = this.followingUs;
				activity.data.profile.accountBlocks = this.weBlock;
				
				// Now that we've loaded things, rebuild the relationships views
				prepareRelationshipsInformation();
			}
		}    	
    }
    
    
    /**
     * Background task used to load more following profiles.
     */
    private class LoadMoreFollowingTask extends AsyncTask<Void, Void, Boolean> {   	
		@Override
		protected Boolean doInBackground(Void... params) {
			// The profile is checked again because the task runs after the check in
			// setupFollowing.
			if(data.profile != null) {
				data.profile.loadMoreFollowing(data.twitterAccount);
			}
			return new Boolean(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The list is refreshed while the flag is still set, so this call cannot start another
			// load. The next page comes only from a scroll or from selecting the tab again.
			activity.setupFollowing();
			loadingFollowingInBackground = false;
		}    	
    }
    
    /**
     * Background task used to load more followers.
     */
    private class LoadMoreFollowersTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The profile fetches its next followers page with the displayed account.
			if(data.profile != null) {
				data.profile.loadMoreFollowers(data.twitterAccount);
			}
			return new Boolean(true);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// As in the following task, the refresh comes before the flag is cleared, so pages do
			// not chain on their own.
			activity.setupFollowers();
			loadingFollowersInBackground = false;
		}    	
    }
    
    
    /**
     * Background task used to load twitter lists.
     */
    private class LoadListsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if(activity.data.profile != null) {
				// The result reports whether the profile's lists loaded, but onPostExecute does
				// not read it.
				boolean ok = activity.data.profile.loadTwitterLists(activity.data.twitterAccount);
				return new Boolean(ok);
			}
			return new Boolean(false);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The flag is cleared before setupLists runs. If the lists are still missing,
			// setupLists calls loadLists and a new load starts.
			backgroundTaskRunning = false;
			activity.setupLists();
		}    	
    }
    
    
    /**
     * Loads lists of current profile in the background
     */
    private void loadLists() {
    	// A call while a lists load is running is ignored, and that load's completion then
    	// refreshes the tab.
    	if(!backgroundTaskRunning) {
    		backgroundTaskRunning = true;
    		new LoadListsTask().execute();
    	}
    }
}
