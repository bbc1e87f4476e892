package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.lite.R;
import com.torledex.droid.util.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A MessageList implementation represents a type of message list (as in home, mentions, etc)
 * and the earliest and the latest message visible as well as a few other things.
 */
public abstract class MessageList {
	static final String TAG = "Hoot MessageList";

	/**
	 * Keyed by idstr() and shared by every instance with the same idstr, so such instances share
	 * one Status and one Position object. Messages are held softly and may be collected;
	 * loadMessages then reads the file again.
	 */
	protected static HashMap<String, SoftReference<Messages>> messagesCache = new HashMap<String, SoftReference<Messages>>();
	protected static HashMap<String, Position> positionsCache = new HashMap<String, Position>();
	protected static HashMap<String, Status> statusesCache = new HashMap<String, Status>();

	public Account account = null;
	public String target = null;
	public HashMap<String, String> params = null;
	public Messages messages = null;
	public Status status = null;
	public Position position = null;

	public int topError = 0;
	public int bottomError = 0;

	public MessageList() {
		this.messages = null;
	}

	public MessageList(Account account) {
		this.messages = null;
		this.account = account;
	}

	// finds the concrete class for a given list idstr
	// idstr format: accountIdstr-kind[-target]
	public static MessageList byIdstr(String idstr) {
		MessageList list = null;

		// special case of twitter search
		String[] pieces = idstr.split("-", 3);
		if (pieces[0].equals("twittersearch")) {
			if (pieces.length == 2) {
				list = new TwitterSearchMessageList(pieces[1]);
			} else {
				list = new TwitterSearchMessageList(pieces[1] + "-" + pieces[2]);
			}
			Log.d(TAG, "created list " + list.idstr);
			return list;
		}

		// it must be a regular home, public, etc list from a known account
		Account account = Workspace.account(pieces[0]);
		if (account != null && account instanceof TwitterAccount) {
			if (pieces[1].equals("home")) {
				list = new TwitterMessageList.TwitterHomeList((TwitterAccount) account);
			} else if (pieces[1].equals("sent")) {
				list = new TwitterMessageList.TwitterSentStatusesList((TwitterAccount) account);
			} else if (pieces[1].equals("pending")) {
				list = new TwitterMessageList.TwitterPendingStatusesList((TwitterAccount) account);
			} else if (pieces[1].equals("outbox")) {
				list = new TwitterMessageList.TwitterOutboxList((TwitterAccount) account);
			} else if (pieces[1].equals("mentions")) {
				list = new TwitterMessageList.TwitterMentionsList((TwitterAccount) account);
			} else if (pieces[1].equals("favorites")) {
				list = new TwitterMessageList.TwitterFavoritesList((TwitterAccount) account);
			} else if (pieces[1].equals("direct")) {
				list = new TwitterMessageList.TwitterDirectReceivedList((TwitterAccount) account);
			} else if (pieces[1].equals("directsent")) {
				list = new TwitterMessageList.TwitterDirectSentList((TwitterAccount) account);
			} else if (pieces[1].equals("list")) {
				pieces = pieces[2].split(":", 2);
				list = new TwitterMessageList.TwitterListStatusesList((TwitterAccount) account, pieces[0], pieces[1]);
			} else if (pieces[1].equals("list")) {
				pieces = pieces[2].split(":", 2);
				list = new TwitterMessageList.TwitterListStatusesList((TwitterAccount) account, pieces[0], pieces[1]);
			}
		} else if (account != null && account instanceof FacebookAccount && pieces[1].equals("home")) {
			list = new FacebookMessageList.FacebookHomeList((FacebookAccount) account);
		}

		return list;
	}

	/**
	 * True only when a status exists and its last top request is more than 20 seconds old.
	 */
	public boolean isFresh() {
		if (status != null) {
			if (System.currentTimeMillis() - status.lastRequestForTop > 20000L) {
				return true;
			}
		}

		return false;
	}

	protected String idstr = null;

	/**
	 * Generated once and memoized; it keys the static caches and the cache file names, so it must
	 * not change after first use.
	 */
	public String idstr() {
		if (idstr == null) {
			idstr = generateIdstr();
		}
		return idstr;
	}

	@Override
	abstract public MessageList clone();

	public abstract String generateIdstr();

	/**
	 * Tells if a list's messages can be trimmed.
	 */
	public boolean canBeTrimmed() {
		return false;
	}

	/**
	 * Tells if a list can be automatically refreshed
	 */
	public boolean canBeRefreshed() {
		return false;
	}

	/**
	 * Tells if a list can contain ads
	 */
	public boolean canCarryAds() {
		return false;
	}

	/**
	 * Retrieves one ad and returns it.
	 */
	public Message retrieveOneAd() {
		return null;
	}

