package com.eg.monitoragent;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start-up side of the settings: where the props files are, loading them into BtmConfig, and
 * applying them to the parts of the agent; PropFileCheckTask re-applies a file that changed.
 */
public final class AgentSettings {
	static final String CONNECTION_PROPS = "btmOther.props";

	static String homeDir;
	static String connPropsFile;
	static String propsFiles = Arrays.toString(BtmConfig.PROPS_FILES);
	/** URL patterns already seen, so that UrlStatsRegistry creates each entry once. */
	public static final Map<String, String> urlCache = new ConcurrentHashMap<String, String>();

	private AgentSettings() {
	}

	static void resolveHome() {
		homeDir = System.getProperty("EG_BTM_HOME");
	}

	static void initConnectionPropsPath() {
		connPropsFile = new File(homeDir, CONNECTION_PROPS).getPath();
	}

	/** The file exists and is not empty. */
	static boolean isValidPropsFile(String file) {
		// An empty file counts as invalid, e.g. one just created and not yet written.
		return file != null && new File(file).isFile() && new File(file).length() > 0;
	}

	/** Starts from an empty store: every setting takes its built-in default. */
	static void loadDefaults() {
		BtmConfig.setHome(homeDir);
	}

	/** Loads all props files; with apply, the collector and offload settings are parsed too. */
	static void loadProps(boolean apply) {
		// Each file is read in PROPS_FILES order; the merged view lets config.props override the
		// others.
		BtmConfig.loadAll(homeDir);
		if (apply) {
			BtmConfig2.loadConfigFromProps();
		}
	}

	static void initSettings() {
		BtmConfig.backwardCompatibilityCheck = !BtmBootstrap.isBackwardCompatDisabled();
		// A component the collector has not discovered yet first sends its discovery details;
		// set before discovery creates the worker pool.
		if (BtmConfig.getJvmGUID().startsWith("DISCOVER_ME")) {
			BtmConfig2.setOffloadMode(PoolMode.OFFLOAD_DISCOVERY);
		}
		ThreadTimeTracker.setCpuTrackingEnabled(BtmConfig.getConfigProperty("CPU_TIME_CHECK"));
		ThreadTimeTracker.setContentionTrackingEnabled(BtmConfig.getConfigProperty("CONTENTION_CHECK"));
	}

	static void applySettings() {
		RumPropsManager.load();
		CustomPointCutRegistry.getInstance().updateProperties(BtmConfig.getFileProps("custom.props"));
	}

	/** Re-applies one props file that changed on disk. */
	static void reload(String fileName) {
		Properties props = BtmConfig.loadFile(new File(homeDir, fileName).getPath());
		// config.props feeds the collector settings, the start-up flags and the JVM monitor, so
		// all three are re-applied.
		if (fileName.equals("config.props")) {
			BtmConfig2.loadConfigFromProps();
			initSettings();
			getJvmMonitorSettings();
		} else if (fileName.equals("custom.props")) {
			CustomPointCutRegistry.getInstance().updateProperties(props);
		} else if (fileName.equals("btmLogging.props")) {
			// AgentLogger reads btmLogging.props itself, so the props returned above are not used
			// here.
			AgentLogger.configure();
		} else if (fileName.equals(CONNECTION_PROPS)) {
			RumPropsManager.load();
		}
	}

	/** BTM_PORT_CHECK=true validates BTM_Port even when BACKWARD_COMPATIBILITY_CHECK is false. */
	static boolean isPortCheckEnabled() {
		// Only "true" in any case enables it; a missing key means off.
		return "true".equalsIgnoreCase(BtmConfig.getConfigProperty("BTM_PORT_CHECK"));
	}

	/** Loads the JVM monitor configuration (config.props) and returns its JVM_TESTS. */
	static String getJvmMonitorSettings() {
		JvmMonitorConfig config = JvmMonitorConfig.getInstance();
		config.loadConfiguration();
		return config.getJvmTests();
	}

	static void startServices() {
		HeartBeatSender.start();
	}

	/**
	 * This server's level among the application's tiers (SERVER_LEVEL of btmOther.props; 1, the
	 * default, is the tier that serves the browser).
	 */
	static ServerInfo getServerInfo() {
		// A missing or non-numeric SERVER_LEVEL gives 1.
		return new ServerInfo(BtmConfig.intProperty("SERVER_LEVEL", 1));
	}

	static final class ServerInfo {
		private final int level;

		ServerInfo(int level) {
			this.level = level;
		}

		int getLevel() {
			return level;
		}
	}

	/** CAPTURE_ENABLED (default true): request headers and HTTP status go with each transaction. */
	public static boolean isCaptureEnabled() {
		// Only "false" in any case turns capture off; a missing key keeps it on.
		return !"false".equalsIgnoreCase(BtmConfig.getConfigProperty("CAPTURE_ENABLED"));
	}

	/** BLOCK_TRACER_MODE: 2 keeps no POJO block tracer for a request. */
	static int getBlockTracerMode() {
		// 1 when BLOCK_TRACER_MODE is missing or not a number.
		return BtmConfig.intProperty("BLOCK_TRACER_MODE", 1);
	}
}
