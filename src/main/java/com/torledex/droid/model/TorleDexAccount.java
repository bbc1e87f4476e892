/*
 * Holds the email and password for the account server and drives calls to it. authenticator and
 * torleDexAPI build a basic-auth client on first use; the cached copies are transient, so they are
 * rebuilt after deserialization. signup registers a new member statically and leaves any server
 * error in signupError. importSettings downloads the saved setup into Workspace: accounts that
 * validate, then tabs whose boxes map to message lists, ordered by the server's order arrays.
 * sendMessage, scheduleMessage and updateAccount push messages and social-account credentials.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.api.Client;
import com.torledex.droid.api.TorleDexAPI;
import com.torledex.droid.util.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorleDexAccount implements Serializable {

	private static final String TAG = "TorleDex Account";
	private static final long serialVersionUID = 1L;

	/**
	 * Credentials are serialized with the object, unlike the transient client fields below.
	 */
	public String email;
	public String password;
	
	/**
	 * Static and shared by every instance; each signup call resets it, and only a failed signup
	 * that got a response fills it.
	 */
	public static String signupError;
	
	public TorleDexAccount(String email, String password) {
		this.email = email;
		this.password = password;
	}

	/**
	 * Transient, so it is null after deserialization and rebuilt from email and password on first
	 * use.
	 */
	transient Client.Authenticator authenticator = null;
	
	public Client.Authenticator authenticator() {
		if (authenticator == null) {
			authenticator = new Client.BasicAuth(email, password);
		}
		return authenticator;
	}

	transient TorleDexAPI torleDexAPI = null;
	
	/**
	 * Built once; later changes to email or password do not reach an authenticator that is already
	 * cached.
	 */
	public TorleDexAPI torleDexAPI() {
		if (torleDexAPI == null) {
			torleDexAPI = new TorleDexAPI();
			torleDexAPI.setAuthenticator(authenticator());
		}
		return torleDexAPI;
	}

	/**
	 * Counts as valid when the import request succeeds; unlike importSettings, it leaves Workspace
	 * untouched.
	 */
	public boolean validate() {
		TorleDexAPI.TorleDexResponse response = torleDexAPI().accountImport();
		return response.isOk();
	}
	
	public boolean unlimitedAccounts() { return Globals.pro; }
	
	/**
	 * -1 stands for no limit; otherwise the limit is 3 accounts.
	 */
	public int accountLimit() { return Globals.pro? -1:3; }
	
	public static int accountLimitWhenNotSignedUp() { return Globals.pro? -1:3; }
	
	public static TorleDexAccount signup(String fullName, String email, String password) {
		// Cleared first so an earlier attempt's error never survives a new call.
		signupError = null;
		TimeZone tz = TimeZone.getDefault();
		String timezoneId = tz.getID();
		Log.d(TAG,"TIMEZONE: "+timezoneId);
		TorleDexAPI api = new TorleDexAPI();
		// No credentials are sent, since the member does not exist yet.
		api.setAuthenticator(null); 
		TorleDexAPI.TorleDexResponse response = api.memberSignup(fullName, email, password, timezoneId);
		// A null response returns null with signupError left null; an error response returns null
		// and stores the "error" field.
		if (response != null && response.isOk()) {
			return new TorleDexAccount(email,password);
		} else {
			if (response!=null) {
				signupError = response.asJSONObject().optString("error"); 
			}
			return null;
		}
	}

	/**
	 * Returns false and changes nothing when the import request fails; on success it replaces the
	 * whole workspace.
	 */
	public boolean importSettings() {
		boolean ok = false;
		TorleDexAPI.TorleDexResponse response = torleDexAPI().accountImport();
		if (response.isOk()) {
			Log.d(TAG, "response OK");
			// clear
			Workspace.accounts().clear();
			// Everything is cleared before parsing, so any account that fails validation or any
			// tab that fails to parse is simply gone afterwards.
			Workspace.tabs().clear();
			// Accounts are keyed by socialNetworkId as text, which is how each box later names its
			// account.
			HashMap<String,Account> accountMap = new HashMap<String,Account>();
			JSONObject json = response.asJSONObject();
			// accounts
			JSONObject accountsJson = json.optJSONObject("twitterAccounts");
			if (accountsJson != null) {
				Log.d(TAG, "twitter accounts");
				for (Iterator iter = accountsJson.keys(); iter.hasNext(); ) {
					String accountId = (String)iter.next();
					JSONObject accountJson = accountsJson.optJSONObject(accountId);
					if (accountJson != null) {
						Log.d(TAG, "twitter account "+accountJson.optString("username"));
						TwitterAccount newAccount;
						
						// An "auth2" field selects the token-pair constructor; otherwise "auth1"
						// alone goes to the password constructor.
						if (accountJson.has("auth2")) {
							Log.d(TAG, "using oauth");
							newAccount = new TwitterAccount(accountJson.optString("username"), accountJson.optString("auth1"), accountJson.optString("auth2"));
						} else {
							Log.d(TAG, "using password");
							newAccount = new TwitterAccount(accountJson.optString("username"), accountJson.optString("auth1"));
						}
						// -1 when the JSON carries no socialNetworkId.
						newAccount.torleDexId = accountJson.optLong("socialNetworkId",-1);
						newAccount.reset();
						// Only accounts that validate are added and mapped, so boxes naming a
						// rejected account find no entry and are dropped.
						if (newAccount.validate()) {
							accountMap.put(accountJson.optString("socialNetworkId"),newAccount);
							Workspace.accounts().add(newAccount);
						}
					}
				}
			}
			if (Globals.facebook) {
				accountsJson = json.optJSONObject("facebookAccounts");
				if (accountsJson != null) {
					Log.d(TAG, "facebook accounts");
					for (Iterator iter = accountsJson.keys(); iter.hasNext(); ) {
						String accountId = (String)iter.next();
						JSONObject accountJson = accountsJson.optJSONObject(accountId);
						if (accountJson != null) {
							Log.d(TAG, "facebook account "+accountJson.optString("username"));
							FacebookAccount newAccount;
							
							newAccount = new FacebookAccount();
							// Both name and fullName come from the same "username" field.
							newAccount.name = (accountJson.optString("username"));
							newAccount.fullName = (accountJson.optString("username"));
							newAccount.setSessionCredentials(accountJson.optString("auth1"));
							newAccount.profileImageUrl = (accountJson.optString("avatar"));
							newAccount.torleDexId = accountJson.optLong("socialNetworkId",-1);
							newAccount.reset();
							if (newAccount.validate()) {
								// Key comes from torleDexId, so a missing socialNetworkId is
								// stored under "-1".
								accountMap.put(Long.toString(newAccount.torleDexId),newAccount);
								Log.d(TAG, "-- added!");
								Workspace.accounts().add(newAccount);
							}
						}
					}
				}
			}

			// tabs
			JSONArray tabsJson = json.optJSONArray("tabs");
			if (tabsJson != null) {
				Log.d(TAG, "tabs");
				HashMap<String,Tab> tabMap = new HashMap<String,Tab>();
				for (int iTab=0; iTab<tabsJson.length(); ++iTab) {
					JSONObject tabJson = tabsJson.optJSONObject(iTab);
					if (tabJson != null && tabJson.optString("title") != null) {
						Log.d(TAG, "tab "+iTab+" "+tabJson.optString("title"));
						Tab newTab = new Tab(tabJson.optString("title"));
						JSONArray boxesJson = tabJson.optJSONArray("boxes");
						if (boxesJson != null) {
							if(Globals.debug) Log.d(TAG, "boxes");
							HashMap<String,MessageList> boxMap = new HashMap<String,MessageList>();
							for (int iBox=0; iBox<boxesJson.length(); ++iBox) {
								JSONObject boxJson = boxesJson.optJSONObject(iBox);
								if (boxJson != null) {
									if(Globals.debug) Log.d(TAG, "box "+iBox+" "+boxJson.optString("type")+" "+boxJson.optString("terms"));
									MessageList ml = null;
									String type = null;
									String socialNetworkType = boxJson.optString("socialNetworkType");
									// The network type is matched case-insensitively; any other
									// value yields no list for the box.
									if (socialNetworkType != null && socialNetworkType.toLowerCase().equals("twitter")) {
										TwitterAccount accountObj = (TwitterAccount)accountMap.get(boxJson.optString("socialNetworkId"));
										type = boxJson.optString("type");
										if (type != null) {
											type = type.toLowerCase();
										}
										if (type!=null) {
											// Account-bound types need a mapped account, while
											// search, brand and group boxes are built with no
											// account.
											if (type.equals("home") && accountObj != null) {
												ml = new TwitterMessageList.TwitterHomeList(accountObj);
											} else if (type.equals("mention") && accountObj != null) {
												ml = new TwitterMessageList.TwitterMentionsList(accountObj);
											} else if (type.equals("dm_in") && accountObj != null) {
												ml = new TwitterMessageList.TwitterDirectReceivedList(accountObj);
											} else if (type.equals("dm_out") && accountObj != null) {
												ml = new TwitterMessageList.TwitterDirectSentList(accountObj);
											} else if (type.equals("outbox") && accountObj != null) {
												ml = new TwitterMessageList.TwitterOutboxList(accountObj);
											} else if (type.equals("pending") && accountObj != null) {
												ml = new TwitterMessageList.TwitterPendingStatusesList(accountObj);
											} else if (type.equals("sent") && accountObj != null) {
												ml = new TwitterMessageList.TwitterSentStatusesList(accountObj);
											} else if (type.equals("fav") && accountObj != null) {
												ml = new TwitterMessageList.TwitterFavoritesList(accountObj);
											} else if (type.equals("search")) {
												ml = new TwitterSearchMessageList(boxJson.optString("terms"));
											} else if (type.equals("brand")) {
												// Terms split on "|" and each is quoted before
												// joining with " OR ", so a|b c becomes "a" OR "b
												// c".
												String[] brands = boxJson.optString("terms").split("\\|");
												for (int iBrand=0; iBrand<brands.length; ++iBrand) {
													brands[iBrand] = "\""+brands[iBrand]+"\"";
												}
												ml = new TwitterSearchMessageList(Helper.join(brands, " OR "));
											} else if (type.equals("group")) {
												// Names are split on commas and handed to
												// Helper.joinWithPrefix with "from:" and " OR ".
												String[] names = boxJson.optString("terms").split("\\,");
												ml = new TwitterSearchMessageList(Helper.joinWithPrefix("from:", names, " OR "));
											} else if (type.equals("list")) {
												TwitterAccount account = (TwitterAccount)accountMap.get(boxJson.optString("socialNetworkId"));
												if (account != null) {
													// A title such as "@alice/friends" gives owner
													// "alice" and list "friends"; a title without a
													// leading "@" or a "/" yields no list.
													String[] titleSplit = boxJson.optString("title").split("\\/");
													if (titleSplit.length > 1 && titleSplit[0].startsWith("@")) {
														ml = new TwitterMessageList.TwitterListStatusesList(account,titleSplit[0].substring(1),titleSplit[1]);
													}
												}
											}
										}
									} else if (socialNetworkType != null && socialNetworkType.toLowerCase().equals("facebook")) {
										FacebookAccount accountObj = (FacebookAccount)accountMap.get(boxJson.optString("socialNetworkId"));
										type = boxJson.optString("type");
										if (type != null) {
											type = type.toLowerCase();
										}
										if (type!=null) {
											// "f_home_stream" is the only Facebook box type
											// recognised.
											if (type.equals("f_home_stream") && accountObj != null) {
												ml = new FacebookMessageList.FacebookHomeList(accountObj);
											} 
										}
									}
									if (ml != null) {
										if(Globals.debug) Log.d(TAG,"adding list "+ml.idstr()+" under "+boxJson.optString("boxId"));
										// Boxes are keyed by boxId, so a repeated boxId replaces
										// the earlier list.
										boxMap.put(boxJson.optString("boxId"), ml);
									}
								}
							}
							ArrayList<Stream> streamList = new ArrayList<Stream>();
							// Streams follow boxOrder first; each placed box is removed from
							// boxMap, so an id repeated in the order adds only one stream.
							JSONArray boxOrderJson = tabJson.optJSONArray("boxOrder");
							if (boxOrderJson != null) {
								for (int iOrder=0; iOrder<boxOrderJson.length(); ++iOrder) {
									MessageList ml = boxMap.get(boxOrderJson.optString(iOrder));
									if (ml != null) {
										if(Globals.debug) Log.d(TAG,"final order "+ml.idstr());
										Stream newStream = new Stream(ml);
										// Direct-received and mentions streams get notify set; all
										// other streams keep the Stream default.
										if (ml instanceof TwitterMessageList.TwitterDirectReceivedList) {
											newStream.notify = true;
										} else if (ml instanceof TwitterMessageList.TwitterMentionsList) {
											newStream.notify = true;
										}
										streamList.add(newStream);
										boxMap.remove(boxOrderJson.optString(iOrder));
									}
								}
							}
							// Boxes missing from boxOrder go after the ordered ones, in HashMap
							// iteration order, which is not defined.
							for (MessageList ml : boxMap.values()) {
								if(Globals.debug) Log.d(TAG,"final order "+ml.idstr());
								streamList.add(new Stream(ml));
							}
							
							newTab.streams = streamList;
							if(Globals.debug) Log.d(TAG,"adding tab "+newTab.name+" under "+tabJson.optString("tabId"));
							// Only tabs that carry a "boxes" array reach tabMap; a tab without one
							// is dropped, even if it has a title.
							tabMap.put(tabJson.optString("tabId"), newTab);
						}
					}
				}
				JSONArray tabOrderJson = null;
				try {
					// Reads member.memberPreference.tabOrder; if any level is missing,
					// getJSONObject or getJSONArray throws JSONException, which is caught and
					// leaves the order null.
					tabOrderJson = json.getJSONObject("member").getJSONObject("memberPreference").getJSONArray("tabOrder");
				} catch (NullPointerException e) {
				} catch (JSONException e) {
				}
				if (tabOrderJson != null) {
					for (int iOrder=0; iOrder<tabOrderJson.length(); ++iOrder) {
						Tab tab = tabMap.get(tabOrderJson.optString(iOrder));
						if (tab != null) {
							Workspace.tabs().add(tab);
							tabMap.remove(tabOrderJson.optString(iOrder));
						}
					}
				}
				// Tabs absent from the order, or all tabs when there is no order, are appended in
				// HashMap iteration order.
				for (Tab tab : tabMap.values()) {
					Workspace.tabs().add(tab);
				}
			}
			// This login becomes the workspace's account only after a successful import.
			Workspace.setTorleDexAccount(this);
			ok = true;
		}
		return ok;
	}

	public TorleDexAPI.TorleDexResponse scheduleMessage(Account account, Message message) {
		// The caller's message object is changed to SCHEDULED and stays that way after the send.
		message.type = Message.SCHEDULED;
		return sendMessage(account,message);
	}
	
	public TorleDexAPI.TorleDexResponse sendMessage(Account account, Message message) {
		// appendAccountInfoForTorledex writes the body, and the braces here wrap it into one
		// object string.
		StringBuffer accountInfo = new StringBuffer();
		accountInfo.append("{");
		account.appendAccountInfoForTorledex(accountInfo);
		accountInfo.append("}");
		TorleDexAPI.TorleDexResponse response = torleDexAPI().networkNewMessage(message, account.torleDexId(), accountInfo.toString());
		return response;
	}
	
	/**
	 * Instance field; each updateAccount call clears it first.
	 */
	public String lastErrorMessage = null;
	
	/**
	 * torleDexId > 0 means the server already knows the account, so only its tokens are
	 * refreshed. Otherwise it is registered and the new id is stored. lastErrorMessage is set only
	 * when registration fails with a response.
	 */
	public boolean updateAccount(TwitterAccount twitterAccount) {
		lastErrorMessage = null;
		if (twitterAccount.torleDexId > 0) {
			TorleDexAPI.TorleDexResponse response = torleDexAPI().twitterUpdateAuth(twitterAccount.torleDexId, twitterAccount.accessToken, twitterAccount.accessSecret);
			if (response != null && response.isOk()) {
				return true;
			}
		} else {
			TorleDexAPI.TorleDexResponse response = torleDexAPI().twitterNewAccount(twitterAccount.screenName, twitterAccount.accessToken, twitterAccount.accessSecret);
			if (response != null && response.isOk()) {
				JSONObject json = response.asJSONObject();
				if (json != null) {
					JSONObject socialNetwork = json.optJSONObject("socialNetwork");
					if (socialNetwork != null) {
						// optLong gives 0 when the id is missing, and the >0 test then treats the
						// account as unregistered on the next call.
						twitterAccount.torleDexId = socialNetwork.optLong("socialNetworkId");
					}
				}
				// Registration counts as success even when the response carries no id.
				return true;
			} else if (response != null) {
				JSONObject json = response.asJSONObject();
				if (json != null) {
					lastErrorMessage = json.optString("error"); 
				}
			}
		}
		return false;
	}
	
	/**
	 * Facebook accounts are not synced; this always reports success without any request.
	 */
	public boolean updateAccount(FacebookAccount accountObj) {
		return true;
	}
	
}
