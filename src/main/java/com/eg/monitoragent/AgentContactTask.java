package com.eg.monitoragent;

/**
 * The <code>AgentContactTask</code> class contacts the eG Agent to either
 * <p>
 * (i) Trigger the discovery until it is done<br>
 * (ii) Find the offload port with an interval of 3 minutes<br>
 * </p>
 */
public final class AgentContactTask implements Runnable {

	private static volatile AgentContactTask instance = null;
	private volatile CheckMode mode = CheckMode.NONE;
	private boolean firstRetry = false;

	private AgentContactTask() {
		// singleton
	}

	/**
	 * gets the AgentContactTask instance
	 * 
	 * @return AgentContactTask instance
	 */
	public static AgentContactTask getInstance() {
		if (instance == null) {
			synchronized (AgentContactTask.class) {
				if (instance == null) {
					instance = new AgentContactTask();
				}
			}
		}
		return instance;
	}

	/**
	 * mode NONE - do nothing.
	 * mode OFFLOAD - contacts the eG Agent to find the offload port.
	 * mode DISCOVERY - contacts the eG Agent to trigger the discovery.
	 */
	public CheckMode getMode() {
		return mode;
	}

	/**
	 * sets mode for the task 'run' method. mode NONE - do nothing.
	 * mode OFFLOAD - contacts the eG Agent to find the offload port.
	 * mode DISCOVERY - contacts the eG Agent to trigger the discovery.
	 * 
	 * @param mode
	 */
	public void setMode(CheckMode mode) {
		try {
			this.mode = mode;
		} catch (TaskException te) {
		}
	}

	@Override
	public void run() {
		try {
			String threadLogPrefix = "[" + Thread.currentThread().getName()
					+ "]";
			// Each loop blocks until its condition is met, then resets the mode so a later run
			// does nothing unless a mode is set again.
			if (this.mode == CheckMode.DISCOVERY) {
				runDiscoveryLoop(threadLogPrefix);
				this.mode = CheckMode.NONE;
			} else if (this.mode == CheckMode.OFFLOAD) {
				runOffloadLoop(threadLogPrefix);
				this.mode = CheckMode.NONE;
			}
		} catch (TaskException te) {
		}
	}

	/**
	 * checks the eG Agent every 3 minutes to find the offload port.
	 * @param threadLogPrefix thread log prefix value
	 */
	private final void runOffloadLoop(String threadLogPrefix) {
		// Counts port finder threads started; after 3, queued data is dropped and offload
		// disabled, then the count restarts at 1.
		int offloadConnCheckCount = 1;
		firstRetry = true;
		// 20 seconds before the first retry, then 3 minutes between later ones.
		final long offloadFirstRetryWaitMs = 20 * 1000;
		final long nextOffloadRetryWaitMs = 3 * 60 * 1000;
		while (!BtmConfig2.isOkAckReceived()) {
			try {
				AgentLogger.logger
						.trace("{}  Is this JVMGUID / NodeID validated by eG Agent? {} ", threadLogPrefix,
								BtmConfig2.isOkAckReceived()); 
				AgentPortFinder portFinder = AgentPortFinder.getInstance();
				// A new finder thread starts only when the previous finder reports ready, so
				// attempts never overlap.
				if (portFinder.getCheckStatus().isCompleted()) {
					portFinder.setMode(CheckMode.OFFLOAD);
					Thread t = new Thread(portFinder, "OFFLoad_PortNo_Finder_"
							+ offloadConnCheckCount);
					t.setDaemon(true);
					t.start();
					offloadConnCheckCount++;
				}
			} catch (Exception e) {
				BtmConfig2.resetOkAckReceived();

				AgentLogger.logger
						.warn(threadLogPrefix
								+ "Exception while trying to find OFFLoad Port No. of eG Agent. ",
								e);
			} finally {
				// Runs every round, even on exceptions, so the queue cannot grow past 500 while
				// the agent is unreachable.
				checkQueueThreshold(threadLogPrefix, 500,
						"agent not reachable");
				// With one attempt per round, the count reaches 4 after the third finder start,
				// e.g. rounds 1 to 3 started threads.
				if (offloadConnCheckCount > 3) {
					AgentLogger.logger
							.warn("{} eG Agent not reachable for couple of attempts. So, going to clear collected data.!!!",
									threadLogPrefix);
					ThreadPoolManager.getInstance().clearQueue();
					BtmConfig2.resetOffloadModeActive(); 
					BtmConfig.setAgentReachable(false); 
					AgentLogger.logger.warn("{} eG Java BTM cleared collected data from the queue.!!!",
							threadLogPrefix);
					offloadConnCheckCount = 1;
				}
			}
			if (firstRetry) { // Do a quick check in 20 seconds.
				try {
					AgentLogger.logger
							.info("{} eG Java BTM will try to find the OFFLoad port after {} seconds.!!!",
									threadLogPrefix, (offloadFirstRetryWaitMs / 1000));
					Thread.sleep(offloadFirstRetryWaitMs);
				} catch (Exception e) {
					AgentLogger.logger.warn("{} Unable to do sleep {}",
							threadLogPrefix, e);
				}
				firstRetry = false;
			} else if (!BtmConfig2.isOffloadModeActive()) {
				try {
					AgentLogger.logger.info("{} eG Java BTM will try to find the OFFLoad port after {} minutes.!!! ", 
									threadLogPrefix, (nextOffloadRetryWaitMs / (60 * 1000)));
					Thread.sleep(nextOffloadRetryWaitMs);
				} catch (Exception e) {
					AgentLogger.logger.warn("{} Unable to do sleep {} ",
							threadLogPrefix, e);
				}
			}
		}
	}

