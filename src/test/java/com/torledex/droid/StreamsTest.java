/*
 * Drives the streams screen. signInAlice signs in and waits until the visible MessageListView is
 * idle. The tests then refresh from the notice row, load older rows by selecting the last row,
 * fill gaps, move between streams with the tab picker and with flings, and check ad rows. item()
 * reads adapter rows, where row 0 is the refresh notice and messages start at row 1. Some tests
 * reach past the screen into lists, APIs and Requester directly, using StubServer to post, refuse
 * requests or hold answers. waitIdle is the usual barrier between an action and its checks.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torledex.droid.api.OneFortyProofAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.FacebookAccount;
import com.torledex.droid.model.FacebookMessageList;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.util.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import stubs.StubServer;

public class StreamsTest extends AppTestCase {

	@Test
	public void homeShowsStatusesWithAvatarsAndDatesAndTheTopNoticeRefreshes() throws Exception {
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		// Row 1 holds the newest message; row 0 is the refresh notice checked below.
		assertEquals("Good morning everyone", item(lv, 1).text);
		View row = lv.adapter.getView(1, null, lv);
		assertEquals(R.id.message_layout, row.getId());
		assertEquals(Helper.dateAndTime(item(lv, 1).dateInMillis), ((TextView) row.findViewById(R.id.date_text)).getText().toString());
		// The message's date must lie within the last hour (3600000 ms).
		assertTrue(System.currentTimeMillis() - item(lv, 1).dateInMillis < 3600000L);
		// Rows 1 and 2 get different layouts.
		assertEquals(R.layout.message_alt, lv.adapter.getItemViewLayout(item(lv, 1)));
		assertEquals(R.layout.message, lv.adapter.getItemViewLayout(item(lv, 2)));
		ImageView avatar = (ImageView) row.findViewById(R.id.image_view);
		// The avatar loads in the background, so the test waits until its top-left pixel has the
		// expected colour.
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF0BB4F3);
		assertTrue(texts(lv.adapter.getView(0, null, lv)).startsWith(a.getString(R.string.refresh)));

		TwitterAccount bob = new TwitterAccount("bob", "1002-bobtoken", "bobsecret");
		// Posting from a second account gives the next refresh something new.
		bob.twitterAPI().statusesUpdate("Fresh from bob");
		// Clicking row 0, the refresh notice, asks for newer messages.
		lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0);
		waitIdle(lv);
		assertEquals("Fresh from bob", item(lv, 1).text);
		assertEquals("Good morning everyone", item(lv, 2).text);

		// Coming back to the screen refreshes a stream whose last refresh is over three minutes old.
		bob.twitterAPI().statusesUpdate("Later from bob");
		// Moving lastRequestForTop back four minutes puts it past the three-minute limit without
		// waiting.
		lv.list().status.lastRequestForTop -= 4 * 60000L;
		// Pausing and then resuming acts as returning to the screen.
		a.onPause();
		a.onResume();
		MessageListView again = current(a);
		// 21 messages from sign-in plus "Fresh from bob" makes 22, so more than 22 means the
		// second post has merged.
		waitFor(() -> again.list().messages.size() > 22 && again.messagesRequestTask == null);
		assertEquals("Later from bob", item(again, 1).text);
	}

	@Test
	public void scrollingDownLoadsOlderWithAdsFiftyApartAndResetReloads() throws Exception {
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		// The first page holds 21 entries: 20 messages plus one ad, at index 15.
		assertEquals(21, lv.list().messages.size());
		lv.setSelection(lv.adapter.getCount() - 1);
		waitIdle(lv);
		// 70 = 21 + 49 older entries, that is 48 messages plus one ad at index 65, fifty after the
		// first.
		waitFor(() -> lv.list().messages.size() == 70);
		assertTrue(lv.list().messages.get(15).isAdvertisement() && lv.list().messages.get(65).isAdvertisement());
		// The last entry is the oldest loaded.
		assertEquals("Carol's link 1 http://example.com/c1", lv.list().messages.get(69).text);

		// Menu item 101 resets the stream to a single first page.
		a.onOptionsItemSelected(new RoboMenuItem(101));
		waitIdle(lv);
		assertEquals(21, lv.list().messages.size());
		assertEquals("Good morning everyone", item(lv, 1).text);
	}

	@Test
	public void aRefreshWithNothingNewStillLetsScrollingLoadOlder() throws Exception {
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		// A refresh that brings nothing must keep 21 and must still allow older rows to load.
		lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0);
		waitIdle(lv);
		assertEquals(21, lv.list().messages.size());
		lv.setSelection(lv.adapter.getCount() - 1);
		waitFor(() -> lv.list().messages.size() == 70);
	}

	@Test
	public void aGapNoticeAppearsWhenMoreArrivedThanOneRefreshAndTappingItFillsTheGap() throws Exception {
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		TwitterAccount bob = new TwitterAccount("bob", "1002-bobtoken", "bobsecret");
		// 23 posts are more than one refresh brings, so part of them stays behind a gap.
		for (int i = 1; i <= 23; i++) bob.twitterAPI().statusesUpdate("Burst " + i);
		lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0);
		waitIdle(lv);
		assertEquals("Burst 23", item(lv, 1).text);
		// Rows 1 to 20 hold Burst 23 down to Burst 4, so the search for the notice starts at row
		// 21.
		int gap = 21;
		while (!item(lv, gap).isGapNotice()) gap++;
		assertEquals("Burst 4", item(lv, gap - 1).text);
		// The gap notice carries the mind_the_gap text in its screenName.
		assertEquals(a.getString(R.string.mind_the_gap), item(lv, gap).screenName);

		// Tapping the notice fetches the missing posts into its place.
		lv.performItemClick(lv.adapter.getView(gap, null, lv), gap, gap);
		waitIdle(lv);
		assertEquals("Burst 3", item(lv, gap).text);
		// Burst 3 to Burst 1 fill rows gap to gap+2, and the older stream carries on right after
		// them.
		assertEquals("Burst 1", item(lv, gap + 2).text);
		assertEquals("Good morning everyone", item(lv, gap + 3).text);
		// No notice remains once the gap is filled.
		for (Message m : lv.list().messages) assertFalse(m.isGapNotice());
	}

	@Test
	public void aFacebookGapIsFilledWithTheOneMissingPostAndNoMore() throws Exception {
		FacebookAccount fb = new FacebookAccount();
		fb.setOAuthCredentials("fbtoken-alice");
		assertTrue(fb.validate());
		// Works on the list model directly, without a screen.
		MessageList home = new FacebookMessageList.FacebookHomeList(fb);
		home.load();
		home.retrieveAndMergeNewer();
		// Six posts, with the last argument going from 60 (i = 1) down to 10 (i = 6).
		for (int i = 1; i <= 6; i++) StubServer.facebookPost("100002", "Update " + i, 70 - 10 * i);
		home.retrieveAndMergeNewer();
		// Updates 6 to 2 take indexes 0 to 4, and the notice at index 5 stands for Update 1.
		assertTrue(home.messages.get(5).isGapNotice());
		// Filling the gap reports 1 merged post, which replaces the notice, for 11 entries in all.
		assertEquals(1, home.retrieveAndMergeGap(5));
		assertEquals("Update 1", home.messages.get(5).text);
		assertEquals("Just posted from my phone", home.messages.get(6).text);
		assertEquals(11, home.messages.size());
	}

	@Test
	public void tabPickerAndSwipesMoveBetweenStreamsAndSearchAndListStreamsCarryAds() throws Exception {
		StreamsActivity a = signInAlice();
		// Sign-in also starts the tab picker, and its intent is used here to build TabsActivity.
		Intent picker = shadowOf(a).getNextStartedActivity();
		TabsActivity tabs = (TabsActivity) org.robolectric.Robolectric.buildActivity(TabsActivity.class, picker).setup().get();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.top_navigation_left_button).getVisibility());
		ListView rows = (ListView) tabs.findViewById(R.id.tabs_list);
		// Row 5 must read Topics.
		assertEquals("Topics", texts(rows.getAdapter().getView(5, null, rows)).trim());
		// Row 7 picks the stream whose title, checked below, is the coffee-or-tea query.
		shadowOf(rows).performItemClick(7);
		assertTrue(tabs.isFinishing());
		// The picker's result is delivered to the streams screen by hand.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
		MessageListView lv = current(a);
		waitIdle(lv);
		assertEquals("\"coffee\" OR \"tea\"", title(a));
		assertTrue(hasAd(lv));

		// Two left flings move two streams on, to the friends list.
		fling(a, -280);
		fling(a, -280);
		lv = current(a);
		waitIdle(lv);
		assertEquals("friends", title(a));
		assertTrue(hasAd(lv));
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.dots_container);
		// Five dots, one per stream; the white dot at index 3 follows the stream shown.
		assertEquals(5, dots.getChildCount());
		assertEquals(R.drawable.dot_white, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		// A right fling moves back one stream, and the white dot moves with it.
		fling(a, 280);
		assertEquals(R.drawable.dot_white, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPendingStreamHoldingAScheduledMessageSettlesAfterOneRefresh() throws Exception {
		StreamsActivity a = signInAlice();
		// Three left flings from home reach the stream holding the scheduled message.
		for (int i = 0; i < 3; i++) fling(a, -280);
		MessageListView lv = current(a);
		waitIdle(lv);
		assertEquals("Scheduled hello from TorleDex", item(lv, 1).text);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void aFlingOfThirtyDipsOrLessKeepsTheStream() throws Exception {
		StreamsActivity a = signInAlice();
		String home = title(a);
		// At hdpi, 1.5 pixels per dip, 30 dips are 45 pixels: a 44-pixel fling keeps the stream,
		// and a 46-pixel one moves to mentions.
		fling(a, -44);
		assertEquals(home, title(a));
		fling(a, -46);
		assertEquals(a.getString(R.string.list_mentions), title(a));
	}

	@Test
	public void theAdRowShowsTheSponsorAndRegistersItsImpressionOnce() throws Exception {
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		// Row 16 is message index 15, the first page's ad.
		assertTrue(item(lv, 16).isAdvertisement());
		// Ad rows have their own view type, 3.
		assertEquals(3, lv.adapter.getItemViewType(16));
		View row = lv.adapter.getView(16, null, lv);
		String shown = texts(row);
		assertTrue(shown, shown.contains("coffeeco") && shown.contains("Fresh coffee delivered") && shown.contains("ads by 140 Proof"));
		// Binding the row again reuses its view; the impression must still be sent only once.
		lv.adapter.getView(16, row, lv);
		waitFor(() -> StubServer.adCalls().contains("impressions/verify.json"));
		// A short pause lets any second impression call arrive before the calls are counted.
		Thread.sleep(200);
		assertEquals(1, StubServer.adCalls().size());
	}

	@Test
	public void anAdWhoseParametersLackTheAppIdIsRegisteredWithIt() throws Exception {
		// Parameters without the app id; the call must still succeed.
		assertTrue(new OneFortyProofAPI().registerImpression("ad_id=1&user_id=2").isOk());
	}

	@Test
	public void anImageIsLoadedAgainAfterAFailedDownloadOrWhenItsViewTakesAnotherUrl() throws Exception {
		// Each test has its own storage, where the image folders are yet to be made.
		Requester.cacheDirectoriesYetToBeCreated = true;
		// The worker takes loads in order: once the second view shows, the failed first one is done.
		ImageView failed = new ImageView(RuntimeEnvironment.getApplication()), other = new ImageView(RuntimeEnvironment.getApplication());
		String url = image("failing");
		// Only the part of the URL from the image host onward is given to refuseNext.
		StubServer.refuseNext(url.substring(url.indexOf("a0.twimg.com")));
		Requester.loadImageIntoView(failed, url, 0);
		Requester.loadImageIntoView(other, image("other"), 0);
		waitFor(() -> shows(other));
		// Loading the same URL again must retry rather than keep the failure.
		Requester.loadImageIntoView(failed, url, 0);
		waitFor(() -> shows(failed));

		// The stand-in answers nothing while its lock is held, so the first download is still running.
		ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
		synchronized (StubServer.class) {
			Requester.loadImageIntoView(reused, image("slow"), 0);
			waitFor(() -> downloading());
			// A second URL for the same view while the first is still downloading; once the lock
			// is released, the view must end up showing an image.
			Requester.loadImageIntoView(reused, image("next"), 0);
		}
		waitFor(() -> shows(reused));
	}

	/** A placeholder image under a name no earlier load used. */
	static String image(String name) {
		return Globals.server("http://a0.twimg.com/profile_images/" + name + System.nanoTime() + ".png");
	}

	static boolean shows(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
	}

	/** Whether the image worker is inside a download. */
	static boolean downloading() {
		// Scans every live thread's stack for a thread named "Image Downloader" that is inside
		// downloadImage.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : e.getValue())
				if (e.getKey().getName().equals("Image Downloader") && frame.getMethodName().equals("downloadImage")) return true;
		return false;
	}

	@Test
	public void aRefreshAndALoadOfOlderEndWhenTheAdServerHasNoAd() throws Exception {
		// With no ads, the first page holds 20 and an older page adds 48, giving 68.
		StubServer.noAds();
		StreamsActivity a = signInAlice();
		MessageListView lv = current(a);
		assertEquals(20, lv.list().messages.size());
		lv.setSelection(lv.adapter.getCount() - 1);
		waitIdle(lv);
		waitFor(() -> lv.list().messages.size() == 68);
		for (Message m : lv.list().messages) assertFalse(m.isAdvertisement());
	}

	@Test
	public void savedForLaterIsSentFromTheMenuAndThenDeletedOnRequest() throws Exception {
		StreamsActivity a = signInAlice();
		// Takes the tab picker intent started at sign-in, so later reads see only this test's
		// intents.
		shadowOf(a).getNextStartedActivity();
		MessageListView lv = current(a);
		// Clicking row 2 opens its details.
		lv.performItemClick(lv.adapter.getView(2, null, lv), 2, 2);
		Activity details = next(a);
		assertTrue(details instanceof DetailsActivity);
		// Context item FIRST + 2 of the details screen saves the message for later.
		details.onContextItemSelected(new RoboMenuItem(Menu.FIRST + 2));

		Menu menu = new org.robolectric.fakes.RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		// Item 11 must be enabled now that a message is saved.
		assertTrue(menu.findItem(11).isEnabled());
		a.onOptionsItemSelected(menu.findItem(11));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The share intent is wrapped in a chooser, and the text sits in the inner intent's
		// EXTRA_TEXT.
		String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		Message m = item(lv, 2);
		// Each saved entry is the screen name, the text and the status URL, followed by a blank
		// line.
		assertEquals(m.screenName + ":\n" + m.text + "\nhttp://twitter.com/" + m.screenName + "/status/" + m.strId + "\n\n", sent);

		// Returning OK from the chooser brings up a dialog whose positive button leads to
		// saved.html being removed.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !a.getFileStreamPath("saved.html").exists());
	}

	static StreamsActivity signInAlice() throws Exception {
		StreamsActivity a = (StreamsActivity) signIn("alice@example.com", "secret");
		waitIdle(current(a));
		return a;
	}

	static MessageListView current(StreamsActivity a) {
		// The flipper's current child is the list of the stream on screen.
		return (MessageListView) ((ViewFlipper) a.findViewById(R.id.view_flipper)).getCurrentView();
	}

	/** Waits until the list has loaded and no request of it is running. */
	static void waitIdle(MessageListView lv) throws Exception {
		// The last check needs more adapter rows than messages, so the notice row is in place as
		// well.
		waitFor(() -> !lv.backgroundRequestActive && lv.messagesRequestTask == null && lv.list().messages != null
				&& lv.list().messages.size() > 0 && lv.adapter.getCount() > lv.list().messages.size());
	}

	static Message item(MessageListView lv, int position) {
		return (Message) lv.adapter.getItem(position);
	}

	static boolean hasAd(MessageListView lv) {
		for (Message m : lv.list().messages) if (m.isAdvertisement()) return true;
		return false;
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.top_navigation_title_text)).getText().toString();
	}

	/** A quick horizontal fling of dx pixels (negative: to the left). */
	static void fling(Activity a, int dx) {
		long t = SystemClock.uptimeMillis();
		// Down at x = 150, a move halfway and up at 150 + dx, each 10 ms apart.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 200, 0));
	}
}
