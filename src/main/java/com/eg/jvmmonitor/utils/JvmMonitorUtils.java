package com.eg.jvmmonitor.utils;

import com.eg.agent.AgentLocator;
import com.eg.monitoragent.JvmMonitorConfig;
import com.eg.monitoragent.Log;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * JMX helpers of the JVM monitor. The platform MBeanServer is never created before it is ready: an
 * application server may install its own MBeanServer builder first.
 */
public class JvmMonitorUtils
{
	private static ObjectName osObjectName;

	/**
	 * True once an MBeanServer exists (created by the application or a container), or once the JVM
	 * has been up for MBEAN_SERVER_ACCESS_DELAY_PERIOD, after which the agent may create the platform
	 * MBeanServer itself.
	 */
	public static boolean isMBeanServerInitialized()
	{
		if (AgentLocator.getInstance().isMBeanServerAvailable())
		{
			return true;
		}
		// Uptime is in ms. Until the delay has passed the agent does not create the platform
		// server, so a container can install its own builder first.
		return ManagementFactory.getRuntimeMXBean().getUptime() >= JvmMonitorConfig.getInstance().getMbeanServerAccessDelay();
	}

	/**
	 * The MBeanServer that holds the platform MXBeans, or null while it is not ready.
	 */
	public static MBeanServerConnection getMBeanServerConnection()
	{
		try
		{
			// A server that the application or a container made available wins over the platform
			// one.
			MBeanServer server = AgentLocator.getInstance().getMBeanServer();
			if (server != null)
			{
				return server;
			}
			if (isMBeanServerInitialized())
			{
				return ManagementFactory.getPlatformMBeanServer();
			}
		}
		catch (Exception e)
		{
			Log.logger.warn("Platform MBeanServer not available {}", e.getMessage());
		}
		return null;
	}

	/**
	 * Synchronized so that the name is built once, even with concurrent callers.
	 */
	public static synchronized ObjectName getOperatingSystemObjectName()
	{
		// A failed parse leaves the field null, so the next call tries again.
		if (osObjectName == null)
		{
			try
			{
				osObjectName = new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
			}
			catch (Exception e)
			{
				Log.logger.error("Invalid operating system object name {}", e.getMessage());
			}
		}
		return osObjectName;
	}

	/**
	 * CPU time used by this process (attribute ProcessCpuTime of the OS MBean; ns on HotSpot), or
	 * null if the JVM does not provide it.
	 */
	public static Long getProcessTime()
	{
		MBeanServerConnection connection = getMBeanServerConnection();
		if (connection != null)
		{
			try
			{
				// Read as a generic attribute: a JVM without it throws or returns a non-Number,
				// and either way null is returned.
				Object value = connection.getAttribute(getOperatingSystemObjectName(), "ProcessCpuTime");
				if (value instanceof Number)
				{
					return Long.valueOf(((Number) value).longValue());
				}
			}
			catch (Exception e)
			{
				Log.logger.debug("ProcessCpuTime not available {}", e.getMessage());
			}
		}
		return null;
	}

	public static boolean isIbmJvm()
	{
		String vendor = System.getProperty("java.vm.vendor", "");
		String vmName = System.getProperty("java.vm.name", "");
		// A vendor naming IBM or a J9 VM name is enough; an absent property reads as "".
		return vendor.indexOf("IBM") >= 0 || vmName.indexOf("J9") >= 0;
	}

	public static int getProcessorCount()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public boolean isNull(Object o)
	{
		return o == null;
	}
}
