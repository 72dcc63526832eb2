package com.eg.monitoragent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.eg.ch.qos.logback.classic.Level;
import com.eg.org.slf4j.Logger;

/**
 * Start-up side of the agent's logging: the loggers are those of {@link Log}; init and configure
 * attach the rolling BTMLog.log and BTMDebug.log files (BtmLogManager) under EG_LOG_HOME as
 * btmLogging.props describes them.
 */
public final class AgentLogger {
	public static final Logger logger = Log.logger;
	public static final Logger log = Log.logger;

	static final String LOGGING_PROPS = "btmLogging.props";
	private static boolean configured = false;

	private AgentLogger() {
	}

	/**
	 * Drops whatever configuration the logging library gave itself, so that nothing the agent
	 * logs reaches the application's console.
	 */
	static void init() {
		BtmLogManager.resetLoggerContext();
	}

	/**
	 * Reads btmLogging.props from EG_BTM_HOME and starts the log files under EG_LOG_HOME; a later
	 * call applies changed levels and sizes to the running files.
	 */
	static synchronized void configure() {
		String home = System.getProperty("EG_BTM_HOME");
		String logHome = BtmConfig2.getLogHome();
		// A missing home, or "none" in any case as log home, leaves the agent without log files.
		if (home == null || logHome == null || logHome.equalsIgnoreCase("none")) {
			return;
		}
		Properties props = new Properties();
		File file = new File(home, LOGGING_PROPS);
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} catch (IOException e) {
				// An unreadable file leaves props empty, so every setting below takes its default.
				System.out.println("Could not read " + file + " : " + e);
			} finally {
				closeQuietly(in);
			}
		}
		BtmLogManager.setLogFileName(BtmLogManager.logName + ".log");
		// A missing or unknown level name gives INFO.
		BtmLogManager.setLogLevel(Level.toLevel(props.getProperty("LOG_LEVEL"), Level.INFO));
		BtmLogManager.setLogMaxHistory(intValue(props, "LOG_MAX_HISTORY", 5));
		BtmLogManager.setLogMaxFileSizeMb(intValue(props, "LOG_MAX_FILE_SIZE_MB", 10));
		BtmLogManager.setDebugLevel(Level.toLevel(props.getProperty("DEBUG_LOG_LEVEL"), Level.INFO));
		BtmLogManager.setDebugMaxHistory(intValue(props, "DEBUG_LOG_MAX_HISTORY", 3));
		BtmLogManager.setDebugMaxFileSizeMb(intValue(props, "DEBUG_LOG_MAX_FILE_SIZE_MB", 10));
		BtmLogManager.setQueueSize(intValue(props, "LOG_QUEUE_SIZE", 512));
		// intValue treats 0 like a missing value, so this ends at its default of 0 or at a
		// positive number.
		BtmLogManager.setDiscardingThreshold(intValue(props, "LOG_DISCARDING_THRESHOLD", 0));
		// The first call creates the appenders; later calls reuse them, applying the levels and
		// sizes set above and restarting them.
		if (!configured) {
			BtmLogManager.reconfigureLog(logHome);
			BtmLogManager.reconfigureDebug(logHome);
			configured = true;
		} else {
			BtmLogManager.changeLogLevel(BtmLogManager.getLogLevel());
			BtmLogManager.changeDebugLogLevel(BtmLogManager.getDebugLevel());
			BtmLogManager.restartLogAppender();
			BtmLogManager.restartDebugAppender();
		}
	}

	private static int intValue(Properties props, String key, int defaultValue) {
		try {
			int value = Integer.parseInt(props.getProperty(key, "").trim());
			// Zero, negative, blank or non-numeric values all fall back to the default, e.g. "-1"
			// or "" gives defaultValue.
			return value > 0 ? value : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}
}
