package com.eg.agent;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Hands out the platform MBeanServer only once the application (or its server) has created it:
 * asking ManagementFactory would create it, and an application server that installs its own
 * MBeanServer builder must be the first to do that.
 */
public final class AgentLocator {

	private static final AgentLocator INSTANCE = new AgentLocator();

	/**
	 * The constructor's checked exception is rethrown unchecked so the name can be a static final.
	 */
	private static final ObjectName RUNTIME = runtimeName();

	private static ObjectName runtimeName() {
		try {
			return new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private AgentLocator() {
	}

	public static AgentLocator getInstance() {
		return INSTANCE;
	}

	public boolean isMBeanServerAvailable() {
		return getMBeanServer() != null;
	}

	/**
	 * The registered MBeanServer that holds the platform MXBeans (java.lang:type=Runtime), else
	 * the first registered one, else null.
	 */
	public MBeanServer getMBeanServer() {
		// findMBeanServer only lists servers already created and never creates one, unlike
		// ManagementFactory.getPlatformMBeanServer.
		final List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		for (MBeanServer server : servers) {
			// Preferred over other servers an application may create, since it holds the platform
			// MXBeans.
			if (server.isRegistered(RUNTIME)) {
				return server;
			}
		}
		return servers.isEmpty() ? null : servers.get(0);
	}
}
