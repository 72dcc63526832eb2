/*
 * Starts monitoring once per JVM. start() sets up logging, finds the home directory and checks the
 * connection properties through validateStartupConfig(). It then initializes settings, discovery,
 * property-file tracking, an optional offload port check, JVM metrics and services, and starts a
 * daemon BtmServer thread. The started flag, checked again under the class lock, keeps this
 * sequence to one run. stopServer() shuts the server down only if start() created it and set
 * started.
 */
package com.eg.monitoragent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import com.eg.jtm.learning.LearningController;
import com.eg.jvmmonitor.JvmMetricCollector;

public class BtmBootstrap {
	static BtmServer btmSrv;
	static boolean started = false;

	/**
	 * The unlocked test skips the lock once startup has finished or been given up. The test inside
	 * the lock stops a thread that was waiting for the lock from running the sequence again.
	 */
	public static boolean start() {
		try {
			if (!started) {

				synchronized (BtmBootstrap.class) {
					if (!started) {

						AgentLogger.init();
						AgentLogger.configure();

						AgentSettings.resolveHome();
						if (AgentSettings.homeDir == null) {
							AgentLogger.logger
									.error("BTM_Error: EG_BTM_HOME property was not set!! Aborting BTM startup...");
							AgentSettings.resolveHome();
							// Marked started even on failure, so later calls do not retry; with no
							// server made, they report false too.
							started = true;
							return false;

						}
						if (!validateStartupConfig()) {
							AgentLogger.logger
									.error("BTM_Error: Aborting BTM Startup");
							AgentSettings.resolveHome();
							// Same as above: a config failure is final for this JVM.
							started = true;
							return false;
						}

						AgentLogger.logger
								.info("*******************************************************************************************");
						AgentLogger.logger
								.info("************** eG Java Business Transaction Monitoring (BTM) Begins *************");
						AgentLogger.logger
								.info("*******************************************************************************************");
						AgentLogger.logger.info("Working in directory {} ",
								AgentSettings.homeDir);

						AgentSettings.initSettings();

						// Trigger discovery
						ContainerDiscovery.startDiscovery();

						AgentSettings.applySettings();

						PropertyFileTracker.startTracking();

						// The offload check runs unless BACKWARD_COMPATIBILITY_CHECK is "false".
						// Its thread starts only when the finder's previous check has completed,
						// so two checks never overlap here.
						if (!isBackwardCompatDisabled()) {
							AgentPortFinder portFinder = AgentPortFinder.getInstance();
							if (portFinder.getCheckStatus().isCompleted()) {
								portFinder.setMode(CheckMode.OFFLOAD);
								Thread offloadChecker = new Thread(portFinder,
										"Offload_Checker_Frm_StartServer");
								offloadChecker.setDaemon(true);
								offloadChecker.start();
							}
						}
						new JvmMetricCollector(AgentSettings.getJvmMonitorSettings());
						AgentSettings.startServices();
						// started is set only after the server thread starts, so an exception in
						// any earlier step leaves it false. The method then returns false, and a
						// later call runs the whole sequence again.
						btmSrv = new BtmServer();
						btmSrv.setDaemon(true);
						btmSrv.setName("BTM_Server");
						btmSrv.start();
						started = true;
						// An exception from these two calls is swallowed below, but start() still
						// returns true because started and btmSrv are already set.
						LearningController.init();
						ThreadMonitor.getThreadBean();
					}
					// Reached by the call that completed startup and by a thread that waited on
					// the lock while another finished it; the early failure returns skip it.
					ContainerDiscovery.logDiscoveryInfo();

				}
			}
		} catch (Exception e) {
			// Any startup exception is swallowed; the return value then reflects whether started
			// was reached after the server was made.
			System.out.println("Exception While Starting Thread...");
			e.printStackTrace();
		}
		return started && btmSrv != null;
	}

	public static void stopServer() { 
		System.out.println(" stopBTMServer : btmSrv :" + btmSrv + " started :"
				+ started);
		if (btmSrv != null && started) {
			btmSrv.shutdown();
		}
	}

	/**
	 * Returns true only when the property equals "false", ignoring case; a missing value, any
	 * other value or a StartupException from the lookup leaves the check enabled.
	 */
	public static boolean isBackwardCompatDisabled() {
		boolean disabled = false;
		try {
			String compatCheck = BtmConfig
					.getConfigProperty("BACKWARD_COMPATIBILITY_CHECK");

			if ((compatCheck != null)
					&& (compatCheck.equalsIgnoreCase("false"))) {
				disabled = true;
			}
		} catch (StartupException se) {

		}
		return disabled;
	}

	private static boolean validateStartupConfig() {

		if (!(new File(AgentSettings.homeDir)).isDirectory()) {
			AgentLogger.logger.error(
					"BTM_Error: Cannot find EG_BTM_HOME directory : {} ",
					AgentSettings.homeDir);
			return false;
		}

		AgentSettings.initConnectionPropsPath();
		if (!AgentSettings.isValidPropsFile(AgentSettings.connPropsFile)) {
			AgentLogger.logger
					.error("BTM_Error: Could not find BTM connection properties file in {} or the file is empty ",
							AgentSettings.homeDir);
			return false;
		}

		Properties btmProps = new Properties();
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				AgentSettings.connPropsFile))) {
			btmProps.load(in);
		} catch (IOException e) {
			AgentLogger.logger.error(
					"BTM_Error: Exception while getting props from {} {} ",
					AgentSettings.propsFiles, e);
			return false;
		}
		String port = btmProps.getProperty("BTM_Port");
		if (port == null) {
			AgentLogger.logger
					.error("BTM_Error: Could not find BTM_Port entry in the connection properties file.");
			return false;
		}

		AgentSettings.loadDefaults();
		if (AgentSettings.isValidPropsFile(AgentSettings.connPropsFile)) {
			AgentSettings.loadProps(true);
		} else {
			AgentLogger.logger.warn("Props file was not valid. "
					+ "Could not load props from file. "
					+ "Using default values instead");
		}

		// The port is skipped only when the compatibility check is disabled and the port check is
		// off. validatePort returns null for an acceptable port and otherwise the error text
		// logged here.
		if (!isBackwardCompatDisabled() || AgentSettings.isPortCheckEnabled()) {
			String portStatus = UrlPatternMatcher.validatePort(port);
			if (portStatus != null) {
				AgentLogger.logger.error("BTM_Error: " + portStatus);
				return false;
			}
		}

		System.out.println("OK to start BTM");
		return true;
	}

}
