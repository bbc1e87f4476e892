/*
 * Wraps one Twitter list, read from a JSON object, together with the account that loaded it.
 * appendListOfLists turns each object in a JSON array into an instance and adds it to the caller's
 * list. TwitterAccount.loadTwitterLists calls it for both owned and subscribed lists. messageList
 * later opens the list's statuses by owner screen name and slug, so both must have been read from
 * the JSON.
 */
package com.torledex.droid.model;

import com.torledex.droid.util.Helper;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterList implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Hoot TwitterList";
	
	public TwitterAccount account = null; 
	
	
	public long id;
	public String name;
	public String fullName;
	public String slug;
	public String description;
	public int memberCount;
	public int subscriberCount;
	
	public int isPrivate;
	
	public long ownerId;
	public String ownerScreenName, ownerFullName, ownerProfileImageUrl;
	
	
	public TwitterList(TwitterAccount account, JSONObject json) {
		this.account = account;
		this.id = json.optLong("id", -1);
		this.name = json.optString("name");
		this.fullName = json.optString("full_name");
		this.slug = json.optString("slug");
		this.description = json.optString("description");
		
		// Missing counts become -1, so -1 means unknown rather than an empty list.
		this.memberCount = json.optInt("member_count", -1);
		this.subscriberCount = json.optInt("subscriber_count", -1);
		
		// A missing "mode" counts as private. Only an explicit other value, such as "public",
		// stores 0.
		if ( json.optString("mode", "private").equals("private")) {
			this.isPrivate = 1;
		} else {
			this.isPrivate = 0;
		}
		
		// Without a "user" object the owner fields keep their defaults: ownerId 0 and null
		// strings. isFrom then returns false, and messageList passes a null owner name.
		if ( json.has("user")) {
			JSONObject user = json.optJSONObject("user");
			this.ownerId = user.optLong("id", -1);
			this.ownerScreenName = user.optString("screen_name");
			this.ownerFullName = Helper.unescapeXML(user.optString("name"));
			this.ownerProfileImageUrl = user.optString("profile_image_url");
		}
	}
	
	/**
	 * Appends a list of lists, in the form of a JSONArray, to a list of 
	 * TwitterList instances, for a particular account. 
	 * @param account
	 * @param listOfLists
	 * @param jsonLists
	 * @return the given listOfLists
	 */
	public static List<TwitterList> appendListOfLists(TwitterAccount account, 
			List<TwitterList> listOfLists, JSONArray jsonLists) {
		// A null array adds nothing and returns the list unchanged. Array entries that are not
		// JSON objects are skipped.
		if ( jsonLists != null ) {
			JSONObject json;
			for (int i = 0; i < jsonLists.length(); i++) {
				json = jsonLists.optJSONObject(i);
				if ( json != null ) {
					TwitterList list = new TwitterList(account, json);						
					listOfLists.add(list);
				}
			}
			return listOfLists;
		}
	
		return listOfLists;
	}
	
	public boolean isPrivate() { return this.isPrivate == 1; }
	public boolean isFrom(TwitterAccount account) {
		return account != null 
			&& account.screenName != null 
			&& account.screenName.equals(ownerScreenName);
	}

	public MessageList messageList() {
		return new TwitterMessageList.TwitterListStatusesList(account, this.ownerScreenName, this.slug);
	}
}