	/**
	 * checks the eG Agent every minute until the discovery is done.
	 * @param threadLogPrefix thread log prefix value
	 */
	private final void runDiscoveryLoop(String threadLogPrefix) {
		int discConnCheckCount = 1;
		firstRetry = true;
		// 15 seconds before the first retry, then one minute between later ones.
		final long discFirstRetryWaitMs = 15 * 1000;
		final long nextDiscRetryWaitMs = 1 * 60 * 1000;
		
		while (!BtmConfig2.isComponentDiscovered()) { 
			try {
				AgentPortFinder portFinder = AgentPortFinder.getInstance();
				if (portFinder.getCheckStatus().isCompleted()) {
					portFinder.setMode(CheckMode.DISCOVERY);
					Thread t = new Thread(portFinder, "Discovery_Checker_"
							+ discConnCheckCount);
					t.setDaemon(true);
					t.start();
					discConnCheckCount++;
				} 
			} catch (Exception e) {
				BtmConfig2.resetComponentDiscovered();
				BtmConfig2.resetDiscoveryInProgress();
				AgentLogger.logger.warn("{} Exception in Contacting agent {}",
						threadLogPrefix, e);
			} finally {
				// Discovery uses a lower limit of 50 queued items before clearing.
				checkQueueThreshold(threadLogPrefix, 50,
						"this JVM waiting to be monitored[Auto-managed] by eG Manager");
				if (firstRetry) {
					try { 	  
						AgentLogger.logger
								.info("{}  Infinite Discovery check : Waiting for "
										+ (discFirstRetryWaitMs / 1000) + " secs and will retry  ", 
										threadLogPrefix);
						Thread.sleep(discFirstRetryWaitMs);
					} catch (InterruptedException e) {
						AgentLogger.logger.warn("{}  Unable to do sleep {} ",
								threadLogPrefix, e);
					}
					firstRetry = false;
				} else if (!BtmConfig2.isComponentDiscovered()) {
					try {  
						AgentLogger.logger
								.info("{} Infinite Discovery check : Waiting for "
										+ (nextDiscRetryWaitMs / (60 * 1000))
										+ " minute and will retry  ",
										threadLogPrefix);
						Thread.sleep(nextDiscRetryWaitMs);
					} catch (InterruptedException e) {
						AgentLogger.logger.warn("{} Unable to do sleep {}",
								threadLogPrefix, e);
					}
				}
			}
		}
	}
	
	/**
	 * check the current queue size and clear the data if it crossed the given
	 * threshold value
	 * 
	 * @param threadLogPrefix thread log prefix value
	 * @param thresholdSize Queue Threshold value
	 * @param message warning message
	 */ 	
	private final void checkQueueThreshold(String threadLogPrefix,
			int thresholdSize, String message) {
		int count = ThreadPoolManager.getInstance().getQueueSize();
		AgentLogger.logger.debug("{} eG BTM Queue : Current size {} ",
				threadLogPrefix, count); 
		// The threshold counts as reached when equal; the whole queue is cleared, not just the
		// overflow.
		if (count >= thresholdSize) {
			AgentLogger.logger
					.warn("{} eG BTM Queue size reached maximum threshold size of [{}] while {}. To avoid overhead, going to clear collected data.!!!",
							threadLogPrefix, thresholdSize, message);
			ThreadPoolManager.getInstance().clearQueue();
			AgentLogger.logger.warn("{} eG Java BTM cleared collected data from the queue.!!! Cleared count is {}",
					threadLogPrefix, count);
		}
	
	}

}
