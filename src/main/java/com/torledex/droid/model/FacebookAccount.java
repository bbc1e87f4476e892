/*
 * Stores one Facebook login and uses it to reach the Facebook API: the access token is set
 * directly or exchanged from a session, a FacebookAPI client is built lazily from it, and validate
 * fills the profile fields from the logged-in user. Posting goes through the TorleDex account for
 * scheduled messages or when so configured, and otherwise straight to Facebook, with the outcome
 * mapped to an Account post code. Transient fields are rebuilt at runtime instead of being
 * serialized.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.api.FacebookAPI;
import com.torledex.droid.api.TorleDexAPI;
import com.torledex.droid.util.Helper;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAccount extends Account implements Serializable
{

	private static final long serialVersionUID = 1L;

	private static final String TAG = "Hoot Facebook Account";

	// BUILTIN PROPERTIES:
	public String name; // duplicate of fullName
	transient String idstr = null; // transient: calculated at runtime

	// API ACCESS:
	transient FacebookAPI facebookAPI = null;

	// BASIC PROPERTIES:
	public long torleDexId = -1;
	public String accessToken = null;
	public boolean confirmBeforeSending = false;

	// FIELDS USED TO CACHE CALLS:
	public boolean fanTorledex = false;
	public boolean fanHootdroid = false;

    public String oid = null;
	public String fullName = null;
	public String profileImageUrl = null;


	@Override
	public FacebookAccount clone() {
		// Copies settings and profile data; the fan flags are not copied, so a clone starts with
		// both false, and it rebuilds its own id and API client on first use.
		FacebookAccount other = new FacebookAccount();
		// BASIC PROPERTIES:
		other.name = this.name;
		other.torleDexId = this.torleDexId;
		other.confirmBeforeSending = this.confirmBeforeSending;
		other.accessToken = this.accessToken;

        // DATA:
		other.oid = this.oid;
		other.fullName = this.fullName;
		other.profileImageUrl = this.profileImageUrl;

		// NEVER COPIED:
		// idstr
		// facebookAPI

		return other;
	}

	@Override
	public String idstr() {
		// Computed from name on first call and cached, so a later change to name, such as by
		// validate, does not alter it.
		if (idstr == null) {
			idstr = "fb_" + name;
		}
		return idstr;
	}

	@Override
	public String name() {
		return fullName;
	}

	@Override
	public String shortName() {
		return fullName;
	}

	@Override
	public String longName() {
		return fullName;
	}

	@Override
	public String iconUrl() {
		return profileImageUrl;
	}

	@Override
	public long torleDexId() {
		return torleDexId;
	}

	@Override
	public boolean isOriginOf(Message msg) {
		// Matches the message's user id against the Facebook id set by validate; always false
		// while oid is null.
		return (msg != null && msg.userId != null && msg.userId.equals(oid));
	}

	@Override
	public String typeLabel() {
		return "Facebook";
	}

	@Override
	public boolean confirmBeforeSending() {
		return confirmBeforeSending;
	}

	public void setOAuthCredentials(String oauth) {
		accessToken = oauth;

		// Dropping the client makes the next facebookAPI call build a new one carrying this token.
		reset();
	}

    public void setSessionCredentials(String session) {
        // Cleared first so the exchange runs on a client with no earlier token; if it fails or
        // returns no access_token, the account is left without one.
        accessToken = null;

        reset();

        FacebookAPI.FacebookResponse response = facebookAPI().convertSessionToOauth(session);
        if (response.isOk()) {
            JSONArray jsonAnswer = response.asJSONArray();
            if (jsonAnswer != null && jsonAnswer.length() > 0) {
                JSONObject jsonObject = jsonAnswer.optJSONObject(0);
                if (jsonObject != null) {
                    String token = jsonObject.optString("access_token", null);
                    if (token != null) {
                        setOAuthCredentials(token);
                    }
                }
            }
        }
    }
	public void reset() {
		facebookAPI = null;
	}

	public FacebookAPI facebookAPI() {
		if (facebookAPI == null) {
			facebookAPI = new FacebookAPI();
			// An empty token is treated like null.
			if (accessToken != null && accessToken.length() > 0) {
				facebookAPI.setOAuth2AccessKeys(accessToken);
				Log.d(TAG, "initialized fb api with token");
			} else {
				facebookAPI.setOAuth2AccessKeys(null);
				Log.d(TAG, "initialized fb api without token");
			}
		}
		return facebookAPI;
	}

	/**
	 * Returns true only when the self lookup succeeds and includes an id; then oid, both name
	 * fields and a picture URL built from the id are stored, and on failure they keep their old
	 * values.
	 */
	public boolean validate() {
		FacebookAPI.FacebookResponse response = facebookAPI().getSelf();

		if (response.isOk()) {
			JSONObject json = response.asJSONObject();
			if (json.has("id")) {
                this.oid = json.optString("id");
				this.profileImageUrl = Globals.server("http://graph.facebook.com/") + this.oid + "/picture";
				this.fullName = json.optString("name");
				this.name = json.optString("name");
				return true;
			}
		}
		return false;
	}


	@Override
	public MessageList getOutboxList() {
		return new FacebookMessageList.FacebookOutboxList(this);
	}


	@Override
	public int post(Message msg) {
		if (msg != null && msg.dateInMillis < 0) {
		}

		// A message is scheduled only when it has SCHEDULED type and a positive date, which needs
		// a TorleDex account or the result is POST_FAILED_REJECTED. Anything else is sent now; the
		// direct Facebook path posts only the message text.
		int result = 0;
		// type 4: scheduled message
		if (msg.type == Message.SCHEDULED && msg.dateInMillis > 0) {
			Log.d(TAG, "Schedule message");
			if (Workspace.torleDexAccount() != null) {
				TorleDexAPI.TorleDexResponse r = Workspace.torleDexAccount().scheduleMessage(this, msg);
				// Example: a response that is not ok but is a bad request maps to
				// POST_FAILED_REJECTED (21); any other failure maps to POST_FAILED_UNEXPECTED
				// (22).
				result = (r.isOk() ? Account.POST_SCHEDULED_OK : (r.isBadRequest() ? Account.POST_FAILED_REJECTED : Account.POST_FAILED_UNEXPECTED));
			} else {
				result = Account.POST_FAILED_REJECTED;
			}

		} else {
			// NOT SCHEDULED, SEND NOW!
			if (Globals.sendThroughTorledex && Workspace.torleDexAccount() != null) {
				// SEND USING TORLEDEX:
				TorleDexAPI.TorleDexResponse r = Workspace.torleDexAccount().sendMessage(this, msg);
				result = (r.isOk() ? Account.POST_SENT_OK : (r.isBadRequest() ? Account.POST_FAILED_REJECTED : Account.POST_FAILED_UNEXPECTED));

			} else {
				// SEND DIRECTLY TO FACEBOOK:
                FacebookAPI.FacebookResponse r = facebookAPI().postStatus(msg.text);
                if (r.isOk()) {
                    result = Account.POST_SENT_OK;
                } else if (r.isBadRequest()) {
                    result = Account.POST_FAILED_REJECTED;
                } else {
                    result = Account.POST_FAILED_UNEXPECTED;
                }

			}
		}
		return result;
	}

	@Override
	public StringBuffer appendAccountInfoForTorledex(StringBuffer buf) {
		// Writes one member with no outer braces or trailing comma, so the caller joins members;
		// torleDexId 7 gives
		// "7":{"userId":...,"username":...,"auth1":...,"auth2":"","type":"FACEBOOK"}, with the
		// token as auth1.
		buf.append("\"").append(torleDexId()).append("\":");
		buf.append("{");
		Helper.appendStringAsJSON(buf.append("\"userId\":"), oid).append(",");
		Helper.appendStringAsJSON(buf.append("\"username\":"), fullName).append(",");
		Helper.appendStringAsJSON(buf.append("\"auth1\":"), accessToken).append(",");
		buf.append("\"auth2\":\"\",");
		buf.append("\"type\":\"FACEBOOK\"");
		buf.append("}");
		return buf;
	}
}
