package com.eg.monitoragent;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * URL pattern matching ("*" matches any run of characters, the rest is literal), and the port and
 * sleep helpers that the discovery code shares.
 */
public final class UrlPatternMatcher {

	private UrlPatternMatcher() {
	}

	public static boolean matches(String url, String pattern) {
		if (url == null || pattern == null) {
			return false;
		}
		// Limit -1 keeps trailing empty parts. "a*" gives ["a", ""] and "*" gives ["", ""];
		// without it "a*" would split to one part and fall to the exact match.
		String[] parts = pattern.split("\\*", -1);
		if (parts.length == 1) {
			return url.equals(pattern);
		}
		if (!url.startsWith(parts[0])) {
			return false;
		}
		int pos = parts[0].length();
		for (int i = 1; i < parts.length - 1; i++) {
			// Taking the leftmost match of each middle part is enough, since a "*" can absorb any
			// text between parts.
			int found = url.indexOf(parts[i], pos);
			if (found < 0) {
				return false;
			}
			pos = found + parts[i].length();
		}
		String last = parts[parts.length - 1];
		// The length check stops the last part overlapping text already matched. For "ab" against
		// "ab*b", pos is 2 but only 1 character is left, so the result is false although "ab" ends
		// with "b".
		return url.length() - last.length() >= pos && url.endsWith(last);
	}

	/** A TCP port number from 1 to 65535. */
	public static boolean isValidPort(String port) {
		try {
			// A null port throws NullPointerException, which the catch turns into false.
			int value = Integer.parseInt(port.trim());
			return value > 0 && value <= 65535;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Null when the port is a valid number that this JVM can listen on, else the reason.
	 */
	public static String validatePort(String port) {
		if (!isValidPort(port)) {
			return "BTM_Port " + port + " is not a valid port number";
		}
		ServerSocket socket = null;
		try {
			// The port is bound and released at once, so it can still be taken by something else
			// before it is used.
			socket = new ServerSocket(Integer.parseInt(port.trim()));
			return null;
		} catch (IOException e) {
			return "BTM_Port " + port + " cannot be used : " + e.getMessage();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers can see it; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
}
