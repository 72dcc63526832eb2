package com.eg.monitoragent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of one transaction that goes to the collector: its properties, matched URL pattern,
 * execution time, slow/stall/error/SQL flags and call tree (events in call order, each with its
 * depth).
 */
public class MethodInfo implements Serializable {
	private static final long serialVersionUID = 4720139587345120567L;

	/**
	 * Matched with equals, so case counts; "SpringDispatcher" must match exactly as written.
	 */
	private static final String[] FRONT_END_TYPES = { "HTTPSERVLET", "FILTER", "JSP", "JSF", "STRUTS",
			"SpringDispatcher" };

	private Map properties = new HashMap();
	private String guid;
	private String rawURL;
	private String urlPattern;
	private long startTime;
	/**
	 * -1 until complete() or a running calculateMinfo sets it.
	 */
	private long executionTime = -1;
	private boolean completed;
	private boolean errorURL;
	private boolean slowURL;
	private boolean stalled;
	private boolean sqlPresent;
	private ArrayList<RequestIdentifier.EventInfo> urlTree = new ArrayList<RequestIdentifier.EventInfo>();

	/** The component types that start a transaction of their own. */
	public static boolean isFrontEndComponent(String eventType) {
		for (int i = 0; i < FRONT_END_TYPES.length; i++) {
			if (FRONT_END_TYPES[i].equals(eventType)) {
				return true;
			}
		}
		return false;
	}

	void start(String guid, String rawURL, String urlPattern, long startTime) {
		this.guid = guid;
		this.rawURL = rawURL;
		this.urlPattern = urlPattern;
		this.startTime = startTime;
	}

	void complete(long executionTime) {
		this.executionTime = executionTime;
		this.completed = true;
	}

	void addEvent(RequestIdentifier.EventInfo event) {
		urlTree.add(event);
	}

	/** A copy of the record of a request still running, for the stall watchdog. */
	MethodInfo copyRunning() {
		MethodInfo copy = new MethodInfo();
		// Own map and list, so the watchdog's figures go into the copy; the events themselves are
		// shared, and a pop may still change their durations.
		copy.properties = new HashMap(properties);
		copy.start(guid, rawURL, urlPattern, startTime);
		copy.urlTree = new ArrayList<RequestIdentifier.EventInfo>(urlTree);
		return copy;
	}

	/**
	 * Finalises the record. isFinal is true once the request has ended; false for a request still
	 * running (the stall watchdog), whose time is taken up to now. A non-null urlPattern replaces
	 * the matched one. Stalled is at or above the stall threshold, slow at or above the slow one
	 * but not stalled (SlowStallInfo's slowOnly / stalledOnly turn the other check off).
	 */
	public void calculateMinfo(RequestIdentifier identifier, boolean isFinal, String urlPattern) {
		if (urlPattern != null) {
			this.urlPattern = urlPattern;
		}
		// A final record keeps the time complete() set, or -1 if complete() never ran.
		if (!isFinal) {
			executionTime = System.currentTimeMillis() - startTime;
		}
		SlowStallInfo limits = BtmConfig.getThresholds(this.urlPattern, identifier.isKeyTransaction());
		stalled = overStallLimit(limits, executionTime);
		// With slow 3000 and stall 10000 ms, 5000 is slow, 12000 is stalled only and 2000 is
		// neither; a threshold of 0 or less turns its check off.
		slowURL = !stalled && !limits.isStalledOnly() && limits.getSlowTimeMs() > 0
				&& executionTime >= limits.getSlowTimeMs();
		// Only sets the flag: an error set through setErrorURL stays.
		if (identifier.isRootError()) {
			errorURL = true;
		}
		int sqlCount = 0;
		long sqlTime = 0;
		for (int i = 0; i < urlTree.size(); i++) {
			RequestIdentifier.EventInfo event = urlTree.get(i);
			if (event.isSql()) {
				sqlCount++;
				// A running SQL call (-1) adds nothing to the time but still counts.
				sqlTime += Math.max(0, event.getDuration());
			}
		}
		sqlPresent = sqlCount > 0;
		// Overwritten on each call, so the last call's figures stand.
		properties.put("executionTime", Long.valueOf(executionTime));
		properties.put("sqlCount", Integer.valueOf(sqlCount));
		properties.put("sqlTime", Long.valueOf(sqlTime));
	}

	/** At or above the stall threshold, unless the thresholds watch slowness only. */
	static boolean overStallLimit(SlowStallInfo limits, long timeMs) {
		return !limits.isSlowOnly() && limits.getStalledTimeMs() > 0 && timeMs >= limits.getStalledTimeMs();
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public String getUrlPatternsMatched() {
		return urlPattern;
	}

	public String getRawURL() {
		return rawURL;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isErrorURL() {
		return errorURL;
	}

	public void setErrorURL(boolean errorURL) {
		this.errorURL = errorURL;
	}

	public boolean isSlowURL() {
		return slowURL;
	}

	public boolean isStalled() {
		return stalled;
	}

	public boolean isSQLPresent() {
		return sqlPresent;
	}

	/** The call tree: the events in call order; EventInfo.getDepth() gives the nesting. */
	public List<RequestIdentifier.EventInfo> getCallTree() {
		return urlTree;
	}

	public void clearURLTree() {
		// A new list, so a list already handed out by getCallTree keeps its events.
		urlTree = new ArrayList<RequestIdentifier.EventInfo>();
	}

	public String getGuidString() {
		return guid;
	}

	@Override
	public String toString() {
		return "MethodInfo[guid=" + guid + ", url=" + rawURL + ", pattern=" + urlPattern + ", time=" + executionTime
				+ ", error=" + errorURL + ", slow=" + slowURL + ", stalled=" + stalled + ", sql=" + sqlPresent
				+ ", props=" + properties + ", tree=" + urlTree + "]";
	}
}
