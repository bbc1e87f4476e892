/*
 * Maps Twitter JSON into three Message subclasses: a timeline status, a search result and a direct
 * message. Each subclass sets its own type in its no-arg constructor, while the shared base
 * constructor tags every instance with the TWITTER network value. The JSON constructors call
 * this() first, so both tags are set before the fields are filled. Status and Direct also
 * implement delete, which requires a TwitterAccount and sends the matching destroy request through
 * its TwitterAPI.
 */
package com.torledex.droid.model;

import com.torledex.droid.util.Helper;

import java.util.Calendar;

import org.json.JSONObject;

public class TwitterMessage extends Message {
	
	/** All Twitter messages are seen and processed the same way */
	protected static final int TWITTER = 0x7317;
	
	protected TwitterMessage() {
		super();
		this.network = TWITTER;
	}
	
	
	public static class Status extends TwitterMessage {
		private static final long serialVersionUID = 1L;
		
		public Status() {
			this.type = STATUS;
		}
		
		public Status(JSONObject json) {
			this();
			JSONObject jsonUser = json.optJSONObject("user"); 
						
			// Every field is filled only when a "user" object is present. Otherwise the message
			// keeps just its type and network.
			if ( jsonUser != null ) {
				// The isNull tests let a missing key or an explicit JSON null leave the field
				// null, rather than taking optString's fallback text.
				if ( ! json.isNull("id")) 							this.strId  			= json.optString("id");
				else 																	 	this.strId				= null;
				
				if ( ! jsonUser.isNull("id")) 						this.userId 			= jsonUser.optString("id");
				else 																	 	this.userId 			= null;
				
				if ( ! jsonUser.isNull("screen_name")) 		this.screenName 	= Helper.unescapeXML(jsonUser.optString("screen_name"));
				else 																	 	this.screenName 	= null;
				
				if ( ! jsonUser.isNull("name")) 					this.fullName 		= Helper.unescapeXML(jsonUser.optString("name"));
				else 																	 	this.fullName 		= null;
								
				if ( ! jsonUser.isNull("profile_image_url")) this.profileImageUrl = jsonUser.optString("profile_image_url");
				else 																	 	this.profileImageUrl = null;
				                                 
				if ( ! json.isNull("text")) 							this.text       = Helper.unescapeXML(json.optString("text"));
				else 																	 	this.text       = null;
				
				if ( ! json.isNull("in_reply_to_status_id")) 	this.inReplyToStrId = json.optString("in_reply_to_status_id");
				else 																	 	this.inReplyToStrId = null;
				
				if ( ! json.isNull("in_reply_to_screen_name")) this.inReplyToScreenName = json.optString("in_reply_to_screen_name", null);
				else 																	 	this.inReplyToScreenName = null;
				
				// The date comes from parsing "created_at". If that fails, "created_at_millis" is
				// used, and 0 when that key is also absent.
				Calendar c = Helper.stringToCalendar(json.optString("created_at"), null);
				if (c != null) 	this.dateInMillis = c.getTimeInMillis(); 
				else 			this.dateInMillis = json.optLong("created_at_millis", 0);

				if ( ! jsonUser.isNull("location")) this.location 		= Helper.unescapeXML(jsonUser.optString("location", null));
				else 																	 	this.location 		= null;
				
				if ( ! json.isNull("source")) 				this.source     = Helper.unescapeXML(json.optString("source", null));
				else 																	 	this.source     = null;
				
				// Flags are stored as 1 or 0, and an absent key counts as false, so 0.
				this.isFavorited 	= (json.optBoolean("favorited", false)) ? 1 : 0;
				this.isTruncated 	= (json.optBoolean("truncated", false)) ? 1 : 0;
				this.isPrivate 	= (jsonUser.optBoolean("protected", false)) ? 1 : 0;
				this.isVerified 	= (jsonUser.optBoolean("verified", false)) ? 1 : 0;
			}
		}

