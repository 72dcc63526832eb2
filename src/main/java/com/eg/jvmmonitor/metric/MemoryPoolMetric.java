package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/*
 * [JVMMemoryPoolInfo] For each memory pool: its type and its current, peak and after-collection
 * usage in bytes, keyed by pool name.
 */
public class MemoryPoolMetric extends BaseMetric
{
	@Override
	public ArrayList collect()
	{
		ArrayList coll = new ArrayList();
		try
		{
			List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
			if (!isNull(pools))
			{
				// One table holds all pools, keyed by pool name. A later pool with the same name
				// replaces the earlier one.
				Hashtable poolTable = new Hashtable();
				for (MemoryPoolMXBean pool : pools)
				{
					Hashtable measures = new Hashtable();
					// The MemoryType text, such as "Heap memory" or "Non-heap memory".
					measures.put("type", pool.getType().toString());
					// An invalid pool has null usages; only the values present are sent.
					MemoryMetric.putUsage(measures, "usage", pool.getUsage());
					MemoryMetric.putUsage(measures, "peak", pool.getPeakUsage());
					// This is null for pools without collection usage, so those pools have no
					// collection keys.
					MemoryMetric.putUsage(measures, "collection", pool.getCollectionUsage());
					poolTable.put(pool.getName(), measures);
				}
				// This is added after the loop. An exception in any pool leaves the list empty.
				coll.add(poolTable);
			}
			else
			{
				Log.logger.debug("[JVMMemoryPoolInfo] MemoryPoolMXBeans are Null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMMemoryPoolInfo] - Exception occured. {}", e.getMessage());
		}
		return coll;
	}
}
