/*
 * load puts key and value pairs into the in-memory copy of BtmConfig and makes the
 * JvmMonitorConfig singleton reload them, so each call replaces the whole configuration. The first
 * test checks that frequencies in seconds are returned in milliseconds (60 becomes 60000), and
 * that metrics with no keys stay off at their defaults. The second test uses reflection to reach
 * the private static nextRunTimes map and isDueAndReschedule, and checks that a due metric is
 * rescheduled earlier by the given percentage. clear restores an empty configuration after all
 * tests.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jvmmonitor.JvmMetricCollector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The rules of JVM metric collection: enable flags and frequencies of config.props, scheduling. */
class JvmMetricScheduleTest {

	private static JvmMonitorConfig load(String... keyValues) {
		Map<String, String> values = new HashMap<String, String>();
		// Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put(keyValues[i], keyValues[i + 1]);
		}
		BtmConfig.updateMemoryCopy(values, false);
		JvmMonitorConfig config = JvmMonitorConfig.getInstance();
		config.loadConfiguration();
		return config;
	}

	@AfterAll
	static void clear() {
		load("JVM_TESTS", "none");
		BtmConfig.updateMemoryCopy(new HashMap<String, String>(), false);
	}

	@Test
	void flagsAndFrequenciesFollowConfigProps() {
		JvmMonitorConfig config = load("JVM_TESTS", "JVMClassInfo,JVMThreadInfo", "JVM_METRIC_COLLECTION", "true",
				"JVMClassInfo", "true", "JVMClassInfoFrequency", "60", "JVMThreadInfo", "false");
		assertTrue(config.isJvmMetricCollectionEnabled());
		assertTrue(config.isMetricEnabled("JVMClassInfo"));
		assertEquals(60000, config.getMetricFrequency("JVMClassInfo"));
		assertFalse(config.isMetricEnabled("JVMThreadInfo"));
		// a metric without keys is off, at its default: 300 s, 900 s for the configuration
		assertFalse(config.isMetricEnabled("JVMMemoryInfo"));
		assertEquals(300000, config.getMetricFrequency("JVMMemoryInfo"));
		assertEquals(900000, config.getMetricFrequency("JVMConfigInfo"));
		// a changed config.props turns a metric on
		load("JVM_TESTS", "JVMClassInfo,JVMThreadInfo", "JVM_METRIC_COLLECTION", "true", "JVMThreadInfo", "true");
		assertTrue(config.isMetricEnabled("JVMThreadInfo"));
	}

	@Test
	void dueMetricIsRescheduledEarlierByThePercentage() throws Exception {
		// "none": the collector schedules nothing and starts no thread
		load("JVM_TESTS", "none");
		JvmMetricCollector collector = new JvmMetricCollector("test");
		load("JVM_TESTS", "JVMClassInfo,JVMThreadInfo", "JVM_METRIC_COLLECTION", "true", "JVMClassInfo", "true",
				"JVMClassInfoFrequency", "300", "JVMThreadInfo", "true", "JVMThreadInfoFrequency", "0");
		Field f = JvmMetricCollector.class.getDeclaredField("nextRunTimes");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Long> nextRunTimes = (Map<String, Long>) f.get(null);
		Method due = JvmMetricCollector.class.getDeclaredMethod("isDueAndReschedule", String.class, int.class);
		due.setAccessible(true);
		long now = System.currentTimeMillis();
		// Both entries are set 1 ms in the past, so both metrics are due.
		nextRunTimes.put("JVMClassInfo", now - 1);
		nextRunTimes.put("JVMThreadInfo", now - 1);

		assertTrue((Boolean) due.invoke(collector, "JVMClassInfo", 20));
		// Expected: 300 s is 300000 ms, less 20 % gives 240000 ms. The 1000 ms window allows for
		// time passing between now and the call.
		long next = nextRunTimes.get("JVMClassInfo") - now;
		// 300 s less 20 %
		assertTrue(next >= 240000 && next < 241000, "next run in " + next);
		// The first call moved the next run about 240 s ahead, so the metric is no longer due.
		assertFalse((Boolean) due.invoke(collector, "JVMClassInfo", 20));
		// frequency 0: never runs, never rescheduled
		assertFalse((Boolean) due.invoke(collector, "JVMThreadInfo", 20));
		assertEquals(now - 1, nextRunTimes.get("JVMThreadInfo").longValue());
		// The map is static, so it is cleared for the other tests.
		nextRunTimes.clear();
	}
}
