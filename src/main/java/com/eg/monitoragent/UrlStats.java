package com.eg.monitoragent;

import java.util.Hashtable;

/**
 * Statistics of the requests of one URL pattern since the last pull-mode poll. Thread-safe: the
 * request threads record, the poll takes and resets.
 */
public class UrlStats {

	private final String urlPattern;
	private long count;
	private long errors;
	private long slow;
	private long stalled;
	private long firstNode;
	private long sqlRequests;
	private long totalTime;
	private long minTime;
	private long maxTime;
	private long cpuTime;
	private long blockedTime;
	private long waitedTime;
	/**
	 * Not final: takeSnapshot hands this table out and puts a fresh one here, so the sent table is
	 * never written again.
	 */
	private Hashtable<String, Long> requestTypes = new Hashtable<String, Long>();

	UrlStats(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	public synchronized void record(MethodInfo mi, boolean isFirstNode, String requestType, long cpu, long blocked, long waited) {
		add(mi, isFirstNode, requestType, cpu, blocked, waited);
	}

	/** An errored or slow request; one that is both counts in both. */
	public synchronized void recordError(MethodInfo mi, boolean isFirstNode, String requestType, long cpu, long blocked, long waited) {
		add(mi, isFirstNode, requestType, cpu, blocked, waited);
		// Only the flags that are set count. A request passed here that is neither errored nor
		// slow adds to count alone.
		if (mi.isErrorURL()) {
			errors++;
		}
		if (mi.isSlowURL()) {
			slow++;
		}
	}

	public synchronized void recordStalled(MethodInfo mi, boolean isFirstNode, String requestType, long cpu, long blocked, long waited) {
		add(mi, isFirstNode, requestType, cpu, blocked, waited);
		stalled++;
	}

	private void add(MethodInfo mi, boolean isFirstNode, String requestType, long cpu, long blocked, long waited) {
		long time = mi.getExecutionTime();
		// Fields start at 0, so the first sample must set minTime. For times 50 then 30, min is
		// 30; without the count check it would stay 0.
		minTime = (count == 0) ? time : Math.min(minTime, time);
		maxTime = Math.max(maxTime, time);
		count++;
		// Average = totalTime / count. For example, 100, 200 and 300 give 600 / 3 = 200.
		totalTime += time;
		// a negative time means not measured (ThreadTimeTracker)
		cpuTime += Math.max(cpu, 0);
		blockedTime += Math.max(blocked, 0);
		waitedTime += Math.max(waited, 0);
		if (isFirstNode) {
			firstNode++;
		}
		if (mi.isSQLPresent()) {
			sqlRequests++;
		}
		if (requestType != null) {
			Long n = requestTypes.get(requestType);
			requestTypes.put(requestType, Long.valueOf(n == null ? 1 : n.longValue() + 1));
		}
	}

	/**
	 * The statistics gathered since the last call as one table (see TestDataService), null if no
	 * request was recorded; the counters start again from zero.
	 */
	synchronized Hashtable<String, Object> takeSnapshot() {
		if (count == 0) {
			return null;
		}
		Hashtable<String, Object> t = new Hashtable<String, Object>();
		t.put("urlPattern", urlPattern);
		t.put("count", Long.valueOf(count));
		t.put("errors", Long.valueOf(errors));
		t.put("slow", Long.valueOf(slow));
		t.put("stalled", Long.valueOf(stalled));
		t.put("firstNode", Long.valueOf(firstNode));
		t.put("sqlRequests", Long.valueOf(sqlRequests));
		t.put("totalTime", Long.valueOf(totalTime));
		t.put("minTime", Long.valueOf(minTime));
		t.put("maxTime", Long.valueOf(maxTime));
		t.put("cpuTime", Long.valueOf(cpuTime));
		t.put("blockedTime", Long.valueOf(blockedTime));
		t.put("waitedTime", Long.valueOf(waitedTime));
		t.put("requestTypes", requestTypes);
		// Reset in the same synchronized call as the reads, so no record falls between a snapshot
		// and its reset.
		count = errors = slow = stalled = firstNode = sqlRequests = 0;
		totalTime = minTime = maxTime = cpuTime = blockedTime = waitedTime = 0;
		requestTypes = new Hashtable<String, Long>();
		return t;
	}
}
