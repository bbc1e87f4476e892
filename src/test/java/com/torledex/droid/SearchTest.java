/*
 * Exercises search end to end. The trending list leads to SearchResultsActivity, and a hashtag
 * link inside one of its messages opens a second search. A typed query first fills one page; once
 * the search client is cleared, the same query must still show results at once and load older ones
 * on scrolling, until Reset takes them away again. OutboxActivity and search links with no query
 * are checked for closing at once or for leaving the field empty.
 */
package com.torledex.droid;

import static com.torledex.droid.DetailsTest.alice;
import static com.torledex.droid.DetailsTest.find;
import static com.torledex.droid.DetailsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.torledex.droid.model.Message;
import com.torledex.droid.model.TwitterSearchMessageList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.Set;

/** Jobs 31-32: trending topics, search results (older, Reset), hashtag links; OutboxActivity. */
public class SearchTest extends AppTestCase {

	/**
	 * The text of the oldest result, present only after older pages have loaded. Its absence marks
	 * a list holding just a first page.
	 */
	static final String OLDEST = "Bob's note 1: coffee, code and clouds";

	@Test
	public void trendingTopicToResultsThenHashtagLink() throws Exception {
		StreamsActivity streams = alice();
		streams.onOptionsItemSelected(new RoboMenuItem(1));
		final SearchActivity search = (SearchActivity) next(streams);
		// The trending adapter fills in the background, and 4 is the row count the text check
		// below expects.
		waitFor(() -> search.trendingAdapter.getCount() == 4);
		assertEquals("#android\nRobolectric\n#java\nCoffee\n", texts(search.trendingList));
		// Row 1 reads "Robolectric", which becomes the query.
		tap(search.trendingList, 1);
		SearchResultsActivity results = (SearchResultsActivity) next(search);
		assertEquals("Robolectric", results.searchText.getText().toString());
		final MessageListView list = results.messagesListView;
		waitFor(() -> find(list, "Robolectric makes testing easy #android") >= 0);

		tap(list, find(list, "Robolectric makes testing easy #android"));
		DetailsActivity d = (DetailsActivity) next(results);
		Spanned text = (Spanned) d.messageText.getText();
		URLSpan hashtag = text.getSpans(0, text.length(), URLSpan.class)[0];
		// The hashtag is linked as an app search URI, with "#" percent-encoded as %23.
		assertEquals("x-hoot-lite://search/%23android", hashtag.getURL());
		hashtag.onClick(d.messageText);
		SearchResultsActivity tagged = (SearchResultsActivity) next(d);
		assertEquals("#android", tagged.searchText.getText().toString());
		waitFor(() -> find(tagged.messagesListView, "Anyone up for #android hacking tonight?") >= 0);
	}

	@Test
	public void typedQueryLoadsOlderResultsAfterARestartAndResets() throws Exception {
		StreamsActivity streams = alice();
		streams.onSearchRequested();
		SearchActivity search = (SearchActivity) next(streams);
		search.searchButton.performClick();
		// With the field still empty, the screen the button starts finishes at once.
		assertTrue(next(search).isFinishing());
		search.searchField.setText("coffee OR link OR update");
		search.searchButton.performClick();
		final MessageListView first = ((SearchResultsActivity) next(search)).messagesListView;
		// At least 50 messages means the first page has arrived.
		waitFor(() -> first.list().messages != null && first.list().messages.size() >= 50);
		assertEquals(-1, find(first, OLDEST));

		// As after an app restart: the search client is gone, the results come from the cache.
		setStatic(TwitterSearchMessageList.class, "api", null);
		search.searchButton.performClick();
		SearchResultsActivity results = (SearchResultsActivity) next(search);
		final MessageListView list = results.messagesListView;
		// More than 50 rows right away shows that the new screen starts from stored results rather
		// than from an empty list.
		assertTrue(list.adapter.getCount() > 50);
		// Selecting the last row, then idling the main looper, runs the layout in which the list
		// asks for older results.
		list.setSelection(list.adapter.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> find(list, OLDEST) >= 0);
		Set<String> ids = new HashSet<String>();
		// After merging, every real message id must be unique; rows for which isFake() is true are
		// exempt.
		for (Message m : list.list().messages) assertTrue(m.strId, m.isFake() || ids.add(m.strId));

		list.setSelection(0);
		// Laying out the longer list asks for still older results; Reset once that request is done.
		waitFor(() -> list.messagesRequestTask == null);
		// Menu item 2 of the results screen is Reset. Afterwards only a first page is left, so
		// OLDEST disappears again.
		results.onOptionsItemSelected(new RoboMenuItem(2));
		waitFor(() -> list.list().messages != null && list.list().messages.size() >= 50 && find(list, OLDEST) < 0);
	}

	@Test
	public void outboxShowsTheResultsOfItsSearchExtra() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutboxActivity.class);
		// The search extra holds the query whose results the outbox shows.
		final OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class, intent.putExtra("search", "release")).setup().get();
		waitFor(() -> find(outbox.messagesListView, "Shipping the release today") >= 0);
		assertTrue(find(outbox.messagesListView, "@alice did you see the new #android release?") >= 0);
		// Without that extra, the outbox finishes.
		assertTrue(Robolectric.buildActivity(OutboxActivity.class).setup().get().isFinishing());
	}

	@Test
	public void searchLinksWithoutAPathCloseOrLeaveTheFieldEmpty() throws Exception {
		// Three forms with no query: no path, an empty path, and an opaque URI.
		for (String link : new String[] {"x-hoot-lite://search", "x-hoot-lite://search/", "x-hoot-lite:search"}) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			assertTrue(link, Robolectric.buildActivity(SearchResultsActivity.class, view).setup().get().isFinishing());
			assertTrue(link, Robolectric.buildActivity(OutboxActivity.class, view).setup().get().isFinishing());
			// SearchActivity stays open for these links but leaves its field empty.
			assertEquals(link, "", Robolectric.buildActivity(SearchActivity.class, view).setup().get().searchField.getText().toString());
		}
	}
}
