package com.eg.jvmmonitor;

import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.BtmConfig2;
import com.eg.monitoragent.JvmMonitorConfig;
import com.eg.monitoragent.Log;
import com.eg.monitoragent.ThreadPoolManager;
import com.eg.jvmmonitor.utils.JvmMonitorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public final class JvmMetricCollector implements Runnable
{
	/** Next scheduled run time of each JVM metric entity */
	private static final ConcurrentHashMap<String, Long> nextRunTimes = new ConcurrentHashMap<String, Long>();

	/** MBeanServer initialization status */
	private static boolean mbeanServerReady;

	private static final String logPrefix = "[AcmeJvmMetricCollectorThread]";

	private JvmMonitorConfig config = JvmMonitorConfig.getInstance();

	static
	{
		try
		{
			mbeanServerReady = false;
		}
		catch (CollectorException e)
		{
			
		}
	}

	/**
	 * 
	 * Marks the collector thread as running, reads the configured JVM tests
	 * and schedules each of them to run immediately (nextRunTimes). If no
	 * tests are configured, the schedule is cleared and no thread is started.
	 * 
	 * @param name
	 *            not used.
	 */
	public JvmMetricCollector(String name)
	{
		// Flagged running before the tests are read, so the flag is set even when no thread is
		// started afterwards.
		config.setJvmCollectorThreadRunning(true, "during Startup !!!");
		String jvmTests = config.getJvmTests();
		StringTokenizer tokenizer = null;
		// "none" (any case), empty or null means no JVM tests: nothing is scheduled and no thread
		// starts.
		if ((jvmTests != null) && !jvmTests.equalsIgnoreCase("none") && (jvmTests.length() > 0))
		{
			tokenizer = new StringTokenizer(jvmTests, ",");
			long startTime = System.currentTimeMillis();
			while (tokenizer.hasMoreTokens())
			{
				String entityName = tokenizer.nextToken().trim();
				// Every test starts due now; a name repeated in the list keeps a single entry.
				nextRunTimes.put(entityName, startTime);
			}
			startThread();
		}
		else
		{
			nextRunTimes.clear();
		}
	}

	/**
	 * This method is invoked by the constructor and starts the daemon thread collecting JVM metrics.
	 */
	private final void startThread()
	{
		try
		{
			Thread t = new Thread(this);
			t.setName("AcmeJvmMetricCollectorThread");
			// Daemon, so this collector never keeps the JVM alive on shutdown.
			t.setDaemon(true);
			t.start();
			Log.logger.debug("{} started successfully !!!", logPrefix);
		}
		catch (CollectorException e1)
		{
			return;
		}
	}

	/*
	 * Waits until the platform MBeanServer is initialized (giving up after 30
	 * minutes). Then, while the conditions for metric polling are met, it calls
	 * collectDueEntities() every 10 seconds to poll the metrics whose time is due.
	 * Otherwise monitoring is suspended and stopped if it does not become
	 * feasible again within the maximum suspend period.
	 */
	public void run()
	{
		long MBeanServerInitStartTime = System.currentTimeMillis();
		// Attempt : 30 Minutes wait
		long MBeanServerInitMaxTime = 30 * 60 * 1000;
		// Each outer pass makes 12 checks 5 s apart, about 60 s, and the 30 minute limit is only
		// checked after a full pass, so readiness found mid-pass still waits out the remaining
		// sleeps.
		while (!mbeanServerReady)
		{
			for (int attempt = 0; attempt < 12; attempt++)
			{
				try
				{
					mbeanServerReady = JvmMonitorUtils.isMBeanServerInitialized();
				}
				catch (Exception e)
				{
					mbeanServerReady = false;
				}

				// Check MBeanServer is initialized for every 5 secs interval.
				try
				{
					Thread.sleep(5000);
				}
				catch (Exception e)
				{

				}
			}

			Log.logger.debug("{} Is Platform MBeanServer initialized ? {}", logPrefix, mbeanServerReady);

			long currentTime = System.currentTimeMillis();
			// Gives up after about 30 passes of roughly 60 s and clears the running flag so the
			// thread ends for good.
			if ((currentTime - MBeanServerInitStartTime) >= MBeanServerInitMaxTime)
			{
				Log.logger.warn("{} Platform MBeanServer is not yet initialized from the last {} ms ", logPrefix,
						(currentTime - MBeanServerInitStartTime));
				Log.logger.warn("{} SHUTTING DOWN JVM Monitoring !!!", logPrefix);
				config.setJvmCollectorThreadRunning(false, "due to Platform MBeanServer not initialized !!!");
				return;
			}
		}

		Log.logger.debug("{} Platform MBeanServer initialized !!!", logPrefix);

		// 5 minutes per suspend block; with 12 blocks the longest suspension is about 60 minutes
		// before the thread stops.
		long defaultSuspendBlockPeriod = 1000 * 60 * 5;
		while (true)
		{
			try
			{
				if ((!BtmConfig.isPullModel()) && (BtmConfig2.isPushToAgentMode()))
				{
					/* Push Model Tests */

					if ((config.isJvmMetricCollectionEnabled()) && (BtmConfig2.isOffloadDataCollection()))
					{
						// Only here are metrics polled; every other branch suspends.
						collectDueEntities();
					}
					else
					{
						// Collection disabled or not in data collection mode: suspend

						logSuspendReason("S U S P E N D I N G !!!");

						Log.logger.debug("{} JVM monitoring suspending phase begins for a period of {} ms", logPrefix,
								defaultSuspendBlockPeriod);

						long suspendStartTime = System.currentTimeMillis();

						if (awaitFeasibility(defaultSuspendBlockPeriod))
						{
							long suspendEndTime = System.currentTimeMillis();

							logSuspendReason("S T O P P I N G !!!");

							Log.logger.warn("{} JVM monitoring stopped after suspending {} ms!!!", logPrefix,
									(suspendEndTime - suspendStartTime));

							// Returning ends the thread; nothing in the shown code restarts it.
							return;
						}
					}
				}
				else
				{
					// Pull model or not pushing to the agent: suspend
					logSuspendReason("S U S P E N D I N G !!!");

					Log.logger.debug("{} JVM monitoring suspending phase begins for a period of {} ms", logPrefix,
							defaultSuspendBlockPeriod);

					long suspendStartTime = System.currentTimeMillis();

					if (awaitFeasibility(defaultSuspendBlockPeriod))
					{
						long suspendEndTime = System.currentTimeMillis();

						logSuspendReason("S T O P P I N G !!!");

						Log.logger.warn("{} JVM monitoring stopped after suspending {} ms!!!", logPrefix,
								(suspendEndTime - suspendStartTime));

						return;
					}
				}
			}
			catch (Throwable th)
			{
				// Any Throwable is logged and the loop keeps going, so a single failure never
				// stops collection.
				Log.logger.warn("{} Exception occured while runnning the thread {}", logPrefix, th);
			}
			// 10 s between scheduling passes, so a test fires up to about 10 s after its due time.
			sleepQuietly(1000 * 10);
		}
	}


	/**
	 * Logs only the first unmet condition, in the same order run() tests them; if all hold,
	 * nothing is logged.
	 */
	private final void logSuspendReason(String status)
	{
		try
		{
			if (BtmConfig.isPullModel())
			{
				Log.logger.warn("{} Acme BTM running on pull model in which JVM monitoring is not supported."
						+ "So,{}.", logPrefix, status);
			}
			else if (!BtmConfig2.isPushToAgentMode())
			{
				Log.logger.warn("{} Acme BTM running on push model & not able to send any metrics."
						+ "So,{}.", logPrefix, status);
			}
			else if (!config.isJvmMetricCollectionEnabled())
			{
				Log.logger.warn("{} Acme BTM running on push model & JAR mode is not enabled for JVM monitoring."
						+ "So,{}.", logPrefix, status);
			}
			else if (!BtmConfig2.isOffloadDataCollection())
			{
				Log.logger.warn("{} Acme BTM running on push model & not running under Data Collection Mode."
						+ "So,{}.", logPrefix, status);
			}
		}
		catch (CollectorException e1)
		{
			return;
		}
	}

	/**
	 * Suspend/stop logic used by run(). Sleeps for up to 12 suspend blocks of the
	 * given period and checks after each block whether JVM monitoring has become feasible.
	 * @param defaultSuspendBlockPeriod length of one suspend block in milliseconds
	 * @return true if the maximum suspend period was reached and monitoring was stopped, false otherwise
	 */
	private final boolean awaitFeasibility(long defaultSuspendBlockPeriod)
	{

		try
		{
			int suspendBlockLimit = 12;
			int suspendBlockCount = 0;

			for (; suspendBlockCount < suspendBlockLimit; suspendBlockCount++)
			{
				sleepQuietly(defaultSuspendBlockPeriod);
				Log.logger.trace("{} Attempting [{}] the feasiblity of JVM monitoring from suspend block.",
						logPrefix, suspendBlockCount + 1);
				// Offload data collection is not checked here, so the wait can end while run()
				// would still suspend, and run() then starts a new full suspension.
				if ((!BtmConfig.isPullModel()) && (BtmConfig2.isPushToAgentMode())
						&& (config.isJvmMetricCollectionEnabled()))
				{
					Log.logger.trace(
							"{} Feasiblity of JVM monitoring is seems OK quiting from suspend block",
							logPrefix);
					break;
				}
				// we did not find the feasibility, so prepare to sleep for an another suspend block period.			
			}
			// if we failed to find the feasibility, of JVM monitoring save configuration and return!				

			if (suspendBlockCount == suspendBlockLimit)
			{
				config.setJvmCollectorThreadRunning(false, "due to Max Suspend Period Reached.!!!");
				return true;
			}
			else
			return false;

		}
		catch (CollectorException e1)
		{
			return false;
		}
	}

	/**
	 * This method just sleeps the calling thread for the passed number of milliseconds. 
	 * This method even swallows the InterruptedException, if it happens to be raised while invoking Thread.sleep()
	 * @param time
	 *            : the length in milliseconds to make the thread sleep.
	 */
	private final void sleepQuietly(long time)
	{
		try
		{
			/* sleep for the passed length */
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			// do not propagate interrupt from sleep
		}
	}

	/**
	 * Iterate over the JVM Monitoring tests and collect the metrics whose time is due.
	 */
	private final void collectDueEntities()
	{
		Enumeration keys = nextRunTimes.keys();
		String entityName = null;
		// Read once per pass and used as the shortening percentage for every rescheduled test.
		int dataCollectingTimePercentage = BtmConfig2.getDataCollectingTimePercentage();
		Log.logger.trace("dataCollectingTimePercentage is : {} ", dataCollectingTimePercentage);

		while (keys.hasMoreElements())
		{
			entityName = (String) keys.nextElement();

			// isMetricEnabled is checked first, so a disabled test is never rescheduled and stays
			// due until it is enabled again.
			if ((config.isMetricEnabled(entityName))
					&& (isDueAndReschedule(entityName, dataCollectingTimePercentage)))
			{
				collectEntity(entityName);
			}
		}
	}

	/**
	 * This is the entry point method for polling the metrics 
	 * from JVM metric polling class: JvmMetricPoller. 
	 * Additionally it adds the metric collection into the queue maintained for sending the metrics to the collector.
	 * 
	 * @param entityName Name of the Metric
	 */
	private final void collectEntity(String entityName)
	{
		try
		{
			ArrayList coll = new JvmMetricPoller(entityName).poll();
			if ((coll == null) || (coll.size() == 0))
			{
				Log.logger.warn("{} JVM metrics not collected for the entity :{}", logPrefix, entityName);
			}
			else
			{
				Log.logger.trace("{} JVM metrics collected for the entity : {}  Results : {}", logPrefix, entityName,
						coll.size());

				Hashtable metricsTable = new Hashtable();
				metricsTable.put(entityName, coll);
				Log.logger.debug("{} JVM metrics collected & added into Queue for the entity : {}", logPrefix,
						entityName);
				enqueueMetrics(metricsTable);
			}
			// 2.5 s pause after each collected entity spreads the load, so one pass takes 2.5 s
			// times the number of due tests plus the 10 s sleep.
			sleepQuietly(2500);
		}
		catch (CollectorException e1)
		{
			return;
		}
	}


	/**
	 * This method enqueues the metrics into the ThreadPoolManager and logs the current size of the queue.
	 * 
	 * @param parmeters
	 *            a hash table containing the test name and its
	 *            respective measures.
	 */
	private final void enqueueMetrics(Hashtable parmeters)
	{
		HashMap data = new HashMap();
		// The payload puts the JVM GUID next to a table keyed by entity name holding that entity's
		// metric list.
		data.put("JvmGUID", BtmConfig.getJvmGUID());
		data.put("JVM", parmeters);
		JVMMetricData metricData = new JVMMetricData();
		metricData.setProperties(data);
		try
		{
			/*
			 * Once the JVMMetricData object is prepared, submit it into the thread pool queue.
			 */
			ThreadPoolManager threadPool = ThreadPoolManager.getInstance();
			threadPool.submit(metricData);
			Log.logger.debug("{} JVM metrics added into the queue & current queue size is {}", logPrefix,
					threadPool.getQueueSize());
		}
		catch (Exception e)
		{
			Log.logger.error("{} JVM metrics not added into the queue due to {}", logPrefix, e);
		}

	}

	/*
	 * If the current time is greater than or equal to the scheduled run time
	 * and the test has a positive frequency, calculate the time of the next
	 * test and save it in the nextRunTimes. Otherwise collectEntity
	 * method will not be called.
	 */
	private final boolean isDueAndReschedule(String testName, int dataCollectingTimePercentage)
	{
		boolean result = false;
		// Only keys taken from nextRunTimes are passed in, so get() always finds a value here.
		long nextRunTime = nextRunTimes.get(testName).longValue();

		// A run time of zero or less leaves the test unscheduled for good.
		if (nextRunTime > 0)
		{
			long curTime = System.currentTimeMillis();
			if (curTime >= nextRunTime)
			{
				long frequency = config.getMetricFrequency(testName);
				// A frequency of zero or less never runs and never reschedules the test.
				if (frequency > 0)
				{
					result = true;
					try
					{
						// The next run is brought forward by the percentage, in whole hundredths:
						// frequency 60000 ms at 10% gives 60000 - 600*10 = 54000 ms. Frequencies
						// under 100 ms get no reduction.
						nextRunTime = curTime + frequency - ((frequency / 100) * dataCollectingTimePercentage);
						Log.logger.trace(
								"{} Scheduled next run period for Entity: {} TestFrequency: {} NextRunTime: {} ",
								logPrefix, testName, frequency, new Date(nextRunTime));
						nextRunTimes.put(testName, nextRunTime);
					}
					catch (Exception ex)
					{
						Log.logger.error("{} Exception while scheduling run period for the {} & exception is {}", logPrefix,
								testName, ex);
					}

				}
			}
		}
		return result;
	}
}