	/**
	 * Builds a message list from an array of web service messages.
	 */
	public List<Message> jsonArrayToMessageList(JSONArray jsonMessages) {

		int length = 0;
		if (jsonMessages != null) {
			length = jsonMessages.length();
		}

		List<Message> newMessages = new ArrayList<Message>(length);

		if (jsonMessages != null) {
			for (int i = 0; i < length; i++) {
				JSONObject jsonMessage = jsonMessages.optJSONObject(i);
				if (jsonMessage != null) {
					Message message = processOneMessage(jsonMessage);
					newMessages.add(message);
				}
			}
		}

		return newMessages;
	}

	/**
	 * Creates one new message object from json
	 */
	public abstract Message processOneMessage(JSONObject jsonMessage);

	/**
	 * A presentation title
	 */
	public abstract String title();

	/**
	 * A subtitle for the list
	 */
	public abstract String subTitle();

	/**
	 * A description of the list for multiple networks
	 */
	public abstract String describeMany();

	/**
	 * A description of the list for a single network
	 */
	public abstract String describeOne();

	/**
	 * The url of the icon specific to this list.
	 */
	public abstract String iconUrl();

	/**
	 * Loads as a much as possible from local or memory cache. Does not request data.
	 */
	public void preload() {
		if (this.messages == null) {
			loadMessagesFromCache();
		}
		if (this.status == null) {
			loadStatusFromCache();
		}
		if (this.position == null) {
			loadPositionFromCache();
		}
	}

	/**
	 * Loads what can be loaded from memory or disk cache; stops at the first part that fails.
	 */
	public boolean load() {
		// && short-circuits, so a failed step skips the later ones.
		boolean ok = true;
		ok = ok && loadMessages();
		ok = ok && loadStatus();
		ok = ok && loadPosition();
		return ok;
	}

	public boolean isLoaded() {
		return (this.messages != null);
	}

	/**
	 * Initializes a list to an empty state. You want to make sure not to call this on a list that already has content.
	 */
	public void initialize() {
		// The new objects are not put into the static caches, so a later load for the same idstr
		// can replace them.
		this.messages = new Messages();
		this.position = new Position();
		this.status = new Status();
	}

	/**
	 * clears and saves a list.
	 */
	public void reset() {
		// Clears in place, so instances sharing these objects through the caches see the cleared
		// state too.
		if (messages != null) {
			messages.clear();
		}
		if (position != null) {
			position.clear();
		}
		if (status != null) {
			status.clear();
		}
		saveMessages();
		savePosition();
		saveStatus();
	}

	/**
	 * Skips internal messages from the top; returns null when the list is empty or holds only
	 * internal messages.
	 */
	public Message newestMessage() {
		Message message = null;
		if (messages.size() > 0) {
			int pos = 0;
			int maxPos = messages.size() - 1;
			message = this.messages.get(pos);
			while (message != null && message.isInternal() && pos < maxPos) {
				message = this.messages.get(++pos);
			}
		}
		return (message == null || message.isInternal()) ? null : message;
	}

	public String newestMessageId() {
		Message message = newestMessage();
		return (message != null) ? (message.strId) : null;
	}

	/**
	 * Scans upward from the end past internal messages; returns null when the one it stops on is
	 * still internal.
	 */
	public Message oldestMessage() {
		Message message = null;
		if (messages.size() > 0) {
			int pos = messages.size() - 1;
			message = messages.get(pos);
			while (message != null && message.isInternal() && pos > 0) {
				message = messages.get(--pos);
			}
		}
		return (message == null || message.isInternal()) ? null : message;
	}

	public String oldestMessageId() {
		Message message = oldestMessage();
		return (message != null) ? (message.strId) : null;
	}

	public long oldestMessageTimestamp() {
		Message message = oldestMessage();
		return (message != null) ? (message.dateInMillis) : -1L;
	}

	public Message getById(String strId) {
		return (this.messages != null) ? (this.messages.getById(strId)) : null;
	}

	/**
	 * Unlike the String overload, requires messages to be loaded.
	 */
	public int getPosition(Object message) {
		return this.messages.indexOf(message);
	}

	public int getPosition(String id) {
		return (this.messages != null) ? (this.messages.getPosition(id)) : -1;
	}

	/**
	 * The Messages copy is a new list holding the same Message objects.
	 */
	public MessageList cloneInfoTo(MessageList newList) {
		newList.messages = (this.messages == null) ? null : new Messages(this.messages);
		newList.status = (this.status == null) ? null : new Status(this.status);
		newList.position = (this.position == null) ? null : new Position(this.position);
		return newList;
	}

	public void useMessagesFrom(MessageList newList) {
		this.messages.copy(newList.messages);
	}

	public void usePositionFrom(MessageList newList) {
		this.position.copy(newList.position);
	}

