/*
 * Client for the app's own backend: account import, member signup, posting or scheduling a message
 * to a linked network, listing and deleting pending messages, and linking accounts. Every request
 * carries apiKey, adds paid=true when Globals.pro is set, and uses the authenticator given to
 * setAuthenticator, which is null until that call. PendingMessage marks parsed statuses as
 * SCHEDULED, the same type networkNewMessage checks before adding its sendLater fields.
 */
package com.torledex.droid.api;

import android.net.Uri;

import com.torledex.droid.Globals;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.TwitterMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements TorleDex's API
 *
 * @see com.torledex.droid.api.Client
 */
public class TorleDexAPI extends Client {

    static final protected String TAG = "TorleDex API";
    static private final String API_KEY = "YOUR_TORLEDEX_API_KEY";
    static final protected String DEFAULT_SECURE_API_SERVER = Globals.server("https://api.torledex.com/api/1.5/");

    protected Authenticator authenticator = null;

    public TorleDexAPI() {
    }

    /**
     * Replaces the authenticator for every later request made through this instance.
     */
    public void setAuthenticator( Authenticator _authenticator ) {
        authenticator = _authenticator;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public class TorleDexResponse extends Response {
    }

    /**
     * Globals.pro is read on each call, so a change to it takes effect on the next request. A map
     * passed in by the caller is modified in place.
     */
    private TorleDexResponse get( String action, Map<String, String> extraOptions ) {
        if (extraOptions == null) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put("apiKey", API_KEY);
        if (Globals.pro) {
            extraOptions.put("paid", "true");
        }
        TorleDexResponse response = new TorleDexResponse();
        return (TorleDexResponse) super.get(DEFAULT_SECURE_API_SERVER, action, extraOptions, response, authenticator);
    }

    private TorleDexResponse post( String action, Map<String, String> extraOptions ) {
        if (extraOptions == null) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put("apiKey", API_KEY);
        if (Globals.pro) {
            extraOptions.put("paid", "true");
        }
        TorleDexResponse response = new TorleDexResponse();
        return (TorleDexResponse) super.post(DEFAULT_SECURE_API_SERVER, action, extraOptions, response, authenticator);
    }

    /**
     * Multipart form of post: the content at the Uri data is sent under the form field called
     * name, with the same apiKey and paid options.
     */
    private TorleDexResponse postWithAttachment( String action, Map<String, String> extraOptions, String name, Uri data ) {
        if (extraOptions == null) {
            extraOptions = new HashMap<String, String>();
        }
        extraOptions.put("apiKey", API_KEY);
        if (Globals.pro) {
            extraOptions.put("paid", "true");
        }
        TorleDexResponse response = new TorleDexResponse();
        return (TorleDexResponse) super.postWithAttachment(DEFAULT_SECURE_API_SERVER, action, extraOptions, name, data, response, authenticator);
    }

    private TorleDexResponse get( String action, String name, String value ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name,value);
        return get(action,extraOptions);
    }