		@Override
		public boolean delete(Account account) {
			TwitterAccount twitterAccount;
			if ( account == null || ! ( account instanceof TwitterAccount )) return false;
			
			twitterAccount = (TwitterAccount) account;
			// Only messages sent from this account can be deleted
			if ( ! twitterAccount.isOriginOf(this) ) return false;
			
			// isOriginOf compares user ids, so a status with a null userId is never deleted.
			// Returning true means the request was issued; its response is not read.
			twitterAccount.twitterAPI().statusesDestroy(this.strId);
				
			return true;
		}
	}


	public static class SearchResult extends TwitterMessage {
		private static final long serialVersionUID = 1L;
		
		public SearchResult() {
			this.type = SEARCH;
		}
		
		public SearchResult(JSONObject json) {
			this();
				
			if ( ! json.isNull("id")) 						this.strId  			= json.optString("id");
			else 																	 	this.strId				= null;
			
			// Search results carry no user id or reply status id. Both are null, so isOriginOf
			// never matches them.
			userId = null;
			
			this.screenName 	= json.optString("from_user");
			
			// Both names come from "from_user", but only fullName is XML-unescaped.
			this.fullName 		= Helper.unescapeXML(json.optString("from_user"));
							
			this.profileImageUrl = json.optString("profile_image_url");
			                                 
			this.text       = Helper.unescapeXML(json.optString("text"));
			
			inReplyToStrId = null;
			
			this.inReplyToScreenName = json.optString("to_user", null);
			
			Calendar c = Helper.stringToCalendar(json.optString("created_at"), null);
			// A missing timestamp falls back to the current time here, where Status and Direct
			// fall back to 0.
			if (c != null) 	this.dateInMillis = c.getTimeInMillis(); 
			else 			this.dateInMillis = json.optLong("created_at_millis", System.currentTimeMillis());
		}
	}
	
	
	public static class Direct extends TwitterMessage {
		private static final long serialVersionUID = 1L;
		
		public Direct() {
			this.type = DIRECT;
		}
		
		public Direct( JSONObject json) {
			this();
			JSONObject jsonUser = json.optJSONObject("sender"); 
			
			if ( ! json.isNull("id")) 							this.strId  			= json.optString("id");
			else 																	 	this.strId				= null;
			
			this.userId 			= jsonUser.optString("id");
			this.screenName 	= jsonUser.optString("screen_name");
			
			if ( ! jsonUser.isNull("name")) 					this.fullName = Helper.unescapeXML(jsonUser.optString("name"));
			if ( ! jsonUser.isNull("profile_image_url")) 	this.profileImageUrl = jsonUser.optString("profile_image_url");
			
			text    = Helper.unescapeXML(json.optString("text"));
			// For direct messages, inReplyToStrId holds the recipient's id, not a status id.
			// inReplyToScreenName holds the recipient's name, which TwitterAccount.post uses as
			// the target of a new direct message.
			this.inReplyToStrId = json.optString("recipient_id");
			if ( ! json.isNull("recipient_screen_name")) this.inReplyToScreenName = json.optString("recipient_screen_name", null);
			
			
			Calendar c = Helper.stringToCalendar(json.optString("created_at"), null);
			if (c != null) 	this.dateInMillis = c.getTimeInMillis(); 
			else 					this.dateInMillis = json.optLong("created_at_millis", 0);
		}
		
		
		@Override
		public boolean delete(Account account) {
			if ( account == null || ! ( account instanceof TwitterAccount )) return false;
			
			TwitterAccount twitterAccount = (TwitterAccount) account;
			
			// Unlike Status, the destroy request is sent without an origin check. The origin only
			// chooses which list is refreshed afterwards.
			twitterAccount.twitterAPI().directMessagesDestroy(this.strId);
				
			if ( twitterAccount.isOriginOf(this) ) {
				// A new list for the account's sent direct messages is loaded and then reset. The
				// else branch does the same with the received list.
				MessageList messageList = new TwitterMessageList.TwitterDirectSentList(twitterAccount);
				messageList.load();
				messageList.reset();
			} else {
				MessageList messageList = new TwitterMessageList.TwitterDirectReceivedList(twitterAccount);
				messageList.load();
				messageList.reset();
			}
			
			return true;
		}
	}
}
