package com.eg.jvmmonitor;

import com.eg.monitoragent.Log;
import com.eg.jvmmonitor.metric.ClassLoadingMetric;
import com.eg.jvmmonitor.metric.CpuInfoMetric;
import com.eg.jvmmonitor.metric.FileDescriptorMetric;
import com.eg.jvmmonitor.metric.GarbageCollectionMetric;
import com.eg.jvmmonitor.metric.MemoryMetric;
import com.eg.jvmmonitor.metric.MemoryPoolMetric;
import com.eg.jvmmonitor.metric.OsMetric;
import com.eg.jvmmonitor.metric.RuntimeConfigMetric;
import com.eg.jvmmonitor.metric.SystemPropertiesMetric;
import com.eg.jvmmonitor.metric.ThreadMetric;
import com.eg.jvmmonitor.utils.JvmMonitorMetrics;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This is the class responsible for polling the JVM metrics and gets invoked from the JvmMetricCollector class.
 * The metric pollers are shared static instances, one per metric name.
 */
public class JvmMetricPoller extends JvmMonitorUtils
{
	private String entityName = null;
	/**
	 * Keyed by metric name; shared by every poller instance, so each metric object is created once
	 * per class load and reused on every poll.
	 */
	private static final ConcurrentHashMap<String, BaseMetric> metricPollers = new ConcurrentHashMap<String, BaseMetric>();

	/**
	 * Index 4 of METRIC_NAMES is never registered, so polling that name finds no poller and returns
	 * null.
	 */
	static
	{
		try
		{
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[0], new ClassLoadingMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[1], new ThreadMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[2], new MemoryMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[3], new OsMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[5], new MemoryPoolMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[6], new GarbageCollectionMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[7], new CpuInfoMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[8], new FileDescriptorMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[9], new RuntimeConfigMetric());
			metricPollers.put(JvmMonitorMetrics.METRIC_NAMES[10], new SystemPropertiesMetric());
		}
		catch (MetricInitException e)
		{
			Log.logger.error("JVM metric pollers after the failed one are not registered ", e);
		}
	}

	/**
	 * entityName selects the registered metric poller; a name with no entry makes poll() return
	 * null.
	 */
	public JvmMetricPoller(String entityName)
	{
		this.entityName = entityName;
	}

	/**
	 * Only entityName is kept; the remaining arguments are accepted and dropped.
	 */
	public JvmMetricPoller(String entityName, String jvmGuid, String host, String jvmId, String version, String pid)
	{
		this.entityName = entityName;
	}

	/**
	 * 
	 * This is entry point method invoked by JvmMetricCollector and invokes the 
	 * appropriate metric poller to collect the JVM metrics.
	 * 
	 * @return the list of polled metrics, or null if nothing could be polled.
	 */
	public ArrayList poll()
	{
		try
		{
			ArrayList coll = null;
			// A null entityName makes ConcurrentHashMap.get throw NullPointerException, which the
			// catch below logs and turns into a null result.
			BaseMetric metricPoller = metricPollers.get(entityName);
			if (!isNull(metricPoller))
				coll = metricPoller.collect();
			// Null when no poller is registered for the name; otherwise whatever the poller
			// returns, which may be empty or null.
			return coll;
		}
		catch (Exception e)
		{
			Log.logger.warn("Exception while getting JVM metrics via JVMMetricPoller ", e);
		}
		return null;
	}
}
