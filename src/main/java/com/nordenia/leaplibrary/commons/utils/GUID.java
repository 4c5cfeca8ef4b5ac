package com.nordenia.leaplibrary.commons.utils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

/**
 * Globally unique identifiers in the 8-4-4-4-12 hexadecimal form.
 */
public class GUID {

	private static final SecureRandom random = new SecureRandom();

	private final String value;

	/**
	 * A new random identifier whose first group holds the given 32-bit value
	 * (callers pass a timestamp kept within 32 bits).
	 */
	public GUID(long time) {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		long low = 0;
		for (int i = 0; i < bytes.length; i++) {
			low = (low << 8) | (bytes[i] & 0xff);
		}
		value = String.format(Locale.US, "%08x-%04x-%04x-%04x-%012x", time & 0xffffffffL,
				(low >>> 48) & 0xffff, ((low >>> 32) & 0x0fff) | 0x4000,
				((low >>> 16) & 0x3fff) | 0x8000, random.nextLong() & 0xffffffffffffL);
	}

	/**
	 * The identifier derived from a text: the same text always gives the same
	 * identifier (name based, RFC 4122 version 3, UTF-8 bytes).
	 */
	public static String string2GUID(String text) {
		try {
			return UUID.nameUUIDFromBytes(text.getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			return UUID.nameUUIDFromBytes(text.getBytes()).toString();
		}
	}

	@Override
	public String toString() {
		return value;
	}
}
