/*
 * Tests the details screen, the in-app web screen and the handling of twitter links, mostly by
 * signing in through the wizard and tapping messages in stream lists. Helpers find a message row
 * by its text, tap it, and open the details screen it starts. Context menus are read as the titles
 * of the latest AlertDialog, and picks are made by index. Results are checked in activity state,
 * on the clipboard, in started intents, or by asking the server directly.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterMessage;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.Workspace;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import stubs.StubServer;

/** Jobs 24-26: a message's details, the internal browser, twitter.com links. */
public class DetailsTest extends AppTestCase {

	/** Alice signed in through the wizard, on her streams (the tab picker it also opens is skipped). */
	static StreamsActivity alice() throws Exception {
		StreamsActivity streams = (StreamsActivity) signIn("alice@example.com", "secret");
		while (shadowOf(streams).getNextStartedActivity() != null) ;
		return streams;
	}

	/** The row of the message with this text, or -1. */
	static int find(MessageListView list, String text) {
		// A linear scan over the adapter, comparing exact message text.
		for (int i = 0; i < list.adapter.getCount(); i++)
			if (text.equals(((Message) list.adapter.getItem(i)).text)) return i;
		return -1;
	}

	/** Scrolls the row into view and taps it. */
	static void tap(ListView list, int pos) {
		// The selection scrolls the row into view, and idling lays it out. The child index is
		// relative to the first visible row: for example, pos 12 with first visible 9 gives child
		// 3.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	/** Taps the message with this text in the given stream of the current tab and returns its details screen. */
	static DetailsActivity open(StreamsActivity streams, int stream, String text) throws Exception {
		streams.selectListView(stream);
		final MessageListView list = streams.listViews.get(stream);
		// The stream may still be loading, so the test waits until the text shows up in the
		// adapter.
		waitFor(() -> find(list, text) >= 0);
		tap(list, find(list, text));
		return (DetailsActivity) next(streams);
	}

	/** Opens the view's context menu as a long press does; returns its titles and leaves it shown. */
	static String menu(Activity a, View v) {
		a.openContextMenu(v);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		// Each title is followed by '|', including the last. A check for a title plus "|"
		// therefore matches only that exact title, not a longer one that starts with it.
		for (int i = 0; i < items.getCount(); i++) titles.append(items.getItem(i)).append('|');
		return titles.toString();
	}

	/** Picks the item with this title from the view's context menu. */
	static void pick(Activity a, View v, int title) {
		// The split takes a regex, so the bar is escaped.
		int i = Arrays.asList(menu(a, v).split("\\|")).indexOf(a.getString(title));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static String clipboard() {
		return Globals.getClipboardManager().getText().toString();
	}

	static String inbox(TwitterAccount account) throws Exception {
		// Joins the text of each received direct message, each followed by '|', in the order the
		// server returns them.
		JSONArray a = account.twitterAPI().directMessages(new HashMap<String, String>()).asJSONArray();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < a.length(); i++) texts.append(a.getJSONObject(i).getString("text")).append('|');
		return texts.toString();
	}

	@Test
	public void statusFavoriteCopyBrowserConversationAndDelete() throws Exception {
		StreamsActivity streams = alice();
		final DetailsActivity d = open(streams, 0, "@bob yes, trying it now");
		TwitterAccount alice = (TwitterAccount) d.data.account;
		String id = d.data.message.strId, link = "http://twitter.com/alice/status/" + id;
		// Two rounds: the first click turns the favorite on and the second turns it off. Each
		// round waits for the toggle task to clear, then checks both the server flag and the local
		// 1/0 value.
		for (boolean on : new boolean[] {true, false}) {
			d.favoriteButton.performClick();
			waitFor(() -> d.favoriteTogglingTask == null);
			assertEquals(on, alice.twitterAPI().statusesShow(id).asJSONObject().getBoolean("favorited"));
			assertEquals(on ? 1 : 0, d.data.message.isFavorited);
		}
		pick(d, d.actionsButton, R.string.menu_copy_text);
		assertEquals("alice: @bob yes, trying it now", clipboard());
		pick(d, d.actionsButton, R.string.menu_copy_link_to_tweet);
		assertEquals(link, clipboard());
		pick(d, d.actionsButton, R.string.menu_open_in_browser);
		assertEquals(link, shadowOf(d).getNextStartedActivity().getStringExtra("url"));
		pick(d, d.replyButton, R.string.button_reply_all);
		assertEquals("@alice @bob ", shadowOf(d).getNextStartedActivity().getStringExtra("text"));
		d.repostButton.performClick();
		assertEquals(RetweetActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		d.conversationButton.performClick();
		// Loading is done when the layout holds two children and the progress view is GONE.
		waitFor(() -> d.conversationLayout.getChildCount() == 2 && d.conversationProgress.getVisibility() == View.GONE);
		assertTrue(texts(d.conversationLayout).contains("@alice did you see the new #android release?"));

		DetailsActivity other = open(streams, 0, "Lunch at noon, @alice @bob?");
		// On another user's message, the actions menu must not offer Delete.
		assertFalse(menu(other, other.actionsButton).contains(other.getString(R.string.menu_delete) + "|"));
		final DetailsActivity own = open(streams, 0, "Good morning everyone");
		String ownId = own.data.message.strId;
		pick(own, own.actionsButton, R.string.menu_delete);
		confirm();
		waitFor(own::isFinishing);
		// After the delete, the server must answer 404 for the removed status.
		assertEquals(404, alice.twitterAPI().statusesShow(ownId).status());
	}

	@Test
	public void aResumeWhileTheConversationLoadsAddsEachParentOnce() throws Exception {
		PeopleTest.accounts("alice");
		TwitterAccount alice = (TwitterAccount) Workspace.account("alice");
		TwitterAccount bob = new TwitterAccount("bob", "1002-bobtoken", "bobsecret");
		// This builds a reply chain on the server: One, then Two replying to One, then Three
		// replying to Two. The details screen opens on Three.
		String one = alice.twitterAPI().statusesUpdate("One").asJSONObject().get("id").toString();
		String two = bob.twitterAPI().statusesUpdate("@alice Two", one).asJSONObject().get("id").toString();
		String three = alice.twitterAPI().statusesUpdate("@bob Three", two).asJSONObject().get("id").toString();
		Message m = new TwitterMessage.Status(alice.twitterAPI().statusesShow(three).asJSONObject());
		ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class,
				new Intent().putExtra("account", "alice").putExtra("message", m)).setup();
		final DetailsActivity d = c.get();
		// With this executor, AsyncTask work runs only at runAll(). The test can then stop between
		// fetching the first parent and the second.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		d.conversationButton.performClick();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// "Two" is shown and the fetch of "One" is under way when the screen pauses and resumes.
		assertEquals(1, d.data.conversation.size());
		c.pause().resume();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The second parent is added once, even though the screen resumed mid-fetch. Two parents
		// fill four layout children, where the first test sees two children for one.
		assertEquals(2, d.data.conversation.size());
		assertEquals(View.GONE, d.conversationProgress.getVisibility());
		assertEquals(4, d.conversationLayout.getChildCount());
		assertTrue(texts(d.conversationLayout).contains("@alice Two\n") && texts(d.conversationLayout).contains("One\n"));
	}

	@Test
	public void deleteDirectMessageThenConversation() throws Exception {
		StreamsActivity streams = alice();
		// Stream 2 holds direct messages. They offer no conversation button.
		final DetailsActivity d = open(streams, 2, "Bring the slides");
		TwitterAccount alice = (TwitterAccount) d.data.account;
		assertEquals(View.GONE, d.conversationButton.getVisibility());
		pick(d, d.actionsButton, R.string.menu_delete);
		confirm();
		waitFor(d::isFinishing);
		assertEquals("Can you review my patch?|Meeting moved to 3pm|", inbox(alice));
		MessageList received = new TwitterMessageList.TwitterDirectReceivedList(alice);
		received.load();
		assertEquals(0, received.messages.size());

		// Sending the refresh result makes the streams reload before the next message is opened.
		streams.onActivityResult(StreamsActivity.RETURNED_FROM_DETAILS, StreamsActivity.RESULT_NEEDS_REFRESH, null);
		final DetailsActivity bob = open(streams, 2, "Meeting moved to 3pm");
		pick(bob, bob.actionsButton, R.string.menu_delete_conversation);
		confirm();
		waitFor(bob::isFinishing);
		assertEquals("Can you review my patch?|", inbox(alice));
	}

	@Test
	public void aMessageWithElevenLinksShowsThemAll() throws Exception {
		String text = "http://a.co";
		// This adds ten more links, b to k, after the first, giving eleven in all.
		for (char c = 'b'; c <= 'k'; c++) text += " http://" + c + ".co";
		StubServer.tweet("bob", text);
		DetailsActivity d = open(alice(), 0, text);
		String shown = d.messageText.getText().toString();
		// The last links must still appear in the shown text.
		assertTrue(shown, shown.contains("\u2469http://j.co http://k.co"));
	}

	@Test
	public void webActivityFromALinkAndFromTheUrlExtra() throws Exception {
		// The target URL is encoded into the path of the link. The screen must load it decoded,
		// with its query string intact.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-hoot-lite://web/" + URLEncoder.encode("http://example.com/tips?a=1&b=2")));
		Activity linked = Robolectric.buildActivity(WebActivity.class, link).setup().get();
		assertEquals(WebActivity.class.getName(), linked.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertEquals("http://example.com/tips?a=1&b=2", shadowOf(((WebActivity) linked).webView).getLastLoadedUrl());

		String url = "http://example.com/page";
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url)).setup().get();
		assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
		assertTrue(texts(web.getWindow().getDecorView()).contains(url));
		// Per the assertions, menu item 2 copies the URL, 3 starts an ACTION_SEND share of it, and
		// 1 starts a view of it.
		web.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(url, clipboard());
		web.onOptionsItemSelected(new RoboMenuItem(3));
		Intent share = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " " + url, share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
		web.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(url, shadowOf(web).getNextStartedActivity().getDataString());
		web.navigationComposeButton.performClick();
		// The compose button prefills the URL followed by a space.
		assertEquals(url + " ", shadowOf(web).getNextStartedActivity().getStringExtra("text"));
	}

