/*
 * Defines the contract every account type implements: identity and display names, settings, an
 * outbox list, sending a message for a result code, recognising its own messages, and appending
 * its data for the TorleDex service.
 */
package com.torledex.droid.model;

public abstract class Account
{
	/**
	 * Result codes returned by post: 0 and 1 are successes, 10 is a delay, the 20s are post
	 * failures and the 120s attachment failures.
	 */
	public static final int POST_SENT_OK = 0;
	public static final int POST_SCHEDULED_OK = 1;
	public static final int POST_DELAYED_NO_NETWORK = 10;
	public static final int POST_FAILED_SERVER_NOT_FOUND = 20;
	public static final int POST_FAILED_REJECTED = 21;
	public static final int POST_FAILED_UNEXPECTED = 22;
	public static final int ATTACHMENT_FAILED_SERVER_NOT_FOUND = 120;
	public static final int ATTACHMENT_FAILED_REJECTED = 121;
	public static final int ATTACHMENT_FAILED_UNEXPECTED = 122;
	
	public static final int POST_NOT_SUPPORTED = -1;

	public abstract Account clone();
	public abstract String idstr();
	public abstract String name();
	public abstract String shortName();
	public abstract String longName();
	public abstract String iconUrl();
	public abstract long torleDexId();
	public abstract String typeLabel();
	public abstract boolean confirmBeforeSending();
	public abstract MessageList getOutboxList();
	public abstract int post(Message msg);
	public abstract boolean isOriginOf(Message msg);
	public abstract StringBuffer appendAccountInfoForTorledex(StringBuffer response);
}
