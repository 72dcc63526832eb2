/*
 * Drains a shared BoundedQueue and pushes each item to a collector agent over a socket. Each item
 * is framed as an int byte count followed by its serialized bytes, and the agent's reply is then
 * read through readAck. run either handles method data, JVM metrics and string messages or, when
 * BtmConfig2.isOffloadDiscovery() is set, hands the thread to runDiscoveryWorker, which sends
 * container discovery maps instead. Both loops reconnect after a failed send and, while the static
 * retryPending flag is set, first trigger agent port discovery through startPortFinder. Replies
 * may carry configuration, which readAck applies and answers by queueing an ACK4BTM_ string for a
 * later send.
 */
package com.eg.monitoragent;

import com.eg.jvmmonitor.JVMMetricData;
import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs as one worker thread per instance; setRunning(false) stops it, since the inner send loop
 * checks the flag before each poll and the outer loop at the end of each pass.
 */
public final class OffloadWorker implements Runnable {

	/**
	 * Shared with the producers; an item taken by poll is gone from the queue, so failed sends are
	 * put back with add.
	 */
	private BoundedQueue<Object> queue;
	/**
	 * Holds the method data in flight from sendMethodInfo until an ack arrives, so the
	 * SocketException handler in run can re-queue it.
	 */
	private MethodInfo lastMethodInfo = null;
	/**
	 * Holds the string in flight from sendString until it is acked, for the same re-queueing.
	 */
	private String lastHeartBeat = null;
	private static final String JVM_GUID_KEY = "JvmGUID";
	private static final String NODE_ID_KEY = "NodeID";
	/**
	 * Static and so shared by every OffloadWorker instance: set after a failed connect or send,
	 * cleared by a successful connect or by retryPortDiscovery; while it is set each worker runs
	 * port discovery before connecting.
	 */
	private static boolean retryPending = false;
	/**
	 * Volatile so a call to setRunning from another thread is seen by the loops in run and
	 * runDiscoveryWorker.
	 */
	private volatile boolean running = true;

	private static final String OFFLOAD_CONFIG_OK_MSG = "OFFLOAD_CONFIG_OK";
	private static final String OFFLOAD_CPC_CONFIG_OK_MSG = "OFFLOAD_CPC_CONFIG_OK";

	/**
	 * Used in two ways: SEND_PAUSE_MS / 1000 gives the 1 ms pause between sends, and the full
	 * value gives the 1 s pause after a connection is closed.
	 */
	private static final long SEND_PAUSE_MS = 1000;
	/**
	 * Idle period between checks while push-to-agent mode is off.
	 */
	private static final long IDLE_WAIT_MS = 60000;
	/**
	 * Used after starting port discovery, after each discovery send built from method data, on an
	 * empty discovery queue, and after an acked discovery send in OFFLOAD mode.
	 */
	private static final long DISCOVERY_WAIT_MS = 30000;
	private static final long SHORT_WAIT_MS = 10;
	private static final long RETRY_WAIT_MS = 100;

	/**
	 * Maps an entity name to the token added to the ACK4BTM_ reply once its properties are
	 * applied; entities absent from these maps add no token.
	 */
	private static final HashMap<String, String> PROPS_OK_MESSAGES = new HashMap<String, String>(2);
	private static final HashMap<String, String> THRESHOLD_OK_MESSAGES = new HashMap<String, String>(2);
	/**
	 * Static so only one worker at a time can start the port finder; startPortFinder uses tryLock,
	 * so other callers skip instead of waiting.
	 */
	private static final ReentrantLock configLock;

	/**
	 * Start of the discovery max-wait period checked in runDiscoveryWorker.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Set when the worker is built and after every discovery write; checkDiscoveryAge compares the
	 * elapsed time with DISCOVERY_RESEND_MS (900000 ms, 15 minutes).
	 */
	private long lastDiscoverySent = System.currentTimeMillis();
	private static final long DISCOVERY_RESEND_MS = 900000;

	static {
		PROPS_OK_MESSAGES.put("BusinessTransTest", "BTM_PROPS_OK");
		PROPS_OK_MESSAGES.put("KBusinessTransTest", "KBTM_PROPS_OK");

		THRESHOLD_OK_MESSAGES.put("BusinessTransTest", "BTM_THRESH_OK");
		THRESHOLD_OK_MESSAGES.put("KBusinessTransTest", "KBTM_THRESH_OK");

		configLock = new ReentrantLock();
	}

	public OffloadWorker(BoundedQueue<Object> queue) {
		this.queue = queue;
	}

	/**
	 * Takes effect only at the next check of the flag, so a thread in the IDLE_WAIT_MS sleep can
	 * take up to 60 s to stop.
	 */
	public void setRunning(boolean running) {
		this.running = running;

	}

