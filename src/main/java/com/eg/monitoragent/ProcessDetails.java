package com.eg.monitoragent;

/**
 * What ContainerDiscovery learns about this process. Pid and hostname start as "" because they go
 * into Hashtables while ContainerDiscovery is being initialised.
 */
final class ProcessDetails {

	/**
	 * Volatile, so a value set on one thread is seen by the others without locking.
	 */
	private volatile String pid = "";
	private volatile String hostname = "";
	/**
	 * NONE until a container id is set.
	 */
	private volatile String containerName = "NONE";
	private volatile boolean dockerRunning;
	private volatile boolean crioRunning;
	private volatile boolean kubepodsSliceRunning;

	String getPid() {
		return pid;
	}

	void setPid(final String pid) {
		this.pid = pid;
	}

	String getHostname() {
		return hostname;
	}

	void setHostname(final String hostname) {
		this.hostname = hostname;
	}

	void setDockerRunning(final boolean dockerRunning) {
		this.dockerRunning = dockerRunning;
	}

	void setCrioRunning(final boolean crioRunning) {
		this.crioRunning = crioRunning;
	}

	void setKubepodsSliceRunning(final boolean kubepodsSliceRunning) {
		this.kubepodsSliceRunning = kubepodsSliceRunning;
	}

	boolean isContainerRunning() {
		// A kubepods slice alone does not count here; see isKubernetesEnv.
		return dockerRunning || crioRunning;
	}

	/** The kubepods cgroup, or the variable that Kubernetes sets in every pod. */
	boolean isKubernetesEnv() {
		return kubepodsSliceRunning || System.getenv("KUBERNETES_SERVICE_HOST") != null;
	}

	/**
	 * The container id (the hostname outside a pod): ContainerDiscoveryThread hands it over
	 * through ContainerDiscovery.setContainerIp.
	 */
	String getContainerName() {
		return containerName;
	}

	void setContainerIp(final String containerId) {
		this.containerName = containerId;
	}
}
