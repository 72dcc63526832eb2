package com.eg.jvmmonitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The JVM metrics of one entity as sent to the collector: "JvmGUID" and "JVM" (entity name to
 * its metric list).
 */
public class JVMMetricData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private HashMap properties = new HashMap();

	public void setProperties(Map properties)
	{
		// This copies the map, so the caller's later changes do not reach the data sent. A null
		// map throws NullPointerException.
		this.properties = new HashMap(properties);
	}

	public Map getProperties()
	{
		// This returns the internal map itself, not a copy.
		return properties;
	}
}
