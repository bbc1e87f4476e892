// Stands in for the TorleDex API (api.torledex.com/api/1.5/...). Every call needs apiKey (else 403); all but
// member/signup need Basic auth email:password of a member (else 401). Failures answer {"error": "..."}, mostly 400.
// account/import answers the member's stored accounts and tabs (the seed holds them in the import format).
// network/new-message with sendLater=1 keeps the message as pending (date/hour/minute/ampm read in the member's
// signup timezone, else the JVM's); without it the message goes out now to Twitter or Facebook with the credentials
// in socialNetworkData (or the member's stored Twitter account). stream/get-pending-messages answers created_at as
// "yyyy-MM-dd HH:mm:ss" in UTC (the app appends " +0000").
package stubs;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TorleDexStub {

	static final List<JSONObject> members = new ArrayList<JSONObject>();
	/** Pending messages: id, email (of the member), socialNetworkId, text, at (millis). */
	static final List<JSONObject> pending = new ArrayList<JSONObject>();
	static long nextNetworkId;

	static void reset(JSONArray seed) throws JSONException {
		members.clear();
		pending.clear();
		nextNetworkId = 700;
		for (int i = 0; i < seed.length(); i++) {
			JSONObject m = seed.getJSONObject(i);
			members.add(m);
			JSONArray p = m.optJSONArray("pending");
			for (int k = 0; p != null && k < p.length(); k++) {
				JSONObject o = p.getJSONObject(k);
				pending.add(new JSONObject().put("id", StubServer.id()).put("email", m.getString("email")).put("socialNetworkId", o.getString("socialNetworkId"))
						.put("text", o.getString("t")).put("at", StubServer.now + o.getLong("hours") * 3600000L));
			}
		}
	}

	static JSONObject member(StubServer.Call c) {
		String h = c.header("Authorization");
		if (h == null || !h.startsWith("Basic ")) return null;
		String[] up = new String(Base64.getMimeDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		for (JSONObject m : members)
			if (up.length == 2 && m.optString("email").equalsIgnoreCase(up[0]) && m.optString("password").equals(up[1])) return m;
		return null;
	}

	static void handle(StubServer.Call c) throws Exception {
		String p = c.path.startsWith("api/1.5/") ? c.path.substring(8) : "";
		JSONObject m = member(c);
		if (c.p("apiKey") == null) {
			c.error(403, "Invalid API key.");
		} else if (p.equals("member/signup")) {
			signup(c);
		} else if (m == null) {
			c.error(401, "Invalid email or password.");
		} else {
			JSONObject tw = m.getJSONObject("import").getJSONObject("twitterAccounts");
			if (p.equals("account/import")) {
				c.ok(m.getJSONObject("import"));
			} else if (p.equals("network/new-social-network")) {
				String name = c.p("username", "");
				TwitterStub.User u = TwitterStub.byToken(c.p("auth1", ""));
				if (!"TWITTER".equals(c.p("type"))) c.error(400, "Unsupported social network type.");
				else if (u == null || !u.secret.equals(c.p("auth2")) || !u.name.equalsIgnoreCase(name)) c.error(400, "Could not verify the Twitter account.");
				else {
					String id = null;
					for (Iterator<String> k = tw.keys(); k.hasNext(); ) {
						String key = k.next();
						if (tw.getJSONObject(key).optString("username").equalsIgnoreCase(name)) id = key;
					}
					if (id == null) id = "" + nextNetworkId++;
					tw.put(id, new JSONObject().put("username", u.name).put("auth1", u.token).put("auth2", u.secret).put("socialNetworkId", Long.parseLong(id)));
					c.ok(new JSONObject().put("socialNetwork", new JSONObject().put("socialNetworkId", Long.parseLong(id)).put("username", u.name)));
				}
			} else if (p.equals("twitter/update-twitter-auth")) {
				JSONObject acc = tw.optJSONObject(c.p("twitterAccountId", "-"));
				if (acc == null) c.error(400, "Unknown Twitter account.");
				else {
					acc.put("auth1", c.p("auth1", "")).put("auth2", c.p("auth2", ""));
					c.ok(new JSONObject().put("success", true));
				}
			} else if (p.equals("network/new-message")) {
				newMessage(c, m, tw);
			} else if (p.equals("stream/get-pending-messages")) {
				List<JSONObject> l = new ArrayList<JSONObject>();
				for (JSONObject o : pending)
					if (o.getString("email").equals(m.getString("email")) && o.getString("socialNetworkId").equals(c.p("socialNetworkId"))) l.add(o);
				l.sort((x, y) -> Long.compare(y.optLong("at"), x.optLong("at")));
				JSONArray a = new JSONArray();
				for (JSONObject o : l)
					a.put(new JSONObject().put("id", o.getString("id")).put("text", o.getString("text"))
							.put("created_at", StubServer.date("yyyy-MM-dd HH:mm:ss", o.getLong("at"), TwitterStub.UTC)));
				c.ok(new JSONObject().put("messages", a));
			} else if (p.equals("network/delete-pending-message")) {
				JSONObject found = null;
				for (JSONObject o : pending)
					if (o.getString("email").equals(m.getString("email")) && o.getString("id").equals(c.p("messageId"))) found = o;
				if (found == null) c.error(400, "Unknown message.");
				else {
					pending.remove(found);
					c.ok(new JSONObject().put("success", true));
				}
			}
		}
	}

	static void signup(StubServer.Call c) throws Exception {
		String email = c.p("email", ""), password = c.p("password", "");
		boolean taken = false;
		for (JSONObject m : members) taken |= m.getString("email").equalsIgnoreCase(email);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) c.error(400, "Please enter a valid email address.");
		else if (password.isEmpty()) c.error(400, "Please enter a password.");
		else if (!password.equals(c.p("confirmPassword"))) c.error(400, "The passwords do not match.");
		else if (taken) c.error(400, "This email address is already registered.");
		else {
			members.add(new JSONObject().put("email", email).put("password", password).put("fullName", c.p("fullName", ""))
					.put("timezone", c.p("defaultTimezone", "")).put("import", new JSONObject(
							"{\"twitterAccounts\":{},\"facebookAccounts\":{},\"tabs\":[],\"member\":{\"memberPreference\":{\"tabOrder\":[]}}}")));
			c.ok(new JSONObject().put("member", new JSONObject().put("email", email).put("fullName", c.p("fullName", ""))));
		}
	}

	static void newMessage(StubServer.Call c, JSONObject m, JSONObject tw) throws Exception {
		String text = c.p("message", ""), id = c.p("socialNetworks[]", "");
		JSONObject acc = c.p("socialNetworkData") == null ? null : new JSONObject(c.p("socialNetworkData")).optJSONObject(id);
		if (acc == null && tw.has(id)) acc = new JSONObject(tw.getJSONObject(id).toString()).put("type", "TWITTER");
		if (text.trim().isEmpty()) {
			c.error(400, "Please enter a message.");
		} else if (acc == null) {
			c.error(400, "Unknown social network.");
		} else if ("1".equals(c.p("sendLater"))) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
			f.setTimeZone(m.optString("timezone").isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(m.optString("timezone")));
			long at;
			try {
				at = f.parse(c.p("date") + " " + c.p("hour") + ":" + c.p("minute") + " " + (c.p("ampm", "").toUpperCase().startsWith("P") ? "PM" : "AM")).getTime();
			} catch (ParseException e) {
				c.error(400, "Please enter a valid date.");
				return;
			}
			JSONObject o = new JSONObject().put("id", StubServer.id()).put("email", m.getString("email")).put("socialNetworkId", id).put("text", text).put("at", at);
			pending.add(o);
			c.ok(new JSONObject().put("message", new JSONObject().put("id", o.getString("id"))));
		} else {
			boolean sent;
			if ("FACEBOOK".equals(acc.optString("type"))) {
				sent = FacebookStub.post(acc.optString("auth1"), text) != null;
			} else {
				TwitterStub.User u = TwitterStub.byToken(acc.optString("auth1"));
				sent = u != null && u.secret.equals(acc.optString("auth2")) && TwitterStub.post(u, text, c.p("inReplyToId"), "TorleDex") != null;
			}
			if (sent) c.ok(new JSONObject().put("success", true));
			else c.error(400, "Could not post the message to the social network.");
		}
	}
}
