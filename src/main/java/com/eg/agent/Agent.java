/*
 * Bootstraps a bytecode-instrumentation agent, either at JVM start through premain or into a
 * running JVM through agentmain, while main is a command-line tool that lists JVMs or attaches to
 * one by process ID. premain parses comma-separated key=value options, locates the directory
 * holding eg_btm.jar, settles the property and log directories through a chain of fallbacks,
 * prepares module access on Java 9 and later, appends the jar to the bootstrap search path and
 * finally builds the single EgJavaAgent. The static fields carry state between these steps, so
 * processArguments and setEgSystemProperties must run before the directory fields are read. A
 * non-null eGJavaAgent marks a finished load and stops premain from loading again.
 */
package com.eg.agent;

import com.eg.agent.module.JavaModuleUtil;
import com.eg.monitoragent.LogCleaner;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

/**
 * Holds only static entry points and helpers; each JVM entry (premain, agentmain, main) works
 * through the shared static fields below.
 */
public class Agent {
	
    /**
     * No code in this class creates an instance; the parameter is unused.
     */
    private Agent (Instrumentation instr)
    {   
    }
    
	/**
	 * Matched by suffix or substring in every directory lookup, so a renamed jar is not found by
	 * any of them.
	 */
	private static final String btmJarName="eg_btm.jar";
	/**
	 * Typed as Object but always assigned an EgJavaAgent; non-null only after premain completed,
	 * which turns later premain calls away and makes agentmain reattach instead.
	 */
	private static Object eGJavaAgent = null;
	private static JavaVersion javaVersion;
	/**
	 * Volatile so the double-checked locking in premain sees a fully constructed instance when
	 * another thread created it.
	 */
	private static volatile JavaModuleUtil javaModuleUtil;
	/**
	 * Returns false only when EG_PROPS_HOME names an existing non-empty directory lacking one of
	 * the five mandatory files, which makes premain stop; every other problem is logged and
	 * parsing continues.
	 */
	private static boolean processArguments(String inputArguments )
	{
		if (inputArguments != null && inputArguments.length() > 0) {
			printOutLog("INFO", "'-javaagent' vm argument has been configured with optional parameters ... " + inputArguments);
			StringTokenizer strTokens = new StringTokenizer(inputArguments, ",");
			final int MAX_SUPPORTED_ARGS = 3;
			int index = 0;
			while (strTokens.hasMoreTokens()) {
				String argStr = strTokens.nextToken();
				// Splits at the first '=' only, so "EG_LOG_HOME=/a=b" gives key EG_LOG_HOME and
				// value "/a=b"; tokens without '=' are not counted toward the limit.
				int indexEquals = argStr.indexOf("=");
				if (indexEquals <= 0) {
					continue; // the key before '=' must not be empty
				}

				String key = argStr.substring(0, indexEquals);
				String value = argStr.substring(indexEquals + 1);
				printOutLog("INFO", "Parameter-" + (index + 1) + " : " + key + " ==> " + value);

				// Both keys need an existing directory; otherwise a warning is logged and nothing
				// is set, and premain then falls back to the values found by
				// setEgSystemProperties.
				if (key.equals("EG_PROPS_HOME") || key.equals("EG_LOG_HOME")) {
					try {
						File file = new File(value);
						if (file.exists() && file.isDirectory()) {
							if (key.equals("EG_PROPS_HOME")) {
								String[] fileList = file.list();
								// An empty directory skips the file check entirely, so no property
								// is set and parsing still returns true.
								if (fileList != null && fileList.length > 0) {
									boolean btmOtherPropsExists = false;
									boolean btmLoggingPropsExists = false;
									boolean excludePropsExists = false;
									boolean configPropsExists = false;
									boolean customPropsExists = false;

									for (int i = 0; i < fileList.length; i++) {
										String fileName = fileList[i];
										if (fileName == null) {
											continue;
										}
										if (fileName.equals("btmOther.props")) {
											btmOtherPropsExists = true;
										} else if (fileName.equals("btmLogging.props")) {
											btmLoggingPropsExists = true;
										} else if (fileName.equals("exclude.props")) {
											excludePropsExists = true;
										} else if (fileName.equals("config.props")) {
											configPropsExists = true;
										} else if (fileName.equals("custom.props")) {
											customPropsExists = true;
										}
									}

									if (btmOtherPropsExists && btmLoggingPropsExists && excludePropsExists && configPropsExists && customPropsExists) {
										printOutLog("INFO", "Mandatory property files are available in '" + value
												+ "'. We are good to go further ...");
										System.setProperty("EG_BTM_HOME", value);
										System.setProperty("EG_PROPS_HOME", value);
										propsHome = value;
									} else {
										StringBuilder sb = new StringBuilder();
										sb.append("btmOther.props").append(" exists ? ").append(btmOtherPropsExists).append("  ");
										sb.append("btmLogging.props").append(" exists ? ").append(btmLoggingPropsExists).append("  ");
										sb.append("exclude.props").append(" exists ? ").append(excludePropsExists).append("  ");
										sb.append("config.props").append(" exists ? ").append(configPropsExists).append("  ");
										sb.append("custom.props").append(" exists ? ").append(customPropsExists);
										printOutLog("ERROR", "There may be some mandatory property files missing in '"
												+ value + "'. Hence not loading eG BTM agent , " + sb.toString());
										return false; // a mandatory property
														// file is missing
									}
								}
							} else if (key.equals("EG_LOG_HOME")) {
								System.setProperty("EG_LOG_HOME", value);
								logFolderHome = value;
								printOutLog("INFO", "Log file directory is set as " + value);
							}
						} else {
							printOutLog("WARN", value + " is not a directory or does not exist !!!");
						}
					} catch (Exception e) {
						printOutLog("WARN",
								"Problem while processing input parameters for '-javaagent' vm argument. "
										+ stackTraceString(e) + " Input parameters is " + key + " : " + value);
					}
				} else if (key.equals("eg.agent.ip")) {
					printOutLog("INFO", "Collector agent IP provided as optional parameters in '-javaagent' vm argument : " + value);
					
					//VALUE holds the collector agent IP address
					System.setProperty("eg.agent.ip", value);

				} else if (key.equals("COMPONENT_GUID".toLowerCase())) {
					printOutLog("INFO", "JVM Component GUID provided as optional parameters in '-javaagent' vm argument : " + value);
					
					//VALUE holds the GUID for the Component
					System.setProperty("eG_Component_GUID", value);

				}else if(!key.equals("EG_BTM_HOME")){
					printOutLog("WARN",
							"Unsupported input parameters specified for '-javaagent' vm argument. " + key + " : "
									+ value);
				}
				// Every key=value token counts, supported or not, so with
				// "a=1,b=2,EG_LOG_HOME=/x,EG_PROPS_HOME=/y" only the first three are read and
				// EG_PROPS_HOME is ignored.
				index++;
				if (index == MAX_SUPPORTED_ARGS) {
					break;
				}
			}
		} else {
			printOutLog("INFO",
					"No optional parameters specified for '-javaagent' vm argument. Proceeding further ...");
		}
		return true;
	}
	
