/*
 * Robolectric tests that drive the tab editor, the stream editor, the stream picker and the
 * refresh service through their real views, then check the Workspace. Each test reaches the
 * editors through openStreamsEdit, acts with clicks, list item clicks and synthetic drags, and
 * confirms dialogs with answer, which idles the main looper so queued work runs before the
 * asserts. Saved state is checked by clearing Workspace's static singleton field before reading
 * again, so the reads no longer come from the instance the screens edited. The refresh helper
 * fires the armed alarm and waits for a "--notifications--" message posted to a registered
 * Handler.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.Workspace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Jobs 13-16: editing tabs and streams, choosing a stream source, background refresh and notifications. */
@Config(qualifiers = "h1000dp")
public class TabsStreamsTest extends AppTestCase {

	/**
	 * Renames row 0 to Mine and adds Later at the end. Dragging Later (row 2) onto row 1 puts it
	 * between Mine and Topics, and the expected text gives each tab's name and stream count.
	 * Deleting row 2 then removes Topics, so Mine and Later are left after the restart.
	 */
	@Test
	public void tabsRenameAddDragAndDeleteAreKeptAfterARestart() throws Exception {
		StreamsEditActivity edit = openStreamsEdit();
		edit.findViewById(R.id.manage_tabs_button).performClick();
		// The button only starts the tabs editor, so its intent is taken from the shadow and built
		// into a controller that can later pause, stop and destroy the activity.
		ActivityController<TabsEditActivity> ctl = Robolectric.buildActivity(TabsEditActivity.class, shadowOf(edit).getNextStartedActivity()).setup();
		ListView list = ctl.get().tabsList;
		// Clicking a row opens the rename dialog whose text field answer fills in.
		shadowOf(list).performItemClick(0);
		answer("Mine");
		ctl.get().findViewById(R.id.add_tab_button).performClick();
		answer("Later");
		drag(list, 2, 1);
		assertEquals("Mine\n4 streams\nLater\n0 streams\nTopics\n5 streams\n", texts(list));
		list.getChildAt(2).findViewById(R.id.delete_button).performClick();
		answer(null);
		// The editor goes through pause, stop and destroy before the singleton is cleared, so
		// anything it saves on leaving is in place when the names are read back.
		ctl.pause().stop().destroy();
		setStatic(Workspace.class, "singleton", null);
		assertEquals("Mine Later ", names());
		// Mine is the renamed first tab, so it keeps the four streams the first tab had.
		assertEquals(4, Workspace.tabs().get(0).streams.size());
	}

	@Test
	public void streamsDragWithinAndBetweenTabsDeleteAddAndChangeAreKeptAfterARestart() throws Exception {
		StreamsEditActivity edit = openStreamsEdit();
		// rows: 0 Alice, 1 home, 2 mentions, 3 direct, 4 pending, 5 Topics, 6 #android...
		drag(edit.tabsList, 4, 2); // pending lands below home, not above it
		assertEquals("home pending mentions direct ", types(0));
		drag(edit.tabsList, 1, 5); // home goes to the top of Topics
		assertEquals("pending mentions direct ", types(0));
		// After both drags the rows are 0 Alice, 1 pending, 2 mentions, 3 direct, so this deletes
		// direct, and answer(null) confirms the prompt.
		edit.tabsList.getChildAt(3).findViewById(R.id.delete_button).performClick();
		answer(null);
		// The add button sits on the tab header row; picking feed 6 appends a stream that the
		// final check shows as favorites.
		edit.tabsList.getChildAt(0).findViewById(R.id.add_button).performClick();
		SelectStreamActivity select = (SelectStreamActivity) next(edit);
		shadowOf(select.feedsList).performItemClick(6);
		assertTrue(select.isFinishing());
		// Row 1 is now pending; a search on the picker's second tab replaces it, which gives
		// twittersearch-coffee at the head of the tab.
		shadowOf(edit.tabsList).performItemClick(1);
		select = (SelectStreamActivity) next(edit);
		select.tabWidget.getChildAt(1).performClick();
		select.searchField.setText("coffee");
		select.searchButton.performClick();
		setStatic(Workspace.class, "singleton", null);
		assertEquals("twittersearch-coffee mentions favorites ", types(0));
		// home was dragged to the top of Topics, so it comes before that tab's first stream.
		assertTrue(types(1).startsWith("home twittersearch-#android "));
	}

