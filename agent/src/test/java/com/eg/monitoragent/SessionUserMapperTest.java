/*
 * Checks what ConfigRegistry.addProperties copies into a map for the collector: the SessionUsers
 * table, and the LEARNED_ flags in AgentFlags left by LearningTask runs.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.eg.jtm.learning.LearningTask;

/** What reaches the collector through ConfigRegistry: session users and learned measure counts. */
class SessionUserMapperTest {

	/**
	 * Fresh map each call, so each read sees the current published tables.
	 */
	private static Hashtable published(String name) {
		Map target = new HashMap();
		ConfigRegistry.addProperties(target);
		return (Hashtable) target.get(name);
	}

	@Test
	void sessionUserMappingIsPublished() {
		SessionUserMapper.mapUserToSession("alice", "S1");
		// A second user mapped to S1 replaces the first.
		SessionUserMapper.mapUserToSession("bob", "S1");
		assertEquals("bob", published("SessionUsers").get("S1"));
	}

	@Test
	void learningCountsOnlyMeasuresThatGaveAValue() {
		HashMap params = new HashMap();
		params.put("m1", "Username");
		params.put("m2", "Region");
		HashMap values = new HashMap();
		values.put("m1", "alice");
		values.put("m2", null);
		new LearningTask(params, values).run();
		// m1 had a value in both runs, giving Username:2; m2 was null both times and gets no
		// entry.
		new LearningTask(params, values).run();
		assertEquals("Username:2", published("AgentFlags").get("LEARNED_m1"));
		assertNull(published("AgentFlags").get("LEARNED_m2"));
	}
}
