package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;

import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.ContainerDiscovery;
import com.eg.monitoragent.UrlPatternMatcher;

/**
 * Finds the HTTP/HTTPS ports of the server the application runs in from its connector MBeans, such
 * as Tomcat's "Catalina:type=Connector,port=8080" or Jetty's
 * "org.eclipse.jetty.server:type=serverconnector,id=0". Runs on its own thread, started by
 * ContainerDiscovery.startDiscovery, and merges what it found into the startup discovery details.
 */
public final class ConnectorPortDiscovery extends AbstractServerDiscovery implements Runnable {

	@Override
	public void run() {
		// Runs before the details are updated and logged, in this order, so the log shows the
		// state after this discovery.
		runDiscovery();
		ContainerDiscovery.updateClassNameDiscoveryDetails();
		AgentLogger.logger.info("[{}] startup discovery details {}", DISCOVERY_NAME, ContainerDiscovery.getStartupDetails());
	}

	/**
	 * Every MBean whose "type" ends with "connector" and whose protocol is not AJP gives its
	 * listening port (localPort, else port). The JMX domain of the connectors becomes the server
	 * type, and the serverInfo of "domain:type=Server" (Tomcat) the server name.
	 */
	@Override
	protected void collectDetails() {
		final List<String> ports = new ArrayList<String>();
		String domain = null;
		// Null name and null query return every registered MBean.
		for (ObjectName name : mBeanServer.queryNames(null, null)) {
			final String connector = name.toString();
			final String type = name.getKeyProperty("type");
			// The check ignores case, so both "Connector" and "serverconnector" match. A missing
			// protocol gives the string "null", which is kept.
			if (type == null || !type.toLowerCase().endsWith("connector")
					|| String.valueOf(attribute(connector, "protocol")).toLowerCase().contains("ajp")) {
				continue;
			}
			// A missing attribute also becomes the string "null", and then "port" is tried.
			String port = String.valueOf(attribute(connector, "localPort"));
			if (!UrlPatternMatcher.isValidPort(port)) {
				port = String.valueOf(attribute(connector, "port"));
			}
			// A port already found is skipped. domain ends up as the domain of the last connector
			// that added a new port.
			if (UrlPatternMatcher.isValidPort(port) && !ports.contains(port)) {
				ports.add(port);
				domain = name.getDomain();
			}
		}
		// With no port, the discovery state is left as it was.
		if (ports.isEmpty()) {
			return;
		}
		// Without a "domain:type=Server" MBean, the server name falls back to the domain.
		final Object serverInfo = attribute(domain + ":type=Server", "serverInfo");
		discoveryState.setServerType(domain);
		discoveryState.setServerName(serverInfo != null ? serverInfo.toString() : domain);
		discoveryState.setPorts(ports);
		AgentLogger.logger.info("[{}] {} connector ports {}", DISCOVERY_NAME, domain, ports);
	}

	/** The attribute's value, or null when there is no such MBean or attribute. */
	private Object attribute(final String objectName, final String attribute) {
		try {
			return mBeanServer.getAttribute(new ObjectName(objectName), attribute);
		} catch (Exception e) {
			return null;
		}
	}
}
