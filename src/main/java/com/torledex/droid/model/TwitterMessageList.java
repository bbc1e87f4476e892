/*
 * Defines the Twitter-backed message lists of one account. An abstract base turns Twitter API
 * responses into Message objects and merges them at the top, at the bottom or into a gap of the
 * list. Each nested subclass picks an endpoint through callAPI, plus a title and an id suffix.
 * Data flows from callAPI to jsonArrayToMessageList, which calls processOneMessage for each JSON
 * object, and then to a merge method inherited from MessageList. Failures go to
 * processErrorMessage, which writes texts and a timestamp into the shared status object. A pending
 * list fills itself from the TorleDex API instead, and the outbox list derives from
 * LocalMessageList.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.api.TorleDexAPI;
import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply title, generateIdstr and callAPI. The base builds the request options and
 * leaves the endpoint to callAPI, so the same merge methods serve every timeline below.
 */
public abstract class TwitterMessageList extends MessageList {

	public TwitterMessageList(TwitterAccount account) {
		super(account);
	}

	@Override
	public abstract String title();
	/**
	 * Sends one request with the given options to this list's endpoint. The base passes an empty
	 * map for newer messages, max_id plus a page size for older ones, and max_id, since_id, count
	 * and page for gaps. Subclasses may add their own keys to the map.
	 */
	public abstract TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options);
	@Override
	public abstract String generateIdstr();

	/**
	 * Narrows the inherited account to a TwitterAccount. The cast holds for lists built through
	 * the constructor, which only accepts a TwitterAccount.
	 */
	public TwitterAccount twitterAccount() { return (TwitterAccount) account; }

	@Override
	public String subTitle() { return account.shortName(); }

	@Override
	public String describeOne() { return Globals.getString(R.string.msg_message_for, "@" + account.shortName()); }
	@Override
	public String describeMany() { return Globals.getString(R.string.msg_messages_for, "@" + account.shortName()); }
	@Override
	public String iconUrl() { return account.iconUrl(); }
	@Override
	public Message processOneMessage(JSONObject json) {
		return new TwitterMessage.Status(json);
	}
	@Override
	public List<Message> jsonArrayToMessageList(JSONArray jsonArray) {
		Message message;
		JSONObject json;
		
		int length = jsonArray != null ? jsonArray.length() : 0;
		List<Message> result = new ArrayList<Message>(length);

		if (jsonArray != null) {
			for (int i = 0; i < length; ++i) {
				json = jsonArray.optJSONObject(i);
				if (json != null) {
					message = processOneMessage(json);
					result.add(message);
				}
			}
		}
		return result;
	}
	@Override
	public void processMessageBeforeInsertion(Message message) {}

	@Override
	public int retrieveAndMergeNewer() {
		JSONArray jsonArray;
		List<Message> messages;
		TwitterAPI.TwitterResponse response;
		
		HashMap<String, String> options = new HashMap<String, String>();
		response = callAPI(options);

		if (response.isOk()) {
			jsonArray = response.asJSONArray();
			messages = jsonArrayToMessageList(jsonArray);
			return mergeNewerMessages(messages);
		} else {
			processErrorMessageForTop(response);
			return -1;
		}
	}
	/**
	 * The name of the page-size parameter; a subclass whose endpoint names it differently
	 * overrides this.
	 */
	public String pageSizeParameterName() { return "count"; }

	@Override
	public int retrieveAndMergeOlder() {
		JSONArray jsonArray;
		List<Message> messages;
		TwitterAPI.TwitterResponse response;

		HashMap<String, String> options = new HashMap<String, String>();
		// Bounds the request at one above the oldest held id, parsed from its string form, so an
		// oldest id of 1000 sends max_id 1001.
		options.put("max_id",	Long.toString(1 + Long.valueOf(oldestMessageId())));
		// Each list sends the page-size name its endpoint expects, e.g. "per_page" for a user list.
		options.put(pageSizeParameterName(), "50");

		// Unlike the newer path, this request is limited both by id and by a page size of 50.
		response = callAPI(options);
		if (response.isOk()) {
			jsonArray = response.asJSONArray();
			messages = jsonArrayToMessageList(jsonArray);
			return mergeOlderMessages(messages);
		} else {
			// The failure is recorded against the bottom of the list, so top and bottom errors are
			// kept apart, and -1 tells the caller nothing was merged.
			processErrorMessageForBottom(response);
			return -1;
		}
	}

	@Override
	public boolean canBeTrimmed() { return true; }
	@Override
	public boolean canBeRefreshed() { return true; }
	

	/**
	 * A gap message was found at position pos between two messages.
	 * We use Twitter's since/max params to limit the messages retrieved to the two we know.
	 * Make multiple requests as needed by incrementing the page parameter when we retrieve the max
	 * number of messages we ask for.
	 * If we retrieve less than we asked for we successfully filled the whole gap.
	 */
	@Override
	public int retrieveAndMergeGap(int pos) {
		int retrieved;
		int inserted;
		int page;
		int total;
		int countExpected;
		Message gap, before, after;
		List<Message> messages;

		if (Globals.debug) Log.d("Hoot MessageList", "TwitterMessageList.retrieveAndMergeGap at " + pos);
		
		total = 0;
		// A gap needs a neighbour on both sides, so with five messages only positions 1 to 3
		// qualify. Any other position, or a message at pos that is not an internal gap notice,
		// returns 0 without a request.
		if ((pos >= 1) && (pos <= this.messages.size() - 2)) {
			gap = this.messages.get(pos);
			before = this.messages.get(pos - 1);
			after = this.messages.get(pos + 1);
			if (gap.isInternal() && gap.isGapNotice()) {
				if (Globals.debug) Log.d("Hoot MessageList", "is gap between " + before.strId + " and " + after.strId); 

				HashMap<String, String> options = new HashMap<String, String>();
				// The bounds come from the two neighbours, each widened by one. With the message
				// above at id 500 and the one below at id 400, the request sends max_id 501 and
				// since_id 399.
				options.put("max_id", Long.toString(Long.parseLong(before.strId) + 1));
				options.put("since_id", Long.toString(Long.valueOf(after.strId) - 1));
				countExpected = 200;
				options.put("count", Integer.toString(countExpected));

				// Pages start at 1 and the options map is reused, so only the page value changes
				// between requests.
				for (page = 1; ; ++page) {
					options.put("page", String.valueOf(page));
					TwitterAPI.TwitterResponse response = callAPI(options);
					// A failed request ends the fill and returns what earlier pages inserted.
					// Unlike the newer and older paths, no error text is recorded.
					if (!response.isOk()) return total;
					
					messages = jsonArrayToMessageList(response.asJSONArray());
					retrieved = messages.size();
										
					// Messages are merged at the gap position, and pos then advances by the
					// inserted count, so the next page lands after them.
					inserted = this.mergeGapMessages(messages, pos);
					// A page that adds nothing new ends the fill with the running total.
					if (inserted <= 0) return total;

					Log.d("Hoot MessageList", "closing the gap retrieved " + retrieved + " inserted " + inserted);
					pos += inserted;
					total += inserted;
					// The loop asks for another page only while nearly every retrieved message was
					// new. For example, 200 retrieved with 199 inserted fetches the next page,
					// while 200 retrieved with 150 inserted stops.
					if (inserted < retrieved - 1) break;
					// we brought back more or as much as we asked for, ask for more until we find less
				}
			}
		}
		return total;
	}

	
	public void processErrorMessageForTop(TwitterAPI.TwitterResponse response) {
		processErrorMessage(response, true);
	}
	
	public void processErrorMessageForBottom(TwitterAPI.TwitterResponse response) {
		processErrorMessage(response, false);
	}

	/**
	 * Does nothing for an OK response. Otherwise it picks a title and detail text by checking, in
	 * order: no connection, a server-side outage, an exhausted rate limit, and any other failure.
	 */
	public void processErrorMessage(TwitterAPI.TwitterResponse response, boolean forTop) {
		String msg = null, details = null;
		if (!response.isOk()) {
			if (response.isNotConnected()) {
				msg = Globals.getString(R.string.title_error_cant_reach_twitter);
				details = Globals.getString(R.string.msg_error_cant_reach_twitter);
			} else if (response.isFailWhale()) {
				msg = Globals.getString(R.string.title_error_twitter_having_problems);
				details = Globals.getString(R.string.msg_error_twitter_having_problems);
			} else if (response.rateLimitRemaining() <= 0) {
				// rateLimitReset is compared with the current time in seconds. A reset 600 seconds
				// away gives 10 minutes, and integer division drops partial minutes.
				long minutes = (response.rateLimitReset() - System.currentTimeMillis() / 1000) / 60;
				msg = Globals.getString(R.string.title_error_twitter_is_slowing);
				details = Globals.getString(R.string.msg_error_twitter_is_slowing,
						response.rateLimitTotal(),
						minutes);
			} else {
				msg = Globals.getString(R.string.title_error_twitter_unexpected_error);
				details = Globals.getString(R.string.msg_error_twitter_unexpected_error);
			}

			// Top and bottom errors go to separate status fields, each stored with the time of the
			// failed request.
			if (forTop) {
				status.lastRequestForTop = System.currentTimeMillis();
				status.lastErrorForTop = msg;
				status.lastDetailsForTop = details;
			} else {
				status.lastRequestForBottom = System.currentTimeMillis();
				status.lastErrorForBottom = msg;
				status.lastDetailsForBottom = details;
			}
		}
	}

	/**
	 * This list is filled from the TorleDex API rather than Twitter. Its contents are replaced on
	 * each refresh, and it never pages or fills gaps.
	 */
	public static class TwitterPendingStatusesList extends MessageList {

		public TwitterPendingStatusesList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_pending); }
		@Override
		public String subTitle() { return account.shortName(); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterPendingStatusesList((TwitterAccount) account)); }

		@Override
		public boolean canBeRefreshed() { return true; }

		@Override
		public boolean canBeTrimmed() { return false; }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_message_for, "@" + account.shortName()); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_messages_for, "@" + account.shortName()); }
		@Override
		public String iconUrl() { return account.iconUrl(); }
		@Override
		public String generateIdstr() {
			// Each list id combines the account id with a fixed suffix, so each account has at
			// most one list of this kind; an account idstr of "42" gives "42-pending".
			return account.idstr() + '-' + "pending";
		}
		
		@Override
		public Message processOneMessage(JSONObject json) {
			return new TorleDexAPI.PendingMessage(json);
		}

		/** pretend to merge, but rebuild instead - those messages will be identified by string ID */
		@Override
		public int retrieveAndMergeNewer() {
			// With no TorleDex account, or no positive TorleDex id on this account, nothing is
			// fetched and the list keeps its contents.
			if ((Workspace.torleDexAccount() != null) && (account.torleDexId() > 0)) {
				JSONObject recentMessages, json;
				JSONArray jsonArray;
				String createdAtStr;
				Calendar c;

				// Pending messages are requested by this account's TorleDex id, through the
				// workspace's TorleDex account.
				TorleDexAPI.TorleDexResponse response = Workspace.torleDexAccount().torleDexAPI().streamGetPendingMessages(account.torleDexId());
				if (response.isOk()) {
					// status may not be loaded yet on the first call, so it is loaded before the
					// request time is written into it.
					if (status == null) {
						loadStatus();
					}
					status.lastRequestForTop = System.currentTimeMillis();
					// The list is emptied only after a successful response, so a failed request
					// leaves the old contents in place.
					messages.removeAll(messages);
					recentMessages = response.asJSONObject();
					if (recentMessages != null) {
						jsonArray = recentMessages.optJSONArray("messages");
						if (jsonArray != null) {
							for (int i = 0; i < jsonArray.length(); ++i) {
								json = jsonArray.optJSONObject(i);
								if (json != null) {
									// Each entry becomes a scheduled message carrying the
									// unescaped text and the account's short name; only the id,
									// text and created_at keys are read.
									Message msg = new Message(Message.SCHEDULED, Helper.unescapeXML(json.optString("text")), account.shortName());
									msg.strId = json.optString("id");
									if ((json != null) && ((createdAtStr = json.optString("created_at")) != null)) {
										// The timestamp gets an explicit UTC offset before
										// parsing. If parsing yields null, the date stays as the
										// constructor set it.
										createdAtStr += " +0000";
										c = Helper.stringToCalendar(createdAtStr, null);
										if (c != null) {
											msg.dateInMillis = c.getTimeInMillis();
										}
									}
									
									messages.add(msg);
								}
							}
						}
					}
				}
			}
			// Returns 0 whatever was fetched, so callers get no count of new messages from this
			// list.
			return 0;
		}

		@Override
		public int retrieveAndMergeOlder() { return 0; }

		@Override
		public int retrieveAndMergeGap(int position) { return 0; }
		
	}

	public static class TwitterSentStatusesList extends TwitterMessageList {
		public TwitterSentStatusesList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_sent); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterSentStatusesList(twitterAccount())); }

		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "sent";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			// No id option is added, so this request reads the timeline of the account's own user.
			return twitterAccount().twitterAPI().statusesUserTimeline(options);
		}
	}

	public static class TwitterHomeList extends TwitterMessageList {
		public TwitterHomeList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_home_feed); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterHomeList(twitterAccount())); }

		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "home";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().statusesHomeTimeline(options);
		}
		
		@Override
		public boolean canCarryAds() { return true; }
		
		@Override
		public Message retrieveOneAd() {
			// The ad request is made by the account's short name.
			return Globals.oneFortyProofAPI().adsUser(account.shortName());
		}
	}

	public static class TwitterListStatusesList extends TwitterMessageList {
		public String screenName;
		public String listName;
		public TwitterListStatusesList(TwitterAccount acc, String screenName, String listName) {
			super(acc);
			this.screenName = screenName;
			this.listName = listName;
		}
		@Override
		public String title() { return listName; }
		@Override
		public String subTitle() { return Globals.getString(R.string.title_a_list_by, screenName); }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_message_for, "@" + screenName + "/" + listName); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_messages_for, "@" + screenName + "/" + listName); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterListStatusesList(twitterAccount(), screenName, listName)); }

		@Override
		public String iconUrl() { return "@drawable/ic_groups"; }

		@Override
		public String generateIdstr() {
			// For example, screenName "someone" and listName "news" give
			// "<idstr>-list-someone:news", so different lists under one account get distinct ids.
			return account.idstr() + "-list-" + screenName + ':' + listName;
		}

		/**
		 * The list statuses endpoint names its page size "per_page".
		 */
		@Override
		public String pageSizeParameterName() { return "per_page"; }

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().listStatuses(screenName, listName, options);
		}

		@Override
		public boolean canCarryAds() { return true; }

		@Override
		public Message retrieveOneAd() {
			// This list asks for ads by account.name(), while the home list uses shortName().
			return Globals.oneFortyProofAPI().adsUser(account.name());
		}
	}
	
	public static class TwitterMentionsList extends TwitterMessageList {
		public TwitterMentionsList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_mentions); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterMentionsList(twitterAccount())); }
		
		@Override
		public String describeOne() { return Globals.getString(R.string.msg_mention_for, "@" + account.shortName()); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_mentions_for, "@" + account.shortName()); }
		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "mentions";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().statusesMentions(options);
		}
	}


	public static class TwitterFavoritesList extends TwitterMessageList {
		public TwitterFavoritesList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_favorites); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterFavoritesList(twitterAccount())); }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_favorite_for, "@" + account.shortName()); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_favorites_for, "@" + account.shortName()); }
		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "favorites";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().favorites(options);
		}
	}

	
	public static class TwitterDirectSentList extends TwitterMessageList {
		public TwitterDirectSentList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_direct_message_outbox); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterDirectSentList(twitterAccount())); }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_direct_for, "@" + account.shortName()); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_directs_for, "@" + account.shortName()); }
		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "directsent";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().directMessagesSent(options);
		}

		@Override
		public Message processOneMessage(JSONObject json) {
			// Entries from this endpoint are parsed as direct messages rather than statuses.
			return new TwitterMessage.Direct(json);
		}
	}

	public static class TwitterDirectReceivedList extends TwitterMessageList {
		public TwitterDirectReceivedList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_direct_message_inbox); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterDirectReceivedList(twitterAccount())); }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_direct_for, "@" + account.shortName()); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_directs_for, "@" + account.shortName()); }
		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "direct";
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			return twitterAccount().twitterAPI().directMessages(options);
		}

		@Override
		public Message processOneMessage(JSONObject json) {
			return new TwitterMessage.Direct(json);
		}
	}


	/**
	 * The outbox is a local list with no Twitter endpoint; it only adds a title, a clone and an
	 * id.
	 */
	public static class TwitterOutboxList extends LocalMessageList {
		public TwitterOutboxList(TwitterAccount acc) { super(acc); }
		@Override
		public String title() { return Globals.getString(R.string.list_outbox); }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterOutboxList((TwitterAccount) account)); }

		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "outbox";
		}

	}
	
	public static class TwitterUserTimelineList extends TwitterMessageList {
		String user;
		public TwitterUserTimelineList(TwitterAccount acc, String user) {
			super(acc);
			this.user = user;
		}
		@Override
		public String title() { return Globals.getString(R.string.list_timeline); }
		@Override
		public String subTitle() { return user; }

		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterUserTimelineList(twitterAccount(), user)); }

		@Override
		public String generateIdstr() {
			return account.idstr() + '-' + "timeline" + '-' + user;
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			// Adds the user as the id option to the caller's map. During gap paging that same map
			// is reused, so id stays set on every page.
			options.put("id", user);
			return twitterAccount().twitterAPI().statusesUserTimeline(options);
		}
	}

	public static class TwitterUserFavoritesList extends TwitterMessageList {
		String user;
		public TwitterUserFavoritesList(TwitterAccount acc, String user) {
			super(acc);
			this.user = user;
		}
		@Override
		public String title() { return Globals.getString(R.string.list_favorites); }
		@Override
		public String subTitle() { return user; }

		@Override
		public String describeOne() { return Globals.getString(R.string.msg_favorite_for, "@" + user); }
		@Override
		public String describeMany() { return Globals.getString(R.string.msg_favorites_for, "@" + user); }
		
		@Override
		public MessageList clone() { return cloneInfoTo(new TwitterUserFavoritesList(twitterAccount(), user)); }

		@Override
		public String generateIdstr() {
			// The user's name in the id keeps this list apart from the account's own favorites
			// list, whose id ends in "-favorites".
			return account.idstr() + '-' + "favorites" + '-' + user;
		}

		@Override
		public TwitterAPI.TwitterResponse callAPI(HashMap<String, String> options) {
			options.put("id", user);
			return twitterAccount().twitterAPI().favorites(options);
		}
	}
}
