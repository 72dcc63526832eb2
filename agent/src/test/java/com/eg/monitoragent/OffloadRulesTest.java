/*
 * Checks offload rules one by one. BoundedQueue should drop what exceeds its capacity. The probe
 * port order should start with the agent's own port and then follow the configured list, trimmed
 * and without duplicates. The probe itself is tested against a fake collector. Acknowledgement and
 * discovery messages are also checked. The config helper merges a single key into BtmConfig, and
 * clear resets the configuration and the OK-ack flag after each test, since both are static.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Offload rules that need no worker pool: the queue bound, the probe and its port order, the acks. */
class OffloadRulesTest {

	@AfterEach
	void clear() {
		BtmConfig.updateMemoryCopy(new HashMap<String, String>(), false);
		BtmConfig2.resetOkAckReceived();
	}

	@Test
	void fullQueueDropsSilently() {
		// Capacity 2: the third add returns false, and the first two stay in order.
		BoundedQueue<String> queue = new BoundedQueue<String>(2);
		queue.add("a");
		queue.add("b");
		assertFalse(queue.add("c"));
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(queue.toArray()));
	}

	@Test
	void portOrderIsAgentPortThenTrimmedOrderEachOnce() {
		// Expected 14000, then 15000: the agent port comes first, "x" is dropped, and neither
		// 14000 nor the second 15000 is repeated.
		config("AGENT_PORT_ORDER", " 15000, x,14000 ,15000");
		AgentPortFinder.getInstance().setPort(14000);
		assertEquals(Arrays.asList(14000, 15000), Arrays.asList(AgentPortFinder.getInstance().getPortsToProbe().toArray()));
	}

	@Test
	void probeTriesThePortsInOrderAndHandsTheReplyOn() throws Exception {
		// The port is taken and then released, so connecting to it is refused and the finder must
		// move on to the collector's port.
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		AtomicReference<Object> probe = new AtomicReference<Object>();
		try (ServerSocket collector = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket s = collector.accept()) {
					// The header is flushed before the input stream is opened, because an
					// ObjectInputStream constructor blocks until it reads the other side's header.
					ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
					out.flush();
					ObjectInputStream in = new ObjectInputStream(s.getInputStream());
					// The probe arrives as a length-prefixed frame holding one serialized object.
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					probe.set(new ObjectInputStream(new ByteArrayInputStream(frame)).readObject());
					out.writeObject("OK");
					out.flush();
				} catch (Exception e) {
					probe.set(e);
				}
			});
			t.start();
			config("AGENT_PORT_ORDER", " " + collector.getLocalPort());
			AgentPortFinder finder = AgentPortFinder.getInstance();
			finder.setPort(closedPort);
			finder.setMode(CheckMode.OFFLOAD);
			// run is called on this thread, so it has finished before the join.
			finder.run();
			// Waits at most 5 s for the fake collector to record what it read.
			t.join(5000);
		}
		assertEquals("OFFLOAD - PING!;-;!" + BtmConfig.getJvmGUID() + "!;-;!" + BtmConfig2.getNodeId(), probe.get());
		assertTrue(BtmConfig2.isOkAckReceived());
		assertTrue(AgentPortFinder.getInstance().getCheckStatus().isCompleted());
	}

	@Test
	void ackHandling() {
		// null, the text "null" and an unknown reply are all expected to give false and leave the
		// OK flag unset.
		assertFalse(BtmConfig2.handleAgentAck(null, null, 1, "t") || BtmConfig2.handleAgentAck("null", null, 1, "t")
				|| BtmConfig2.handleAgentAck("Thanks", null, 1, "t"));
		assertFalse(BtmConfig2.isOkAckReceived());
		assertTrue(BtmConfig2.handleAgentAck("ok", null, 1, "t") && BtmConfig2.isOkAckReceived());
		// Clears the flag first, so the next assertions prove it is set by the message.
		BtmConfig2.setDiscoveryDetailsFinalized(false);
		assertTrue(BtmConfig2.handleAgentAck("DISCOVERY_DETAILS_FINALIZED", null, 1, "t"));
		assertTrue(BtmConfig2.isDiscoveryDetailsFinalized());
		assertTrue(BtmConfig2.handleAgentAck("HeartBeatCheck_OK", null, 1, "t"));
	}

	@Test
	void discoveryMessageWithoutGuidIsRejected() {
		// The prefix alone, with no GUID after it, is rejected and leaves the component
		// undiscovered.
		assertFalse(BtmConfig2.handleDiscoveryMessage("COMPONENT_DISCOVERD_", null, "t"));
		assertFalse(BtmConfig2.handleDiscoveryMessage("Thanks", null, "t"));
		assertFalse(BtmConfig2.isComponentDiscovered());
	}

	/**
	 * Passing true to updateMemoryCopy here, unlike clear, merges the key; the effect of the flag
	 * is not shown.
	 */
	private static void config(String key, String value) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(key, value);
		BtmConfig.updateMemoryCopy(values, true);
	}
}
