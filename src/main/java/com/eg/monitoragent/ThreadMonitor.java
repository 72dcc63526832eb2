/*
 * Gives static access to the JVM's platform ThreadMXBean, fetched once when the class loads; the
 * class cannot be instantiated.
 */
package com.eg.monitoragent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public final class ThreadMonitor {
	private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	private ThreadMonitor() {
	}

	public static ThreadMXBean getThreadBean() {
		return threadBean;
	}
}