	@Override
	public void run() {

		// Discovery mode takes over the thread for its whole life; the rest of run never executes
		// for such a worker.
		if (BtmConfig2.isOffloadDiscovery()) {
			runDiscoveryWorker();
			return;
		}

		final String threadName = "[" + Thread.currentThread().getName() + "]";
		// Declared outside the loop so the finally block can close whatever the last pass opened;
		// closing twice is harmless because closeQuietly swallows errors.
		SocketConnector eGSocketConnector = new SocketConnector();
		ObjectOutputStream outStream = null;
		ObjectInputStream inStream = null;
		AgentSocket agentSocket = null;

		do {

			try {

				Log.logger.debug(
						"{} eG Java BTM able to send offload data? {} & Offload Infinite Agent Check Status : {} &  Offload Agent Check Status : {} , Worker Offload Check Status : {}, Offload Agent Check result : {}",
						threadName, BtmConfig2.isPushToAgentMode(),
						AgentContactTask.getInstance().getMode(),
						AgentPortFinder.getInstance().getCheckStatus(), Boolean
								.valueOf(retryPending), Boolean
								.valueOf(BtmConfig2.isOffloadModeActive()));

				if (BtmConfig2.isPushToAgentMode()) {

					boolean sendFailed = false;

					// retryPortDiscovery clears retryPending, so this loop normally runs once; it
					// repeats only if another worker sets the shared flag again during the 30 s
					// wait.
					while(retryPending) {
						retryPortDiscovery(threadName);
					}

					agentSocket = eGSocketConnector.connect(false, BtmConfig2.getCollectorAgentPort());

					// On an unreachable port the else branch sets retryPending, and continue jumps
					// to the do-while test, skipping the RETRY_WAIT_MS pause; the next pass then
					// runs port discovery first.
					if (agentSocket.isAvailable()) {
						retryPending = false;

						outStream = eGSocketConnector.getOutputStream(agentSocket, threadName);
						// The input stream is opened only after the output stream succeeds; if
						// either is null the send loop below is skipped and the socket is closed.
						if (outStream != null) {
							inStream = eGSocketConnector.getInputStream(agentSocket, true, threadName);
						}

						// connId names this connection in log lines as [thread]-address:localPort.
						StringBuilder sb = new StringBuilder();
						sb.append(threadName)
								.append("-").append(agentSocket.getInetAddress()).append(":")
								.append(agentSocket.getLocalPort());
						String connId = sb.toString();

						// Leaves on the first failed send, on setRunning(false), or when push mode
						// is switched off; the connection is then closed and the next pass
						// reconnects.
						while ((sendFailed == false) && (running) && (outStream != null) && (inStream != null)
								&& BtmConfig2.isPushToAgentMode()) {

							try {

								// A null from poll leads to a 10 ms wait rather than a blocking
								// take.
								Object bean = this.queue.poll();

								if (bean != null) {

									// Items of any other type are taken from the queue and dropped
									// unsent.
									if (bean instanceof MethodInfo) {
										sendMethodInfo((MethodInfo) bean,
												inStream, outStream, connId,
												agentSocket);
									} else if (bean instanceof JVMMetricData) {
										sendJvmMetrics((JVMMetricData) bean,
												inStream, outStream, connId,
												agentSocket);
									} else if (bean instanceof String) {
										sendString((String) bean, inStream,
												outStream, connId, agentSocket);
									}

								}
								else {
									sleepQuietly(SHORT_WAIT_MS);
								}

							} catch (SocketException e) {
								// A broken connection re-queues whichever method data or string
								// was still awaiting an ack, then clears both holders so they are
								// not queued twice.
								retryPending = true;
								Log.logger.warn("{} Failed to send data to eG Agent due to SocketException: {} ", threadName, e.getMessage());
								if(lastMethodInfo != null) {
									this.queue.add(lastMethodInfo);
									Log.logger.warn(" Enqueued data which is failed to send. Current Queue size : {} ",
											Integer.valueOf(this.queue.size()));
									Log.logger.trace(" Failed to send the Minfo for the GUID : {} ", lastMethodInfo.getGuidString());
								}
								if(lastHeartBeat != null) {
									this.queue.add(lastHeartBeat);
									Log.logger.warn(" Enqueued HeartBeat data[{}] which is failed to send. Current Queue size : {} ", 
											lastHeartBeat, Integer.valueOf(this.queue.size()));
								}
								lastMethodInfo = null;
								lastHeartBeat = null;
								sendFailed = true;
							} catch (NullPointerException e) {
								// Ends this connection without setting retryPending, so the next
								// pass reconnects without port discovery; nothing is re-queued
								// here.
								sendFailed = true;
								Log.logger.warn("{}  Failed to send data to eG Agent due to NullPointerException: {}",
										threadName, e.getMessage(), e);
							} catch (Exception e) {
								// Other failures also force port discovery before the next
								// connect; the in-flight holders are kept as they are.
								sendFailed = true;
								retryPending = true;
								Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
							}

							sleepQuietly(SEND_PAUSE_MS / 1000);
						}

						closeQuietly(inStream, outStream, agentSocket);

						sleepQuietly(SEND_PAUSE_MS);
					} else {
						retryPending = true;
						continue;
					}
				}
				else {
					// With push mode off, port discovery is retried only after the contact task
					// reports completion; either way the worker then idles 60 s.
					if ((AgentContactTask.getInstance().getMode().isCompleted())) {
						Log.logger.trace(" {} trying to trigger Offload Agent Port Discovery", threadName);
						retryPortDiscovery(threadName);
					}
					sleepQuietly(IDLE_WAIT_MS);
					continue;
				}

			} catch (Exception ex) {
				Log.logger.warn("{} Exception occured in the worker thread {}", threadName, ex);
			} finally {
				closeQuietly(inStream, outStream, agentSocket);
			}
			sleepQuietly(RETRY_WAIT_MS);
		} while (running);

		Log.logger.warn("{} Worker destroyed!!!", threadName);
	}

