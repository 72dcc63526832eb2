/*
 * Answers, on each query, whether a class is excluded by name prefix and which of its methods are
 * excluded. Each call first reloads EXCLUDE_CLASSES and EXCLUDE_METHODS from BtmConfig, parses
 * them only when either raw string changed since the last parse, and publishes the results through
 * volatile fields. Class names in both lists are turned into slash form before storing, so callers
 * pass internal names such as a/b/C.
 */
package com.eg.agent;

import com.eg.monitoragent.BtmConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Classes and methods left untouched, from exclude.props: EXCLUDE_CLASSES lists class-name
 * prefixes and EXCLUDE_METHODS lists class:method:descriptor entries, comma separated; class
 * names may use dots or slashes.
 */
public final class AgentFilter {

	/**
	 * Raw strings last parsed; starting at {null, null} means that, while neither property is set,
	 * refresh returns at once and nothing is excluded.
	 */
	private static volatile String[] parsed = { null, null };
	private static volatile String[] prefixes = new String[0];
	private static volatile Map<String, Map<String, ArrayList<String>>> methods = new HashMap<String, Map<String, ArrayList<String>>>();

	private AgentFilter() {
	}

	public static boolean isExcluded(String className) {
		refresh();
		// Local copy of the volatile array, as refresh may swap it.
		String[] list = prefixes;
		for (int i = 0; i < list.length; i++) {
			// Plain prefix test: entry org.foo becomes org/foo and also excludes org/foobar/X.
			if (className.startsWith(list[i])) {
				return true;
			}
		}
		return false;
	}

	/** Method name -> excluded descriptors of the class, or null when none is excluded. */
	public static Map<String, ArrayList<String>> getExcludedMethods(String className) {
		refresh();
		return methods.get(className);
	}

	/**
	 * Synchronized so one thread reparses at a time; parsed is written last, after prefixes and
	 * methods are set.
	 */
	private static synchronized void refresh() {
		String classes = BtmConfig.getConfigProperty("EXCLUDE_CLASSES");
		String methodList = BtmConfig.getConfigProperty("EXCLUDE_METHODS");
		if (same(classes, parsed[0]) && same(methodList, parsed[1])) {
			return;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String entry : split(classes)) {
			list.add(entry.replace('.', '/'));
		}
		Map<String, Map<String, ArrayList<String>>> map = new HashMap<String, Map<String, ArrayList<String>>>();
		for (String entry : split(methodList)) {
			// Entry a.B:run:()V gives class a/B, method run, descriptor ()V; an entry that does
			// not split into exactly three parts is skipped.
			String[] parts = entry.split(":");
			if (parts.length != 3) {
				continue;
			}
			String cls = parts[0].replace('.', '/');
			if (!map.containsKey(cls)) {
				map.put(cls, new HashMap<String, ArrayList<String>>());
			}
			Map<String, ArrayList<String>> byName = map.get(cls);
			if (!byName.containsKey(parts[1])) {
				byName.put(parts[1], new ArrayList<String>());
			}
			byName.get(parts[1]).add(parts[2]);
		}
		prefixes = list.toArray(new String[list.size()]);
		methods = map;
		parsed = new String[] { classes, methodList };
	}

	private static boolean same(String a, String b) {
		// Null-safe equality, so an unset property counts as unchanged while it stays unset.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Splits on commas, trims, drops empty entries; null gives an empty list.
	 */
	private static ArrayList<String> split(String value) {
		ArrayList<String> list = new ArrayList<String>();
		if (value != null) {
			for (String entry : value.split(",")) {
				if (entry.trim().length() > 0) {
					list.add(entry.trim());
				}
			}
		}
		return list;
	}
}
