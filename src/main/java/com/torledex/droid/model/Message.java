/*
 * Models one timeline entry, received or generated locally. Local messages get descending negative
 * string ids. The isFavorited, isPrivate and isTruncated ints double as progress, refresh and gap
 * notice markers, and entries persist to the cache keyed by strId. Regex helpers turn the text
 * into deduplicated mentions, numbered Link objects and HTML whose links use an edition-specific
 * scheme.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message implements Serializable {

	public static final int INTERNAL_NOTICE = -1;
	public static final int STATUS = 1;
	public static final int DIRECT = 2;
	public static final int SEARCH = 3;
	public static final int SCHEDULED = 4;
	public static final int REPOST = 5;
	public static final int AD_140PROOF = 10;
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Hoot Message";
	/**
	 * Each constructor reads this value and then decrements it, giving "-1000", "-1001" and so on;
	 * being static, it is not serialized and restarts at -1000 whenever the class loads.
	 */
	private static long lastInternalId = -1000;
	
	public int network;
	public String strId = null;
	/**
	 * Only read by readObject, which copies it into strId when a deserialized object has no strId.
	 */
	private long id;
	public String userId;
	public String screenName;
	public String fullName;
	public String profileImageUrl;
	public String text;
	/**
	 * -1 means no reply; readObject derives inReplyToStrId only from positive values.
	 */
	private long inReplyToId = -1l;
	public String inReplyToStrId = null;
	public String inReplyToScreenName;
	public String extraImageUrl = null;
	public String extraText = null;
	public long dateInMillis;
	/**
	 * -1 means unknown; three of these ints double as notice markers through the methods below.
	 */
	public int isFavorited;
	public int isPrivate;
	public int isVerified;
	public int isTruncated;
	public String source;
	public String location;
	public HashMap<String, String> attachments;
	public int type;
	public boolean adImpression;
	public String adParameters;
	
	protected Message() {
		strId = Long.toString(lastInternalId--);

        userId = null;
        screenName = null;
        fullName = null;
        profileImageUrl = null;
        text = null;
        inReplyToId = -1l;
		inReplyToStrId = null;
        inReplyToScreenName = null;
        dateInMillis = System.currentTimeMillis();
        isFavorited = -1;
        isPrivate = -1;
        isVerified = -1;
        isTruncated = -1;
        source = null;
        location = null;
        attachments = null;	
		
        this.adImpression = false;
    	this.adParameters = null;
	}
	
	public Message(int _type, String _text, String _from) {
		this.type = _type;
		this.text = _text;
		strId = Long.toString(lastInternalId--);
		
		userId = null;
		screenName = _from;
		fullName = null;
		profileImageUrl = null;
		inReplyToId = -1l;
		inReplyToStrId = null;
		inReplyToScreenName = null;
		dateInMillis = System.currentTimeMillis();
		isFavorited = -1;
        isPrivate = -1;
        isVerified = -1;
        isTruncated = -1;
        source = null;
        location = null;
        attachments = null;
        
		this.adImpression = false;
    	this.adParameters = null;
	}

	// Compatibility with old serialized objects
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Must run first so the stored fields are populated before the null checks below.
		in.defaultReadObject();
		
		if (strId == null)
			strId = Long.toString(id);
		if (inReplyToStrId == null && inReplyToId > 0)
			inReplyToStrId = Long.toString(inReplyToId);
	}
	
	public boolean isInternal() { return (type < 0 ? true : false); }
	public boolean isFake() { return (type < 0 || type == Message.AD_140PROOF ? true : false); }
	public boolean isAdvertisement() { return (type == Message.AD_140PROOF ? true : false); }
	public boolean isDirect() { return (type == DIRECT ? true : false); }
	
	/**
	 * Inner class, so each Link references its Message; position is a 1-based order, and title and
	 * realUrl start equal to url.
	 */
	public class Link {
		public String url = null;
		public String title = null;
		public String realUrl = null;
		public String realTitle = null;
		public int position;
		
		Link(int position, String url) {
			this.position = position;
			
			this.url = url;
			this.realUrl = url;
			this.title = url;
		}
	}
	
	/**
	 * Resets the three notice-marker flags; isVerified is left untouched.
	 */
	public void clearFlags() {
		isFavorited = 0;
		isPrivate = 0;
		isTruncated = 0;
	}
	
	/**
	 * Progress notices are stored in isFavorited; isProgressNotice needs exactly 1, so the default
	 * -1 reads as not a notice.
	 */
	public void markAsProgressNotice() {
		isFavorited = 1;
	}
	
	public void clearAsProgressNotice() {
		isFavorited = 0;
	}
	
	public boolean isProgressNotice() {
		return (isFavorited != 1 ? false : true);
	}
	
	public void markAsRefreshNotice() {
		isPrivate = 1;
	}
	
	public void clearAsRefreshNotice() {
		isPrivate = 0;
	}
	
	public boolean isRefreshNotice() {
		return (isPrivate != 1 ? false : true);
	}
	
	public void markAsGapNotice() {
		isTruncated = 1;
	}
	
	public void clearAsGapNotice() {
		isTruncated = 0;
	}
	
	public boolean isGapNotice() {
		return (isTruncated != 1 ? false : true);
	}	

	/**
	 * Writes a cache file named "message-" plus strId plus ".dat"; an IOException is only logged,
	 * so the caller gets no failure signal.
	 */
	public void save() {
		File path = null;
		try {
			path = Globals.cachePathFor("message-" + strId + ".dat");
			Helper.saveObject(this, path);
		} catch (IOException e) {
			Log.e(TAG, "Error saving message", e);
		}
	}
	
	/**
	 * Reads the file named from id the same way save names it from strId, so only messages whose
	 * strId is id in decimal are found; any exception, a wrong object type included, yields null.
	 */
	public static Message load(long id) {
		File path = null;
		
		Message o = null;
		try {
			path = Globals.cachePathFor("message-" + id + ".dat");
			o = (Message) Helper.loadObject(path);
		} catch (Exception e) {
			Log.e(TAG, "Error loading message", e);
			
			o = null;
		}
		
		return(o);
	}
	
	public boolean delete(Account account) {
		return(false);
	}
	
	static final Pattern URL_REGEXP = Pattern.compile("(?im:(?:^|\\W)([\\w\\-_]+\\:\\/\\/[^$\\s]+[^$\\s\\.\\,]))");
	static final Pattern PROFILE_REGEXP = Pattern.compile("(?:^|\\W)@([\\w_]+)");
	/**
	 * Groups 1 and 2 hold the leading character and an @ or # token, groups 3 and 4 the leading
	 * character and a URL.
	 */
	static final Pattern COMBO_REGEXP = Pattern.compile("(?im:(^|\\W)([@#][\\w_]+)|(^|\\W)([\\w\\-_]+\\:\\/\\/[^$\\s]+[^$\\s\\.\\,]))");
	/**
	 * Indexed by link number, each entry wrapping one circled digit in the same markup; index 0 is
	 * never picked by getTextWithLinks.
	 */
	public static final String[] DIGITS_IN_CIRCLES = { "<b><font color='#417A86'>\u24ea</font></b>", "<b><font color='#417A86'>\u2460</font></b>", "<b><font color='#417A86'>\u2461</font></b>", "<b><font color='#417A86'>\u2462</font></b>", "<b><font color='#417A86'>\u2463</font></b>", "<b><font color='#417A86'>\u2464</font></b>", "<b><font color='#417A86'>\u2465</font></b>", "<b><font color='#417A86'>\u2466</font></b>", "<b><font color='#417A86'>\u2467</font></b>", "<b><font color='#417A86'>\u2468</font></b>", "<b><font color='#417A86'>\u2469</font></b>" };
	
	/**
	 * Returns group 1 of every match in text order, duplicates kept; text must not be null.
	 */
	static List<String> findMatches(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		List<String> result = new ArrayList<String>();
		while (matcher.find()) {
			result.add(matcher.group(1));
		}
		return result;
	}
	
	public List<String> getProfiles() {
		List<String> _profiles = findMatches(Message.PROFILE_REGEXP, this.text);
		ArrayList<String> cleanedProfiles = new ArrayList<String>();
		HashMap<String, String> profilesSeen = new HashMap<String, String>();
		
		for (String profile : _profiles) {
			String lowercased = profile.toLowerCase();
			if (!profilesSeen.containsKey(lowercased)) {
				profilesSeen.put(lowercased, profile);
				cleanedProfiles.add(profile);
			}
		}
		
		return(cleanedProfiles);
	}
	
	/**
	 * Mentioned profiles, with the author prepended unless already mentioned.
	 */
	public List<String> getAuthorAndProfiles() {
		List<String> _profiles = this.getProfiles();
		
		// screenName must be non-null; the author is inserted at index 0 unless already mentioned
		// in any letter case.
		String authorLowercased = this.screenName.toLowerCase();
		for (String profile : _profiles) {
			String lowercased = profile.toLowerCase();
			if (lowercased.equals(authorLowercased)) return(_profiles);
		}
		
		_profiles.add(0, this.screenName);
		
		return(_profiles);
	}
	
	/**
	 * Wraps each URL_REGEXP match in a Link numbered from 1 in text order.
	 */
	public List<Link> getLinks() {
		int count = 0;
		List<Link> l = new ArrayList<Link>();
		
		List<String> urls = findMatches(Message.URL_REGEXP, this.text);
		
		for (String s : urls) {
			if (s != null)
				l.add(new Link(++count, s));
		}
		
		return(l);
	}
	
	public List<Link> getOwlyLinks() {
		int count = 0;
		List<Link> l = new ArrayList<Link>();
		
		List<String> urls = findMatches(Message.OWLY_REGEXP, this.text);
		
		for (String s : urls) {
			if (s != null)
				l.add(new Link(++count, s));
		}
		
		return(l);
	}
	
	public List<Link> getOwlyUrlLinks() {
		int count = 0;
		List<Link> l = new ArrayList<Link>();
		
		List<String> urls = findMatches(Message.OWLY_REGEXP, this.text);
		
		for (String s : urls) {
			if (s != null) {
				// Paths containing /i/ or /d/ are skipped, and count advances only for kept links,
				// so positions stay contiguous.
				if (!s.contains("/i/") && !s.contains("/d/"))
					l.add(new Link(++count, s));
			}
		}
		
		return(l);
	}
	
	public static List<String> getLinksFromText(String text) {
		List<String> l = new ArrayList<String>();
		
		List<String> urls = findMatches(Message.URL_REGEXP, text);
		
		for (String s : urls) {
			if (s != null)
				l.add(s);
		}
		
		return(l);
	}
	
	static final Pattern OWLY_REGEXP = Pattern.compile("(?im:(?:^|\\W)(http\\:\\/\\/ow\\.ly\\/[^$\\s\\.\\,]))");
	
	/**
	 * Builds HTML: each COMBO_REGEXP match becomes an anchor for a search, profile or web URI, and
	 * text between matches is copied through unchanged.
	 */
	public String getTextWithLinks() {
		
		StringBuffer sb = new StringBuffer();
		int count = 0;
			
		Matcher matcher = Message.COMBO_REGEXP.matcher(this.text);
		// Defaults to true when the preference was never set.
		boolean useInternalBrowser = Globals.preferences.getBoolean("use_internal_browser", true);
		
		// Link scheme depends on the app edition
		String secretFlavour = "";
		
		if(Globals.pro){
			secretFlavour = "x-hoot-full";
		} else if(Globals.beta){
			secretFlavour = "x-hoot-dev";
		} else{
			secretFlavour = "x-hoot-lite";
		}
		
		
		String spaces, text, replacement;;
		
		while (matcher.find()) { 
			
			// A non-null group 2 means the @/# alternative matched; otherwise the URL alternative
			// set groups 3 and 4.
			text = matcher.group(2);
			
			if (text != null)
				spaces = matcher.group(1);
			else {
				spaces = matcher.group(3);
				text = matcher.group(4);
			}
			
			if (text != null) {
				if(text.startsWith("#")) {
					// The whole tag is encoded, so "#news" yields a search URI ending in %23news.
					replacement = "<a href='"+secretFlavour+"://search/"+URLEncoder.encode(text)+"'>"+text+"</a>";
				} else if (text.startsWith("@")) {
					// The @ stays outside the anchor; only the handle is encoded and linked.
					replacement = "@<a href='"+secretFlavour+"://profile/"+URLEncoder.encode(text.substring(1))+"'>"+text.substring(1)+"</a>";
				} else {
					
					// Only URLs are numbered, starting at 1, so the first URL gets
					// DIGITS_IN_CIRCLES[1]; URLs past the last circled digit get no number.
					count += 1;
					String digit = (count < DIGITS_IN_CIRCLES.length) ? DIGITS_IN_CIRCLES[count] : "";
					
					String linkText = escapeMarkup(text);
					
					// Advertisement links show the matched URL but point to
					// adUrlFor(adParameters).
					if(this.isAdvertisement()){
						if (useInternalBrowser){
							replacement = digit+"<a href='"+secretFlavour+"://web/"+URLEncoder.encode(Globals.oneFortyProofAPI().adUrlFor(this.adParameters))+"'>"+linkText+"</a>";
						} else{
							replacement = digit+"<a href='"+escapeMarkup(Globals.oneFortyProofAPI().adUrlFor(this.adParameters))+"'>"+linkText+"</a>";
						}
					} else{
						if (useInternalBrowser)
							replacement = digit+"<a href='"+secretFlavour+"://web/"+URLEncoder.encode(text)+"'>"+linkText+"</a>";
						else
							replacement = digit+"<a href='"+linkText+"'>"+linkText+"</a>";
					}
				}
				
				// Restores the leading character consumed by (^|\W), so " @bob" keeps its space.
				if (spaces != null && spaces.length() > 0)
					replacement = spaces + replacement;
			} else {
				replacement = matcher.group(0);
			}
			
			// quoteReplacement stops $ and \ in the HTML from being read as group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
			
		matcher.appendTail(sb);
		
		return(sb.toString());
	}
	
	/**
	 * Null passes through; quotes and angle brackets become entities for use in quoted attributes
	 * and element text.
	 */
	private static String escapeMarkup(String s) {
		if (s == null)
			return(s);
		return(s.replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
	}
}
