/*
 * Snapshots each garbage collector's name, collection count and accumulated collection time, plus
 * JVM uptime, returning a two-element list: a table of per-collector tables keyed by collector
 * name, then a table holding the uptime.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/*
 * [JVMGarbageCollectionInfo] Measure summary Description Each garbage
 * collection algorithm is represented by one Garbage Collector. Retrieve the
 * Garbage Collector MXBeans and for each Garbage Collector
 * Instance, collect Measures.
 * 
 * Measures Collect: # Collection Count # Collection Time, # Uptime
 */

public class GarbageCollectionMetric extends BaseMetric
{

	@Override
	public ArrayList collect()
	{

		Hashtable collectors = new Hashtable();
		Hashtable gcuptime = new Hashtable();
		List gcBeans = null;
		ArrayList coll = new ArrayList();
		try
		{
			gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
			if (!isNull(gcBeans))
			{
				Iterator iter = gcBeans.iterator();
				while (iter.hasNext())
				{
					// A new table per collector keeps each entry in collectors limited to that
					// collector's figures.
					Hashtable gcMetrics = new Hashtable();
					GarbageCollectorMXBean gcBean = (GarbageCollectorMXBean) iter.next();
					String gcName = gcBean.getName();
					gcMetrics.put("collectionName", new String(gcBean.getName()));
					// Both figures are cumulative since JVM start; the MXBean reports -1 when a
					// value is undefined.
					gcMetrics.put("gcCount", new Long(gcBean.getCollectionCount()));
					gcMetrics.put("collectionTime", new Long(gcBean.getCollectionTime()));
					collectors.put(gcName, gcMetrics);
				}
			}
			else
			{
				Log.logger.debug("[JVMGarbageCollectionInfo]-GarbageCollectorMXBean Object is null!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMGarbageCollectionInfo] - Exception occured. " + e.getMessage());
		}
		// Uptime is read outside the try, so it is still reported when the collector lookup fails.
		RuntimeMXBean rtime = ManagementFactory.getRuntimeMXBean();
		if (rtime != null)
		{
			gcuptime.put("gcUptime", new Long(rtime.getUptime()));
		}
		// Both tables are always added, so collectEntity never sees an empty list from this
		// poller.
		coll.add(collectors);
		coll.add(gcuptime);
		return coll;
	}
}
