/*
 * Maps java.version strings in both the old 1.x and the newer numbering to JavaVersion constants,
 * with 1.4, empty, non-numeric and null input all giving UNSUPPORTED.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

	@Test
	void readsOldAndNewVersionSchemes() {
		String[][] cases = { { "1.5.0", "JAVA_5" }, { "1.6.0_45", "JAVA_6" }, { "1.7.0", "JAVA_7" },
				{ "1.8.0_292", "JAVA_8" }, { "9-ea", "JAVA_9_PLUS" }, { "11.0.2", "JAVA_9_PLUS" },
				{ "10.0.1", "JAVA_9_PLUS" }, { "17", "JAVA_9_PLUS" }, { "21", "JAVA_9_PLUS" }, { "1.4.2_19", "UNSUPPORTED" },
				{ "", "UNSUPPORTED" }, { "ea", "UNSUPPORTED" }, { null, "UNSUPPORTED" } };
		for (String[] c : cases) {
			// String.valueOf labels each failure with its input and prints null for the null case
			// instead of throwing.
			assertEquals(JavaVersion.valueOf(c[1]), JavaVersion.fromVersionString(c[0]), String.valueOf(c[0]));
		}
	}
}
