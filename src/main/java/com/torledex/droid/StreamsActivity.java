/*
 * Hosts the streams of one tab as swipeable message-list pages in a ViewFlipper, with a title bar,
 * page dots and an options menu. The selected tab and page live in ConfigurationData, which comes
 * from saved preferences on a fresh start or is carried across configuration changes, and is then
 * changed by intent extras, activity results, swipes and explicit selection. setupContent rebuilds
 * one MessageListView per stream that has a list, and markAsCurrentListView resumes the chosen
 * page, updates the titles and dots, and saves the indices. While resumed, a Handler registered
 * with Globals runs a 20-second redraw and refresh loop and receives refresh and toast messages.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;
import com.torledex.droid.util.SwipeDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements SwipeListener so SwipeDetector can call swipeLeft and swipeRight, and
 * Handler.Callback so messages posted to handler arrive in handleMessage on the thread that
 * created the activity.
 */
public class StreamsActivity extends BaseActivity implements SwipeDetector.SwipeListener, Handler.Callback {

	private static final String TAG = "Streams Activity";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int RETURNED_FROM_TABS_ACTIVITY = 0;
	public static final int RETURNED_FROM_ACCOUNTS_ACTIVITY = 1;
	public static final int RETURNED_FROM_DETAILS = 2;

	/**
	 * Result code a details screen returns to have the current list reset; it differs from
	 * RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_NEEDS_REFRESH = 100;

	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;

	/**
	 * Loaded in onCreate and used only by swipeLeft and swipeRight; setupContent clears the
	 * flipper animations so rebuilding pages does not animate.
	 */
	private static Animation inToLeft, outToLeft, inToRight, outToRight;
	private TextView navigationTitle;
	private TextView navigationSubTitle;
	private ImageButton navigationComposeButton;
	private Button navigationBackButton;
	private ViewGroup dotsContainer;

	protected Handler handler = new Handler(this);
	/**
	 * Null until onCreate; this object is handed back through onRetainNonConfigurationInstance so
	 * the selection survives a rotation.
	 */
	protected ConfigurationData data = null;

	private static final int MENU_SEARCH = 1;
	private static final int MENU_PROFILES = 2;
	private static final int MENU_STATS = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_SEND_SAVED = 11;
	private static final int MENU_RESET = 101;

	/**
	 * Request code for the share chooser, distinct from the three RETURNED_FROM codes.
	 */
	public static final int REQUEST_CODE_SAVED_MESSAGES_SENT = 3;

