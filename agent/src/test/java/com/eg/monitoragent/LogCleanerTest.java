/*
 * Sets EG_LOG_HOME to a temporary directory and creates three log folders, each holding a
 * BTMLog.log, with file and folder dated eight days back. The second folder then gets a fresh log
 * file, and the third is the current process's own folder. LogCleaner.deleteLogFiles is expected
 * to remove only the first. The earlier property value is restored or cleared afterwards.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogCleanerTest {

	@TempDir
	Path home;

	@Test
	void deletesOnlyOtherProcessesFoldersLeftUnwrittenForAWeek() throws IOException {
		String before = System.getProperty("EG_LOG_HOME");
		System.setProperty("EG_LOG_HOME", home.toString());
		try {
			// 8L makes the arithmetic long: 8 × 24 × 3600 × 1000 = 691200000 ms.
			long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
			File old = folder("eGBTM_1_1_1", eightDaysAgo);
			File oldWithFreshFile = folder("eGBTM_2_1_1", eightDaysAgo);
			// A recently written file inside an old folder is expected to keep that folder.
			new File(oldWithFreshFile, "BTMLog.log").setLastModified(System.currentTimeMillis());
			File current = new File(BtmConfig2.getLogHomeWithSubfolder());
			// The current folder is created under the default subfolder, where the other folders
			// are.
			folder(current.getName(), eightDaysAgo);
			LogCleaner.deleteLogFiles();
			assertEquals(false, old.exists());
			assertEquals(true, oldWithFreshFile.exists());
			assertEquals(true, current.exists());
		} finally {
			if (before == null) {
				System.clearProperty("EG_LOG_HOME");
			} else {
				System.setProperty("EG_LOG_HOME", before);
			}
		}
	}

	private File folder(String name, long modified) throws IOException {
		File dir = new File(BtmConfig2.getLogHomeWithDefaultSubfolder(), name);
		File log = new File(dir, "BTMLog.log");
		Files.createDirectories(dir.toPath());
		Files.write(log.toPath(), "x".getBytes());
		// The file's time is set before the folder's, because creating the file changed the
		// folder's time, which is then set back to the old value.
		log.setLastModified(modified);
		dir.setLastModified(modified);
		return dir;
	}
}
