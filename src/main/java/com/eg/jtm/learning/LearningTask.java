package com.eg.jtm.learning;

import com.eg.monitoragent.SessionUserMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Learns, per IC measure, how many transactions it gave a value in. params maps a measure id to
 * the measure's name, values the measure id to the value it read. The counts go to the collector
 * as the agent properties LEARNED_&lt;measure id&gt; = &lt;name&gt;:&lt;count&gt;; the values themselves
 * never leave the agent. At most MAX_MEASURES measures are learned.
 */
public class LearningTask implements Runnable {

	static final int MAX_MEASURES = 200;

	/**
	 * Shared by all tasks and kept for the life of the agent. It is guarded by its own lock.
	 */
	private static final Map<Object, Long> counts = new HashMap<Object, Long>();

	private final HashMap params;
	private final HashMap values;

	public LearningTask(HashMap params, HashMap values) {
		this.params = params == null ? new HashMap() : params;
		this.values = values == null ? new HashMap() : values;
	}

	public void run() {
		for (Object id : values.keySet()) {
			// A null value does not count as the measure giving a value.
			if (values.get(id) == null) {
				continue;
			}
			long count;
			synchronized (counts) {
				Long old = counts.get(id);
				// Once 200 ids are counted, new ids are ignored, but ids already counted keep
				// counting.
				if (old == null && counts.size() >= MAX_MEASURES) {
					continue;
				}
				count = old == null ? 1 : old.longValue() + 1;
				counts.put(id, Long.valueOf(count));
			}
			Object name = params.get(id);
			// The running total is sent on every run. For example, the third value for id 7 named
			// "amount" gives LEARNED_7 = amount:3, and a missing name gives "-".
			SessionUserMapper.addProperty("LEARNED_" + id, (name == null ? "-" : name) + ":" + count);
		}
	}
}
