/*
 * Encodes text or bytes as Base64. A String is first turned into UTF-8 bytes, so "hi" becomes
 * "aGk=".
 */
package com.torledex.droid.util;

import java.io.UnsupportedEncodingException;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding) on one line.
 */
public class Base64Encoder {

	public static String encode(String s) {
		try {
			return encode(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
