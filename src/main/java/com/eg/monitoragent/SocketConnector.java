package com.eg.monitoragent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;

/**
 * Opens connections and object streams to the collector at AGENT_IP.
 */
final class SocketConnector {

	/**
	 * @param probe true when many ports are tried in turn, so a refused port is no warning
	 * @return the socket; not connected (isAvailable() false) when the connection failed
	 */
	AgentSocket connect(boolean probe, int port) {
		// A failed connect still returns this object, closed, never null.
		AgentSocket socket = new AgentSocket();
		String ip = BtmConfig2.getCollectorAgentIp();
		try {
			socket.connect(new InetSocketAddress(ip, port), BtmConfig2.getSocketConnectionTimeout());
		} catch (IOException e) {
			if (probe) {
				Log.logger.debug("Collector not listening at {}:{} - {}", ip, port, e.getMessage());
			} else {
				Log.logger.warn("Unable to connect collector at {}:{} - {}", ip, port, e.getMessage());
			}
			// Closing here means callers cannot retry on this socket; they need a new connect().
			close(socket);
		}
		return socket;
	}

	ObjectOutputStream getOutputStream(AgentSocket socket, String threadName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			// Sends the stream header at once. The peer's ObjectInputStream constructor blocks
			// until it reads the header, so without this flush both sides can wait on each other.
			out.flush();
			return out;
		} catch (IOException e) {
			Log.logger.warn("{} Unable to open the output stream to collector - {}", threadName, e.getMessage());
			close(socket);
			return null;
		}
	}

	/**
	 * @param timed true to bound every read (the stream header included) by AGENT_SOCKET_TIMEOUT
	 */
	ObjectInputStream getInputStream(AgentSocket socket, boolean timed, String threadName) {
		try {
			if (timed) {
				// Set before the stream is built, because building it reads the header. The
				// timeout stays on the socket for every later read too.
				socket.setSoTimeout(BtmConfig2.getSocketConnectionTimeout());
			}
			return new CollectorInputStream(socket.getInputStream());
		} catch (IOException e) {
			Log.logger.warn("{} Unable to open the input stream from collector - {}", threadName, e.getMessage());
			// On failure the socket is closed and null returned. Callers must drop the socket, not
			// reuse it.
			close(socket);
			return null;
		}
	}

	private static void close(AgentSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.logger.debug("Unable to close collector socket - {}", e.getMessage());
		}
	}
}
