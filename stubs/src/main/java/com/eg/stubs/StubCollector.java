/*
 * Stand-in for the collector (the monitoring agent that receives the BTM agent's data), which is an
 * outside program that cannot be had here. It is no part of the product: it speaks the agent's
 * wire format so that the agent can be run and tested on loopback.
 *
 * java -cp agent/target/eg_btm.jar:stubs/target/eg-btm-stub-collector.jar com.eg.stubs.StubCollector \
 *      offload [-port 13700] [-push <props file>] [-guid <GUID for a DISCOVER_ME agent>] [-unmonitored <GUID,...>]
 */
package com.eg.stubs;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Offload side: listens on a loopback port; each frame the agent sends (writeInt(size) + one
 * serialized object) is printed, then answered with one writeObject: "OFFLOAD - PONG" to the
 * port probe "OFFLOAD - PING!;-;!guid!;-;!node", COMPONENT_DISCOVERD_&lt;guid&gt; to the probe
 * "DISCOVERY - PING..." of a DISCOVER_ME agent whose discovery details arrived,
 * DISCOVERY_DETAILS_RECEIVED to discovery details, HeartBeatCheck_OK to a heartbeat, OK to the
 * rest; -unmonitored GUIDs get UNMONITORED HOST. With -push, the next data frame (MethodInfo,
 * JVMMetricData, heartbeat) after each change of the file is answered with [config maps...,
 * reply] instead. Keys of the push file: Entity, PropsValuesByOrder (comma list), Props.&lt;key&gt;
 * (ModifiedPropsTable), Threshold (entity), Threshold.&lt;pattern or DEFAULT&gt;=slowMs,stalledMs,
 * JVMTestsInfo.&lt;key&gt;, cpcInfo.&lt;key&gt;.
 */
public final class StubCollector {

	private static final String SEP = "!;-;!";
	private static final String DISCOVER_ME = "DISCOVER_ME";

	private final int port;
	private final File pushFile;
	private final String assignedGuid;
	private final Set<String> unmonitored;
	private long pushedVersion = 0;
	/** DISCOVER_ME GUID -> the GUID its discovery details earned. */
	private final Map<String, String> discovered = new ConcurrentHashMap<String, String>();

	StubCollector(Map<String, String> options) {
		this.port = Integer.parseInt(option(options, "-port", "13700"));
		this.pushFile = options.containsKey("-push") ? new File(options.get("-push")) : null;
		this.assignedGuid = options.get("-guid");
		this.unmonitored = new java.util.HashSet<String>(Arrays.asList(option(options, "-unmonitored", "").split(",")));
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 0 || args.length % 2 == 0) {
			usage();
			return;
		}
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 1; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if ("offload".equals(args[0])) {
			new StubCollector(options).serveOffload();
		} else {
			usage();
		}
	}

	private static void usage() {
		System.out.println("usage: StubCollector offload [-port 13700] [-push <props file>] [-guid <GUID>] [-unmonitored <GUID,...>]");
	}

	private static String option(Map<String, String> options, String name, String def) {
		return options.containsKey(name) ? options.get(name) : def;
	}

	static void print(String text) {
		synchronized (System.out) {
			System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
			System.out.flush();
		}
	}

	void serveOffload() throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		print("LISTENING offload on " + server.getLocalSocketAddress());
		while (true) {
			final Socket socket = server.accept();
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(socket);
				}
			}, "stub-" + socket.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket socket) {
		String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				Object received = new ObjectInputStream(new ByteArrayInputStream(frame)).readObject();
				print("RECEIVED from " + peer + " " + describe(received));
				Object reply = reply(received);
				print("REPLY to " + peer + " " + reply);
				out.writeObject(reply);
				out.flush();
				out.reset();
			}
		} catch (EOFException e) {
			print("CLOSED " + peer);
		} catch (Exception e) {
			print("CLOSED " + peer + " on " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignore) {
				// closing anyway
			}
		}
	}

	/** The agent's properties map of a MethodInfo or JVMMetricData, or null for other objects. */
	private static Map properties(Object o) {
		try {
			Object props = o.getClass().getMethod("getProperties").invoke(o);
			return props instanceof Map ? (Map) props : null;
		} catch (Exception e) {
			return null;
		}
	}

	static String describe(Object o) {
		Map props = properties(o);
		if (props == null) {
			return o.getClass().getSimpleName() + " " + o;
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
		for (String key : new String[] { "JvmGUID", "NodeID", "appName", "tierName" }) {
			sb.append(' ').append(key).append('=').append(props.get(key));
		}
		return sb.append(" properties=").append(props).toString();
	}

	Object reply(Object received) throws IOException {
		if (received instanceof String) {
			String msg = (String) received;
			String[] parts = msg.split(SEP, -1);
			String guid = parts.length > 1 ? parts[1] : "";
			if (msg.startsWith("OFFLOAD - PING")) {
				return unmonitored.contains(guid) ? "UNMONITORED HOST" : "OFFLOAD - PONG";
			}
			if (msg.startsWith("DISCOVERY - PING")) {
				String assigned = discovered.get(guid);
				return assigned != null ? "COMPONENT_DISCOVERD_" + assigned : "OK";
			}
			if (msg.startsWith("HeartBeatCheck")) {
				return withPush("HeartBeatCheck_OK");
			}
			return "OK";
		}
		if (received instanceof HashMap) {
			Map details = (Map) received;
			String guid = String.valueOf(details.get("JvmGUID"));
			if (guid.startsWith(DISCOVER_ME)) {
				discovered.put(guid, assignedGuid != null ? assignedGuid
						: "JVM_" + Integer.toHexString(String.valueOf(details.get("SYSTEM_PROPERITES")).hashCode()));
			}
			return "DISCOVERY_DETAILS_RECEIVED";
		}
		Map props = properties(received);
		if (props != null) {
			return unmonitored.contains(String.valueOf(props.get("JvmGUID"))) ? "UNMONITORED HOST" : withPush("OK");
		}
		return "OK";
	}

	/** The reply alone, or [config maps..., reply] when the push file changed since it was last sent. */
	private synchronized Object withPush(String reply) throws IOException {
		if (pushFile == null || !pushFile.isFile() || pushFile.lastModified() == pushedVersion) {
			return reply;
		}
		pushedVersion = pushFile.lastModified();
		Properties p = new Properties();
		InputStream in = new FileInputStream(pushFile);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		ArrayList<Object> list = new ArrayList<Object>();
		if (p.getProperty("Entity") != null) {
			HashMap<String, Object> entity = new HashMap<String, Object>();
			entity.put("Entity", p.getProperty("Entity"));
			entity.put("PropsValuesByOrder", new ArrayList<String>(Arrays.asList(p.getProperty("PropsValuesByOrder", "").split(","))));
			entity.put("ModifiedPropsTable", section(p, "Props", null));
			list.add(entity);
		}
		if (p.getProperty("Threshold") != null) {
			list.add(section(p, "Threshold", p.getProperty("Threshold")));
		}
		for (String name : new String[] { "JVMTestsInfo", "cpcInfo" }) {
			HashMap<String, String> map = section(p, name, name);
			if (map.size() > 1) {
				list.add(map);
			}
		}
		list.add(reply);
		return list;
	}

	/** The keys "&lt;name&gt;.x" as x, plus name itself mapped to marker when marker is given. */
	private static HashMap<String, String> section(Properties p, String name, String marker) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith(name + ".")) {
				map.put(key.substring(name.length() + 1), p.getProperty(key));
			}
		}
		if (marker != null) {
			map.put(name, marker);
		}
		return map;
	}
}
