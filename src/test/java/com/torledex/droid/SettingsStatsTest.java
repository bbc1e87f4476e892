/*
 * Covers the preferences hub, the preferences editor and the stats screens of the lite build.
 * Tests sign in through StreamsTest.signInAlice and open a screen from the streams menu. tap()
 * clicks a view and returns the intent started by the click, so each button is checked by where it
 * leads. The stats details screen is built directly from an account name and a message taken from
 * the account's ow.ly list, and each test waits for the long URL before checking anything.
 * pressUpgrade clicks the latest dialog's negative button and returns the market intent that
 * follows.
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
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsStatsTest extends AppTestCase {

	static final int MENU_STATS = 3, MENU_PREFERENCES = 4; // StreamsActivity's menu ids

	@Test
	public void preferencesShowsTheVersionAndItsButtonsOpenTheirScreens() throws Exception {
		Activity prefs = openFromMenu(MENU_PREFERENCES);
		// Globals.versionName is read at run time, so the expected label follows whatever version
		// the build sets.
		assertEquals("TorleDex LITE version " + Globals.versionName, text(prefs, R.id.version));
		assertEquals(PreferencesEditorActivity.class.getName(), tap(prefs, R.id.button_preferences).getComponent().getClassName());
		assertEquals(AccountsEditActivity.class.getName(), tap(prefs, R.id.button_accounts).getComponent().getClassName());
		assertEquals(StreamsEditActivity.class.getName(), tap(prefs, R.id.button_streams).getComponent().getClassName());
		// The feedback and love buttons start intents whose text extra is prefilled from these
		// strings.
		assertEquals(prefs.getString(R.string.about_feedback_message), tap(prefs, R.id.button_feedback).getStringExtra("text"));
		assertEquals(prefs.getString(R.string.about_love_message), tap(prefs, R.id.button_love).getStringExtra("text"));
		prefs.findViewById(R.id.button_upgrade).performClick();
		// Upgrade shows a dialog first; pressUpgrade then reads the market intent started from it.
		assertEquals(prefs.getString(R.string.msg_upgrade_to_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("market://search?q=pname:com.torledex.droid.full", pressUpgrade().getDataString());
		assertEquals(WizardActivity.class.getName(), tap(prefs, R.id.button_wizard).getComponent().getClassName());
		// Opening the wizard also finishes the preferences screen.
		assertTrue(prefs.isFinishing());
	}

	@Test
	public void preferencesEditorChangesWhatTheCodeReads() throws Exception {
		Activity prefs = openFromMenu(MENU_PREFERENCES);
		PreferencesEditorActivity editor = (PreferencesEditorActivity) next(tapped(prefs, R.id.button_preferences));
		// Each tap flips one preference. The checks below read them back with the opposite
		// defaults, so they pass only if the taps were stored.
		tapPreference(editor, "use_internal_browser");
		tapPreference(editor, "force_encryption");
		assertFalse(Globals.preferences.getBoolean("use_internal_browser", true));
		Activity details = statsDetails(message());
		// With the internal browser off, opening the link starts a plain VIEW intent; the later
		// stats test gets WebActivity instead.
		Intent open = tap(details, R.id.open_link_button);
		assertEquals(Intent.ACTION_VIEW + " http://ow.ly/abcd", open.getAction() + " " + open.getDataString());
		assertTrue(message().getTextWithLinks().contains("<a href='http://ow.ly/abcd'>"));
		// force_encryption: TwitterAPI now picks its secure server (under the stand-ins both map to the same host)
		assertTrue(Globals.preferences.getBoolean("force_encryption", false));
		// Validation must still succeed with encryption forced on.
		assertTrue(((TwitterAccount) Workspace.accounts().get(0)).validate());
	}

	@Test
	public void statsInTheLiteEditionShowsTheNeedProDialogWithUpgrade() throws Exception {
		Activity stats = openFromMenu(MENU_STATS);
		assertTrue(stats instanceof StatsActivity);
		// The lite edition shows this dialog on entry, puts the no-stats text in the info line and
		// hides the messages view.
		assertEquals(stats.getString(R.string.msg_no_stats_unless_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(stats.getString(R.string.msg_no_stats), text(stats, R.id.info));
		assertEquals(View.GONE, stats.findViewById(R.id.messages).getVisibility());
		// One signed-in account gives one child in the accounts container.
		assertEquals(1, ((android.view.ViewGroup) stats.findViewById(R.id.accounts_container)).getChildCount());
		// This upgrade points to a different package name than the one in the preferences dialog.
		assertEquals("market://search?q=pname:com.torledex.droid.app", pressUpgrade().getDataString());
	}

	@Test
	public void statsDetailsShowsTheOwlyLinkStatsAndOpensIt() throws Exception {
		StreamsTest.signInAlice();
		Activity details = statsDetails(message());
		// The message and the selected link each have their own group, so each text is looked up
		// inside its group.
		assertEquals("Reading my article http://ow.ly/abcd", text(details.findViewById(R.id.message), R.id.message_text));
		assertEquals("http://ow.ly/abcd", text(details.findViewById(R.id.selected_group), R.id.short_url_text));
		assertEquals("35", text(details, R.id.total_clicks));
		assertEquals("+3", text(details, R.id.user_rating));
		TableLayout table = (TableLayout) details.findViewById(R.id.clicks_table);
		assertEquals(6, table.getChildCount());
		// Tapping the total clicks label must leave the six-row table visible.
		details.findViewById(R.id.total_clicks_label).performClick();
		assertEquals(View.VISIBLE, table.getVisibility());
		// The chart image arrives later; the test waits for its drawable before opening the link.
		waitFor(() -> ((ImageView) details.findViewById(R.id.chart)).getDrawable() != null);
		Intent open = tap(details, R.id.open_link_button);
		assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://ow.ly/abcd", open.getStringExtra("url"));
	}

	@Test
	public void statsDetailsSwitchesBetweenTheMessagesOwlyLinks() throws Exception {
		StreamsTest.signInAlice();
		TwitterAccount alice = (TwitterAccount) Workspace.account("alice");
		// Shortens a second URL with the same account's ow.ly client and reads the short URL from
		// the results object of the JSON reply.
		String other = alice.owlyAPI().urlShorten("http://example.com/other").asJSONObject().getJSONObject("results").getString("shortUrl");
		Message message = message();
		// Appending the second short link gives the message two links, so the screen offers the
		// other one below.
		message.text += " and " + other;
		Activity details = statsDetails(message);
		// black_line becomes visible once a second link is present.
		assertEquals(View.VISIBLE, details.findViewById(R.id.black_line).getVisibility());
		View below = details.findViewById(R.id.bottom_selector_group_1);
		assertEquals(other, text(below, R.id.short_url_text));
		// Selecting the other link reloads the stats for it, so the test waits until its long URL
		// shows.
		below.performClick();
		waitFor(() -> "http://example.com/other".equals(text(details, R.id.long_url_text)));
		// After the switch, the bottom entry is hidden and the first link sits in the top group.
		assertEquals(View.GONE, below.getVisibility());
		assertEquals("http://ow.ly/abcd", text(details.findViewById(R.id.top_selector_group_0), R.id.short_url_text));
		// The rating and the label now show the new link's values: 0, and the plain total-clicks
		// label.
		assertEquals("0", text(details, R.id.user_rating));
		assertEquals(details.getString(R.string.label_total_clicks), text(details, R.id.total_clicks_label));
	}

	/** Signs in, then opens a screen from the streams' menu. */
	private static Activity openFromMenu(int item) throws Exception {
		Activity streams = StreamsTest.signInAlice();
		// Clears what sign-in started, so the next started intent read is the one from this menu
		// item.
		shadowOf(streams).clearNextStartedActivities();
		streams.onOptionsItemSelected(new RoboMenuItem(item));
		return next(streams);
	}

	/**
	 * Alice's message with an ow.ly link, as the stats list (behind the pro check) would hold it. It loads through her
	 * Twitter client, whose calls must not overlap, so only once the streams' requests are done (StreamsTest.signInAlice).
	 */
	private static Message message() {
		TwitterAccount alice = (TwitterAccount) Workspace.account("alice");
		// The list is read as soon as loadOwlyMessages returns, so index 0 must already exist by
		// then.
		alice.loadOwlyMessages();
		return alice.owlyMessages().messages.get(0);
	}

	/** StatsDetailsActivity started as the stats list starts it, once the stand-in's stats are shown. */
	private static Activity statsDetails(Message message) throws Exception {
		// The account extra is the screen name; the message is passed as a whole object.
		Intent intent = new Intent().putExtra("account", "alice").putExtra("message", message);
		Activity details = Robolectric.buildActivity(StatsDetailsActivity.class, intent).setup().get();
		waitFor(() -> "http://example.com/article".equals(text(details, R.id.long_url_text)));
		return details;
	}

	private static void tapPreference(PreferencesEditorActivity editor, String key) {
		// Idling first lets the preference list lay out, so its adapter holds the rows.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = editor.getListView();
		// Scans every row instead of relying on a position and clicks each Preference whose key
		// matches. An unknown key clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				shadowOf(list).performItemClick(i);
	}

	private static Intent pressUpgrade() {
		// Acts on whichever dialog was shown last, so the caller must have just opened the upgrade
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the one that leads to the market.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the intent started by the click be recorded before it is read from the
		// application.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Activity tapped(Activity a, int id) {
		a.findViewById(id).performClick();
		return a;
	}

	private static Intent tap(Activity a, int id) {
		// Returns the intent started by the click, or null if the click started none.
		return shadowOf(tapped(a, id)).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Looks the id up under v only, so the same id can be read from different groups.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
