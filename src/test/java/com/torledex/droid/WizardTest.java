/*
 * Robolectric tests of the sign-in and sign-up screens: they fill fields by id, click the buttons,
 * then check the Workspace, dialogs, toasts and which activity is started next. Results that
 * arrive later are awaited with waitFor, which polls for the error dialog, the finishing screen or
 * the next one. Restarts are checked by clearing the Workspace singleton and launching again, and
 * the rotation test recreates each screen while its request is running.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppTestCase {

	/**
	 * The signed-in account brings two accounts and two tabs, the first named Alice with 4 streams
	 * and the next with 5; the streams screen then starts the tab picker.
	 */
	@Test
	public void signInImportsAccountsAndTabsAndOpensTheTabPicker() throws Exception {
		Activity streams = signIn("alice@example.com", "secret");
		assertTrue(streams instanceof StreamsActivity);
		assertTrue(next(streams) instanceof TabsActivity);
		assertEquals("alice@example.com", Workspace.torleDexAccount().email);
		assertEquals(2, Workspace.accounts().size());
		assertEquals("1001", ((TwitterAccount) Workspace.accounts().get(0)).userId);
		assertEquals("Alice", Workspace.tabs().get(0).name);
		assertEquals(4, Workspace.tabs().get(0).streams.size());
		assertEquals(5, Workspace.tabs().get(1).streams.size());
	}

	@Test
	public void relaunchAfterSignInGoesStraightToTheStreams() throws Exception {
		signIn("bob@example.com", "secret");
		// With the singleton cleared, launching again must open the streams from what the sign-in
		// saved, including the second user's tab and token.
		setStatic(Workspace.class, "singleton", null);
		Activity screen = launch();
		assertTrue(screen instanceof StreamsActivity);
		assertEquals("Bob", Workspace.tabs().get(0).name);
		assertEquals("1002-bobtoken", ((TwitterAccount) Workspace.accounts().get(0)).accessToken);
	}

	@Test
	public void wrongPasswordShowsInvalidCredentials() throws Exception {
		Activity wizard = launch();
		fill(wizard, R.id.email_field, "alice@example.com");
		fill(wizard, R.id.password_field, "wrong");
		wizard.findViewById(R.id.login_button).performClick();
		// A ProgressDialog is also an AlertDialog, so the wait skips it and stops only at the
		// shown error dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(wizard.getString(R.string.msg_invalid_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A failed sign-in leaves no tabs and starts no screen.
		assertTrue(Workspace.tabs().isEmpty());
		assertEquals(null, shadowOf(wizard).getNextStartedActivity());
	}

	@Test
	public void signupChecksFieldsThenCreatesTheMemberAndSendsToAccounts() throws Exception {
		Activity signup = openSignup();
		// Each form fills one more field than the one before, so each click fails the next check:
		// empty name, empty email, empty password, then a confirm that differs.
		int[] toasts = {R.string.msg_name_required, R.string.msg_email_required, R.string.msg_password_required, R.string.msg_password_does_not_match};
		String[][] forms = {{"", "", "", ""}, {"Zoe", "", "", ""}, {"Zoe", "zoe@example.com", "", ""}, {"Zoe", "zoe@example.com", "pw", "px"}};
		for (int i = 0; i < toasts.length; i++) {
			fillSignup(signup, forms[i][0], forms[i][1], forms[i][2], forms[i][3]);
			assertEquals(signup.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		fillSignup(signup, "Zoe", "zoe@example.com", "pw", "pw");
		// A valid form finishes the sign-up screen once the server has answered.
		waitFor(() -> signup.isFinishing());
		assertEquals("zoe@example.com", Workspace.torleDexAccount().email);
		Activity streams = next(signup);
		// The streams screen opened after sign-up goes on to the accounts editor.
		assertEquals(AccountsEditActivity.class.getName(), shadowOf(streams).getNextStartedActivity().getComponent().getClassName());
		// The new member's email and password now validate.
		assertTrue(new TorleDexAccount("zoe@example.com", "pw").validate());
	}

	@Test
	public void signupWithARegisteredEmailShowsTheServerError() throws Exception {
		Activity signup = openSignup();
		fillSignup(signup, "Alice", "alice@example.com", "pw", "pw");
		// Same wait as for sign-in errors: the progress dialog is skipped until the message dialog
		// appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		// The text comes from the server's reply, and no account is stored.
		assertEquals("This email address is already registered.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, Workspace.torleDexAccount());
	}

	@Test
	public void skipOpensStreamsWhichSendsToAccounts() throws Exception {
		Activity signup = openSignup();
		// Skipping finishes the sign-up screen at once, with no request, and the streams screen
		// then sends on to accounts.
		signup.findViewById(R.id.skip_button).performClick();
		assertTrue(signup.isFinishing());
		Activity streams = next(signup);
		assertTrue(streams instanceof StreamsActivity);
		assertTrue(next(streams) instanceof AccountsEditActivity);
	}

	@Test
	public void signInAndSignupRunOnIntoTheScreenRecreatedByARotation() throws Exception {
		ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
		fill(wizard.get(), R.id.email_field, "alice@example.com");
		fill(wizard.get(), R.id.password_field, "secret");
		wizard.get().findViewById(R.id.login_button).performClick();
		// Recreating while the login is still running must hand its result to the new instance,
		// which then finishes and starts the streams.
		wizard.recreate();
		waitFor(() -> wizard.get().isFinishing());
		assertTrue(next(wizard.get()) instanceof StreamsActivity);
		ActivityController<WizardSignupActivity> signup = Robolectric.buildActivity(WizardSignupActivity.class).setup();
		fillSignup(signup.get(), "Zoe", "zoe@example.com", "pw", "pw");
		// The same holds for sign-up: the recreated screen finishes and moves on.
		signup.recreate();
		waitFor(() -> signup.get().isFinishing());
		assertTrue(next(signup.get()) instanceof StreamsActivity);
	}

	private static Activity openSignup() {
		Activity wizard = launch();
		wizard.findViewById(R.id.signup_button).performClick();
		return next(wizard);
	}

	private static void fillSignup(Activity a, String name, String email, String password, String confirm) {
		// Fills all four fields, then clicks sign-up; an empty string counts as a missing field in
		// the checks.
		fill(a, R.id.name_field, name);
		fill(a, R.id.email_field, email);
		fill(a, R.id.password_field, password);
		fill(a, R.id.confirm_field, confirm);
		a.findViewById(R.id.signup_button).performClick();
	}

	private static void fill(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
