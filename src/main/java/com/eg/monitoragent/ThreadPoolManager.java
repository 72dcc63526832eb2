package com.eg.monitoragent;

import java.util.ArrayList;

/**
 * The <code>ThreadPoolManager</code> class represents a Thread pool
 * implementation.
 * <p>
 * It manages workers which take the submitted objects from an internal
 * bounded queue.
 * </p>
 */
public class ThreadPoolManager {

	private int workerCount;
	private PoolMode mode;
	private int queueCapacity;

	private BoundedQueue queue = null;
	private static volatile ThreadPoolManager instance;
	/**
	 * Static list, so a new instance replaces the previous list without stopping those workers
	 * itself.
	 */
	private static ArrayList<OffloadWorker> workers;
	private static String workerNamePrefix = "eG_BTM_Worker_";

	static {
		try {
			instance = getInstance();
		} catch (PoolException pe) {
		}
	}

	/**
	 * instantiates a new <code>ThreadPoolManager</code> with fixed number of
	 * worker Threads & capacity of the internal queue.
	 * 
	 * @param workerCount
	 * @param queueCapacity
	 */
	private ThreadPoolManager(int workerCount, int queueCapacity, PoolMode mode) {
		this.workerCount = workerCount;
		this.mode = mode;
		workers = new ArrayList<OffloadWorker>();
		this.queueCapacity = queueCapacity;
		this.queue = new BoundedQueue<>(queueCapacity);
		startWorkers();
	}

	/**
	 * Creates given number of Workers and starts them to take the objects
	 * from the queue
	 */
	private final void startWorkers() {
		try {

			for (Integer i = 1; i <= workerCount; i++) {
				OffloadWorker worker = new OffloadWorker(queue);
				Thread thread = new Thread(worker);
				// No context class loader, so worker threads do not hold onto the loader of
				// whatever started the pool.
				thread.setContextClassLoader(null);
				thread.setDaemon(true);
				thread.setName(workerNamePrefix + i);
				thread.start();
				workers.add(worker);
			}
			AgentLogger.logger
					.info("ThreadPoolManager is created with the mode of {} & no.of worker {} & queue capacity is {}",
							this.mode, this.workerCount, this.queueCapacity);
		} catch (PoolException pe) {
		}

	}

	/**
	 * gets the ThreadPoolManager instance
	 * @return <code>ThreadPoolManager</code> instance
	 */
	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					PoolMode serviceMode = PoolMode.OFFLOAD_DATA_COLLECTION;
					int workerCount = BtmConfig2.getTransmitWorkers(); 
					int queueCapacity = BtmConfig2.getEventQueueCapacity(); 
					workerNamePrefix = "eG_BTM_Worker_";
					// Discovery mode overrides the configured sizes: one worker and a queue of
					// 100.
					if (BtmConfig2.isOffloadDiscovery()) {
						workerCount = 1;
						queueCapacity = 100;
						serviceMode = PoolMode.OFFLOAD_DISCOVERY;
						workerNamePrefix = "eG BTM Discovery Worker ";
					}
					instance = new ThreadPoolManager(workerCount, queueCapacity,
							serviceMode);
				}
			}
		}
		return instance;
	}

	/**
	 * re-instantiates a new <code>ThreadPoolManager</code> by cleaning the
	 * existing queue and stopping all current workers. <br>
	 * Newer instance will be instantiated with latest configuration
	 * 
	 * @param enable
	 *            not used
	 * @return a newer instance of <code>ThreadPoolManager</code>.
	 */
	public static synchronized ThreadPoolManager restart(boolean enable) {
		if (instance != null) {
			instance.destroy();
		}
		instance = getInstance();
		return instance;
	}

	/**
	 * submit the object to the queue
	 * @param item object to be submitted
	 */
	public void submit(Object item) {
		try {
			// The submit is dropped silently if the queue rejects it; a pool that a restart
			// destroyed hands it on to the current one.
			BoundedQueue target = this.queue;
			if (target != null) {
				target.add(item);
			} else {
				getInstance().submit(item);
			}
		} catch (PoolException pe) {
		}
	}

	/**
	 * provides the queue size
	 * @return queue size
	 */
	public int getQueueSize() {
		try {
			BoundedQueue target = this.queue;
			return target != null ? target.size() : getInstance().getQueueSize();
		} catch (PoolException pe) {
		}
		return 0;
	}

	/**
	 * removes the object(s) from the {@link #queue}.
	 */
	public void clearQueue() {
		try {
			this.queue.clear();
		} catch (PoolException pe) {
		}
	}

	/**
	 * @return {@link PoolMode#OFFLOAD_DATA_COLLECTION} or
	 *         {@link PoolMode#OFFLOAD_DISCOVERY}
	 */
	public PoolMode getMode() {
		return this.mode;
	}

	/**
	 * destroy the pool by clearing {@link #queue}, stopping {@link #workers} and
	 * resetting {@link #instance}
	 */

	private final void destroy() {
		if (instance != null) {
			clearQueue();
			stopWorkers();
			// Cleared before the next getInstance so it builds a fresh pool with the latest
			// settings.
			instance = null;
			this.queue = null;
			AgentLogger.logger.info(" {} Queue Cleared & ThreadPoolManager is destroyed ", this.mode);
		}
	}

	/**
	 * Sets the active flag as false in every worker to stop execution of thread
	 */
	private final void stopWorkers() {
		try {
			if (workers != null && workers.size() > 0) {
				for (int i = 0; i < workers.size(); i++) {
					workers.get(i).setRunning(false);
				}
			}
		} catch (Exception e) { 
			AgentLogger.logger.warn(
					"Unable to clear worker list in ThreadPoolManager ", e);
		}
	}
}
