/*
 * Measures CPU, blocked and waited time between two points for the thread that built the tracker.
 * sample(true) takes start readings from the JVM's ThreadMXBean, sample(false) takes end readings,
 * and the getters subtract them. Static flags set from strings switch each kind of tracking on.
 * Class initialization records once which features the JVM lacks and reports them through
 * SessionUserMapper.
 */
package com.eg.monitoragent;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Provides facility to track CPU & Contention (Blocked & Waited) details of a
 * Thread.
 */
public class ThreadTimeTracker {

	private static boolean cpuTrackingEnabled = false;
	private static boolean contentionTrackingEnabled = false;

	/**
	 * -5 means not yet sampled. A getter computes a difference only when both its start and end
	 * readings are above -1; otherwise it returns the stored value, which is -5 or -100 for
	 * unsupported.
	 */
	private long startBlockedTime = -5;
	private long endBlockedTime = -5;
	private long startWaitedTime = -5;
	private long endWaitedTime = -5;
	private long startCpuTime = -5;
	private long endCpuTime = -5;

	private long cpuTimeMillis = -5;
	private long blockedTimeMillis = -5;
	private long waitedTimeMillis = -5;
	private long threadId = -1;
	private static boolean cpuTimeUnsupported = false; 
	private static boolean contentionUnsupported = false; 

	/**
	 * Later readings always use this id, so the tracker measures the constructing thread even when
	 * another thread calls sample().
	 */
	public ThreadTimeTracker() {
		try {
			this.threadId = Thread.currentThread().getId();
		} catch (Exception e) {
		}

	}
	static {

		ThreadMXBean threadBean = ThreadMonitor.getThreadBean();
		if (!threadBean.isThreadCpuTimeSupported()) {
			cpuTimeUnsupported = true;
			SessionUserMapper.addProperty("cpuTimeNotSupported", "true");
		}
		if (!threadBean.isThreadContentionMonitoringSupported()) {
			contentionUnsupported = true;
			SessionUserMapper.addProperty("blockedWaitedTimeNotSupported", "true");
		}

	}

	public static boolean isContentionTrackingEnabled() {
		return contentionTrackingEnabled;
	}

	/**
	 * A null or empty value leaves the flag unchanged; any non-empty value other than "true" turns
	 * tracking off.
	 */
	public static void setContentionTrackingEnabled(String strContentionCheck) {
		if (strContentionCheck != null && strContentionCheck.length() > 0) {
			if (strContentionCheck
					.equalsIgnoreCase("true")) {
				ThreadTimeTracker.contentionTrackingEnabled = true;
			} else {
				ThreadTimeTracker.contentionTrackingEnabled = false;
			}
		}
	}

	public static boolean isCpuTrackingEnabled() {
		return cpuTrackingEnabled;
	}

	public static void setCpuTrackingEnabled(String strCpuTimeCheck) {
		try {
			if (strCpuTimeCheck != null && strCpuTimeCheck.length() > 0) {
				if (strCpuTimeCheck.equalsIgnoreCase("true")) {
					ThreadTimeTracker.cpuTrackingEnabled = true;
				} else {
					ThreadTimeTracker.cpuTrackingEnabled = false;
				}
			}
		} catch (ThreadTimeException exe) {
		}
	}

	public long getCpuTimeMillis() {
		// Example: start 2,000,000 ns and end 7,500,000 ns give 5,500,000 / 1,000,000 = 5 ms,
		// because integer division truncates.
		if (this.endCpuTime > -1 && this.startCpuTime > -1) {
			// thread CPU time is reported in nanoseconds
			this.cpuTimeMillis = (this.endCpuTime - this.startCpuTime)
					/ 1000000L;
		}
		return cpuTimeMillis;
	}

	public long getBlockedTimeMillis() {
		if (this.endBlockedTime > -1 && this.startBlockedTime > -1) {
			// ThreadInfo reports blocked and waited time in milliseconds, so no conversion is
			// needed.
			this.blockedTimeMillis = this.endBlockedTime - this.startBlockedTime;
		}
		return this.blockedTimeMillis;
	}

	public long getWaitedTimeMillis() {
		try {
			if (this.endWaitedTime > -1 && this.startWaitedTime > -1) {
				this.waitedTimeMillis = this.endWaitedTime
						- this.startWaitedTime;
			}
			return this.waitedTimeMillis;
		} catch (ThreadTimeException tex) {
		}
		return 0;
	}

	public void sample(boolean isBeginRequest) {
		try {
			ThreadMXBean threadBean = ThreadMonitor.getThreadBean();
			sampleCpuTime(isBeginRequest, threadBean);
			sampleContentionTime(isBeginRequest, threadBean);

		} catch (ThreadTimeException tex) {
		}
	}

	private final void sampleCpuTime(boolean isBeginRequest,
			ThreadMXBean threadBean) {
		// Returning here leaves both readings at -5, so getCpuTimeMillis returns the -100 set
		// here.
		if (cpuTimeUnsupported) {
			cpuTimeMillis = -100;
			return;
		}
		if (cpuTrackingEnabled) {
			try {
				if (!threadBean.isThreadCpuTimeEnabled()) {
					threadBean.setThreadCpuTimeEnabled(true);
				}

				if (isBeginRequest) {
					this.startCpuTime = threadBean
							.getThreadCpuTime(this.threadId);
				} else {
					this.endCpuTime = threadBean.getThreadCpuTime(this.threadId);
				}
			} catch (Exception e) {
				AgentLogger.logger
						.warn("Exception occured while tracking Thread CPU Time {} ",
								e);
			}
		}
	}

	private final void sampleContentionTime(boolean isBeginRequest,
			ThreadMXBean threadBean) {
		if (contentionUnsupported) {
			blockedTimeMillis = -100;
			waitedTimeMillis = -100;
			return;
		}
		if (contentionTrackingEnabled) {
			try {

				if (!threadBean.isThreadContentionMonitoringEnabled()) {
					threadBean.setThreadContentionMonitoringEnabled(true);
				}

				// getThreadInfo gives null when the thread is no longer alive; no reading is
				// stored then, and the getter keeps its last value.
				ThreadInfo thrInfo = threadBean.getThreadInfo(this.threadId);
				if (thrInfo != null) {
					if (isBeginRequest) {
						this.startBlockedTime = thrInfo.getBlockedTime();
						this.startWaitedTime = thrInfo.getWaitedTime();
					} else {
						this.endBlockedTime = thrInfo.getBlockedTime();
						this.endWaitedTime = thrInfo.getWaitedTime();

					}
				}
			} catch (Exception e) {
				AgentLogger.logger
						.warn("Exception occured while tracking ThreadContentionMonitoring {}",
								e);
			}
		}
	}

}
