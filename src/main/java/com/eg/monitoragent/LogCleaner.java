package com.eg.monitoragent;

import java.io.File;
import java.nio.file.Files;

/**
 * Remembers where the agent's log home came from, and removes the log sub-folders that earlier
 * processes left under it.
 */
public final class LogCleaner {

	/**
	 * Which fallback gave the log home (Agent.validateLogFolderHome): LC001 the given directory,
	 * LC002 EG_BTM_HOME, LC003 java.io.tmpdir, LC004 the user's temp directory (/home/$USER/tmp,
	 * or %TEMP% on Windows), LC005 the system temp directory (/tmp, or %SYSTEMROOT%/Temp).
	 */
	public enum LogCode {
		LC001, LC002, LC003, LC004, LC005
	}

	/**
	 * Agent sets the code before the agent jar is on the bootstrap class path, so this class is
	 * loaded twice (application and bootstrap loader); the code therefore lives in a system
	 * property that both copies see.
	 */
	private static final String LOCATION_CODE_PROPERTY = "EG_LOG_LOCATION_CODE";

	/** A sub-folder written to within this time is taken to belong to a live process. */
	private static final long STALE_AFTER_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private LogCleaner() {
	}

	public static void setLogLocationCode(final LogCode code) {
		System.setProperty(LOCATION_CODE_PROPERTY, code.name());
	}

	static LogCode getCleanUpCode() {
		final String code = System.getProperty(LOCATION_CODE_PROPERTY);
		// A value naming no LogCode makes valueOf throw IllegalArgumentException; null when none
		// was set.
		return code == null ? null : LogCode.valueOf(code);
	}

	/**
	 * When LOG_FILE_CLEAN_UP is on, deletes every sub-folder of the log home's default sub-folder
	 * (the per-process "eGBTM_pid_time_seq", container or agent-address folders) that is not this
	 * process's own and has had nothing written to it for STALE_AFTER_MILLIS.
	 */
	static void deleteLogFiles() {
		if (!BtmConfig2.isLogFileCleanUp()) {
			return;
		}
		final File current = new File(BtmConfig2.getLogHomeWithSubfolder());
		// listFiles gives null for a missing or unreadable folder; then nothing is deleted.
		final File[] folders = new File(BtmConfig2.getLogHomeWithDefaultSubfolder()).listFiles();
		if (folders == null) {
			return;
		}
		// Seven days back: a folder last written eight days ago goes, and one written six days ago
		// stays.
		final long staleBefore = System.currentTimeMillis() - STALE_AFTER_MILLIS;
		for (File folder : folders) {
			// This process's own folder is kept even when nothing was written to it lately.
			if (folder.isDirectory() && !folder.equals(current) && lastWritten(folder) < staleBefore) {
				AgentLogger.logger.info("Deleting the old BTM log folder {}", folder);
				delete(folder);
			}
		}
	}

	/**
	 * Newest modification time of the file and everything under it.
	 */
	private static long lastWritten(final File file) {
		long latest = file.lastModified();
		final File[] children = children(file);
		if (children != null) {
			for (File child : children) {
				latest = Math.max(latest, lastWritten(child));
			}
		}
		return latest;
	}

	/** A link is handled as a file: what it points to is neither read nor removed. */
	private static File[] children(final File file) {
		return Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
	}

	private static void delete(final File file) {
		// Children first, since File.delete fails on a non-empty folder; a failure is only logged.
		final File[] children = children(file);
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			AgentLogger.logger.warn("Unable to delete the old BTM log file {}", file);
		}
	}
}
