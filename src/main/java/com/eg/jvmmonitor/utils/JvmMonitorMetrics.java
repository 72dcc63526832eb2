package com.eg.jvmmonitor.utils;

/**
 * The JVM metric (test) names. Each is a token of JVM_TESTS, the config.props key of its enable
 * flag, the prefix of its "Frequency" key and the key of its list in the "JVM" table sent to the
 * collector. Index 4 (heap analysis) has no poller.
 */
public final class JvmMonitorMetrics
{
	/**
	 * Positions are significant (index 4 has no poller), so reordering changes the name each index
	 * refers to.
	 */
	public static final String[] METRIC_NAMES = { "JVMClassInfo", "JVMThreadInfo", "JVMMemoryInfo", "JVMOsInfo",
			"JVMHeapAnalysis", "JVMMemoryPoolInfo", "JVMGarbageCollectionInfo", "JVMCPUInfo", "JVMFileDescriptorInfo",
			"JVMConfigInfo", "JVMSystemPropertiesInfo" };

	private JvmMonitorMetrics()
	{
	}
}
