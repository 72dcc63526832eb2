package com.eg.monitoragent;

import com.eg.jvmmonitor.utils.JvmMonitorMetrics;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class containing methods Get and Set configuration
 * information for controlling the jvm
 * monitoring functions. 
 */


public final class JvmMonitorConfig {
	
	private String javaHome;
	
	// Maximum number of thread dumps
	private int threadDumpLimit;
	
	// set to true by default
	private boolean jvmCollectorThreadRunning;
	
	// Flag to do heap analysis
	private boolean heapAnalysisEnabled;
	
	private boolean jvmMetricCollectionEnabled; 
	
	private ConcurrentHashMap<String, Boolean> metricEnabled;
	private ConcurrentHashMap<String, Long> metricFrequencies;
	
	public String jvmTests;
	
	/**
	 * Default Delay for accessing MBeanServer.
	 * Delay is used for Metrics which are executing MBeanServer
	 */
	private static final long defaultAccessDelay = 180000; // default delay is 3 minutes
	
	/**
	 * This parameter will have the delay value for
	 * Accessing the MBeanServer
	 */
	private long mbeanServerAccessDelay;
	
	// The singleton instance
	private static JvmMonitorConfig instance;
	static {
		
		JvmMonitorConfig config = null ;		
		try
		{  
			config = new JvmMonitorConfig();
		}
		catch(JvmMonitorException exp)
		{
			config = null;
		}	
			
		// Stays null if construction throws JvmMonitorException.
		instance = config ;
		
	}
	
	/**
	 * Default Constructor without arguments
	 * Constructor Will initialize metric details into member variables 
	 */
	private JvmMonitorConfig() {
		
		this.javaHome = "None";
		this.mbeanServerAccessDelay = defaultAccessDelay;
		
		this.jvmCollectorThreadRunning = true;
		
		this.metricEnabled = new ConcurrentHashMap<String, Boolean>();
		this.metricFrequencies = new ConcurrentHashMap<String, Long>();
		
		 // Frequencies are stored in milliseconds. Every metric starts enabled at 300 s (300000
		 // ms), index 4 at 3600 s, and indices 9 and 10 at 15 minutes (900000 ms). METRIC_NAMES
		 // must have at least 11 entries, or class initialisation fails.
		 long freq ;
		 int j = JvmMonitorMetrics.METRIC_NAMES.length ;
		 for(int i = 0;i < j;i++)
		 {
			 metricEnabled.put(JvmMonitorMetrics.METRIC_NAMES[i], true);
			 freq = 300;
			 if(i == 4)
			 {
				 freq = 3600;
			 } 
			 metricFrequencies.put(JvmMonitorMetrics.METRIC_NAMES[i], freq * 1000);
		 }
		 
		 freq =  15 * 60 * 1000 ;
		 metricFrequencies.put(JvmMonitorMetrics.METRIC_NAMES[9], freq);
		 metricFrequencies.put(JvmMonitorMetrics.METRIC_NAMES[10], freq);
	}
	
	public static JvmMonitorConfig getInstance() {
		return instance;
	}
	
	public String getJvmTests() {
		return jvmTests;
	}

	public boolean isJvmMetricCollectionEnabled() {
		return jvmMetricCollectionEnabled;
	}

	public boolean isMetricEnabled(String metric) {
		boolean enabled = false;
		Boolean metricFlag = metricEnabled.get(metric);
		if(metricFlag != null) {
			enabled = metricFlag.booleanValue();
		}
		return enabled;
	}
	
	
	public long getMetricFrequency(String metric) {
		try
		{
			Long frequency = metricFrequencies.get(metric);
			if (frequency != null) {
				return frequency.longValue();
			}
			// -1 means the metric name is unknown; 0 is returned only on JvmMonitorException.
			return -1;
		}
		catch(JvmMonitorException e)
		{			
			return 0;
		}
	}
	/**
	 * This method is responsible to returns java home (jdk or jre location of monitored java) 
	 * @return javaHome - returns java home (jdk or jre location of monitored java)
	 */
	public String getJavaHome() {
		return javaHome;
	}

	/**
	 * This method is responsible to returns threadDumpLimit.
	 * @return threadDumpLimit
	 */
	public int getThreadDumpLimit() {
		return threadDumpLimit;
	}

	public boolean isHeapAnalysisEnabled() {
		return heapAnalysisEnabled;
	}
	
	public boolean isJvmCollectorThreadRunning() {
		return jvmCollectorThreadRunning;
	}

	public void setJvmCollectorThreadRunning(boolean jvmCollectorThreadRunning,
			String from) {
		try
		{
			Log.logger.info("Assigning value for the member \"isJvmCollectorThreadRunning \" as {} {}", 
					jvmCollectorThreadRunning,
					from);
		this.jvmCollectorThreadRunning = jvmCollectorThreadRunning;
		}
		catch(JvmMonitorException e)
		{
			
		}
	}