	@Test
	public void selectStreamOffersFeedsSearchesAndListsOfThePickedAccount() throws Exception {
		StreamsEditActivity edit = openStreamsEdit();
		// Row 2 is the first tab's mentions stream, so the picker opens with seven feeds and
		// position 1 checked.
		shadowOf(edit.tabsList).performItemClick(2);
		SelectStreamActivity select = (SelectStreamActivity) next(edit);
		assertEquals(7, select.feedsList.getCount());
		assertEquals(1, select.feedsList.getCheckedItemPosition());
		assertEquals(2, select.accountsContainer.getChildCount());
		select.accountsContainer.getChildAt(1).performClick(); // the Facebook account: its home feed only
		// Idling lets posted work from the account switch run before the feed count is read.
		idle();
		assertEquals(1, select.feedsList.getCount());
		assertTrue(texts(select.feedsList).startsWith("News Feed\n"));
		// Back on the first account, the searches and lists tabs fill in later, hence the waits on
		// their counts.
		select.accountsContainer.getChildAt(0).performClick();
		select.tabWidget.getChildAt(1).performClick();
		waitFor(() -> select.searchesList.getCount() == 2);
		assertTrue(texts(select.searchesList).startsWith("#android\nfrom:bob\n"));
		select.tabWidget.getChildAt(2).performClick();
		waitFor(() -> select.listsList.getCount() == 3);
		// Runs any work still queued so the first row's image is set before its bitmap is read.
		idle();
		assertEquals("@alice/friends\n@alice/travel\n@bob/android\n", texts(select.listsList));
		assertNotNull(((BitmapDrawable) ((ImageView) select.listsList.getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap());
		// The third list replaces stream 1 of tab 0 (mentions); "@bob/android" is stored as
		// "twitter_alice-list-bob:android", prefixed with the account.
		shadowOf(select.listsList).performItemClick(2);
		assertEquals("twitter_alice-list-bob:android", Workspace.tabs().get(0).streams.get(1).listName);
	}

	@Test
	public void notifyBoxArmsTheRefreshAndANewMentionIsNotifiedAndOpensItsStream() throws Exception {
		StreamsEditActivity edit = openStreamsEdit();
		// Row 1 is the home stream, stream 0 of tab 0.
		shadowOf(edit.tabsList).performItemClick(1);
		SelectStreamActivity select = (SelectStreamActivity) next(edit);
		// Ticking the box stores the notify flag on the stream at once, before the picker is left.
		select.notifyCheckBox.performClick();
		assertTrue(Workspace.tabs().get(0).streams.get(0).notify);
		Context app = RuntimeEnvironment.getApplication();
		// Background data is reported as allowed before any refresh runs.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first pass finds nothing new, so nothing is posted; the returned controller is
		// passed back so the second pass runs in the same service.
		ServiceController<TorleDexService> service = refresh(null);
		assertEquals(0, shadowOf(nm).size());
		// One new mention makes the second pass post exactly one notification, looked up by id
		// 1002, whose intent names the mentions list.
		StubServer.tweet("frank", "@alice are you coming?");
		refresh(service);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(1002);
		assertEquals(app.getString(R.string.msg_mention_for, "@alice") + "|@frank: @alice are you coming?",
				n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals("twitter_alice-mentions", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("list_name"));
		// Sending the content intent starts the streams screen on tab 0, stream 1, and by then the
		// notification has been cleared.
		n.contentIntent.send();
		StreamsActivity streams = Robolectric.buildActivity(StreamsActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup().get();
		assertEquals(0, streams.data.tabIndex);
		assertEquals(1, streams.data.streamIndex);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aStreamWithoutAListOpensInThePickerAndTheStreamsAndIsDeleted() throws Exception {
		StreamsEditActivity edit = openStreamsEdit();
		// A stream whose list name belongs to no account goes to the top of the first tab, and
		// setupContent rebuilds the rows from the Workspace.
		Workspace.tabs().get(0).streams.add(0, new Stream("twitter_gone-home"));
		edit.setupContent();
		idle();
		// Opening the streams screen on that name, with jump_to_top, still lands on tab 0.
		Intent jump = new Intent().putExtra("list_name", "twitter_gone-home").putExtra("jump_to_top", true);
		assertEquals(0, Robolectric.buildActivity(StreamsActivity.class, jump).setup().get().data.tabIndex);
		// Row 1 is the unmatched stream; the picker still opens with all seven feeds.
		shadowOf(edit.tabsList).performItemClick(1);
		SelectStreamActivity select = (SelectStreamActivity) next(edit);
		assertEquals(7, select.feedsList.getCount());
		edit.tabsList.getChildAt(1).findViewById(R.id.delete_button).performClick();
		// The delete prompt is expected with an ellipsis where a stream name would go.
		assertEquals(edit.getString(R.string.msg_prompt_delete_stream, "…"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(null);
		// Only the four original streams are left, in their first order.
		assertEquals("home mentions direct pending ", types(0));
	}

	@Test
	public void theServiceTakesAStartWithoutActionAndANotifyStreamWithoutAList() throws Exception {
		signIn("alice@example.com", "secret");
		Stream gone = new Stream("twitter_gone-home");
		gone.notify = true;
		Workspace.tabs().get(0).streams.add(0, gone);
		// The first start carries no action and must pass without error; background data is
		// allowed and a refresh is sent only after it.
		ServiceController<TorleDexService> service = Robolectric.buildService(TorleDexService.class).create();
		service.startCommand(0, 1);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		final boolean[] done = {false};
		// The handler flags the "--notifications--" message, so the test ends once the refresh
		// reaches that pass with a notify stream that has no matching account.
		Globals.registerHandler(new Handler(Looper.getMainLooper(), m -> done[0] |= "--notifications--".equals(m.obj)));
		service.withIntent(new Intent(TorleDexService.ACTION_REFRESH)).startCommand(0, 2);
		waitFor(() -> done[0]);
	}

	/** Fires the armed refresh alarm, runs the service it starts and waits for its notifications pass. */
	static ServiceController<TorleDexService> refresh(ServiceController<TorleDexService> service) throws Exception {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Sending the alarm's pending operation starts the service, whose intent is then taken
		// from the application shadow.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// A null controller means the service is built with that intent and created; an existing
		// one only gets the new intent, so it keeps what earlier passes left.
		service = service == null ? Robolectric.buildService(TorleDexService.class, started).create() : service.withIntent(started);
		final boolean[] done = {false};
		// The handler is registered before the start so the notifications message cannot arrive
		// unseen.
		Globals.registerHandler(new Handler(Looper.getMainLooper(), m -> done[0] |= "--notifications--".equals(m.obj)));
		service.startCommand(0, 1);
		waitFor(() -> done[0]);
		return service;
	}

	/** Signs alice in (tabs Alice and Topics) and opens the streams editor from the tab picker's Edit button. */
	static StreamsEditActivity openStreamsEdit() throws Exception {
		// The activity returned by signIn starts the tab picker, taken through next; its left
		// header button opens the editor.
		Activity tabs = next(signIn("alice@example.com", "secret"));
		tabs.findViewById(R.id.top_navigation_left_button).performClick();
		return (StreamsEditActivity) next(tabs);
	}

	/** Drags the row's grip onto the middle of another row through touch events. */
	static void drag(ListView list, int from, int onto) {
		View grip = list.getChildAt(from).findViewById(R.id.drag_handle);
		// The grip's bounds are mapped from its own coordinates into the list's so the touch
		// starts at its center.
		Rect r = new Rect(0, 0, grip.getWidth(), grip.getHeight());
		list.offsetDescendantRectToMyCoords(grip, r);
		View target = list.getChildAt(onto);
		// Down on the grip, then move and up at the vertical middle of the target row; for a row
		// from 100 to 160 both land at 130.
		int[][] steps = {{MotionEvent.ACTION_DOWN, r.centerY()}, {MotionEvent.ACTION_MOVE, target.getTop() + target.getHeight() / 2},
				{MotionEvent.ACTION_UP, target.getTop() + target.getHeight() / 2}};
		for (int[] s : steps) {
			// Every event uses the grip's center x and is recycled once dispatched.
			MotionEvent e = MotionEvent.obtain(0, 0, s[0], r.centerX(), s[1], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling lets the drop take effect before the caller reads the rows.
		idle();
	}

	static void answer(String text) {
		// Confirms the newest dialog with its positive button, first typing into its EditText view
		// when text is not null; null fits prompts with no field, such as deletes.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String names() {
		// Tab names in order, each followed by a space, for example "Mine Later ".
		String s = "";
		for (Tab t : Workspace.tabs()) s += t.name + " ";
		return s;
	}

	static String types(int tab) {
		String s = "";
		// Only the "twitter_alice-" prefix is cut, so streams of other accounts keep their full
		// list name, such as twitter_gone-home.
		for (Stream st : Workspace.tabs().get(tab).streams) s += st.listName.replace("twitter_alice-", "") + " ";
		return s;
	}
}
