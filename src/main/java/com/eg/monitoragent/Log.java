package com.eg.monitoragent;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

/**
 * The agent's loggers. BtmLogManager attaches the BTMLog.log and BTMDebug.log appenders to the
 * loggers of these names.
 */
public final class Log {
	public static final Logger logger = LoggerFactory.getLogger(BtmLogManager.logName);
	/**
	 * An alias of logger, not a second logger: both write to the same appenders.
	 */
	public static final Logger mainLogger = logger;
	public static final Logger adapterLogger = LoggerFactory.getLogger(BtmLogManager.debugLogName);

	private Log() {
	}
}