	public void useStatusFrom(MessageList newList) {
		this.status.copy(newList.status);
	}

	/**
	 * This list's messages, status and position must be non-null. A non-null newList needs
	 * non-null status and position, because Status.copy and Position.copy read from them.
	 */
	public MessageList useInfoFrom(MessageList newList) {
		if (newList != null) {
			this.messages.copy(newList.messages);
			this.status.copy(newList.status);
			this.position.copy(newList.position);
		}

		return this;
	}

	/**
	 * Tells if a list contains messages that arrived and have not been seen yet.
	 */
	public boolean hasUnseenMessages() {
		// loadStatus always leaves status non-null, whatever the outcome.
		if (status == null) {
			loadStatus();
		}
		return (status.newestMessageRetrieved > status.newestMessageSeen);
	}

	/**
	 * Tells if a list has messages that arrived but the user has not been notified for it yet.
	 */
	public boolean hasUnnotifiedMessages() {
		if (status == null) {
			loadStatus();
		}
		// On the first check nothing counts as unnotified: everything retrieved so far is marked
		// notified and saved.
		if (status.newestMessageNotified == 0L) {
			markAsNotified();
			saveStatus();
			return false; // no already-notified messages so nothing to notify
		} else {
			return (status.newestMessageRetrieved > status.newestMessageNotified);
		}
	}

	/**
	 * Marks as notified so it doesn't continue wasting user's time with unwanted notifications. :)
	 */
	public void markAsNotified() {
		// The +1 keeps a message with exactly the retrieved timestamp from counting. Example:
		// retrieved 1000 sets notified to 1001, so only a later retrieval above 1001 makes
		// hasUnnotifiedMessages true.
		status.newestMessageNotified = status.newestMessageRetrieved + 1;
	}

	/**
	 * Assumes newest first: counts from the top until the first message older than
	 * newestMessageNotified.
	 */
	public int countUnnotified() {
		if (status == null) {
			loadStatus();
		}
		if (messages == null) {
			loadMessages();
		}

		int count = 0;
		while (count < messages.size()) {
			Message message = messages.get(count);
			if (message.dateInMillis < status.newestMessageNotified) {
				return count;
			}
			count++;
		}
		return count;
	}

	// persisted
	public static class Messages extends ArrayList<Message> implements Serializable {
		private static final long serialVersionUID = 1L;

		public Messages() {
			super();
		}

		public Messages(Messages older) {
			super();
			copy(older);
		}

		public void copy(Messages older) {
			this.clear();
			if (older != null) {
				this.ensureCapacity(older.size());
				for (Message message : older) {
					this.add(message);
				}
			}
		}

		public Message getById(String strId) {
			int length = this.size();
			Message message;
			for (int i = 0; i < length; i++) {
				message = this.get(i);
				if (message != null && message.strId != null && message.strId.equals(strId)) {
					return message;
				}
			}
			return null;
		}

		public int getPosition(Object message) {
			return this.indexOf(message);
		}

		public int getPosition(String strId) {
			int length = this.size();
			Message message;
			for (int i = 0; i < length; i++) {
				message = this.get(i);
				if (message != null && message.strId != null && message.strId.equals(strId)) {
					return i;
				}
			}
			return -1;
		}
	}

	public void loadMessagesFromCache() {
		this.messages = null;
		SoftReference<Messages> softRef = messagesCache.get(idstr());
		if (softRef != null) {
			this.messages = softRef.get();
		}
	}

	/**
	 * Returns true only on a memory or file hit. A missing or unreadable file yields an empty list
	 * that is cached, so the next call returns true without reading the file.
	 */
	public synchronized boolean loadMessages() {
		boolean rc = false;
		loadMessagesFromCache();
		if (this.messages == null) {
			try {
				this.messages = (Messages) Helper.loadObject(Globals.cachePathFor(this.idstr + ".messages"));
				if (Globals.debug) {
					Log.d(TAG, "loaded messages for " + idstr + " from file " + this.messages.size());
				}
				rc = true;
				messagesCache.put(this.idstr, new SoftReference<Messages>(this.messages));
			} catch (FileNotFoundException e) {
				this.messages = new Messages();
				messagesCache.put(this.idstr, new SoftReference<Messages>(this.messages));
			} catch (Exception e) {
				Log.e(TAG, "Error loading messages for " + this.idstr, e);
				this.messages = new Messages();
				messagesCache.put(this.idstr, new SoftReference<Messages>(this.messages));
			}
		} else {
			rc = true;
		}

		return rc;
	}

	public static class Status implements Serializable {
		private static final long serialVersionUID = 2L;

		// persisted
		public long newestMessageSeen = 0L;
		public long newestMessageNotified = 0L;
		public long newestMessageRetrieved = 0L;
		public long lastRequestForTop = 0L;
		public long lastRequestForBottom = 0L;

