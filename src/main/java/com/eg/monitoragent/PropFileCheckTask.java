package com.eg.monitoragent;

import java.io.File;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Re-applies each props file whose modification time changed since the last check.
 */
public class PropFileCheckTask extends TimerTask {
	/** Shared by every task, so a tracker started anew does not re-apply unchanged files. */
	private static final Map<String, Long> lastModified = new ConcurrentHashMap<String, Long>();

	@Override
	public void run() {
		try {
			for (int i = 0; i < BtmConfig.PROPS_FILES.length; i++) {
				String name = BtmConfig.PROPS_FILES[i];
				// lastModified is 0 for a missing file, so removing or adding one counts as a
				// change.
				long modified = new File(AgentSettings.homeDir, name).lastModified();
				// The first check only records the time; later checks re-apply the file on any
				// difference.
				Long previous = lastModified.put(name, Long.valueOf(modified));
				if (previous != null && previous.longValue() != modified) {
					AgentLogger.logger.info("Props file {} changed, applying it again", name);
					AgentSettings.reload(name);
				}
			}
		} catch (RuntimeException e) {
			AgentLogger.logger.warn("Could not check the props files : {}", e.toString());
		}
	}
}