	/**
	 * Uses the same connection handling as run but sends discovery maps: queued maps as they are,
	 * method data converted by extractDiscoveryDetails, and, when the queue is empty, a freshly
	 * built map every 30 s until the details are finalized.
	 */
	private final void runDiscoveryWorker() {

		final String threadName = "[" + Thread.currentThread().getName()
				+ "]";
		SocketConnector eGSocketConnector = new SocketConnector();
		ObjectOutputStream outStream = null;
		ObjectInputStream inStream = null;
		AgentSocket agentSocket = null;
		// Last discovery map handed to sendDiscoveryData; the SocketException handler re-queues
		// it.
		HashMap discoveryInfo = null;

		do {

			try {

				Log.logger.debug(
						"{} eG Java BTM able to send offload data? {} & Offload Infinite Agent Check Status : {} &  Offload Agent Check Status : {} , Worker Offload Check Status : {}, Offload Agent Check result : {}",
						threadName, BtmConfig2.isPushToAgentMode(),
						AgentContactTask.getInstance().getMode(),
						AgentPortFinder.getInstance().getCheckStatus(), Boolean
								.valueOf(retryPending), Boolean
								.valueOf(BtmConfig2.isOffloadModeActive()));

				if (BtmConfig2.isPushToAgentMode()) {

					boolean sendFailed = false;

					while(retryPending) {
						retryPortDiscovery(threadName);
					}

					agentSocket = eGSocketConnector.connect(false, BtmConfig2.getCollectorAgentPort());

					if (agentSocket.isAvailable()) {
						retryPending = false;

						outStream = eGSocketConnector.getOutputStream(agentSocket, threadName);
						if (outStream != null) {
							inStream = eGSocketConnector.getInputStream(agentSocket, true, threadName);
						}

						StringBuilder sb = new StringBuilder();
						sb.append(threadName)
								.append("-").append(agentSocket.getInetAddress()).append(":")
								.append(agentSocket.getLocalPort());
						String connId = sb.toString();

						while ((sendFailed == false) && (running) && (outStream != null) && (inStream != null)
								&& BtmConfig2.isPushToAgentMode()) {
							try {

								Object bean = this.queue.poll();

								if(bean != null) {
									if (bean instanceof HashMap) {
										discoveryInfo = (HashMap) bean;
										sendDiscoveryData(discoveryInfo, inStream, outStream, connId,agentSocket);
									} else if (bean instanceof MethodInfo) {
										discoveryInfo = extractDiscoveryDetails(((MethodInfo) bean).getProperties(), connId );
										sendDiscoveryData(discoveryInfo, inStream, outStream, connId,agentSocket);
										// The 30 s wait after each send built from method data
										// spaces out discovery sends when many method records are
										// queued.
										sleepQuietly(DISCOVERY_WAIT_MS);
									}
								} else {
									// Empty queue: wait 30 s, refresh class-name discovery, then
									// either resend the details or check their age.
									sleepQuietly(DISCOVERY_WAIT_MS);
									HashMap discoveryDetails = new HashMap();
									if (Log.logger.isDebugEnabled()) {
										Log.logger.debug("resendDiscoveryData() : {}",BtmConfig2.isDiscoveryDetailsNotFinalized());
										Log.logger.debug("isDiscoveryDetailsFinalized() : {}",BtmConfig2.isDiscoveryDetailsFinalized());
										Log.logger.debug("isAckReceivedForDiscovery - {}", BtmConfig2.isAckReceivedForDiscovery());
										Log.logger.debug("Request Discovery Details - {}", ContainerDiscovery.getContainerDetails());
										Log.logger.debug("Startup Discovery Details - {}", ContainerDiscovery.getStartupDetails());
									}
									refreshDiscoveryDetails();
									if (BtmConfig2.isDiscoveryDetailsNotFinalized()) {
										// Once BtmConfig2.getDiscoveryMaxWaitTime() ms have passed
										// since this worker was built, the startup details are
										// marked DISCOVERED, so buildDiscoveryMap includes them
										// even if discovery never marked them.
										if((System.currentTimeMillis() - startTime) >= BtmConfig2.getDiscoveryMaxWaitTime()) {
											Hashtable discoveredStartupDet = ContainerDiscovery.getStartupDetails();
											if((discoveredStartupDet != null) && !discoveredStartupDet.containsKey("DISCOVERED")) {
												discoveredStartupDet.put("DISCOVERED", "DISCOVERED");
											}
										}
										// The map sent is assembled from ContainerDiscovery state
										// and kept in discoveryInfo, so a socket error can
										// re-queue it.
										discoveryDetails = buildDiscoveryMap(discoveryDetails);
										discoveryInfo = discoveryDetails;
										sendDiscoveryData(discoveryDetails,inStream, outStream, connId, agentSocket);
									}else {
										// Finalized details are not resent here; checkDiscoveryAge
										// only resets the ack flags once 15 minutes have passed
										// since the last write.
										checkDiscoveryAge();
									}
								}
							} catch (SocketException e) {
								// Unlike run, both this handler and the generic one below reset
								// the ack flags, and only this socket path re-queues the last map.
								retryPending = true;
								BtmConfig2.resetAckFlags();
								Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
								if(discoveryInfo != null) {
									this.queue.add(discoveryInfo);
									Log.logger.warn(" Enqueued data which is failed to send. Current Queue size : {} ",
											Integer.valueOf(this.queue.size()));
								}
								discoveryInfo = null;
								sendFailed = true;
							} catch (NullPointerException e) {
								sendFailed = true;
								Log.logger.warn("{}  Failed to send data to eG Agent : {}",
										threadName, e.getMessage());
							} catch (Exception e) {
								sendFailed = true;
								retryPending = true;
								BtmConfig2.resetAckFlags();
								Log.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
							}

							sleepQuietly(SEND_PAUSE_MS / 1000);
						}

						closeQuietly(inStream, outStream, agentSocket);

						sleepQuietly(SEND_PAUSE_MS);
					} else {
						retryPending = true;
						continue;
					}
				}
				else {
					if ((AgentContactTask.getInstance().getMode().isCompleted())) {
						retryPortDiscovery(threadName);
					} 
					sleepQuietly(IDLE_WAIT_MS);
					continue;
				}

			} catch (Exception ex) {
				Log.logger.warn("{} Exception occured in the worker thread {}", threadName, ex);
			} finally {
				closeQuietly(inStream, outStream, agentSocket);
			}
			sleepQuietly(RETRY_WAIT_MS);
		} while (running);
		Log.logger.warn("{} INFO:- Worker destroyed!!!", threadName);
	}

