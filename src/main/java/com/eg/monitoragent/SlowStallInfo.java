/*
 * Holds a slow and a stalled threshold, in milliseconds, for one service or URL, all set once by a
 * constructor and then only read. The two-number constructor marks the entry simple. The others
 * set slowOnly or stalledOnly, told apart only by where the boolean sits in the argument list.
 */
package com.eg.monitoragent;

/**
 * An object which stores the Slow/Stall thresholds (in milli seconds) of a
 * service/URL, together with the "slowOnly", "stalledOnly" and "simple" flags.
 */

public class SlowStallInfo {
	private double slowTimeMs;
	private double stalledTimeMs;
	private boolean slowOnly = false;
	private boolean stalledOnly = false;
	private boolean simple = false;

	public SlowStallInfo(double slow, double stalled) {
		this.slowTimeMs = slow;
		this.stalledTimeMs = stalled;
		simple = true;
	}

	public SlowStallInfo(double slow, double stalled, boolean slowOnly) {
		this.slowTimeMs = slow;
		this.stalledTimeMs = stalled;
		this.slowOnly = slowOnly;
	}

	public SlowStallInfo(boolean stalledOnly, double slow, double stalled) {
		this.slowTimeMs = slow;
		this.stalledTimeMs = stalled;
		this.stalledOnly = stalledOnly;
	}

	public double getSlowTimeMs() {
		return slowTimeMs;
	}

	public double getStalledTimeMs() {
		return stalledTimeMs;
	}

	public boolean isSlowOnly() {
		return slowOnly;
	}

	public boolean isStalledOnly() {
		return stalledOnly;
	}

	public boolean isSimple() {
		return simple;
	}

	@Override
	public String toString() {
		try {
			StringBuilder sb = new StringBuilder();
			// For example, thresholds 500 and 2000 give "SLOW :500.0 ms & STALLED :2000.0 ms.".
			sb.append("SLOW :").append(slowTimeMs).append(" ms").append(" & STALLED :").append(stalledTimeMs).append(" ms.");
			return sb.toString();
		} catch (SlowStallException te) {
		}
		return null;
	}

}
