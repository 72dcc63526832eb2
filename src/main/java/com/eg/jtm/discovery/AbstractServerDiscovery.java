/*
 * Finds the JVM's MBean server and then has a subclass read server details from it, in two polling
 * phases inside runDiscovery. The first phase asks AgentLocator every 10 s and, when that lookup
 * throws, tries findPlatformMBeanServer instead. The second phase calls collectDetails every 10 s
 * until the shared DiscoveryState singleton holds ports, then marks it discovered. A timeout in
 * either phase hands over to DiscoveryState.applyManualSystemProperties.
 */
package com.eg.jtm.discovery;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import com.eg.agent.AgentLocator;
import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.BtmConfig2;
import com.eg.monitoragent.UrlPatternMatcher;

public abstract class AbstractServerDiscovery {
	
	/**
	 * When this is already non-null at the start of runDiscovery, the lookup loop is skipped and
	 * detail collection starts at once.
	 */
	protected MBeanServer mBeanServer =null; 

	/**
	 * The collection loop ends only when this shared instance reports non-null ports, so
	 * collectDetails must leave them there for discovery to count as done.
	 */
	public DiscoveryState discoveryState = DiscoveryState.getInstance();
	public static final  String DISCOVERY_NAME = "APM Server Discovery";
	
    public void runDiscovery() {
		
		long discoveryMaxWaitTime = BtmConfig2.getDiscoveryMaxWaitTime();
		long waitTime=0;
		
		while(mBeanServer==null) {
			try {
				if(AgentLocator.getInstance().isMBeanServerAvailable()) {
					mBeanServer = AgentLocator.getInstance().getMBeanServer();
					if(mBeanServer !=null ) {
						AgentLogger.logger.warn("INFO:- [{}] connection to Platform MBean Server and Platform MXBeans initialized sucessfully : {}",DISCOVERY_NAME,mBeanServer);
					}
				}
			}catch (Exception e) {
				// Runs only when the AgentLocator call throws; a false availability answer just
				// waits for the next attempt.
				findPlatformMBeanServer();
			}finally {
				// stop waiting once a server is known, otherwise pause before the next attempt
				if(mBeanServer!=null) {
					break;
				}
				// Each loop step adds 10 s to the wait, also when the lookup threw. With a 60000 ms
				// maximum, the loop gives up after about seven attempts.
				if(waitTime<discoveryMaxWaitTime) {
					waitTime+=10000;
					AgentLogger.logger.warn("INFO:- [{}] connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",DISCOVERY_NAME,waitTime);
				}else {
					AgentLogger.logger.warn("INFO:- [{}] time out for Platform MBean Server and Platform MXBeans connection...",DISCOVERY_NAME);
					AgentLogger.logger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
					discoveryState.applyManualSystemProperties();
					break;
				}
				UrlPatternMatcher.sleep(10000);
			}
		}
		
		if(mBeanServer!=null) {
			long mbeanWaitTime = 0l;
			AgentLogger.logger.warn("INFO:- [{}]connection to Platform MBean Server and Platform MXBeans is initialized collecting details...",DISCOVERY_NAME);
			// Example with a 30000 ms object wait limit: attempts run with the wait at 10000,
			// 20000 and 30000, and the fourth pass gives up, about 30 s after the first attempt.
			while(discoveryState.getPorts()==null) {
				try{
					// the wait grows before each attempt, so it also runs out when every attempt throws
					if(mbeanWaitTime < BtmConfig2.getMbeanObjectMaxWaitTime()) {
						// update Mbean wait Time 
						mbeanWaitTime+=10000;
					}else {
						//applying instance system property
						AgentLogger.logger.warn("INFO:-[{}] connection to Platform MBean Server available but MBean object not initialized waited for = [{}] ms.",DISCOVERY_NAME, BtmConfig2.getMbeanObjectMaxWaitTime());
						AgentLogger.logger.warn("INFO:- [Server Type Discovery] looking these system property to managed the component [egbtm.instance.port,egbtm.instance.type] if available");
						discoveryState.applyManualSystemProperties();
						return;
					}
					collectDetails();
				}catch (Exception e) {
					AgentLogger.logger.warn("INFO:- [{}]exception while collecting details using mbean server {} ",DISCOVERY_NAME,e);
				}finally {
					// Checked in finally, so ports set by collectDetails still count even if it
					// threw afterwards.
					if(discoveryState.getPorts()!=null) {
						discoveryState.setDiscovered(true);
						return;
					}
					UrlPatternMatcher.sleep(10000);
				}
			}
		}else {
			AgentLogger.logger.warn("INFO:- [{}] unable to get Platform MBean Server object...",DISCOVERY_NAME);
		}
	}
    
    /**
     * Called repeatedly, 10 s apart; an exception is logged and the call is retried until the wait
     * limit runs out.
     */
    protected abstract void collectDetails();
	
	/**
	 * Reads the private static field platformMBeanServer of ManagementFactory by reflection, using
	 * get(null) because the field is static, and if that throws takes the first server from
	 * MBeanServerFactory. A field that is still null leaves mBeanServer null, so the caller keeps
	 * waiting.
	 */
	private final void findPlatformMBeanServer() {
		try {
			final Field field = ManagementFactory.class.getDeclaredField("platformMBeanServer");
			field.setAccessible(true);
			mBeanServer = (MBeanServer) field.get(null);
			AgentLogger.logger.warn("INFO:- [{}] Discovered PlatformMBeanServer !!!.", DISCOVERY_NAME);
		} catch (Exception e) {
			try {
				final List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
				if(servers.size()>0) {
					AgentLogger.logger.warn("INFO:- [{}] Discovered "+servers.size()+" MBeanServer via Factory : {} ", DISCOVERY_NAME, servers);
					mBeanServer = servers.get(0);
				}
			} catch (Exception e2) {
				AgentLogger.logger.error("INFO:- [{}] Lacking permissions to obtain platformMBeanServer object {} ", DISCOVERY_NAME, e2);
			}
		}
	}

}