	/**
	 * Sets every key=value token as a JVM system property before premain runs, so values passed on
	 * attach, such as EG_BTM_HOME, are visible to the lookups that read System.getProperty.
	 */
	private static void setSystemProperties(String input) {
		StringTokenizer strTokens = new StringTokenizer(input, ",");
		String key = null;
		String value =null;
		while(strTokens.hasMoreTokens())
		{
			String argStr=strTokens.nextToken();
			int indexEquals = argStr.indexOf("=");
			 key = argStr.substring(0, indexEquals);
			 value = argStr.substring(indexEquals + 1, argStr.length());
			printOutLog("INFO","Setting System Property Key ["+key+"] Value ["+value+"]");
			System.setProperty(key, value);
		}
	}
	
	/**
	 * True from the start of an attach until premain either builds the agent or fails; premain
	 * also reads it to skip the JBoss package change and passes it to EgJavaAgent.
	 */
	private static volatile boolean isVmAttach = false;

	/**
	 * btmHome is the jar directory, propsHome and logHome mirror the EG_PROPS_HOME and EG_LOG_HOME
	 * properties, and logFolderHome is the log directory finally chosen.
	 */
	private static String btmHome = null;
	private static String propsHome = null;
	private static String logHome = null;
	private static String logFolderHome = null;

