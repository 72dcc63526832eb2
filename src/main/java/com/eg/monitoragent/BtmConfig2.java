/*
 * Keeps the agent-side settings and the discovery handshake flags as static fields shared by every
 * thread, and turns raw property strings into checked values. loadConfigFromProps reads each key
 * through BtmConfig.getConfigProperty, lets system properties win for the node, application and
 * tier names, and hands each string to a parse or set method that applies its own range rules and
 * defaults. handleDiscoveryMessage and handleAgentAck read replies from the collector agent and
 * then set the handshake flags, switch the JVM into offload mode or start an offload check thread.
 * checkAgentConnection tracks the time of last contact and drops queued data once the agent stays
 * silent past maxWaitTime. updateConfigProps and updateCustomProps save changes either to the
 * props files or only to memory, and getLogSubfolder builds and caches the per-process log
 * directory name.
 */
package com.eg.monitoragent;

import com.eg.jtm.discovery.DiscoveryState;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;

public final class BtmConfig2 {

	/**
	 * Property keys read from the config props; the values used when these are missing or bad are
	 * in the DEFAULT_ constants below.
	 */
	private static final String TRANSMIT_WORKERS_KEY = "TRANSMIT_WORKERS";
	private static final String EVENT_QUEUE_CAPACITY_KEY = "EVENT_QUEUE_CAPACITY";
	
	/**
	 * Reply strings exchanged with the collector agent. handleAgentAck compares OK, heartbeat,
	 * unmonitored host and the two discovery replies ignoring case. The offload reply and the
	 * component prefix go through a case-sensitive startsWith. NEW_JVM_GUID_OK_MESSAGE is sent
	 * back rather than matched.
	 */
	private static final String OFFLOAD_PONG_MESSAGE = "OFFLOAD - PONG";
	private static final String OK_MESSAGE = "OK";
	private static final String UNMONITORED_HOST_MESSAGE = "UNMONITORED HOST";
	private static final String DISCOVERY_DETAILS_RECEIVED_MESSAGE = "DISCOVERY_DETAILS_RECEIVED";
	private static final String DISCOVERY_DETAILS_FINALIZED_MESSAGE = "DISCOVERY_DETAILS_FINALIZED";
	private static final String HEARTBEAT_CHECK_OK_MESSAGE = "HeartBeatCheck_OK";
	private static final String LOG_PATH_OK_MESSAGE = "LogPath_OK";
	private static final String NEW_JVM_GUID_OK_MESSAGE = "New_JvmGuid_OK";
	static final String APP_RENAME_OK_MESSAGE = "APP_RENAME_OK";
	static final String TIER_RENAME_OK_MESSAGE = "TIER_RENAME_OK";
	/**
	 * Marks the message that carries the component GUID; the GUID is whatever text is left once
	 * this prefix is removed.
	 */
	private static final String COMPONENT_DISCOVERED_PREFIX = "COMPONENT_DISCOVERD_";
	
	private static final String LOG_FILE_CLEAN_UP_KEY = "LOG_FILE_CLEAN_UP";
	private static final String GRANT_LOG_HOME_FILE_ACCESS_KEY = "GRANT_LOG_HOME_FILE_ACCESS_FOR_AGENT";
	
	public static final String DATA_COLLECTING_TIME_PERCENTAGE_KEY = "DATA_COLLECTING_TIME_PERCENTAGE";
	
	/**
	 * Fallbacks used when TRANSMIT_WORKERS or EVENT_QUEUE_CAPACITY is given but is not a positive
	 * integer.
	 */
	private static final int DEFAULT_TRANSMIT_WORKERS = 5;
	private static final int DEFAULT_EVENT_QUEUE_CAPACITY = 100000;
	
	private static int transmitWorkers = DEFAULT_TRANSMIT_WORKERS;
	private static int eventQueueCapacity = DEFAULT_EVENT_QUEUE_CAPACITY;
	
	/**
	 * Default target, kept unless AGENT_IP or AGENT_CONTAINER_IP is non-empty and the IP is not
	 * locked.
	 */
	private static String collectorAgentIp = "127.0.0.1";
	private static boolean logFileCleanUp = true;
	private static boolean logFilePermission = true;
	private static String applicationName = "MyApp";
	private static String tierName = "MyTier";
	private static boolean autoNaming = true;
	
	/**
	 * Only ports above 1024 are stored from config; 13700 is put back when AGENT_PORT does not
	 * parse as an integer.
	 */
	private static int collectorAgentPort = 13700;
	private static int socketConnectionTimeout = 1000;
	private static int dataCollectingTimePercentage = 20;
	
	// BTM Discovery variables
	private static boolean collectorAgentConfigured = false;
	/**
	 * Discovery handshake flags, held as plain static booleans. The message handlers below write
	 * them, callers read them through the is methods, and the reset methods clear them between
	 * rounds.
	 */
	private static boolean agentIpDiscovery = true;
	private static boolean pushToAgentMode = true;
	private static boolean okAckReceived = false;
	private static boolean offloadModeActive = false;
	private static boolean discoveryInProgress = false;
	private static boolean componentDiscovered = false;
	private static boolean collectorIpLocked = false;
	private static boolean ackReceivedForDiscovery = false;
	private static boolean discoveryDetailsFinalized = false;
	
	//log file detail cache
	private static boolean logSubfolderCached = false;
	private static String logSubfolderName = "";
	
	/**
	 * Milliseconds of agent silence after which checkAgentConnection marks the agent unreachable;
	 * updateMaxWaitTime sets it to twice the poll frequency.
	 */
	private static long maxWaitTime = 300000L;
	/**
	 * 180000 ms is HEARTBEAT_INTERVAL_TIME given as 3 minutes, and is also the value put back for
	 * non-positive or unparseable input.
	 */
	private static long heartBeatIntervalMillis = 180000L;
	/**
	 * Time of last contact in milliseconds. Zero or below means no contact has been recorded yet,
	 * and the next checkAgentConnection call only seeds it.
	 */
	private static long lastActiveConnectionTime = -1;
	/**
	 * Remembers that the unreachable warning was already logged, so it is logged once per outage
	 * rather than on every failed check.
	 */
	private static boolean agentUnreachable = false;
	private static boolean containerStartupDiscovery = false;
	/**
	 * 900000 ms is 15 minutes and 180000 ms is 3 minutes, matching the minute values that
	 * DISCOVERY_MAX_WAIT_TIME and MBEAN_OBJECT_MAX_WAIT_TIME are given in.
	 */
	private static long discoveryMaxWaitTime = 900000L;
	private static long mbeanObjectMaxWaitTime = 180000L;
	
	/**
	 * Fallback order returned by getAgentPortOrder when AGENT_PORT_ORDER is empty or reading it
	 * throws.
	 */
	private static final String[] DEFAULT_AGENT_PORTS = { "11700", "12700", "13700", "14700", "15700", "16700", "17700", "18700", "19700",
			"20700" };

