package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * [JVMMemoryInfo] Heap and non-heap usage in bytes (a max of -1 means undefined) and the number of
 * objects pending finalization.
 */
public class MemoryMetric extends BaseMetric
{
	@Override
	public ArrayList collect()
	{
		ArrayList coll = new ArrayList();
		try
		{
			MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
			if (!isNull(bean))
			{
				Hashtable memory = new Hashtable();
				putUsage(memory, "heap", bean.getHeapMemoryUsage());
				putUsage(memory, "nonHeap", bean.getNonHeapMemoryUsage());
				memory.put("objectPendingFinalizationCount", Long.valueOf(bean.getObjectPendingFinalizationCount()));
				// This is added only after all values are in. An exception earlier leaves the list
				// empty rather than holding a partial table.
				coll.add(memory);
			}
			else
			{
				Log.logger.debug("[JVMMemoryInfo] MemoryMXBean is Null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMMemoryInfo] - Exception occured. {}", e.getMessage());
		}
		return coll;
	}

	/**
	 * Puts prefix + Init/Used/Committed/Max (Long bytes); MemoryUsage itself is not Serializable.
	 * Shared with MemoryPoolMetric.
	 */
	static void putUsage(Hashtable table, String prefix, MemoryUsage usage)
	{
		// A null usage adds no keys at all, rather than adding zeros.
		if (usage != null)
		{
			table.put(prefix + "Init", Long.valueOf(usage.getInit()));
			table.put(prefix + "Used", Long.valueOf(usage.getUsed()));
			table.put(prefix + "Committed", Long.valueOf(usage.getCommitted()));
			table.put(prefix + "Max", Long.valueOf(usage.getMax()));
		}
	}
}
