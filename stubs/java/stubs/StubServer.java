// Stands in for every outside host the app talks to: one HTTP server on 127.0.0.1 that answers
// http://127.0.0.1:PORT/<original host>/<path>. It dispatches on the host segment to TwitterStub
// (api.twitter.com, search.twitter.com), FacebookStub (graph.facebook.com), TorleDexStub
// (api.torledex.com), OwlyStub (ow.ly), AdStub (api.140proof.com), and answers a small placeholder
// PNG for the image hosts (a0.twimg.com avatars, chart.apis.google.com charts).
// State lives in memory, seeded from stubs/seed.json (read relative to the working directory).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public final class StubServer {

	private static HttpServer server;
	static String base;
	static long now;
	static long nextId;
	static final List<String> adCalls = new ArrayList<String>();
	static String refuse;
	static boolean noAds;

	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mPg3vIZK2IYWhIAKz5sgUgdAooAAAAASUVORK5CYII=");

	/** Starts the server once, points the app at it (system property torledex.servers) and returns the base URL. */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/", StubServer::dispatch);
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			reset();
		}
		System.setProperty("torledex.servers", base);
		return base;
	}

	/** Throws away all state and reseeds it from stubs/seed.json. */
	public static synchronized void reset() {
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
			now = System.currentTimeMillis();
			nextId = 1000;
			adCalls.clear();
			refuse = null;
			noAds = false;
			TwitterStub.reset(seed.getJSONObject("twitter"));
			FacebookStub.reset(seed.getJSONObject("facebook"));
			TorleDexStub.reset(seed.getJSONArray("torledex"));
			OwlyStub.reset(seed.getJSONArray("owly"));
		} catch (Exception e) {
			throw new IllegalStateException("cannot seed the stand-in servers", e);
		}
	}

	/** Makes the next request whose "host/path" contains the given text answer 503 (a server that cannot take it now). */
	public static synchronized void refuseNext(String hostAndPath) {
		refuse = hostAndPath;
	}

	/** Makes the ad service answer an empty list of ads until the next reset. */
	public static synchronized void noAds() {
		noAds = true;
	}

	/** Posts a status now as the given Twitter user, e.g. a mention from someone else. */
	public static synchronized void tweet(String user, String text) {
		TwitterStub.post(TwitterStub.user(user), text, null, "web");
	}

	/** Posts a message as the given Facebook user (by id) to their wall, dated the given minutes ago. */
	public static synchronized void facebookPost(String userId, String message, int minutesAgo) throws Exception {
		FacebookStub.add(FacebookStub.by("id", userId), new JSONObject().put("message", message), System.currentTimeMillis() - minutesAgo * 60000L);
	}

	/** The 140Proof registration calls received since the last reset, e.g. "impressions/verify.json". */
	public static synchronized List<String> adCalls() {
		return new ArrayList<String>(adCalls);
	}

	private static void dispatch(HttpExchange x) {
		try {
			synchronized (StubServer.class) {
				Call c = new Call(x);
				if (refuse != null && (c.host + "/" + c.path).contains(refuse)) {
					refuse = null;
					// This body is {"error": message} for every host, so a refused
					// graph.facebook.com call lacks the nested error object Facebook itself sends.
					c.error(503, "Over capacity");
				} else if (c.host.equals("api.twitter.com") || c.host.equals("search.twitter.com")) TwitterStub.handle(c);
				else if (c.host.equals("graph.facebook.com")) FacebookStub.handle(c);
				else if (c.host.equals("api.torledex.com")) TorleDexStub.handle(c);
				else if (c.host.equals("ow.ly")) OwlyStub.handle(c);
				else if (c.host.equals("api.140proof.com")) AdStub.handle(c);
				else if (c.host.equals("a0.twimg.com") || c.host.equals("chart.apis.google.com")) c.reply(200, "image/png", PNG);
				c.error(404, "Not found: " + c.host + "/" + c.path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
			}
		} finally {
			x.close();
		}
	}

	/** The URL the server answers an avatar of the given name under. */
	static String image(String name) {
		return base + "a0.twimg.com/profile_images/" + name + ".png";
	}

	static String date(String pattern, long millis, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(zone);
		return f.format(new Date(millis));
	}

	static long id() {
		return nextId++;
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** One request: the original host, the path under it, the query and form parameters, and the reply. */
	static final class Call {
		final HttpExchange x;
		final String method, host, path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final byte[] body;
		boolean done;

		Call(HttpExchange x) throws IOException {
			this.x = x;
			method = x.getRequestMethod();
			String p = x.getRequestURI().getRawPath().substring(1);
			int i = p.indexOf('/');
			host = i < 0 ? p : p.substring(0, i);
			path = i < 0 ? "" : p.substring(i + 1);
			body = x.getRequestBody().readAllBytes();
			parse(x.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String query) {
			if (query == null) return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) params.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
			}
		}

		String p(String key) {
			return params.get(key);
		}

		String p(String key, String dflt) {
			String v = params.get(key);
			return v == null || v.isEmpty() ? dflt : v;
		}

		String header(String name) {
			return x.getRequestHeaders().getFirst(name);
		}

		boolean post() {
			return method.equals("POST");
		}

		void reply(int code, String type, byte[] b) throws IOException {
			if (done) return;
			done = true;
			for (Map.Entry<String, String> h : headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			if (b.length > 0) x.getResponseBody().write(b);
		}

		void text(int code, String type, String s) throws IOException {
			reply(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		void json(int code, Object o) throws IOException {
			text(code, "application/json", o.toString());
		}

		void ok(Object o) throws IOException {
			json(200, o);
		}

		void error(int code, String message) throws IOException {
			try {
				json(code, new JSONObject().put("error", message));
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
