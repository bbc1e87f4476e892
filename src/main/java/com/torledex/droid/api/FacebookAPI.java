/*
 * Calls the Facebook Graph API over HTTPS on top of Client. Each public method turns its arguments
 * into a Graph path such as "<id>/<connection>", plus form or query parameters, and sends it
 * through the private get/post helpers. The helpers use the authenticator currently set and return
 * a FacebookResponse. setUserCredentials or setOAuth2AccessKeys must be called first for requests
 * to be authenticated; until then authenticator is null and requests go unsigned. Each call to
 * either setter replaces the previous authenticator.
 */
package com.torledex.droid.api;

import com.torledex.droid.Globals;
import java.util.HashMap;
import java.util.Map;

public class FacebookAPI extends Client {
	protected static final String TAG = "Facebook API";

    /**
     * Paths are appended directly after these bases, with no separator added.
     */
    protected static final String DEFAULT_SECURE_API_SERVER = Globals.server("https://graph.facebook.com/");
    protected static final String UNSECURE_API_SERVER = Globals.server("http://graph.facebook.com/");

    /**
     * Sent as query parameters by convertSessionToOauth and passed to OAuth2, whose shown methods
     * use only the access token.
     */
    protected static final String CLIENT_ID = "YOUR_FACEBOOK_CLIENT_ID";
    protected static final String CLIENT_SECRET = "YOUR_FACEBOOK_CLIENT_SECRET";

    /**
     * Read on every request, so a change takes effect from the next call.
     */
    protected Authenticator authenticator = null;

    public FacebookAPI() {
        super();
    }

    // Credentials are a login/password pair (Basic Auth).
	public void setUserCredentials(String login, String password) {
		// Replaces any OAuth2 authenticator set earlier.
		authenticator = new BasicAuth(login, password);
	}

    public void setOAuth2AccessKeys(String theOAuthAccessToken) {
        // Replaces any BasicAuth authenticator set earlier; the token is appended to each request
        // URI as access_token.
        authenticator = new OAuth2(CLIENT_ID, CLIENT_SECRET, theOAuthAccessToken);
    }

    public static String getClientId() {
        return CLIENT_ID;
    }

    /**
     * Returns a new array on each call, so callers may change it freely.
     */
    public static String[] getRequiredPermissions() {
        String []defaultPermissions = {
            "publish_stream", "read_stream", "offline_access"
        };
        return defaultPermissions;
    }

    public static String unsecureUrlFor(String baseId, String connection) {
        // Only formats a URL and sends nothing; for example ("me", "picture") gives
        // UNSECURE_API_SERVER + "me/picture".
        return String.format("%s%s/%s", UNSECURE_API_SERVER, baseId, connection);
    }

	//////////////////////////////////////////////////////////////
    //
	// GET
	//
	//////////////////////////////////////////////////////////////

    private FacebookResponse get(String path, Map<String, String> parameters) {
        // A null map becomes an empty one, so only the authenticator can add to the URL.
        final Map<String, String> map = (parameters == null) ? new HashMap<String, String>() : parameters;
        final FacebookResponse facebookResponse = new FacebookResponse();
		// The cast holds because request returns the same Response object it was given.
		return (FacebookResponse)super.get(DEFAULT_SECURE_API_SERVER, path, map, facebookResponse, authenticator);
	}

	private FacebookResponse post(String path, Map<String, String> parameters) {
        final Map<String, String> map = (parameters == null) ? new HashMap<String, String>() : parameters;
        final FacebookResponse facebookResponse = new FacebookResponse();
		return (FacebookResponse)super.post(DEFAULT_SECURE_API_SERVER, path, map, facebookResponse, authenticator);
	}

	/**
	 * Convenience overloads that wrap one or two name/value pairs in a new map.
	 */
	private FacebookResponse get(String path, String name0, String value0) {
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(name0, value0);
		return get(path, parameters);
	}