	@Test
	public void webActivityKeepsTheFollowedPageWhenTheUserComesBack() throws Exception {
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "http://example.com/page")).setup();
		WebActivity web = c.get();
		// Following a link inside the page goes through the client. The page the user followed is
		// then expected to reload after they leave and come back.
		shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, "http://example.com/next");
		web.navigationComposeButton.performClick();
		c.pause().stop().restart().start().resume();
		assertEquals("http://example.com/next", shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void twitterLinksRouteToComposeProfileAndList() {
		// Each row gives a link, the expected target class (simple name), the extra to read, and
		// its expected value. A send link with no query gives empty text.
		String[][] routes = {
				{"http://twitter.com/home?status=hi%20there", "ComposeActivity", "text", "hi there"},
				{"http://twitter.com/direct_messages/create/bob", "ComposeActivity", "dm_to", "bob"},
				{"http://twitter.com/carol", "ProfileActivity", "profile_name", "carol"},
				{"http://twitter.com/alice/friends", "ListActivity", "list_name", "friends"},
				{"twitter:///send?hello%20world", "ComposeActivity", "text", "hello world"},
				{"twitter:///send", "ComposeActivity", "text", ""}};
		for (String[] r : routes) {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(r[0]));
			Activity links = Robolectric.buildActivity(TwitterLinksActivity.class, link).setup().get();
			assertEquals(TwitterLinksActivity.class.getName(), links.getPackageManager().resolveActivity(link, 0).activityInfo.name);
			Intent out = shadowOf(links).getNextStartedActivity();
			// The link itself is the failure message, so a failing row names itself. The screen
			// must forward the link and then finish.
			assertEquals(r[0], "com.torledex.droid." + r[1] + " " + r[3], out.getComponent().getClassName() + " " + out.getStringExtra(r[2]));
			assertTrue(links.isFinishing());
		}
	}
}