	/**
	 * Entry point for dynamic attach; it returns quickly and leaves the real setup to a helper
	 * thread, so the attaching tool is not blocked by instrumentation work.
	 */
	public static void agentmain(String input, Instrumentation inst) throws Exception {
		
		printOutLog("INFO", "Trying to load '-javaagent' using VM attach !!!. Attach done recently? " + isVmAttach + " & eG Java Object :" + eGJavaAgent);
		try {
			if(eGJavaAgent != null) {	
				EgJavaAgent  tempAgentObject = (EgJavaAgent) eGJavaAgent;
				// When an agent already exists, a new attach only reapplies the input properties
				// and asks it to reattach; if it refuses, nothing changes.
				if(tempAgentObject.canReattach()) {
					if (input != null) {
						setSystemProperties(input);
					}
					isVmAttach = true;
					tempAgentObject.reattach();
				} else {
					printOutLog("ERROR", "The application is either already instrumented using eG BTM or the '-javaagent' vm argument for eG BTM is added more than once. Hence not loading eG BTM agent");

				}
			} else {
				// isVmAttach is set before the helper thread starts and cleared when it ends without
				// an agent, so only an attach still in progress is refused here.
				if (isVmAttach) {
					printOutLog("WARN", "Recent VM attach (using eG BTM) is not yet completed. Please try after some time !!!");
					return;
				}
				if (input != null) {
					setSystemProperties(input);
				}
				isVmAttach = true;

				// premain runs on a separate daemon thread, so an unfinished setup does not keep
				// the JVM alive at shutdown.
				Thread helperThread = new Thread() {
					@Override
					public void run() {
						try {
							printOutLog("INFO", "Starting eG BTM Retranform Helper Thread ...");
							premain(input, inst);
							printOutLog("INFO", "Finished eG BTM Retranform Helper Thread ...");
						} catch (AgentException ex) {
						} finally {
							// A failed premain leaves eGJavaAgent null, so the flag is cleared
							// here to permit a later attach attempt.
							if (eGJavaAgent == null) {
								isVmAttach = false;
							}
						}
					}
				};
				helperThread.setName("eGBTM Retranform HelperThread");
				helperThread.setDaemon(true);
				helperThread.start();
			}
		} catch (Exception e) {
			printOutLog("ERROR", stackTraceString(e));
		}
	}

