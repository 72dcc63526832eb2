package com.eg.monitoragent;

import java.util.Timer;

/**
 * The <code>PropertyFileTracker</code> contains facility to schedule a
 * {@link PropFileCheckTask} which tracks the property files
 */
public class PropertyFileTracker {
	
	static Timer timer;
	/**
	 * The first check runs immediately on schedule, then every 60000 ms.
	 */
	static final long trackIntervalMs = 60 * 1000; // 1 minute interval
	static PropFileCheckTask trackerTask;

	static {
		try {
			// Daemon timer so tracking never keeps the JVM alive.
			timer = new Timer("PropFilesTracker", true);
			trackerTask = new PropFileCheckTask();
		} catch (TimerException te) {
		}
	}

	/**
	 * starts a timer task which tracks the property files every 1 minute
	 */
	static void startTracking() {
		// A Timer accepts a task only once; calling this a second time, or after stopTracking,
		// fails.
		try {
			timer.schedule(trackerTask, 0, trackIntervalMs);
			AgentLogger.logger
					.info("Property files : {} being tracked every {} milliseconds. ",
							AgentSettings.propsFiles, trackIntervalMs); 
		} catch (TimerException te) {
		}
	}

	static void stopTracking() {
		try {
			// Cancelling the timer ends its thread for good; tracking cannot be restarted with
			// this timer.
			timer.cancel();
			trackerTask.cancel();
			AgentLogger.logger.info("Stopping logging properties file tracker task"); 
		} catch (TimerException te) {
		}
	}

}
