/*
 * Drives the periodic background refresh and turns its results into status-bar notifications. On
 * ACTION_REFRESH, onStart requests message sending and then re-arms the alarm before it looks at
 * the network. With a network up, it queues one update per distinct notify list followed by a
 * "--notifications--" marker, whose 400020 completion message makes handleMessage run
 * updateNotifications. The alarm manager and the armed PendingIntent are static, shared by every
 * instance and by the static helpers. The period in use is mirrored in the
 * "current_refresh_period" preference.
 */
package com.torledex.droid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.Workspace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * Background service that the refresh alarm starts. It re-arms the next alarm and requests
 * updates for every list that has a stream with notify set. A handler callback then posts the
 * status-bar notifications.
 */
public class TorleDexService extends Service implements Handler.Callback {

	protected static final String TAG = "TorleDexService";
	/**
	 * Set to the running instance in onStart and cleared in onDestroy.
	 */
	protected static TorleDexService activeService = null;
	protected static final int NOTIFICATION_TIMELINE = 1;
	public static final String ACTION_REFRESH = "com.torledex.droid.REFRESH";
	public static final String ACTION_SHOW = "com.torledex.droid.SHOW";
	protected Timer refreshTimer = null;
	/**
	 * Static so the one-shot alarm can be managed from the static helpers; fetched lazily in
	 * scheduleRefresh.
	 */
	protected static AlarmManager alarmManager = null;
	/**
	 * PendingIntent of the alarm this code last armed, or null when none is known; cancellations
	 * go through it.
	 */
	protected static PendingIntent scheduledRefreshIntent = null;
	protected Handler handler = new Handler(this);

	public TorleDexService() {
	}