	/**
	 * Order matters: arguments are parsed first, since they may set EG_PROPS_HOME and EG_LOG_HOME,
	 * which are read right after, and the directory lookup must finish before the jar can be
	 * appended.
	 */
	public static void premain(String input, Instrumentation inst) {
		printOutLog("INFO", "Initiating the prerequisites checks before start to instrument the application");
		if(eGJavaAgent != null) {
			printOutLog("ERROR", "The application is either already instrumented using eG BTM or the '-javaagent' vm argument for eG BTM is added more than once. Hence not loading eG BTM agent");
			return;
		}
		printOutLog("INFO", "Checking for the presence of optional parameters for '-javaagent' vm argument");
		if (!processArguments(input)) {
			return;
		}
		// The JBoss package list is only extended at JVM start, not during an attach.
		if (!isVmAttach) {
			addToSystemPackages();
		}
		propsHome = System.getProperty("EG_PROPS_HOME");
		logHome = System.getProperty("EG_LOG_HOME");
		
		btmHome = getBtmHomeFolder(propsHome, logHome);
		// Without a jar directory nothing is instrumented and no agent object is built.
		if (btmHome != null && btmHome.length() > 0) {
			boolean appendBtmSuccess = false;
			boolean isJava5 = false;
			boolean isJava9 = false;
			boolean isJava6to8=false;
			String javaVersionString = System.getProperty("java.version");
			javaVersion = JavaVersion.fromVersionString(javaVersionString);
			printOutLog("INFO", "Java version used by the application is : " + javaVersionString);
			printOutLog("INFO", "BTM jar file directory is : " + btmHome);
			printOutLog("INFO", "Property file directory is  : " + propsHome);
			printOutLog("INFO", "BTM log file directory is : " + logFolderHome);
			if (javaVersion.isJava9OrLater()) {
				printOutLog("INFO", "Java " + javaVersionString + " detected !!!");
				try {
					// The helper class is created once per JVM by reflection through a constructor
					// taking Instrumentation; later loads reuse it and only call initialize again.
					if (javaModuleUtil == null) {
						synchronized (Agent.class) {
							// Double checked locking
							if (javaModuleUtil == null) {
								@SuppressWarnings("unchecked")
								Constructor<JavaModuleUtil> constructor = (Constructor<JavaModuleUtil>) Class.forName(JAVA_MODULE_UTILITY_CLASS).getConstructor(Instrumentation.class);
								constructor.setAccessible(true);
								javaModuleUtil = constructor.newInstance(inst);
							}
						}
					}
					javaModuleUtil.initialize();
					// Opening java.base packages must precede appending the jar and building the
					// agent; any exception in this block aborts premain with eGJavaAgent still
					// null.
					grantReflectiveAccessJavaModules(inst);
					isJava9 = true;
					//Append the JARs to bootstrap as per JVM version
					isJava6to8=true;
					appendBtmSuccess=appendJarToBootstrapClassLoader(btmHome, inst, btmJarName);
				} catch (Exception e) {
					printOutLog("ERROR", "Java agent fails to initialize under Java 9 because " + stackTraceString(e));
					return;
				}
			} else {
				switch (javaVersion) {
				case JAVA_8:
				case JAVA_7:
				case JAVA_6:
					isJava6to8=true;
					appendBtmSuccess=appendJarToBootstrapClassLoader(btmHome, inst, btmJarName);
					break;
				// Java 5 gets no bootstrap append, so appendBtmSuccess stays false for
				// EgJavaAgent.
				case JAVA_5:
					isJava5 = true;
					break;
				default:
					// Only logged; control still reaches the EgJavaAgent construction below with
					// every version flag false.
					printOutLog("ERROR", "Unsupported version of JRE " + javaVersionString + ". Hence not loading eG BTM agent");
					break;
				}
			}
			try {
				// Export com.sun.jndi.ldap of java.naming to the agent's module
				if (isJava9 && javaModuleUtil != null) {
					try {
						Object agentModule = javaModuleUtil.getAgentModule();
						String[] modules = new String[] { "java.naming" };
						for (int i = 0; i < modules.length; i++) {
							String module = modules[i];
							Object jndiLdapModule = javaModuleUtil.getModule(module);

							Set<Object> targetForEgModifiedJavaModule = new HashSet<Object>();
							targetForEgModifiedJavaModule.add(agentModule);

							Map<String, Set<Object>> javaModuleAddExports = new HashMap<String, Set<Object>>();
							javaModuleAddExports.put("com.sun.jndi.ldap", targetForEgModifiedJavaModule);

							// Adds an export of com.sun.jndi.ldap to the agent module and no
							// opens; a failure is logged and the agent is still built.
							javaModuleUtil.redefineModule(jndiLdapModule, javaModuleAddExports, Collections.EMPTY_MAP);
						}
					} catch (Exception ex) {
						printOutLog("ERROR", stackTraceString(ex));
					}
				}
				// Pass the detected version flags and the bootstrap append result to the agent
				eGJavaAgent = new EgJavaAgent(inst, isJava5, isJava6to8, appendBtmSuccess, isJava9, isVmAttach);
			} catch (Throwable t) {
				// Catches Throwable so that errors such as a missing class during construction are
				// logged instead of reaching the JVM's agent loader.
				printOutLog("ERROR", stackTraceString(t));
			}
		} else {
			printOutLog("INFO", "Could not find the BTM Home Folder, please restart with system property EG_BTM_HOME");
		}
	}

	/**
	 * Its only step is the JBoss Modules change; premain calls it only when not attaching.
	 */
	private static void addToSystemPackages() {
		addForOSGIservers();
	}

