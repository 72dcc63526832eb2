/*
 * Accepts collector connections on the BTM_Port setting and gives each socket to its own daemon
 * AgentRequestHandler thread, passing whether a designated collector address is set. shutdown
 * clears the running flag and closes the server socket, which ends the blocking accept.
 */
package com.eg.monitoragent;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Pull mode: listens on BTM_Port (btmOther.props); each connection of the collector is served by
 * an AgentRequestHandler on its own thread.
 */
public class BtmServer extends Thread {

	private volatile ServerSocket serverSocket;
	private volatile boolean running = true;

	public void run() {
		String port = BtmConfig.getConfigProperty("BTM_Port");
		try {
			// A missing or non-numeric BTM_Port throws here, and the thread ends through the
			// catch.
			serverSocket = new ServerSocket(Integer.parseInt(port.trim()));
			Log.logger.info("BTM server listening on port {}", port);
			while (running) {
				Socket socket = serverSocket.accept();
				Thread handler = new Thread(new AgentRequestHandler(TestDataService.getDesignatedAddress() != null, socket),
						"BTM_RequestHandler");
				handler.setDaemon(true);
				handler.start();
			}
		} catch (Exception e) {
			// After shutdown, the accept failure caused by closing the socket is expected, so it
			// is not logged.
			if (running) {
				Log.logger.error("BTM server on port {} stopped {}", port, e);
			}
		} finally {
			shutdown();
		}
	}

	public void shutdown() {
		running = false;
		ServerSocket s = serverSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.logger.debug("Closing the BTM server socket {}", e.getMessage());
			}
		}
	}
}
