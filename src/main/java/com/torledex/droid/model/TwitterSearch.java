/*
 * Holds one saved search of a Twitter account, built from a JSON object, and turns it into a
 * message list that runs its query. listOfSearches converts a JSON array of such objects into a
 * list; a null array gives an empty list and non-object entries are skipped.
 */
package com.torledex.droid.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterSearch implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Hoot TwitterSearch";

	public TwitterAccount account = null;
	
	public long id;
	public String name;
	public String query;
	
	public TwitterSearch(TwitterAccount account, JSONObject json) {
		this.account = account;
		
		// Missing keys fall back to defaults: id becomes -1, and name and query come from
		// optString.
		this.id = json.optLong("id", -1);
		this.name = json.optString("name");
		this.query = json.optString("query");
	}
	
	public static List<TwitterSearch> listOfSearches(TwitterAccount account, JSONArray jSearches) {
		JSONObject json;
		TwitterSearch search;
		List<TwitterSearch> listOfSearches = new ArrayList<TwitterSearch>();

		if (jSearches != null) {
			for (int i = 0; i < jSearches.length(); ++i) {
				json = jSearches.optJSONObject(i);
				if (json != null) {
					search = new TwitterSearch(account, json);
					listOfSearches.add(search);
				}
			}
		}
		
		return listOfSearches;
	}
	
	public MessageList messageList() {
		// A new list is built on each call from query and name only; the account field is not
		// passed on.
		return new TwitterSearchMessageList(query, name);
	}
}
