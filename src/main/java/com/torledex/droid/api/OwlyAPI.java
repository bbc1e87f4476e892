/*
 * Wraps a URL shortening and photo upload service. Every request gets the apiKey option and goes
 * through Client with the current authenticator. That authenticator stays null until setOAuthEcho
 * is called, so earlier requests are sent without it. getUrlInfo chains two calls, info and then
 * click stats, into one UrlInfo summary.
 */
package com.torledex.droid.api;

import com.torledex.droid.Globals;
import android.net.Uri;
import android.util.Log;

import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Ow.ly's API
 *
 * @see com.torledex.droid.api.Client
 */
public class OwlyAPI extends Client {

    static final protected String TAG = "Owly API";
    private static final String API_KEY = "YOUR_OWLY_API_KEY";
    static final protected String DEFAULT_SECURE_API_SERVER = Globals.server("http://ow.ly/api/1.1/");

    /**
     * Null until setOAuthEcho runs; after that it is shared by every later request made through
     * this instance.
     */
    protected Authenticator authenticator = null;

    public OwlyAPI() {
    }

    /**
     * Replaces any earlier authenticator with an OAuthEcho. It is built from the user's access
     * token and secret, the header name "Authorization" and a verify-credentials URL, which the
     * service can use to confirm the user's identity.
     */
    public void setOAuthEcho(
    	String userAccessToken,
    	String userAccessTokenSecret ) {
        Log.d(TAG, "Owly using OAuth Echo");
        authenticator = new OAuthEcho( "http://api.twitter.com/",
            "Authorization",
            "https://api.twitter.com/1/account/verify_credentials.json",
            "YOUR_TWITTER_CONSUMER_KEY",
            "YOUR_TWITTER_CONSUMER_SECRET",
            userAccessToken,
            userAccessTokenSecret);
    }

    public class OwlyResponse extends Response {
    }

    /**
     * Unlike the ad client, apiKey always overwrites any value the caller gave. A map passed in by
     * the caller is modified in place.
     */
    private OwlyResponse get( String action, Map<String, String> extraOptions ) {
        if ( extraOptions == null ) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put( "apiKey", API_KEY );
        OwlyResponse response = new OwlyResponse();
        return (OwlyResponse) super.get( DEFAULT_SECURE_API_SERVER, action, extraOptions, response, authenticator );
    }

    private OwlyResponse post( String action, Map<String, String> extraOptions ) {
        if ( extraOptions == null ) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put( "apiKey", API_KEY );
        OwlyResponse response = new OwlyResponse();
        return (OwlyResponse) super.post( DEFAULT_SECURE_API_SERVER, action, extraOptions, response, authenticator );
    }

    /**
     * Multipart form of post: the content at the Uri data is sent under the form field called
     * name, alongside the options.
     */
    private OwlyResponse postWithAttachment( String action, Map<String, String> extraOptions, String name, Uri data ) {
        if ( extraOptions == null ) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put( "apiKey", API_KEY );
        OwlyResponse response = new OwlyResponse();
        return (OwlyResponse) super.postWithAttachment( DEFAULT_SECURE_API_SERVER, action, extraOptions, name, data, response, authenticator );
    }

    private OwlyResponse get( String action, String name, String value ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put( name, value );
        return get( action, extraOptions );
    }

    private OwlyResponse get( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put( name1, value1 );
        extraOptions.put( name2, value2 );
        return get( action, extraOptions );
    }

    private OwlyResponse post( String action, String name, String value ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put( name, value );
        return post( action, extraOptions );
    }

    private OwlyResponse post( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put( name1, value1 );
        extraOptions.put( name2, value2 );
        return post( action, extraOptions );
    }

    /**
     * Each url* method sends its single parameter as a GET and returns the raw response;
     * getUrlInfo is the parsed form.
     */
    public OwlyResponse urlShorten( String longUrl ) {
        return get( "url/shorten", "longUrl", longUrl );
    }

