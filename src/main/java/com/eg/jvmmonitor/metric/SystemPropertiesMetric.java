/*
 * Copies the RuntimeMXBean's system properties into one Hashtable, the list's only element. A null
 * bean or an exception gives an empty list.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * [JVMSystemPropertiesInfo] The system properties of the JVM as one table of name to value.
 */
public class SystemPropertiesMetric extends BaseMetric
{
	@Override
	public ArrayList collect()
	{
		ArrayList coll = new ArrayList();
		try
		{
			RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
			if (!isNull(bean))
			{
				// Copied into a Hashtable because BaseMetric's contract requires a list of
				// Hashtables; the bean returns a plain Map.
				coll.add(new Hashtable(bean.getSystemProperties()));
			}
			else
			{
				Log.logger.debug("[JVMSystemPropertiesInfo] RuntimeMXBean is Null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMSystemPropertiesInfo] - Exception occured. {}", e.getMessage());
		}
		return coll;
	}
}
