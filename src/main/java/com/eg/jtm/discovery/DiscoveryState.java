/*
 * Holds one JVM-wide set of server discovery results, a discovered flag, a port list and
 * descriptive server fields, reached through getInstance. Discovery code fills it through the
 * setters, and a null port list means no ports have been found yet. applyManualSystemProperties
 * fills type, name and ports from the egbtm.instance.type and egbtm.instance.port system
 * properties, and runDiscovery calls it when its waits run out.
 */
package com.eg.jtm.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.UrlPatternMatcher;

public class DiscoveryState {

	/**
	 * Set to true by runDiscovery once ports are present.
	 */
	private boolean discovered = false;
	private List<String> ports = null;
	private String serverName = null;
	private String serverHost = null;
	private String serverAddress = null;
	private String serverLabel = null;
	private String serverId = null;
	private String serverGroup = null;
	private String serverType = null;
	private String serverStatus = null;
	
	private static DiscoveryState instance = null;
	
	private DiscoveryState() {}
	
	/**
	 * Creates the instance lazily; the second null check under the class lock stops two racing
	 * first calls from each creating one.
	 */
	public static DiscoveryState getInstance() {
		if(instance==null) {
			synchronized (DiscoveryState.class) {
				if(instance==null) {
					instance = new DiscoveryState();
				}
			}
		}
		return instance;
	}
    
    public boolean isDiscovered() {
		return discovered;
	}

	public void setDiscovered(boolean discovered) {
		try {
			this.discovered = discovered;
		}catch (DiscoveryException e) {
		}
	}

	public List<String> getPorts() {
		return ports;
	}

	public void setPorts(List<String> ports) {
		try {
			this.ports = ports;
		}catch (DiscoveryException e) {
		}
	}

	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		try {
			this.serverName = serverName;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerHost() {
		return serverHost;
	}
	public void setServerHost(String serverHost) {
		try {
			this.serverHost = serverHost;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerAddress() {
		return serverAddress;
	}
	public void setServerAddress(String serverAddress) {
		try {
			this.serverAddress = serverAddress;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerLabel() {
		return serverLabel;
	}
	public void setServerLabel(String serverLabel) {
		try {
			this.serverLabel = serverLabel;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		try {
			this.serverId = serverId;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerGroup() {
		return serverGroup;
	}
	public void setServerGroup(String serverGroup) {
		try {
			this.serverGroup = serverGroup;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerType() {
		return serverType;
	}
	public void setServerType(String serverType) {
		try {
			this.serverType = serverType;
		}catch (DiscoveryException e) {
		}
	}
	public String getServerStatus() {
		return serverStatus;
	}
	public void setServerStatus(String serverStatus) {
		try {
			this.serverStatus = serverStatus;
		}catch (DiscoveryException e) {
		}
	}
	/**
	 * Matches with equals through List.indexOf and answers false while no ports are stored.
	 */
	public boolean containsPort(String port) {
		try {
			if(getPorts()!=null)
				return getPorts().indexOf(port) >= 0 ;
		}catch (DiscoveryException e) {
		}
		return false;
	}
	
	public void applyManualSystemProperties() {
		try {
			final String port = System.getProperty("egbtm.instance.port");
			final String instanceType = System.getProperty("egbtm.instance.type");
			if(port==null)
				AgentLogger.logger.warn("INFO:- [Server Type Discovery] please provide value for system property [egbtm.instance.port] to manage the component as : {} iff [egbtm.instance.type] system property not available ","Java_virtual_machine");
			String serverType = instanceType!=null ? instanceType: "Java_virtual_machine";
			// A type already set by discovery wins; the name is overwritten only together with the
			// type, so both then carry the same value.
			if(getServerType()==null) {
				setServerType(serverType);
				setServerName(serverType);
			}
			
			ArrayList<String> instancePorts = new ArrayList<String>();
			
			// Any comma sends the value to parsePorts, and that result always replaces the stored
			// ports, even as an empty list when no token is valid. A single value is stored only
			// if isValidPort accepts it; otherwise, as with no property at all, the stored ports
			// stay as they were, possibly null.
			if(port!=null && port.indexOf(",") >-1)
				setPorts(parsePorts(port, instancePorts));
			else if(port!=null && UrlPatternMatcher.isValidPort(port)) {
				instancePorts.add(port);
				setPorts(instancePorts);
			}
			
			AgentLogger.logger.warn("INFO:- [Server Type Discovery] forced Manual Discovery Using System Property for : {} with ports {}", getServerType(),getPorts());
		} catch (Exception e) {
			AgentLogger.logger.error("exception in forced Manual Discovery Using System Property method {} ",e);
		}
	}
	
	/**
	 * Splits on commas with StringTokenizer, which skips empty pieces, so "8080,,9090" gives two
	 * tokens. Each token is checked against the ports already stored, not against tokens gathered
	 * in this call, and kept if isValidPort accepts it. With stored ports [8080] and "8080,9090",
	 * only 9090 can be added, and the caller's setPorts then replaces the stored list with that
	 * result.
	 */
	private final List<String> parsePorts(String port , ArrayList<String> instancePorts) {
		try {
			final StringTokenizer allPorts = new StringTokenizer(port, ",");
			while (allPorts.hasMoreElements()) {
				final String token = (String) allPorts.nextElement();
				if (!containsPort(token))
					if(UrlPatternMatcher.isValidPort(token))
						instancePorts.add(token);
			}
		} catch (Exception e) {
			AgentLogger.logger.error("exception in forced Manual Discovery Using System Property getMultiplePortDetails method {} ",e);
		}
		// After an exception the tokens gathered so far are still returned.
		return instancePorts;
	}
	
	
}