	private FacebookResponse get(String path, String name0, String value0, String name1, String value1) {
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(name0, value0);
        parameters.put(name1, value1);
		return get(path, parameters);
	}

	private FacebookResponse post(String path, String name0, String value0) {
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(name0, value0);
		return post(path, parameters);
	}

	private FacebookResponse post(String path, String name0, String value0, String name1, String value1) {
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(name0, value0);
        parameters.put(name1, value1);
		return post(path, parameters);
	}

    //////////////////////////////////////////////////////////////
	//
	// Objects
	//
	//////////////////////////////////////////////////////////////

    public FacebookResponse getObject(long oid) {
        return getObject(oid, null);
    }

    public FacebookResponse getObject(String name) {
        return getObject(name, null);
    }

    public FacebookResponse getObject(long oid, HashMap<String, String> otherParams) {
        // Example: oid 12345 gives the path "12345".
        return get(String.format("%d", oid), otherParams);
    }

    public FacebookResponse getObject(String name, HashMap<String, String> otherParams) {
        return get(String.format("%s", name), otherParams);
    }

	//////////////////////////////////////////////////////////////
	//
	// Connections
	//
	//////////////////////////////////////////////////////////////

    public FacebookResponse getConnection(long oid, String connectionType) {
        return getConnection(oid, connectionType, null);
    }

    public FacebookResponse getConnection(String name, String connectionType) {
        return getConnection(name, connectionType, null);
    }

    public FacebookResponse getConnection(long oid, String connectionType, HashMap<String, String> otherParams) {
        // Example: (42, "feed") gives the path "42/feed" under DEFAULT_SECURE_API_SERVER.
        return get(String.format("%d/%s", oid, connectionType), otherParams);
    }

    public FacebookResponse getConnection(String name, String connectionType, HashMap<String, String> otherParams) {
        return get(String.format("%s/%s", name, connectionType), otherParams);
    }

	//////////////////////////////////////////////////////////////
	//
	// Sessions & Tokens
	//
	//////////////////////////////////////////////////////////////

	public FacebookResponse convertSessionToOauth(String sessionsKey) {
		// Sent as a GET query, so the client id and secret appear in the URL; request logs only
		// the URL without the query.
		Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("client_id", CLIENT_ID);
        parameters.put("client_secret", CLIENT_SECRET);
        parameters.put("sessions", sessionsKey);
		return get("oauth/exchange_sessions", parameters);
	}
	
	//////////////////////////////////////////////////////////////
	//
	// User
	//
	//////////////////////////////////////////////////////////////

    public FacebookResponse getSelf() {
        // "me" addresses the user the access token or credentials belong to.
        return getObject("me");
    }

    public FacebookResponse getSelfPicture() {
        return getConnection("me", "picture");
    }

	//////////////////////////////////////////////////////////////
	//
	// Statuses
	//
	//////////////////////////////////////////////////////////////

	public FacebookResponse getHomeFeed() {
		return getHomeFeed(null);
	}

	public FacebookResponse getHomeFeed(HashMap<String, String> otherParams) {
		return getConnection("me", "home", otherParams);
    }

	public FacebookResponse postStatus(String aStatus) {
		// Posts the form field message=aStatus to the current user's feed.
		return post("me/feed", "message", aStatus);
    }

	public FacebookResponse postStatus(String aStatus, String link) {
		return post("me/feed", "message", aStatus, "link", link);
    }

    public FacebookResponse postComment(String fbid, String aStatus) {
        return post(String.format("%s/comments", fbid), "message", aStatus);
    }

    public FacebookResponse postLike(String fbid) {
        // A null map becomes an empty one, so this POST carries no body.
        return post(String.format("%s/likes", fbid), null);
    }

    /**
     * Inner class, so each instance belongs to the FacebookAPI that created it and reads its body
     * through that instance's shared buffer.
     */
    public class FacebookResponse extends Response {
        public FacebookResponse() {
            super();
        }
    }
}
