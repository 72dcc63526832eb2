package com.eg.monitoragent;

import java.net.Socket;

/**
 * A connection to the collector. A probe connection that got the
 * offload reply is marked as the offload one.
 */
final class AgentSocket extends Socket {

	private volatile boolean offloadMode = false;

	boolean isAvailable() {
		// False after a failed connect or once closed; the probe is only sent on an available
		// socket.
		return isConnected() && !isClosed();
	}

	void setOffloadMode(boolean offloadMode) {
		this.offloadMode = offloadMode;
	}

	boolean isOffloadMode() {
		return offloadMode;
	}
}
