/*
 * Builds one table describing the running JVM's configuration: VM name, version and vendor, JIT
 * compiler, input arguments, class, library and boot class paths, maximum heap, Java version, data
 * model and start time. It returns the table in a single-element list, or null when the runtime
 * bean is null or any lookup throws.
 */
package com.eg.jvmmonitor.metric;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.BaseMetric;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class RuntimeConfigMetric extends BaseMetric
{
	@Override
	public ArrayList collect()
	{
		try
		{
			RuntimeMXBean runtimeObj = ManagementFactory.getRuntimeMXBean();
			CompilationMXBean comp = ManagementFactory.getCompilationMXBean();
			if (!isNull(runtimeObj))
			{
				Hashtable runtimeInfo = new Hashtable();
				ArrayList coll = new ArrayList();
				runtimeInfo.put("jvm", new String(runtimeObj.getVmName()));
				runtimeInfo.put("version", new String(runtimeObj.getVmVersion()));
				runtimeInfo.put("vendor", new String(runtimeObj.getVmVendor()));
				// A JVM without a compilation system yields a null bean, recorded as "-" so the
				// key is always present.
				if (comp != null)
				{
					runtimeInfo.put("JITCompiler", new String(comp.getName()));
				}
				else
				{
					runtimeInfo.put("JITCompiler", new String("-"));
				}
				// The arguments are copied into a new ArrayList held by the table.
				runtimeInfo.put("vmArguments", new ArrayList(runtimeObj.getInputArguments()));
				runtimeInfo.put("classPath", new String(runtimeObj.getClassPath()));
				runtimeInfo.put("libraryPath", new String(runtimeObj.getLibraryPath()));
				String bootClassPath = null;
				// Unsupported and permission-denied cases both store "Unavailable" for the boot
				// class path.
				if (runtimeObj.isBootClassPathSupported())
				{
					try
					{
						bootClassPath = runtimeObj.getBootClassPath();
					}
					catch (SecurityException e)
					{
						Log.logger
								.error(
										"[JVMConfigInfo] :[RuntimeMXBean.getBootClassPath] security manager exists and the caller does not have ManagementPermission(\"monitor\") ",
										e.getMessage());
						bootClassPath = "Unavailable";
					}
				}
				else
				{
					bootClassPath = "Unavailable";
				}
				runtimeInfo.put("bootClassPath", new String(bootClassPath));
				// Max heap comes from current heap usage and may be -1 when no maximum is defined;
				// a missing bean gives 0.
				MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
				if (memoryMXBean != null)
					runtimeInfo.put("max_heap_size", new Long(memoryMXBean.getHeapMemoryUsage().getMax()));
				else
					runtimeInfo.put("max_heap_size", new Long(0));
				runtimeInfo.put("javaVersion", new String(runtimeObj.getSystemProperties().get("java.version")));
				runtimeInfo.put("javaArch", new String(runtimeObj.getSystemProperties().get(
						"sun.arch.data.model")));				
				// Start time is in milliseconds since the epoch.
				runtimeInfo.put("startTime", new Long(runtimeObj.getStartTime()));

				coll.add(runtimeInfo);
				return coll;
			}
			else
			{
				Log.logger.debug("[JVMConfigInfo] - RuntimeMXBean object is null!!!");
			}
		}
		catch (Exception e)
		{
			Log.logger.error("[JVMConfigInfo] - Exception occured. {}", e.getMessage());
		}
		return null;
	}
}
