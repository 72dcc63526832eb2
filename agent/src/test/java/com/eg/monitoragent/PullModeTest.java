package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pull mode through BtmServer: who may poll, and what a poll returns. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PullModeTest {

	private static final String COLLECTOR = "127.0.0.1";
	private static final String OTHER = "127.0.0.2";
	private static BtmServer server;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 and closing it yields a port that is very likely still free for the
		// server.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		cutoff("300");
		server = new BtmServer();
		server.setDaemon(true);
		server.start();
		// Gives the server thread time to start listening before the first poll.
		Thread.sleep(300);
	}

	@AfterAll
	static void stop() {
		server.shutdown();
		BtmConfig.updateMemoryCopy(new HashMap<String, String>(), false);
	}

	private static void cutoff(String seconds) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("BTM_Port", String.valueOf(port));
		values.put("SWITCH_OVER_CUTOFF", seconds);
		BtmConfig.updateMemoryCopy(values, false);
	}

	private static Object poll(String from, Hashtable<String, String> thresholds, Object... items) throws Exception {
		Socket s = new Socket();
		try {
			// The source address is what tells the two collectors apart.
			s.bind(new InetSocketAddress(from, 0));
			s.connect(new InetSocketAddress(COLLECTOR, port));
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			// The header is flushed before the input stream is created, since that constructor
			// waits for the server's header.
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			out.writeObject(new ArrayList<Object>(Arrays.asList(items)));
			out.writeObject(thresholds);
			out.flush();
			return in.readObject();
		} finally {
			s.close();
		}
	}

	private static Object poll(String from, String... items) throws Exception {
		return poll(from, new Hashtable<String, String>(), items);
	}

	@SuppressWarnings("unchecked")
	private static List<Hashtable<String, Object>> rows(Object reply) {
		return (List<Hashtable<String, Object>>) ((Hashtable<String, Object>) reply).get("urlStats");
	}

	private static MethodInfo request(String pattern, long ms, boolean error) {
		MethodInfo mi = new MethodInfo();
		mi.start("guid", pattern, pattern, System.currentTimeMillis());
		mi.complete(ms);
		mi.setErrorURL(error);
		return mi;
	}

	@Test
	@Order(1)
	void firstCollectorIsRegisteredAndAnotherTakesOverOnlyAfterTheCutoff() throws Exception {
		// The first collector to poll is registered and asked for its initial configuration.
		Object first = poll(COLLECTOR, "BTM", "BusinessTransTest");
		assertEquals(Boolean.TRUE, ((Hashtable) first).get("initialConfigRequired"));
		// Within the 300 s cutoff, another address gets this error string instead of a table.
		assertEquals("Invalid Agent !!!!", poll(OTHER, "BTM", "BusinessTransTest"));
		// A cutoff of 0 lets the other address take over. At 300 the original collector is refused
		// in turn, and a second cutoff of 0 hands ownership back for the later tests.
		cutoff("0");
		assertEquals(Boolean.FALSE, ((Hashtable) poll(OTHER, "BTM", "BusinessTransTest")).get("initialConfigRequired"));
		cutoff("300");
		assertEquals("Invalid Agent !!!!", poll(COLLECTOR, "BTM", "BusinessTransTest"));
		cutoff("0");
		poll(COLLECTOR, "BTM", "BusinessTransTest");
		cutoff("300");
	}

	@Test
	@Order(2)
	void pollReturnsTheStatisticsOfEachPatternSinceTheLastPoll() throws Exception {
		poll(COLLECTOR, "BTM", "KBusinessTransTest", "/pay/*");
		AgentSettings.urlCache.put("/shop/*", "/shop/*");
		UrlStatsRegistry.refresh();
		UrlStats shop = UrlStatsRegistry.getUrlStats(false).get("/shop/*");
		// Together with the next line, the rows should add up as follows: count 2, errors 1,
		// totalTime 100 + 300 = 400, min 100, max 300, cpuTime 7 + 3 = 10. blockedTime is 1, since
		// -5 is not added. firstNode is 1, from the single true flag.
		shop.record(request("/shop/*", 100, false), true, "Web", 7, 1, 2);
		shop.recordError(request("/shop/*", 300, true), false, "Web", 3, -5, 0);
		UrlStatsRegistry.getUrlStats(true).get("/pay/*").recordStalled(request("/pay/*", 70000, false), true, "Web", 0, 0, 0);

		Hashtable<String, String> thresholds = new Hashtable<String, String>();
		thresholds.put("DEFAULT", "100,200");
		List<Hashtable<String, Object>> rows = rows(poll(COLLECTOR, thresholds, "BTM", "BusinessTransTest"));
		assertEquals(1, rows.size());
		Hashtable<String, Object> row = rows.get(0);
		assertEquals("/shop/*", row.get("urlPattern"));
		assertEquals(2L, row.get("count"));
		assertEquals(1L, row.get("errors"));
		assertEquals(400L, row.get("totalTime"));
		assertEquals(100L, row.get("minTime"));
		assertEquals(300L, row.get("maxTime"));
		assertEquals(10L, row.get("cpuTime"));
		assertEquals(1L, row.get("blockedTime"), "a time not measured (negative) is not added");
		assertEquals(1L, row.get("firstNode"));
		// A second poll right away returns no rows, because the counts start again after each
		// answered poll.
		assertEquals(0, rows(poll(COLLECTOR, "BTM", "BusinessTransTest")).size());
		rows = rows(poll(COLLECTOR, "BTM", "KBusinessTransTest"));
		assertEquals("/pay/*", rows.get(0).get("urlPattern"));
		assertEquals(1L, rows.get(0).get("stalled"));
		// the thresholds of the poll are applied once it is answered
		assertEquals(100.0, BtmConfig.getThresholds("/shop/*", false).getSlowTimeMs());
	}

	/** Counts the objects of it that a stream has made. */
	static class Counted implements Serializable {
		private static final long serialVersionUID = 1L;
		static int made;

		/**
		 * Runs only when a stream actually builds a Counted object, so made stays 0 if the class
		 * is refused beforehand.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			made++;
		}
	}

	@Test
	@Order(3)
	void aPollHoldingAClassOutsideTheMessageTypesIsRefusedBeforeItsObjectIsMade() {
		// A refused poll reaches this client as an IOException.
		assertThrows(IOException.class, () -> poll(COLLECTOR, new Hashtable<String, String>(), "BTM", "BusinessTransTest", new Counted()));
		assertEquals(0, Counted.made);
	}
}
