/*
 * Fetches the open and maximum file-descriptor counts from the operating-system MBean in one
 * getAttributes call and returns them keyed by attribute name.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

public class FileDescriptorMetric extends BaseMetric
{

	private static final long	serialVersionUID	= 1L;

	@Override
	public ArrayList collect()
	{

		ArrayList coll = new ArrayList();
		AttributeList list = null;
		Attribute attr = null;
		MBeanServerConnection connection = JvmMonitorUtils.getMBeanServerConnection();
		// With no connection the method returns an empty list and logs nothing.
		if (connection != null)
		{
			try
			{
				Hashtable measures = new Hashtable();
				list = connection.getAttributes(JvmMonitorUtils.getOperatingSystemObjectName(), new String[]
				{ "OpenFileDescriptorCount", "MaxFileDescriptorCount" });
				// getAttributes returns only the attributes it could read, so the table may hold
				// zero, one or two entries.
				for (int i = 0; i < list.size(); i++)
				{
					attr = (Attribute) list.get(i);
					measures.put(attr.getName(), attr.getValue());
				}
				coll.add(measures);
			}
			catch (Exception e)
			{
				Log.logger.error("[JVMFileDescriptorInfo] - Exception occured. " + e.getMessage());
			}
		}
		return coll;
	}
}
