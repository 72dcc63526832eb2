package com.eg.agent.trace.utils;

import com.eg.monitoragent.SessionUserMapper;

/**
 * Totals of the requests answered 404 (Not Found), which get no transaction of their own. They
 * reach the collector as the agent properties notFoundRequests and notFoundErrors.
 */
public final class StatusMetrics {

	private static double requests;
	private static double errors;

	private StatusMetrics() {
	}

	/** Adds one 404 response: its request count and its error count. */
	public static void record(double requestCount, double errorCount) {
		String total;
		String totalErrors;
		// Both totals are copied inside the lock, so the two properties come from the same update;
		// the long casts drop any fraction.
		synchronized (StatusMetrics.class) {
			requests += requestCount;
			errors += errorCount;
			total = String.valueOf((long) requests);
			totalErrors = String.valueOf((long) errors);
		}
		SessionUserMapper.addProperty("notFoundRequests", total);
		SessionUserMapper.addProperty("notFoundErrors", totalErrors);
	}
}
