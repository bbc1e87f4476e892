/*
 * Keeps a Twitter search query and fills its message list from the search service. A single
 * TwitterSearchAPI is shared by every instance and created on first use. The three fetch paths
 * each build a parameter map (page size, plus id bounds for older or gap fetches) and hand the
 * parsed "results" array to the MessageList merge methods for the top, the bottom or a gap. The
 * query also feeds the title, the descriptions, the id string and the ad lookup.
 */
package com.torledex.droid.model;

import com.torledex.droid.Globals;
import com.torledex.droid.api.TwitterSearchAPI;
import com.torledex.droid.lite.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// --------------------------------------------------------------------------------

public class TwitterSearchMessageList extends MessageList {

    //--------------------------------------------------------------------------------

    static TwitterSearchAPI api = null;

    //--------------------------------------------------------------------------------

    // Constructors

    public TwitterSearchMessageList(String query) {
        this.query = query;
    }

    /**
     * The name is kept alongside the query so that clone() can carry both into the copy.
     */
    public TwitterSearchMessageList(String query, String name) {
        this.query = query;
        this.name = name;
    }

    //--------------------------------------------------------------------------------

    public String query = null;
    public String name = null;

    //--------------------------------------------------------------------------------

    public String title() { return query; }

    public String subTitle() { return Globals.getString(R.string.list_search); }

    public String describeOne() { return Globals.getString(R.string.msg_message_for, "\"" + query + "\""); }

    public String describeMany() { return Globals.getString(R.string.msg_messages_for, "\"" + query + "\""); }

    public String iconUrl() { return "@android:drawable/ic_menu_search"; }

    /**
     * Lists with the same query share an id: "android" gives "twittersearch-android".
     */
    public String generateIdstr() { return "twittersearch-" + query; }

    /**
     * The copy is built from query and name, then passed to cloneInfoTo before it is returned.
     */
    public MessageList clone() { return cloneInfoTo(new TwitterSearchMessageList(query, name)); }

    //--------------------------------------------------------------------------------

    public boolean canBeTrimmed() { return true; }

    public boolean canBeRefreshed() { return true; }

    public boolean canCarryAds() { return true; }

    public Message retrieveOneAd() { return Globals.oneFortyProofAPI().adsSearch(query); }

    //--------------------------------------------------------------------------------

    public Message processOneMessage(JSONObject jsonMessage) { return new TwitterMessage.SearchResult(jsonMessage); }

    public int retrieveAndMergeNewer() {
        // The field is static, so the first fetch from any instance creates the API object that
        // all later fetches reuse.
        if (api == null) api = new TwitterSearchAPI();

        HashMap<String, String> map = new HashMap<String, String>();
        // rpp asks the service for up to 50 results in one page.
        map.put("rpp", "50");

        TwitterSearchAPI.TwitterSearchResponse response = api.search(query, map);
        if (response.isOk()) {
            JSONObject result = response.asJSONObject();
            return mergeNewerMessages(jsonArrayToMessageList(result.optJSONArray("results")));
        } else {
            // A failed request stamps lastRequestForTop here and returns -1; mergeNewerMessages
            // stamps a successful one and returns the merge result.
            status.lastRequestForTop = System.currentTimeMillis();
        }
        return -1;
    }

    public int retrieveAndMergeOlder() {
        if (api == null) api = new TwitterSearchAPI();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("rpp", "50");
        // The bound is one above the oldest id: an oldest id of "1000" sends max_id 1001.
        // Long.parseLong throws NumberFormatException if that id is not numeric.
        map.put("max_id", Long.toString(Long.parseLong(oldestMessageId()) + 1));

        TwitterSearchAPI.TwitterSearchResponse response = api.search(query, map);
        if (response.isOk()) {
            JSONObject result = response.asJSONObject();
            return mergeOlderMessages(jsonArrayToMessageList(result.optJSONArray("results")));
        } else {
            // A failed request stamps the bottom request time and falls through to return -1.
            status.lastRequestForBottom = System.currentTimeMillis();
        }
        return -1;
    }

    public int retrieveAndMergeGap(int gapPosition) {
        // The gap needs a message on each side. With 5 messages only positions 1 to 3 qualify, and
        // anything else returns 0 without a request.
        if (gapPosition < 1 || gapPosition > messages.size() - 2) return 0;

        Message gap = messages.get(gapPosition);
        Message oneNewer = messages.get(gapPosition - 1);
        Message oneOlder = messages.get(gapPosition + 1);

        // Only an internal gap notice is filled; any other message at that position returns 0.
        if (!gap.isInternal() || !gap.isGapNotice()) return 0;

        int count = 0;

        if (api == null) api = new TwitterSearchAPI();
        HashMap<String, String> map = new HashMap<String, String>();
        // The ids of the neighbours on either side become the bounds: a newer id of 2000 and an
        // older id of 1000 send max_id 2001 and since_id 999.
        map.put("max_id", Long.toString(Long.parseLong(oneNewer.strId) + 1));
        map.put("since_id", Long.toString(Long.valueOf(oneOlder.strId) - 1));
        map.put("rpp", "100");

        // Pages are requested from 1 upward until a request fails, a page merges nothing, or a
        // page merges fewer messages than it returned.
        for (int i = 1; ; i++) {
            map.put("page", String.valueOf(i));

            TwitterSearchAPI.TwitterSearchResponse response = api.search(query, map);
            if (response.isOk()) {
                JSONObject result = response.asJSONObject();

                // This local list hides the messages field inside the loop.
                List<Message> messages = jsonArrayToMessageList(result.optJSONArray("results"));
                int messagesRetrieved = messages.size();

                int merged = mergeGapMessages(messages, gapPosition);
                if (merged <= 0) break;

                count += merged;
                // The next page is merged at the position moved forward by the number just merged.
                gapPosition += merged;

                if (merged < messagesRetrieved) break;
            } else break;
        }

        // The total over all pages; it is 0 when the first page fails or merges nothing.
        return count;
    }

    //--------------------------------------------------------------------------------
}
