/*
 * Registers four hand-made connector MBeans in a private MBeanServer, points
 * ConnectorPortDiscovery at it, and runs collectDetails against the shared DiscoveryState
 * singleton. After clearing the singleton's earlier values, the test expects only the HTTP
 * connectors of type Connector to count. For each, the port is used, or localPort when the port is
 * 0. The server type and name are expected to be Tomcat.
 */
package com.eg.jtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ConnectorPortDiscoveryTest {

	/** Lower-case getters give the lower-case attribute names that Tomcat and Jetty use. */
	public interface ConnectorMBean {
		/**
		 * Under the standard MBean rules, the attribute name is the getter name after "get", so
		 * these give port, localPort and protocol.
		 */
		int getport();

		int getlocalPort();

		String getprotocol();
	}

	public static class Connector implements ConnectorMBean {
		private final int port;
		private final int localPort;
		private final String protocol;

		Connector(int port, int localPort, String protocol) {
			this.port = port;
			this.localPort = localPort;
			this.protocol = protocol;
		}

		public int getport() {
			return port;
		}

		public int getlocalPort() {
			return localPort;
		}

		public String getprotocol() {
			return protocol;
		}
	}

	@Test
	void takesHttpConnectorPortsAndSkipsAjpAndOtherTypes() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		// Port 8080 with localPort -1 should be taken from port.
		server.registerMBean(new Connector(8080, -1, "HTTP/1.1"), new ObjectName("Tomcat:type=Connector,port=8080"));
		// Port 0 with localPort 8443 should be taken from localPort.
		server.registerMBean(new Connector(0, 8443, "HTTP/1.1"), new ObjectName("Tomcat:type=Connector,port=0"));
		// AJP should be skipped even though it is of type Connector.
		server.registerMBean(new Connector(8009, 8009, "AJP/1.3"), new ObjectName("Tomcat:type=Connector,port=8009"));
		// An HTTP protocol of another type should be skipped.
		server.registerMBean(new Connector(9090, 9090, "HTTP/1.1"), new ObjectName("Tomcat:type=ProtocolHandler,port=9090"));
		DiscoveryState state = DiscoveryState.getInstance();
		// The singleton keeps values from earlier runs, so it is cleared first.
		state.setPorts(null);
		state.setServerType(null);
		ConnectorPortDiscovery discovery = new ConnectorPortDiscovery();
		discovery.mBeanServer = server;
		discovery.collectDetails();
		assertEquals(new HashSet<String>(Arrays.asList("8080", "8443")), new HashSet<String>(state.getPorts()));
		assertEquals("Tomcat", state.getServerType());
		assertEquals("Tomcat", state.getServerName());
	}
}