	@Override
	public void onCreate() {
		if (Globals.debug) Log.d(TAG, "onCreate");

		super.onCreate();
		// Registered for the service's lifetime so refresh messages reach handleMessage; onDestroy
		// deregisters it.
		Globals.registerHandler(handler);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (Globals.debug) Log.d(TAG, "onStart");
		
		// Recorded on every start, before the action is checked.
		Globals.setContext(this);
		activeService = this;
		
		// Only ACTION_REFRESH does any work; any other action, none, or the null intent of a
		// restart by the system just records the context and the active instance.
		if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
			if (Globals.debug) Log.d(TAG, "ACTION REFRESH");
            // Sending is requested before the background-data check, so it runs on every refresh
            // tick.
            Requester.requestMessageSending();
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connManager != null && connManager.getBackgroundDataSetting()) {
				// Re-armed before the network check, so the alarm chain continues while offline
				// and the next tick tries again.
				scheduleRefresh(true);
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					// A set, so a list shown by several notify streams is requested only once.
					HashSet<String> listsToUpdate = new HashSet<String>();
					for (Tab tab : Workspace.tabs()) {
						List<Stream> streams = tab.streams;
						for (Stream stream : streams) {
							if (Globals.debug) Log.d(TAG, "Looking at " + stream.listName);
							if (stream.notify) {
								listsToUpdate.add(stream.listName);
							}
						}
					}
					for (String listName : listsToUpdate) {
						Requester.requestListUpdate(listName);
					}
					if (listsToUpdate.size() > 0) {
						// Skipped when no stream has notify set, since then no update was queued.
						Requester.requestDummyListUpdate("--notifications--");
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		activeService = null;
		Globals.deregisterHandler(handler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Walks the same one-based positions as updateNotifications: the third stream of the second
	 * tab maps to id 2003.
	 */
	protected static void clearNotifications() {
		NotificationManager notificationManager = (NotificationManager) Globals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int tabnum = 0;
		for (Tab tab : Workspace.tabs()) {
			tabnum++;
			int streamnum = 0;
			List<Stream> streams = tab.streams;
			for (Stream stream : streams) {
				streamnum++;
				notificationManager.cancel(tabnum * 1000 + streamnum);
			}
		}
	}

	protected static void updateNotifications() {
		Log.d(TAG, "updateNotifications");
		NotificationManager notificationManager = (NotificationManager) Globals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Set<String> notifiedLists = new HashSet<String>();
		int tabnum = 0;
		// With a non-positive period, meaning a zero or negative setting or one that fails to
		// parse, the whole pass is skipped and existing notifications stay.
		int desiredPeriod = desiredRefreshPeriod();
		if (desiredPeriod > 0) {
			for (Tab tab : Workspace.tabs()) {
				tabnum++;
				int streamnum = 0;
				List<Stream> streams = tab.streams;
				for (Stream stream : streams) {
					streamnum++;
					if (Globals.debug) Log.d(TAG, "Looking at " + stream.listName);
					String contentTitle = null;
                    String contentText = null;
					if (stream.notify && stream.list() != null) {
						// A list shared by several streams notifies only through its first notify
						// stream in tab order; the later streams fall through to the cancel branch
						// below.
						if (!notifiedLists.contains(stream.list().idstr())) {
							if (stream.list().hasUnnotifiedMessages()) {
								Log.d(TAG, "notify on " + stream.listName);
								notifiedLists.add(stream.list().idstr());
								// Loaded on demand before its counts and messages are read.
								if (!stream.list().isLoaded()) {
									stream.list().load();
								}
								// More than one unnotified message selects the plural description;
								// exactly one selects the single form.
								if (stream.list().countUnnotified() > 1) {
									contentTitle = stream.list().describeMany();
								} else {
									contentTitle = stream.list().describeOne();
								}
                                if (stream.list().messages.size() > 0) {
                                    // The message at index 0 supplies the text as "@name" plus its
                                    // body; an empty list leaves the text null.
                                    Message msg = stream.list().messages.get(0);
                                    if (msg != null) {
                                        contentText = Globals.getString(R.string.msg_notification_message, "@" + msg.screenName, msg.text);
                                    }
                                }

								// Status is marked and persisted only after the title and text
								// have been built.
								stream.list().markAsNotified();
								stream.list().saveStatus();
							}
						}
					}
					if (contentTitle != null) {
						long when = System.currentTimeMillis();
						Intent intent = new Intent(Globals.appContext, StreamsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("list_name", stream.listName);
						intent.putExtra("jump_to_top", true);
						// The same id serves as the notification id, the PendingIntent request
						// code and this extra, so each stream keeps its own PendingIntent and
						// FLAG_UPDATE_CURRENT replaces only that stream's extras.
						intent.putExtra("notification_id", tabnum * 1000 + streamnum);
						PendingIntent contentIntent = PendingIntent.getActivity(Globals.appContext, tabnum * 1000 + streamnum, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						Log.d(TAG, "intent for " + intent.getStringExtra("list_name") + " (" + intent.getIntExtra("notification_id", 0) + "): " + contentTitle);
						Notification notification = new Notification(R.drawable.notification, contentTitle, when);
						notification.setLatestEventInfo(Globals.appContext, contentTitle, contentText, contentIntent);
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						notification.ledARGB = 0xff00ffff;
						// LED timings are in milliseconds: 500 on, then 1000 off.
						notification.ledOnMS = 500;
						notification.ledOffMS = 1000;
						if (Globals.preferences.getBoolean("notifications_vibrate", false)) {
                            // Pattern: wait 0 ms, vibrate 200, pause 1000, vibrate 200.
                            notification.vibrate = new long[]{0, 200, 1000, 200};
                        }
                        String sound = Globals.preferences.getString("notifications_ringtone", "");
                        // An empty ringtone preference means no sound; otherwise the stored string
                        // is parsed as a sound URI.
                        if (sound!= null && sound.length() > 0) {
                            notification.sound = Uri.parse(sound);
                        } else {
                            notification.sound = null;
                        }
						notificationManager.notify(tabnum * 1000 + streamnum, notification);
					} else {
						// With no new notification, the stream's old one is removed only when its
						// list is missing or has no unseen messages, so an earlier notice for
						// messages not yet seen stays.
						if (stream.list() == null || !stream.list().hasUnseenMessages()) {
                            notificationManager.cancel(tabnum * 1000 + streamnum);
                        }
                    }
				}
			}
		}
	}

	public static void scheduleRefresh() {
		// The non-forced form always cancels the pending alarm and arms a new one.
		scheduleRefresh(false);
	}

	/**
	 * Keeps a single one-shot RTC_WAKEUP alarm. With force false, any pending alarm is cancelled
	 * and re-armed. With force true it is re-armed too, but cancelled first only if the stored period
	 * differs from the preference. Nothing is scheduled or cancelled when no stream has notify set.
	 */
	public static void scheduleRefresh(boolean force) {
		SharedPreferences.Editor prefsEditor = Globals.preferences.edit();
		if (alarmManager == null) {
			alarmManager = (AlarmManager) Globals.appContext.getSystemService(Context.ALARM_SERVICE);
		}
		boolean enabled = false;

		for (Tab tab : Workspace.tabs()) {
			List<Stream> streams = tab.streams;
			for (Stream stream : streams) {
				if (stream.notify) {
					enabled = true;
					break;
				}
			}
		}

		if (enabled) {
			// -1 when no period has been recorded.
			int currentRefresh = Globals.preferences.getInt("current_refresh_period", -1);
			int refreshPeriod = desiredRefreshPeriod();
			// Example: with force true, a stored 300000 and a preference that now gives 600000,
			// the old alarm is cancelled here and a 10-minute alarm is armed below.
			if (!force || (scheduledRefreshIntent != null && currentRefresh != refreshPeriod)) {
				if (Globals.debug) Log.d(TAG, "Period changed, cancelling previous " + currentRefresh / 1000);
				alarmManager.cancel(scheduledRefreshIntent);
				scheduledRefreshIntent = null;
			}

			if (force || scheduledRefreshIntent == null) {
				// Cleared first, so the stored value stays -1 when the new period is not positive
				// and nothing is armed.
				prefsEditor.putInt("current_refresh_period", -1);
				prefsEditor.commit();
				if (refreshPeriod > 0) {
					if (Globals.debug) Log.d(TAG, "Scheduling Refresh in " + refreshPeriod / 1000 + "secs");
					Intent refreshIntent = new Intent(ACTION_REFRESH, null, Globals.appContext, TorleDexService.class);
					scheduledRefreshIntent = PendingIntent.getService(Globals.appContext, 0, refreshIntent, 0);
					// One-shot alarm at now plus the period; each ACTION_REFRESH re-arms it, which
					// makes it recur.
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + refreshPeriod, scheduledRefreshIntent);
					prefsEditor.putInt("current_refresh_period", refreshPeriod);
					prefsEditor.commit();
				} else {
					if (Globals.debug) Log.d(TAG, "cancelling refresh");
					if (scheduledRefreshIntent != null) {
						alarmManager.cancel(scheduledRefreshIntent);
						scheduledRefreshIntent = null;
					}
				}
			}
		}
	}

	protected static int desiredRefreshPeriod() {
		int result = -1;
		try {
			// The preference holds minutes as a string: the default "5" gives 300000 ms and "15"
			// gives 900000; a non-numeric value leaves -1.
			result = 60 * 1000 * Integer.parseInt(Globals.preferences.getString("notifications_time", "5"));
		} catch (Exception ignore) {
		}
		return result;
	}


	@Override
	public boolean handleMessage(android.os.Message message) {
		switch (message.what) {
			// a list has been refreshed
			case 400020:
                String listIdStr = (String) message.obj;
                // Only the marker queued in onStart triggers notifications; completions for other
                // list names are ignored here.
                if (listIdStr != null && listIdStr.equals("--notifications--")) {
                    updateNotifications();
                }
				break;
		}
		return true;
	}
}