	/**
	 * Blocks the caller for DISCOVERY_WAIT_MS (30 s) after starting the finder, then clears
	 * retryPending whether or not a port was found; the offload-active flag is reset only when
	 * both the contact task and the port finder report completion.
	 */
	private final void retryPortDiscovery(String threadName) {
		startPortFinder(threadName);
		sleepQuietly(DISCOVERY_WAIT_MS);
		retryPending = false;

		if (AgentContactTask.getInstance().getMode().isCompleted() && AgentPortFinder.getInstance().getCheckStatus().isCompleted()) {
			BtmConfig2.resetOffloadModeActive();
		}
	}

	private final void refreshDiscoveryDetails() {
		ContainerDiscovery.updateClassNameDiscoveryDetails();
	}

	/**
	 * Example: with the last write at time t, a check at t + 900000 ms or later resets the ack
	 * flags, while one at t + 899999 ms changes nothing; exceptions are logged and swallowed.
	 */
	private final void checkDiscoveryAge() {
		try {

			Log.logger.debug("Last Discovery data transfer time: {}", Long.valueOf(lastDiscoverySent));
			if (System.currentTimeMillis() - lastDiscoverySent >= DISCOVERY_RESEND_MS) {
				BtmConfig2.resetAckFlags();
			}
		} catch (Exception ex) {
			Log.logger.warn("{} Exception occurred", ex);
		}
	}

	/**
	 * Closes the input stream, then the output stream, then the socket; each close has its own try
	 * so one failure still lets the others run, and null arguments are skipped.
	 */
	private final void closeQuietly(ObjectInputStream inStream, ObjectOutputStream outStream, AgentSocket agentSocket) {

		try {
			if(inStream != null) {
				inStream.close();
			} 
		} catch (Exception e) {
		}  

		try {
			if(outStream != null) {
				outStream.close();
			} 
		} catch (Exception e) { 
		}
		try {
			if(agentSocket != null) {
				agentSocket.close();
			}
		} catch (Exception e) { 
		}
	}

