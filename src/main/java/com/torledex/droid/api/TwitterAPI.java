/*
 * Wraps the Twitter REST endpoints on top of Client: each public call builds a command path and a
 * parameter map, hands them to the private get or post helpers, and returns the TwitterResponse
 * that Client fills in. The helpers choose the plain or HTTPS server, supply an empty map when
 * none is given, and pass along the single authenticator installed by setUserCredentials or
 * setOAuthAccessKeys, so one of those must run before any signed call. Every post also carries the
 * source parameter. TwitterResponse adds lazy parsing of the rate-limit headers, and
 * xauthAccessToken skips the helpers and posts straight to the OAuth server.
 */
package com.torledex.droid.api;

import android.util.Log;

import com.torledex.droid.Globals;

import java.util.HashMap;
import java.util.Map;

public class TwitterAPI extends Client {

	protected static final String OAUTH_CONSUMER_TOKEN = "YOUR_OAUTH_CONSUMER_TOKEN";
	protected static final String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
	protected static final String TAG = "Twitter API";
	/**
	 * Each base URL passes through Globals.server once, when the class loads, so every request
	 * below uses the value it returns rather than the literal written here.
	 */
	protected static final String DEFAULT_OAUTH_API_SERVER = Globals.server("https://api.twitter.com/oauth/");
	protected static final String DEFAULT_API_SERVER = Globals.server("http://api.twitter.com/1/");
	protected static final String DEFAULT_SECURE_API_SERVER = Globals.server("https://api.twitter.com/1/");
	
	public static final String SOURCE_PARAMETER = "torledex";
	
	/**
	 * Shared by every request and null until a setter runs; each setter replaces whatever the
	 * other installed, so the last call decides how requests are signed.
	 */
	protected Authenticator authenticator = null;
	
	public void setUserCredentials(String login, String password) {
		authenticator = new Client.BasicAuth(login, password);
	}

	public void setOAuthAccessKeys(String key, String secret) {
		authenticator = new Client.OAuth(TwitterAPI.OAUTH_CONSUMER_TOKEN, TwitterAPI.OAUTH_CONSUMER_SECRET, key, secret);
	}
		
	private TwitterResponse get(String cmd, Map<String, String> params) {
		String server = DEFAULT_API_SERVER;
		// The HTTPS server is used when the force_encryption preference is on or basic auth is in
		// use, so a login and password always go to the secure server constant; OAuth-signed
		// requests use plain HTTP unless the preference is set.
		if (Globals.preferences.getBoolean("force_encryption", false) || authenticator instanceof Client.BasicAuth) {
			server = DEFAULT_SECURE_API_SERVER;
		}
		// Client always receives a map, so endpoint methods may pass null when they have no
		// parameters.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		TwitterResponse response = new TwitterResponse();

		response = (TwitterResponse)super.get(server, cmd, params, response, authenticator);
		// Calling the rate-limit accessors here triggers header parsing. Example: a reset 900
		// seconds past now logs 15 min, and because the division truncates, 899 seconds logs 14;
		// with the headers absent the reset stays 0 and the minutes come out large and negative.
		if (Globals.debug) {
			Log.e(TAG, "Rate Limits: " + response.rateLimitRemaining() + "/" + response.rateLimitTotal() + " resets in " + ((response.rateLimitReset() - (System.currentTimeMillis()/1000)))/60 + " min");
		}
		return response;
	}
	private TwitterResponse post(String cmd, Map<String, String> params) {
		String server = DEFAULT_API_SERVER;
		if (Globals.preferences.getBoolean("force_encryption", false) || authenticator instanceof Client.BasicAuth) {
			server = DEFAULT_SECURE_API_SERVER;
		}
		if (params == null) {
			params = new HashMap<String, String>();
		}
		// Added to every post, including into a map the caller supplied, which therefore comes
		// back holding a source entry.
		params.put("source", SOURCE_PARAMETER);
		TwitterResponse response = new TwitterResponse();
		
		return (TwitterResponse)super.post(server, cmd, params, response, authenticator);
	}