	/**
	 * Stays NONE until setNodeId gets a non-empty id; getLogSubfolder reads an id that starts with
	 * a bracket as an agent address.
	 */
	private static String nodeId = "NONE";
	
	/**
	 * Orders writes of config.props and custom.props, and in-memory config updates, across threads
	 * calling updateConfigProps and updateCustomProps.
	 */
	private static final Object propertyLock = new Object();
	
	/**
	 * True when WRITE_CONFIG_IN_DISK is no or false; config changes then go only to the in-memory
	 * copy, not to the props files.
	 */
	private static boolean memoryOnlyConfig = false;
	
	// Data Offloading - Begin
	private static PoolMode offloadMode = PoolMode.OFFLOAD_DATA_COLLECTION;

	/**
	 * Static-only holder; no instances are made.
	 */
	private BtmConfig2() {
	}

	public static boolean isOffloadDiscovery() {
		return offloadMode == PoolMode.OFFLOAD_DISCOVERY;
	}

	public static boolean isOffloadDataCollection() {
		return offloadMode == PoolMode.OFFLOAD_DATA_COLLECTION;
	}

	
	/**
	 * Plain assignment with no logging. Both is checks above compare against this value, and
	 * getLogSubfolder uses the data-collection check to pick the folder name.
	 */
	public static void setOffloadMode(PoolMode mode) {
		offloadMode = mode;
	}
	
	
	// Data Offloading - End

	static int getTransmitWorkers() {
		return transmitWorkers;
	}

	/**
	 * Only parseTransmitWorkers calls this, always with a positive count or the default.
	 */
	private static void setTransmitWorkers(final int number) {
	
		transmitWorkers = number;
		AgentLogger.logger.info("Assigning {} worker threads for sending data to eG Agent", number);
		
	}

	static int getEventQueueCapacity() {
		return eventQueueCapacity;
	}

	private static void setEventQueueCapacity(final int number) {
		
		eventQueueCapacity = number;
		AgentLogger.logger.info("Assigning offLoad worker threads queue capacity as  : {}", eventQueueCapacity);

	}

	/**
	 * Example: a poll frequency of 150000 ms gives a maxWaitTime of 300000 ms.
	 */
	static void updateMaxWaitTime(final long pollFrequency) {
		setMaxWaitTime(pollFrequency);
	}

	/**
	 * Splits AGENT_PORT_ORDER on commas without trimming, so "11700,12700" gives [11700, 12700],
	 * while "11700, 12700" keeps a leading space on the second entry. An empty value gives
	 * DEFAULT_AGENT_PORTS, and if reading the property throws, the default list built before the
	 * try is returned. The result is a fixed-size list view of an array.
	 */
	static List getAgentPortOrder() {
		List agentportOrder = Arrays.asList(DEFAULT_AGENT_PORTS);
		String port_order="";
		String[] ports = DEFAULT_AGENT_PORTS;
		try {
		 port_order = BtmConfig.getConfigProperty("AGENT_PORT_ORDER");
		 if (port_order != null && port_order.length() > 0) {
			ports = port_order.split(",");
		 }else {
				AgentLogger.logger.warn(" AGENT_PORT_ORDER empty , so using default port order :{} ", ports);
		 }
			// Both branches reach this point, so the list holds either the split values or the
			// defaults.
			agentportOrder = Arrays.asList(ports);
			AgentLogger.logger.info(" Given AGENT_PORT_ORDER : {}", agentportOrder);
		} catch (Exception ex) {
			AgentLogger.logger.debug(" Given AGENT_PORT_ORDER : {}", port_order);
			AgentLogger.logger.warn(" Unable to parse AGENT_PORT_ORDER , so using default port order :{} ", ports, ex);
		}
		return agentportOrder;
	}

	/**
	 * Two full poll periods must pass with no contact before checkAgentConnection reports the
	 * agent unreachable.
	 */
	private static void setMaxWaitTime(final long pollFrequency) {
	
		maxWaitTime = pollFrequency * 2;
		AgentLogger.logger.debug(" Assigned maxWaitTime is  : {} for the test frequency of {} ", maxWaitTime, pollFrequency);

	}

	private static void setLastActiveConnectionTime(final long time) {
		
		lastActiveConnectionTime = time;
		AgentLogger.logger.trace(" Last Agent active connection Time : {} ", lastActiveConnectionTime);

	}

	/**
	 * Called with the result of each contact attempt. The first call after start only records the
	 * time, whatever connected says. After that, a success refreshes the time and marks the agent
	 * reachable, while a failure counts only once the gap reaches maxWaitTime. Example: with
	 * maxWaitTime 300000 and last contact at T, a failure at T+299999 does nothing, and one at
	 * T+300000 marks the agent unreachable and clears the pool queue.
	 */
	static void checkAgentConnection(final boolean connected) {

		if (lastActiveConnectionTime <= 0) {
			lastActiveConnectionTime = DiscoveryUtils.currentTimeMillis();
			agentUnreachable = false;
			return;
		}

		// A success also clears the outage state, so the next failure has to wait a full
		// maxWaitTime again.
		if (connected) {
			lastActiveConnectionTime = DiscoveryUtils.currentTimeMillis();
			BtmConfig.setAgentReachable(true);
			agentUnreachable = false;
			AgentLogger.logger.info("eG Java BTM is able to talk with eG Agent & lastActiveConnectionTime is {} ", new Date(lastActiveConnectionTime));
		} else {
			long currentTime = DiscoveryUtils.currentTimeMillis();
			if (currentTime - lastActiveConnectionTime >= maxWaitTime) {
				BtmConfig.setAgentReachable(false);

				// The warning and the size-checked clear run only on the change from reachable to
				// unreachable; the unconditional clear below still runs on every later failed
				// check.
				if (!agentUnreachable) {
					AgentLogger.logger.warn("eG Agent is not reachable from {} ", new Date(lastActiveConnectionTime));
					if (ThreadPoolManager.getInstance().getQueueSize() > 0) {
						ThreadPoolManager.getInstance().clearQueue();

						AgentLogger.logger.warn(" Clearing collected information to avoid performance overhead. Current Queue size is : {} ", ThreadPoolManager.getInstance().getQueueSize());
					}
				}
				agentUnreachable = true;
    			ThreadPoolManager.getInstance().clearQueue();
			}

		}
	}