		public String lastErrorForTop = null;
		public String lastDetailsForTop = null;
		public String lastErrorForBottom = null;
		public String lastDetailsForBottom = null;

		public Status() {
			clear();
		}

		public Status(Status older) {
			copy(older);
		}

		/**
		 * Leaves newestMessageSeen, lastRequestForBottom and the error fields unchanged.
		 */
		public void clear() {
			newestMessageNotified = 0L;
			newestMessageRetrieved = 0L;
			lastRequestForTop = 0L;
		}

		public void copy(Status older) {
			// persisted
			newestMessageSeen = older.newestMessageSeen;
			lastRequestForTop = older.lastRequestForTop;
			newestMessageNotified = older.newestMessageNotified;
			newestMessageRetrieved = older.newestMessageRetrieved;
			lastRequestForTop = older.lastRequestForTop;
			lastRequestForBottom = older.lastRequestForBottom;

			lastErrorForTop = older.lastErrorForTop;
			lastDetailsForTop = older.lastDetailsForTop;
			lastErrorForBottom = older.lastErrorForBottom;
			lastDetailsForBottom = older.lastDetailsForBottom;
		}
	}

	public void loadStatusFromCache() {
		loadStatus();
	}

	/**
	 * Same contract as loadMessages: status is always non-null afterwards, and only a cache or
	 * file hit returns true.
	 */
	public synchronized boolean loadStatus() {
		boolean rc = false;
		this.status = statusesCache.get(idstr());
		if (this.status == null) {
			try {
				this.status = (Status) Helper.loadObject(Globals.cachePathFor(this.idstr + ".status"));
				if (Globals.debug) {
					Log.d(TAG, "loaded status for " + idstr + " from file");
				}
				rc = true;
				statusesCache.put(this.idstr, this.status);
			} catch (FileNotFoundException e) {
				this.status = new Status();
				statusesCache.put(this.idstr, this.status);
			} catch (InvalidClassException e) {
				// Deserialized object is too old
				Log.e(TAG, "Serialized object is too old for " + this.idstr);
				this.status = new Status();
				statusesCache.put(this.idstr, this.status);
			} catch (Exception e) {
				Log.e(TAG, "Error loading status for " + this.idstr, e);
				this.status = new Status();
				statusesCache.put(this.idstr, this.status);
			}
		} else {
			rc = true;
		}

		return rc;
	}

	public static class Position implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Kept only so readObject can convert older files.
		 */
		private long currentMessageId = 0L; // deprecated
		public String currentMessageStrId = null;
		public int currentMessageScrollOffset = 0;

		public Position() {
			clear();
		}

		public Position(Position older) {
			copy(older);
		}

