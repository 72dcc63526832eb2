/*
 * Builds and rebuilds two logback file outputs at runtime: a main log under the logger named
 * logName and a debug log under debugLogName. Each is a size-triggered rolling file wrapped in an
 * asynchronous appender. The static setters hold the settings that startLogAppender and
 * startDebugAppender read while building, so those setters must be called before a start or
 * reconfigure. reconfigureLog, reconfigureDebug and the restart methods clear a started flag, stop
 * and detach the old async appender, then build a new one. All state is static and shared by every
 * caller.
 */
package com.eg.monitoragent;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.ch.qos.logback.core.util.FileSize;
import com.eg.org.slf4j.LoggerFactory;

public class BtmLogManager {

	public static final String logName = "BTMLog";
	public static final String debugLogName = "BTMDebug";
	/**
	 * Each start method builds only while its flag is false, so any caller that wants a rebuild
	 * clears the flag first.
	 */
	private static boolean logAppenderStarted = false;
	private static boolean debugAppenderStarted = false;
	private static AsyncAppender logAsyncAppender;
	private static AsyncAppender debugAsyncAppender;
	
	private static String logFileName;
	/**
	 * Starts at the default and is overwritten on every main-log start; the debug start reuses
	 * whatever value it holds, so the debug file follows the subfolder chosen by the last main-log
	 * start.
	 */
	private static String logSubDirectory = LogConstants.DEFAULT_LOG_SUBDIRECTORY;
	private static Level logLevel;
	private static int logMaxHistory;
	private static int logMaxFileSizeMb;
	/**
	 * Set only by startLogAppender. restartDebugAppender also passes it on, so a debug restart
	 * before any main-log start gets a null directory.
	 */
	private static String logBaseDirectory;

	/**
	 * Queue size and discarding threshold are shared by both async appenders and only take effect
	 * on the next build.
	 */
	private static int queueSize;
	private static int discardingThreshold;

	private static Level debugLevel;
	private static int debugMaxHistory;
	private static int debugMaxFileSizeMb;
	private static final String debugLogFileName = "BTMDebug.log";

	private static void startLogAppender(String logDirectory) {
		// Assigned before the started check, so even a call that skips building refreshes the
		// subfolder used later by the debug start.
		logSubDirectory = BtmConfig2.getLogSubfolderForced(true);
		if (!logAppenderStarted) {
			LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			//   Creating Appender
			RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
			// Setting context	
			rfAppender.setContext(lc);
			// Setting file name
			rfAppender.setFile( logDirectory + logSubDirectory + logFileName);
			//Creating roll-over policy
			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();	   
			rollingPolicy.setContext(lc);
			// Paths are plain string concatenations with no separator added, so logDirectory and
			// the subfolder must carry their own trailing separators.
			rollingPolicy.setFileNamePattern( logDirectory + logSubDirectory  + logName + "-%i.log");
			rollingPolicy.setMinIndex(1);
			// With logMaxHistory 3, a rollover renames the active file to BTMLog-1.log and shifts
			// older files up to BTMLog-3.log, dropping the oldest; the window runs 1 to
			// logMaxHistory.
			rollingPolicy.setMaxIndex(logMaxHistory);
			// The rolling policy reads the active file name from its parent, so the parent must be
			// set before start.
			rollingPolicy.setParent(rfAppender);
			rollingPolicy.start();
			//Creating triggering policy 
			SizeBasedTriggeringPolicy<ILoggingEvent> trigerringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
			// The size is built as text, e.g. logMaxFileSizeMb 10 becomes "10MB"; when the active
			// file exceeds it, the fixed window rolls over.
			trigerringPolicy.setMaxFileSize(FileSize.valueOf(logMaxFileSizeMb+"MB"));
			trigerringPolicy.start();
			// Creating Encoder
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();    
			encoder.setContext(lc);
			encoder.setPattern("%date %-5level - %msg%n");
			encoder.start();
			// Adding encoder, rollingPolicy and trigerringPolicy to Appender
			rfAppender.setEncoder(encoder);
			rfAppender.setRollingPolicy(rollingPolicy);
			rfAppender.setTriggeringPolicy(trigerringPolicy);
			//Starting Appender
			rfAppender.start();
			//Creating AsyncAppender to encapsulate the file appender
			logAsyncAppender = new AsyncAppender();
			logAsyncAppender.setContext(lc);
			logAsyncAppender.setName("BTMAsync");
			logAsyncAppender.addAppender(rfAppender);
			// In logback, once remaining queue capacity drops below this threshold, events at INFO
			// and lower are discarded; 0 keeps every event.
			logAsyncAppender.setDiscardingThreshold(discardingThreshold);
			logAsyncAppender.setQueueSize(queueSize);
			logAsyncAppender.start();


			Logger logbackLogger =  lc.getLogger(logName);
			logbackLogger.addAppender(logAsyncAppender);
			logbackLogger.setLevel(logLevel);
			// Additive, so events also reach appenders on ancestor loggers besides this file.
			logbackLogger.setAdditive(true);

			logAppenderStarted = true;
			// Recorded so restartLogAppender and restartDebugAppender can rebuild in the same
			// directory.
			logBaseDirectory = logDirectory;
		}
	}
	
