package com.eg.monitoragent;

import java.util.Random;

/**
 * Numbers that keep the log folders of JVMs started in the same millisecond apart.
 */
public final class RandomSequence {
	private static final Random random = new Random();

	private RandomSequence() {
	}

	public static int next() {
		// 0 to 99999 inclusive; two JVMs may still draw the same value.
		return random.nextInt(100000);
	}
}
