/*
 * Reads the JVM's class-loading counts from the platform ClassLoadingMXBean and returns them as
 * one table of Double values inside a list, the shape collectEntity expects from a poller.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class ClassLoadingMetric extends BaseMetric
{

	@Override
	public ArrayList collect()
	{
		ClassLoadingMXBean bean = null;
		ArrayList coll = new ArrayList();
		try
		{
			bean = ManagementFactory.getClassLoadingMXBean();
			if (!isNull(bean))
			{
				Hashtable meter = new Hashtable();
				// Loaded counts classes present now, while the total counts every class loaded
				// since JVM start, including those since unloaded.
				meter.put("NumberOfClassesLoaded", new Double(bean.getLoadedClassCount()));
				meter.put("NumberOfClassesUnloaded", new Double(bean.getUnloadedClassCount()));
				meter.put("TotalNumberOfClassesLoaded", new Double(bean.getTotalLoadedClassCount()));
				coll.add(meter);
				return coll;
			}
			else
			{
				Log.logger.debug("[JVMClassInfo] ClassLoadingMXBean is Null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMClassInfo.pollMeasures()] /t Error while polling measures. {} ", e.getMessage());
		}
		// On a null bean or an exception the list is empty rather than null, which collectEntity
		// logs as not collected.
		return coll;
	}

}
