// Stands in for Twitter: the REST API (api.twitter.com/1/...), the xAuth sign-in
// (api.twitter.com/oauth/access_token) and search (search.twitter.com/search.json, trends/current.json).
// Requests to api.twitter.com must carry a valid OAuth 1.0 HMAC-SHA1 Authorization header; the
// signature is checked against the URL the client used (http://<Host header><path>), and the
// oauth_token names the user. Every reply carries the X-RateLimit headers (350 calls per user).
// Timelines are newest first and honour since_id, max_id (inclusive), count (default 20; per_page for a list's
// statuses) and page.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TwitterStub {

	static final String REST_DATE = "EEE MMM dd HH:mm:ss Z yyyy", SEARCH_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	static final int LIMIT = 350, PAGE = 3;
	static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)"), HEADER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	static class Item {
		final long id = StubServer.id();
		long at;
		String text;
	}

	static final class Status extends Item {
		User user;
		String source = "web", replyTo;
		long replyId;
		Status rt;
	}

	static final class Dm extends Item {
		User from, to;
	}

	static final class User {
		final JSONObject j;
		final long id;
		final String name, fullName, password, token, secret;
		final boolean prot;
		final Set<User> following = new LinkedHashSet<User>(), blocking = new HashSet<User>();
		final Set<Long> favs = new HashSet<Long>();
		final JSONArray searches = new JSONArray();

		User(JSONObject j) {
			this.j = j;
			id = j.optLong("id");
			name = j.optString("screen_name");
			fullName = j.optString("name");
			password = j.optString("password");
			token = j.optString("token");
			secret = j.optString("secret");
			prot = j.optBoolean("protected");
		}
	}

	static final User NOBODY = new User(new JSONObject());
	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final List<Status> statuses = new ArrayList<Status>();
	static final List<Dm> dms = new ArrayList<Dm>();
	static final List<JSONObject> lists = new ArrayList<JSONObject>();
	static final Map<String, String> consumers = new HashMap<String, String>();
	static final Map<User, Integer> calls = new HashMap<User, Integer>();
	static JSONArray trends;
	static User sponsor;

	static void reset(JSONObject t) throws JSONException {
		users.clear();
		statuses.clear();
		dms.clear();
		lists.clear();
		consumers.clear();
		calls.clear();
		JSONObject cs = t.getJSONObject("consumers");
		for (Iterator<String> k = cs.keys(); k.hasNext(); ) {
			String key = k.next();
			consumers.put(key, cs.getString(key));
		}
		JSONArray a = t.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			User u = new User(a.getJSONObject(i));
			users.put(u.name.toLowerCase(), u);
		}
		for (User u : users.values()) {
			JSONArray f = u.j.optJSONArray("follows"), s = u.j.optJSONArray("searches");
			for (int i = 0; f != null && i < f.length(); i++) u.following.add(user(f.getString(i)));
			for (int i = 0; s != null && i < s.length(); i++)
				u.searches.put(new JSONObject().put("id", StubServer.id()).put("name", s.getString(i)).put("query", s.getString(i)));
		}
		// The bulk statuses come first, taking turns; then the listed ones. Five minutes apart, the newest five minutes ago.
		List<String[]> seq = new ArrayList<String[]>();
		JSONArray bulk = t.getJSONArray("bulk");
		for (int k = 0, before = -1; before != seq.size(); k++) {
			before = seq.size();
			for (int i = 0; i < bulk.length(); i++)
				if (k < bulk.getJSONArray(i).getInt(1))
					seq.add(new String[] {bulk.getJSONArray(i).getString(0), String.format(bulk.getJSONArray(i).getString(2), k + 1)});
		}
		JSONArray listed = t.getJSONArray("statuses");
		int n = seq.size() + listed.length();
		for (int i = 0; i < seq.size(); i++) add(user(seq.get(i)[0]), seq.get(i)[1], StubServer.now - (n - i) * 300000L);
		for (int i = 0; i < listed.length(); i++) {
			JSONObject o = listed.getJSONObject(i);
			Status s = add(user(o.getString("u")), o.getString("t"), StubServer.now - (listed.length() - i) * 300000L);
			if (o.has("re")) {
				Status r = statuses.get(seq.size() + o.getInt("re"));
				s.replyId = r.id;
				s.replyTo = r.user.name;
			}
			JSONArray fav = o.optJSONArray("fav");
			for (int k = 0; fav != null && k < fav.length(); k++) user(fav.getString(k)).favs.add(s.id);
		}
		a = t.getJSONArray("dms");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			dms.add(dm(user(o.getString("from")), user(o.getString("to")), o.getString("t"), StubServer.now - (a.length() - i) * 3600000L));
		}
		a = t.getJSONArray("lists");
		for (int i = 0; i < a.length(); i++) lists.add(a.getJSONObject(i).put("id", StubServer.id()));
		trends = t.getJSONArray("trends");
		sponsor = user(t.getString("sponsor"));
	}

	static User user(String name) {
		return name == null ? null : users.get(name.toLowerCase());
	}

	static User byToken(String token) {
		for (User u : users.values()) if (u.token.equals(token)) return u;
		return null;
	}

	static Status add(User u, String text, long at) {
		Status s = new Status();
		s.user = u;
		s.text = text;
		s.at = at;
		statuses.add(s);
		return s;
	}

	static Dm dm(User from, User to, String text, long at) {
		Dm d = new Dm();
		d.from = from;
		d.to = to;
		d.text = text;
		d.at = at;
		return d;
	}

	/** Posts a status now; null when the text is empty or longer than 140 characters. */
	static Status post(User u, String text, String replyId, String source) {
		// A repeated text is accepted here, unlike Twitter, which refuses with 403 a status
		// identical to the user's recent one.
		if (text == null || text.trim().isEmpty() || text.length() > 140) return null;
		Status s = add(u, text, System.currentTimeMillis());
		s.source = source;
		Status r = find(replyId);
		if (r != null) {
			s.replyId = r.id;
			s.replyTo = r.user.name;
		}
		return s;
	}

	static Status find(String id) {
		for (Status s : statuses) if (String.valueOf(s.id).equals(id)) return s;
		return null;
	}

	static Status latest(User u) {
		for (int i = statuses.size() - 1; i >= 0; i--) if (statuses.get(i).user == u) return statuses.get(i);
		return null;
	}

	static boolean visible(User u, User me) {
		return !u.prot || u == me || me.following.contains(u);
	}

	static List<User> followers(User u) {
		List<User> l = new ArrayList<User>();
		for (User v : users.values()) if (v.following.contains(u)) l.add(v);
		return l;
	}

	static JSONObject userJson(User u) throws JSONException {
		JSONObject j = new JSONObject();
		for (String k : new String[] {"location", "description", "url", "time_zone", "utc_offset"}) j.put(k, u.j.opt(k));
		int posts = 0;
		for (Status s : statuses) if (s.user == u) posts++;
		return j.put("id", u.id).put("screen_name", u.name).put("name", u.fullName).put("profile_image_url", StubServer.image(u.name))
				.put("protected", u.prot).put("verified", u.j.optBoolean("verified"))
				.put("followers_count", followers(u).size()).put("friends_count", u.following.size())
				.put("statuses_count", posts).put("favourites_count", u.favs.size());
	}

	static JSONObject statusJson(Status s, User viewer) throws JSONException {
		JSONObject j = new JSONObject().put("id", s.id).put("text", s.text)
				.put("created_at", StubServer.date(REST_DATE, s.at, UTC)).put("created_at_millis", s.at)
				.put("source", s.source).put("favorited", viewer.favs.contains(s.id)).put("truncated", false)
				.put("in_reply_to_status_id", s.replyId > 0 ? (Object) s.replyId : JSONObject.NULL)
				.put("in_reply_to_screen_name", s.replyTo != null ? s.replyTo : JSONObject.NULL)
				.put("user", userJson(s.user));
		return s.rt == null ? j : j.put("retweeted_status", statusJson(s.rt, viewer));
	}

	static JSONObject dmJson(Dm d) throws JSONException {
		return new JSONObject().put("id", d.id).put("text", d.text)
				.put("created_at", StubServer.date(REST_DATE, d.at, UTC)).put("created_at_millis", d.at)
				.put("sender_id", d.from.id).put("sender_screen_name", d.from.name).put("sender", userJson(d.from))
				.put("recipient_id", d.to.id).put("recipient_screen_name", d.to.name).put("recipient", userJson(d.to));
	}

	static JSONObject listJson(JSONObject l) throws JSONException {
		String owner = l.getString("owner");
		return new JSONObject().put("id", l.getLong("id")).put("name", l.getString("name")).put("slug", l.getString("slug"))
				.put("full_name", "@" + owner + "/" + l.getString("slug")).put("description", l.optString("description"))
				.put("mode", l.optString("mode", "private")).put("member_count", l.getJSONArray("members").length())
				.put("subscriber_count", l.getJSONArray("subscribers").length()).put("user", userJson(user(owner)));
	}

	static boolean has(JSONArray names, User u) {
		for (int i = 0; i < names.length(); i++) if (names.optString(i).equalsIgnoreCase(u.name)) return true;
		return false;
	}

	/** The items kept by the filter, newest first, cut to since_id/max_id, then to the page of count (or rpp) items. */
	static <T extends Item> List<T> page(StubServer.Call c, List<T> all, Predicate<T> keep, String countKey, int count) {
		long since = Long.parseLong(c.p("since_id", "0")), max = Long.parseLong(c.p("max_id", "" + Long.MAX_VALUE));
		count = Math.max(1, Math.min(200, Integer.parseInt(c.p(countKey, "" + count))));
		int page = Math.max(1, Integer.parseInt(c.p("page", "1")));
		List<T> out = new ArrayList<T>();
		for (int i = all.size() - 1; i >= 0; i--) {
			T t = all.get(i);
			if (t.id > since && t.id <= max && keep.test(t)) out.add(t);
		}
		int from = Math.min(out.size(), (page - 1) * count);
		return out.subList(from, Math.min(out.size(), from + count));
	}

	static void timeline(StubServer.Call c, User me, Predicate<Status> keep) throws Exception {
		timeline(c, me, keep, "count");
	}

	static void timeline(StubServer.Call c, User me, Predicate<Status> keep, String countKey) throws Exception {
		JSONArray a = new JSONArray();
		for (Status s : page(c, statuses, keep, countKey, 20)) a.put(statusJson(s, me));
		c.ok(a);
	}

	static void dms(StubServer.Call c, Predicate<Dm> keep) throws Exception {
		JSONArray a = new JSONArray();
		for (Dm d : page(c, dms, keep, "count", 20)) a.put(dmJson(d));
		c.ok(a);
	}

	/** The user named by screen_name or id (a name or a numeric id), dflt when neither is given, null when unknown. */
	static User target(StubServer.Call c, User dflt) {
		String n = c.p("screen_name", c.p("id"));
		if (n == null) return dflt;
		for (User u : users.values()) if (u.name.equalsIgnoreCase(n) || String.valueOf(u.id).equals(n)) return u;
		return null;
	}

	/** The user whose token signed the request, NOBODY for a valid signature without token, null when it does not verify. */
	static User signer(StubServer.Call c) throws Exception {
		String h = c.header("Authorization");
		if (h == null || !h.startsWith("OAuth ")) return null;
		TreeMap<String, String> all = new TreeMap<String, String>(c.params);
		Matcher m = HEADER.matcher(h);
		while (m.find()) if (m.group(1).startsWith("oauth_")) all.put(m.group(1), StubServer.dec(m.group(2)));
		// Only the signature is checked here: oauth_timestamp and oauth_nonce are never looked at,
		// so stale or replayed requests pass. Twitter rejects a timestamp far from its own clock.
		String sig = all.remove("oauth_signature"), secret = consumers.get(all.get("oauth_consumer_key")), token = all.get("oauth_token");
		User u = token == null ? null : token.isEmpty() ? NOBODY : byToken(token);
		if (sig == null || secret == null || u == null) return null;
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet())
			norm.append(norm.length() == 0 ? "" : "&").append(StubServer.enc(e.getKey())).append('=').append(StubServer.enc(e.getValue()));
		String text = c.method + "&" + StubServer.enc("http://" + c.header("Host") + c.x.getRequestURI().getRawPath()) + "&" + StubServer.enc(norm.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((StubServer.enc(secret) + "&" + StubServer.enc(u.secret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(sig) ? u : null;
	}

	static void handle(StubServer.Call c) throws Exception {
		boolean search = c.host.equals("search.twitter.com");
		final User me = search ? NOBODY : signer(c);
		int used = calls.merge(me == null ? NOBODY : me, 1, Integer::sum);
		c.headers.put("X-RateLimit-Limit", "" + LIMIT);
		c.headers.put("X-RateLimit-Remaining", "" + Math.max(0, LIMIT - used));
		// The per-user count is cleared only by reset, and the reset time always reads
		// StubServer.now plus an hour. Twitter instead grants a fresh allowance when its hourly
		// window ends.
		c.headers.put("X-RateLimit-Reset", "" + (StubServer.now / 1000 + 3600));
		if (used > LIMIT) {
			c.error(400, "Rate limit exceeded.");
		} else if (search) {
			search(c);
		} else if (c.path.equals("oauth/access_token")) {
			// x_auth_mode is ignored by this stub, unlike Twitter, which requires client_auth for
			// an xAuth exchange.
			User u = user(c.p("x_auth_username"));
			if (me == null || u == null || !u.password.equals(c.p("x_auth_password"))) c.error(401, "Invalid user name or password");
			else c.text(200, "text/plain", "oauth_token=" + u.token + "&oauth_token_secret=" + u.secret + "&user_id=" + u.id + "&screen_name=" + u.name);
		} else if (me == null || me == NOBODY) {
			c.error(401, "Could not authenticate you.");
		} else if (!c.post() && c.path.matches("1/(statuses/(update|destroy/\\d+|retweet/\\d+)|direct_messages/(new|destroy)|favorites/(create|destroy)/\\d+|(friendships|blocks)/(create|destroy))\\.json")) {
			c.error(400, "This method requires a POST.");
		} else if (c.path.startsWith("1/")) {
			rest(c, c.path.substring(2), me);
		}
	}

	static void rest(StubServer.Call c, String p, final User me) throws Exception {
		User u;
		Matcher m;
		if (p.equals("statuses/home_timeline.json")) {
			timeline(c, me, s -> s.user == me || me.following.contains(s.user));
		} else if (p.equals("statuses/mentions.json")) {
			Pattern at = Pattern.compile("(?i)@" + Pattern.quote(me.name) + "\\b");
			timeline(c, me, s -> at.matcher(s.text).find());
		} else if (p.equals("statuses/user_timeline.json") || p.equals("favorites.json")) {
			final User t = target(c, me);
			if (t == null) c.error(404, "Not found");
			else if (!visible(t, me)) c.error(401, "Not authorized");
			else if (p.equals("favorites.json")) timeline(c, me, s -> t.favs.contains(s.id));
			else timeline(c, me, s -> s.user == t);
		} else if (p.equals("direct_messages.json")) {
			dms(c, d -> d.to == me);
		} else if (p.equals("direct_messages/sent.json")) {
			dms(c, d -> d.from == me);
		} else if (p.equals("account/verify_credentials.json")) {
			c.ok(userJson(me));
		} else if (p.equals("users/show.json")) {
			if ((u = target(c, null)) == null) c.error(404, "User not found");
			else c.ok(userJson(u));
		} else if (p.equals("saved_searches.json")) {
			c.ok(me.searches);
		} else if (p.equals("friendships/show.json")) {
			User a = c.p("source_screen_name") == null ? me : user(c.p("source_screen_name")), b = user(c.p("target_screen_name"));
			if (a == null || b == null) c.error(404, "User not found");
			else c.ok(new JSONObject().put("relationship", new JSONObject()
					.put("source", relation(a, b).put("blocking", a.blocking.contains(b)).put("notifications_enabled", false))
					.put("target", relation(b, a))));
		} else if (p.equals("statuses/update.json")) {
			Status s = post(me, c.p("status"), c.p("in_reply_to_status_id"), c.p("source", "web"));
			if (s == null) c.error(403, "Status is empty or longer than 140 characters.");
			else c.ok(statusJson(s, me));
		} else if (p.equals("direct_messages/new.json")) {
			User to = user(c.p("screen_name", c.p("user")));
			String text = c.p("text", "");
			if (to == null) c.error(404, "Recipient not found");
			else if (!to.following.contains(me)) c.error(403, "You cannot send messages to users who are not following you.");
			else if (text.trim().isEmpty() || text.length() > 140) c.error(403, "Message is empty or longer than 140 characters.");
			else {
				Dm d = dm(me, to, text, System.currentTimeMillis());
				dms.add(d);
				c.ok(dmJson(d));
			}
		} else if (p.equals("direct_messages/destroy.json")) {
			Dm d = null;
			for (Dm x : dms) if (String.valueOf(x.id).equals(c.p("id"))) d = x;
			if (d == null) c.error(404, "No direct message with that ID found.");
			else if (d.from != me && d.to != me) c.error(403, "Not your message.");
			else {
				dms.remove(d);
				c.ok(dmJson(d));
			}
		} else if ((m = Pattern.compile("(friendships|blocks)/(create|destroy)\\.json").matcher(p)).matches()) {
			String op = m.group(1) + "/" + m.group(2);
			if ((u = target(c, null)) == null) c.error(404, "User not found");
			else if (op.equals("friendships/create") && u.blocking.contains(me)) c.error(403, "You have been blocked from following this account.");
			else {
				// Following a protected user takes effect at once here, and following oneself is
				// silently skipped. Twitter records a pending request in the first case and
				// answers the second with an error.
				if (op.equals("friendships/create") && u != me) me.following.add(u);
				if (op.equals("friendships/destroy")) me.following.remove(u);
				if (op.equals("blocks/create")) {
					me.blocking.add(u);
					me.following.remove(u);
					u.following.remove(me);
				}
				if (op.equals("blocks/destroy")) me.blocking.remove(u);
				c.ok(userJson(u));
			}
		} else if ((m = Pattern.compile("(statuses/show|statuses/destroy|statuses/retweet|favorites/create|favorites/destroy)/(\\d+)\\.json").matcher(p)).matches()) {
			Status s = find(m.group(2));
			String op = m.group(1);
			if (s == null) c.error(404, "No status found with that ID.");
			else if (!visible(s.user, me)) c.error(403, "Sorry, you are not authorized to see this status.");
			else if (op.equals("statuses/destroy") && s.user != me) c.error(403, "You may not delete another user's status.");
			else if (op.equals("statuses/retweet") && (s.rt != null ? s.rt : s).user == me) c.error(403, "sharing is not permissible for this status");
			else {
				if (op.equals("statuses/destroy")) statuses.remove(s);
				// Favoriting an already favorited status succeeds here, whereas Twitter answers it
				// with 403.
				if (op.equals("favorites/create")) me.favs.add(s.id);
				if (op.equals("favorites/destroy")) me.favs.remove(s.id);
				if (op.equals("statuses/retweet")) {
					Status o = s.rt != null ? s.rt : s;
					s = add(me, "RT @" + o.user.name + ": " + o.text, System.currentTimeMillis());
					s.rt = o;
					s.source = c.p("source", "web");
				}
				c.ok(statusJson(s, me));
			}
		} else if ((m = Pattern.compile("statuses/(friends|followers)/(\\w+)\\.json").matcher(p)).matches()) {
			if ((u = user(m.group(2))) == null) {
				c.error(404, "User not found");
				return;
			}
			List<User> l = m.group(1).equals("friends") ? new ArrayList<User>(u.following) : followers(u);
			// The cursor is a plain offset into the list and each page holds three users, whereas
			// Twitter's cursors are opaque and its pages hold up to 100.
			int from = (int) Math.max(0, Long.parseLong(c.p("cursor", "-1")));
			JSONArray a = new JSONArray();
			for (int i = from; i < Math.min(l.size(), from + PAGE); i++) a.put(userJson(l.get(i)));
			String next = from + PAGE < l.size() ? "" + (from + PAGE) : "0";
			c.ok(new JSONObject().put("users", a).put("next_cursor", Long.parseLong(next)).put("next_cursor_str", next));
		} else if ((m = Pattern.compile("(\\w+)/lists(/subscriptions)?\\.json").matcher(p)).matches()) {
			if ((u = user(m.group(1))) == null) {
				c.error(404, "User not found");
				return;
			}
			JSONArray a = new JSONArray();
			for (JSONObject l : lists)
				if (listVisible(l, me) && (m.group(2) == null ? l.getString("owner").equalsIgnoreCase(u.name) : has(l.getJSONArray("subscribers"), u)))
					a.put(listJson(l));
			c.ok(new JSONObject().put("lists", a).put("next_cursor", 0).put("next_cursor_str", "0"));
		} else if ((m = Pattern.compile("(\\w+)/lists/([\\w-]+)/statuses\\.json").matcher(p)).matches()) {
			JSONObject list = null;
			for (JSONObject l : lists)
				if (l.getString("owner").equalsIgnoreCase(m.group(1)) && l.getString("slug").equals(m.group(2)) && listVisible(l, me)) list = l;
			if (list == null) c.error(404, "Not found");
			else {
				final JSONArray members = list.getJSONArray("members");
				timeline(c, me, s -> has(members, s.user), "per_page");
			}
		}
	}

	static boolean listVisible(JSONObject l, User me) {
		return !l.optString("mode", "private").equals("private") || l.optString("owner").equalsIgnoreCase(me.name);
	}

	static JSONObject relation(User a, User b) throws JSONException {
		return new JSONObject().put("id", a.id).put("screen_name", a.name).put("following", a.following.contains(b)).put("followed_by", b.following.contains(a));
	}

	static void search(StubServer.Call c) throws Exception {
		if (c.path.equals("trends/current.json")) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < trends.length(); i++) a.put(new JSONObject().put("name", trends.getString(i)).put("query", trends.getString(i)));
			c.ok(new JSONObject().put("trends", new JSONObject().put(StubServer.date("yyyy-MM-dd HH:mm:ss", StubServer.now, UTC), a))
					.put("as_of", StubServer.now / 1000));
		} else if (c.path.equals("search.json")) {
			final String q = c.p("q", "");
			if (q.trim().isEmpty()) {
				c.error(403, "You must enter a query.");
				return;
			}
			JSONArray a = new JSONArray();
			// rpp is clamped through page to at most 200 here, whereas Twitter's search returns at
			// most 100 results per page.
			for (Status s : page(c, statuses, s -> !s.user.prot && matches(s, q), "rpp", 15))
				a.put(new JSONObject().put("id", s.id).put("text", s.text).put("from_user", s.user.name).put("from_user_id", s.user.id)
						.put("to_user", s.replyTo != null ? s.replyTo : JSONObject.NULL).put("profile_image_url", StubServer.image(s.user.name))
						.put("created_at", StubServer.date(SEARCH_DATE, s.at, UTC)).put("created_at_millis", s.at).put("source", s.source));
			c.ok(new JSONObject().put("results", a).put("query", q).put("page", Integer.parseInt(c.p("page", "1"))));
		}
	}

	/** A query is alternatives joined by " OR "; each holds words or "phrases" (all must occur, ignoring case) and from:name. */
	static boolean matches(Status s, String q) {
		for (String alt : q.split(" OR ")) {
			boolean all = true;
			Matcher m = TERM.matcher(alt);
			while (m.find()) {
				String t = (m.group(1) != null ? m.group(1) : m.group(2)).toLowerCase();
				all &= t.startsWith("from:") ? s.user.name.equalsIgnoreCase(t.substring(5)) : s.text.toLowerCase().contains(t);
			}
			if (all) return true;
		}
		return false;
	}
}
