package com.eg.monitoragent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Pull mode: answers a poll of the collector with the per-URL-pattern statistics gathered since
 * the last poll, and holds the designated collector address (DESIGNATED_AGENT).
 */
public final class TestDataService {

	// The designation last registered by AgentRequestHandler
	private static String registeredDesignation;

	// Time of the last poll: [0] BusinessTransTest, [1] KBusinessTransTest
	private static final long[] lastPollTimes = { System.currentTimeMillis(), System.currentTimeMillis() };

	private TestDataService() {
	}

	/**
	 * Writes one Hashtable: "entity", "initialConfigRequired" (Boolean: the application restarted
	 * and the collector must send its configuration), "periodStart"/"periodEnd" (epoch ms) and
	 * "urlStats", an ArrayList holding one Hashtable per URL pattern with requests in the period
	 * (see UrlStats.takeSnapshot). The statistics written are reset.
	 */
	static void sendData(ObjectOutputStream output, ObjectInputStream input, boolean initialConfigNeeded, String entity)
			throws IOException {
		// Any entity other than "KBusinessTransTest" is served from the non-key statistics.
		boolean keyTx = "KBusinessTransTest".equals(entity);
		ArrayList<Hashtable<String, Object>> rows = new ArrayList<Hashtable<String, Object>>();
		// Each snapshot resets its counters here, before the write below. If writeObject fails,
		// those counts are not sent on a later poll.
		for (UrlStats stats : UrlStatsRegistry.getUrlStats(keyTx).values()) {
			Hashtable<String, Object> row = stats.takeSnapshot();
			if (row != null) {
				rows.add(row);
			}
		}
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		long now = System.currentTimeMillis();
		// Reading and replacing the poll time under one lock gives back-to-back polls of one
		// entity adjoining periods. For example, a first poll at load+60000 reports periodStart =
		// load time, and the next poll starts at load+60000.
		synchronized (TestDataService.class) {
			data.put("periodStart", Long.valueOf(lastPollTimes[keyTx ? 1 : 0]));
			lastPollTimes[keyTx ? 1 : 0] = now;
		}
		data.put("entity", entity);
		data.put("initialConfigRequired", Boolean.valueOf(initialConfigNeeded));
		data.put("periodEnd", Long.valueOf(now));
		data.put("urlStats", rows);
		output.writeObject(data);
		output.flush();
		Log.logger.info("Sent {} URL pattern statistics for {} (initial config required: {})", rows.size(), entity,
				initialConfigNeeded);
	}

	/** True when DESIGNATED_AGENT names another address than the one last registered. */
	static boolean needsRedesignation() {
		String designation = getDesignation();
		// An unset designation never asks for redesignation, even when one was registered before.
		return designation != null && !designation.equals(registeredDesignation);
	}

	/** The address in DESIGNATED_AGENT, null if none is set or it cannot be resolved. */
	static InetAddress getDesignatedAddress() {
		String designation = getDesignation();
		if (designation != null) {
			try {
				// An unresolvable name raises UnknownHostException, an IOException, so it ends in
				// the warning and null.
				return InetAddress.getByName(designation);
			} catch (IOException e) {
				Log.logger.warn("Invalid DESIGNATED_AGENT {} {}", designation, e.getMessage());
			}
		}
		return null;
	}

	static void clearDesignation() {
		// This may record null. needsRedesignation then stays false until a non-null value differs
		// from the recorded one.
		registeredDesignation = getDesignation();
	}

	private static String getDesignation() {
		String designation = BtmConfig.getConfigProperty("DESIGNATED_AGENT");
		// A blank or whitespace-only value counts as unset. Trimming makes " host " and "host" the
		// same designation.
		if (designation == null || designation.trim().length() == 0) {
			return null;
		}
		return designation.trim();
	}
}
