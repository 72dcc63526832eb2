package com.eg.monitoragent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-memory copy of the agent's props files. Lookups see all files, config.props last;
 * values the collector sends are written back to the files, or kept in memory only.
 */
public class BtmConfig {
	/**
	 * Order is precedence: a key in a later file overrides the same key in an earlier one, so
	 * config.props wins.
	 */
	static final String[] PROPS_FILES = { "btmOther.props", "btmLogging.props", "exclude.props",
			"custom.props", "config.props" };
	static final String BUSINESS_TRANS_TEST = "BusinessTransTest";
	static final String DEFAULT_THRESHOLD_KEY = "DEFAULT";
	static final double DEFAULT_SLOW_MS = 4000;
	static final double DEFAULT_STALLED_MS = 60000;

	public static String configPropsFile;
	public static String customPropsFile;
	static boolean backwardCompatibilityCheck = true;
	private static volatile boolean agentReachable = false;

	private static final Map<String, Properties> fileProps = new ConcurrentHashMap<String, Properties>();
	/**
	 * Survives loadFile and loadAll, but setHome clears it.
	 */
	private static final Properties memoryCopy = new Properties();
	/**
	 * Replaced whole by rebuild and never changed in place, so readers without the lock see one
	 * complete snapshot.
	 */
	private static volatile Properties merged = new Properties();

	private static final Map<String, SlowStallInfo> thresholds = new ConcurrentHashMap<String, SlowStallInfo>();
	private static final Map<String, SlowStallInfo> keyThresholds = new ConcurrentHashMap<String, SlowStallInfo>();

	private static final BtmConfig instance = new BtmConfig();

	public static BtmConfig getInstance() {
		return instance;
	}

	/** 1 traces the other methods of servlets and filters as POJO calls (POJO_TRACING_MODE). */
	public int getPojoTracingMode() {
		return intProperty("POJO_TRACING_MODE", 0);
	}

	static synchronized void setHome(String homeDir) {
		configPropsFile = new File(homeDir, "config.props").getPath();
		customPropsFile = new File(homeDir, "custom.props").getPath();
		// Clearing memoryCopy too means values kept in memory only are lost on a new home.
		fileProps.clear();
		memoryCopy.clear();
		rebuild();
	}

	/** Reads all props files of the home directory. */
	static void loadAll(String homeDir) {
		for (int i = 0; i < PROPS_FILES.length; i++) {
			loadFile(new File(homeDir, PROPS_FILES[i]).getPath());
		}
	}

