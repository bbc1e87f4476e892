/*
 * Drives the profile screens end to end. accounts() signs accounts in and gives each a tab;
 * helpers then walk from the streams menu to ProfilesActivity and on to a ProfileActivity, which
 * loaded() holds back until its profile and per-account follow map exist. Tabs are switched by
 * clicking the TabWidget and then waiting until the tab's content view shows an expected text.
 * Relationship edits go through RelationshipEditActivity, whose result the test hands back to the
 * profile with receiveResult. List screens are reached both from the lists tab and from links.
 */
package com.torledex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Profile;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-30: profiles, a profile and its tabs, relationships, lists. */
public class PeopleTest extends AppTestCase {

	/** Signs the given stand-in users in as Twitter accounts (token "<id>-<name>token"), each with its tab. */
	static void accounts(String... names) {
		// Ids are taken in order, so at most two names can be given; for example, names[0] "alice"
		// gets the token "1001-alicetoken".
		int[] ids = {1001, 1002};
		for (int i = 0; i < names.length; i++) {
			TwitterAccount a = new TwitterAccount(names[i], ids[i] + "-" + names[i] + "token", names[i] + "secret");
			// The test fails here if validate() returns false, before anything is added to the
			// workspace.
			assertTrue(a.validate());
			Workspace.addAccount(a);
			Workspace.newTabFor(a);
		}
		// Saved once, after every account and tab is added and before any screen is launched.
		Workspace.save();
	}

	/** Streams → menu Profiles. */
	static ProfilesActivity profiles() {
		Activity streams = launch();
		// Menu item id 2 of the streams screen must lead to the profiles screen, as the cast on
		// the next screen requires.
		streams.onOptionsItemSelected(new RoboMenuItem(2));
		return (ProfilesActivity) next(streams);
	}

	/** Profiles → the profile row of the first own account. */
	static ProfileActivity ownProfile() throws Exception {
		ProfilesActivity profiles = profiles();
		// Row 0 is the first own account, and clicking it opens that account's profile.
		shadowOf((ListView) profiles.findViewById(R.id.list)).performItemClick(0);
		return loaded((ProfileActivity) next(profiles));
	}

	/**
	 * Returns only once both the profile and its accountFollows map are set. Checks on the follow
	 * lines would otherwise race the background load.
	 */
	static ProfileActivity loaded(final ProfileActivity p) throws Exception {
		waitFor(() -> p.data.profile != null && p.data.profile.accountFollows != null);
		return p;
	}

	static String shown(Activity a, int id) {
		return texts(a.findViewById(id));
	}

	/**
	 * Clicks the tab at index, then waits until the text under the content view includes expected,
	 * so that tab's data is in before the caller goes on.
	 */
	static void tab(final ProfileActivity p, int index, final int content, final String expected) throws Exception {
		((TabWidget) p.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		waitFor(() -> shown(p, content).contains(expected));
	}

	@Test
	public void profilesListsOwnAccountsAndLooksUpATypedName() throws Exception {
		accounts("alice");
		ProfilesActivity profiles = profiles();
		ListView list = (ListView) profiles.findViewById(R.id.list);
		// One signed-in account gives exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(shown(profiles, R.id.list).contains("Alice Adams"));
		((EditText) profiles.findViewById(R.id.search_field)).setText(" bob ");
		profiles.findViewById(R.id.search_button).performClick();
		ProfileActivity p = loaded((ProfileActivity) next(profiles));
		String s = shown(p, R.id.tab_profile);
		// Every one of these strings must appear in the profile tab, including both relationship
		// lines for the signed-in account.
		for (String t : new String[] {"Bob Brown", "Release manager", "London", "27", "Follows alice", "Followed by alice"})
			assertTrue(s, s.contains(t));
	}

	@Test
	public void aMessagesAuthorOpensTheirProfile() throws Exception {
		accounts("alice");
		// DetailsTest.open opens the streams message at position 0, which must read this text; its
		// author is the profile opened next.
		DetailsActivity d = DetailsTest.open((StreamsActivity) launch(), 0, "Lunch at noon, @alice @bob?");
		d.findViewById(R.id.profile_button).performClick();
		String s = shown(loaded((ProfileActivity) next(d)), R.id.tab_profile);
		assertTrue(s, s.contains("Erin Evans") && s.contains("Followed by alice"));
	}

	@Test
	public void unknownNameShowsAnErrorAndNoNameClosesTheProfile() throws Exception {
		accounts("alice");
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("profile_name", "nobody")).setup().get();
		// A failed lookup is reported by a toast, so the test waits for one before comparing its
		// text.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(p.getString(R.string.msg_something_went_wrong), ShadowToast.getTextOfLatestToast());
		// With no profile loaded, the counts' tabs show nothing yet.
		p.followersCount.performClick();
		p.followingLabel.performClick();
		assertEquals(0, ((ListView) p.findViewById(R.id.following_list)).getCount());
		// A profile screen started with no name finishes at once.
		assertTrue(Robolectric.buildActivity(ProfileActivity.class, new Intent()).setup().get().isFinishing());
		// A link with only the host and no name in its path also makes the screen finish.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-hoot-lite://profile"));
		assertTrue(Robolectric.buildActivity(ProfileActivity.class, link).setup().get().isFinishing());
	}

