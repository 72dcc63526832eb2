package com.eg.agent.trace.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the "session#|#user" text written into the page and the EGRUM_BTM cookie, so the raw
 * session id never leaves the server. Same input, same hash (SHA-256, lower-case hex).
 */
public final class SessionHasher {

	private SessionHasher() {
	}

	public static String hash(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Two lower-case hex digits per byte, high nibble first, so the result is always
				// 64 characters; the 0xf masks drop the sign bits of negative bytes.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
