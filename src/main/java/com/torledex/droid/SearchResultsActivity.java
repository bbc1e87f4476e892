package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterSearchMessageList;
import com.torledex.droid.model.Workspace;

/**
 * Shows results for one query. It receives posted messages through its own Handler while it is in
 * the foreground.
 */
public class SearchResultsActivity extends BaseActivity implements Handler.Callback {
	private static final String TAG = "Search Results Activity";

	private static final int MENU_SEARCH = Menu.NONE + 1;
	private static final int MENU_RESET = Menu.NONE + 2;

    SearchResultsActivity activity = this;
    /**
     * Created on the UI thread, so handleMessage runs on that thread.
     */
    protected Handler handler = new Handler(this);
    protected ConfigurationData data = null;

	protected TextView navigationTitle;
	protected TextView navigationSubtitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected TextView searchText;
	protected TextView detailsText;
	protected MessageListView messagesListView;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);

		// Standard layout elements
		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

		searchText = (TextView) findViewById(R.id.search_text);
		detailsText = (TextView) findViewById(R.id.details_text);

		messagesListView = (MessageListView) findViewById(R.id.messages);
		
		navigationTitle.setText(R.string.title_search);
		navigationBackButton.setText(R.string.button_back);
				
		// Set all event handlers
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		navigationComposeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				if (data.account != null) {
					intent.putExtra("account", data.account.name());
				}
				activity.startActivity(intent);		
			}
		});
		
		// Extract configuration data

        try {
            data = (ConfigurationData) this.getLastNonConfigurationInstance();
        } catch (Exception e) {}
        // Only a fresh launch reads the intent and tracks the view. After a rotation the retained
        // data is kept.
        if (data == null) {
            data = new ConfigurationData();
            
            // Account            

            Intent intent = getIntent();
            if (intent.hasExtra("account")) {
            	data.account = Workspace.account(intent.getStringExtra("account"));
            }            
            if (data.account == null) {
            	data.account = Globals.lastAccountUsed();
            }
            
            // Search definition
            
    		if (intent.hasExtra("search")) {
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
              			if (Globals.debug) Log.d(TAG, "-- " + data.search);
        			}
        		}
        	}
          	       	
    		trackView("/search/view");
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
		
		// Registered only while resumed. onPause and onStop both deregister, so messages stop
		// reaching a screen that is in the background.
		Globals.registerHandler(handler);
		
		setupContent();
		
		// Each resume starts one redraw loop, and pausing removes it. Without the stop, every
		// resume would add another loop.
		startPeriodicRedraw();
	}
	
	/**
	 * Called when the system is about to place the activity in the background.
	 * Activities in the background are considered "at risk" and might be shut
	 * down to reclaim resources if there is memory pressure. Do not use this,
	 * or any call, to store persistent data(such as database writes).
	 */
	@Override
	public void onPause() {
		if (Globals.debug) Log.d(TAG, "onPause");
		super.onPause();
		
		Globals.deregisterHandler(handler);
		
		stopPeriodicRedraw();
	}
	
    /**
     * Called when the activity is no longer visible to the user.
     */
	@Override
	public void onStop() {
		if (Globals.debug) Log.d(TAG, "onStop");
		super.onStop();
		
		Globals.deregisterHandler(handler);
		
		stopPeriodicRedraw();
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
		String search = data.search;
		// With no query there is nothing to show, so the screen closes.
		if (search == null || search.length() == 0) {
			finish();
		} else {
			searchText.setText(search);
			detailsText.setText("");
			// A new message list for the query is built on every resume.
			MessageList messageList = new TwitterSearchMessageList(search); 		
			messagesListView.adapter.setMessageList(messageList);
			messagesListView.resume();
		}
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt each time it opens and holds only the reset item.
		menu.clear();

		menu.add(0, MENU_RESET, 0, R.string.menu_reset).setIcon(android.R.drawable.ic_menu_revert);
		
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_RESET:
			messagesListView.reset();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
    
	@Override 
	public boolean onSearchRequested() {
		return false;
	}
	
	// Periodic Stream Redraw
	// ----------------------
	
	public void startPeriodicRedraw() {
		// The first redraw fires after 20000 ms, which is 20 seconds.
		handler.sendEmptyMessageDelayed(400001, 20000L);
	}

	public void stopPeriodicRedraw() {
		// Removes every pending 400001, which ends the loop because only a delivered 400001 posts
		// the next one.
		handler.removeMessages(400001);
	}

	// Screen redraw
	public void refresh(String listName) {
		if (listName != null &&
				messagesListView != null) {
			// Refreshes only when the named list is the one currently shown.
			if (listName.equals(messagesListView.list().idstr())) {
				messagesListView.refresh();
			}
		}
	}
		
	
	// Handler (Message passing)
	// -------------------------

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {

		// Service messages
		
		case 400002:
			if (messagesListView != null) {
				messagesListView.redraw();
			}
			break;
			
		case 400020:
			refresh((String) message.obj);
			break;

		// Periodic updates to handle new message arrivals
		
		case 400001: 
			if (messagesListView!= null) {
				// The redraw is skipped while the user scrolls, but the loop is still rescheduled.
				if (messagesListView.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					messagesListView.redraw();
				}
			}
			handler.sendEmptyMessageDelayed(400001, 20000L);
			break;
			
		// Message passing
		
		case 400010:
			// obj is expected to be a String. Any failure to show the toast is ignored.
			try {
				Toast.makeText(activity, (String) message.obj, Toast.LENGTH_SHORT).show();
			} catch (Exception e) { }
			break;

		case 400011:
			try {
				Toast.makeText(activity, (String) message.obj, Toast.LENGTH_LONG).show();
			} catch (Exception e) { }
			break;
		}
		// Every message, including unknown codes, is reported as handled.
		return true;
	}

	/**
	 * Data that should be retained across orientation change (internal)
	 */
	protected static class ConfigurationData {
		Account account = null;
		String search = null;
	}
}
