/*
 * Collects static helpers: object serialization to files, stream copying, date parsing and
 * formatting, relative-time phrases, XML entity decoding and list joining. The date parsers try
 * each known pattern strictly and accept a match only if it uses the whole string. The time and
 * list phrases read their words through Globals.getString, so Globals.setContext must have run
 * first.
 */
package com.torledex.droid.util;

import com.torledex.droid.Globals;
import com.torledex.droid.lite.R;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the models and screens.
 */
public class Helper {

	// Twitter REST, Twitter search, and TorleDex (its created_at with " +0000" appended).
	private static final String[] DATE_FORMATS = {
		"EEE MMM dd HH:mm:ss Z yyyy",
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd HH:mm:ss Z"
	};

	/**
	 * Used for both parsing and formatting, always in the English locale.
	 */
	private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	//--------------------------------------------------------------------------------
	// Files and streams

	/** Throws FileNotFoundException, InvalidClassException etc. as they come. */
	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		// Reads a single object, which the caller must cast. The stream is closed in finally even
		// when reading fails.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void saveObject(Object o, File file) throws IOException {
		// FileOutputStream replaces any existing file at this path.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeObject(o);
		} finally {
			out.close();
		}
	}

	public static String streamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStreamToStream(in, out, 8192);
		// The bytes are decoded as UTF-8 only after the whole stream is read, so a multi-byte
		// character split across two reads stays intact.
		return out.toString("UTF-8");
	}

	public static void copyStreamToStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int n;
		// read returns -1 only at end of stream. n can be smaller than the buffer, so only n bytes
		// are written each time.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/** Every character other than a letter, digit, '.', '-' or '_' becomes '_'. */
	public static String sanitizeFileName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	//--------------------------------------------------------------------------------
	// Dates and times

	/**
	 * Parses a Twitter REST, Twitter search or TorleDex date; null when it cannot. The calendar is
	 * in the given zone, or the default one when zone is null.
	 */
	public static Calendar stringToCalendar(String s, TimeZone zone) {
		if (s == null) return null;
		for (String format : DATE_FORMATS) {
			// The patterns are tried in order, and the first full match wins.
			Calendar c = parse(s, format, zone);
			if (c != null) return c;
		}
		return null;
	}

	/** Parses a Graph time such as "2010-08-27T13:08:45+0000"; null when it cannot. */
	public static Calendar isoToCalendar(String s, TimeZone zone) {
		if (s == null) return null;
		return parse(s, ISO_FORMAT, zone);
	}

	public static String millisToIso(long millis) {
		// Example: millis 0 gives "1970-01-01T00:00:00+0000".
		SimpleDateFormat f = new SimpleDateFormat(ISO_FORMAT, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static Calendar parse(String s, String format, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
		// Non-lenient, so an out-of-range field such as month 13 fails instead of rolling over.
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		// Trailing text makes the parse fail: a valid date followed by " extra" gives null, not
		// the leading date.
		if (d == null || pos.getIndex() != s.length()) return null;
		// The parsed instant is kept. The zone only changes how the calendar's fields read.
		Calendar c = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
		c.setTime(d);
		return c;
	}

	/** A duration such as "5 minutes". */
	public static String timeInWords(long millis) {
		// Example: 150000 ms is 2 minutes and gives the n_minutes text with 2. 7200000 ms is 120
		// minutes, which is 2 hours. A negative duration counts as less than a minute.
		long minutes = millis / 60000L;
		if (minutes < 1) return Globals.getString(R.string.less_than_a_minute);
		if (minutes < 2) return Globals.getString(R.string.one_minute);
		if (minutes < 60) return Globals.getString(R.string.n_minutes, (int) minutes);
		// Hours and days round down, so 119 minutes still reads as one hour.
		long hours = minutes / 60;
		if (hours < 2) return Globals.getString(R.string.one_hour);
		if (hours < 24) return Globals.getString(R.string.n_hours, (int) hours);
		long days = hours / 24;
		if (days < 2) return Globals.getString(R.string.one_day);
		return Globals.getString(R.string.n_days, (int) days);
	}

	/** How long before now the given time was, such as "5 minutes ago". */
	public static String timeAgoInWords(long dateInMillis) {
		// A time in the future gives a negative count and reads as less than a minute ago.
		long minutes = (System.currentTimeMillis() - dateInMillis) / 60000L;
		if (minutes < 1) return Globals.getString(R.string.less_than_a_minute_ago);
		if (minutes < 2) return Globals.getString(R.string.one_minute_ago);
		if (minutes < 60) return Globals.getString(R.string.n_minutes_ago, (int) minutes);
		long hours = minutes / 60;
		if (hours < 2) return Globals.getString(R.string.one_hour_ago);
		if (hours < 24) return Globals.getString(R.string.n_hours_ago, (int) hours);
		long days = hours / 24;
		if (days < 2) return Globals.getString(R.string.one_day_ago);
		return Globals.getString(R.string.n_days_ago, (int) days);
	}

	public static String dateAndTime(long millis) {
		// Uses the default locale and time zone: a medium date followed by a short time.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
	}

	//--------------------------------------------------------------------------------
	// Text

	public static String formattedNumber(int n) {
		// Uses the default locale's grouping, so 1234567 gives "1,234,567" in an English locale.
		return NumberFormat.getInstance().format(n);
	}

	/** Replaces the XML entities (named and numeric) with their characters; null stays null. */
	public static String unescapeXML(String s) {
		// A string without '&' is returned as it is, with no copy made.
		if (s == null || s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			int semi;
			// An entity needs at least one character between '&' and the next ';', so "&;" is
			// copied through unchanged.
			if (ch == '&' && (semi = s.indexOf(';', i)) > i + 1) {
				String entity = s.substring(i + 1, semi);
				String replacement = null;
				if (entity.equals("lt")) replacement = "<";
				else if (entity.equals("gt")) replacement = ">";
				else if (entity.equals("amp")) replacement = "&";
				else if (entity.equals("quot")) replacement = "\"";
				else if (entity.equals("apos")) replacement = "'";
				else if (entity.charAt(0) == '#') {
					try {
						// Example: "&#65;" and "&#x41;" both give "A". A bad number or code point
						// throws IllegalArgumentException (NumberFormatException is one), and the
						// text is kept.
						int code = (entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X'))
								? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
						replacement = new String(Character.toChars(code));
					} catch (IllegalArgumentException e) {
						replacement = null;
					}
				}
				// An unknown entity such as "&nbsp;" is not replaced. Only its '&' is copied, and
				// scanning goes on from the next character.
				if (replacement != null) {
					sb.append(replacement);
					i = semi + 1;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	/** "a", "a and b", "a, b and c". */
	public static String listToParagraph(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				// The last item is joined with the R.string.and word and the others with commas.
				// With that word reading "and", [a, b, c] gives "a, b and c", and an empty list
				// gives "".
				sb.append(i == items.size() - 1 ? " " + Globals.getString(R.string.and) + " " : ", ");
			}
			sb.append(items.get(i));
		}
		return sb.toString();
	}

	/** Appends s as a quoted JSON string (null as JSON null) and returns the buffer. */
	public static StringBuffer appendStringAsJSON(StringBuffer sb, String s) {
		// JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
		// characters.
		return sb.append(s == null ? "null" : JSONObject.quote(s));
	}

	public static String join(String[] items, String separator) {
		return joinWithPrefix("", items, separator);
	}

	public static String join(List<String> items, String separator) {
		return join(items.toArray(new String[items.size()]), separator);
	}

	/** Each item with the prefix put before it, joined by the separator. */
	public static String joinWithPrefix(String prefix, String[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) sb.append(separator);
			// Example: prefix "#", items {"a", "b"} and separator " " give "#a #b". An empty array
			// gives "".
			sb.append(prefix).append(items[i]);
		}
		return sb.toString();
	}

	//--------------------------------------------------------------------------------

	public static class Pair<A, B> {
		/**
		 * Both fields are final, but they hold references, so mutable values can still change.
		 */
		private final A first;
		private final B second;

		public Pair(A first, B second) {
			this.first = first;
			this.second = second;
		}

		public A getFirst() { return first; }

		public B getSecond() { return second; }
	}
}