	/**
	 * This method is responsible to returns MBEAN_SERVER_ACCESS_DELAY_PERIOD
	 * @return delay
	 */
	public long getMbeanServerAccessDelay() {
		return mbeanServerAccessDelay;
	}

	/**
	 * This method is responsible to load configuration to member variable from Btm Configuration 
	 */
	public void loadConfiguration() {
		String value = null;
		try
		{
		
			// Convert value to long in milliseconds
			this.mbeanServerAccessDelay = parseAccessDelay(BtmConfig.getConfigProperty("MBEAN_SERVER_ACCESS_DELAY_PERIOD"));
			
			// printLogs
			Log.logger.info("MBEAN_SERVER_ACCESS_DELAY_PERIOD is {} milliseconds",mbeanServerAccessDelay);
			
			value = BtmConfig.getConfigProperty("JVM_TESTS");
			
			// If Jvm Tests is not set then do not read the remaining settings
			if(value == null || value.trim().length() <= 0) {
				return ;
			}
			jvmTests = value;
			
			value = BtmConfig.getConfigProperty("JVM_METRIC_COLLECTION");
			jvmMetricCollectionEnabled =  parseBooleanSetting(value,"JVM_METRIC_COLLECTION");
			
			// If JVM_METRIC_COLLECTION is not enable then do not read all settings
			if(!jvmMetricCollectionEnabled)
			{
				return;
			}
		
			// Read and update enable disable setting for each metric
			for(int i = 0;i < JvmMonitorMetrics.METRIC_NAMES.length;i++) 
			{
				// The metric at index 4 keeps its default settings
				if(i == 4){
					continue;
				}
				String metric = JvmMonitorMetrics.METRIC_NAMES[i];
				// A metric with no property parses to false, so it is disabled. Only index 4 keeps
				// its constructor settings.
				boolean enabled = parseBooleanSetting(BtmConfig.getConfigProperty(metric),metric);
				metricEnabled.put(metric, enabled);
			
				String key = metric + "Frequency";
				String frequency = BtmConfig.getConfigProperty(key);
				// without a frequency setting the metric keeps its default
				if(frequency == null) {
					continue;
				}
				// Frequencies are given in seconds: "60" becomes 60000 ms. Text that cannot be
				// parsed becomes 300, which is 300000 ms.
				long freq =  parseLongSetting(frequency,key) ;
				metricFrequencies.put(metric, freq * 1000);
			}
		
			 value = BtmConfig.getConfigProperty("Heap_Analysis");
			this.heapAnalysisEnabled =  parseBooleanSetting(value,"Heap_Analysis");
		
			value = BtmConfig.getConfigProperty("Java_Home");

			// A blank Java_Home resets the value to "None", even if an earlier load set it.
			if(value != null && value.trim().length() > 0) {
				this.javaHome = value;
			} else {
				this.javaHome = "None";
			}
			// A missing or non-numeric limit becomes -1.
			this.threadDumpLimit = parseIntSetting(BtmConfig.getConfigProperty("Thread_Dump_Limit"),"Thread_Dump_Limit");
			
		}
		catch(JvmMonitorException e)
		{
			Log.logger.warn("JVM monitor configuration is not fully loaded ", e);
		}
		
	}
	
	
	private final long parseAccessDelay(String strDelay) {
		
		long accessDelay = defaultAccessDelay;
		
		if(strDelay != null && strDelay.length() > 0) {
			try {
				// Delay value will be in seconds. So convert seconds into milliseconds
				accessDelay = Long.parseLong(strDelay) * 1000;
				// The value is in seconds: "120" gives 120000 ms. Anything under 60 seconds falls
				// back to 180000 ms.
				if(accessDelay <= 0 || accessDelay < 60*1000) {
					accessDelay = defaultAccessDelay;
				}
			}
			catch(Exception exp) {
				Log.logger.warn("Error while converting MBEAN_SERVER_ACCESS_DELAY_PERIOD {} , Assigining default value {}", strDelay, defaultAccessDelay);
				accessDelay = defaultAccessDelay;
			}
		}
		return accessDelay;
		
	}
	
	private final boolean parseBooleanSetting(String value,String key) {
		// Setting Default value as false
		boolean val = false;
		try {
			// Only "true", ignoring case, gives true; null or any other text gives false.
			val =  Boolean.parseBoolean(value);
		}
		catch( Exception e )
		{
			Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", value,key);
		}
		return val;
	}

	private final long parseLongSetting(String value,String key) {
		// Setting Default value as 300
		long val = 300 ;
		try {
			val =  Long.parseLong(value);
		}
		catch( Exception e )
		{
			Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", value,key);
		}
		return val;
	}
	
	private final int parseIntSetting(String value,String key) {
		
		// Setting Default value as -1
		int val = -1;
		try {
			val =  Integer.parseInt(value);
		} 
		catch ( Exception e )
		{
			Log.logger.warn("Error while converting the value {} for the {}. So,assigning default value ", value,key);
		}
		return val;
	}

}
