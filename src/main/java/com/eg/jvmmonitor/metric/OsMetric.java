/*
 * collect fills one Hashtable from the standard OperatingSystemMXBean, then adds memory attributes
 * fetched by name through the MBean server connection. Any exception along the way leaves the
 * table unadded, so the caller gets an empty list.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

/*
 * [JVMOsInfo] Operating system name, version, architecture, processors and load average, plus the
 * memory attributes the OS MBean offers (bytes), read by name so no vendor class is needed.
 */
public class OsMetric extends BaseMetric
{
	/**
	 * Passed to getAttributes, which leaves out of its result any attribute the MBean does not
	 * have, instead of failing the whole call.
	 */
	private static final String[] MEMORY_ATTRIBUTES = { "TotalPhysicalMemorySize", "FreePhysicalMemorySize",
			"CommittedVirtualMemorySize", "TotalSwapSpaceSize", "FreeSwapSpaceSize" };

	@Override
	public ArrayList collect()
	{
		ArrayList coll = new ArrayList();
		try
		{
			OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			if (!isNull(bean))
			{
				Hashtable os = new Hashtable();
				os.put("name", bean.getName());
				os.put("version", bean.getVersion());
				os.put("arch", bean.getArch());
				os.put("availableProcessors", Integer.valueOf(bean.getAvailableProcessors()));
				// -1 when the load average is not available (Windows)
				os.put("systemLoadAverage", Double.valueOf(bean.getSystemLoadAverage()));
				MBeanServerConnection connection = JvmMonitorUtils.getMBeanServerConnection();
				// With no connection, the table is still sent, holding only the basic operating
				// system values.
				if (connection != null)
				{
					AttributeList list = connection.getAttributes(JvmMonitorUtils.getOperatingSystemObjectName(),
							MEMORY_ATTRIBUTES);
					for (int i = 0; i < list.size(); i++)
					{
						Attribute attr = (Attribute) list.get(i);
						// Hashtable throws NullPointerException on null values, so null attributes
						// are skipped rather than aborting the whole metric.
						if (attr.getValue() != null)
						{
							os.put(attr.getName(), attr.getValue());
						}
					}
				}
				coll.add(os);
			}
			else
			{
				Log.logger.debug("[JVMOsInfo] OperatingSystemMXBean is Null!!!");
			}
		}
		catch (Exception e)
		{
			// Also reached when getAttributes fails; the partly filled table is then dropped.
			Log.logger.error("[JVMOsInfo] - Exception occured. {}", e.getMessage());
		}
		return coll;
	}
}
