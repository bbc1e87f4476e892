/*
 * Fetches sponsored messages from an ad server and reports what the user does with them back to
 * that server. The private get/post helpers add the publisher app_id unless the request already
 * has one, then pass the call to Client with no authenticator; the overloads that take name/value
 * pairs only build the option map. adsUser and adsSearch turn the first entry of the "ads" array
 * into a OneFortyAd, whose constructor keeps the query string of its click or impression URL as
 * adParameters. That string is later passed back unchanged to the register* calls, or to
 * registerActionInBackground, which puts the report on the "batch" request queue.
 */
package com.torledex.droid.api;

import android.util.Log;

import com.torledex.droid.BaseActivity;
import com.torledex.droid.Globals;
import com.torledex.droid.Requester;
import com.torledex.droid.model.Message;
import com.torledex.droid.util.Helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements 140Proof's API
 *
 * @see com.torledex.droid.api.Client
 */
public class OneFortyProofAPI extends Client {

    static final protected String TAG = "140Proof API";
    /**
     * Sent as the app_id option on every request that does not already carry an app_id of its own.
     */
    static private final String PUBLISHER_ID = "YOUR_140PROOF_APP_ID";
    /**
     * Base URL for every call and for adUrlFor; it passes through Globals.server, so the host
     * actually used is whatever that returns.
     */
    static final protected String API_SERVER = Globals.server("http://api.140proof.com/");

    public class OneFortyResponse extends Response {
    }

    /**
     * The action text is checked as well as the map because the register* calls put the ad's query
     * string straight into the action, and a second app_id must not be added to it. A null map is
     * replaced so the put below has a target; a map passed in by the caller is modified in place.
     */
    private OneFortyResponse get( String action, Map<String, String> extraOptions ) {
        if (extraOptions == null) {
            extraOptions = new HashMap<String, String>();
        }
        // Example: "impressions/verify.json?app_id=x&a=1" contains "app_id", so nothing is added;
        // "ads/user.json" does not, so app_id=PUBLISHER_ID is put into the options.
        if (!action.contains("app_id") && !extraOptions.containsKey("app_id")) {
            extraOptions.put("app_id", PUBLISHER_ID);
        }
        OneFortyResponse response = new OneFortyResponse();
        return (OneFortyResponse) super.get(API_SERVER, action, extraOptions, response, null);
    }

    /**
     * Same rules as get, but sent as a POST; keep the app_id check the same in both methods.
     */
    private OneFortyResponse post( String action, Map<String, String> extraOptions ) {
        if (extraOptions == null) {
            extraOptions = new HashMap<String, String>();
        }
        if (!action.contains("app_id") && !extraOptions.containsKey("app_id")) {
            extraOptions.put("app_id", PUBLISHER_ID);
        }
        OneFortyResponse response = new OneFortyResponse();
        return (OneFortyResponse) super.post(API_SERVER, action, extraOptions, response, null);
    }

    /**
     * These overloads wrap one or two pairs in a fresh map; in the two-pair form a repeated name
     * keeps only the second value, because HashMap.put replaces the first.
     */
    private OneFortyResponse get( String action, String name, String value ) {
        Map<String, String> extraOptions = new HashMap<String, String>();
        extraOptions.put(name, value);
        return get(action, extraOptions);
    }

