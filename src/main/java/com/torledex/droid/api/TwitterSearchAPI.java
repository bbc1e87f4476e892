/*
 * Sends unauthenticated requests to the Twitter search server: search and trendsCurrent build a
 * command and parameters and go through the private get, which calls the Client variant without an
 * authenticator and returns a TwitterSearchResponse.
 */
package com.torledex.droid.api;

import com.torledex.droid.Globals;
import java.util.HashMap;
import java.util.Map;

public class TwitterSearchAPI extends Client {

	protected static final String TAG = "Twitter Search API";
	protected static final String DEFAULT_API_SERVER = Globals.server("http://search.twitter.com/");

	public class TwitterSearchResponse extends Response {
		public TwitterSearchResponse() {
			super();
		}
	}
	
	private TwitterSearchResponse get(String cmd, Map<String, String> params) {
		TwitterSearchResponse response = new TwitterSearchResponse();
		return (TwitterSearchResponse)super.get(DEFAULT_API_SERVER, cmd, params, response);
	}
	private TwitterSearchResponse get(String cmd, String p1, String v1) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		return get(cmd, params);
	}

	private TwitterSearchResponse get(String cmd, String p1, String v1, String p2, String v2) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(p1, v1);
		params.put(p2, v2);
		return get(cmd, params);
	}

	// 
	// TwitterSearch Calls
	//
	public TwitterSearchResponse search(String query, Map<String, String> params) {
		// The caller's map must be non-null; it is changed in place, and any q entry already in it
		// is replaced by the query.
		params.put("q", query);
		return get("search.json", params);
	}
	public TwitterSearchResponse trendsCurrent() {
		return get("trends/current.json", null);
	}

}
