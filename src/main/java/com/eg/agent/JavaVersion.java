package com.eg.agent;

/**
 * The Java release the agent runs on, as far as the start-up path tells releases apart: 5 to 8 one
 * by one, 9 and later as one value, anything older or unreadable as UNSUPPORTED.
 */
public enum JavaVersion {
	UNSUPPORTED, JAVA_5, JAVA_6, JAVA_7, JAVA_8, JAVA_9_PLUS;

	public boolean isJava9OrLater() {
		return this == JAVA_9_PLUS;
	}

	/**
	 * Reads the major release from a "java.version" value, old scheme ("1.6.0_45", "1.8.0_292") or
	 * new ("9-ea", "11.0.2", "17"). Never null: null, "1.4.2" or text without a leading number give
	 * UNSUPPORTED.
	 */
	public static JavaVersion fromVersionString(String version) {
		if (version == null) {
			return UNSUPPORTED;
		}
		String rest = version.startsWith("1.") ? version.substring(2) : version;
		int end = 0;
		// At most nine digits are read, so parseInt cannot overflow: 999999999 is below
		// Integer.MAX_VALUE.
		while (end < rest.length() && end < 9 && Character.isDigit(rest.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return UNSUPPORTED;
		}
		int major = Integer.parseInt(rest.substring(0, end));
		// "1.8.0_292" becomes "8.0_292", major 8, values()[4] = JAVA_8; "11.0.2" gives 11,
		// JAVA_9_PLUS.
		if (major >= 9) {
			return JAVA_9_PLUS;
		}
		// JAVA_5 .. JAVA_8 follow UNSUPPORTED in declaration order
		return major >= 5 ? values()[major - 4] : UNSUPPORTED;
	}
}