	/** Re-reads one props file and returns its values (empty when it cannot be read). */
	static synchronized Properties loadFile(String path) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			props.load(in);
		} catch (IOException e) {
			// A file that cannot be read is still stored, as empty, so its old values drop out of
			// the merged view.
			AgentLogger.logger.warn("Could not read props file {} : {}", path, e.toString());
		} finally {
			AgentLogger.closeQuietly(in);
		}
		fileProps.put(new File(path).getName(), props);
		rebuild();
		return props;
	}

	/** The values of one props file as last read (empty when it was not read). */
	static Properties getFileProps(String name) {
		Properties p = fileProps.get(name);
		return p != null ? p : new Properties();
	}

	private static void rebuild() {
		Properties all = new Properties();
		for (int i = 0; i < PROPS_FILES.length; i++) {
			Properties p = fileProps.get(PROPS_FILES[i]);
			if (p != null) {
				all.putAll(p);
			}
		}
		// In-memory values come last and so override every file.
		all.putAll(memoryCopy);
		merged = all;
	}

	/** The trimmed value of the key, or null. */
	public static String getConfigProperty(String key) {
		String value = merged.getProperty(key);
		return value == null ? null : value.trim();
	}

	static int intProperty(String key, int defaultValue) {
		try {
			// A missing key (null) or a non-number throws NumberFormatException and gives the
			// default.
			return Integer.parseInt(getConfigProperty(key));
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/** Values that are kept in memory only (WRITE_CONFIG_IN_DISK=false); they outlive reloads. */
	static synchronized void updateMemoryCopy(Map updated, boolean merge) {
		if (!merge) {
			// merge=false replaces all in-memory values; true adds to them and overrides equal
			// keys.
			memoryCopy.clear();
		}
		memoryCopy.putAll(updated);
		rebuild();
	}

	static boolean isPropsFileAvailable(String file) {
		return file != null && new File(file).isFile();
	}

	/**
	 * Merges the values into the props file, then reloads it; with refreshPointCuts the custom
	 * point-cuts are re-registered from the file at once.
	 */
	static synchronized void writePropsFile(String file, Map updated, String header, boolean refreshPointCuts) {
		Properties props = new Properties();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			props.load(in);
			// Closed before the same file is opened for writing.
			in.close();
			in = null;
			// Keys not in updated keep their file values; store rewrites the file without its
			// former comments or key order.
			props.putAll(updated);
			out = new FileOutputStream(file);
			props.store(out, header);
		} catch (IOException e) {
			AgentLogger.logger.error("Could not write {} to props file {} : {}", updated, file, e.toString());
		} finally {
			AgentLogger.closeQuietly(in);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		// Reloaded even when the write failed, so the merged view matches what is on disk.
		Properties loaded = loadFile(file);
		if (refreshPointCuts) {
			CustomPointCutRegistry.getInstance().updateProperties(loaded);
		}
	}

	/**
	 * The component GUID: COMPONENT_GUID of config.props (written once the collector has
	 * discovered the component), else the one given at start, else DISCOVER_ME.
	 */
	public static String getJvmGUID() {
		String guid = getConfigProperty("COMPONENT_GUID");
		if (guid == null || guid.length() == 0) {
			guid = System.getProperty("eG_Component_GUID");
		}
		// A blank GUID at either source counts as absent, e.g. "  " gives DISCOVER_ME.
		return guid == null || guid.trim().length() == 0 ? "DISCOVER_ME" : guid.trim();
	}

	static void setAgentReachable(boolean reachable) {
		agentReachable = reachable;
	}

	public static Properties getSystemProperties() {
		return System.getProperties();
	}

	public static Map getSystemEnvironment() {
		return System.getenv();
	}

	/**
	 * True unless the agent pushes its data to the collector: offload mode found in this run, or
	 * recorded in config.props (PUSH_TO_AGENT_MODE) by an earlier one.
	 */
	public static boolean isPullModel() {
		return !BtmConfig2.isOffloadModeActive()
				&& !"true".equalsIgnoreCase(getConfigProperty("PUSH_TO_AGENT_MODE"));
	}

	/** The slow/stall thresholds of a URL pattern: its own, the entity's DEFAULT, or the built-in. */
	public static SlowStallInfo getThresholds(String urlPattern, boolean keyTx) {
		Map<String, SlowStallInfo> map = keyTx ? keyThresholds : thresholds;
		// A null pattern goes straight to DEFAULT.
		SlowStallInfo info = urlPattern == null ? null : map.get(urlPattern);
		if (info == null) {
			info = map.get(DEFAULT_THRESHOLD_KEY);
		}
		// Built-in: 4000 ms slow, 60000 ms stalled.
		return info != null ? info : new SlowStallInfo(DEFAULT_SLOW_MS, DEFAULT_STALLED_MS);
	}

	/**
	 * Thresholds of BusinessTransTest or KBusinessTransTest: each entry maps a URL pattern (or
	 * DEFAULT) to "slowMs,stalledMs"; either number may be left out.
	 */
	static void applyThresholds(String entity, Map values) {
		// Any entity other than BusinessTransTest goes to the key-transaction map.
		Map<String, SlowStallInfo> map = BUSINESS_TRANS_TEST.equals(entity) ? thresholds : keyThresholds;
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// The -1 limit keeps a trailing empty part: "4000," gives ["4000", ""], not ["4000"].
			String[] parts = String.valueOf(e.getValue()).split(",", -1);
			try {
				String slow = parts[0].trim();
				String stalled = parts.length > 1 ? parts[1].trim() : "";
				SlowStallInfo info;
				// "4000" or "4000," sets slow only; ",60000" sets stalled only; "," fails to parse
				// and is skipped with a warning.
				if (stalled.length() == 0) {
					info = new SlowStallInfo(Double.parseDouble(slow), 0, true);
				} else if (slow.length() == 0) {
					info = new SlowStallInfo(true, 0, Double.parseDouble(stalled));
				} else {
					info = new SlowStallInfo(Double.parseDouble(slow), Double.parseDouble(stalled));
				}
				// Entries are added or replaced; patterns absent from values keep their old
				// thresholds.
				map.put(String.valueOf(e.getKey()), info);
			} catch (NumberFormatException nfe) {
				AgentLogger.logger.warn("Invalid threshold {} for {} of {}", e.getValue(), e.getKey(), entity);
			}
		}
		AgentLogger.logger.info("Thresholds of {} are now {}", entity, map);
	}

	// Pull mode: URL patterns of BusinessTransTest and key-transaction patterns of
	// KBusinessTransTest, as the collector last sent them with a poll.
	private static volatile List<String> urlPatterns = new ArrayList<String>();
	private static volatile List<String> keyUrlPatterns = new ArrayList<String>();

	/** Replaces the URL patterns of the entity by the config items of a poll (one pattern each). */
	static void applyConfigData(ArrayList items, String entity) {
		List<String> patterns = new ArrayList<String>();
		for (Object item : items) {
			String pattern = String.valueOf(item).trim();
			// Blank items are skipped and repeats kept once, in first-seen order.
			if (pattern.length() > 0 && !patterns.contains(pattern)) {
				patterns.add(pattern);
			}
		}
		if (BUSINESS_TRANS_TEST.equals(entity)) {
			// The whole list is swapped, so a matchUrlPattern iterating the old list is
			// unaffected.
			urlPatterns = patterns;
		} else {
			keyUrlPatterns = patterns;
		}
		// After the swap, so the refresh sees the new patterns.
		UrlStatsRegistry.refresh();
		AgentLogger.logger.info("URL patterns of {} are now {}", entity, patterns);
	}

	static List<String> getKeyUrlPatterns() {
		return keyUrlPatterns;
	}

	/** The first configured pattern (key or non-key transactions) that the URI matches, else null. */
	public static String matchUrlPattern(String uri, boolean keyTx) {
		// The first match in list order wins, so the order of the collector's items decides
		// overlaps.
		for (String pattern : keyTx ? keyUrlPatterns : urlPatterns) {
			if (UrlPatternMatcher.matches(uri, pattern)) {
				return pattern;
			}
		}
		return null;
	}

	public static boolean isKeyTransaction(String uri) {
		return matchUrlPattern(uri, true) != null;
	}

	/** True when only the DESIGNATED_AGENT collector may poll; else another may take over. */
	static boolean isValidClient() {
		return TestDataService.getDesignatedAddress() != null;
	}

	/** Ms without a poll after which another collector may take over (SWITCH_OVER_CUTOFF s, 300). */
	static long getSwitchOverCutoff() {
		// Multiplying by 1000L keeps the product a long; the default 300 s gives 300000 ms.
		return intProperty("SWITCH_OVER_CUTOFF", 300) * 1000L;
	}

	// Offload mode: true until the collector's config (entity props or JVM tests) has arrived.
	private static volatile boolean configPending = true;

	/** Keeps the collector's order of an entity's props (PropsValuesByOrder) as PROPS_ORDER_<entity>. */
	static void updatePropsOrder(ArrayList names, String entity) {
		StringBuilder order = new StringBuilder();
		for (Object name : names) {
			// E.g. [a, b, c] gives "a,b,c"; an empty list stores "".
			order.append(order.length() > 0 ? "," : "").append(name);
		}
		HashMap<String, String> entry = new HashMap<String, String>();
		entry.put("PROPS_ORDER_" + entity, order.toString());
		BtmConfig2.updateConfigProps(entry);
	}

	static void setConfigPending(boolean pending) {
		configPending = pending;
	}

	/** Sent with each heartbeat, so that the collector knows the config is still awaited. */
	static boolean isConfigPending() {
		return configPending;
	}
}
