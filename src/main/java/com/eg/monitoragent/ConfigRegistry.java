package com.eg.monitoragent;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named configuration tables (e.g. "CustomPC", the custom point-cut labels) that
 * travel with every MethodInfo sent to the collector.
 */
final class ConfigRegistry {

	private static final Map<String, Hashtable<String, String>> configs = new ConcurrentHashMap<String, Hashtable<String, String>>();

	private ConfigRegistry() {
	}

	static void putConfig(String name, Hashtable<String, String> config) {
		// A table of the same name replaces the previous one.
		configs.put(name, config);
	}

	static void addProperties(Map target) {
		// Adds each table under its name, replacing target keys of the same name; the tables are
		// shared, not copied.
		target.putAll(configs);
	}
}
