package com.eg.monitoragent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UrlStats of pull mode, one per URL pattern: non-key transactions (the patterns in
 * AgentSettings.urlCache) for BusinessTransTest, key transactions (the configured key patterns)
 * for KBusinessTransTest.
 */
public final class UrlStatsRegistry {

	private static final ConcurrentHashMap<String, UrlStats> urlStats = new ConcurrentHashMap<String, UrlStats>();
	private static final ConcurrentHashMap<String, UrlStats> keyUrlStats = new ConcurrentHashMap<String, UrlStats>();

	private UrlStatsRegistry() {
	}

	/** Creates the entries of new patterns; key patterns no longer configured are dropped. */
	public static synchronized void refresh() {
		// Non-key patterns are only ever added here, never removed. Their UrlStats stay even after
		// a pattern leaves urlCache.
		for (String url : AgentSettings.urlCache.keySet()) {
			if (!urlStats.containsKey(url)) {
				urlStats.put(url, new UrlStats(url));
			}
		}
		// Key patterns no longer configured are dropped before new ones are added.
		keyUrlStats.keySet().retainAll(BtmConfig.getKeyUrlPatterns());
		for (String url : BtmConfig.getKeyUrlPatterns()) {
			if (!keyUrlStats.containsKey(url)) {
				keyUrlStats.put(url, new UrlStats(url));
			}
		}
	}

	public static Map<String, UrlStats> getUrlStats(boolean isKeyTransaction) {
		// Returns the live map, not a copy. Iteration is weakly consistent and may miss entries
		// added meanwhile by refresh.
		return isKeyTransaction ? keyUrlStats : urlStats;
	}
}