	public static void restartLogAppender() {
		if (logAppenderStarted) {
			// Clearing the flag lets startLogAppender pass its guard; if the appender was never
			// started, restart does nothing at all.
			logAppenderStarted = false;
			stopLogAppender();
			startLogAppender(logBaseDirectory);
		}
	}
	
	public static void restartDebugAppender() {
		if (debugAppenderStarted) {
			debugAppenderStarted = false;
			stopDebugAppender();
			startDebugAppender(logBaseDirectory);
		}
	}
	/**
	 * This function changes the level at which the logger prints
	 * @param level
	 */
	public static void changeDebugLogLevel(Level level) {
		try
		{
			LoggerContext lc = null; 
			lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			Logger logbackLogger;
			logbackLogger =  lc.getLogger(debugLogName);
			// Storing the level means a later rebuild, which applies debugLevel, keeps this level
			// instead of reverting.
			setDebugLevel(level);
			logbackLogger.setLevel(level);
			Log.logger.debug("BTMDebugLogger Log Level is  : {} ", level.toString());
		} catch ( LogConfigException s)
		{
		}
	}

	/**
	 * This function changes the level at which the logger prints
	 * @param level
	 */
	public static void changeLogLevel(Level level) {
		try
		{
			LoggerContext lc = null; 
			lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			Logger logbackLogger;
			logbackLogger =  lc.getLogger(logName);
			// Same as for the debug log: the stored level is what startLogAppender reapplies on
			// the next rebuild.
			setLogLevel(level);
			logbackLogger.setLevel(level);
			Log.logger.debug("BTMLogger Log Level is  : {} ", level.toString());
		} catch ( LogConfigException s)
		{
		}
	}
	
	private static void startDebugAppender(String logDirectory) {
		if (!debugAppenderStarted) {
			LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			//   Creating Appender
			RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
			// Setting context	
			rfAppender.setContext(lc);
			// Setting file name
			rfAppender.setFile( logDirectory + logSubDirectory + debugLogFileName);
			//Creating roll-over policy
			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();	   
			rollingPolicy.setContext(lc);
			rollingPolicy.setFileNamePattern( logDirectory + logSubDirectory + debugLogName + "-%i.log");
			rollingPolicy.setMinIndex(1);
			rollingPolicy.setMaxIndex(debugMaxHistory);
			rollingPolicy.setParent(rfAppender);
			rollingPolicy.start();
			//Creating triggering policy 
			SizeBasedTriggeringPolicy<ILoggingEvent> trigerringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
			// Same size rule as the main log, e.g. debugMaxFileSizeMb 5 becomes "5MB".
			trigerringPolicy.setMaxFileSize(FileSize.valueOf(debugMaxFileSizeMb + "MB"));
			trigerringPolicy.start();
			// Creating Encoder
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();    
			encoder.setContext(lc);
			encoder.setPattern("%date %-5level - %msg%n");
			encoder.start();
			// Adding encoder, rollingPolicy and trigerringPolicy to Appender
			rfAppender.setEncoder(encoder);
			rfAppender.setRollingPolicy(rollingPolicy);
			rfAppender.setTriggeringPolicy(trigerringPolicy);
			//Starting Appender
			rfAppender.start();
			//Creating AsyncAppender to encapsulate the file appender
			debugAsyncAppender = new AsyncAppender();
			debugAsyncAppender.setContext(lc);
			debugAsyncAppender.setName("BTMDebugAsync");
			debugAsyncAppender.addAppender(rfAppender);
			debugAsyncAppender.setDiscardingThreshold(discardingThreshold);
			debugAsyncAppender.setQueueSize(queueSize);
			debugAsyncAppender.start();
			
			Logger logbackLogger =  lc.getLogger(debugLogName);
			logbackLogger.addAppender(debugAsyncAppender);
			logbackLogger.setLevel(debugLevel);
			logbackLogger.setAdditive(true);
			
			// Unlike the main-log start, logBaseDirectory is not recorded here.
			debugAppenderStarted = true;
		}
	}

