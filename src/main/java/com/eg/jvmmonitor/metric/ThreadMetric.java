/*
 * Reads thread counts from the platform ThreadMXBean into one Hashtable of Long values and returns
 * it as the only element of a list. The Hashtable is added last, so when the bean check fails or
 * any call throws, the caller gets an empty list rather than a partial record.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * [JVMThreadInfo] Live, peak, daemon and started thread counts and the number of deadlocked threads.
 */
public class ThreadMetric extends BaseMetric
{
	@Override
	public ArrayList collect()
	{
		ArrayList coll = new ArrayList();
		try
		{
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			if (!isNull(bean))
			{
				Hashtable threads = new Hashtable();
				threads.put("threadCount", Long.valueOf(bean.getThreadCount()));
				threads.put("peakThreadCount", Long.valueOf(bean.getPeakThreadCount()));
				threads.put("daemonThreadCount", Long.valueOf(bean.getDaemonThreadCount()));
				threads.put("totalStartedThreadCount", Long.valueOf(bean.getTotalStartedThreadCount()));
				// findDeadlockedThreads also counts deadlocks on ownable synchronizers; it is used
				// only when the JVM supports that, otherwise only monitor deadlocks are found.
				long[] deadlocked = bean.isSynchronizerUsageSupported() ? bean.findDeadlockedThreads()
						: bean.findMonitorDeadlockedThreads();
				// Both calls return null when no thread is deadlocked, so null counts as 0.
				threads.put("deadlockedThreadCount", Long.valueOf(deadlocked == null ? 0 : deadlocked.length));
				coll.add(threads);
			}
			else
			{
				Log.logger.debug("[JVMThreadInfo] ThreadMXBean is Null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMThreadInfo] - Exception occured. {}", e.getMessage());
		}
		return coll;
	}
}
