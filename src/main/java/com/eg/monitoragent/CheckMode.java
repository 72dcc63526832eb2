package com.eg.monitoragent;

/**
 * What the collector port finder is doing: NONE when it is idle and a new check may start.
 */
public enum CheckMode {
	NONE, OFFLOAD, DISCOVERY;

	/**
	 * NONE marks the port finder idle; each of its runs ends there.
	 */
	public boolean isCompleted() {
		return this == NONE;
	}
}