		/**
		 * Files written before currentMessageStrId existed carry only the long id, which is
		 * converted, e.g. 12345 becomes "12345". A file lacking both fields gives "0".
		 */
		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
			if (currentMessageStrId == null) {
				currentMessageStrId = Long.toString(currentMessageId);
			}
		}

		public void clear() {
			currentMessageStrId = null;
			currentMessageScrollOffset = 0;
		}

		public void copy(Position older) {
			currentMessageStrId = older.currentMessageStrId;
			currentMessageScrollOffset = older.currentMessageScrollOffset;
		}
	}

	public void loadPositionFromCache() {
		loadPosition();
	}

	public synchronized boolean loadPosition() {
		boolean rc = false;
		this.position = positionsCache.get(idstr());
		if (this.position == null) {
			try {
				this.position = (Position) Helper.loadObject(Globals.cachePathFor(this.idstr + ".position"));
				if (Globals.debug) {
					Log.d(TAG, "loaded position for " + idstr + " from file " + this.position.currentMessageStrId + " "
							+ this.position.currentMessageScrollOffset);
				}
				rc = true;
				positionsCache.put(this.idstr, this.position);
			} catch (FileNotFoundException e) {
				this.position = new Position();
				positionsCache.put(this.idstr, this.position);
			} catch (InvalidClassException e) {
				// Deserialized object is too old
				Log.e(TAG, "Serialized object is too old for " + this.idstr);
				this.position = new Position();
				positionsCache.put(this.idstr, this.position);
			} catch (Exception e) {
				Log.e(TAG, "Error loading position for " + this.idstr, e);
				this.position = new Position();
				positionsCache.put(this.idstr, this.position);
			}
		} else {
			rc = true;
		}

		return rc;
	}

	/**
	 * idstr() generates the id if needed; write errors are only logged.
	 */
	public synchronized void saveMessages() {
		if (this.messages == null || idstr() == null) {
			return;
		}
		try {
			Helper.saveObject(this.messages, Globals.cachePathFor(this.idstr + ".messages"));
			if (Globals.debug) {
				Log.d(TAG, "saved messages for " + idstr + " to file " + this.messages.size());
			}
		} catch (IOException e) {
			Log.e(TAG, "Error saving messages for " + this.idstr, e);
		}
	}

	public synchronized void saveStatus() {
		if (this.status == null || idstr() == null) {
			return;
		}
		try {
			Helper.saveObject(this.status, Globals.cachePathFor(this.idstr + ".status"));
			if (Globals.debug) {
				Log.d(TAG, "saved status for " + idstr + " to file");
			}
		} catch (IOException e) {
			Log.e(TAG, "Error saving status for " + this.idstr, e);
		}
	}

	public synchronized void savePosition() {
		if (this.position == null || idstr() == null) {
			return;
		}
		try {
			Helper.saveObject(this.position, Globals.cachePathFor(this.idstr + ".position"));
			if (Globals.debug) {
				Log.d(TAG, "saved position for " + idstr + " to file " + this.position.currentMessageStrId
						+ " " + this.position.currentMessageScrollOffset);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error saving position for " + this.idstr, e);
		}
	}

	/**
	 * Retrieves and merges newer messages.
	 */
	public abstract int retrieveAndMergeNewer();

	/**
	 * Expects newMessages ordered newest first: index 0 is taken as the newest, and the scan walks
	 * back from the end. Fetched messages that are not newer than the current top are dropped.
	 * When one matches the top's strId, the batch is known to overlap the list. The fetch counts
	 * as the last top request even when it brings no messages.
	 */
	synchronized int mergeNewerMessages(List<Message> newMessages) {
		if (status == null) {
			loadStatus();
		}
		status.lastRequestForTop = System.currentTimeMillis();
		status.lastErrorForTop = null;
		status.lastDetailsForTop = null;

		if (newMessages == null || newMessages.size() == 0 || this.messages == null) {
			return 0;
		}

		// remember newest before merge
		Message msg = newMessages.get(0);
		// Only the first fetched message is checked, and newestMessageRetrieved never decreases.
		if (msg != null && msg.dateInMillis > status.newestMessageRetrieved) {
			status.newestMessageRetrieved = msg.dateInMillis;
		}

		// delete all the top gap messages so they don't get in the way
		trimTopToGap();

		// A single fake message at the top is stepped over, so the comparison uses the first real
		// message and new messages go in below the fake one.
		int currentTopPos = 0;
		Message currentTopMessage = null;
		if (this.messages.size() > 0) {
			currentTopMessage = this.messages.get(currentTopPos);
			if (currentTopMessage != null && currentTopMessage.isFake()) {
				currentTopPos++;
				if (this.messages.size() > currentTopPos) {
					currentTopMessage = this.messages.get(currentTopPos);
				} else {
					currentTopMessage = null;
				}
			}
		}

		// With an empty list the timestamp is 0, so every fetched message counts as newer and the
		// whole batch is merged.
		long currentTopMessageTimestamp = (currentTopMessage != null) ? (currentTopMessage.dateInMillis) : 0L;
		int startNew = 0;
		int endNew = newMessages.size() - 1;
		while (startNew <= endNew) {
			msg = newMessages.get(endNew);
			if (Globals.debug) {
				Log.d(TAG, "-- looking at " + endNew + " message " + msg.strId + " " + msg.text);
			}
			if (msg.dateInMillis > currentTopMessageTimestamp) {
				// newer than the current top message
				break;
			} else if (msg.dateInMillis == currentTopMessageTimestamp && msg.strId != null
					&& msg.strId.equals(currentTopMessage.strId)) {

				endNew--; // do not include top;

				if (startNew <= endNew) {
					msg = newMessages.get(endNew);
				} else {
					msg = null;
				}
				break;
			} else {
				endNew--;
			}
		}

		// endNew still at the last index means no fetched message was dropped, so the batch did
		// not reach the current top. A gap notice goes in at currentTopPos, and the merged
		// messages are then inserted at that same index, which places them above the notice.
		// Example: oldest fetched at 10:30 and top at 10:00 gives a notice for the 30 minutes
		// between them.
		if (this.messages.size() > currentTopPos && endNew == newMessages.size() - 1 && currentTopMessage != null
				&& msg != null) {
			insertGapNotice(Globals.getString(R.string.mind_the_gap),
					Globals.getString(R.string.missing_messages, Helper
							.timeInWords(msg.dateInMillis - currentTopMessage.dateInMillis)), currentTopPos);
		}

		int merged = 0;
		if (startNew <= endNew) {
			merged = mergeMessages(newMessages, startNew, endNew, currentTopPos);

			// trim messages at the bottom to save memory
			if (canBeTrimmed()) {
				trimBottom();
			}

			// add ads if we have to
			if (canCarryAds() && Globals.showAds) {
				merged += sprinkleAdsTowardsTop();
			}
		}
		return merged;
	}

	/**
	 * Retrieves and merges older messages.
	 */
	public abstract int retrieveAndMergeOlder();

	/**
	 * Expects newMessages ordered newest first; the scan walks forward and drops fetched messages
	 * that are not older than the current bottom.
	 */
	synchronized int mergeOlderMessages(List<Message> newMessages) {
		if (Globals.debug) {
			Log.d(TAG, "mergeOlderMessages");
		}
		if (newMessages == null || newMessages.size() == 0 || this.messages == null) {
			return 0;
		}

		if (status == null) {
			loadStatus();
		}
		status.lastRequestForBottom = System.currentTimeMillis();
		status.lastErrorForBottom = null;
		status.lastDetailsForBottom = null;

		// currentBottomPos ends just after the last non-fake message, so trailing fake messages
		// stay below the merged ones.
		int currentBottomPos = messages.size();
		Message currentBottomMessage = null;
		if (currentBottomPos > 0) {
			currentBottomMessage = messages.get(currentBottomPos - 1);
		}
		while (currentBottomMessage != null && currentBottomMessage.isFake() && currentBottomPos > 1) {
			currentBottomMessage = messages.get(--currentBottomPos - 1);
		}

		long currentBottomMessageTimestamp = (currentBottomMessage != null) ? (currentBottomMessage.dateInMillis) : 0L;
		Message msg = null;
		int startNew = 0;
		int endNew = newMessages.size() - 1;
		// A bottom timestamp of 0 (empty list) skips the scan and merges the whole batch.
		while (startNew <= endNew && currentBottomMessageTimestamp > 0L) {
			msg = newMessages.get(startNew);
			if (Globals.debug) {
				Log.d(TAG, "-- looking at " + startNew + " message " + msg.strId + " " + msg.text);
			}
			if (msg.dateInMillis < currentBottomMessageTimestamp) {
				// older than the current bottom message
				break;
			} else if (msg.dateInMillis == currentBottomMessageTimestamp && msg.strId != null
					&& msg.strId.equals(currentBottomMessage.strId)) {
				startNew++; // do not include bottom;

				if (startNew <= endNew) {
					msg = newMessages.get(startNew);
				} else {
					msg = null;
				}
				break;
			} else {
				startNew++;
			}
		}

		// startNew still 0 means even the newest fetched message is older than the bottom, so
		// there is no overlap. The notice goes in at currentBottomPos, and the position is bumped
		// so merged messages land below it.
		if (startNew == 0 && currentBottomMessage != null && msg != null) {
			insertGapNotice(Globals.getString(R.string.mind_the_gap),
					Globals.getString(R.string.missing_messages, Helper
							.timeInWords(currentBottomMessage.dateInMillis - msg.dateInMillis)), currentBottomPos);
			currentBottomPos++;
		}

		int merged = 0;
		if (startNew <= endNew) {
			merged = mergeMessages(newMessages, startNew, endNew, currentBottomPos);

			// trim messages at the top to save memory
			if (canBeTrimmed()) {
				trimTop();
			}

			// add ads if we have to
			if (canCarryAds() && Globals.showAds) {
				merged += sprinkleAdsTowardsBottom();
			}
		}
		return merged;
	}

	/**
	 * Retrieves and merges older messages at specified position index.
	 * 
	 * @param position
	 *            position where the gap notice was left
	 */
	public abstract int retrieveAndMergeGap(int position);

	/**
	 * insertionPos is the index of the gap notice, and messages must exist at insertionPos - 1 and
	 * insertionPos + 1. Fetched messages are dropped from the front while at least as new as the
	 * newer neighbour, and from the back while at most as old as the older neighbour.
	 */
	synchronized int mergeGapMessages(List<Message> newMessages, int insertionPos) {
		if (Globals.debug) {
			Log.d(TAG, "mergeGapMessages at " + insertionPos);
		}
		if (newMessages.size() == 0 || this.messages == null) {
			return 0;
		}

		int count = 0;

		Message gapMessage, newerMessage, olderMessage, msg;
		gapMessage = messages.get(insertionPos);
		newerMessage = messages.get(insertionPos - 1);
		olderMessage = messages.get(insertionPos + 1);
		msg = null;

		int size, startNew, endNew;
		startNew = 0;
		size = newMessages.size();
		endNew = size - 1;
		while (startNew < size) {
			msg = newMessages.get(startNew);
			if (msg != null && msg.dateInMillis >= newerMessage.dateInMillis) {
				if (msg.dateInMillis == newerMessage.dateInMillis && msg.strId != null
						&& msg.strId.equals(newerMessage.strId)) {
					startNew++; // do not include the newer message;

					if (startNew < size) {
						msg = newMessages.get(startNew);
					} else {
						msg = null;
					}
					break;
				} else {
					startNew++;
				}
			} else {
				break;
			}
		}

		while (startNew <= endNew) {
			msg = newMessages.get(endNew);
			if (msg != null && msg.dateInMillis <= olderMessage.dateInMillis) {
				if (msg.dateInMillis == olderMessage.dateInMillis && msg.strId != null
						&& msg.strId.equals(olderMessage.strId)) {
					endNew--; // do not include the older message;

					if (startNew <= endNew) {
						msg = newMessages.get(endNew);
					} else {
						msg = null;
					}
					break;
				} else {
					endNew--;
				}
			} else {
				break;
			}
		}

		if (endNew == size - 1) {
			// there were no duplicates on the older side, so we probably
			// didn't fetch a continguous list
			// update gap notice with new determined gap far back in the
			// past
			if (gapMessage != null && msg != null) {
				// msg is here the oldest fetched message, so the notice now spans from it down to
				// the older neighbour.
				gapMessage.text = Globals.getString(R.string.missing_messages,
						Helper.timeInWords(msg.dateInMillis - olderMessage.dateInMillis));
			}
		} else {
			// remove gap notice so more messages show up in gap fill
			messages.remove(gapMessage);
		}

		// If the notice was removed, insertionPos points at the older neighbour and the merge
		// fills exactly between the two neighbours. If it was kept, the notice ends up below the
		// merged messages.
		if (startNew <= endNew) {
			count = mergeMessages(newMessages, startNew, endNew, insertionPos);

			// add ads if we have to
			if (canCarryAds() && Globals.showAds) {
				count += sprinkleAdsInGap(insertionPos);
			}

		}
		return count;
	}

	/**
	 * Keeps ads 50 apart, working up from the topmost ad; going upward means each insert only
	 * shifts items below it. Example: topmost ad at 120 gives inserts at 70 and 20. A 120-item
	 * list with no ad starts at 115, then 65 and 15.
	 */
	protected int sprinkleAdsTowardsTop() {
		int insertedMessages = 0;
		int position = 0;
		int size = messages.size();
		Message message = messages.get(position);

		// look for the topmost ad
		while (position < size && (message == null || !message.isAdvertisement())) {
			position++;
			if (position < size) {
				message = messages.get(position);
			}
		}
		if (position == size) { // there were no ads
			// no ad found, so pretend it was from there
			// position was past the end, so go up to 50 past the end, but
			// not totally at the end
			position = (size + 50 - 5);
		}

		// go up by 50
		position -= 50;

		// and now keep inserting stuff in advance
		while (position > 0) {
			Message ad = retrieveOneAd();
			if (ad != null) {
				messages.add(position, ad);
				position -= 50;
				insertedMessages++;
			} else break;
		}

		return insertedMessages;
	}

	/**
	 * Works down from the bottommost ad in steps of 50, and size grows with each insert so the
	 * bound follows the list. Example: an ad at 30 in a 100-item list gives one insert at 80. With
	 * no ad the scan ends at -1, which is taken as an ad at -45, so the first insert is at 5.
	 */
	protected int sprinkleAdsTowardsBottom() {
		int insertedMessages = 0;
		int size = messages.size();
		int position = size - 1;
		Message message = messages.get(position);

		// look for the bottommost ad
		while (position >= 0 && (message == null || !message.isAdvertisement())) {
			position--;
			if (position >= 0) {
				message = messages.get(position);
			}
		}
		if (position < 0) {
			position = -45;
		}

		// go down by 50
		position += 50;

		// and now keep inserting stuff in advance
		while (position < size) {
			Message ad = retrieveOneAd();
			if (ad != null) {
				messages.add(position, ad);
				size++;
				position += 50;
				insertedMessages++;
			} else break;
		}

		return insertedMessages;
	}

	/**
	 * Ads on one side of the gap are removed and re-sprinkled. A gap below the reading position is
	 * handled towards the bottom, otherwise towards the top. The upward removal loop stops at
	 * index 1.
	 */
	protected int sprinkleAdsInGap(int gapPosition) {
		int currentPosition = getPosition(this.position.currentMessageStrId);
		int size = messages.size();
		Message message;

		if (gapPosition > currentPosition) {
			int position = size - 1;
			// Walking from the end keeps the remaining lower indexes valid after each removal.
			while (position > gapPosition) {
				message = messages.get(position);
				if (message != null && message.isAdvertisement()) {
					messages.remove(position);
					size--;
				}
				position--;
			}
			return sprinkleAdsTowardsBottom();
		} else {
			int position = gapPosition;
			while (position > 0) {
				message = messages.get(position);
				if (message != null && message.isAdvertisement()) {
					messages.remove(position);
					size--;
				}
				position--;
			}
			return sprinkleAdsTowardsTop();
		}
	}

	synchronized int mergeMessages(List<Message> newMessages, int startNew, int endNew, int insertionPos) {
		if (startNew > endNew || startNew < 0 || endNew < 0 || this.messages == null) {
			return 0;
		}
		if (Globals.debug) {
			Log.d(TAG, "mergeMessages from " + startNew + " to " + endNew + " at " + insertionPos);
		}
		int count = 0;
		this.messages.ensureCapacity(this.messages.size() + (startNew - startNew + 1));
		while (startNew <= endNew) {
			Message message = newMessages.get(startNew);
			processMessageBeforeInsertion(message);
			if (Globals.debug) {
				Log.d(TAG, "-- Inserting " + message.strId + " from " + message.screenName);
			}
			// insertionPos advances, so the batch keeps its order in the list.
			this.messages.add(insertionPos++, message);
			count++;
			startNew++;
		}
		return count;
	}

	public void processMessageBeforeInsertion(Message message) {
		// Nothing by default but sub lists can process (cache) the message
	}

	/**
	 * Gap notices carry id -1 and are marked as both refresh and gap notices; trimTopToGap looks
	 * for the gap mark.
	 */
	public synchronized void insertGapNotice(String from, String text, int position) {
		Message message = new Message(Message.INTERNAL_NOTICE, text, from);
		message.markAsRefreshNotice();
		message.markAsGapNotice();
		this.messages.add(position, message);
	}

	/**
	 * Keeps the first 150 messages, extended to 30 past the reading position when that lies near
	 * or past the cut. Example: reading at index 140 in a 300-item list moves the cut to 170, and
	 * indexes 170 through the last non-internal message are removed. Internal messages at the very
	 * end are left.
	 */
	public synchronized void trimBottom() {
		if (messages == null || messages.size() <= 150) {
			return;
		}

		int endPos = messages.size() - 1;
		int startPos = 149;
		Message message = messages.get(endPos);
		while (message != null && message.isInternal()) {
			message = messages.get(--endPos);
		}

		int pos = getPosition(position.currentMessageStrId);
		if (pos > 0 && (startPos - 30) <= pos && pos <= endPos && pos < (messages.size() - 30)) {
			startPos = pos + 30;
		}
		if (startPos < endPos) {
			for (int i = startPos; i <= endPos; i++) {
				messages.remove(startPos);
			}
		}
		// Removes an internal message left directly above the cut.
		if (startPos > 0 && messages.get(startPos - 1).isInternal()) {
			messages.remove(startPos - 1);
		}
	}

	/**
	 * Keeps the last 150 messages; internal messages right at the cut are removed along with the
	 * top. If the reading position lies inside the cut or up to 30 below it, the cut moves to 30
	 * above it. Example: 300 messages with reading at 160 makes endPos 130, so indexes 0 to 130
	 * are removed.
	 */
	public synchronized void trimTop() {
		if (messages == null || messages.size() <= 150) {
			return;
		}

		if (position == null) {
			loadPosition();
		}

		int startPos = 0;
		int endPos = (messages.size() - 150) + startPos;
		Message message;
		while (endPos < messages.size() && (message = messages.get(endPos)) != null && message.isInternal()) {
			endPos++;
		}

		int pos = getPosition(position.currentMessageStrId);
		if (pos > 0 && startPos <= pos && pos <= endPos + 30) {
			endPos = pos - 30;
		}
		if (startPos < endPos) {
			for (int i = startPos; i <= endPos; i++) {
				messages.remove(startPos);
			}
		}
	}

	/**
	 * Only continues when a reading position is recorded. It removes everything from the top
	 * through the first gap notice, when that notice lies above the reading position.
	 */
	public synchronized void trimTopToGap() {
		if (Globals.debug) {
			Log.d(TAG, "trimToGap");
		}
		if (position == null) {
			loadPosition();
		}

		if (position.currentMessageStrId == null) {
			return;
		}

		int pos = getPosition(position.currentMessageStrId);
		if (Globals.debug) {
			Log.d(TAG, "-- current " + position.currentMessageStrId);
		}
		if (Globals.debug) {
			Log.d(TAG, "-- pos " + pos);
		}

		int gapPos = 0;
		Message message = null;
		while (gapPos < messages.size()) {
			message = messages.get(gapPos);
			if (message != null && message.isGapNotice()) {
				break;
			}
			gapPos++;
		}
		if (Globals.debug) {
			Log.d(TAG, "-- gapPos " + gapPos);
		}
		if (message != null && gapPos < pos) {
			while (gapPos >= 0) {
				messages.remove(0);
				gapPos--;
			}
		}
	}
}
