/*
 * Robolectric tests of writing messages: composing, asking before sending, retrying from the
 * outbox, replies and direct messages, pictures, short links, scheduling, retweets and Facebook
 * posts. Before each test two Twitter accounts, each with its own tab, are added and a TorleDex
 * account is set and saved, so launch opens the streams. Results are checked against the stub
 * server by loading a message list and merging newer messages, and through each account's outbox
 * count, which is back to zero once queued sends have gone out. Toasts and other later results are
 * awaited with waitFor.
 */
package com.torledex.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.FacebookAccount;
import com.torledex.droid.model.FacebookMessage;
import com.torledex.droid.model.FacebookMessageList;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Stream;
import com.torledex.droid.model.Tab;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.SpaceTokenizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import stubs.StubServer;

/** Jobs 17-23: compose and send, reply / DM, pictures, short links, scheduling, retweet, Facebook posts. */
public class WritingTest extends AppTestCase {

	/**
	 * Made fresh in accounts() before each test, in this order, which is also the order of the
	 * accountIsSelected flags.
	 */
	TwitterAccount alice, bob;

	/** alice (TorleDex id 501, signed in to TorleDex) and bob as Twitter accounts, each with its tab. */
	@Before
	public void accounts() {
		alice = twitter("alice", 1001, 501);
		bob = twitter("bob", 1002, -1);
		Workspace.setTorleDexAccount(new TorleDexAccount("alice@example.com", "secret"));
		Workspace.save();
	}

	static TwitterAccount twitter(String name, int id, long torleDexId) {
		// The token is built from the numeric id, a dash, the name and "token", and the secret
		// from the name; validate must pass before the account is added.
		TwitterAccount a = new TwitterAccount(name, id + "-" + name + "token", name + "secret");
		assertTrue(a.validate());
		a.torleDexId = torleDexId;
		Workspace.addAccount(a);
		// Each account gets a tab of its own, so the streams screen has one tab per account.
		Workspace.newTabFor(a);
		return a;
	}

	/** Streams → the header's compose button. */
	static ComposeActivity compose() {
		Activity streams = launch();
		streams.findViewById(R.id.top_navigation_compose_button).performClick();
		return (ComposeActivity) next(streams);
	}

	/** The details screen as a stream row opens it, over the streams: the stream's account name and the message. */
	static DetailsActivity details(Account account, Message m) {
		launch();
		Intent i = new Intent().putExtra("account", account.name()).putExtra("message", m);
		return Robolectric.buildActivity(DetailsActivity.class, i).setup().get();
	}

	static void send(ComposeActivity c, String text) {
		c.textEdit.setText(text);
		// The text is set before the click, since Send stays disabled while the field is empty.
		c.sendButton.performClick();
	}

