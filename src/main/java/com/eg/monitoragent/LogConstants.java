package com.eg.monitoragent;

import java.io.File;

/**
 * DEFAULT_LOG_SUBDIRECTORY is "/btmlogs/" on Unix and "\btmlogs\" on Windows.
 */
public final class LogConstants {
	/** Starts and ends with a separator: it sits between EG_LOG_HOME and a file or folder name. */
	public static final String DEFAULT_LOG_SUBDIRECTORY = File.separator + "btmlogs" + File.separator;

	private LogConstants() {
	}
}