	/**
	 * Self reference used by the anonymous listeners below, where "this" would be the listener.
	 */
	StreamsActivity activity = this; 
	private MessageListView currentListView;
	ArrayList<MessageListView> listViews = new ArrayList<MessageListView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_streams);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		dotsContainer = (ViewGroup) findViewById(R.id.dots_container);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// Fed from dispatchTouchEvent so swipes are seen before any child list gets the touch.
		gestureDetector = new GestureDetector(new SwipeDetector(this, this));
		
		inToLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		outToLeft = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		inToRight = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		outToRight = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		
		navigationBackButton.setText(R.string.button_streams);
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TabsActivity.class);
				activity.startActivityForResult(intent, RETURNED_FROM_TABS_ACTIVITY);				
			}
		});
		
		navigationComposeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ComposeActivity.class);
				if (data.currentList!=null && data.currentList.account!=null) {
					intent.putExtra("account", data.currentList.account.name());
				}
				activity.startActivity(intent);				
			}
		});		
		
		try
		{
			// Returns null on a fresh start; on a configuration change it returns the data object
			// retained by the previous instance.
			data = (ConfigurationData) getLastNonConfigurationInstance();
		}
		catch (Exception e) {
			data = null; // Looks like it was not set
		}

		// Fresh start only: restore the saved indices, apply the launch intent once, and track the
		// view, none of which runs again after a rotation.
		if (data==null) {
			data = new ConfigurationData();
			data.tabIndex = Globals.preferences.getInt("last_tab_index", 0);
			data.streamIndex = Globals.preferences.getInt("last_stream_index", 0);
			
			Intent intent = getIntent();
			if (intent!=null) {
				onNewIntent(intent);
			}
			
			trackView("/index");
		}		
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		
		if (intent.hasExtra("start_with_tabs")) {
			activity.startActivityForResult(new Intent(activity, TabsActivity.class), StreamsActivity.RETURNED_FROM_TABS_ACTIVITY);		
		}
		
		if (intent.hasExtra("list_name")) {
			String name = intent.getStringExtra("list_name");
			Log.d(TAG, "-- List Name " + name);
			
			// Tabs are searched in order and the first tab holding the list wins; when no tab
			// holds it, si stays -1 and the selection is left unchanged. Example: the list is
			// stream 1 of tab 2, so tabIndex becomes 2 and streamIndex 1.
			int si = -1;
			int ti = 0;
			
			for (ti=0;ti<Workspace.tabs().size();ti++) {
				Tab t = Workspace.tabs().get(ti);
				if (t == null) continue;
				
				si = t.findStreamByList(name);
				
				if (si>=0) break;
			}
			
			if (si >= 0) {
				data.tabIndex = ti;
				data.streamIndex = si;
			}
		}
		
		if (intent.hasExtra("jump_to_top")) {
			Log.d(TAG, "-- jump to top");
			
			// Uses data.tabIndex and data.streamIndex, which the list_name block above may just
			// have set, so that block must run first for the jump to hit the named list.
			Tab tab = Workspace.tabs().get(data.tabIndex);
			if (tab!=null) {
				Stream s = tab.streams.get(data.streamIndex);
				if (s!=null && s.list()!=null) {
					MessageList ml = s.list();

					// Position and status are loaded lazily, so they are loaded here before their
					// fields are written.
					if (ml.position == null) {
						ml.loadPosition();
					}
					if (ml.status == null) {
						ml.loadStatus();
					}
					
					// Clearing the saved message id and offset puts the list at its top, and
					// copying newestMessageNotified into newestMessageSeen marks every notified
					// message as seen.
					ml.position.currentMessageStrId = null;
					ml.status.newestMessageSeen = ml.status.newestMessageNotified;
					ml.position.currentMessageScrollOffset = 0;
				}
			}
		}

		if (intent.hasExtra("notification_id")) {
			NotificationManager nm = (NotificationManager) Globals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.d(TAG, "-- notification id " + intent.getIntExtra("notification_id", 0));
			// A missing extra falls back to id 0.
			nm.cancel(intent.getIntExtra("notification_id", 0));
        }		
	}

	@Override
	public void onResume() {
		if (Globals.debug) {
			Log.d(TAG, "onResume");
		}

		super.onResume();

		// Registered before setupContent so messages sent while pages are built reach this
		// activity.
		Globals.registerHandler(handler);

		setupContent();

		// The first periodic tick arrives 20 seconds after resume, not at once.
		startPeriodicRedraw();
		
		verifyAccountLimits();
		
	}

	@Override
	public void onPause() {
		if (Globals.debug) {
			Log.d(TAG, "onPause");
		}
		
		// The current page is paused before the handler is removed, so it stops work while
		// messages can still be delivered.
		if (currentListView != null) {
			currentListView.pause();
		}
		
		Globals.deregisterHandler(handler);

		stopPeriodicRedraw();
		
		super.onPause();
	}

	@Override
	public void onStop() {
		if (Globals.debug) {
			Log.d(TAG, "onStop");
		}
		
		// Repeats the onPause cleanup; removing messages when none are queued has no effect.
		Globals.deregisterHandler(handler);

		stopPeriodicRedraw();
		
		super.onStop();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return data;
	}	

	public void setupContent() {
		viewFlipper.setInAnimation(null);
		viewFlipper.setOutAnimation(null);

		// With no tabs there is nothing to show, so the accounts editor is opened and its result
		// handled in onActivityResult.
		if (Workspace.tabs().size() == 0) {
			Intent intent = new Intent(activity, AccountsEditActivity.class);
			activity.startActivityForResult(intent, RETURNED_FROM_ACCOUNTS_ACTIVITY);
		} else {
			// Clamps a stale index after tabs were removed. Example: 3 tabs and a saved index of 5
			// give index 2.
			if (data.tabIndex >= Workspace.tabs().size()) {
				data.tabIndex = Workspace.tabs().size()-1;
			}
			Tab t = Workspace.tabs().get(data.tabIndex);

			// Both are cleared together so that flipper child i and listViews entry i always refer
			// to the same page.
			listViews.clear();
			viewFlipper.removeAllViews();

			int c = 0;
			for (Stream s : t.streams) {
				if (s.list() != null) {
					addMessageList(s.list());
					c++;
				}				
			}

			// A tab with no listed streams cannot be shown, so the tabs screen is opened and this
			// activity closes.
			if (c==0) {
				Intent intent = new Intent(activity, TabsActivity.class);
				activity.startActivityForResult(intent, RETURNED_FROM_TABS_ACTIVITY);
				activity.finish();
			} else {
				// An out-of-range streamIndex selects no page.
				selectListView(data.streamIndex);
			}
		}				
	}
	
	public void setupDots() {
		dotsContainer.removeAllViews();
		
		// Dots are 8 dp square with 2 dp side and 4 dp top and bottom margins, scaled by
		// screenDensity. Example: density 1.5 gives 12 px dots with 3 px and 6 px margins.
		LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams((int)(8*Globals.screenDensity), (int)(8*Globals.screenDensity));
		dotLayout.setMargins((int)(2*Globals.screenDensity), (int)(4*Globals.screenDensity), (int)(2*Globals.screenDensity), (int)(4*Globals.screenDensity));
		
		for (int j=0; j<listViews.size(); j++) {
			MessageListView lv = listViews.get(j);
			// The current page gets a white dot; other pages get a grey dot, or a grey notify dot
			// when their list has unseen messages.
			if (lv == currentListView) {
				ImageView iv = new ImageView(activity);
				iv.setImageResource(R.drawable.dot_white);
				dotsContainer.addView(iv, dotLayout);
			} else {
				ImageView iv = new ImageView(activity);
				
				if (lv.adapter.list.hasUnseenMessages()) {
					iv.setImageResource(R.drawable.dot_grey_notify);
				} else {
					iv.setImageResource(R.drawable.dot_grey);
				}
				
				dotsContainer.addView(iv, dotLayout);
			}
		}
		// Asks the parent to lay out again so the rebuilt dots are measured.
		dotsContainer.getParent().requestLayout();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// When the detector reports a gesture the event is consumed and the lists below never see
		// it.
		if (gestureDetector.onTouchEvent(e)) {
			return true;
		}
		return super.dispatchTouchEvent(e);
	}
	
	public void addMessageList(MessageList list) {
		// The view is added to the flipper and to listViews in the same order, keeping their
		// indices aligned, and gets this activity's handler for UI-thread messages.
		MessageListView v = new MessageListView(this);
		viewFlipper.addView(v);
		
		v.adapter.setMessageList(list);
		v.uiThreadHandler = handler;
		v.activity = activity;

		listViews.add(v);
	}
	
	public void selectListView(int i) {
		// Indices outside 0 to size-1 are ignored, leaving the displayed page as it was.
		if ((i>=0) && (i < listViews.size())) {
			MessageListView v = listViews.get(i);			
			viewFlipper.setDisplayedChild(i);
			markAsCurrentListView(v);			
		}
	}
	

	public void selectListView(MessageListView v) {
		int i = listViews.indexOf(v);
		if (i >= 0) {
			viewFlipper.setDisplayedChild(i);
			markAsCurrentListView(v);
		}
	}
	
	public void markAsCurrentListView(MessageListView v) {
		// Resumes the new page, then updates titles and state from its list; the dots are rebuilt
		// at the end so the white dot follows currentListView.
		currentListView = v;

		MessageList list = v.list();
		
		v.resume();
		
		if (list!=null) {
			navigationTitle.setText(list.title());
			navigationSubTitle.setText(list.subTitle());
			// streamIndex is stored as the page position in listViews, which skips streams without
			// a list.
			data.streamIndex = listViews.indexOf(v);

			data.currentList = list;

			Globals.setLastAccountUsed(list.account);
			
			SharedPreferences.Editor editor = Globals.preferences.edit();
			editor.putInt("last_tab_index", data.tabIndex);			
			editor.putInt("last_stream_index", data.streamIndex);
			// commit writes synchronously, so the indices are saved before this method returns.
			editor.commit();
		} else {
			navigationTitle.setText(Globals.getString(R.string.torledex));
			navigationSubTitle.setText("");
			// A page without a list shows the app title and leaves no valid stream index.
			data.streamIndex = -1;
		}
		
		setupDots();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The menu is rebuilt each time it is prepared, so Send Saved is enabled only while
		// saved.html is readable at that moment.
		menu.clear();

		menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(
				android.R.drawable.ic_menu_search);

		menu.add(0, MENU_PROFILES, 0, R.string.menu_profiles).setIcon(
				R.drawable.ic_menu_groups);
		
		menu.add(0, MENU_STATS, 0, R.string.menu_stats).setIcon(
				R.drawable.ic_menu_stats);
		
		menu.add(0, MENU_RESET, 0, R.string.menu_reset).setIcon(
				R.drawable.ic_menu_refresh);

		File f = getFileStreamPath("saved.html");		
		menu.add(0, MENU_SEND_SAVED, 0, R.string.menu_send_saved).setIcon(
				android.R.drawable.ic_menu_upload).setEnabled(f.canRead());
		
		
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean returnVal = true;
		switch (item.getItemId()) {
		case MENU_RESET:
			currentListView.reset();
			break;
		case MENU_PROFILES:
			intent = new Intent(activity, ProfilesActivity.class);
			if (data.currentList!=null && data.currentList.account!=null) {
				intent.putExtra("account", data.currentList.account.name());
			}
			activity.startActivity(intent);
			break;
		case MENU_SEARCH:
			onSearchRequested();
			break;
		case MENU_STATS:
			intent = new Intent(activity, StatsActivity.class);
			if (data.currentList!=null && data.currentList.account!=null) {
				intent.putExtra("account", data.currentList.account.name());
			}
			activity.startActivity(intent);
			break;
		case MENU_PREFERENCES:
			intent = new Intent(activity, PreferencesActivity.class);
			activity.startActivity(intent);
			break;
		case MENU_SEND_SAVED:
			try {
				File f = getFileStreamPath("saved.html");
				// Reads the whole saved file into one string and shares it through a chooser; on
				// an IOException the error is only logged and no chooser is shown.
				FileInputStream fis = new FileInputStream(f);
				
				String s = Helper.streamToString(fis);
				
				fis.close();
				
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "Saved Tweets from TorleDex");
				i.putExtra(Intent.EXTRA_TEXT, s); // message
				activity.startActivityForResult(Intent.createChooser(i, "Send saved tweets\u2026"), REQUEST_CODE_SAVED_MESSAGES_SENT);				
				
			} catch (IOException e) {
				Log.e(TAG, "Error sending saved messages", e);
			}

			break;
			
		default:
			returnVal = super.onOptionsItemSelected(item);

			break;
		}
		return returnVal;
	}

	@Override
	public boolean onSearchRequested() {
		// Search always opens SearchActivity and reports the request as handled.
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);
		
		return true;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parameter named data is the returned Intent and hides the field, so the selection
		// state is reached through this.data here.
		if (Globals.debug) Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		
		switch (requestCode) {
		case StreamsActivity.RETURNED_FROM_DETAILS:
			if (resultCode == RESULT_NEEDS_REFRESH) {
				
				Log.d(TAG, "Refreshing Results");
				currentListView.reset();
				
			}			
			break;
		case StreamsActivity.RETURNED_FROM_ACCOUNTS_ACTIVITY:
			// if we get no tabs from accounts activity, finish
			if (Workspace.tabs().size() > 0) {
				this.data.tabIndex = 0;
				this.data.streamIndex = 0;
				setupContent();
			} else {
				this.finish();
			}

			break;
		case StreamsActivity.RETURNED_FROM_TABS_ACTIVITY:
			// Only an OK result with extras is used. A different tab rebuilds all pages; the same
			// tab with a different stream only switches pages. Example: current tab 1 page 0,
			// result tab 1 stream 2 selects page 2 without rebuilding.
			if (resultCode == RESULT_OK && data != null) {
				int newTabIndex = data.getIntExtra("tab_index", 0);
				int newStreamIndex = data.getIntExtra("stream_index", 0);

				if (newTabIndex != this.data.tabIndex) {
					this.data.tabIndex = newTabIndex;
					this.data.streamIndex = newStreamIndex;
					setupContent();
				} else if (newStreamIndex!=this.data.streamIndex) {
					selectListView(newStreamIndex);
				}
			}
			
			break;
		case REQUEST_CODE_SAVED_MESSAGES_SENT:
			File f = getFileStreamPath("saved-tweets.html");
			f.delete();
			
			// Asks before removing saved.html; choosing "No, keep" leaves it in place.
			new AlertDialog.Builder(this)
			.setTitle("Saved tweets were sent")
			.setMessage("Do you want to delete your saved tweets and start with a blank slate?")
			.setPositiveButton("Yes, delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg) {
					
					File f = getFileStreamPath("saved.html");
					f.delete();

					dialog.dismiss();
				}
			})
			.setNegativeButton("No, keep", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg) {}
			}).show();
			
			break;
		default:
			break;
		}
	}

	public void swipeLeft() {
		// showNext moves to the next page, and the page shown afterwards becomes the current list.
		viewFlipper.setInAnimation(inToLeft);
		viewFlipper.setOutAnimation(outToLeft);
		viewFlipper.showNext();
		markAsCurrentListView((MessageListView)viewFlipper.getCurrentView());
	}

	public void swipeRight() {
		// Mirror of swipeLeft using showPrevious and the right-side animations.
		viewFlipper.setInAnimation(inToRight);
		viewFlipper.setOutAnimation(outToRight);
		viewFlipper.showPrevious();
		markAsCurrentListView((MessageListView)viewFlipper.getCurrentView());		
	}

	/**
	 * Selection state kept across configuration changes; the -1 defaults are replaced in onCreate
	 * by saved or zero values.
	 */
	protected static class ConfigurationData {
		int tabIndex = -1;
		int streamIndex = -1;
		MessageList currentList = null;
	}
	
	public void startPeriodicRedraw() {
		// Queues message 400001, which handleMessage treats as one periodic tick, 20 seconds from
		// now.
		handler.sendEmptyMessageDelayed(400001, 20L * 1000L);
	}

	public void stopPeriodicRedraw() {
		// Drops any queued tick, ending the loop until startPeriodicRedraw runs again.
		handler.removeMessages(400001);
	}
	
	public void refresh(String listName) {
		Log.d(TAG, "refreshing " + listName);
		
		// Only the current page is refreshed at once when its id matches, while the dots are
		// rebuilt for every call so other pages can show unseen messages.
		if ((listName != null) && (currentListView != null) && (listName.equals(currentListView.list().idstr()))) {
			Log.d(TAG, "it's current list!");
			currentListView.refresh();
		}
		
		setupDots();			
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 400020:
			refresh((String)msg.obj);
			break;
		case 400002:
			if (currentListView!=null) {
				currentListView.redraw();
			}
			break;
		case 400001:
			// The redraw is skipped while the current list is scrolling or flinging.
			if (currentListView!=null && currentListView.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				currentListView.redraw();
			}

			long now = System.currentTimeMillis();
			
			for (int j=0;j<listViews.size();j++) {
				MessageListView lv = listViews.get(j);
				
				if (lv!=null && lv.list()!=null) {
					int firstVisibleItem = lv.getFirstVisiblePosition();
					// request an update for lists near their top that were not refreshed recently
					
					if (lv.list().status!=null && firstVisibleItem < 10 && now - lv.list().status.lastRequestForTop > 3*60*1000) {
						Log.d(TAG, "Refreshing list in active tab " + lv.list().idstr());
						Requester.requestListUpdate(lv.list().idstr());						
					}
				}
			}
			
			// Each tick schedules the next, so the loop runs until stopPeriodicRedraw removes the
			// pending message.
			handler.sendEmptyMessageDelayed(400001, 20L * 1000L);
			break;
			
		case 400010:
			try {				
				// Messages 400010 and 400011 show msg.obj as a short or long toast; any exception
				// while showing it is ignored.
				Toast.makeText(this, (String)(msg.obj), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
			break;			

		case 400011:
			try {				
				Toast.makeText(this, (String)(msg.obj), Toast.LENGTH_LONG).show();
			} catch (Exception e) {}
			break;			
			
		default:
			break;
		}		 
		
		// Returns true for every message, including codes with no case above.
		return true;
	}
}
