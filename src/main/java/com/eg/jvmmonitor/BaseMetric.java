package com.eg.jvmmonitor;

import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One JVM metric: collect() returns a list of Hashtables holding Serializable values only, or an
 * empty list when nothing could be read.
 */
public abstract class BaseMetric extends JvmMonitorUtils implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * collect must not throw. On failure the subclasses log and return what they have, which may
	 * be an empty list.
	 */
	public abstract ArrayList collect();
}
