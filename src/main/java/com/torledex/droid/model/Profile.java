/*
 * Holds a user's profile, built with -1 "unknown" defaults, from a message's author fields, or
 * from a JSON user object. Related data is cached in transient soft references, which are not
 * serialized and may be cleared by the garbage collector, so accessors can return null or a fresh
 * empty list. Following and followers are paged: loadMore* reads ProfileList.nextCursor, fetches
 * one page through the account's API, appends the parsed profiles and stores the next cursor.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.util.Helper;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile implements Serializable {
	
	private static final long serialVersionUID = 1l;
	private static final String TAG = "Hoot Profile";
	
	public String userId;
	public String screenName;
	public String fullName;
	public String profileImageUrl;
	public String description;
	public String url;
	public String location;
	public String timezone;
	public String utcOffset;
	
	public int followersCount;
	public int followingCount;
	public int statusesCount;
	public int favoritesCount;
	/**
	 * Tri-state ints: -1 unknown, otherwise 0 or 1 as set from JSON.
	 */
	public int isProtected;
	public int isVerified;
	
	public int isFollowing;
	public int isFollowed;
	public int isNotificating;
	
	public HashMap<String, Boolean> followingAccount = null;
	public HashMap<String, Boolean> accountFollows = null;
	public HashMap<String, Boolean> accountBlocks = null;
	
	/**
	 * Null after deserialization or reset, and empty whenever the garbage collector reclaims the
	 * referent.
	 */
	transient SoftReference<List<TwitterList>> twitterLists = null;
	transient SoftReference<ProfileList> following = null;
	transient SoftReference<ProfileList> followers = null;
	
	public Profile() {
		userId = null;
		screenName = null;
		fullName = null;
		profileImageUrl = null;
		description = null;
		url = null;
		location = null;
		timezone = null;
		utcOffset = null;
		followersCount = -1;
		followingCount = -1;
		statusesCount = -1;
		favoritesCount = -1;
		isProtected = -1;
		isVerified = -1;
		isFollowing = -1;
		isFollowed = -1;
		isNotificating = -1;
	}
	
	/**
	 * Copies only the four author fields; the counts and flags keep Java defaults of 0 rather than
	 * the -1 the no-arg constructor uses.
	 */
	public Profile(Message msg) {
		this.userId = msg.userId;
        this.screenName = msg.screenName;
        this.fullName = msg.fullName;
        this.profileImageUrl = msg.profileImageUrl;
        
        return;
	}
	
	/**
	 * Missing keys give "" from optString and -1 or false from the other getters. The nullable
	 * text fields check isNull first because optString turns a JSON null into the string "null";
	 * present values are then XML-unescaped.
	 */
	public Profile(JSONObject e) {
		this.userId = e.optString("id");
	    this.screenName = e.optString("screen_name");
	
	    if (e.isNull("name"))
	    	this.fullName = null;
	    else
	    	this.fullName = Helper.unescapeXML(e.optString("name"));
	    
	    this.profileImageUrl = e.optString("profile_image_url");
	    
	    if (e.isNull("description"))
	    	this.description = null;
	    else
	    	this.description = Helper.unescapeXML(e.optString("description"));
	    
	    if (e.isNull("url"))
	    	this.url = null;
	    else
	    	this.url = Helper.unescapeXML(e.optString("url"));
	    
	    if (e.isNull("location"))
	    	this.location = null;
	    else
	    	this.location = Helper.unescapeXML(e.optString("location"));
	    
	    if (e.isNull("time_zone"))
	    	this.timezone = null;
	    else
	    	this.timezone = Helper.unescapeXML(e.optString("time_zone"));
	    
	    // utc_offset is copied as its string form without unescaping.
	    if (e.isNull("utc_offset"))
	    	this.utcOffset = null;
	    else
	    	this.utcOffset = e.optString("utc_offset");
	    
	    this.followersCount = e.optInt("followers_count", -1);
	    this.followingCount = e.optInt("friends_count", -1);
	    this.statusesCount = e.optInt("statuses_count", -1);
	    this.favoritesCount = e.optInt("favourites_count", -1);
	    // Booleans become 1 or 0, so a missing key reads as 0 rather than -1.
	    this.isProtected = (e.optBoolean("protected", false) ? 1 : 0);
	    this.isVerified = (e.optBoolean("verified", false) ? 1 : 0);
	    
	    if(e.optString("url") == null){
	    	Log.d(TAG,"URL JSON NULL!!!");
	    }
	    
	    if(this.url == null){
	    	Log.d(TAG,"URL: NULL!!! - " + e.optString("url"));
	    } else {
	    	Log.d(TAG,"URL: " + this.url + " - " + e.optString("url"));
	    }
	}
	
    /**
     * Null if lists were never loaded, were reset, or were reclaimed by the garbage collector.
     */
    public List<TwitterList> twitterLists() {
    	return (twitterLists != null ? twitterLists.get() : null);
    }
    
    public void resetLists() {
    	twitterLists = null;
    }
    
    /**
     * Concatenates the user's own lists and then the lists they subscribe to into one new list; a
     * failed or non-JSON response adds nothing, and the method returns true regardless.
     */
    public boolean loadTwitterLists(TwitterAccount account) {
    	List<TwitterList> l = new ArrayList<TwitterList>();
    	
    	TwitterAPI.TwitterResponse response = account.twitterAPI().listsForUser(this.screenName);
    	if (response != null && response.isOk()) {
    		JSONObject object = response.asJSONObject();
    		if(object != null) {
    			JSONArray lists = object.optJSONArray("lists");
    			TwitterList.appendListOfLists(account, l, lists);
    		}
    	}
    	
    	response = account.twitterAPI().listsSubscriptionsForUser(this.screenName);
    	if (response != null && response.isOk()) {
    		JSONObject object = response.asJSONObject();
    		if(object != null) {
    			JSONArray lists = object.optJSONArray("lists");
    			TwitterList.appendListOfLists(account, l, lists);
    		}
    	}
    	
    	// Replaces any earlier cache; the result is read back through twitterLists().
    	twitterLists = new SoftReference<List<TwitterList>>(l);
    	
    	return(true);
    }
    
    /**
     * Only returns the cached list or a new empty one with cursor "-1"; no request is made, so
     * loadMoreFollowing is what fills it.
     */
    public ProfileList following(TwitterAccount account) {
    	ProfileList l;
    	
    	if (following != null && following.get() != null) {
    		l = following.get();
    	} else {
    		l = new ProfileList();
    		following = new SoftReference<ProfileList>(l);
    	}
    	
    	return(l);
    }
    
    public ProfileList followers(TwitterAccount account) {
    	ProfileList l;
    	
    	if (followers != null && followers.get() != null) {
    		l = followers.get();
    	} else {
    		l = new ProfileList();
    		followers = new SoftReference<ProfileList>(l);
    	}
    	
    	return(l);
    }
    
    /**
     * Inner list of profiles carrying the paging cursor: "-1" before the first page, "0" after the
     * last, and null while a request is in flight or after it failed. A fresh list has loaded()
     * false and canLoadMore() true, and after the final page both flip.
     */
    public class ProfileList extends ArrayList<Profile> {
    	private static final long serialVersionUID = 1l;
    	
    	String nextCursor = "-1";
    	
    	public boolean loaded() {
    		return(nextCursor != null && !nextCursor.equals("-1"));
    	}
    	
    	public boolean canLoadMore() {
    		return(nextCursor != null && !nextCursor.equals("0"));
    	}
    }
    
    /**
     * Fetches the next page only while canLoadMore would be true, appending profiles in response
     * order to the cached list.
     */
    public ProfileList loadMoreFollowing(TwitterAccount account) {
    	ProfileList l;
    	
    	if (following != null && following.get() != null) {
    		l = following.get();
    	} else {
    		l = new ProfileList();
    		following = new SoftReference<ProfileList>(l);
    	}
    	
    	if (l.nextCursor != null && !l.nextCursor.equals("0")) {
    		TwitterAPI.TwitterResponse response = account.twitterAPI().statusesFriends(this.screenName, l.nextCursor);
    		// Cleared before parsing, so a failed request or a body without a JSON object leaves
    		// it null, and both loaded() and canLoadMore() then report false.
    		l.nextCursor = null;
    		if (response != null && response.isOk()) {
    			Log.d(TAG, "response OK");
    			JSONObject object = response.asJSONObject();
    			if(object != null) {
    				JSONArray users = object.optJSONArray("users");
    				if (users != null) {
    					for (int i=0; i<users.length(); i++) {
    						JSONObject userObject = users.optJSONObject(i);
    						if (userObject != null) {
    							Log.d(TAG, "-- " + userObject.optString("screen_name"));
    							
    							Profile p = new Profile(userObject);
								l.add(p);
    						}
        				}
    				}
    				
    				// A missing next_cursor_str defaults to "0", which ends paging.
    				l.nextCursor = object.optString("next_cursor_str", "0");
    			}
    		}
    	}
    	
    	return(l);
    }
    
    /**
     * Same paging as loadMoreFollowing, using the followers endpoint and cache.
     */
    public ProfileList loadMoreFollowers(TwitterAccount account) {
    	ProfileList l;
    	
    	if (followers != null && followers.get() != null) {
    		l = followers.get();
    	} else {
    		l = new ProfileList();
    		followers = new SoftReference<ProfileList>(l);
    	}
    	
    	if (l.nextCursor != null && !l.nextCursor.equals("0")) {
    		TwitterAPI.TwitterResponse response = account.twitterAPI().statusesFollowers(this.screenName, l.nextCursor);
    		l.nextCursor = null;
    		if (response != null && response.isOk()) {
    			Log.d(TAG, "response OK");
    			JSONObject object = response.asJSONObject();
    			if(object != null) {
    				JSONArray users = object.optJSONArray("users");
    				if (users != null) {
    					for (int i=0; i<users.length(); i++) {
    						JSONObject userObject = users.optJSONObject(i);
    						if (userObject != null) {
    							Log.d(TAG, "-- " + userObject.optString("screen_name"));
    							
    							Profile p = new Profile(userObject);
								l.add(p);
    						}
        				}
    				}
    				
    				l.nextCursor = object.optString("next_cursor_str", "0");
    			}
    		}
    	}
    	
    	return(l);
    }
	
}