    private OneFortyResponse get( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name1, value1);
        extraOptions.put(name2, value2);
        return get(action, extraOptions);
    }

    private OneFortyResponse post( String action, String name, String value ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name,value);
        return post(action,extraOptions);
    }

    private OneFortyResponse post( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name1, value1);
        extraOptions.put(name2, value2);
        return post(action,extraOptions);
    }

    public OneFortyProofAPI() {
    }

    /**
     * A Message that stands for one sponsored entry; the no-arg constructor sets network and type
     * so that ads can be told apart from ordinary messages.
     */
    public static class OneFortyAd extends Message {

        public static final int ONE_FORTY_PROOF = 5129;

        public OneFortyAd() {
            network = ONE_FORTY_PROOF;
            type = AD_140PROOF;
        }

        /**
         * Fields are filled only when a "user" object is present; otherwise the result has just
         * network and type set, and every other field keeps its default.
         */
        public OneFortyAd(JSONObject jsonData) {
            this();
            JSONObject user = jsonData.optJSONObject("user");
            if (user != null) {
                strId = jsonData.optJSONObject("status").optString("id");
                userId = user.optString("id");
                screenName = user.optString("screen_name");
                // The isNull checks keep a JSON null from turning into the text "null" through
                // optString.
                if (!user.isNull("name")) {
                    fullName = Helper.unescapeXML(user.optString("name"));
                }
                if (! user.isNull("profile_image_url")) {
                    profileImageUrl = user.optString("profile_image_url");
                }
                text = Helper.unescapeXML( jsonData.optString("text") );
                // The date is the time of parsing, not a time taken from the response.
                dateInMillis = System.currentTimeMillis();
                // ad parameters are the query part of the click url, or of the impression url as fallback
                String url = jsonData.optJSONObject("action_urls").optString("click_url");
                String[] parts = url.split("\\?");
                if (parts.length < 2) {
                    url = jsonData.optJSONObject("action_urls").optString("impression_url");
                    parts = url.split("\\?");
                }
                if (parts.length > 1) {
                    adParameters = parts[1];
                }
                adImpression = false;
                source = jsonData.optString("byline",null);
                // Booleans are stored as 1 or 0; a missing key counts as false.
                isFavorited = jsonData.optBoolean("favorited", false) ? 1 : 0;
                isTruncated = jsonData.optBoolean("truncated", false) ? 1 : 0;
                isPrivate = user.optBoolean("protected", false) ? 1 : 0;
                isVerified = user.optBoolean("verified", false) ? 1 : 0;
            }
        }

    }

    /**
     * Returns only the first ad targeted at the user. It returns null when the request fails, when
     * the body has no "ads" array, or when that array is empty; any exception is logged and also
     * gives null, so callers must check for null.
     */
    public Message adsUser(String userId) {
        OneFortyAd oneFortyAd = null;
        try {
            OneFortyResponse response = get("ads/user.json", "user_id", userId);
            if (response.isOk()) {
                JSONObject jsonObject = response.asJSONObject();
                if (jsonObject != null) {
                    JSONArray adArray = jsonObject.optJSONArray("ads");
                    if (adArray != null) {
                        JSONObject adJson = adArray.optJSONObject(0);
                        if (adJson != null) {
                            oneFortyAd = new OneFortyAd(adJson);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving ad for user", e);
        }

        return oneFortyAd;
    }

    /**
     * Follows the same steps as adsUser but for a search term, and also sends user_id taken from
     * the name of the last account used; with no such account, user_id is sent as an empty value.
     */
    public Message adsSearch(String searchQuery) {
        OneFortyAd oneFortyAd = null;
        try {
            String userId = "";
            if (Globals.lastAccountUsed() != null) {
                userId = Globals.lastAccountUsed().name();
            }
            OneFortyResponse response = get("ads/search.json", "q", searchQuery, "user_id", userId);
            if (response.isOk()) {
                JSONObject jsonObject = response.asJSONObject();
                if (jsonObject != null) {
                    JSONArray adArray = jsonObject.optJSONArray("ads");
                    if (adArray != null) {
                        JSONObject adJson = adArray.optJSONObject(0);
                        if (adJson != null) {
                            oneFortyAd = new OneFortyAd(adJson);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while retrieving ad for search", e);
        }

        return oneFortyAd;
    }

    /**
     * adParameters is appended raw after "?", so it must already be query text in the form
     * OneFortyAd stores; if it contains app_id, no second one is added.
     */
    public OneFortyResponse registerImpression( String adParameters ) {
        return get( "impressions/verify.json?" + adParameters, null );
    }

    public OneFortyResponse registerClick( String adParameters ) {
        return get( "clicks/create.json?" + adParameters, null );
    }

    /**
     * Like the other register* methods, this sends a GET with no extra options, so the ad's query
     * string carries all the data.
     */
    public OneFortyResponse registerFavorite( String adParameters ) {
        return get( "favorites/create.json?" + adParameters, null );
    }

    public OneFortyResponse registerFriendship( String adParameters ) {
        return get( "friendships/create.json?" + adParameters, null );
    }

    public OneFortyResponse registerRetweet( String adParameters ) {
        return get( "retweets/create.json?" + adParameters, null );
    }

    public OneFortyResponse registerReply( String adParameters ) {
        return get( "replies/create.json?" + adParameters, null );
    }

    /**
     * Builds the click URL as text for opening elsewhere, without calling it. Example: "a=1" gives
     * API_SERVER + "clicks/create.json?a=1". No app_id is added here.
     */
    public String adUrlFor( String adParameters ) {
        StringBuffer urlBuf = new StringBuffer();
        urlBuf.append(API_SERVER).append("clicks/create.json?").append(adParameters);
        return urlBuf.toString();
    }

    /**
     * With no activity, no analytics event is recorded; only the server report is queued.
     */
    public void registerActionInBackground( String adParameters, String adAction ) {
        registerActionInBackground( adParameters, adAction, null );
    }

    /**
     * The event is tracked at once on the calling thread, and the network report is queued. Both
     * strings go into the request as arguments and are read back with argument(i) inside
     * request().
     */
    public void registerActionInBackground( String adParameters, String adAction, BaseActivity baseActivity ) {

        if (baseActivity != null) {
            baseActivity.trackEvent( "ads", adAction );
        }

        Requester.SimpleBackgroundRequest regBackgroundRequest = new Requester.SimpleBackgroundRequest("register impression for " + adParameters, adParameters, adAction) {
            @Override
            public void request() {
                String adParameters = (String)argument(0);
                String adAction = (String)argument(1);
                // Only "impression", "reply" and "retweet" send anything; "click" and any other
                // action are ignored. The calls go through the shared instance from Globals, not
                // through this object.
                if ( adParameters != null ) {
                    if ( adAction.equals( "impression" ) ) {
                        Globals.oneFortyProofAPI().registerImpression( adParameters );
                    } else if ( adAction.equals( "click" ) ) {
                        // do nothing for click because it's already being registered
                    } else if ( adAction.equals( "reply" ) ) {
                        Globals.oneFortyProofAPI().registerReply( adParameters );
                    } else if ( adAction.equals( "retweet" ) ) {
                        Globals.oneFortyProofAPI().registerRetweet( adParameters );
                    }
                }
            }
        };
        // When and in what order the report runs is decided by Requester's "batch" queue.
        Requester.queueRequest( "batch", regBackgroundRequest );
    }
}
