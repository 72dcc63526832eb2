package com.eg.jtm.learning;

import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.BtmConfig;

/**
 * Learning mode (LEARNING_MODE=true in config.props, read at start-up): each finished transaction
 * hands the IC measures it read to a LearningTask, which tells the collector how often each
 * measure gives a value.
 */
public final class LearningController {

	/**
	 * Volatile, so transaction threads see the value written by init.
	 */
	private static volatile boolean enabled = false;

	private LearningController() {
	}

	public static void init() {
		// A missing property, or any value but "true" in any case, turns learning off.
		enabled = "true".equalsIgnoreCase(BtmConfig.getConfigProperty("LEARNING_MODE"));
		AgentLogger.logger.info("Learning mode enabled : {}", Boolean.valueOf(enabled));
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
