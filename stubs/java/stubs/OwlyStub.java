// Stands in for ow.ly (ow.ly/api/1.1/...): url/shorten (longUrl -> results.shortUrl "http://ow.ly/<hash>", stored;
// a long URL shortened again keeps its short one), url/info and url/clickStats (shortUrl = the full http://ow.ly/...
// URL; clicks per day "YYYY-MM-DD" in the JVM's zone, seeded as days ago), and photo/upload (multipart; the file part
// "uploaded_file" is kept in memory; answers results.url "http://ow.ly/i/<hash>"). Every call needs apiKey (else 403);
// failures answer {"error": "..."}.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OwlyStub {

	static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)"), NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	/** Links by hash: hash, longUrl, title, votes, clicks {date: count}. */
	static final Map<String, JSONObject> links = new LinkedHashMap<String, JSONObject>();
	static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	static long next;

	static void reset(JSONArray seed) throws JSONException {
		links.clear();
		photos.clear();
		next = 50000;
		for (int i = 0; i < seed.length(); i++) {
			JSONObject o = seed.getJSONObject(i), clicks = new JSONObject();
			JSONArray a = o.getJSONArray("clicks");
			for (int k = 0; k < a.length(); k++) {
				Calendar day = Calendar.getInstance();
				day.setTimeInMillis(StubServer.now);
				day.add(Calendar.DATE, -a.getJSONArray(k).getInt(0));
				clicks.put(String.format("%1$tY-%1$tm-%1$td", day), a.getJSONArray(k).getInt(1));
			}
			links.put(o.getString("hash"), o.put("clicks", clicks));
		}
	}

	static void handle(StubServer.Call c) throws Exception {
		String p = c.path.startsWith("api/1.1/") ? c.path.substring(8) : "";
		Map<String, byte[]> parts = multipart(c);
		for (Map.Entry<String, byte[]> e : parts.entrySet())
			if (!e.getKey().equals("uploaded_file")) c.params.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
		JSONObject link = links.get(c.p("shortUrl", "").replaceFirst("^http://ow\\.ly/", ""));
		// Any apiKey value passes, even an empty one; only a missing parameter is refused, whereas
		// ow.ly rejects a key it does not know.
		if (c.p("apiKey") == null) {
			c.error(403, "Invalid apiKey.");
		} else if (p.equals("url/shorten")) {
			String url = c.p("longUrl", "");
			for (JSONObject l : links.values()) if (l.getString("longUrl").equals(url)) link = l;
			if (!url.matches("https?://\\S+")) c.error(400, "Invalid longUrl.");
			else {
				if (link == null) {
					link = new JSONObject().put("hash", Long.toString(next++, 36)).put("longUrl", url).put("title", "").put("votes", 0).put("clicks", new JSONObject());
					links.put(link.getString("hash"), link);
				}
				c.ok(new JSONObject().put("results", new JSONObject().put("shortUrl", "http://ow.ly/" + link.getString("hash")).put("longUrl", url).put("hash", link.getString("hash"))));
			}
		} else if (p.equals("url/info") || p.equals("url/clickStats")) {
			if (link == null) {
				c.error(404, "Unknown shortUrl.");
			} else if (p.equals("url/info")) {
				c.ok(new JSONObject().put("results", new JSONObject().put("shortUrl", "http://ow.ly/" + link.getString("hash")).put("hash", link.getString("hash"))
						.put("longUrl", link.getString("longUrl")).put("title", link.optString("title")).put("votes", link.optInt("votes"))));
			} else {
				TreeMap<String, Integer> days = new TreeMap<String, Integer>();
				JSONObject clicks = link.getJSONObject("clicks");
				for (Iterator<String> k = clicks.keys(); k.hasNext(); ) {
					String day = k.next();
					days.put(day, clicks.getInt(day));
				}
				JSONArray a = new JSONArray();
				for (Map.Entry<String, Integer> e : days.entrySet()) a.put(new JSONObject().put("date", e.getKey()).put("clickCount", e.getValue()));
				c.ok(new JSONObject().put("results", a));
			}
		} else if (p.equals("photo/upload")) {
			byte[] file = parts.get("uploaded_file");
			if (file == null) c.error(400, "No file uploaded.");
			else {
				String hash = Long.toString(next++, 36);
				photos.put(hash, file);
				c.ok(new JSONObject().put("results", new JSONObject().put("url", "http://ow.ly/i/" + hash).put("hash", hash)));
			}
		}
	}

	/** The parts of a multipart/form-data body by name (empty for any other body). */
	static Map<String, byte[]> multipart(StubServer.Call c) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String body = new String(c.body, StandardCharsets.ISO_8859_1), type = c.header("Content-Type");
		Matcher b = BOUNDARY.matcher(type == null ? "" : type);
		String sep = b.find() ? "--" + b.group(1) : body.startsWith("--") && body.indexOf("\r\n") > 2 ? body.substring(0, body.indexOf("\r\n")) : null;
		if (sep == null) return parts;
		for (String part : body.split(Pattern.quote(sep))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = NAME.matcher(h < 0 ? "" : part.substring(0, h));
			if (n.find()) parts.put(n.group(1), part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
