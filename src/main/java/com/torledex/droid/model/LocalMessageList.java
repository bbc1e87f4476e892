/*
 * Base for message lists that are filled locally and never fetched. The three retrieve methods
 * return 0 without making any call, labels use the account's short name, and any JSON handed in is
 * parsed as a TwitterMessage.Status. SimpleMessageList shows a title given by the caller and has
 * no id. OutboxMessageList is built with no account and also has no id.
 */
package com.torledex.droid.model;

import com.torledex.droid.Globals;
import com.torledex.droid.lite.R;

import org.json.JSONObject;

public abstract class LocalMessageList extends MessageList {
	
	//
	// access
	//
	
	public String subTitle() {
		return account.shortName();
	}
	
	public String iconUrl() {
		return account.iconUrl();
	}
	
	public String describeOne() {
		// Uses shortName, where the Facebook list uses name, for the "@" label.
		return Globals.getString(R.string.msg_message_for, "@"+account.shortName());
	}
	
	public String describeMany() {
		return Globals.getString(R.string.msg_messages_for, "@"+account.shortName());
	}
	
	public Message processOneMessage(JSONObject jsonObject) {
		return new TwitterMessage.Status(jsonObject);
	}
	
	//
	// lifecycle
	//
	
	public LocalMessageList(Account account) {
		super(account);
	}

	//
	// retrieve
	//
	
	public int retrieveAndMergeNewer() {
		// 0 rather than -1, so callers read "nothing new" and never a failed request.
		return 0;
	}

	public int retrieveAndMergeOlder() {
		return 0;
	}
	
	public int retrieveAndMergeGap(int index) {
		return 0;
	}
	
	//
	// generic subclasses
	//
	
	public static class SimpleMessageList extends LocalMessageList {

		String title;
		
		public String title() { return title; }
		
		public MessageList clone() { return cloneInfoTo(new SimpleMessageList(account,title)); }
		
		/**
		 * No fixed id; two simple lists with different titles still both return null.
		 */
		public String generateIdstr() { return null; }
		
		public SimpleMessageList(Account account, String title) {
			super(account);
			this.title = title;
		}
		
	}
	
	//
	// misc subclasses
	//
	
	public static class OutboxMessageList extends LocalMessageList {
		
		public String title() { return Globals.getString(R.string.title_outbox_stream); }
		
		public MessageList clone() { return cloneInfoTo(new OutboxMessageList()); }
		
		public String generateIdstr() { return null; }
		
		public OutboxMessageList() {
			// Passes a null account, which clone repeats by calling this same no-argument
			// constructor.
			super(null);
		}
		
	}
	
}
