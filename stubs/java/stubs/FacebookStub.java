// Stands in for Facebook: the Graph API (graph.facebook.com) and its OAuth sign-in page.
// Sign-in page: GET <base>graph.facebook.com/oauth/authorize?client_id=..&redirect_uri=<uri>&scope=..&type=user_agent
// shows an HTML form (fields "email", "password") that POSTs back to /graph.facebook.com/oauth/authorize. A seeded
// user's email with its password answers 302 to <uri>#access_token=<token>&expires_in=0 (without redirect_uri:
// http://www.facebook.com/connect/login_success.html); anything else shows the form again with an error.
// Graph (access_token in the query, for GET and POST): me; me/home (the user's and friends' posts, newest first,
// "limit" a page, default 5, "until" = "yyyy-MM-dd'T'HH:mm:ssZ" or epoch seconds, inclusive); me/feed (GET the
// user's own posts, POST "message" and an optional "link" to add one); oauth/exchange_sessions (sessions=k1,k2 -> [{access_token}] or null);
// <id>/picture (a PNG). A missing or unknown token answers 400 {"error":{"type":"OAuthException",...}}.
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FacebookStub {

	static final String ISO = "yyyy-MM-dd'T'HH:mm:ssZ";

	static final class Post {
		long at;
		String from;
		JSONObject j;
	}

	static final List<JSONObject> users = new ArrayList<JSONObject>();
	static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	static final List<Post> posts = new ArrayList<Post>();

	static void reset(JSONObject f) throws JSONException {
		users.clear();
		friends.clear();
		posts.clear();
		JSONArray a = f.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			users.add(a.getJSONObject(i));
			friends.put(a.getJSONObject(i).getString("id"), new HashSet<String>());
		}
		a = f.getJSONArray("friends");
		for (int i = 0; i < a.length(); i++) {
			friends.get(a.getJSONArray(i).getString(0)).add(a.getJSONArray(i).getString(1));
			friends.get(a.getJSONArray(i).getString(1)).add(a.getJSONArray(i).getString(0));
		}
		a = f.getJSONArray("posts");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			add(by("id", (String) o.remove("from")), o, StubServer.now - (a.length() - i) * 7200000L);
		}
	}

	static JSONObject by(String field, String value) {
		for (JSONObject u : users) if (u.optString(field).equals(value)) return u;
		return null;
	}

	static Post add(JSONObject user, JSONObject j, long at) throws JSONException {
		Post p = new Post();
		p.at = at;
		p.from = user.getString("id");
		p.j = j.put("id", p.from + "_" + StubServer.id()).put("from", new JSONObject().put("id", p.from).put("name", user.getString("name")))
				.put("type", j.has("link") ? "link" : "status").put("created_time", StubServer.date(ISO, at, TwitterStub.UTC));
		posts.add(p);
		return p;
	}

	/** Posts the message to the wall of the token's user; null when the token is unknown or the message empty. */
	static Post post(String token, String message) throws JSONException {
		JSONObject me = by("token", token);
		if (me == null || message == null || message.trim().isEmpty()) return null;
		return add(me, new JSONObject().put("message", message), System.currentTimeMillis());
	}

	static JSONObject error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message));
	}

	static void handle(StubServer.Call c) throws Exception {
		JSONObject me = by("token", c.p("access_token", "-"));
		if (c.path.equals("oauth/authorize")) {
			authorize(c);
		} else if (c.path.equals("oauth/exchange_sessions")) {
			JSONArray a = new JSONArray();
			for (String s : c.p("sessions", "").split(",")) {
				JSONObject u = by("session", s.trim());
				a.put(u == null ? JSONObject.NULL : new JSONObject().put("access_token", u.getString("token")).put("expires", 0));
			}
			c.ok(a);
		} else if (c.path.matches("[\\w.]+/picture")) {
			c.reply(200, "image/png", StubServer.PNG);
		} else if (me == null) {
			c.json(400, error("OAuthException", "Invalid OAuth access token."));
		} else if (c.path.equals("me")) {
			// The email is given to every signed-in user here, whatever scope the sign-in asked
			// for; the Graph API returns it only with the email permission.
			c.ok(new JSONObject().put("id", me.getString("id")).put("name", me.getString("name")).put("email", me.getString("email")));
		} else if (c.path.equals("me/feed") && c.post()) {
			Post p = post(me.getString("token"), c.p("message"));
			if (p != null && c.p("link") != null) p.j.put("link", c.p("link")).put("type", "link");
			// A link without a message is refused here, though the Graph API takes either one
			// alone.
			if (p == null) c.json(400, error("FacebookApiException", "(#100) A message is required."));
			else c.ok(new JSONObject().put("id", p.j.getString("id")));
		} else if (c.path.equals("me/home") || c.path.equals("me/feed")) {
			String id = me.getString("id"), until = c.p("until");
			long max = until == null ? Long.MAX_VALUE : until.matches("\\d+") ? Long.parseLong(until) * 1000
					: new SimpleDateFormat(ISO, Locale.ENGLISH).parse(until).getTime();
			int limit = Integer.parseInt(c.p("limit", "5"));
			JSONArray data = new JSONArray();
			for (int i = posts.size() - 1; i >= 0 && data.length() < limit; i--) {
				Post p = posts.get(i);
				if (p.at <= max && (p.from.equals(id) || c.path.equals("me/home") && friends.get(id).contains(p.from))) data.put(p.j);
			}
			// Only data comes back, without the paging links the Graph API adds to the lists it
			// returns.
			c.ok(new JSONObject().put("data", data));
		}
	}

	static void authorize(StubServer.Call c) throws Exception {
		JSONObject u = by("email", c.p("email", "-"));
		// client_id and scope are only carried along in hidden fields and never checked, whereas
		// Facebook refuses an app id it does not know.
		if (c.post() && u != null && u.getString("password").equals(c.p("password"))) {
			c.headers.put("Location", c.p("redirect_uri", "http://www.facebook.com/connect/login_success.html")
					+ "#access_token=" + StubServer.enc(u.getString("token")) + "&expires_in=0");
			c.reply(302, "text/html", new byte[0]);
			return;
		}
		StringBuilder h = new StringBuilder("<html><head><title>Log in | Facebook</title></head><body><h1>Log in to Facebook</h1>");
		if (c.post()) h.append("<p id=\"error\">Incorrect email or password.</p>");
		h.append("<form method=\"post\" action=\"/graph.facebook.com/oauth/authorize\">");
		for (String k : new String[] {"client_id", "redirect_uri", "scope", "type"})
			if (c.p(k) != null) h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(c.p(k))).append("\">");
		h.append("<p>Email <input type=\"text\" name=\"email\" value=\"").append(esc(c.p("email", ""))).append("\"></p>")
				.append("<p>Password <input type=\"password\" name=\"password\"></p><p><input type=\"submit\" value=\"Log In\"></p></form></body></html>");
		c.text(200, "text/html", h.toString());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
