package com.eg.monitoragent;

import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the collector: one pass per run over AGENT_PORT, then AGENT_PORT_ORDER, at
 * AGENT_IP. On each port it sends the probe "&lt;mode&gt; - PING!;-;!&lt;JvmGUID&gt;!;-;!&lt;NodeID&gt;"
 * (mode OFFLOAD or DISCOVERY) framed like all offload data (writeInt(size) + the
 * serialized String) and hands the String reply to BtmConfig2. The pass stops at the
 * first port whose reply is understood. The mode set before the run decides the
 * handling; it is NONE again (idle) when the run ends.
 */
public final class AgentPortFinder implements Runnable {

	static final String PROBE_SUFFIX = " - PING";
	private static final String SEPARATOR = "!;-;!";
	private static final AgentPortFinder instance = new AgentPortFinder();

	/**
	 * Volatile: set by the caller's thread, read and reset by the thread that runs the finder.
	 */
	private volatile CheckMode checkStatus = CheckMode.NONE;
	private volatile int port = 0;

	private AgentPortFinder() {
	}

	public static AgentPortFinder getInstance() {
		return instance;
	}

	public CheckMode getCheckStatus() {
		return checkStatus;
	}

	public void setMode(CheckMode mode) {
		this.checkStatus = mode;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		String threadName = "[" + Thread.currentThread().getName() + "]";
		try {
			// Read once, so a mode change during the run does not switch the handling midway.
			CheckMode mode = checkStatus;
			if (mode != CheckMode.NONE) {
				BtmConfig2.checkAgentConnection(probePorts(mode, threadName));
			}
		} catch (Exception e) {
			Log.logger.warn("{} Unable to find the collector port {}", threadName, e);
		} finally {
			// Always back to NONE, even after a failure, so a new check can start; a mode set
			// while the run was in progress is overwritten as well.
			checkStatus = CheckMode.NONE;
		}
	}

	/**
	 * The ports in probing order: AGENT_PORT, then each AGENT_PORT_ORDER entry (trimmed;
	 * entries that are no number are skipped), each port once.
	 */
	Set<Integer> getPortsToProbe() {
		// LinkedHashSet keeps the probing order and drops repeats, e.g. AGENT_PORT 9090 with
		// AGENT_PORT_ORDER [9090, 9091] probes 9090, then 9091.
		Set<Integer> ports = new LinkedHashSet<Integer>();
		// A port given through setPort takes the place of AGENT_PORT.
		ports.add(Integer.valueOf(port > 0 ? port : BtmConfig2.getCollectorAgentPort()));
		for (Object entry : BtmConfig2.getAgentPortOrder()) {
			try {
				ports.add(Integer.valueOf(String.valueOf(entry).trim()));
			} catch (NumberFormatException e) {
				Log.logger.warn("Skipping invalid AGENT_PORT_ORDER entry [{}]", entry);
			}
		}
		return ports;
	}

	private boolean probePorts(CheckMode mode, String threadName) {
		for (Integer p : getPortsToProbe()) {
			if (probe(mode, p.intValue(), threadName)) {
				return true;
			}
		}
		Log.logger.info("{} collector did not answer the {} probe on any port", threadName, mode);
		return false;
	}

	private boolean probe(CheckMode mode, int agentPort, String threadName) {
		SocketConnector connector = new SocketConnector();
		AgentSocket socket = connector.connect(true, agentPort);
		if (!socket.isAvailable()) {
			return false;
		}
		try {
			ObjectOutputStream out = connector.getOutputStream(socket, threadName);
			// The input stream is only opened once the output side exists.
			ObjectInputStream in = (out == null) ? null : connector.getInputStream(socket, true, threadName);
			if (in == null) {
				return false;
			}
			// Same framing as the offload data: the length of the serialized String, then its
			// bytes.
			byte[] data = SerializationUtils.serialize(mode + PROBE_SUFFIX + SEPARATOR + BtmConfig.getJvmGUID() + SEPARATOR + BtmConfig2.getNodeId());
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			// A null reply becomes the text "null" and goes to the handler like any other.
			String reply = String.valueOf(in.readObject());
			Log.logger.info("{} collector at port {} replied [{}] to the {} probe", threadName, agentPort, reply, mode);
			boolean understood = (mode == CheckMode.DISCOVERY) ? BtmConfig2.handleDiscoveryMessage(reply, socket, threadName)
					: BtmConfig2.handleAgentAck(reply, socket, agentPort, threadName);
			if (socket.isOffloadMode()) {
				Log.logger.warn("{} collector OFFLoad port found : {}", threadName, agentPort);
			}
			return understood;
		} catch (Exception e) {
			Log.logger.debug("{} No reply from collector at port {} - {}", threadName, agentPort, e.getMessage());
			return false;
		} finally {
			// The probe socket is closed whatever the outcome.
			try {
				socket.close();
			} catch (Exception e) {
				Log.logger.debug("{} Unable to close the probe socket - {}", threadName, e.getMessage());
			}
		}
	}
}