	/**
	 * Appends "com.eg" only when jboss.modules.system.pkgs is already set and lacks it, e.g.
	 * "org.jboss.byteman" becomes "org.jboss.byteman,com.eg" and "a," becomes "a,com.eg"; an unset
	 * property is left unset.
	 */
	private static void addForOSGIservers() {
		String jbossServerOSGI = "jboss.modules.system.pkgs";
		String systemPkgs = null;
		String systemPkgsPropertyValue = System.getProperty(jbossServerOSGI);
		if (systemPkgsPropertyValue != null && systemPkgsPropertyValue.length() > 0
				&& !systemPkgsPropertyValue.contains("com.eg")) {
			if (systemPkgsPropertyValue.endsWith(",")) {
				systemPkgs = systemPkgsPropertyValue + "com.eg";
			} else {
				systemPkgs = systemPkgsPropertyValue + "," + "com.eg";
			}

			System.setProperty(jbossServerOSGI, systemPkgs);
			printOutLog("INFO", " jboss.modules.system.pkgs value : " + System.getProperty("jboss.modules.system.pkgs"));
		}
	}

	
	/**
	 * Opens five java.base packages for deep reflection by the agent module only, leaving exports
	 * unchanged; failures are logged and premain continues.
	 */
	private static void grantReflectiveAccessJavaModules(Instrumentation inst) {
		try {
			Map<String, Set<Object>> javaModuleAddOpens = new HashMap<String, Set<Object>>();

			Object agentModule = javaModuleUtil.getAgentModule();
			Object javaBaseModule = javaModuleUtil.getJavaBaseModule();

			Set<Object> targetForEgModifiedJavaModule = new HashSet<Object>();
			targetForEgModifiedJavaModule.add(agentModule);

			// Target for sun.net.www.protocol.http java.base module
			javaModuleAddOpens.put("sun.net.www.protocol.http", targetForEgModifiedJavaModule);

			// Target for sun.net.www java.base module
			javaModuleAddOpens.put("sun.net.www", targetForEgModifiedJavaModule);

			// Target for java.util.concurrent java.base module
			javaModuleAddOpens.put("java.util.concurrent", targetForEgModifiedJavaModule);

			// Target for java.net java.base module
			javaModuleAddOpens.put("java.net", targetForEgModifiedJavaModule);

			// Target for jdk.internal.reflect java.base module
			javaModuleAddOpens.put("jdk.internal.reflect", targetForEgModifiedJavaModule);

			javaModuleUtil.redefineModule(javaBaseModule, Collections.EMPTY_MAP, javaModuleAddOpens);
		} catch (Exception e) {
			printOutLog("ERROR", stackTraceString(e));
		}
	}
	
	/**
	 * Appending makes the jar's classes loadable by the bootstrap loader, which JDK classes use;
	 * the result travels to EgJavaAgent as appendBtmSuccess and is false on any exception.
	 */
	private static boolean appendJarToBootstrapClassLoader(String btmHome, Instrumentation inst,String btmJarName) {
		boolean isBootstrapAppended=false;
		File btmJarFile = new File(btmHome + "/" + btmJarName);
		JarFile btmJar = null;
		try {
			btmJar = new JarFile(btmJarFile);
			inst.appendToBootstrapClassLoaderSearch(btmJar);
			isBootstrapAppended=true;
		} catch (Exception e) {
			printOutLog("ERROR", "Exception while adding BTM jar file to BootstrapClassLoader" + stackTraceString(e));
		} 
		return isBootstrapAppended;
	}
	/**
	 * Returns the directory holding eg_btm.jar, or null; as a side effect setEgSystemProperties
	 * fixes EG_BTM_HOME, EG_LOG_HOME and the log fields.
	 */
	private static String getBtmHomeFolder(String propsFolder, String logFolder) {
		String location = null;
		JarFile file = null;
		String jarFileName;
		URLClassLoader loader = null;
		URL[] urls = null;
		URL url = null;
		ClassLoader cLoader = Agent.class.getClassLoader();
		printOutLog("INFO", "Checking for BTM jar file presence & locating BTM jar file directory using jar files loaded in JVM");
		// On Java 9 and later the application class loader is not a URLClassLoader, so those JVMs
		// take the fallback chain in the else branch.
		if (cLoader instanceof URLClassLoader) {
			loader = (URLClassLoader) cLoader;
			urls = loader.getURLs();
			for (int i = 0; i < urls.length; i++) {
				url = urls[i];
				jarFileName = url.getFile();
				if (jarFileName != null && jarFileName.endsWith(btmJarName)) {
					try {
						// The URL path is percent-encoded (a space is %20); a '+' in it is a plus.
						file = new JarFile(URLDecoder.decode(jarFileName.replace("+", "%2B"), "UTF-8"));
						String jarPath = file.getName();
						// Cuts the jar name and the separator before it, e.g.
						// "/opt/eg/lib/eg_btm.jar" gives "/opt/eg/lib".
						location = jarPath.substring(0, jarPath.indexOf(btmJarName) - 1);
						setEgSystemProperties(location,propsFolder);
						return location;
					} catch (IOException ioe) {
						printOutLog("ERROR", stackTraceString(ioe));
					} finally {
						if (file != null) {
							try {
								file.close();
							} catch (IOException ignore) {}
						}
					}
				}
			}
		} else {
			// Tried in order: class path, then the -javaagent input argument, then the EG_BTM_HOME
			// property; the first non-null result wins.
			location = getEGAgentInstallDirectory();
			if(location == null) {
				location = getAgentDirFromInputArgs();
			}
			if(location == null) {
				location = System.getProperty("EG_BTM_HOME");
			}
			setEgSystemProperties(location,propsFolder);
		}
		return location;
	}