	static void toast(final String expected) throws Exception {
		// Passes only when the newest toast has exactly this text.
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The message with the given text that the stream shows after a refresh, or null. */
	static Message shown(MessageList list, String text) {
		// load comes first and retrieveAndMergeNewer then adds newer messages, so a message in
		// either is found; the first exact text match wins.
		list.load();
		list.retrieveAndMergeNewer();
		for (Message m : list.messages) if (text.equals(m.text)) return m;
		return null;
	}

	static int outbox(Account a) {
		MessageList l = a.getOutboxList();
		// Reloaded on each call, so a wait on it sees sends that finish later.
		l.loadMessages();
		return l.messages.size();
	}

	@Test
	public void composeSendsToTheChosenAccountsHomeStream() throws Exception {
		ComposeActivity c = compose();
		assertEquals(c.getString(R.string.title_new_message), c.navigationTitle.getText().toString());
		// Send stays disabled while the text is empty.
		assertFalse(c.sendButton.isEnabled());
		send(c, "Hello stand-in");
		toast("Sent: Hello stand-in");
		assertTrue(c.isFinishing());
		assertEquals("alice", shown(new TwitterMessageList.TwitterHomeList(alice), "Hello stand-in").screenName);
		// A message that went out leaves nothing in the outbox.
		assertEquals(0, outbox(alice));
	}

	@Test
	public void anAccountThatAsksConfirmsBeforeSending() throws Exception {
		alice.confirmBeforeSending = true;
		ComposeActivity c = compose();
		send(c, "Confirmed hello");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send this message from @alice?", shadowOf(d).getMessage().toString());
		// Until the dialog is answered nothing is queued and the screen stays open.
		assertFalse(c.isFinishing());
		assertEquals(0, outbox(alice));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("Sent: Confirmed hello");
		assertNotNull(shown(new TwitterMessageList.TwitterHomeList(alice), "Confirmed hello"));
	}

	@Test
	public void aMessageTheServerCannotTakeStaysInTheOutboxAndIsRetried() throws Exception {
		// Only the next statuses/update is refused: the first message is kept for retry, and after
		// the second send both are shown and the outbox is empty.
		StubServer.refuseNext("statuses/update");
		send(compose(), "First try");
		toast("Not sent yet, will retry: First try");
		assertEquals(1, outbox(alice));
		send(compose(), "Second try");
		waitFor(() -> outbox(alice) == 0);
		MessageList home = new TwitterMessageList.TwitterHomeList(alice);
		assertNotNull(shown(home, "First try"));
		assertNotNull(shown(home, "Second try"));
	}

	@Test
	public void replyReplyAllAndDirectMessageFromTheDetailsScreen() throws Exception {
		// From bob's stream: the reply goes out as bob, the account the screens were handed.
		Message morning = shown(new TwitterMessageList.TwitterHomeList(bob), "Good morning everyone");
		DetailsActivity d = details(bob, morning);
		d.findViewById(R.id.reply_button).performClick();
		ComposeActivity c = (ComposeActivity) next(d);
		assertEquals(c.getString(R.string.title_new_reply), c.navigationTitle.getText().toString());
		// The reply text comes filled with the author's mention and a space, so appending gives
		// "@alice morning!".
		send(c, c.textEdit.getText() + "morning!");
		toast("Sent: @alice morning!");
		// The sent reply records the id of the message it answers.
		assertEquals(morning.strId, shown(new TwitterMessageList.TwitterSentStatusesList(bob), "@alice morning!").inReplyToStrId);

		Message lunch = shown(new TwitterMessageList.TwitterHomeList(alice), "Lunch at noon, @alice @bob?");
		d = details(alice, lunch);
		// Context item 9 starts reply-all: the text begins with the author's mention and includes
		// the other mentioned name.
		d.onContextItemSelected(new RoboMenuItem(9));
		c = (ComposeActivity) next(d);
		String all = c.textEdit.getText().toString();
		assertTrue(all, all.startsWith("@erin ") && all.contains("@bob "));
		send(c, all + "yes");
		waitFor(() -> outbox(alice) == 0);
		assertEquals(lunch.strId, shown(new TwitterMessageList.TwitterSentStatusesList(alice), all + "yes").inReplyToStrId);

		Message dm = shown(new TwitterMessageList.TwitterDirectReceivedList(alice), "Meeting moved to 3pm");
		d = details(alice, dm);
		// Replying to a received direct message opens a direct message to its sender, titled with
		// that name, and the text lands in the sent direct list.
		d.findViewById(R.id.reply_button).performClick();
		c = (ComposeActivity) next(d);
		assertEquals("Message to bob", c.navigationTitle.getText().toString());
		send(c, "OK, 3pm it is");
		toast("Sent: OK, 3pm it is");
		assertNotNull(shown(new TwitterMessageList.TwitterDirectSentList(alice), "OK, 3pm it is"));
	}

	@Test
	public void aSharedPictureIsUploadedAtSendTimeAndItsLinkReplaced() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		// The file holds these bytes, and the stub must receive them exactly.
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		Files.write(photo.toPath(), bytes);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_TEXT, "My desk").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, share).setup().get();
		String text = c.textEdit.getText().toString();
		// When the screen opens, the shared text already ends with a temporary link of underscores
		// and digits; sending uploads the picture and puts the stub's hash in its place.
		assertTrue(text, text.matches("My desk http://ow\\.ly/i/_+\\d+"));
		c.sendButton.performClick();
		waitFor(() -> outbox(alice) == 0);
		// The stub's static photos map must hold exactly one upload, with the file's bytes, and
		// the sent text carries its key.
		Map<?, ?> photos = (Map<?, ?>) getStatic(Class.forName("stubs.OwlyStub"), "photos");
		assertEquals(1, photos.size());
		assertArrayEquals(bytes, (byte[]) photos.values().iterator().next());
		String hash = (String) photos.keySet().iterator().next();
		assertNotNull(shown(new TwitterMessageList.TwitterHomeList(alice), "My desk http://ow.ly/i/" + hash));
	}

	@Test
	public void aPhotoTheCameraSavedIsAttachedAndACancelledPickAttachesNothing() throws Exception {
		ComposeActivity c = compose();
		// The camera answers the picker's request code; Robolectric cannot start its intent (the
		// platform scans the output file uri), so the request is made through the picker item.
		c.onContextItemSelected(new RoboMenuItem(1));
		// The picker's started intent is answered as though the camera had already written the
		// file to the cache path.
		Intent camera = shadowOf(c).getNextStartedActivity();
		File photo = new File(Requester.cachePathForImage("new-photo.jpg"));
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// With an empty result intent, the attachment is expected to be the saved file's uri.
		assertEquals(Uri.fromFile(photo).toString(), c.data.message.attachments.values().iterator().next());
		c.onContextItemSelected(new RoboMenuItem(1));
		// A cancelled pick with null data leaves the single attachment as it was.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(1, c.data.message.attachments.size());
	}

	@Test
	public void aWordTypedAfterPunctuationIsAWholeToken() {
		SpaceTokenizer words = new SpaceTokenizer();
		// In "(bob" at 4 the token starts after the bracket, at 1; in "Lunch,@bob" at 10 it starts
		// at the @, at 6.
		assertEquals(1, words.findTokenStart("(bob", 4));
		assertEquals(6, words.findTokenStart("Lunch,@bob", 10));
		// Digits belong to a name.
		assertEquals(0, words.findTokenStart("@user42", 7));
		// From index 1 the token runs up to the space at 7.
		assertEquals(7, words.findTokenEnd("@user42 hi", 1));
	}

	@Test
	public void shortenLinksReplacesEachLinkWithItsShortUrl() throws Exception {
		final ComposeActivity c = compose();
		c.textEdit.setText("Read http://example.com/long/page and http://ow.ly/abcd");
		c.shortenLinksButton.performClick();
		// urlShortenerTask goes back to null when shortening ends, which is what the wait checks.
		waitFor(() -> c.urlShortenerTask == null);
		String text = c.textEdit.getText().toString();
		// The long link is shortened while the link already on ow.ly is left unchanged.
		assertTrue(text, text.matches("Read http://ow\\.ly/\\w+ and http://ow\\.ly/abcd"));
		String shortUrl = text.split(" ")[1];
		// Expanding the new short link through the account's API gives back the original.
		assertEquals("http://example.com/long/page", alice.owlyAPI().getUrlInfo(shortUrl).longUrl);
	}

	@Test
	public void aScheduledMessageIsPendingAndCanBeDeletedThere() throws Exception {
		ComposeActivity c = compose();
		c.scheduleButton.performClick();
		Dialog schedule = ShadowDialog.getLatestDialog();
		// Accepting the dialog's default time schedules the message and changes its type.
		schedule.findViewById(R.id.ok_button).performClick();
		assertEquals(4, c.data.message.type);
		// 10 * 60000 ms is ten minutes, so the default time lies more than that ahead of now.
		assertTrue(c.data.message.dateInMillis > System.currentTimeMillis() + 10 * 60000);
		send(c, "Later hello");
		toast("Scheduled: Later hello");
		// A scheduled message is not in the home stream after sending.
		assertNull(shown(new TwitterMessageList.TwitterHomeList(alice), "Later hello"));

		// The pending stream, as the first tab, shows it; a tap offers to delete it.
		Tab tab = new Tab("Pending");
		tab.streams.add(new Stream(new TwitterMessageList.TwitterPendingStatusesList(alice)));
		Workspace.tabs().add(0, tab);
		Workspace.save();
		// The tab is saved before launching, so the first list view of the streams screen shows
		// the pending stream.
		final MessageListView list = ((StreamsActivity) launch()).listViews.get(0);
		waitFor(() -> row(list, "Later hello") >= 0);
		int row = row(list, "Later hello");
		// The tap goes through the adapter's view for that row.
		list.performItemClick(list.adapter.getView(row, null, list), row, row);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(c.getString(R.string.msg_prompt_delete_scheduled), shadowOf(ask).getMessage().toString());
		// The negative button deletes here; the row then leaves the list and the pending list,
		// while the stub's other scheduled message stays.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> row(list, "Later hello") < 0);
		assertNull(shown(new TwitterMessageList.TwitterPendingStatusesList(alice), "Later hello"));
		assertNotNull(shown(new TwitterMessageList.TwitterPendingStatusesList(alice), "Scheduled hello from TorleDex"));
	}

	@Test
	public void aMessageScheduledUnderAnotherLanguageKeepsItsTime() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, 1);
		Locale locale = Locale.getDefault();
		// The date and time are set while the default locale is Korean, and finally restores the
		// old locale even if a step fails.
		Locale.setDefault(Locale.KOREA);
		ComposeActivity c;
		try {
			c = compose();
			c.scheduleButton.performClick();
			Dialog schedule = ShadowDialog.getLatestDialog();
			((DatePicker) schedule.findViewById(R.id.date_picker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE));
			((TimePicker) schedule.findViewById(R.id.time_picker)).setHour(15);
			((TimePicker) schedule.findViewById(R.id.time_picker)).setMinute(30);
			schedule.findViewById(R.id.ok_button).performClick();
			send(c, "Tea at half past 3");
			toast("Scheduled: Tea at half past 3");
		} finally {
			Locale.setDefault(locale);
		}
		Message pending = shown(new TwitterMessageList.TwitterPendingStatusesList(alice), "Tea at half past 3");
		// Comparing whole minutes (ms / 60000) checks that the time the screen chose survives the
		// trip through the server.
		assertEquals(c.data.message.dateInMillis / 60000, pending.dateInMillis / 60000);
	}

	/** The row of the stream that shows the given text, or -1. */
	static int row(MessageListView list, String text) {
		for (int i = 0; i < list.adapter.getCount(); i++)
			if (text.equals(((Message) list.adapter.getItem(i)).text)) return i;
		return -1;
	}

	@Test
	public void retweetAsIsAndWithComment() throws Exception {
		Message ship = shown(new TwitterMessageList.TwitterHomeList(alice), "Shipping the release today");
		DetailsActivity d = details(alice, ship);
		d.findViewById(R.id.repost_button).performClick();
		RetweetActivity r = (RetweetActivity) next(d);
		// The retweet screen shows the text as "RT @author: text".
		assertEquals("RT @bob: Shipping the release today", r.textView.getText().toString());
		r.retweetButton.performClick();
		waitFor(() -> outbox(alice) == 0);
		assertNotNull(shown(new TwitterMessageList.TwitterSentStatusesList(alice), "RT @bob: Shipping the release today"));

		// A second round: comment opens compose with the same text and closes the retweet screen.
		d.findViewById(R.id.repost_button).performClick();
		r = (RetweetActivity) next(d);
		r.commentButton.performClick();
		ComposeActivity c = (ComposeActivity) next(r);
		assertTrue(r.isFinishing());
		assertEquals("RT @bob: Shipping the release today", c.textEdit.getText().toString());
		send(c, "Congrats! " + c.textEdit.getText());
		waitFor(() -> outbox(alice) == 0);
		assertNotNull(shown(new TwitterMessageList.TwitterSentStatusesList(alice), "Congrats! RT @bob: Shipping the release today"));
	}

	@Test
	public void theLastUsedAccountIsPreselectedAfterTheAccountsWereImportedAgain() {
		// The streams last used bob as he was before the import, a separate copy of the same account.
		Globals.setLastAccountUsed(new TwitterAccount("bob", "1002-bobtoken", "bobsecret"));
		Intent rt = new Intent().putExtra("text", "RT @carol: Hi").putExtra("message_id", "1");
		// One flag per account in Workspace order; bob is preselected even though the last-used
		// account is a separate object from the one in the Workspace.
		assertArrayEquals(new boolean[] {false, true}, Robolectric.buildActivity(RetweetActivity.class, rt).setup().get().data.accountIsSelected);
		assertArrayEquals(new boolean[] {false, true}, Robolectric.buildActivity(ComposeActivity.class).setup().get().data.accountIsSelected);
	}

	@Test
	public void withTheFacebookAccountChosenTheTextGoesToItsFeed() throws Exception {
		FacebookAccount fb = new FacebookAccount();
		fb.setOAuthCredentials("fbtoken-alice");
		assertTrue(fb.validate());
		Workspace.addAccount(fb);
		Workspace.newTabFor(fb);
		Workspace.save();
		ComposeActivity c = compose();
		ViewGroup accounts = (ViewGroup) c.findViewById(R.id.accounts_container);
		// Clicking the first account turns it off and the third turns the Facebook account on,
		// leaving only Facebook selected.
		accounts.getChildAt(0).performClick();
		accounts.getChildAt(2).performClick();
		assertArrayEquals(new boolean[] {false, false, true}, c.data.accountIsSelected);
		send(c, "Hello Facebook");
		toast("Sent: Hello Facebook");
		// The post appears under the profile's full name on Facebook only, not in the Twitter home
		// stream.
		assertEquals("Alice Adams", shown(new FacebookMessageList.FacebookHomeList(fb), "Hello Facebook").fullName);
		assertNull(shown(new TwitterMessageList.TwitterHomeList(alice), "Hello Facebook"));
		// A status posted with a link keeps that link as the message's extraUrl.
		fb.facebookAPI().postStatus("Worth a read", "http://example.com/read");
		assertEquals("http://example.com/read", ((FacebookMessage) shown(new FacebookMessageList.FacebookHomeList(fb), "Worth a read")).extraUrl);
	}
}