	@Test
	public void profileTabsShowTimelineFavoritesAndMentionsAndButtonsOpenCompose() throws Exception {
		accounts("alice");
		ProfileActivity p = ownProfile();
		tab(p, ProfileActivity.TIMELINE_TAB, R.id.tab_timeline, "Good morning everyone");
		// Switching to the timeline hides the profile tab's content.
		assertEquals(View.GONE, p.findViewById(R.id.tab_profile).getVisibility());
		tab(p, ProfileActivity.FAVORITES_TAB, R.id.tab_favorites, "Shipping the release today");
		tab(p, ProfileActivity.MENTIONS_TAB, R.id.tab_mentions, "Lunch at noon");
		// The reply button opens compose prefilled with "@", the screen name and a trailing space.
		p.replyButton.performClick();
		assertEquals("@alice ", ((EditText) next(p).findViewById(R.id.text_edit)).getText().toString());
		p.messageButton.performClick();
		// The direct-message intent is only read here, so its extras are checked straight on it.
		Intent dm = shadowOf(p).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), dm.getComponent().getClassName());
		assertTrue(dm.getBooleanExtra("direct_message", false));
		assertEquals("alice", dm.getStringExtra("dm_to"));
	}

	@Test
	public void followersArePagedByCursorUntilCursorZero() throws Exception {
		accounts("alice");
		final ProfileActivity p = ownProfile();
		final ListView followers = (ListView) p.findViewById(R.id.followers_list);
		// 5 followers, 3 a page: the first page keeps a loading row, the second ends at cursor "0".
		tab(p, ProfileActivity.FOLLOWERS_TAB, R.id.tab_followers, "bob");
		waitFor(() -> !p.loadingFollowersInBackground);
		// The first page holds 3 followers plus the loading row, which makes 4.
		assertEquals(4, followers.getAdapter().getCount());
		// Each return to the followers tab asks for more. The first pass brings the last 2 (3 + 2
		// = 5, with no loading row left), and the second pass must keep 5, because no page
		// follows.
		for (int i = 0; i < 2; i++) {
			tab(p, ProfileActivity.PROFILE_TAB, R.id.tab_profile, "alice");
			tab(p, ProfileActivity.FOLLOWERS_TAB, R.id.tab_followers, "bob");
			waitFor(() -> !p.loadingFollowersInBackground);
			assertEquals(5, followers.getAdapter().getCount());
		}
		// Index 4 is the last of the five followers.
		assertEquals("frank", ((Profile) followers.getAdapter().getItem(4)).screenName);
		// The following tab must then show its own entries.
		tab(p, ProfileActivity.FOLLOWING_TAB, R.id.tab_following, "carol");
	}

	@Test
	public void relationshipEditFollowsUnfollowsAndBlocksPerAccount() throws Exception {
		accounts("alice", "bob");
		// A view link carrying a screen name in its path.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-hoot-lite://profile/erin"));
		// Resolving the link through the package manager shows the app's manifest routes this URI
		// to ProfileActivity.
		String cls = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
		assertEquals(ProfileActivity.class.getName(), cls);
		ProfileActivity p = loaded(Robolectric.buildActivity(ProfileActivity.class, link).setup().get());
		assertTrue(shown(p, R.id.tab_profile).contains("Followed by alice"));
		p.relationshipsButton.performClick();
		// The request intent is kept so that the edit screen's result can be delivered back
		// against it below.
		Intent request = shadowOf(p).peekNextStartedActivity();
		final RelationshipEditActivity edit = (RelationshipEditActivity) next(p);
		ViewGroup following = (ViewGroup) edit.findViewById(R.id.following_accounts_container);
		// These three clicks set up the state checked below: followed by the second account and
		// blocked by the first.
		following.getChildAt(0).performClick();
		following.getChildAt(1).performClick();
		((ViewGroup) edit.findViewById(R.id.blocking_accounts_container)).getChildAt(0).performClick();
		edit.findViewById(R.id.save_button).performClick();
		waitFor(() -> edit.isFinishing());
		// Activities built separately do not pass results to each other, so the edit screen's
		// result code and intent are handed to the profile by hand.
		shadowOf(p).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		String s = shown(p, R.id.tab_profile);
		assertTrue(s, s.contains("Followed by bob") && s.contains("Blocked by alice"));
		// The stand-in now holds the new state: a fresh profile reads it back.
		s = shown(loaded(Robolectric.buildActivity(ProfileActivity.class, link).setup().get()), R.id.tab_profile);
		assertTrue(s, s.contains("Followed by bob") && s.contains("Blocked by alice") && !s.contains("Follows alice"));
	}

	@Test
	public void aRelationshipSaveRunningAcrossARotationReturnsFromTheNewScreen() throws Exception {
		accounts("alice", "bob");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-hoot-lite://profile/erin"));
		ProfileActivity p = loaded(Robolectric.buildActivity(ProfileActivity.class, link).setup().get());
		p.relationshipsButton.performClick();
		// The edit screen is built from the intent the profile started. Its controller is kept so
		// the screen can be recreated during the save.
		ActivityController<RelationshipEditActivity> edit = Robolectric.buildActivity(RelationshipEditActivity.class, shadowOf(p).getNextStartedActivity()).setup();
		((ViewGroup) edit.get().findViewById(R.id.following_accounts_container)).getChildAt(1).performClick();
		edit.get().findViewById(R.id.save_button).performClick();
		// Recreation replaces the activity while the save runs, and the result must still come
		// from the new instance that edit.get() returns.
		edit.recreate();
		waitFor(() -> edit.get().isFinishing());
		Profile erin = (Profile) shadowOf(edit.get()).getResultIntent().getSerializableExtra("profile");
		// Both accounts must now be keys of accountFollows: the one that already followed and the
		// one just toggled.
		assertTrue(erin.accountFollows.containsKey("alice") && erin.accountFollows.containsKey("bob"));
	}

	@Test
	public void listsTabAndTwitterLinkOpenAListsMessages() throws Exception {
		accounts("alice");
		ProfileActivity p = ownProfile();
		tab(p, ProfileActivity.LISTS_TAB, R.id.tab_lists, "@bob/android");
		ListView lists = (ListView) p.findViewById(R.id.lists_list);
		// Three lists are expected. Row 0 is the account's own friends list, as the title check
		// below confirms.
		assertEquals(3, lists.getAdapter().getCount());
		shadowOf(lists).performItemClick(0);
		final Activity list = next(p);
		waitFor(() -> shown(list, R.id.messages).contains("Shipping the release today"));
		assertTrue(shown(list, R.id.list_title).contains("@alice/friends"));
		// A twitter.com URL made of owner and list name goes through TwitterLinksActivity, which
		// opens the matching list screen.
		Activity links = Robolectric.buildActivity(TwitterLinksActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/bob/android"))).setup().get();
		final Activity other = next(links);
		waitFor(() -> shown(other, R.id.messages).contains("Lunch at noon"));
	}

	@Test
	public void aListLinkNamesTheOwnerAndTheList() throws Exception {
		accounts("alice");
		final Activity list = Robolectric.buildActivity(ListActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("x-hoot-lite://list/bob/android"))).setup().get();
		// The title is built from the link's two path segments, owner first and then list name.
		assertEquals("@bob/android", shown(list, R.id.list_title).trim());
		waitFor(() -> shown(list, R.id.messages).contains("Lunch at noon"));
	}
}
