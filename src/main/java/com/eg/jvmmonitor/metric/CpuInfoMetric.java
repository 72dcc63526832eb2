/*
 * Gathers process CPU time, uptime, processor count, the IBM-JVM flag and the runtime name into
 * one table and returns it in a single-element list, or an empty list if any lookup throws.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class CpuInfoMetric extends BaseMetric
{
	public CpuInfoMetric()
	{
	}

	@Override
	public ArrayList collect()
	{
		Hashtable cpuInfo = new Hashtable();
		ArrayList coll = new ArrayList();
		try
		{
			Long processedTime = JvmMonitorUtils.getProcessTime();
			if (processedTime == null)
			{
				// A null process time is reported as zero because Hashtable.put rejects null
				// values.
				processedTime = new Long(0);
			}
			RuntimeMXBean runtimeObj = ManagementFactory.getRuntimeMXBean();
			String runtimeName = runtimeObj.getName();
			cpuInfo.put("processtime", processedTime);
			cpuInfo.put("isIBMJvm", JvmMonitorUtils.isIbmJvm());
			cpuInfo.put("cpuUptime", new Long(runtimeObj.getUptime()));
			cpuInfo.put("processors", new Integer(JvmMonitorUtils.getProcessorCount()));
			// The runtime name is stored under "pid" exactly as returned, without extracting a
			// number.
			cpuInfo.put("pid", new String(runtimeName));
			coll.add(cpuInfo);
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMCPUInfo] - Exception occured." + e.getMessage());
		}
		return coll;
	}
}
