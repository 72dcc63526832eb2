package com.eg.monitoragent;

import java.util.Hashtable;

/**
 * Agent-wide values that travel with every MethodInfo sent to the collector (through
 * ConfigRegistry): the session-to-user mapping of the new engine ("SessionUsers") and global
 * flags such as cpuTimeNotSupported ("AgentFlags").
 */
public final class SessionUserMapper {

	/** Sessions kept at most; the table starts again when full, as old sessions have ended. */
	static final int MAX_SESSIONS = 10000;

	/**
	 * A new session arriving on a full table clears it. Updating a known session never does, so
	 * the size stays at most MAX_SESSIONS.
	 */
	private static final Hashtable<String, String> sessionUsers = new Hashtable<String, String>();
	private static final Hashtable<String, String> flags = new Hashtable<String, String>();

	private SessionUserMapper() {
	}

	public static void mapUserToSession(String user, String sessionId) {
		if (user == null || sessionId == null) {
			return;
		}
		synchronized (sessionUsers) {
			if (sessionUsers.size() >= MAX_SESSIONS && !sessionUsers.containsKey(sessionId)) {
				sessionUsers.clear();
			}
			sessionUsers.put(sessionId, user);
		}
		// The live table itself is registered, not a snapshot of it.
		ConfigRegistry.putConfig("SessionUsers", sessionUsers);
	}

	public static void addProperty(String name, String value) {
		if (name == null || value == null) {
			return;
		}
		// Unlike sessionUsers this has no size limit and no outer lock; each Hashtable call locks
		// on its own.
		flags.put(name, value);
		ConfigRegistry.putConfig("AgentFlags", flags);
		AgentLogger.logger.debug("Agent property {} = {}", name, value);
	}
}