    private TorleDexResponse get( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name1, value1);
        extraOptions.put(name2, value2);
        return get(action,extraOptions);
    }

    private TorleDexResponse post( String action, String name, String value ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name,value);
        return post(action,extraOptions);
    }

    private TorleDexResponse post( String action, String name1, String value1, String name2, String value2 ) {
        Map<String,String>extraOptions = new HashMap<String, String>();
        extraOptions.put(name1, value1);
        extraOptions.put(name2, value2);
        return post(action,extraOptions);
    }

    public TorleDexResponse accountImport() {
   	TorleDexResponse response = get( "account/import", null );
        return response;
    }

    /**
     * The password is sent twice, as password and confirmPassword, so the server's confirmation
     * check always matches.
     */
    public TorleDexResponse memberSignup( String fullName, String email, String password, String timezone ) {
   	HashMap<String,String> params = new HashMap();
   	params.put( "fullName", fullName );
   	params.put( "email", email );
   	params.put( "password", password );
   	params.put( "confirmPassword", password );
   	params.put( "defaultTimezone", timezone );
   	TorleDexResponse response = post( "member/signup", params  );
   	return response;
    }

    public TorleDexResponse networkNewMessage( Message message, long torleDexId )  {
        return networkNewMessage( message, torleDexId, null );
    }

    /**
     * The account id is sent as the single entry of the array-style field "socialNetworks[]".
     * socialNetworkData and inReplyToId are left out when null.
     */
    public TorleDexResponse networkNewMessage( Message message, long torleDexId, String postToNetworkData ) {
   	HashMap<String,String> params = new HashMap<String,String>();
   	params.put( "message", message.text );
   	params.put( "socialNetworks[]", Long.toString( torleDexId ) );
   	if ( postToNetworkData != null ) {
            params.put( "socialNetworkData", postToNetworkData );
        }
   	if ( message.inReplyToStrId != null ) {
            params.put( "inReplyToId", message.inReplyToStrId );
        }
        // pending (scheduled) messages are sent later at their date
        if (message.type == Message.SCHEDULED && message.dateInMillis > 0) {
            // Applies only when the date is positive; a SCHEDULED message with dateInMillis 0 is
            // posted without sendLater.
            params.put( "sendLater", "1" );
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(message.dateInMillis);
            // The time is split in the device's default time zone. Example: 2:05 PM gives hour
            // "02" (12-hour, zero-padded), minute "05" and ampm "PM", upper-case because of %Tp;
            // the date is sent as year-month-day.
            params.put( "date", String.format( Locale.US, "%1$tY-%1$tm-%1$td", cal ) );
            params.put( "hour", String.format( Locale.US, "%1$tI", cal ) );
            params.put( "minute", String.format( Locale.US, "%1$tM", cal ) );
            params.put( "ampm", String.format( Locale.US, "%1$Tp", cal ) );
        }
   	TorleDexResponse response = post( "network/new-message", params );
   	return response;
    }

    /**
     * Lists the messages waiting to be sent for one linked account; the id is sent as
     * socialNetworkId.
     */
    public TorleDexResponse streamGetPendingMessages( long torleDexAccountId ) {
   	HashMap<String,String> params = new HashMap<String,String>();
   	params.put( "socialNetworkId", Long.toString( torleDexAccountId ) );
   	TorleDexResponse response = get( "stream/get-pending-messages", params );
   	return response;
    }

    /**
     * Parses like TwitterMessage.Status. type is set after super so that whatever the parent
     * assigned is replaced by SCHEDULED.
     */
    public static class PendingMessage extends TwitterMessage.Status {

        public PendingMessage() {
            type = SCHEDULED;
        }

        public PendingMessage(JSONObject jsonData) {
            super(jsonData);
            type = SCHEDULED;
        }
    }

    public TorleDexResponse networkDeletePendingMessage( String messageId )
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("messageId", messageId);
        return post("network/delete-pending-message", params);
    }

    /**
     * Links a new account of type TWITTER; the OAuth key and secret go in the fields auth1 and
     * auth2.
     */
    public TorleDexResponse twitterNewAccount( String userName, String oauthKey, String oauthSecret )
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "TWITTER");
        params.put("username", userName);
        params.put("auth1", oauthKey);
        params.put("auth2", oauthSecret);
        return post("network/new-social-network", params);
    }

    /**
     * Uses the same auth1/auth2 fields as twitterNewAccount but names an existing account by
     * twitterAccountId.
     */
    public TorleDexResponse twitterUpdateAuth( long torleDexAccountId, String oauthKey, String oauthSecret )
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("twitterAccountId", Long.toString(torleDexAccountId));
        params.put("auth1", oauthKey);
        params.put("auth2", oauthSecret);
        return post("twitter/update-twitter-auth", params);
    }
}