	/**
	 * Writes the method data up to twice on the same connection, stopping at the first positive
	 * readAck; if neither attempt is acked, lastMethodInfo stays set until the next send
	 * overwrites it. Exceptions propagate to the loop in run.
	 */
	private final void sendMethodInfo(MethodInfo methodInfo,
			ObjectInputStream inStream, ObjectOutputStream outStream,
			String connId, AgentSocket agentSocket) throws Exception {
		try {

			if (methodInfo != null) {

				lastMethodInfo = methodInfo;

				// appending the additional information
				Map propsMap = methodInfo.getProperties();

				// The properties map is changed in place before serialization, so the added fields
				// travel in the same object that is re-queued on failure.
				propsMap.put(JVM_GUID_KEY, BtmConfig.getJvmGUID());

				propsMap.put(NODE_ID_KEY, BtmConfig2.getNodeId());

				propsMap.put("appName",
						BtmConfig2.getApplicationName());
				propsMap.put("tierName",
						BtmConfig2.getTierName());
				ConfigRegistry.addProperties(propsMap);

				byte[] data = SerializationUtils.serialize(methodInfo);

				// Frame format is writeInt(size) followed by exactly size bytes; for example a
				// 512-byte serialization goes out as the int 512 followed by those 512 bytes.
				int size = data.length;
				int numOfTries = 2;

				for (int i = 1; i <= numOfTries; i++) {
					outStream.writeInt(size);
					outStream.write(data);
					outStream.flush();

					Log.logger.debug("{} Sending BTM data, size of the byte is {}",	connId, Integer.valueOf(size));

					if (readAck(agentSocket, inStream,connId)) {
						lastMethodInfo = null;
						break;
					} 
				}
			}

		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * JVM metrics get one attempt, and the ack result is ignored and not held for re-queueing.
	 */
	private final void sendJvmMetrics(JVMMetricData metricInfo,
			ObjectInputStream inStream, ObjectOutputStream outStream,
			String connId, AgentSocket agentSocket) throws Exception {
		try {

			byte[] data = SerializationUtils.serialize(metricInfo);
			int size = data.length;

			outStream.writeInt(size);
			outStream.write(data);
			outStream.flush();

			Log.logger.debug("{} Sending JVM data, size of the byte is {}", connId, Integer.valueOf(size));

			readAck(agentSocket, inStream, connId);
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Carries heartbeat and ACK4BTM_ reply strings; lastHeartBeat keeps the string until readAck
	 * returns true, so a socket failure can re-queue it.
	 */
	private final void sendString(String str, ObjectInputStream inStream,
			ObjectOutputStream outStream, String connId, AgentSocket agentSocket) throws Exception {
		try {
			lastHeartBeat = str;

			byte[] data = SerializationUtils.serialize(new String(str));
			int size = data.length;

			outStream.writeInt(size);
			outStream.write(data);
			outStream.flush();

			Log.logger.debug("Sending data {} & size of the byte is {}", str,
					Integer.valueOf(size));

			if (readAck(agentSocket, inStream, connId)) {
				lastHeartBeat = null;
			}
		} catch(Exception ex) {
			throw ex;
		} 
	}

	/**
	 * Returns at once for a null map, or when the JVM GUID does not start with DISCOVER_ME.
	 * Otherwise it sends the map built by buildDiscoveryMap, with identity, system and name fields
	 * added, up to twice. After a non-empty map is sent it calls startDiscoveryChecker whatever
	 * the ack outcome.
	 */
	private final void sendDiscoveryData(HashMap discoveryDetails , ObjectInputStream inStream,
			ObjectOutputStream outStream, String connId, AgentSocket agentSocket) throws Exception {
		HashMap discoveryInfo = null;
		try {
			if(discoveryDetails == null ) {
				return;
			}
			discoveryInfo = buildDiscoveryMap(discoveryDetails);
			Log.logger.debug(" discoveryInfo : {}", discoveryInfo);
			Log.logger.debug(" PropsManager.getJvmGUID() : {}", BtmConfig.getJvmGUID());
			if((discoveryInfo != null) && discoveryInfo.size() > 0 ) {
				// the built map is what gets re-queued when the agent does not acknowledge it
				discoveryDetails = discoveryInfo;
				if(!BtmConfig.getJvmGUID().startsWith("DISCOVER_ME")) {
					Log.logger.warn("{} component managed, skipping flush discovery data..", BtmConfig.getJvmGUID());
					return ;
				}
				discoveryInfo.put(JVM_GUID_KEY, BtmConfig.getJvmGUID());
				discoveryInfo.put(NODE_ID_KEY, BtmConfig2.getNodeId());
				discoveryInfo.put("SYSTEM_PROPERITES", BtmConfig.getSystemProperties());
				discoveryInfo.put("SYSTEM_ENVIRONMENT_VARIABLES", BtmConfig.getSystemEnvironment().toString());
				discoveryInfo.put("appName",BtmConfig2.getApplicationName());
				discoveryInfo.put("tierName", BtmConfig2.getTierName());
				if(!discoveryInfo.containsKey("CONTAINER_NAME")) {
					discoveryInfo.put("CONTAINER_NAME", ContainerDiscovery.getContainerName());
				}

				byte[] data = SerializationUtils.serialize(discoveryInfo);

				int size = data.length;
				int numOfTries = 2;

				// Each attempt stamps lastDiscoverySent. A missing ack re-queues the map only
				// once, because discoveryDetails is then set to null, and the second attempt
				// writes the same bytes again; an ack in OFFLOAD mode blocks this thread 30 s
				// before returning.
				for (int i = 1; i <= numOfTries; i++) {
					outStream.writeInt(size);
					outStream.write(data);
					outStream.flush();
					lastDiscoverySent = System.currentTimeMillis();

					Log.logger.debug("{} Sending BTM Discovery data, size of the byte is {}", connId, Integer.valueOf(size));

					Log.logger.warn("{} INFO:- Transferred Discovery Info - {}", connId, discoveryInfo);

					if (readAck(agentSocket, inStream, connId)) {
						if((discoveryDetails != null) && (AgentContactTask.getInstance().getMode() == CheckMode.OFFLOAD)) {
							Thread.sleep(DISCOVERY_WAIT_MS);
						}
						break;
					} else {
						if (discoveryDetails != null) {
							this.queue.add(discoveryDetails);
							Log.logger.info(" Enqueued data which is has Discovery Details for Fail-Safe. Current Queue size : {} ", Integer.valueOf(this.queue.size()));
						}
						discoveryDetails = null;
					}
				}
				startDiscoveryChecker();
			} else {
				Log.logger.warn("{} No Discovery details found, skipping flush discovery data..", connId);
			}
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Builds a fresh map from ContainerDiscovery: startup details go in when marked DISCOVERED,
	 * and request details go in when marked DISCOVERED and either no discovery ack has arrived yet
	 * or no startup details were found. Example: startup DISCOVERED with the ack received gives
	 * only STARTUP_DISCOVERY_DETAILS; neither marked and no running container gives only
	 * DO_HTTP_REQ, whose value may be null.
	 */
	private final HashMap buildDiscoveryMap(HashMap discaveryDetails) {
		boolean isStartupDetailsFound = false;
		HashMap discoveryInfo = new HashMap();
		Hashtable startupFileDetails = ContainerDiscovery.getStartupDetails();

		if((startupFileDetails != null) && (startupFileDetails.containsKey("DISCOVERED"))) {
			discoveryInfo.put("STARTUP_DISCOVERY_DETAILS", startupFileDetails);

			isStartupDetailsFound = true;
		}

		Log.logger.debug("is On Startup discovery details found for sending- {}", Boolean.valueOf(isStartupDetailsFound));

		if (!BtmConfig2.isAckReceivedForDiscovery() || !isStartupDetailsFound)
		{

			Hashtable discoveredDetails = ContainerDiscovery.getContainerDetails();

			if ((discoveredDetails != null) && (discoveredDetails.containsKey("DISCOVERED")))
			{

				discoveryInfo.put("REQUEST_DISCOVERY_DETAILS", discoveredDetails);
			}
		}

		// An empty map is returned as it is when a container is running, and sendDiscoveryData
		// then skips the send.
		if((discoveryInfo != null) && (discoveryInfo.size() > 0 || ContainerDiscovery.isContainerRunning())) {
			return discoveryInfo;
		} else {
			discoveryInfo.put("DO_HTTP_REQ", startupFileDetails);
		}
		return discoveryInfo;
	}


	/**
	 * Starts at most one finder thread: it returns when offload mode is already active, when
	 * another caller holds configLock, or when the contact task is in any mode other than NONE.
	 * Starting switches push mode off, so running workers leave their send loops. A
	 * ConfigException is swallowed, while other exceptions reach the caller.
	 */
	public static void startPortFinder(String thName) {
		try {

			if (BtmConfig2.isOffloadModeActive()) {
				return;
			}

			// tryLock never waits, and the unlock in the inner finally runs only after a
			// successful tryLock.
			if (!configLock.tryLock()) {
				return;
			}
			try {
			String finderThreadName = "eG_BTM_OffLoad_Port_Finder";

			AgentContactTask contactTask = AgentContactTask.getInstance();
			if (contactTask.getMode() == CheckMode.NONE) {
				contactTask.setMode(CheckMode.OFFLOAD);
				BtmConfig2.setPushToAgentMode(false);
				BtmConfig2.resetOkAckReceived();
				BtmConfig2.resetOffloadModeActive();
				// Daemon, so the finder thread does not keep the JVM alive.
				Thread thread = new Thread(contactTask);
				thread.setDaemon(true);
				thread.setName(finderThreadName);
				thread.start();

				Log.logger.warn("Started the thread {} by {} , to find OffLoad BTM Port !!! ", finderThreadName, thName);
			}
			} finally {
				configLock.unlock();
			}
		} catch (ConfigException ex) {

		}
	}

	/**
	 * Only when both the contact task and the port finder report completion does this switch the
	 * task to DISCOVERY mode, clear the discovery flags and run it on a new daemon thread; any
	 * exception is swallowed.
	 */
	private final void startDiscoveryChecker() {
		try{
			if (AgentContactTask.getInstance().getMode().isCompleted() && AgentPortFinder.getInstance().getCheckStatus().isCompleted() ) {
				AgentContactTask contactTask = AgentContactTask.getInstance();
				contactTask.setMode(CheckMode.DISCOVERY);
				BtmConfig2.resetComponentDiscovered();
				BtmConfig2.resetDiscoveryInProgress();
				BtmConfig2.setAckReceivedForDiscovery(false);
				Thread thread = new Thread(contactTask);
				thread.setDaemon(true);
				thread.setName("Discovery_Offload_Agent_Checker");
				thread.start();
				Log.logger.warn("Discovery: Infinite Offload Agent Checker started For Component ID fetching and validation");
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Never returns null: the map holds REQUEST_DISCOVERY_DETAILS only when the root properties
	 * contain CONTAINER_NAME and the request details are marked DISCOVERED, and it is empty
	 * otherwise, including after a caught exception.
	 */
	private final HashMap extractDiscoveryDetails(Map rootProperties ,String connId){
		HashMap discoveryInfoObject = new HashMap();
		try {
			if (rootProperties.containsKey("CONTAINER_NAME")) {
				Hashtable requestDetails = ContainerDiscovery.getContainerDetails();
				if((requestDetails != null) && (requestDetails.containsKey("DISCOVERED"))) {
					discoveryInfoObject.put("REQUEST_DISCOVERY_DETAILS", requestDetails);
				}
				Log.logger.trace(" {} Discovery details found on http request - {}", connId, discoveryInfoObject);
			}
			Log.logger.info("{} OffLoadAgentInfiniteCheck.getInstance().getCheckStatus(): {}", connId , AgentContactTask.getInstance().getMode());

		} catch (Exception e) {
			Log.logger.warn("{} Exception occurred while extracting discovery details from rootprops object: ",connId, e);
    	}
		return discoveryInfoObject;
	}

	/**
	 * Returns true when the reply is acknowledged or carried configuration that was applied. A
	 * plain String reply is judged by BtmConfig2.handleAgentAck. A list is read in order: maps
	 * apply configuration, and the first String ends the scan. A list with no String returns
	 * whether any map was applied.
	 */
	private final boolean readAck(AgentSocket agentSocket, ObjectInputStream inStream, String connId) {

		boolean isReceived = false;

		// A missing input stream means the port accepted the connection but cannot answer, so the
		// offload-active flag is reset and the send counts as unacked.
		if (inStream == null) {
			BtmConfig2.resetOffloadModeActive();
			Log.logger.debug("eG Agent OffLoad port is reachable but no response");
			return isReceived;
		}

		HashMap processingResults = null;

		Log.logger.debug("{} Trying to get message from eG Agent ",connId);

		try {
			Object data = inStream.readObject();

			Log.logger.info("{} Got data from eG Agent : {}, JVM GUID : {}",connId, data.toString(), BtmConfig.getJvmGUID());

			if(data instanceof String) {
				return BtmConfig2.handleAgentAck((String) data, agentSocket, BtmConfig2.getCollectorAgentPort(), connId);
			} else if( data instanceof ArrayList) {
				StringBuilder processingMsgs = new StringBuilder();
				ArrayList msgs = (ArrayList) data;
				for(int i=0 ; i< msgs.size(); i++) {
					Object object = msgs.get(i);
					if( object != null ) {
						if (object instanceof HashMap) {
							processingResults = (HashMap) object;
							if (processingResults.size() > 0) {
								String entityName = (String) processingResults.get("Entity");
								if (entityName != null) {
									processingMsgs.append(applyEntityConfig(entityName,
											processingResults));
									isReceived = true;
									BtmConfig.setConfigPending(false);
								} else {
									// remove rather than get strips the marker key before the rest
									// of the map is applied.
									entityName = (String) processingResults.remove("Threshold");
									if (entityName != null) {
										processingMsgs.append(applyThresholdConfig(entityName, processingResults));
										isReceived = true;
									} else {
										// JVMTestsInfo and cpcInfo are checked independently, so
										// one map can trigger both updates and both tokens.
										entityName = (String) processingResults.remove("JVMTestsInfo");
										if (entityName != null) {
											BtmConfig2.updateConfigProps(processingResults);
											processingMsgs.append(OFFLOAD_CONFIG_OK_MSG).append(
											"!;-;!");
											BtmConfig.setConfigPending(false);
											isReceived = true;
										}
										entityName = (String) processingResults.remove("cpcInfo");
										if (entityName != null) {
											BtmConfig2.updateCustomProps(processingResults);
											processingMsgs.append(OFFLOAD_CPC_CONFIG_OK_MSG).append(
											"!;-;!");
											isReceived = true;
										}
									}
								}
							}

						} else if (object instanceof String) {
							String ackAgent = (String) object;
							// Example: after an Entity map for BusinessTransTest, processingMsgs
							// is BTM_PROPS_OK!;-;! and the queued string is
							// ACK4BTM_!;-;!<guid>!;-;!BTM_PROPS_OK!;-;!, which sendString sends
							// later.
							if (processingMsgs.length() > 0) {
								StringBuilder ackBtm = new StringBuilder();
								ackBtm.append("ACK4BTM_").append("!;-;!");
								ackBtm.append(BtmConfig.getJvmGUID()).append("!;-;!");
								ackBtm.append(processingMsgs);
								this.queue.add(ackBtm.toString());
							}
							return BtmConfig2.handleAgentAck(ackAgent, agentSocket, BtmConfig2.getCollectorAgentPort(), connId);
						}
					}
				}
			}
		} catch (EOFException e) {
			// End of stream and read timeouts leave the socket open and return the current result;
			// any other failure closes the socket, so later writes on it fail and the caller's
			// loop reconnects.
			Log.logger.debug(" EOFException while reading data from BTM Agent.");
		} catch (SocketTimeoutException se) {
			Log.logger.debug(" Read Timed out while reading data from BTM clients.");
		} catch(IOException e) {
			closeSocket(agentSocket);
			Log.logger.error(" IO error while reading data from BTM clients. {} ", e);
		} catch (Exception e) {
			closeSocket(agentSocket);
			Log.logger.error(" Error while reading data from BTM clients.{} ", e);
		} 

		return isReceived;

	}

	/**
	 * A failed threshold application raises ConfigException, which is logged and yields an empty
	 * token string, so no THRESH_OK token is acknowledged.
	 */
	private final StringBuilder applyThresholdConfig(String entityName, HashMap processingMap) {

		StringBuilder processingResults = new StringBuilder();

		try {
			BtmConfig.applyThresholds(entityName, processingMap);
			if (THRESHOLD_OK_MESSAGES.containsKey(entityName)) {
				processingResults.append(THRESHOLD_OK_MESSAGES.get(entityName)).append("!;-;!");
			}
			
		} catch (ConfigException ex) {
			Log.logger.warn("Thresholds of {} were not applied ", entityName, ex);
		}

		return processingResults;
	}

	/**
	 * Applies the property order and values sent for an entity and returns the tokens for the
	 * ACK4BTM_ reply; the values map is edited in place before it reaches updateConfigProps.
	 */
	private final StringBuilder applyEntityConfig(String entityName, HashMap processingMap) {

		ArrayList propsName = (ArrayList) processingMap.get("PropsValuesByOrder");
		HashMap<String,String> propsValuesByName = (HashMap<String,String>) processingMap.get("ModifiedPropsTable");

		Log.logger.debug("Updating config for the entity : {} Properties : {} Values : {}", 
				entityName, propsName, propsValuesByName);

		StringBuilder processingResults = new StringBuilder();

		if ((propsName != null) && propsName.size() > 0) {
			BtmConfig.updatePropsOrder(propsName,
					entityName);
		}
		if ((propsValuesByName != null) && propsValuesByName.size() > 0) {
			boolean appNameUserGiven = false;
			boolean appNameChanged = false;
			boolean tierNameUserGiven = false;
			boolean tierNameChanged = false;

			String appName = propsValuesByName.get("APPLICATION_NAME");
			String tierName = propsValuesByName.get("TIER_NAME");

			try {
				// A name counts as user-given unless it is empty or both the incoming and current
				// names are the defaults: incoming MyApp with current Shop counts, incoming MyApp
				// with current MyApp does not. Empty or missing names become none, and tier names
				// compare case-insensitively.
				if ((appName != null) && (appName.length() > 0)) {
					if ((appName.equals("MyApp")) && (!BtmConfig2.getApplicationName().equals("MyApp"))) {

						appNameUserGiven = true;
					} else if (!appName.equals("MyApp")) {
						appNameUserGiven = true;
					}
				} else {
					appName = "none";
				}

				if ((tierName != null) && (tierName.length() > 0)) {
					if ((tierName.equalsIgnoreCase("MyTier")) && (!BtmConfig2.getTierName().equalsIgnoreCase("MyTier")))
					{
						tierNameUserGiven = true;
					} else if (!(tierName.equalsIgnoreCase("MyTier"))) {
						tierNameUserGiven = true;
					}
				} else {
					tierName = "none";
				}

				// AUTO_NAMING is added when either incoming name equals the current one; it is
				// applied later by updateConfigProps, after the isAutoNaming check below.
				if (BtmConfig2.getApplicationName().equals(appName) || BtmConfig2.getTierName().equals(tierName)) {

					propsValuesByName.put("AUTO_NAMING", "true");
				}
			} catch (Exception e) {
				Log.logger.debug(" Unable to process App&Tier data from BTM Agent. {} ", e);
			}

			// Without auto naming, the names are dropped so updateConfigProps does not apply them;
			// with it, user-given names are set and reported as APP_RENAME_OK or TIER_RENAME_OK.
			if (!BtmConfig2.isAutoNaming()) {

				propsValuesByName.remove("APPLICATION_NAME");
				propsValuesByName.remove("TIER_NAME");
			} else {

				if (appNameUserGiven) {

					BtmConfig2.setApplicationName(appName);

					appNameChanged = true;
				}
				if (tierNameUserGiven) {

					BtmConfig2.setTierName(tierName);

					tierNameChanged = true;
				}

				if (appNameChanged) {
					processingResults.append("APP_RENAME_OK").append("!;-;!");
				}

				if (tierNameChanged) {
					processingResults.append("TIER_RENAME_OK").append("!;-;!");
				}

			}

		}

		if ((propsValuesByName != null) && (propsValuesByName.size() > 0)) {
			BtmConfig2.updateConfigProps(propsValuesByName);
		}

		// The entity token is added even when no property values came in.
		if (PROPS_OK_MESSAGES.containsKey(entityName)) {
			processingResults.append(PROPS_OK_MESSAGES.get(entityName)).append("!;-;!");
		}

		return processingResults;
	}

	/**
	 * An interrupt is logged and swallowed; Thread.sleep clears the interrupt status when it
	 * throws, so only setRunning stops the loops.
	 */
	private final void sleepQuietly(long interval) {
		try {
			Thread.sleep(interval);
		} catch (Exception e) {
			Log.logger.error(" Exception in Sleep method due to {}", e);
		}
	}

	/**
	 * Static close used by readAck on read errors; a null or already closed socket is skipped.
	 */
	private static void closeSocket(Socket socket) {
		try {
			if (socket != null && !socket.isClosed()) {
				socket.close();
			}
		} catch (Exception ex) {
			// ignore
		}
	}

}
