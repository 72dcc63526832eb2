package com.eg.jtm.learning;

import com.eg.monitoragent.AgentLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the learning tasks on one daemon thread. At most QUEUE_SIZE tasks wait; more are dropped,
 * so learning never holds up or fills up the application.
 */
public final class LearningExecutor {

	static final int QUEUE_SIZE = 1000;

	private static final LearningExecutor instance = new LearningExecutor();

	private final ThreadPoolExecutor executor;

	private LearningExecutor() {
		// One thread and a bounded queue. When the queue is full, execute throws
		// RejectedExecutionException, which is caught below.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_SIZE),
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "BTM_Learning");
						// A daemon thread, so a pending learning task never keeps the JVM from
						// exiting.
						t.setDaemon(true);
						return t;
					}
				});
	}

	public static LearningExecutor getInstance() {
		return instance;
	}

	public void execute(LearningTask task) {
		try {
			executor.execute(task);
		} catch (RejectedExecutionException e) {
			// A dropped task is only logged at debug level and is not retried.
			AgentLogger.logger.debug("Learning queue is full; task dropped");
		}
	}
}
