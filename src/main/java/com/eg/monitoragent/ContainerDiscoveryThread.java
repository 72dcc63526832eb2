/*
 * Runs one agent startup chore on its own daemon thread, chosen by the DiscoveryTask given to the
 * constructor, which also starts the thread. Three modes are one-shot jobs: submitting stored
 * startup details, granting access to the log folder and deleting log files. Other modes first
 * detect whether the agent runs in a container, which is done again by later threads until one
 * completes it, then store the container host IP or gather container and pod attributes into
 * ContainerDiscovery's shared maps. Callers poll isFinished and isSucceeded while run updates them
 * from this thread.
 */
package com.eg.monitoragent;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public class ContainerDiscoveryThread extends Thread {

	/**
	 * Volatile because run writes these flags while other threads read them.
	 */
	private volatile boolean finished = false;
	private volatile boolean succeeded = false;
	/**
	 * Static and shared by every instance; it turns true only after the probes return, so a probe
	 * that throws makes the next thread probe again.
	 */
	private static boolean dockerCheckDone = false;
	private DiscoveryTask mode = DiscoveryTask.NONE;
	private final static String LOG_PREFIX = "[CONTAINER DISCOVERY HELPER] ";

	/**
	 * mode must be assigned before start(), because run reads it on the new thread and could
	 * otherwise see NONE.
	 */
	public ContainerDiscoveryThread(final DiscoveryTask mode) {
		final String name = "eG_BTM_" + mode;
		setName(name);
		setDaemon(true);
		this.mode = mode;
		start();
		AgentLogger.logger.info("{} Thread - {} initiated", LOG_PREFIX, name);
	}

	final boolean isFinished() {
		return finished;
	}
	
	public boolean isSucceeded() {
		return succeeded;
	}
	
	/**
	 * Does nothing unless offload discovery is on; then it waits 30 s, refreshes class-name
	 * details and submits the startup details, wrapped under STARTUP_DISCOVERY_DETAILS, only when
	 * they contain a DISCOVERED key. Failures are logged, and run still reports success.
	 */
	private final void submitStartupDiscovery() {
		if (BtmConfig2.isOffloadDiscovery()) {
			try {
				Thread.sleep(30 * 1000);
				ContainerDiscovery.updateClassNameDiscoveryDetails();
				final Hashtable<String, String> startupDetails = ContainerDiscovery.getStartupDetails();
				if (startupDetails != null && startupDetails.containsKey("DISCOVERED")) {
					final HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("STARTUP_DISCOVERY_DETAILS", startupDetails);
					ThreadPoolManager.getInstance().submit(data);
					AgentLogger.logger.info("{} Discovered details are submitted on the startup successfully !!!", LOG_PREFIX);
				} else {
					AgentLogger.logger.warn("{} Due to absence of discovered details, skipping startup discovery submission !!!", LOG_PREFIX);
				}
			} catch (Exception e) {
				AgentLogger.logger.warn("{} Exception during startup discovery submission due to {} ", LOG_PREFIX, e);
			}
		}
	}
	
	/**
	 * A null or empty IP, or a DockerLookupException, leaves the config untouched.
	 */
	private final void storeDockerHostIp() {
		try {
			final String hostIp = ContainerDiscovery.getDockerHostIp();
			AgentLogger.logger.info("{} Found DOCKER Host IP Address {}", LOG_PREFIX, hostIp);
			if (hostIp != null && hostIp.length() > 0) {
				BtmConfig2.addConfigEntry("AGENT_CONTAINER_IP", hostIp);
				AgentLogger.logger.info("{} DOCKER Host IP Address Stored into config.props", LOG_PREFIX);
			}
		} catch (DockerLookupException ignored) { }
	}

	@Override
	public void run() {
		// The three chore modes return without container detection and set succeeded whatever the
		// chore did.
		if (mode == DiscoveryTask.SUBMIT_DISCOVERD_CONTAINER_DETAILS) {
			submitStartupDiscovery();
			succeeded = true;
			this.finished = true;
			return;
		}
		
		if (mode == DiscoveryTask.GRANT_BTM_LOGS_FILE_ACCESS) {
			grantLogFileAccess();
			succeeded = true;
			this.finished = true;
			return;
		}
		
		if (mode == DiscoveryTask.DELETE_BTM_LOG_FILES) {
			LogCleaner.deleteLogFiles();
			succeeded = true;
			this.finished = true;
			return;
		}
		
		try {
			// Docker is probed first, CRI-O only when no container was detected.
			if(!dockerCheckDone) {
				ContainerDiscovery.isRunningInDocker();
				if (!ContainerDiscovery.isContainerRunning()) {
					ContainerDiscovery.isRunningInCrio();
				}
				dockerCheckDone = true;
			}
			AgentLogger.logger.debug("{} DOCKER Container Check Done? {}", LOG_PREFIX, dockerCheckDone);
			final boolean isDocker = ContainerDiscovery.isContainerRunning();
			AgentLogger.logger.info("{} eG BTM Running on DOCKER Container? {}", LOG_PREFIX, isDocker);
			AgentLogger.logger.debug("{} Docker Container - {}, Crio Container - {}, K8POD - {} ", LOG_PREFIX, isDocker, ContainerDiscovery.isRunningInCrio(), ContainerDiscovery.isKubernetesEnv());
			if (isDocker) {
				// In a container, modes other than these two stop after detection.
				if (mode == DiscoveryTask.DISCOVER_CONTAINER_HOST_IP) {
					storeDockerHostIp();
				} else if (mode == DiscoveryTask.DISCOVER_FULL_CONTAINER_DETAILS) {
					// The kubepods slice check comes first; the Kubernetes environment check is
					// only the fallback.
					boolean isPod = ContainerDiscovery.isRunningInKubepodsSlice();
					if (!isPod) {
						isPod = ContainerDiscovery.isKubernetesEnv();
					}
					ContainerDiscovery.printLog("INFO", LOG_PREFIX + " Is this DOCKER Container? " + isDocker + " & Is this POD? " + isPod);
					AgentLogger.logger.info("{} Is eG BTM Running on DOCKER Container inside of POD? {}", LOG_PREFIX, isPod);
					String containerID = "NONE";
					String podName = "NONE";
					String podNamespace = "NONE";
					if (isPod) {
						containerID = ContainerDiscovery.getContainerId();
						if (containerID != null && containerID.length() > 0) {
							containerID = containerID.trim();
							// IDs of 64 or more characters are cut to their first 12, so a
							// 64-character ID keeps characters 0 to 11; shorter IDs stay whole
							// after trimming.
							if(containerID.length() >= 64) {
								containerID = containerID.trim().substring(0, 12);
							}
						}
						podName = ContainerDiscovery.readHostname();
						if (podName != null && podName.length() > 0) {
							podName = podName.trim();
						}
						podNamespace = ContainerDiscovery.readKubernetesNamespace();
						if (podNamespace != null && podNamespace.length() > 0) {
							podNamespace = podNamespace.trim();
						}
					} else {
						// Outside a pod the hostname serves as the container ID, with the same
						// 64-to-12 rule, and the pod fields stay NONE.
						containerID = ContainerDiscovery.readHostname();
						if (containerID != null && containerID.length() > 0) {
							containerID = containerID.trim();
							if(containerID.length() >= 64) {
								containerID = containerID.trim().substring(0, 12);
							}
						}
						
					}
					ContainerDiscovery.setContainerIp(containerID);
					final String containerIp = ContainerDiscovery.getDockerContainerIp();
					// Hashtable rejects null values, so a null container ID, IP, pod name or
					// namespace makes put throw, which lands in the generic catch and marks the
					// run as failed.
					final Hashtable<String, String> attributes = new Hashtable<String, String>();
					attributes.put("IS_CONTAINER", "true");
					attributes.put("IS_KUBERNETES", isPod ? "true" : "false");
					attributes.put("CONTAINER_ID", containerID);
					attributes.put("CONTAINER_NAME", containerID);
					attributes.put("CONTAINER_IP", containerIp);
					attributes.put("POD_NAME", podName);
					attributes.put("POD_NAME_SPACE", podNamespace);
					attributes.put("POD_IP", containerIp);
					// The same attributes go into both maps; submitStartupDiscovery later sends
					// the startup map in the SUBMIT_DISCOVERD_CONTAINER_DETAILS mode.
					ContainerDiscovery.getContainerDetails().putAll(attributes);
					ContainerDiscovery.getStartupDetails().putAll(attributes);
					if (AgentLogger.logger.isInfoEnabled()) {
						AgentLogger.logger.info("{} DOCKER ID                  : {}", LOG_PREFIX, containerID);
						AgentLogger.logger.info("{} DOCKER CONTAINER_IP        : {}", LOG_PREFIX, containerIp);
						AgentLogger.logger.info("{} DOCKER POD NAME            : {}", LOG_PREFIX, podName);
						AgentLogger.logger.info("{} DOCKER POD NAMESPACE      : {}", LOG_PREFIX, podNamespace);
						AgentLogger.logger.info("{} DOCKER Discovery Details   : {}", LOG_PREFIX, ContainerDiscovery.getContainerDetails());
						ContainerDiscovery.printLog("INFO", "DOCKER ID             : " + containerID);
						ContainerDiscovery.printLog("INFO", "DOCKER CONTAINER_IP   : " + containerIp);
						ContainerDiscovery.printLog("INFO", "DOCKER POD NAME       : " + podName);
						ContainerDiscovery.printLog("INFO", "DOCKER POD NAMESPACE  : " + podNamespace);
						ContainerDiscovery.printLog("INFO", "On Memory Docker ID   : " + ContainerDiscovery.getContainerName());
					}
				}
			} else {
				// Outside a container only this marker is recorded, and only in the startup
				// details.
				ContainerDiscovery.putStartupDetail("IS_STANDALONE", "true");
			}
			// The flags are set before the short sleep, so an interrupt during it keeps the
			// success result.
			this.succeeded = true;
			this.finished = true;
			sleep(5);
		} catch (InterruptedException ignored) {
			this.finished = true;
		}catch (Exception e) {
			AgentLogger.logger.warn("DOCKER Discovery Failure due to ", e);
			this.finished = true;
			this.succeeded = false;
		}
	}
	
	/**
	 * Grants permissions only when the log folder exists; errors are logged, and run reports
	 * success either way.
	 */
	private final void grantLogFileAccess() {
		try {
			final String logHome = BtmConfig2.getLogHomeWithDefaultSubfolder();
			AgentLogger.logger.info("{} Granting permission for cleaning BTM log files to eG Users/Groups {} ", LOG_PREFIX, logHome);
			final File logFolder = new File(logHome);
			if (logFolder.exists()) {
				ContainerDiscovery.grantFullPermission(logHome);
			} else {
				AgentLogger.logger.debug("{} {} Does not exist, Skipping file permission granting process.", LOG_PREFIX, logHome);
			}
		} catch (Exception e) {
			AgentLogger.logger.warn("{} Exception during Granting permission for cleaning BTM log files ", LOG_PREFIX, e);
		}
	}
}
