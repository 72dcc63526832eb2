/*
 * Polls every name in JvmMonitorMetrics.METRIC_NAMES and expects a non-empty list that Java
 * serialization can write, except at index 4, where the poll returns null. It then checks a few
 * values of this JVM: thread count, heap use, an OS key, memory pools and java.version.
 */
package com.eg.jvmmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jvmmonitor.utils.JvmMonitorMetrics;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class JvmMetricPollerTest {

	/**
	 * Polls afresh on each call and returns the first row.
	 */
	private static Hashtable first(String metric) {
		return (Hashtable) new JvmMetricPoller(metric).poll().get(0);
	}

	@Test
	void everyMetricSendsSerializableValuesOfThisJvm() throws Exception {
		// Makes sure the platform MBean server exists before any poll reads from it.
		ManagementFactory.getPlatformMBeanServer();
		for (int i = 0; i < JvmMonitorMetrics.METRIC_NAMES.length; i++) {
			ArrayList values = new JvmMetricPoller(JvmMonitorMetrics.METRIC_NAMES[i]).poll();
			if (i == 4) {
				assertNull(values);
				continue;
			}
			assertFalse(values.isEmpty(), JvmMonitorMetrics.METRIC_NAMES[i]);
			// writeObject throws if any value in the list cannot be serialized, which fails the
			// test.
			new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(values);
		}
		// Thread.activeCount covers only the current thread group, so the JVM's total thread count
		// must be at least as large.
		assertTrue(((Long) first("JVMThreadInfo").get("threadCount")).longValue() >= Thread.activeCount());
		assertTrue(((Long) first("JVMMemoryInfo").get("heapUsed")).longValue() > 0);
		assertTrue(first("JVMOsInfo").containsKey("TotalPhysicalMemorySize"));
		assertTrue(first("JVMMemoryPoolInfo").size() > 0);
		assertEquals(System.getProperty("java.version"), first("JVMSystemPropertiesInfo").get("java.version"));
	}
}