    public OwlyResponse urlExpand( String shortUrl ) {
        return get( "url/expand", "shortUrl", shortUrl );
    }

    public OwlyResponse urlInfo( String shortUrl ) {
        return get( "url/info", "shortUrl", shortUrl );
    }

    public OwlyResponse urlClickStats( String shortUrl ) {
        return get( "url/clickStats", "shortUrl", shortUrl );
    }

    /**
     * The file name is always "MobilePhoto.jpg", whatever the Uri points to, and the account's
     * screenName is sent as twitterUsername, so the account must not be null.
     */
    public OwlyResponse photoUpload( TwitterAccount twitterAccount, Uri photoFile )
    {
        HashMap<String,String> options = new HashMap<String, String>();
        options.put( "twitterUsername", twitterAccount.screenName );
        options.put( "fileName", "MobilePhoto.jpg" );

        OwlyResponse response = postWithAttachment("photo/upload", options, "uploaded_file", photoFile);
        return response;
    }

    /**
     * totalClicks is the sum of the counts in dailyClicks. dailyClicks stays null when the stats
     * call fails or has no "results" array.
     */
    public static class UrlInfo {

        public int totalClicks;
        public int votes;
        public  String shortUrl;
        public String longUrl;
        public String title;
        public List<Helper.Pair<String, Integer>> dailyClicks;

    }

    /**
     * Returns null when the info call fails or has no "results" object, because shortUrl is set
     * only in that branch. The stats call runs only after info succeeds, and it uses the shortUrl
     * the caller passed in, not the one returned.
     */
    public UrlInfo getUrlInfo( String shortUrl ) {

        UrlInfo urlInfo = new UrlInfo();

        OwlyResponse uiResponse = urlInfo( shortUrl );
        if (uiResponse.isOk()) {
            JSONObject jsonObj = uiResponse.asJSONObject();
            if ( jsonObj != null ) {
                jsonObj = jsonObj.optJSONObject( "results" );
            }
            if ( jsonObj != null ) {
                urlInfo.shortUrl = jsonObj.optString( "shortUrl" );
                urlInfo.longUrl = jsonObj.optString( "longUrl" );
                urlInfo.title = jsonObj.optString( "title" );
                urlInfo.votes = jsonObj.optInt( "votes", 0 );
                // Reset to zero so the loop below can add each day's count to it.
                urlInfo.totalClicks = 0;
            }
        }

        if ( urlInfo.shortUrl != null ) {
            OwlyResponse csResponse = urlClickStats( shortUrl );
            if ( csResponse.isOk() ) {
                JSONArray jsonArray = null;
                JSONObject jsonObj = csResponse.asJSONObject();
                if ( jsonObj != null ) {
                    jsonArray = jsonObj.optJSONArray( "results" );
                }
                if ( jsonArray != null ) {
                    urlInfo.dailyClicks = new ArrayList<Helper.Pair<String, Integer>>();
                    // Example: results [{date:"d1",clickCount:3},{date:"d2",clickCount:4}] give
                    // totalClicks 7 and the pairs (d1,3) and (d2,4). Entries that are not objects
                    // are skipped, and a missing clickCount counts as 0.
                    for ( int i=0; i < jsonArray.length(); i++ ) {
                        jsonObj = jsonArray.optJSONObject( i );
                        if ( jsonObj != null ) {
                            urlInfo.totalClicks = urlInfo.totalClicks + jsonObj.optInt( "clickCount" );
                            urlInfo.dailyClicks.add( new Helper.Pair( jsonObj.optString( "date" ), new Integer( jsonObj.optInt( "clickCount" ) ) ) );
                        }
                    }
                }
            }
        }

        // optString returns an empty string, not null, for a missing key, so any "results" object
        // in the info response is enough to make this non-null.
        return urlInfo.shortUrl != null ? urlInfo : null;
    }
}
