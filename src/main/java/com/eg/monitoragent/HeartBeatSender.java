package com.eg.monitoragent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every HEARTBEAT_INTERVAL_TIME minutes, while this JVM pushes data to the collector
 * (offload mode, data collection), queues the heartbeat
 * "HeartBeatCheck!;-;!&lt;JvmGUID&gt;!;-;!&lt;NodeID&gt;!;-;!&lt;config pending&gt;"; the collector
 * answers HeartBeatCheck_OK.
 */
final class HeartBeatSender extends TimerTask {

	static final String HEARTBEAT_PREFIX = "HeartBeatCheck";
	private static Timer timer = null;

	private HeartBeatSender() {
	}

	/**
	 * Starts the heartbeat timer once per JVM.
	 */
	static synchronized void start() {
		if (timer == null) {
			// Daemon thread, so the timer does not keep the JVM alive.
			timer = new Timer("BTM HeartBeat", true);
			scheduleNext();
			Log.logger.info("HeartBeat sender started, interval {} ms", BtmConfig2.getHeartBeatInterval());
		}
	}

	private static void scheduleNext() {
		// One-shot tasks, so a changed HEARTBEAT_INTERVAL_TIME applies from the next beat on.
		timer.schedule(new HeartBeatSender(), BtmConfig2.getHeartBeatInterval());
	}

	static String buildMessage() {
		return HEARTBEAT_PREFIX + "!;-;!" + BtmConfig.getJvmGUID() + "!;-;!" + BtmConfig2.getNodeId() + "!;-;!"
				+ BtmConfig.isConfigPending();
	}

	@Override
	public void run() {
		try {
			// Outside push mode with data collection the beat is skipped, but the next one is
			// still scheduled.
			if (BtmConfig2.isOffloadModeActive() && BtmConfig2.isPushToAgentMode() && BtmConfig2.isOffloadDataCollection()) {
				ThreadPoolManager.getInstance().submit(buildMessage());
			}
		} catch (Exception e) {
			Log.logger.warn("Unable to queue the heartbeat {}", e);
		} finally {
			// In finally, so a failed beat does not end the chain of one-shot tasks.
			scheduleNext();
		}
	}
}