	/**
	 * A null or empty value keeps the current count. Zero, negative or non-numeric values put back
	 * 5. Example: "8" gives 8 workers and "0" gives 5.
	 */
	private static void parseTransmitWorkers(final String transmitWorkersStr) {
		// Check for transmitWorkers
		if (transmitWorkersStr != null && transmitWorkersStr.length() > 0) {
			try {

				int workerThreads = Integer.parseInt(transmitWorkersStr);
				if (workerThreads > 0) {
					setTransmitWorkers(workerThreads);
				} else {
					AgentLogger.logger.info("Given value for {} is not valid, so considering default value", TRANSMIT_WORKERS_KEY);
					setTransmitWorkers(DEFAULT_TRANSMIT_WORKERS);
				}

			} catch (Exception ex) {
				setTransmitWorkers(DEFAULT_TRANSMIT_WORKERS);
			}
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or any other non-empty
	 * text turns clean-up off; an empty value keeps the default of true.
	 */
	private static void parseLogFileCleanUp(final String logCleanUpValue) {
		
		if (logCleanUpValue != null && logCleanUpValue.length() > 0) {
			try {

				setLogFileCleanUp(Boolean.parseBoolean(logCleanUpValue));
			} catch (Exception ex) {
				setLogFileCleanUp(true);
			}
		}
	}

	private static void setLogFileCleanUp(final boolean cleanUp) {
		
		logFileCleanUp = cleanUp;
		AgentLogger.logger.info("Assigning status {} for log file clean-up on eG BTM", logFileCleanUp);
		
	}

	public static boolean isLogFileCleanUp() {
		return logFileCleanUp;
	}

	
	/**
	 * Same rule as log clean-up: only "true", in any case, keeps permission changes on, and any
	 * other non-empty text turns them off.
	 */
	private static void parseLogFilePermission(final String logFilePermissionValue) {

		if (logFilePermissionValue != null && logFilePermissionValue.length() > 0) {
			try {

				setLogFilePermission(Boolean.parseBoolean(logFilePermissionValue));
			} catch (Exception ex) {
				setLogFilePermission(true);
			}
		}
	}

	private static void setLogFilePermission(final boolean permission) {

		logFilePermission = permission;
		AgentLogger.logger.info("Assigning status {} for log file permission change", logFilePermission);

	}

	public static boolean isLogFilePermission() {
		return logFilePermission;
	}

	
	/**
	 * Mirrors parseTransmitWorkers: an empty value keeps the current capacity, and non-positive or
	 * non-numeric values put back 100000.
	 */
	private static void parseEventQueueCapacity(final String queueCapacity) {		
		if (queueCapacity != null && queueCapacity.length() > 0) {
			try {
				int capacity = Integer.parseInt(queueCapacity);				
				if (capacity > 0) {
					setEventQueueCapacity(capacity);
				} else {
					AgentLogger.logger.info("Given value for {}  is not valid, so considering default value", EVENT_QUEUE_CAPACITY_KEY);
					setEventQueueCapacity(DEFAULT_EVENT_QUEUE_CAPACITY);
				}

			} catch (Exception ex) {
				setEventQueueCapacity(DEFAULT_EVENT_QUEUE_CAPACITY);
			}
		}
	}

	/**
	 * Called after the IP or port changes. The flag needs a non-null IP and a port above 1024, and
	 * the port parser stores only such ports or 13700.
	 */
	private static void updateCollectorConfigured() {
		// Make collector configured if the IP & Port are provided
		if (collectorAgentIp != null && collectorAgentPort > 1024) {
			collectorAgentConfigured = true;
			AgentLogger.logger.debug("Collector Agent IP & Port is - {} {} ", collectorAgentIp, collectorAgentPort);
		} else {
			collectorAgentConfigured = false;

		}

	}

	/**
	 * Ignored while setCollectorIpLocked(true) is in force or the IP is null or empty.
	 * setCollectorAgentIpDirect skips both checks and does not refresh the configured flag.
	 */
	static void setCollectorAgentIp(final String ip) {
		
		if (ip != null && ip.length() > 0 && !collectorIpLocked) {
			collectorAgentIp = ip;
			AgentLogger.logger.debug("Collector AgentIP is assigned as : {} ", collectorAgentIp);
			updateCollectorConfigured();
		} else {
			AgentLogger.logger.debug("Collector AgentIP is not valid {} ", ip);
		}
		
	}

	/**
	 * A valid port is also passed to AgentPortFinder. A port of 1024 or below is logged and
	 * ignored, keeping the previous port. Non-numeric text sets the field here to 13700, with
	 * neither AgentPortFinder nor the configured flag updated.
	 */
	private static void parseCollectorAgentPort(final String agentPortValue) {
	
		// Check for collectorAgentPort
		if (agentPortValue != null && agentPortValue.length() > 0) {
			try {
				int port = Integer.parseInt(agentPortValue);
				if (port > 1024) {
					collectorAgentPort = port;
					AgentPortFinder.getInstance().setPort(collectorAgentPort);
					AgentLogger.logger.debug("collectorAgentPort : {} ", collectorAgentPort);
					updateCollectorConfigured();
				} else {
					AgentLogger.logger.debug("collectorAgentPort is not Valid :{} ", port);
				}

			} catch (Exception ex) {

				collectorAgentPort = 13700;
				AgentLogger.logger.debug("collectorAgentPort is not Valid : {} , Assigning default value of {} ", agentPortValue, collectorAgentPort);
			}
		}

	}

	/**
	 * Values are floored at 1000 ms: "500" becomes 1000, "5000" stays 5000, and non-numeric text
	 * also becomes 1000.
	 */
	private static void parseSocketConnectionTimeout(final String socketConnectionTimeoutValue) {
		// Check for socketConnectionTimeout
		if (socketConnectionTimeoutValue != null && socketConnectionTimeoutValue.length() > 0) {
			try {
				int time = Integer.parseInt(socketConnectionTimeoutValue);
				if (time > 1000) {
					socketConnectionTimeout = time;
				} else {
					socketConnectionTimeout = 1000;
				}

				AgentLogger.logger.debug("Assigned SocketConnection TimeOut as {} ", socketConnectionTimeout);

			} catch (Exception ex) {
				socketConnectionTimeout = 1000;
				AgentLogger.logger.debug("SocketConnection TimeOut is not Valid : {} , Assigning default value of  {} ", socketConnectionTimeoutValue,
						socketConnectionTimeout);
			}
		}
	}

	/**
	 * Example: "Billing" is stored as given. "none" resets the name to MyApp only when a different
	 * name is set; when MyApp is already set it falls through to the invalid-name log. Null or
	 * empty leaves the name unchanged.
	 */
	static void setApplicationName(final String appName) {
		
		try {
			if (appName != null && appName.length() > 0 && !appName.equalsIgnoreCase("none")) {
				applicationName = appName;
				AgentLogger.logger.debug("Application Name | Service Name assigned as : {} ", applicationName);
			} else if (appName != null && appName.equalsIgnoreCase("none") && !applicationName.equals("MyApp")) {
				applicationName = "MyApp";
				AgentLogger.logger.debug("Default Application Name | Service Name assigned : {} ", applicationName);
			} else {
				AgentLogger.logger.debug("Application Name is not valid {} ", appName);
			}
		} catch (Exception ex) {
			applicationName = "MyApp";
			AgentLogger.logger.warn("Application Name is not valid {} ", ex);
		}

	}

	/**
	 * Same rules as setApplicationName, but the check against MyTier ignores case, so "none"
	 * leaves a name such as "mytier" unchanged.
	 */
	static void setTierName(final String tName) {
		try {
			if (tName != null && tName.length() > 0 && !tName.equalsIgnoreCase("none")) {
				tierName = tName;
				AgentLogger.logger.debug("Tier Name | Group Name assigned as : {} ", tierName);
			} else if (tName != null && tName.equalsIgnoreCase("none") && !tierName.equalsIgnoreCase("MyTier")) {
				tierName = "MyTier";
				AgentLogger.logger.debug("Default Tier Name | Group Name assigned : {} ", tierName);
			} else {
				AgentLogger.logger.debug("Tier Name is not valid {} ", tName);
			}
		} catch (Exception ex) {
			tierName = "MyTier";
			AgentLogger.logger.warn("Tier Name - {} - is not Valid {}", tName, ex);
		}
	}

	/**
	 * Only yes/true and no/false, in any case, change the flag. Any other text leaves it as it was
	 * but is still logged as the value set.
	 */
	static void setAutoNaming(final String autoNamingValue) {
		
		try {
			if (autoNamingValue != null && autoNamingValue.length() > 0) {
				if (autoNamingValue.equalsIgnoreCase("yes") || autoNamingValue.equalsIgnoreCase("true")) {
					autoNaming = true;
				} else if (autoNamingValue.equalsIgnoreCase("no") || autoNamingValue.equalsIgnoreCase("false")) {
					autoNaming = false;
				}
				AgentLogger.logger.debug("AutoNaming value is set as : {}", autoNaming);
			} else {
				AgentLogger.logger.debug("AutoNaming value is not valid {} ", autoNamingValue);
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("AutoNaming value {}  is not Valid {} ", autoNamingValue, ex);
		}

	}

	/**
	 * The value is in minutes: "3" gives 3 * 60 * 1000 = 180000 ms. Zero or negative values put
	 * back 180000.
	 */
	private static void parseHeartBeatInterval(final String heartBeatIntervalValue) {
		if (heartBeatIntervalValue != null && heartBeatIntervalValue.length() > 0) {
			try {

				int time = Integer.parseInt(heartBeatIntervalValue);
				if (time > 0) {
					heartBeatIntervalMillis = time * 60 * 1000L;
				} else {
					heartBeatIntervalMillis = 180000L;
				}

				AgentLogger.logger.debug("Assigned Heart Beat Interval Time as {} ", heartBeatIntervalMillis);

			} catch (Exception ex) {
				heartBeatIntervalMillis = 180000L;
				AgentLogger.logger.debug("Heart Beat Interval Time is not Valid : {} , Assigning default value of  {} ", heartBeatIntervalValue,
						heartBeatIntervalMillis);
			}
		}

	}

	static long getHeartBeatInterval() {
		return heartBeatIntervalMillis;
	}

	static boolean isAutoNaming() {
		return autoNaming;
	}

	static boolean isCollectorConfigured() {
		return collectorAgentConfigured;
	}

	static String getCollectorAgentIp() {
		return collectorAgentIp;
	}

	static String getApplicationName() {
		return applicationName;
	}

	static String getTierName() {
		return tierName;
	}

	static int getCollectorAgentPort() {
		return collectorAgentPort;
	}

	static int getSocketConnectionTimeout() {
		return socketConnectionTimeout;
	}

	/**
	 * Turned on when a component GUID or an offload reply arrives, and off when the agent reports
	 * an unmonitored host.
	 */
	static void setPushToAgentMode(final boolean mode) {
		pushToAgentMode = mode;
	}

	public static boolean isPushToAgentMode() {
		return pushToAgentMode;
	}

	public static boolean isDiscoveryInProgress() {
		return discoveryInProgress;
	}

	/**
	 * These reset methods only clear flags; the discovery and acknowledgement handlers below are
	 * what set them.
	 */
	static void resetDiscoveryInProgress() {
		discoveryInProgress = false;
	}

	public static boolean isComponentDiscovered() {
		return componentDiscovered;
	}

	static void resetComponentDiscovered() {
		componentDiscovered = false;
	}

	public static boolean isOffloadModeActive() {
		return offloadModeActive;
	}

	static void resetOffloadModeActive() {
		offloadModeActive = false;
	}

	public static boolean isOkAckReceived() {
		return okAckReceived;
	}

	static void resetOkAckReceived() {
		okAckReceived = false;
	}

	/**
	 * Handles a message coming from the eG Agent during Discovery.
	 */
	static boolean handleDiscoveryMessage(final String msg, final AgentSocket socket, final String threadName) {

		// Returns true when the message was recognised. Both the text "null" and the empty string
		// are rejected. Messages with the component prefix are handled here, and anything else
		// goes through handleAgentAck with the current collector port.
		if (msg.equals("null") || msg.equals("")) {
			return false;
		}

		// handle special messages prior to discovery
		if (msg.startsWith(COMPONENT_DISCOVERED_PREFIX)) {

			// replace removes every occurrence of the prefix, not only the leading one;
			// "COMPONENT_DISCOVERD_abc" gives "abc".
			String componentGUID = msg.replace(COMPONENT_DISCOVERED_PREFIX, "");

			if (componentGUID.equals("")) {
				AgentLogger.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", msg);
				return false;
			}

			// Getting a GUID marks the agent reachable, puts the JVM in push mode with
			// data-collection pooling, and counts as the discovery acknowledgement.
			BtmConfig.setAgentReachable(true);
			setPushToAgentMode(true);
			componentDiscovered = true;
			discoveryInProgress = true;
			ackReceivedForDiscovery = true;
			setOffloadMode(PoolMode.OFFLOAD_DATA_COLLECTION);

			HashMap configs = new HashMap();
			configs.put("COMPONENT_GUID", componentGUID);

			AgentLogger.logger.warn("********************************************************************************");
			AgentLogger.logger.info("Found JVM GUID for this JVM during Discovery - {}.", componentGUID);
			AgentLogger.logger.warn("INFO:- Found JVM GUID for this JVM during Discovery - {}.", componentGUID);
			AgentLogger.logger.warn("********************************************************************************");

			// Saves the GUID under COMPONENT_GUID, on disk or in memory depending on
			// memoryOnlyConfig.
			updateConfigProps(configs);			

			// A pool still working in discovery mode is rebuilt for data collection.
			ThreadPoolManager queue = ThreadPoolManager.getInstance();
			if (queue.getMode() != PoolMode.OFFLOAD_DATA_COLLECTION) {
				queue = ThreadPoolManager.restart(true);
			}
			// Joins ACK4BTM_, the JVM GUID and New_JvmGuid_OK with the !;-;! separator. It is
			// queued after any pool restart, so it goes through the data-collection pool.
			StringBuilder jvmGuidMessage = new StringBuilder();
			jvmGuidMessage.append("ACK4BTM_").append("!;-;!");
			jvmGuidMessage.append(BtmConfig.getJvmGUID()).append("!;-;!");
			jvmGuidMessage.append(NEW_JVM_GUID_OK_MESSAGE);
			queue.submit(jvmGuidMessage.toString());
			
			// The GUID reply is followed by the container HTTP and HTTPS port list.
			addHttpPortListToQueue(queue);
			
			AgentLogger.logger.info("[COMPONENT_DISCOVERD] message [{}] added into the queue & current queue size {} ", jvmGuidMessage, queue.getQueueSize());

			
			return true;
		}

		// Any other message is checked against the acknowledgement replies, using the currently
		// configured collector port.
		boolean retVal = handleAgentAck(msg, socket, getCollectorAgentPort(), threadName);
		if (!retVal) {
			AgentLogger.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", msg);
		}
		return retVal;
	}

	/**
	 * Sends the port list as a MethodInfo carrying the JVM GUID, a NodeID of 0 and the ports from
	 * DiscoveryState. Any exception is only logged at debug level, so a failure here does not
	 * reach the caller.
	 */
	private static void addHttpPortListToQueue(final ThreadPoolManager queue) {

		try {
			MethodInfo portListInfo = new MethodInfo();
			Map msgMap = new HashMap();
			msgMap.put("JvmGUID", BtmConfig.getJvmGUID());
			msgMap.put("NodeID", Long.valueOf(0));

			msgMap.put("CONTAINER_HTTP_HTTPS_PORT_LIST", DiscoveryState.getInstance().getPorts());
			portListInfo.setProperties(msgMap);
			queue.submit(portListInfo);

			AgentLogger.logger.debug("Added the HTTP port list to queue : {} ", msgMap);
		} catch (Exception ex) {
			AgentLogger.logger.debug("Unable to add HTTP port list into queue - {}.", ex);
		}

	}

	/**
	 * Returns true for each recognised reply, and false for null, empty, the text null or unknown
	 * messages. The port is used only for the offload reply, where it becomes the collector port.
	 * A BtmRuntimeException is swallowed and reported as false.
	 */
	static boolean handleAgentAck(final String message, final AgentSocket socket, final int port, final String threadName) {
		
		try {
			if (message == null || message.equals("null") || message.equals("")) {
				return false;
			}

			// OK only sets the flag; the caller decides what follows.
			if (message.equalsIgnoreCase(OK_MESSAGE)) {
				okAckReceived = true;
				AgentLogger.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ", OK_MESSAGE, threadName);
				return true;
			} else if (message.equalsIgnoreCase(HEARTBEAT_CHECK_OK_MESSAGE)) {
				setLastActiveConnectionTime(DiscoveryUtils.currentTimeMillis());
				return true;
			} else if (message.startsWith(OFFLOAD_PONG_MESSAGE) && message.split("!;-;!")[0].equalsIgnoreCase(OFFLOAD_PONG_MESSAGE)) {
				AgentLogger.logger.debug("[ACK] Received {} from eG Agent, marking this JVM running as OFFLoad mode.", OFFLOAD_PONG_MESSAGE);

				switchToOffloadMode(socket, String.valueOf(port));

				return true;
			} else if (message.equalsIgnoreCase(UNMONITORED_HOST_MESSAGE)) {
				handleUnmonitoredHost();
				return true;
			} else if (message.equalsIgnoreCase(DISCOVERY_DETAILS_RECEIVED_MESSAGE)) {
				AgentLogger.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ", DISCOVERY_DETAILS_RECEIVED_MESSAGE, threadName);
				setAckReceivedForDiscovery(true);
				return true;
			} else if (message.equalsIgnoreCase(DISCOVERY_DETAILS_FINALIZED_MESSAGE)) {
				AgentLogger.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ", DISCOVERY_DETAILS_FINALIZED_MESSAGE, threadName);
				setDiscoveryDetailsFinalized(true);
				return true;
			}

		} catch (BtmRuntimeException ex) {
		}
		return false;
	}

	/**
	 * The suggestion list is logged on each unmonitored-host reply while warn logging is on. A new
	 * offload check thread starts only when the contact task's current mode reports completed;
	 * otherwise the method returns without starting one.
	 */
	private static void handleUnmonitoredHost() {

		if (AgentLogger.logger.isWarnEnabled()) {
			AgentLogger.logger.warn(" eG BTM Profiler able to communicate with eG Agent, eG Agent replied this message : {} ", UNMONITORED_HOST_MESSAGE);
			AgentLogger.logger.warn("----------------------------------------------------------------------------------");
			AgentLogger.logger.warn("             Suggestion(s) : Why Java BTM metrics are not reporting?              ");
			AgentLogger.logger.warn("----------------------------------------------------------------------------------");

			AgentLogger.logger.warn("  1. Verify this JVM (or) Server is monitored by eG Manager.");
			AgentLogger.logger.warn("  2. Verify Java BTM test(s) are enabled for this JVM.");
			AgentLogger.logger.warn("  3. Verify this JVM is assigned with valid GUID {} & NODE ID {} by referring config.props file.", BtmConfig.getJvmGUID(),
					getNodeId());
			AgentLogger.logger.warn("  4. Not reporting Java BTM metrics due to recent restart of eG Agent. Pls, wait until BTM Test(s) are initialized.");
			AgentLogger.logger.warn("  5. Restarting eG Agent may solve the issue.");
			AgentLogger.logger.warn("----------------------------------------------------------------------------------");
		}

		AgentContactTask contactTask = AgentContactTask.getInstance();

		if (!contactTask.getMode().isCompleted()) {
			return;
		}

		// Mode, push flag and acknowledgement flags are reset before the thread starts, so the
		// task sees them already reset.
		contactTask.setMode(CheckMode.OFFLOAD);
		setPushToAgentMode(false);
		offloadModeActive = false;
		String name = "eGInfinite OFFLoad Check";
		okAckReceived = false;

		Thread offLoadThread = new Thread(contactTask, name);
		// Daemon, so this thread does not keep the JVM alive at shutdown.
		offLoadThread.setDaemon(true);
		offLoadThread.start();

		AgentLogger.logger.warn(" {} Started, when this JVM is not monitored by eG Agent either OFFLoad or Non-OFFLoad mode", name);

	}

	/**
	 * Sets the reachability and offload flags, adopts the port and saves it with push mode on and
	 * backward compatibility off, then flags the socket. It then stops a running non-offload
	 * server, restarts the props file tracker and fetches the thread pool. A BtmRuntimeException
	 * at any step silently skips the remaining steps.
	 */
	private static void switchToOffloadMode(final AgentSocket socket, final String port) {
		
		try {			
			BtmConfig.backwardCompatibilityCheck = false;
			BtmConfig.setAgentReachable(true);
			okAckReceived = true;
			offloadModeActive = true;
			setPushToAgentMode(true);
			// A port of 1024 or below leaves the current collector port unchanged.
			parseCollectorAgentPort(port);
			
			AgentLogger.logger.info("eG Agent OFFLoad Port (new) {} is assigned for this JVM.", port);
	
			HashMap offloadConfigs = new HashMap();
			offloadConfigs.put("PUSH_TO_AGENT_MODE", "true");
			offloadConfigs.put("BACKWARD_COMPATIBILITY_CHECK", "false");
			offloadConfigs.put("AGENT_PORT", port);
	
			updateConfigProps(offloadConfigs);
							
			socket.setOffloadMode(true);
	
			// Only a server that exists and has started is stopped.
			if (null != BtmBootstrap.btmSrv && BtmBootstrap.started) {
				BtmBootstrap.stopServer();
			}
	
			AgentLogger.logger.debug("This JVM is running in OFFLoad mode, shutting down Non-Offload mode.");
	
			// A new timer and task are made each time the mode switches, after the old ones are
			// stopped; the thread is a daemon.
			PropertyFileTracker.stopTracking();
			PropertyFileTracker.timer = new Timer("eG BTM PropFilesTracker", true);
			PropertyFileTracker.trackerTask = new PropFileCheckTask();
			PropertyFileTracker.startTracking();
	
			AgentLogger.logger.debug("Initializing Java BTM ThreadPool Manager & Worker Threads for OFFLoad mode.");
			// Called only for its side effect; the returned pool is not kept.
			ThreadPoolManager.getInstance();

		}catch(BtmRuntimeException ex){			
		}
		
	}

	/**
	 * Load Collector Agent IP & Port from Props
	 */
	static void loadConfigFromProps() {
		// Each setting is read in turn. The parsers catch their own errors, but an exception
		// outside them skips every later setting.
		try {
			// Check for transmitWorkers
			parseTransmitWorkers(BtmConfig.getConfigProperty(TRANSMIT_WORKERS_KEY));

			parseEventQueueCapacity(BtmConfig.getConfigProperty(EVENT_QUEUE_CAPACITY_KEY));

			// The eG_Node_ID system property wins over NODE_ID from the config.
			String nodeIdConfigured = System.getProperty("eG_Node_ID");
			if (nodeIdConfigured == null || nodeIdConfigured.length() <= 0) {
				nodeIdConfigured = BtmConfig.getConfigProperty("NODE_ID");
			}
			
			setNodeId(nodeIdConfigured);
			
			// Check for collector Agent IP
			if (ContainerDiscovery.isContainerRunning()) {
				setCollectorAgentIp(BtmConfig.getConfigProperty("AGENT_CONTAINER_IP"));
			} else {
				setCollectorAgentIp(BtmConfig.getConfigProperty("AGENT_IP"));
			}

			// Check for collectorAgentPort
			parseCollectorAgentPort(BtmConfig.getConfigProperty("AGENT_PORT"));

			// Check for socketConnectionTimeout
			parseSocketConnectionTimeout(BtmConfig.getConfigProperty("AGENT_SOCKET_TIMEOUT"));

			// Check for ApplicationName
			String appName = System.getProperty("eG_Application_Name");
			// Lookup order is eG_Application_Name, then eG_Service_Name, then APPLICATION_NAME;
			// the first non-empty value wins.
			if (appName == null || appName.length() <= 0) {
				appName = System.getProperty("eG_Service_Name");
			}

			if (appName == null || appName.length() <= 0) {
				appName = BtmConfig.getConfigProperty("APPLICATION_NAME");
			}

			setApplicationName(appName);

			// Check for TierName
			String tName = System.getProperty("eG_Tier_Name");
			// Same lookup order for the tier: eG_Tier_Name, eG_Group_Name, then TIER_NAME.
			if (tName == null || tName.length() <= 0) {
				tName = System.getProperty("eG_Group_Name");
			}
			
			if (tName == null || tName.length() <= 0) {
				tName = BtmConfig.getConfigProperty("TIER_NAME");
			}

			setTierName(tName);

			// Check for AutoNaming
			setAutoNaming(BtmConfig.getConfigProperty("AUTO_NAMING"));

			// Check for Agent Ip Discovery
			parseAgentIpDiscovery(BtmConfig.getConfigProperty("DISCOVER_AGNET_IP"));

			// check for DiskWrite
			parseDiskWrite(BtmConfig.getConfigProperty("WRITE_CONFIG_IN_DISK"));

			parseContainerStartupDiscovery(BtmConfig.getConfigProperty("DISCOVER_CONTAINER_ON_STARTUP"));

			// Both wait times are read in minutes and turned into milliseconds by their parsers.
			parseDiscoveryMaxWaitTime(BtmConfig.getConfigProperty("DISCOVERY_MAX_WAIT_TIME"));

			parseMbeanObjectMaxWaitTime(BtmConfig.getConfigProperty("MBEAN_OBJECT_MAX_WAIT_TIME"));

			parseHeartBeatInterval(BtmConfig.getConfigProperty("HEARTBEAT_INTERVAL_TIME"));

			parseLogFileCleanUp(BtmConfig.getConfigProperty(LOG_FILE_CLEAN_UP_KEY));
			
			parseLogFilePermission(BtmConfig.getConfigProperty(GRANT_LOG_HOME_FILE_ACCESS_KEY));
			
			// Only positive integers replace the default of 20. Zero and negative values are
			// ignored, and non-numeric text is ignored with a warning.
			String percentage = BtmConfig.getConfigProperty(DATA_COLLECTING_TIME_PERCENTAGE_KEY);
			if(percentage!=null && percentage.trim().length()>0){
				try{
					int percentageVal = Integer.parseInt(percentage);
					if(percentageVal > 0){
						setDataCollectingTimePercentage(percentageVal);
					}
				}catch(Exception e){
					AgentLogger.logger.warn("Exception occurred while converting the value : {} for the property {} ",percentage,DATA_COLLECTING_TIME_PERCENTAGE_KEY);
				}
			}
			
			
		} catch (Exception ex) {
			AgentLogger.logger.warn(" Unable to update offload configs from props file {}", ex);
		}

	}

	/**
	 * Does nothing for an empty map. Both the memory path and the file path hold propertyLock, so
	 * updates from different threads run one at a time.
	 */
	static void updateConfigProps(final HashMap updatedConfigurations) {
		if (updatedConfigurations.size() == 0) {
			return;
		}

		// With memoryOnlyConfig, only the in-memory copy changes; otherwise the config file
		// is written, and nothing happens if that file is absent.
		if (memoryOnlyConfig) {
			AgentLogger.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ", "config.props", updatedConfigurations);
			synchronized (propertyLock) {
				BtmConfig.updateMemoryCopy(updatedConfigurations,true);
			}
		} else {
			
			if(!BtmConfig.isPropsFileAvailable(BtmConfig.configPropsFile)){	
				return;
			}					
			
			synchronized (propertyLock) {
				BtmConfig.writePropsFile(BtmConfig.configPropsFile, updatedConfigurations, "Please, Don't edit below config for the component", false);
			}
		}
		
	}
	
	/**
	 * Same choice as updateConfigProps. In memory, the entries become Properties for
	 * CustomPointCutRegistry. On disk, they go to custom.props when that file exists, and only the
	 * file write is done under propertyLock.
	 */
	static void updateCustomProps(final HashMap updatedCustomProps) {
		if (updatedCustomProps.size() == 0) {
			return;
		}

		if (memoryOnlyConfig) {
			AgentLogger.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ", "custom.props", updatedCustomProps);
			Properties customProps = new Properties();
			customProps.putAll(updatedCustomProps);
			CustomPointCutRegistry.getInstance().updateProperties(customProps);
			
		} else {

			if(!BtmConfig.isPropsFileAvailable(BtmConfig.customPropsFile)){	
				return;
			}
			
			synchronized (propertyLock) {
				BtmConfig.writePropsFile(BtmConfig.customPropsFile, updatedCustomProps, null, true);
			}
		}
		
	}

	/**
	 * A null or empty id keeps the current value, which is NONE at start.
	 */
	static void setNodeId(final String id) {		
		if (id != null && id.length() != 0) {
			nodeId = id;
			AgentLogger.logger.info("This JVM is assigned with Node ID: {}", nodeId);
		} else {
			AgentLogger.logger.warn("Invalid Node ID for this JVM - {}", id);
		}		
	}

	public static String getNodeId() {
		return nodeId;
	}

	static boolean isMemoryOnlyConfig() {
		return memoryOnlyConfig;
	}

	/**
	 * Same yes/true and no/false rule as setAutoNaming; other text leaves agentIpDiscovery
	 * unchanged.
	 */
	static void parseAgentIpDiscovery(final String agentIpValue) {
		
		try {
			if (agentIpValue != null && agentIpValue.length() > 0) {
				if (agentIpValue.equalsIgnoreCase("yes") || agentIpValue.equalsIgnoreCase("true")) {
					agentIpDiscovery = true;
				} else if (agentIpValue.equalsIgnoreCase("no") || agentIpValue.equalsIgnoreCase("false")) {
					agentIpDiscovery = false;
				}
				AgentLogger.logger.debug("Agent Ip Discovery value is set as : {}", agentIpDiscovery);
			} else {
				AgentLogger.logger.debug("Agent Ip Discovery value is not valid {} ", agentIpValue);
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("Agent Ip Discovery value {}  is not Valid {} ", agentIpValue, ex);
		}

	}

	static boolean isAgentIpDiscovery() {
		return agentIpDiscovery;
	}

	/**
	 * The sense is inverted: yes or true turns memory-only mode off so changes reach disk, and no
	 * or false turns it on.
	 */
	static void parseDiskWrite(final String diskWriteValue) {
		
		try {
			if (diskWriteValue != null && diskWriteValue.length() > 0) {
				if (diskWriteValue.equalsIgnoreCase("yes") || diskWriteValue.equalsIgnoreCase("true")) {
					memoryOnlyConfig = false;
				} else if (diskWriteValue.equalsIgnoreCase("no") || diskWriteValue.equalsIgnoreCase("false")) {
					memoryOnlyConfig = true;
				}
				AgentLogger.logger.debug("DiskWrite value is set as : {}", memoryOnlyConfig);
			} else {
				AgentLogger.logger.debug("DiskWrite value is not valid {} ", diskWriteValue);
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("DiskWrite value {}  is not Valid {} ", diskWriteValue, ex);
		}

	}

	/**
	 * Same yes/no rule; the flag starts as false.
	 */
	static void parseContainerStartupDiscovery(final String discoveryValue) {
		try {
			if (discoveryValue != null && discoveryValue.length() > 0) {
				if (discoveryValue.equalsIgnoreCase("yes") || discoveryValue.equalsIgnoreCase("true")) {
					containerStartupDiscovery = true;
				} else if (discoveryValue.equalsIgnoreCase("no") || discoveryValue.equalsIgnoreCase("false")) {
					containerStartupDiscovery = false;
				}
				AgentLogger.logger.debug("Container Startup Discovery value is set as : {}", containerStartupDiscovery);
			} else {
				AgentLogger.logger.debug("Container Startup Discovery value is not valid {} ", discoveryValue);
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("Container Discovery value {}  is not Valid {} ", discoveryValue, ex);
		}

	}

	public static boolean isContainerStartupDiscovery() {
		return containerStartupDiscovery;
	}

	/**
	 * The value is in minutes: "3" gives 180000 ms. Zero or negative values are ignored and keep
	 * the current time, and non-numeric text puts back 180000.
	 */
	private static void parseMbeanObjectMaxWaitTime(final String mbeanObjectValue) {
		// Check for mbeanObjectMaxWaitTime
		if (mbeanObjectValue != null && mbeanObjectValue.length() > 0) {
			try {
				int time = Integer.parseInt(mbeanObjectValue);
				if (time > 0) {
					mbeanObjectMaxWaitTime = time * 60 * 1000;
					AgentLogger.logger.debug("discoveryMaxWaitTime : {} ", discoveryMaxWaitTime);
				}

			} catch (Exception ex) {
				mbeanObjectMaxWaitTime = 180000;
				AgentLogger.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ", mbeanObjectValue, discoveryMaxWaitTime);
			}
		}
	}

	public static long getMbeanObjectMaxWaitTime() {
		return mbeanObjectMaxWaitTime;
	}

	/**
	 * The value is in minutes: "15" gives 900000 ms. Non-positive values are logged and ignored,
	 * and non-numeric text puts back 900000.
	 */
	private static void parseDiscoveryMaxWaitTime(final String waitTimeValue) {
		// Check for discoveryMaxWaitTime
		if (waitTimeValue != null && waitTimeValue.length() > 0) {
			try {
				int time = Integer.parseInt(waitTimeValue);
				if (time > 0) {
					discoveryMaxWaitTime = time * 60 * 1000;
					AgentLogger.logger.debug("discoveryMaxWaitTime : {} ", discoveryMaxWaitTime);
				} else {
					AgentLogger.logger.debug("discoveryMaxWaitTime is not valid :{} ", time);
				}
			} catch (Exception ex) {
				discoveryMaxWaitTime = 900000;
				AgentLogger.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ", waitTimeValue, discoveryMaxWaitTime);
			}
		}
	}

	public static long getDiscoveryMaxWaitTime() {
		return discoveryMaxWaitTime;
	}

	/**
	 * Builds the folder name once, and later calls return the cache while it is non-empty. Unless
	 * a default log home is requested, the default subdirectory gets a suffix: the container ID
	 * inside a container, an address from a bracketed node ID in data-collection offload mode, or
	 * else eGBTM_ with the process ID, time and a random sequence. Any exception is printed, and
	 * the name built so far is still cached.
	 */
	public static String getLogSubfolder() {
				
		// return cache if present
		if (logSubfolderCached && logSubfolderName.length() > 0) {
			return logSubfolderName;
		}

		//log fail safe
		String logSubFolder = LogConstants.DEFAULT_LOG_SUBDIRECTORY;

		try {

			// use default folder if requested
			if (isDefaultLogHomeSet()) {
				logSubfolderCached = true;
				logSubfolderName = logSubFolder;
				return logSubFolder;
			}

			boolean isContainer = ContainerDiscovery.isContainerRunning();

			// Time and random sequence are computed up front and make the process-ID folder name
			// differ from run to run.
			String currentTime = "_" + System.currentTimeMillis();
			String randomSeq = "_" + RandomSequence.next();

			String eGBTM = "eGBTM_";

			if (isContainer) {

				String containerId = ContainerDiscovery.getContainerId();
				// Falls back to the ID in the container details map when the direct lookup gives
				// nothing usable.
				if (containerId == null || containerId.equalsIgnoreCase("none") || containerId.length() <= 0) {
					containerId = (String) ContainerDiscovery.getContainerDetails().get("CONTAINER_ID");
				}

				if (containerId != null && !containerId.equalsIgnoreCase("none") && containerId.length() > 0) {
					logSubFolder = logSubFolder + containerId + File.separatorChar;
				} else {

					// Reruns full container discovery before checking the ID again; if there is
					// still none, the process-ID folder is used.
					ContainerDiscovery.runDiscoveryWithRetries(DiscoveryTask.DISCOVER_FULL_CONTAINER_DETAILS, 10);

					containerId = ContainerDiscovery.getContainerId();
					if (containerId != null && !containerId.equalsIgnoreCase("none") && containerId.length() > 0) {
						logSubFolder = logSubFolder + containerId + File.separatorChar;
					} else {

						String pID = ContainerDiscovery.getProcessId();
						if (pID != null && pID.length() > 0) {
							logSubFolder = logSubFolder + eGBTM + pID + currentTime + randomSeq + File.separatorChar;
						}
					}
				}

			} else {
				
				String nodeIdProperty = System.getProperty("eG_Node_ID");
				// The field is checked before the system property, and only in data-collection
				// offload mode. The brackets are stripped and colons become underscores, so
				// "[a:b]" gives the folder a_b.
				if (BtmConfig2.nodeId != null && BtmConfig2.nodeId.length() > 0 && BtmConfig2.nodeId.startsWith("[") && isOffloadDataCollection()) {
					String agentIP = BtmConfig2.nodeId.substring(1, BtmConfig2.nodeId.length() - 1);					
					String agentIPWithUnderscore = agentIP.replace(":", "_");						
					logSubFolder = logSubFolder + agentIPWithUnderscore + File.separatorChar;					
				} else if (nodeIdProperty != null && nodeIdProperty.length() > 0 && nodeIdProperty.startsWith("[") && isOffloadDataCollection()) {
					String agentIP = nodeIdProperty.substring(1, nodeIdProperty.length() - 1);					
					String agentIPWithUnderscore = agentIP.replace(":", "_");
					logSubFolder = logSubFolder + agentIPWithUnderscore + File.separatorChar;					
				} else {					
					// Without a process ID, the default subdirectory is used unchanged.
					String pID = ContainerDiscovery.getProcessId();
					if (pID != null && pID.length() > 0) {
						logSubFolder = logSubFolder + eGBTM + pID + currentTime + randomSeq + File.separatorChar;
					}					
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ContainerDiscovery.printLog("INFO", "eG BTM Log Subfolder Name :" + logSubFolder);

		logSubfolderName = logSubFolder;
		logSubfolderCached = true;

		return logSubFolder;
	}

	/**
	 * With force set, container discovery runs again first, but a name already cached is still
	 * what is returned.
	 */
	static String getLogSubfolderForced(final boolean force) {
		if (force) {
			ContainerDiscovery.runDiscoveryWithRetries(DiscoveryTask.DISCOVER_FULL_CONTAINER_DETAILS, 10);
		}

		return getLogSubfolder();

	}

	/**
	 * Reads the EG_LOG_HOME system property, which is null when it is not set.
	 */
	public static String getLogHome() {
		
		try {
			return System.getProperty("EG_LOG_HOME");
		}catch(BtmRuntimeException ex){
			return null;
		}

	}

	/**
	 * These path helpers join strings directly, so no separator is added between the log home and
	 * the subfolder.
	 */
	public static String getLogHomeWithSubfolder() {
		try {
			return getLogHome() + getLogSubfolder();
		}catch(BtmRuntimeException ex){
			return null;
		}
	}
	
	public static String getBtmLogFilePath() {
		try {
			return getLogHome() + getLogSubfolder() + "BTMLog.log";
		}catch(BtmRuntimeException ex){
			return null;
		}
	}

	public static String getLogHomeWithDefaultSubfolder() {
		try {
			return getLogHome() + LogConstants.DEFAULT_LOG_SUBDIRECTORY;
		}catch(BtmRuntimeException ex){
			return null;
		}
	}

	/**
	 * True when eg.default.log.home holds any non-empty text; getLogSubfolder then uses the
	 * default subdirectory alone.
	 */
	private static boolean isDefaultLogHomeSet() {
		
		try{
		String eg_default_log_home = System.getProperty("eg.default.log.home");

		if (eg_default_log_home == null || eg_default_log_home.length() <= 0) {
			return false;
		}

		return true;
		}catch(BtmRuntimeException ex){
			return false;
		}

	}

	/**
	 * While locked, setCollectorAgentIp ignores new values.
	 */
	static void setCollectorIpLocked(final boolean isLocked) {
		collectorIpLocked = isLocked;
	}

	static boolean isAckReceivedForDiscovery() {
		return ackReceivedForDiscovery;
	}

	static void setAckReceivedForDiscovery(final boolean ack) {
		ackReceivedForDiscovery = ack;
	}

	static boolean isDiscoveryDetailsFinalized() {
		return discoveryDetailsFinalized;
	}

	static void setDiscoveryDetailsFinalized(final boolean finalize) {
		discoveryDetailsFinalized = finalize;
	}

	static boolean isDiscoveryDetailsNotFinalized() {
		return (!isDiscoveryDetailsFinalized());
	}

	/**
	 * This method is used to reset all the ACK flags to false.
	 */
	static void resetAckFlags() {

		// Clearing both flags makes the next round wait for fresh DISCOVERY_DETAILS_RECEIVED and
		// DISCOVERY_DETAILS_FINALIZED replies.
		try {
			setDiscoveryDetailsFinalized(false);
			setAckReceivedForDiscovery(false);

			AgentLogger.logger.debug("Discovery Data Fail-Safe [Data resend]:- Resetting ACK flags, isDiscoveryDetailsFinalized: {}, isAckReceivedForDiscovery: {}",
					discoveryDetailsFinalized, ackReceivedForDiscovery);
		} catch (BtmRuntimeException ex) {
		}
	}
	
	/**
	 * Sets the IP without the lock check and without refreshing the configured flag.
	 */
	static void setCollectorAgentIpDirect(final String agentip) {		
		collectorAgentIp = agentip;
	}
	
	/**
	 * Writes one key through updateConfigProps, so the empty-map, memory-only and missing-file
	 * rules there apply.
	 */
	static void addConfigEntry(final String key, final String value) {
		
		try {
			HashMap map = new HashMap();
			map.put(key, value);
			updateConfigProps(map);
		}
		catch(BtmRuntimeException ex) {
		}
	}
	
	/**
	 * Set only from DATA_COLLECTING_TIME_PERCENTAGE in loadConfigFromProps; otherwise it stays 20.
	 */
	public static int getDataCollectingTimePercentage(){
		return dataCollectingTimePercentage;
	}
	
	private static void setDataCollectingTimePercentage(final int percentage){
		dataCollectingTimePercentage = percentage;
	}
	
}
