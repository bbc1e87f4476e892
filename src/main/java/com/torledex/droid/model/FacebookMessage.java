/*
 * Models Facebook posts as messages: the base constructor tags every instance with the FACEBOOK
 * network code, and Status sets the STATUS type and, given a post's JSON object, fills the id,
 * author, picture, date, text and attached-link details that Message holds for display.
 */
package com.torledex.droid.model;

import android.text.TextUtils;

import com.torledex.droid.api.FacebookAPI;
import com.torledex.droid.util.Helper;

import java.util.Calendar;

import org.json.JSONObject;

public class FacebookMessage extends Message {
	public static final int FACEBOOK = 64206;

	public String extraUrl = null;
	
	protected FacebookMessage() {
		super();
		this.network = FacebookMessage.FACEBOOK;
	}

    public static class Status extends FacebookMessage {
        private static final long serialVersionUID = 1L;

        public Status() {
            super();
            // type 1: status
            this.type = STATUS;
        }

        public Status(JSONObject json) {
            this();

            //"id": "POST_ID",
            //"from": { "name": "...", "id": "USER_ID" },

            //"type": "link",
            //"created_time": "2011-08-07T12:22:23+0000",

            this.strId = json.optString("id");
            // Without a from object, userId, fullName and screenName keep their defaults.
            JSONObject from = json.optJSONObject("from");
            if (from != null) {
                this.userId = from.optString("id");
                this.fullName = from.optString("name");
                this.screenName = this.fullName;
            }

            this.profileImageUrl = FacebookAPI.unsecureUrlFor(this.userId, "picture") + "?type=square";

            // A missing or unparsable created_time leaves dateInMillis at its default.
            Calendar cal = Helper.isoToCalendar(json.optString("created_time"), null);
            if (cal != null) {
                this.dateInMillis = cal.getTimeInMillis();
            }

            json.optString("type");


            this.text = Helper.unescapeXML(json.optString("message"));

            //"picture": image url
            if (!json.isNull("picture")) {
                this.extraImageUrl = json.optString("picture");
            }

            //"link", "name", "caption", "description": attached link details
            StringBuffer extraText = new StringBuffer();
            // isNull is true for an absent key or a JSON null, so only present parts are added:
            // name in bold, caption in grey, then description, each HTML-encoded after unescaping;
            // extraText stays null when none is present.
            if (!json.isNull("name"))
                extraText.append("<b>").append(htmlText(Helper.unescapeXML(json.optString("name")))).append("</b><br />\n");
            if (!json.isNull("caption"))
                extraText.append("<font color='#777777'>").append(htmlText(Helper.unescapeXML(json.optString("caption")))).append("</font><br />\n<br />\n");
            if (!json.isNull("description"))
                extraText.append(htmlText(Helper.unescapeXML(json.optString("description")))).append("<br />\n");
            if (extraText.length() > 0) {
                this.extraText = extraText.toString();
            } else {
                this.extraText = null;
            }
            if (!json.isNull("link"))
                this.extraUrl = json.optString("link");

            if (!json.isNull("attribution")) {
                this.source = json.optString("attribution", null);
            }
        }

        /**
         * Null becomes an empty string so the appended HTML never contains the word null.
         */
        private static String htmlText(String s) {
            return s == null ? "" : TextUtils.htmlEncode(s);
        }

    }

}
