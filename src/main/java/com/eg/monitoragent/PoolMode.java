package com.eg.monitoragent;

/**
 * What the offload worker pool sends: component discovery details or collected data.
 */
public enum PoolMode {
	/**
	 * Reordering the constants changes their ordinal() values.
	 */
	OFFLOAD_DATA_COLLECTION, OFFLOAD_DISCOVERY
}