	/**
	 * Does nothing for a null location; otherwise EG_BTM_HOME becomes the properties directory
	 * when one is known, else the jar directory, which then also serves as propsHome.
	 */
	private static void setEgSystemProperties(String location,String propsFolder) {
		if (location != null) {
			if (propsFolder != null && propsFolder.length() > 0) {
				location = propsFolder;
				System.setProperty("EG_BTM_HOME", location);
			} else {
				propsHome = location;
				System.setProperty("EG_BTM_HOME", location);
			}
			if (location != null && location.length() > 0) {
				if(logHome != null && logHome.length() > 0) {
					// For "none" in any case the property becomes none and logFolderHome keeps its
					// prior value, so the validation below only replaces the property when that
					// value is non-empty.
					if(logHome.equalsIgnoreCase("none")) {
						System.setProperty("EG_LOG_HOME", "none");
					}else {
						logFolderHome = logHome;
						System.setProperty("EG_LOG_HOME", logFolderHome);
					} 
				} else {
					logFolderHome = location;
					System.setProperty("EG_LOG_HOME", logFolderHome);
				}
				
				// The validated directory replaces the chosen one, so EG_LOG_HOME always ends on
				// the first writable candidate found.
				String validLogFolderHome = validateLogFolderHome(logFolderHome);
				if (validLogFolderHome != null && validLogFolderHome.length() > 0) {
					logFolderHome = validLogFolderHome;
					System.setProperty("EG_LOG_HOME", logFolderHome);
				}
			}
		}
	}

	/**
	 * Tries the given directory, EG_BTM_HOME, java.io.tmpdir, /home/$USER/tmp (created first),
	 * /tmp, the TEMP variable and SYSTEMROOT/Temp, returning the first that exists and is writable
	 * and recording a location code for it.
	 */
	private static String validateLogFolderHome(String logFolderHome) {
		if (logFolderHome != null) {
			if (isFileWritePermissionAvailable(logFolderHome)) {
				LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC001);
				return logFolderHome; // input directory has read/write
										// permission
			}

			String potentialLogFolderHome = System.getProperty("EG_BTM_HOME");
			if (potentialLogFolderHome != null && isFileWritePermissionAvailable(potentialLogFolderHome)) {
				LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC002);
				return potentialLogFolderHome;
			}

