package com.torledex.droid.model;

import android.net.Uri;
import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.api.TorleDexAPI;
import com.torledex.droid.api.OwlyAPI;
import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.api.TwitterSearchAPI;
import com.torledex.droid.util.Helper;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account for one Twitter user. The transient fields (cached id string, API clients, loaded lists)
 * are not serialized and are rebuilt on demand after deserialization.
 */
public class TwitterAccount extends Account implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Hoot Twitter Account";

	
	/** The id-str key, used to identify an account in a map */
	transient String idstr = null;
	
	/** The screen name of the account */
	public String name;	
	/** The full name of the user */
	public String fullName;
	
	/**	The original TwitterAPI instance for this account */
	transient TwitterAPI twitterAPI = null;
	transient OwlyAPI owlyAPI = null;
	/**
	 * Shared by every account, created on the first call to twitterSearchAPI().
	 */
	static TwitterSearchAPI twitterSearchAPI = null;
	
	
	/**
	 * TorleDex specific variables 
	 */
	public long torleDexId = -1;		// id in the TorleDex database
	
	/*
	 * Twitter specific variables 
	 */
	
	/** The loaded list of lists (o_o) for this account */
	transient SoftReference<List<TwitterList>> twitterLists = null;
	
	/**
	 * Soft references can be cleared by the garbage collector under memory pressure, so the
	 * getters return null both before loading and after clearing; callers must be ready to load
	 * again.
	 */
	transient SoftReference<List<TwitterSearch>> twitterSearches = null;
	
	
	/** The ow.ly messages for this account */
	transient SoftReference<LocalMessageList.SimpleMessageList> owlyMessagesSoftRef = null;

	
	/** If twitter is used directly, the list of user and password */
	public String login, password;
	
	/** Alternatively, if oauth is used, the oauth accessToken and secrets */
	public String accessToken, accessSecret;
	
	
	public boolean confirmBeforeSending; 
	public boolean followTorledex;
	public boolean followHootdroid;
	
	
	public String userId;
	public String screenName;
	public String profileImageUrl;
	
	/** Profiles known to this account, offered as suggested words */
	public Set<String> knownProfiles;
	
	/**
	 * Static, so the last successful load by any account is what every account's
	 * twitterTrendingTopics() returns.
	 */
	static SoftReference<List<TwitterSearch>> twitterTrendingTopics = null;
	
	/** The pattern of an ow.ly URL */
	static final Pattern OWLY_URL_ONLY_REGEXP = Pattern.compile("(?im:(http\\:\\/\\/ow\\.ly\\/[^\\/]{3,}))");
	

	
	/**
	 * login and screenName start out equal to name; validate() later replaces name and screenName
	 * with the server's values.
	 */
	public TwitterAccount(String name, String password) {
		this.name = name;
		this.login = name;
		this.password = password;
		
		accessToken = null;
		accessSecret = null;
		confirmBeforeSending = false;
		followTorledex = false;
		followHootdroid = false;
		
		userId = null;
		screenName = this.name;
		profileImageUrl = null;
		
		knownProfiles = null; 
	}

	/** Creates an account from existing OAuth credentials */
	public TwitterAccount(String username, String accessToken, String accessSecret) {
		// Passing a null password means twitterAPI() can only authenticate when accessToken is
		// non-empty.
		this(username, (String)null);
		this.accessToken = accessToken;
		this.accessSecret = accessSecret;
	}
	
	/**
	 * Duplicates the account instance
	 * @return the copy
	 */
	@Override
	public TwitterAccount clone() {
		// The transient API and cache fields are not copied. The
		// knownProfiles set itself is shared, so profiles added to one account appear in the
		// other.
		TwitterAccount o = new TwitterAccount(login, password);
		o.name = name;
		o.fullName = fullName;
		o.accessToken = accessToken;
		o.accessSecret = accessSecret;
		o.torleDexId = torleDexId;
		o.confirmBeforeSending = confirmBeforeSending;
		o.followTorledex = followTorledex;
		o.followHootdroid = followHootdroid;
		
		o.userId = userId;
		o.screenName = screenName;
		o.profileImageUrl = profileImageUrl;
		
		o.knownProfiles = knownProfiles;
		
		return o;
	}
	
	/** Returns the torledex-compatible idstr for twitter */
	@Override
	public String idstr() {
		// Built from name on the first call and then kept, so a later change to name (for example
		// in validate()) does not change it.
		if ( idstr == null ) idstr = "twitter_" + this.name;
		return idstr;
	}
	
	/** Returns the unique name. */
	@Override
	public String name() { return name; }
	
	/** Returns the short name. */
	@Override
	public String shortName() { return name; }
	
	/** Returns the long name. */
	@Override
	public String longName() { return fullName; }
	
	/** Returns the URL to the avatar for this account (or null if not available) */
	@Override
	public String iconUrl() 		{ return profileImageUrl; }
	
	/** Returns a short string describing the account type (e.g. "Twitter") */
	@Override
	public String typeLabel() 		{ return "Twitter"; }
	
	/**	Returns the torleDexId associated to this Twitter account */
	@Override
	public long torleDexId()		{ return torleDexId; }
	
	/** Returns true if message originated from this account */
	@Override
	public boolean isOriginOf(Message msg) {
		// Never matches when either userId is null.
		return msg.userId != null && msg.userId.equals(userId);
	}
	
	/**
	 * Returns true if a confirmation is required before sending, per account
	 */
	@Override
	public boolean confirmBeforeSending() { return confirmBeforeSending; }
	
	
	/** Clears the cached API instance so it is recreated on next use */
	public void reset() {
		// Only the Twitter client is dropped; an existing ow.ly client keeps the credentials it
		// was created with.
		twitterAPI = null;
	}
	
	/** Sets the Twitter oAuth account */
	public void setOAuthCredentials(String token, String secret) {
		this.accessToken = token;
		this.accessSecret = secret;
		reset();
	}
	
	
	/** Returns the twitter API for this account */
	public TwitterAPI twitterAPI() {
		// Built once. A stored token is used directly; otherwise login and password are exchanged
		// through xAuth, and the resulting token and secret are kept on this account for later
		// calls.
		if ( twitterAPI == null ) {
			twitterAPI = new TwitterAPI();
			if ( accessToken != null && accessToken.length() > 0 ) {
				twitterAPI.setOAuthAccessKeys(accessToken, accessSecret);
			} 
			else {
				// Using basic authentication, we need to convert to OAuth
				twitterAPI.setOAuthAccessKeys(null, null);
				// If the exchange fails, the client remains cached without keys; reset() or
				// setOAuthCredentials() is needed before another attempt.
				TwitterAPI.TwitterResponse response = twitterAPI.xauthAccessToken(login, password);
				if ( response.isOk() ) {
					// The body is form-encoded, e.g. "oauth_token=abc&oauth_token_secret=xyz"
					// yields "abc" and "xyz". The first pattern cannot match inside
					// "oauth_token_secret=" because "_" follows "oauth_token" there.
					Pattern oauthTokenPattern = Pattern.compile("oauth_token=([A-Za-z0-9\\-\\_\\.]+)");
					Pattern oauthTokenSecretPattern = Pattern.compile("oauth_token_secret=([A-Za-z0-9\\-\\_\\.]+)");
					Matcher matcher;
					matcher = oauthTokenPattern.matcher(response.body());
					if ( matcher.find() ) accessToken = matcher.group(1);
					matcher = oauthTokenSecretPattern.matcher(response.body());
					if ( matcher.find() ) accessSecret =  matcher.group(1);
					twitterAPI.setOAuthAccessKeys(accessToken, accessSecret);
				} 
			} 
		}
		
		return twitterAPI;
	}
	
	/**
	 * Return a twitter search api
	 * @return the shared search API instance
	 */
	public TwitterSearchAPI twitterSearchAPI() {
		if (twitterSearchAPI == null) {
			twitterSearchAPI = new TwitterSearchAPI();
		}
		return twitterSearchAPI;
	}
	
	/** Returns the owly API for this account */
	public OwlyAPI owlyAPI() {
		// OAuth Echo is configured only if a token exists when the client is first created.
		if ( owlyAPI == null ) {
			owlyAPI = new OwlyAPI();
			if ( accessToken != null && accessToken.length() > 0 )
				owlyAPI.setOAuthEcho(accessToken, accessSecret);
		}
		
		return owlyAPI;
	}
	
	/**
	 * Validates the credentials of the twitter account, and sync any 
	 * required information (e.g. userId). Also updates the name and 
	 * access set in place.
	 * 
	 * Returns true if the account is valid 
	 */
	public boolean validate() {
		// Returns false on a failed request or a response without screen_name, and then leaves the
		// fields unchanged.
		TwitterAPI.TwitterResponse response = twitterAPI().accountVerifyCredentials();
		if ( response.isOk() ) {
			JSONObject json = response.asJSONObject();
			if ( json.has("screen_name") ) {
				this.userId = json.optString("id"); 
				this.screenName = json.optString("screen_name");
				this.profileImageUrl = json.optString("profile_image_url");
				this.fullName = json.optString("name");
				this.name = json.optString("screen_name");				
				
				// Check if followed torledex or hootdroid
				response = twitterAPI().showFriendship(this.screenName,"torledex");
				if (response.isOk()) {
					json = response.asJSONObject().optJSONObject("relationship");
					if (json!=null) {
						
						json = json.optJSONObject("source");
					}
					if (json != null) {
						boolean follow = json.optBoolean("following",false);
						if (follow) {
							this.followTorledex = true;
						}
					}
				}
				response = twitterAPI().showFriendship(this.screenName,"hootdroid");
				if (response.isOk()) {
					json = response.asJSONObject().optJSONObject("relationship");
					if (json!=null) {
						
						json = json.optJSONObject("source");
					}
					if (json != null ) {
						boolean follow = json.optBoolean("following",false);
						if (follow) {
							this.followHootdroid = true;
						}
					}
				}
				
				return true;
			}				
		} 
		
		return false;
	}
	
	
	/**
	 * Returns the list of loaded lists for this account
	 * @return the loaded lists, or null if not loaded
	 */
	public List<TwitterList> twitterLists() {
		return twitterLists != null ? twitterLists.get() : null;
	}
	
	/**
	 * Loads the list of lists for this account
	 * 
	 * @return returns true if loading was a success
	 */
	public boolean loadTwitterLists() {
		TwitterAPI.TwitterResponse response;
		JSONObject json;
		JSONArray jsonLists;
		List<TwitterList> listOfLists = new ArrayList<TwitterList>();
		
		// Owned lists come first, then subscriptions. A failed request just leaves out its part;
		// the cache is replaced and true is returned either way.
		response = twitterAPI().listsForUser(screenName);
		if ( response != null && response.isOk() ) {
			json = response.asJSONObject();
			if ( json != null ) {
				jsonLists = json.optJSONArray("lists");
				TwitterList.appendListOfLists(this, listOfLists, jsonLists);
			}
		}
		
		// Saved lists by others (not owned)
		response = twitterAPI().listsSubscriptionsForUser(screenName);
		if ( response != null && response.isOk() ) {
			json = response.asJSONObject();
			if ( json != null ) {
				jsonLists = json.optJSONArray("lists");
				TwitterList.appendListOfLists(this, listOfLists, jsonLists);
			}
		}
		
		twitterLists = new SoftReference<List<TwitterList>>(listOfLists);			
		return true;
	}
	
	
	/**
	 * Returns list of Twitter saved searches for this account 
	 */
	public List<TwitterSearch> twitterSearches() {
		return twitterSearches != null ? twitterSearches.get() : null;
	}
	
	/**
	 * Loads the list of twitter saved searches
	 * 
	 */
	public boolean loadTwitterSearches() {
		TwitterAPI.TwitterResponse response;
		JSONArray jsonSearches;
				
		response = twitterAPI().savedSearches();
		
		if (response != null && response.isOk() ) {
			jsonSearches = response.asJSONArray();
			twitterSearches = new SoftReference<List<TwitterSearch>>(
					TwitterSearch.listOfSearches(this, jsonSearches));
			if (twitterSearches != null && twitterSearches.get() != null ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the list of Twitter trending topics 
	 */
	public List<TwitterSearch> twitterTrendingTopics() {
		return twitterTrendingTopics != null ? twitterTrendingTopics.get() : null;
	}
	
	/**
	 * Loads the list of twitter trending topics
	 * 
	 */
	public boolean loadTwitterTrendingTopics() {
		TwitterSearchAPI.TwitterSearchResponse response;
		JSONArray jsonSearches = null;
		
		JSONObject json;
		JSONObject jsonTrends;
		
		response = twitterSearchAPI().trendsCurrent();
		
		if (response != null && response.isOk() ) {
			json = response.asJSONObject();
			if (json != null) {
				jsonTrends = json.optJSONObject("trends");
				// Takes the first key that is not "as_of". JSONObject key order is unspecified, so
				// with several date keys the chosen one is not fixed.
				Iterator<?> i = jsonTrends.keys();
				while(i.hasNext()) {
					String key = (String) i.next();
					if (!key.equals("as_of")) {
						jsonSearches = jsonTrends.optJSONArray(key);
						break;
					}
				}
			}
			if (jsonSearches != null) {
				twitterTrendingTopics = new SoftReference<List<TwitterSearch>>(
						TwitterSearch.listOfSearches(this, jsonSearches));
			}
			if (twitterTrendingTopics != null && twitterTrendingTopics.get() != null ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the ow.ly message list 
	 * @return the loaded ow.ly messages, or null if not loaded
	 */
	public MessageList owlyMessages() {
		return owlyMessagesSoftRef != null ? owlyMessagesSoftRef.get() : null;
	}
	
	/**
	 * Loads two pages of 200 messages from the account's timeline and keeps 
	 * those containing an ow.ly URL in an ow.ly message list.
	 * 
	 */
	public boolean loadOwlyMessages() {
		TwitterAPI.TwitterResponse response;
		JSONArray jsonMessages;
		JSONObject json;
		Message m;
		String text;
		Matcher matcher;
		
		/** We load 2 pages of 200 items */
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("count", "200");
		
		LocalMessageList.SimpleMessageList owlyMessages = new LocalMessageList.SimpleMessageList(this, "owly");
		owlyMessages.initialize();
		
		for (int page = 1; page <= 2; page++) {
			options.put("page", Integer.toString(page));
			response = twitterAPI().statusesUserTimeline(options);
			
			/** Check that we could load messages */
			if ( response != null && response.isOk() ) {
				jsonMessages = response.asJSONArray();
				/** Sweep through the messages received */
				if ( jsonMessages != null ) {
					for (int i = 0; i < jsonMessages.length(); i++) {
						json = jsonMessages.optJSONObject(i);
						if (json != null) {
							text = json.optString("text");
							matcher = OWLY_URL_ONLY_REGEXP.matcher(text);
							if (matcher.find()) {
								// Only statuses whose text contains an ow.ly URL are parsed and
								// kept.
								m = owlyMessages.processOneMessage(json);
								owlyMessages.messages.add(m);
							}
						}
					}
				}
			}
		}
		
		owlyMessagesSoftRef = new SoftReference<LocalMessageList.SimpleMessageList>(owlyMessages);
		
		return true;
	}	
	
	public Profile asProfile() {
		Profile p = new Profile();
		p.screenName = this.screenName;
		p.fullName = this.fullName;
		p.profileImageUrl = this.profileImageUrl;
		
		return p;
	}
	
	/**
	 * Adds a known profile for this account 
	 */
	public void addKnownProfile(String name) {
		if (knownProfiles == null) {
			knownProfiles = new HashSet<String>();
		}
		knownProfiles.add(name);
	}
	
	/**
	 * Appends a list of suggested words related to this account
	 * @param suggestedWords
	 */
	public void contributeSuggestedWords(Set<String> suggestedWords) {
		// One buffer is reused, cleared before each word; name "bob" yields "@bob".
		StringBuffer sb = new StringBuffer();
		sb.setLength(0);
		suggestedWords.add(sb.append("@").append(this.name).toString());		
		if (knownProfiles!=null) {
			for (String profile : knownProfiles) {
				sb.setLength(0);
				suggestedWords.add(sb.append("@").append(profile).toString());		
			}
		}
		return;
	}
	
	
	
	/**
	 * Returns the outbox list managed by torledex
	 */
	@Override
	public MessageList getOutboxList() {
		return new TwitterMessageList.TwitterOutboxList(this);
	}
	
	/** 
	 * @return int - 
	 * 	0 = sent
	 *  1 = scheduled
	 *  21 = failed to send - bad request, or no TorleDex account to schedule with
	 *  22 = failed to send - other error
	 * 
	 */
	@Override
	public int post(Message msg) {

		if (msg != null && msg.dateInMillis < 0 ) {
		}
		
		// Each attachment key is a placeholder in the text, replaced by the uploaded ow.ly URL. A
		// copy of the keys is iterated because entries are removed inside the loop. On failure,
		// dateInMillis becomes -1 and 22 is returned before anything is sent. Attachments already
		// uploaded have been substituted and removed by then.
		if ( msg.attachments != null ) {
			OwlyAPI owly = owlyAPI();
			OwlyAPI.OwlyResponse response = null;

			Set<String> set = new HashSet<String>(msg.attachments.keySet());
			for (String pattern : set) {
				try {
					response = owly.photoUpload(this, Uri.parse(msg.attachments.get(pattern)));
					if ( response.isOk() ) {
						JSONObject json;
						json = response.asJSONObject();
						json = json.getJSONObject("results");
						String owlyUrl = json.getString("url");
						if(Globals.debug) Log.d(TAG, "Uploaded image as "+ owlyUrl);
						msg.text = msg.text.replace(pattern, owlyUrl);
						msg.attachments.remove(pattern);
					} else {
						msg.dateInMillis = - 1;
						Log.e(TAG,"Error uploading to owly (Owly error)");
						if (response != null) {
							Log.e(TAG,response.toString());
						}
						return Account.POST_FAILED_UNEXPECTED;
					}
				} catch (JSONException e) {
					msg.dateInMillis = -1;
					Log.e(TAG,"Error uploading to owly (JSON Exception)", e);
					if (response != null) {
						Log.e(TAG,response.toString());
					}
					return Account.POST_FAILED_UNEXPECTED;
				}
			}
		}
		
		/** Proceed depending on the message type */
		
		if ( msg.type == Message.DIRECT ) {
			TwitterAPI.TwitterResponse response;
			response = twitterAPI().directMessagesNew(msg.text, msg.inReplyToScreenName);
			if ( response.isOk() ) {
				return Account.POST_SENT_OK;
			} else 
				if ( response.isBadRequest() ) {
					return Account.POST_FAILED_REJECTED;
				} else {
					return Account.POST_FAILED_UNEXPECTED;
				}
		} 
		else if (msg.type == Message.REPOST) {
			TwitterAPI.TwitterResponse response = twitterAPI().statusesRetweet(msg.inReplyToStrId);
			if (response.isOk()) {
				return Account.POST_SENT_OK;
			} else 
				if (response.isBadRequest()) {
					return Account.POST_FAILED_REJECTED;
				} else {
					return Account.POST_FAILED_UNEXPECTED;
				}
		}
		else if (msg.type == Message.SCHEDULED && msg.dateInMillis > 0 ) {
			Log.d(TAG,"Schedule message");
			
			if (Workspace.torleDexAccount() != null) {
				TorleDexAPI.TorleDexResponse response = Workspace.torleDexAccount().scheduleMessage(this, msg);
				if ( response.isOk() ) {
					return Account.POST_SCHEDULED_OK;
				} else 
					if ( response.isBadRequest() ) {
						return Account.POST_FAILED_REJECTED;
					} else {	// otherwise
						return Account.POST_FAILED_UNEXPECTED;
					}
			} else {
				// A missing TorleDex account is reported with the same code as a bad request.
				return Account.POST_FAILED_REJECTED; 
			}
		}
		else {
			
			// Sending through Twitter or Torledex ?
			if ( Globals.sendThroughTorledex && 
					Workspace.torleDexAccount() != null && this.userId != null ) {
				TorleDexAPI.TorleDexResponse response = Workspace.torleDexAccount().sendMessage(this, msg);
				if ( response.isOk() ) {
					return Account.POST_SENT_OK;
				} else 
					if ( response.isBadRequest() ) {
						return Account.POST_FAILED_REJECTED;
					} else {	// otherwise
						return Account.POST_FAILED_UNEXPECTED;
					}				
			} else {
				TwitterAPI.TwitterResponse response;
				// "0" and "" are treated the same as no reply id.
				if ( msg.inReplyToStrId != null && 
						! msg.inReplyToStrId.equals("0") &&
						! msg.inReplyToStrId.equals("") ) {
					response = twitterAPI().statusesUpdate(msg.text, msg.inReplyToStrId);
				} else
					response = twitterAPI().statusesUpdate(msg.text);
				
				if ( response.isOk() ) {
					return Account.POST_SENT_OK;
				} else
					if ( response.isBadRequest() ) {
						return Account.POST_FAILED_REJECTED;
					} else {
						return Account.POST_FAILED_UNEXPECTED;
					}
			}
		}
	}
	
	@Override
	public StringBuffer appendAccountInfoForTorledex(StringBuffer sb) {
		// Writes "id":{"userId":…,"username":…,"auth1":token,"auth2":secret,"type":"TWITTER"} with
		// no surrounding separator, so commas between entries are up to the caller.
		sb.append("\"").append(this.torleDexId()).append("\":");
		sb.append("{");
		Helper.appendStringAsJSON(sb.append("\"userId\":"), this.userId).append(",");
		Helper.appendStringAsJSON(sb.append("\"username\":"), this.screenName).append(",");
		Helper.appendStringAsJSON(sb.append("\"auth1\":"),this.accessToken).append(",");
		Helper.appendStringAsJSON(sb.append("\"auth2\":"),this.accessSecret).append(",");
		sb.append("\"type\":\"TWITTER\"");
		sb.append("}");
		return sb;
	}
	
}
