/*
 * Keeps a Facebook-backed message list in step with the network. Subclasses supply callAPI; each
 * retrieve method builds a parameter map, calls it, takes the "data" array from the JSON object
 * response, turns it into messages with jsonArrayToMessageList and hands them to the inherited
 * merge methods. Newer fetches send no paging parameter. Older and gap fetches page backwards with
 * an "until" ISO time set one minute past a known message's time. FacebookHomeList binds callAPI
 * to the account's home feed, and FacebookOutboxList is a local list that makes no network
 * requests.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.api.FacebookAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.util.Helper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FacebookMessageList extends MessageList {
	
	//
	// protocol methods
	//
	
	public static String pageSizeParameterName() { return "count"; }
	
	//
	// access
	//
	
	public FacebookAccount facebookAccount() { return (FacebookAccount)account; }
	
	public String subTitle() {
		return account.shortName() + " [f]";
	}
	
	public String describeOne() {
		return Globals.getString(R.string.msg_message_for, "@"+account.name());
	}
	
	public String describeMany() {
		return Globals.getString(R.string.msg_messages_for, "@"+account.name());
	}
	
	public String iconUrl() {
		return account.iconUrl();
	}
	
	//
	// lifecycle
	//
	
	public FacebookMessageList(FacebookAccount account) {
		super(account);
	}

	/**
	 * Subclasses pick the endpoint; paramMap is empty for newer fetches and holds "until" for
	 * older and gap fetches.
	 */
	public abstract FacebookAPI.FacebookResponse callAPI(HashMap<String,String> paramMap);
	
	//
	// retrieve
	//
	
	public boolean canBeTrimmed() { return true; } 

	public boolean canBeRefreshed() { return true; } 

	/**
	 * Every item in a Facebook page is parsed as a FacebookMessage.Status, whatever the endpoint.
	 */
	public Message processOneMessage(JSONObject jsonObject) {
		return new FacebookMessage.Status(jsonObject);
	}
	
	/**
	 * Returns -1 when the request fails, otherwise the count from mergeNewerMessages. A failure
	 * stamps lastRequestForTop here; mergeNewerMessages stamps a success.
	 */
	public int retrieveAndMergeNewer() {
		// -1 marks a failed request, so callers can tell it apart from a successful fetch that
		// merged 0 messages.
		int count = -1;
		HashMap<String,String> paramMap = new HashMap<String,String>();
		FacebookAPI.FacebookResponse response = callAPI(paramMap);
		if (response.isOk()) {
			JSONArray json = response.asJSONArray();
			// The payload is the "data" array inside the top-level object; optJSONArray gives null
			// when that key is absent.
			json = response.asJSONObject().optJSONArray("data");
			List<Message> newMessages = this.jsonArrayToMessageList(json);
			count = mergeNewerMessages(newMessages);
		} else {
			status.lastRequestForTop = System.currentTimeMillis();
		}
		return count;
	}

	/**
	 * Works like retrieveAndMergeNewer: -1 on failure with lastRequestForBottom stamped, otherwise
	 * the count from mergeOlderMessages.
	 */
	public int retrieveAndMergeOlder() {
		int count = -1;
		HashMap<String,String> paramMap = new HashMap<String,String>();
		// The oldest timestamp plus 60000 ms, so messages in the oldest message's minute come back
		// again; an oldest message at 12:00:30 gives until 12:01:30.
		paramMap.put("until", Helper.millisToIso(this.oldestMessageTimestamp()+60000L));
		FacebookAPI.FacebookResponse response = callAPI(paramMap);
		if (response.isOk()) {
			JSONArray json = response.asJSONArray();
			json = response.asJSONObject().optJSONArray("data");
			List<Message> newMessages = this.jsonArrayToMessageList(json);
			count = mergeOlderMessages(newMessages);
		} else {
			status.lastRequestForBottom = System.currentTimeMillis();
		}
		return count;
	}
	
	/**
	 * Fills the gap notice at gapIndex by paging backwards from its newer neighbour, inserting
	 * each page at the gap. Returns the total inserted, or 0 when the index is not a gap or the
	 * first request fails.
	 */
	public int retrieveAndMergeGap(int gapIndex) {
		if(Globals.debug) Log.d("Hoot MessageList","MessageList.retrieveAndMergeGap");
		int count = 0;

		// A gap needs a neighbour on both sides, so only indexes 1 to size-2 qualify; with 5
		// messages that is 1 to 3.
		if (gapIndex < 1 || gapIndex > messages.size() - 2) {
			return count; // not a gap
		}

		Message gap = messages.get(gapIndex);
		Message newerMessage = messages.get(gapIndex-1);
		Message olderMessage = messages.get(gapIndex+1);
		if (!gap.isInternal() || !gap.isGapNotice()) {
			return count; // not a gap
		} else {
			if(Globals.debug) Log.d("Hoot MessageList","is gap between " + newerMessage.text + " and " + olderMessage.text);
		}

		int currentIndex = gapIndex;
		int pageSize = 0;
		int page = 1;
		HashMap<String,String> paramMap = new HashMap<String,String>();
		// The first page starts one minute past the newer neighbour, so the newest fetched
		// messages overlap what the list already holds.
		paramMap.put("until", Helper.millisToIso(newerMessage.dateInMillis+60000L));
		while (true) {
			FacebookAPI.FacebookResponse response = callAPI(paramMap);

			if (!response.isOk()) {
				break;
			}

			JSONArray json = response.asJSONArray();

			if (!response.isOk()) {
				break;
			}

			json = response.asJSONObject().optJSONArray("data");
			List<Message> newMessages = this.jsonArrayToMessageList(json);
			pageSize = newMessages.size();
			// mergeGapMessages receives the page and the current insert position and reports how
			// many messages it actually inserted.
			int insertCount = mergeGapMessages(newMessages, currentIndex);
			if (insertCount > 0) {
				Log.d("Hoot MessageList","closing the gap retrieved "+pageSize+" inserted "+insertCount);
				// Moves the insert point past the new rows, and the next page starts one minute
				// after the last inserted message at currentIndex-1.
				currentIndex += insertCount;
				paramMap.put("until", Helper.millisToIso(messages.get(currentIndex-1).dateInMillis+60000L));
				count += insertCount;
				// Paging goes on only when at least pageSize-1 messages went in. With 25
				// retrieved, 24 inserts fetch another page and 23 stop. One missing insert is
				// allowed because the one-minute overlap in "until" can return a message already
				// held.
				if (insertCount < pageSize - 1) {
					break;
				}
			} else {
				// Nothing inserted, which includes an empty page, ends the loop.
				break;
			}

			++page;
		}

		return count;
	}
	
	//
	// generic subclasses
	//
	public static class FacebookHomeList extends FacebookMessageList {
		
		public FacebookAPI.FacebookResponse callAPI(HashMap<String,String> paramMap) { return facebookAccount().facebookAPI().getHomeFeed(paramMap); }

		public String title() { return Globals.getString(R.string.list_fb_home_feed); }
		
		public MessageList clone() { return cloneInfoTo(new FacebookHomeList(facebookAccount())); }
		
		/**
		 * Gives a stable id of the account id plus "-home".
		 */
		public String generateIdstr() { return account.idstr()+"-"+"home"; }
		
		public FacebookHomeList(FacebookAccount account) {
			super(account);
		}
		
	}
	
	//
	// misc subclasses
	//
	
	public static class FacebookOutboxList extends LocalMessageList {
		
		public String title() { return Globals.getString(R.string.list_outbox); }
		
		public MessageList clone() { return cloneInfoTo(new FacebookOutboxList(account)); }
		
		/**
		 * Same pattern as the home list, with "-outbox" appended to the account id.
		 */
		public String generateIdstr() { return account.idstr()+"-"+"outbox"; }
		
		public FacebookOutboxList(Account account) {
			super(account);
		}
		
	}
	
}