	/**
	 * These overloads build a fresh map from one or two name/value pairs; if both names are equal
	 * the second value replaces the first.
	 */
	private TwitterResponse get(String cmd, String p1, String v1) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		return get(cmd, params);
	}

	private TwitterResponse get(String cmd, String p1, String v1, String p2, String v2) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		params.put(p2, v2);
		return get(cmd, params);
	}

	private TwitterResponse post(String cmd, String p1, String v1) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		return post(cmd, params);
	}

	private TwitterResponse post(String cmd, String p1, String v1, String p2, String v2) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		params.put(p2, v2);
		return post(cmd, params);
	}

	/**
	 * An inner, not static, class, so it is created from inside a TwitterAPI instance as the
	 * helpers do. The limit fields hold -1, -1 and 0 until the headers are read.
	 */
	public class TwitterResponse extends Response {
		int rateLimitRemaining = -1;
		int rateLimitTotal = -1;
		long rateLimitReset = 0;
		
		public TwitterResponse() {
			super();
		}
		
		public boolean isFailWhale() {
			return status() == 503;
		}		
		/**
		 * Reads the first value of each header in order; a missing header makes the index throw
		 * and a non-numeric value makes parsing throw, either of which ends the method, so fields
		 * already parsed keep their new values and the rest keep their defaults.
		 */
		void extractApiCallLimits() {
			try {
				rateLimitRemaining = Integer.parseInt(httpResponse.getHeaders("X-RateLimit-Remaining")[0].getValue()); 
				rateLimitTotal = Integer.parseInt(httpResponse.getHeaders("X-RateLimit-Limit")[0].getValue());
				// The get helper subtracts the current time in seconds from this, so it is read as
				// seconds since the epoch.
				rateLimitReset = Long.parseLong(httpResponse.getHeaders("X-RateLimit-Reset")[0].getValue());
			} catch (Exception e) {
				// missing or malformed headers: keep the defaults
			}
		}

		/**
		 * All three accessors retry extraction only while rateLimitRemaining is still -1, so once
		 * the remaining count has parsed, no further parsing happens for this response.
		 */
		public int rateLimitRemaining() {
			if (rateLimitRemaining == -1) extractApiCallLimits();
			return rateLimitRemaining;
		}

		public int rateLimitTotal() {
			if (rateLimitRemaining == -1) extractApiCallLimits();
			return rateLimitTotal;
		}
		
		public long rateLimitReset() {
			if (rateLimitRemaining == -1) extractApiCallLimits();
			return rateLimitReset;
		}
	}

	//
	// Twitter Calls
	//
	public TwitterResponse statusesUpdate(String statusBody) {
		return post("statuses/update.json", "status", statusBody);
	}

	public TwitterResponse statusesUpdate(String statusBody, String inReplyTo) {
		return post("statuses/update.json", "status", statusBody, "in_reply_to_status_id", inReplyTo);
	}

	/**
	 * The id is placed into the command path as given, without encoding.
	 */
	public TwitterResponse statusesShow(String id) {
		return get(String.format("statuses/show/%s.json", id), null);
	}

	public TwitterResponse statusesDestroy(String id) {
		return post(String.format("statuses/destroy/%s.json", id), null);
	}

	public TwitterResponse statusesRetweet(String id) {
		return post(String.format("statuses/retweet/%s.json", id), null);
	}
	
	public TwitterResponse favorites(Map<String, String> params) {
		return get("favorites.json", params);
	}

	public TwitterResponse favoritesCreate(String id) {
		return post(String.format("favorites/create/%s.json", id), null);
	}

	public TwitterResponse favoritesDestroy(String id) {
		return post(String.format("favorites/destroy/%s.json", id), null);
	}

	public TwitterResponse statusesHomeTimeline(Map<String, String> params) {
		return get("statuses/home_timeline.json", params);
	}

	public TwitterResponse statusesFriendsTimeline(Map<String, String> params) {
		return get("statuses/friends_timeline.json", params);
	}

	public TwitterResponse statusesUserTimeline(Map<String, String> params) {
		return get("statuses/user_timeline.json", params);
	}

	public TwitterResponse statusesMentions(Map<String, String> params) {
		return get("statuses/mentions.json", params);
	}

	/**
	 * The user id becomes part of the path, while the cursor is sent as a parameter.
	 */
	public TwitterResponse statusesFollowers(String userId, String cursor) {
		return get(String.format("statuses/followers/%s.json", userId), "cursor", cursor);
	}

	public TwitterResponse statusesFriends(String userId, String cursor) {
		return get(String.format("statuses/friends/%s.json", userId), "cursor", cursor);
	}

	public TwitterResponse directMessages(Map<String, String> params) {
		return get("direct_messages.json", params);
	}
	
	public TwitterResponse directMessagesSent(Map<String, String> params) {
		return get("direct_messages/sent.json", params);
	}

	public TwitterResponse directMessagesNew(String dmBody, String toScreenName) {
		return post("direct_messages/new.json", "text", dmBody, "screen_name", toScreenName);
	}

	public TwitterResponse directMessagesDestroy(String id) {

		return post("direct_messages/destroy.json", "id", id);
	}

	public TwitterResponse accountVerifyCredentials() {
		return get("account/verify_credentials.json", null);
	}

	public TwitterResponse accountRateLimitStatus() {
		return get("account/rate_limit_status.json", null);
	}

	public TwitterResponse usersShow(String screenName) {
		return get("users/show.json", "screen_name", screenName);
		
	}
	/**
	 * Numeric ids are sent as the id parameter and screen names as screen_name; both overloads hit
	 * the same endpoint, a pattern the friendship and block calls repeat.
	 */
	public TwitterResponse usersShow(long userId) {
		return get("users/show.json", "id", String.valueOf(userId));
	}

	public TwitterResponse showFriendship(String sourceScreenName, String targetScreenName) {
		return get("friendships/show.json", "source_screen_name", sourceScreenName, "target_screen_name", targetScreenName);
	}

	public TwitterResponse createFriendship(String screenName) {
		return post("friendships/create.json", "screen_name", screenName);
	}

	public TwitterResponse createFriendship(long userId) {
		return post("friendships/create.json", "id", String.valueOf(userId));
	}
	
	public TwitterResponse destroyFriendship(String screenName) {
		return post("friendships/destroy.json", "screen_name", screenName);
	}

	public TwitterResponse destroyFriendship(long userId) {
		return post("friendships/destroy.json", "id", String.valueOf(userId));
	}

	public TwitterResponse createBlock(String screenName) {
		return post("blocks/create.json", "screen_name", screenName);
	}

	public TwitterResponse createBlock(long userId) {
		return post("blocks/create.json", "id", String.valueOf(userId));
	}

	public TwitterResponse destroyBlock(String screenName) {
		return post("blocks/destroy.json", "screen_name", screenName);
	}

	public TwitterResponse destroyBlock(long userId) {
		return post("blocks/destroy.json", "id", String.valueOf(userId));
	}

	public TwitterResponse listsForUser(String username) {
		// The user name forms the first path segment, so the list calls are addressed by user.
		return get(String.format("%s/lists.json", username), null);
	}
	
	public TwitterResponse listsSubscriptionsForUser(String username) {
		return get(String.format("%s/lists/subscriptions.json", username), null);
	}
	
	public TwitterResponse listStatuses(String username, String slug, Map<String, String> params) {
		return get(String.format("%s/lists/%s/statuses.json", username, slug), params);
	}

	public TwitterResponse savedSearches() {
		return get("saved_searches.json", null);
	}
	
	public TwitterResponse showSavedSearch(Long id) {
		return get(String.format("saved_searches/show/%s.json", id), null);
	}
	
	public TwitterResponse createSavedSearch(String query) {
		return post("saved_searches/create.json", "query", query);
	}
	
	public TwitterResponse destroySavedSearch(Long id) {
		return post(String.format("saved_searches/destroy/%s.json", id), null);
	}
	
	/**
	 * Sends the username and password as xAuth parameters in client_auth mode to the access_token
	 * command on the HTTPS OAuth server, whatever the encryption preference and without the source
	 * parameter, signed by whichever authenticator is currently set.
	 */
	public TwitterResponse xauthAccessToken(String username, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("x_auth_username", username);
		params.put("x_auth_password", password);
		params.put("x_auth_mode", "client_auth");
		TwitterResponse response = new TwitterResponse();

		return (TwitterResponse)super.post(DEFAULT_OAUTH_API_SERVER, "access_token", params, response, this.authenticator);
	}

}
