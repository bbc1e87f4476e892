/*
 * Drives the account screens end to end through Robolectric: adding, editing, deleting and
 * reordering accounts, connecting a Facebook account, signing in at the top row, and the
 * account-limit dialog. Each test builds a screen, clicks through it, follows started intents with
 * next(), and checks the result either in Workspace or by asking the server. The helpers add() and
 * restart() seed accounts and reload saved state. Tests depend on add() order: the account added
 * first is at index 0, and so is its tab.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.FacebookAccount;
import com.torledex.droid.model.FacebookMessageList;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.DragableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountsTest extends AppTestCase {

	@Test
	public void addTwitterAccountRejectsAWrongPasswordThenRegistersFollowsAndMakesATab() throws Exception {
		// The workspace account is set before the screens open. The saved account is then expected
		// to carry a positive torleDexId.
		Workspace.setTorleDexAccount(new TorleDexAccount("alice@example.com", "secret"));
		ActivityController<AccountsEditActivity> ctl = Robolectric.buildActivity(AccountsEditActivity.class).setup();
		ctl.get().addAccountButton.performClick();
		AccountsNewActivity types = (AccountsNewActivity) next(ctl.get());
		// Item 0 of the type list leads to the Twitter edit screen, as the cast on the next line
		// requires.
		shadowOf(types.newAccountTypeList).performItemClick(0);
		TwitterAccountEditActivity edit = (TwitterAccountEditActivity) next(types);
		// A wrong password shows the invalid-credentials dialog and adds no account.
		save(edit, "bob", "wrong");
		assertEquals(edit.getString(R.string.msg_invalid_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(Workspace.accounts().isEmpty());
		edit.followTorledexCheckBox.setChecked(true);
		edit.followHootdroidCheckBox.setChecked(true);
		save(edit, "bob", "secret");
		assertTrue(edit.isFinishing());
		TwitterAccount bob = (TwitterAccount) Workspace.accounts().get(0);
		// The user id matches the one that add() would use for this login, as in add("bob", 1002).
		assertEquals("1002", bob.userId);
		assertTrue(bob.torleDexId > 0);
		assertTrue(bob.followTorledex && bob.followHootdroid);
		assertTrue(follows(bob, "torledex") && follows(bob, "hootdroid"));
		assertEquals("bob", Workspace.tabs().get(0).name);
		assertEquals(6, Workspace.tabs().get(0).streams.size());
		// Rows are read only after pause and resume, and the check polls because the list may fill
		// only after the looper runs.
		ctl.pause().resume();
		waitFor(() -> texts(ctl.get().accountsList).contains("bob"));
	}

	@Test
	public void editShowsTheFollowBoxesRechecksATypedPasswordAndSurvivesARestart() throws Exception {
		TwitterAccount alice = add("alice", 1001);
		assertTrue(alice.validate());
		ActivityController<AccountsEditActivity> ctl = Robolectric.buildActivity(AccountsEditActivity.class).setup();
		// Clicking row 0 opens the edit screen for the first account in the list.
		shadowOf(ctl.get().accountsList).performItemClick(0);
		TwitterAccountEditActivity edit = (TwitterAccountEditActivity) next(ctl.get());
		// These are the expected box states for an account built by add(): the first box is on and
		// the second is off.
		assertTrue(edit.followTorledexCheckBox.isChecked());
		assertFalse(edit.followHootdroidCheckBox.isChecked());
		edit.confirmSendingCheckBox.setChecked(true);
		save(edit, "alice", "wrong");
		assertEquals(edit.getString(R.string.msg_invalid_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		edit.followTorledexCheckBox.setChecked(false);
		// A blank password still saves and finishes the screen. After the restart, the stored
		// token is asserted to be unchanged.
		save(edit, "alice", "");
		assertTrue(edit.isFinishing());
		assertFalse(follows(alice, "torledex"));
		restart(ctl);
		TwitterAccount saved = (TwitterAccount) Workspace.accounts().get(0);
		assertTrue(saved.confirmBeforeSending);
		assertFalse(saved.followTorledex);
		// The full name is filled in during the save; add() never sets it.
		assertEquals("Alice Adams", saved.fullName);
		assertEquals("1001-alicetoken", saved.accessToken);
	}

	@Test
	public void aSaveRunningAcrossARotationClosesTheNewScreen() throws Exception {
		add("alice", 1001);
		// Opens the edit screen straight from the index extra, without going through the list.
		ActivityController<TwitterAccountEditActivity> edit = Robolectric.buildActivity(TwitterAccountEditActivity.class,
				new Intent().putExtra("account_index", 0)).setup();
		edit.get().confirmSendingCheckBox.setChecked(true);
		edit.get().saveButton.performClick();
		// Recreating the screen mid-save mimics a rotation. edit.get() is re-read inside the
		// lambda, so the wait and the result-code check apply to the new instance.
		edit.recreate();
		waitFor(() -> edit.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit.get()).getResultCode());
		assertTrue(((TwitterAccount) Workspace.accounts().get(0)).confirmBeforeSending);
	}

	@Test
	public void deleteRemovesTheAccountItsStreamsAndEmptiedTabs() throws Exception {
		TwitterAccount alice = add("alice", 1001);
		add("bob", 1002);
		// Alice's first stream is also put into Bob's tab, bringing it to 7 streams. After the
		// delete, that tab must be back to 6, and Alice's emptied tab must be gone, going from 2
		// tabs to 1.
		Workspace.tabs().get(1).streams.add(Workspace.tabs().get(0).streams.get(0));
		ActivityController<AccountsEditActivity> ctl = Robolectric.buildActivity(AccountsEditActivity.class).setup();
		// Row 0 is the first account added, so its delete button targets that account.
		ctl.get().accountsList.getChildAt(0).findViewById(R.id.delete_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctl.get().getString(R.string.msg_prompt_delete_account, "alice"), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		restart(ctl);
		assertEquals(1, Workspace.accounts().size());
		assertEquals("bob", Workspace.accounts().get(0).name());
		assertEquals(1, Workspace.tabs().size());
		assertEquals(6, Workspace.tabs().get(0).streams.size());
		assertNull(Workspace.account(alice.idstr()));
	}

	@Test
	public void dragReordersAccountsAndTheOrderSurvivesARestart() throws Exception {
		add("alice", 1001);
		add("bob", 1002);
		add("carol", 1003);
		ActivityController<AccountsEditActivity> ctl = Robolectric.buildActivity(AccountsEditActivity.class).setup();
		DragableListView list = ctl.get().accountsList;
		View grip = list.getChildAt(0).findViewById(R.id.drag_handle);
		// The grip's bounds start in the grip's own coordinates. offsetDescendantRectToMyCoords
		// moves them into the list's coordinates, which are the ones the touch events below use.
		Rect r = new Rect(0, 0, grip.getWidth(), grip.getHeight());
		list.offsetDescendantRectToMyCoords(grip, r);
		View second = list.getChildAt(1);
		// Press on the grip of row 0, move to the vertical middle of row 1, and release there.
		// This swaps the first two accounts, giving "bob alice carol".
		touch(list, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(list, MotionEvent.ACTION_MOVE, r.centerX(), second.getTop() + second.getHeight() / 2);
		touch(list, MotionEvent.ACTION_UP, r.centerX(), second.getTop() + second.getHeight() / 2);
		restart(ctl);
		assertEquals("bob alice carol", Workspace.accounts().get(0).name() + " " + Workspace.accounts().get(1).name() + " " + Workspace.accounts().get(2).name());
	}

	@Test
	public void facebookConnectAndSaveAddsTheAccountWithItsHomeStream() throws Exception {
		AccountsEditActivity accounts = Robolectric.buildActivity(AccountsEditActivity.class).setup().get();
		accounts.addAccountButton.performClick();
		AccountsNewActivity types = (AccountsNewActivity) next(accounts);
		// Item 1 of the type list leads to the Facebook edit screen.
		shadowOf(types.newAccountTypeList).performItemClick(1);
		FacebookAccountEditActivity edit = (FacebookAccountEditActivity) next(types);
		edit.findViewById(R.id.connect_button).performClick();
		// The sign-in page that the web view loaded is posted to directly. Redirects are turned
		// off so that the Location header can be read, not followed.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(edit.connectWebView).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		signIn.setDoOutput(true);
		signIn.getOutputStream().write("email=bob%40example.com&password=secret".getBytes("UTF-8"));
		String redirect = signIn.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith(FacebookAccountEditActivity.REDIRECT_URI + "#access_token="));
		// The redirect is handed to the web view's client, which must claim it by returning true
		// before the save can add the account.
		assertTrue(shadowOf(edit.connectWebView).getWebViewClient().shouldOverrideUrlLoading(edit.connectWebView, redirect));
		edit.saveButton.performClick();
		waitFor(() -> edit.isFinishing());
		FacebookAccount fb = (FacebookAccount) Workspace.accounts().get(0);
		assertEquals("Bob Brown", fb.name());
		assertTrue(Workspace.tabs().get(0).streams.get(0).list() instanceof FacebookMessageList.FacebookHomeList);
	}

	@Test
	public void topRowSignsInToTorleDexAndImports() throws Exception {
		ActivityController<AccountsEditActivity> ctl = Robolectric.buildActivity(AccountsEditActivity.class).setup();
		// With no account set, the top row shows the no-account label.
		assertTrue(texts(ctl.get().torledexAccountList).contains(ctl.get().getString(R.string.label_no_torledex_account)));
		shadowOf(ctl.get().torledexAccountList).performItemClick(0);
		TorleDexAccountEditActivity signIn = (TorleDexAccountEditActivity) next(ctl.get());
		signIn.emailField.setText("alice@example.com");
		signIn.passwordField.setText("secret");
		signIn.findViewById(R.id.save_button).performClick();
		waitFor(() -> signIn.isFinishing());
		assertEquals("alice@example.com", Workspace.torleDexAccount().email);
		// Signing in at the top row is expected to import one account, making two in total.
		assertEquals(2, Workspace.accounts().size());
		ctl.pause().resume();
		waitFor(() -> texts(ctl.get().torledexAccountList).contains("alice@example.com")
				&& texts(ctl.get().accountsList).contains("Alice Adams"));
	}

	@Test
	public void moreAccountsThanTheLimitShowTheDialogOnTheStreams() throws Exception {
		add("alice", 1001);
		add("bob", 1002);
		add("carol", 1003);
		// Each save comes before a launch, so the started screens see the current account count.
		Workspace.save();
		Activity streams = launch();
		assertTrue(streams instanceof StreamsActivity);
		assertNull(((BaseActivity) streams).accountLimitsDialog);
		add("dave", 1004);
		Workspace.save();
		streams = launch();
		AlertDialog dialog = ((BaseActivity) streams).accountLimitsDialog;
		// With four accounts, the dialog message is formatted with a limit of 3.
		assertEquals(streams.getString(R.string.msg_too_many_accounts, 3), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertEquals(AccountsEditActivity.class.getName(), shadowOf(streams).getNextStartedActivity().getComponent().getClassName());
		// A third launch, still with four accounts, shows the dialog again. Its negative button
		// must close the screen.
		streams = launch();
		((BaseActivity) streams).accountLimitsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity closed = streams;
		waitFor(() -> closed.isFinishing());
	}

	/** An account made from the stand-in's seeded token, with the app's own tab of six streams. */
	static TwitterAccount add(String name, int id) {
		// The token is built from the id and the name, so add("alice", 1001) gives
		// "1001-alicetoken" and "alicesecret". This is the token that is checked after a restart.
		TwitterAccount a = new TwitterAccount(name, id + "-" + name + "token", name + "secret");
		Workspace.accounts().add(a);
		// One tab per account, made in add order, so tabs().get(i) belongs to the i-th account
		// added.
		Workspace.newTabFor(a);
		return a;
	}

	static void save(TwitterAccountEditActivity edit, String login, String password) throws Exception {
		edit.loginField.setText(login);
		edit.passwordField.setText(password);
		edit.saveButton.performClick();
		// The validator is null again once a check ends, whether it passed or failed. This is why
		// the wrong-password steps can use this helper too.
		waitFor(() -> edit.validator == null);
	}

	static boolean follows(TwitterAccount a, String whom) throws Exception {
		// Reads the relationship.source.following flag of the server's friendship reply between
		// the account and the named user.
		return a.twitterAPI().showFriendship(a.name, whom).asJSONObject().getJSONObject("relationship").getJSONObject("source").getBoolean("following");
	}

	/** Stops the screen (which saves) and loads the workspace again, as a new process would. */
	static void restart(ActivityController<?> ctl) throws Exception {
		// The order matters: the screen is torn down while the old workspace is still in place,
		// and only then is the singleton dropped.
		ctl.pause().stop().destroy();
		setStatic(Workspace.class, "singleton", null);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event is recycled after dispatch,
		// which returns it to the MotionEvent pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
