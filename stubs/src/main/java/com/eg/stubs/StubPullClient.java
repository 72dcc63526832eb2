/*
 * Stand-in for the pull side of the collector, which is an outside program that
 * cannot be had here. It is no part of the product: it polls the BTM agent's BtmServer on
 * loopback the way AgentRequestHandler reads a poll, and prints the reply.
 *
 * java -cp agent/target/eg_btm.jar:stubs/target/eg-btm-stub-collector.jar com.eg.stubs.StubPullClient \
 *      -port <BTM_Port> [-entity BusinessTransTest] [-config pattern,...] [-threshold pattern=slowMs,stalledMs;...]
 *      [-tag BTM] [-from 127.0.0.1] [-polls 1] [-interval 5]
 */
package com.eg.stubs;

import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Each poll: writeObject(ArrayList [tag, entity, config items...]), then writeObject(Hashtable
 * thresholds: pattern or DEFAULT -> "slowMs,stalledMs"), both in one flush (a refused poll is
 * answered before the agent reads the thresholds), then prints the one object the agent writes
 * back (the statistics Hashtable, or a String when the poll is refused).
 */
public final class StubPullClient {

	public static void main(String[] args) throws Exception {
		Map<String, String> o = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			o.put(args[i], args[i + 1]);
		}
		if (!o.containsKey("-port")) {
			System.out.println("usage: StubPullClient -port <BTM_Port> [-entity BusinessTransTest] [-config pattern,...]"
					+ " [-threshold pattern=slowMs,stalledMs;...] [-tag BTM] [-from 127.0.0.1] [-polls 1] [-interval 5]");
			return;
		}
		int polls = Integer.parseInt(get(o, "-polls", "1"));
		for (int i = 0; i < polls; i++) {
			if (i > 0) {
				Thread.sleep(Long.parseLong(get(o, "-interval", "5")) * 1000);
			}
			StubCollector.print("POLL " + get(o, "-entity", "BusinessTransTest") + " REPLY " + poll(o));
		}
	}

	private static String get(Map<String, String> o, String name, String def) {
		return o.containsKey(name) ? o.get(name) : def;
	}

	static Object poll(Map<String, String> o) throws Exception {
		ArrayList<String> request = new ArrayList<String>();
		request.add(get(o, "-tag", "BTM"));
		request.add(get(o, "-entity", "BusinessTransTest"));
		for (String item : get(o, "-config", "").split(",")) {
			if (item.length() > 0) {
				request.add(item);
			}
		}
		Hashtable<String, String> thresholds = new Hashtable<String, String>();
		for (String entry : get(o, "-threshold", "").split(";")) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				thresholds.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		Socket socket = new Socket();
		try {
			socket.bind(new InetSocketAddress(get(o, "-from", "127.0.0.1"), 0));
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(o.get("-port"))));
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out.writeObject(request);
			out.writeObject(thresholds);
			out.flush();
			return in.readObject();
		} finally {
			socket.close();
		}
	}
}