			potentialLogFolderHome = System.getProperty("java.io.tmpdir");
			if (isFileWritePermissionAvailable(potentialLogFolderHome)) {
				LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC003);
				return potentialLogFolderHome;
			}

			String userName = System.getenv("USER");
			if (userName != null && userName.length() > 0) {
				try {
					potentialLogFolderHome = "/home/" + userName + "/tmp";
					new File(potentialLogFolderHome).mkdir();
					if (isFileWritePermissionAvailable(potentialLogFolderHome)) {
						LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC004);
						return potentialLogFolderHome;
					}
				} catch (Exception ignore) {
				}
			}

			potentialLogFolderHome = "/tmp";
			if (isFileWritePermissionAvailable(potentialLogFolderHome)) {
				LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC005);
				return potentialLogFolderHome;
			}

			// From here the parameter itself is reassigned, so if nothing qualifies the method
			// returns the TEMP value or SYSTEMROOT/Temp as last set, possibly null.
			logFolderHome = System.getenv("TEMP");
			if (isFileWritePermissionAvailable(logFolderHome)) {
				LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC004);
				return logFolderHome;
			}

			String systemRoot = System.getenv("SYSTEMROOT");
			if (systemRoot != null && systemRoot.length() > 0) {
				logFolderHome = systemRoot + "/Temp";
				if (isFileWritePermissionAvailable(logFolderHome)) {
					LogCleaner.setLogLocationCode(LogCleaner.LogCode.LC005);
					return logFolderHome;
				}
			}
			printOutLog("INFO", logFolderHome + " - eG BTM is unable write logs due to READ/WRITE permission : "
					+ logFolderHome);
		}
		return logFolderHome;
	}

	/**
	 * A path passes only if it exists and File.canWrite reports true; null yields false, and each
	 * check is logged.
	 */
	private static boolean isFileWritePermissionAvailable(String input) {
		boolean status = false;
		if (input != null) {
			File file = new File(input);
			boolean exist = file.exists();
			boolean canWrite = file.canWrite();
			printOutLog("INFO", input + " - isExist : " + exist + ", canWrite : " + canWrite);
			if (exist && canWrite) {
				status = true;
			}
		}
		return status;
	}

	/**
	 * Checks the last class path entry first and otherwise scans all entries in order; matching is
	 * a substring test on the jar name, and any exception is logged and yields null.
	 */
	private static String getEGAgentInstallDirectory() {
		String installDirectory = null;
		try {
			final String classPath = System.getProperty("java.class.path");

			String lastEntry = classPath.substring(classPath.lastIndexOf(File.pathSeparator) + 1);
			if (lastEntry.contains(btmJarName)) {
				installDirectory = getInstallDirPath(lastEntry);
			} else {
				StringTokenizer strTokens = new StringTokenizer(classPath, File.pathSeparator);
				while (strTokens.hasMoreTokens()) {
					String newToken = strTokens.nextToken();
					if (newToken.contains(btmJarName)) {
						installDirectory = getInstallDirPath(newToken);
						break;
					}
				}
			}
		} catch (Exception ex) {
			printOutLog("ERROR", stackTraceString(ex));
		}
		return installDirectory;
	}

	/**
	 * Returns the canonical parent of an existing entry, e.g. "lib/eg_btm.jar" run from /opt/eg
	 * gives "/opt/eg/lib"; a missing file or an IOException gives null.
	 */
	private static String getInstallDirPath(String classPathEntry) {
		String javaDirectory = null;
		if (new File(classPathEntry).exists()) {
			final File parentDirectory = new File(classPathEntry).getParentFile();
			if (parentDirectory != null) {
				try {
					javaDirectory = parentDirectory.getCanonicalPath();
				} catch (IOException ignore) {
				}
			}
		}
		return javaDirectory;
	}

	/**
	 * Takes the first -javaagent argument naming the jar, e.g.
	 * "-javaagent:/opt/eg/lib/eg_btm.jar=EG_LOG_HOME=/x" gives jvmInput
	 * "/opt/eg/lib/eg_btm.jar=EG_LOG_HOME=/x", the "/eg_btm.jar" match at index 11 and the
	 * location "/opt/eg/lib".
	 */
	private static String getAgentDirFromInputArgs() {
		List runtimeArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		String location = null;
		String runtimeArgumentsEntry = null;
		if (runtimeArguments != null) {
			for (int i = 0; i < runtimeArguments.size(); i++) {
				runtimeArgumentsEntry = (String) runtimeArguments.get(i);
				if (runtimeArgumentsEntry.startsWith("-javaagent:")
						&& runtimeArgumentsEntry.indexOf(btmJarName) >= 0) {
					printOutLog("INFO", "Found -javaagent args :" + runtimeArgumentsEntry);
					String jvmInput = runtimeArgumentsEntry.substring("-javaagent:".length());
					if (jvmInput.length() > 0) {
						int indexUpToWhichTruncate = jvmInput.lastIndexOf("/" + btmJarName);
						if (indexUpToWhichTruncate == -1) {
							indexUpToWhichTruncate = jvmInput.lastIndexOf("\\" + btmJarName);
						}
						// Index 0, as in "/eg_btm.jar", leaves no directory before the name, so it
						// is rejected like a missing match and the scan goes on.
						if (indexUpToWhichTruncate > 0) {
							location = jvmInput.substring(0, indexUpToWhichTruncate);
							break;
						} else {
							printOutLog("WARN", " Could not parse BTM home directory based on -javaagent entry " + jvmInput);
						}
					}
				}
			}
		}
		return location;
	}

	/**
	 * Returns the full trace text for the logs; if rendering fails it logs that failure and
	 * returns null, which callers then concatenate as the text "null".
	 */
	private static String stackTraceString(Throwable t) {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		} catch (Exception e) {
			printOutLog("ERROR", "Exception occured while converting stacktrace " + stackTraceString(e));
			return null;
		}
	}

	/**
	 * Used through reflection for LIST, while the attach branch calls VirtualMachine directly, so
	 * both need the attach API on the class path.
	 */
	private static final String VM_CLASS = "com.sun.tools.attach.VirtualMachine";
	

	/**
	 * With "LIST" prints each visible JVM as "pid - name"; otherwise args[0] is a process ID and
	 * an optional args[1] is forwarded to the target as an extra comma-separated token.
	 */
	public static void main(String[] args) throws RuntimeException {
		if (args.length == 0) {
			System.out.println("******************************************************\n");
			System.out.println("Usage : java com.eg.agent.Agent [LIST] or [<<PID>>]");
			System.out.println("\n******************************************************");
			return;
		}

		try {
			if (args[0].equals("LIST")) {
				Method method = Class.forName(VM_CLASS).getMethod("list");
				method.setAccessible(true);
				List vms = (List) method.invoke(null);
				if (vms != null && vms.size() > 0) {
					System.out.println("******************************************************");
					System.out.println("Found the following Java Virtual Machines(JVM).");
					System.out.println("******************************************************");
					for (int i = 0; i < vms.size(); i++) {
						Object vmDesc = vms.get(i);
						Method displayNameMethod = vmDesc.getClass().getMethod("displayName");
						Method idMethod = vmDesc.getClass().getMethod("id");
						String displayName = (String) displayNameMethod.invoke(vmDesc);
						String pid = (String) idMethod.invoke(vmDesc);
						System.out.println(pid + "  -  " + displayName);
					}
				} else {
					System.out.println("\n No Java Virtual Machines(JVM) found.");
				}
			} else {
				String pid = args[0];
				String configDirectory = null;
				if(args.length > 1) {
					configDirectory = args[1];
				}
				// The code source of this class yields the jar path sent to loadAgent; its parent
				// becomes homeDir, e.g. "/opt/eg/lib/eg_btm.jar" gives "/opt/eg/lib".
				String agentJar = convertFileSeparators(
						new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
						File.separatorChar);
				String homeDir = agentJar.substring(0, agentJar.lastIndexOf(File.separator));
				
				StringBuilder inputString = new StringBuilder();
				// The resulting string, e.g.
				// "EG_BTM_HOME=/opt/eg/lib,EG_PROPS_HOME=/opt/eg/props", reaches agentmain, where
				// setSystemProperties and processArguments both split it on commas and the first
				// '='.
				inputString.append("EG_BTM_HOME").append("=").append(homeDir);
				if(configDirectory != null) {
					inputString.append(",").append(configDirectory);
				}
				
				// Any failure, including an unknown PID or a target that refuses the attach, is
				// caught below and logged, not thrown.
				VirtualMachine vm = VirtualMachine.attach(pid);
				vm.loadAgent(agentJar, inputString.toString());
				System.out.println("Load Agent (-javaagent) request to the process ID " + pid + " is sent successfully.");
				System.out.println("To know detailed information/status about addition of -javaagent, please look at the application server log file.");
				System.out.println("BTM jar file is used from " + agentJar + " directory.");
			}
		} catch (Throwable e) {
			printOutLog("ERROR", "Exception occured while using VM Attach " + stackTraceString(e));
		}
	}

	/**
	 * Only acts on Windows, e.g. "/C:/eg/lib/x.jar" becomes "\C:\eg\lib\x.jar" and then
	 * "C:\eg\lib\x.jar"; on other platforms the path is returned unchanged.
	 */
	private static String convertFileSeparators(String path, char fileSeparatorChar) {
		if (fileSeparatorChar == '\\') { // Windows
			// if there are slashes in the path, we assume that all slashes
			// have been misconverted, so we reconvert them here
			if ((path != null) && (path.indexOf('/') != -1)) {
				path = path.replace('/', '\\');
				if (path.charAt(0) == '\\') {
					// get rid of a leading backslash left over from
					// the converted leading '/' of an absolute path
					path = path.substring(1);
				}
			}
		}
		return path;
	}

	public static String getBtmJarName() {
		return btmJarName;
	}
	
	/**
	 * Writes to standard output because no logging framework is set up this early; an empty level
	 * becomes INFO and a null message prints nothing.
	 */
	private static void printOutLog(String level , String message ) {
		if(level == null || level.length() == 0 ) {
			level = "INFO";
		} 
		if(message != null) {
			System.out.println(new Date() + " " + level + "  [eG BTM] - " + message);
		}

	}
	
	/**
	 * @return EgJavaAgent Object
	 */
	static EgJavaAgent getJavaAgentObject(){
		if(eGJavaAgent != null) {
			return (EgJavaAgent) eGJavaAgent;
		}
		return null;
	}
	
	/**
	 * premain loads the class of this name reflectively and casts its Instrumentation-taking
	 * constructor to JavaModuleUtil, so this constant and that constructor's signature must stay
	 * in step.
	 */
	private static final String JAVA_MODULE_UTILITY_CLASS = "com.eg.agent.module.c";

}