	public static void resetLoggerContext() {
		try {

			LoggerContext lc = null; 
			lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			// Reset stops and removes every appender in the shared context, these included, but
			// leaves both started flags as they are; the reconfigure methods clear the flags
			// themselves.
			lc.reset();

		} catch ( LogConfigException s) {
			
		}
	}

	public static void reconfigureLog(String logDirectory) {
		try {
			// Unlike restartLogAppender, this rebuilds even if nothing was started, and uses the
			// directory given, which startLogAppender then records.
			logAppenderStarted = false;
			stopLogAppender();
			startLogAppender(logDirectory);
		} catch (LogConfigException s) {
			
		}
	}

	public static void reconfigureDebug(String logDirectory) {
		try {
			debugAppenderStarted = false;
			stopDebugAppender();
			startDebugAppender(logDirectory);
		} catch (LogConfigException s) {
			
		}
	}
	private static void stopLogAppender() {
		// Skipped when never built or already stopped. After stopping, the appender is detached so
		// the named logger no longer holds it and a rebuild does not leave two attached.
		if ((logAsyncAppender != null) && (logAsyncAppender.isStarted()))
		{
			logAsyncAppender.stop();
			((LoggerContext)LoggerFactory.getILoggerFactory()).getLogger(logName).detachAppender(logAsyncAppender);
		}
	}

	private static void stopDebugAppender() {
		if ((debugAsyncAppender != null) && (debugAsyncAppender.isStarted()))
		{
			debugAsyncAppender.stop();
			((LoggerContext)LoggerFactory.getILoggerFactory()).getLogger(debugLogName).detachAppender(debugAsyncAppender);
		}
	}

	public static String getLogFileName() {
		return logFileName;
	}

	public static void setLogFileName(String logFileName) {
		BtmLogManager.logFileName = logFileName;
	}

	public static Level getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(Level logLevel) {
		BtmLogManager.logLevel = logLevel;
	}

	public static int getLogMaxHistory() {
		return logMaxHistory;
	}

	public static void setLogMaxHistory(int logMaxHistory) {
		BtmLogManager.logMaxHistory = logMaxHistory;
	}

	public static int getLogMaxFileSizeMb() {
		return logMaxFileSizeMb;
	}

	public static void setLogMaxFileSizeMb(int logMaxFileSizeMb) {
		BtmLogManager.logMaxFileSizeMb = logMaxFileSizeMb;
	}
	
	public static Level getDebugLevel() {
		return debugLevel;
	}

	public static void setDebugLevel(Level debugLevel) {
		BtmLogManager.debugLevel = debugLevel;
	}

	public static int getDebugMaxHistory() {
		return debugMaxHistory;
	}

	public static void setDebugMaxHistory(int debugMaxHistory) {
		BtmLogManager.debugMaxHistory = debugMaxHistory;
	}

	public static int getDebugMaxFileSizeMb() {
		return debugMaxFileSizeMb;
	}

	public static void setDebugMaxFileSizeMb(int debugMaxFileSizeMb) {
		BtmLogManager.debugMaxFileSizeMb = debugMaxFileSizeMb;
	}

	static void setQueueSize(int size) {
		queueSize = size;
	}
	
	static void setDiscardingThreshold(int threshold) {
		discardingThreshold = threshold;
	}
	
	static int getQueueSize() {
		return queueSize;
	}
	
	static int getDiscardingThreshold() {
		return discardingThreshold;
	}
	
	/**
	 * Prints capacity, queued count and remaining capacity for the main appender, then the debug
	 * one, both under the same label.
	 */
	public static void printAsyncAppenderDetails() {
		int queueElements;
		int queueRemainingCapacity;
		int queueCapacity;
		

		if (logAsyncAppender != null) {
			queueElements = logAsyncAppender.getNumberOfElementsInQueue();
			queueRemainingCapacity = logAsyncAppender.getRemainingCapacity();
			queueCapacity = logAsyncAppender.getQueueSize();
			System.out.println(" asyncAppender Details :" + queueCapacity + " " + queueElements + "  " + queueRemainingCapacity);
		}
		else {
			System.out.println(" asyncAppender is NULL ");
		}		
		if (debugAsyncAppender != null) {
			queueElements = debugAsyncAppender.getNumberOfElementsInQueue();
			queueRemainingCapacity = debugAsyncAppender.getRemainingCapacity();
			queueCapacity = debugAsyncAppender.getQueueSize();
			System.out.println(" asyncAppender Details :" + queueCapacity + " " + queueElements + "  " + queueRemainingCapacity);
		}
		else {
			System.out.println(" asyncAppender is NULL ");
		}
	}
}
