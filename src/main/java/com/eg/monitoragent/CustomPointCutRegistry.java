/*
 * Keeps a registry of custom pointcuts read from POINTCUT-prefixed properties and answers lookups
 * by class, method and descriptor. updateProperties compares the incoming definitions with those
 * applied last time and passes only new or changed ones to registerCustomPointCuts. That method
 * splits each value into an optional display label and a comma list of class:method:descriptor
 * entries, which fill three maps. The classes touched are handed to PointCutUpdater, and the label
 * map is published under "CustomPC". Nothing here removes entries from the maps.
 */
package com.eg.monitoragent;

import com.eg.agent.PointCutUpdater;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This Class is responsible for Registering the Custom PointCuts defined via Properties file
 */
public class CustomPointCutRegistry {

	/**
	 * Maps "Custom_" plus the key suffix to the text before '#' in the value.
	 */
	private final Hashtable<String, String> pointCutLabels;
	// This ConcurrentHashMap would Hold the Custom PointCut Keys
	private final ConcurrentHashMap<String, String> pointCutKeys;
	/**
	 * Slash-form class name to the method names registered for it, without descriptors; a method
	 * appears once per class.
	 */
	private final ConcurrentHashMap<String, ArrayList<String>> pointCutMethods;
	// This properties object will hold the Custom PointCut definition from Properties file
	private final Properties pendingProperties;
	// This properties object will hold the Applied Custom PointCut definition from Properties file
	private final Properties appliedProperties;
	/**
	 * Null if the constructor threw PointCutException, in which case getInstance returns null.
	 */
	private static final CustomPointCutRegistry instance;
	


	static {
		CustomPointCutRegistry registry = null;
		try {
			registry = new CustomPointCutRegistry();
			
		} catch (PointCutException exp) {
		}
		instance = registry;
	}

	private CustomPointCutRegistry() {

		pointCutLabels = new Hashtable<String, String>();
		pointCutKeys = new ConcurrentHashMap<String, String>();
		pointCutMethods = new ConcurrentHashMap<String, ArrayList<String>>();
		pendingProperties = new Properties();
		appliedProperties = new Properties();
	}

	public static CustomPointCutRegistry getInstance() {
		return instance;
	}
	/**This function gets the latest properties
	 * and finds whether any properties are new or have the same key but a changed value.
	 * Based on that, this function frames the create/update properties and 
	 * calls registerCustomPointCuts function 
	 */
	public void updateProperties(Properties btProperties) {

		Enumeration keys = btProperties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Only keys with this prefix are staged; every other property is ignored.
			if (key != null && key.startsWith("POINTCUT")) {
				String value = btProperties.getProperty(key);
				pendingProperties.put(key, value);
			}
		}
		// With no POINTCUT key staged, this returns before appliedProperties changes, so the
		// previous applied set is kept.
		if (pendingProperties.isEmpty()) {
			return;
		}
		Properties newProperties = new Properties();
		keys = pendingProperties.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = pendingProperties.getProperty(key);
			// If applied holds POINTCUT_A=x, an incoming POINTCUT_A=x is skipped, while
			// POINTCUT_A=y or a new POINTCUT_B goes to registration.
			if (appliedProperties.containsKey(key)) {
				if (appliedProperties.getProperty(key).equals(value)) {
					continue;
				} else {
					newProperties.put(key, value);
				}
			} else {
				newProperties.put(key, value);
			}
		}
		// The applied set is replaced by this round's keys, so a key missing now is forgotten and
		// registered again if it returns; its earlier map entries stay.
		appliedProperties.clear();
		appliedProperties.putAll(pendingProperties);
		pendingProperties.clear();
		if (newProperties.size() > 0) {
			registerCustomPointCuts(newProperties);
		}

	}
	private final void registerCustomPointCuts(Properties properties) {

		int lastIndex;
		Enumeration keys = properties.keys();
		ArrayList updateList = new ArrayList();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			try {

				// The label is the text after the last underscore, e.g. "POINTCUT_Orders" gives
				// "Custom_Orders"; lastIndex > 0 skips keys with no underscore or only a leading
				// one.
				lastIndex = key.lastIndexOf("_");
				if (lastIndex > 0) {
					String label = key.substring(lastIndex + 1);
					String pointCutValue = properties.getProperty(key);
					if (pointCutValue != null && pointCutValue.length() > 0) {
						label = "Custom_" + label;
						// A '#' at index 0 is not treated as a separator, so the whole value is
						// parsed as entries.
						int i = pointCutValue.indexOf("#");
						if (i > 0) {
							String pointCutLabel = pointCutValue.substring(0, i);
							if (pointCutLabel != null && pointCutLabel.length() > 0) {
								pointCutLabels.put(label, pointCutLabel);
							}
							pointCutValue = pointCutValue.substring(i + 1);
						}
						if (pointCutValue.length() > 0)  {
							parseCustomPointCut(pointCutValue, label, updateList);
						}
					}
				}
			} catch (Exception e) {
				Log.logger.error("Exception while iterating custom pointcut- {} {}", key, e);
			}
		}
		if (updateList.size() > 0) {
			// updateList holds each class once, gathered across all keys of this call.
			new PointCutUpdater(updateList);
		}

		logPointCutDetails();
		// Published again after every registration round.
		ConfigRegistry.putConfig("CustomPC", pointCutLabels);
	}
	/** Registers each cls:method:desc entry (class in dot or slash form) and lists its class in updateList. */
	private final void parseCustomPointCut(String pointCutValue, String customKey, ArrayList updateList) {

		StringTokenizer st = new StringTokenizer(pointCutValue, ",");
		String className = null;
		String pointCut = null;
		String methodName = null;

		while (st.hasMoreTokens()) {
			pointCut = st.nextToken();
			if (pointCut != null && pointCut.length() > 0) {
				StringTokenizer pointCutSt = new StringTokenizer(pointCut, ":");
				// Entries without exactly three colon-separated parts are skipped silently, so a
				// descriptor that itself contains ':' is dropped.
				if (pointCutSt.countTokens() == 3) {
					// "com.x.A" becomes "com/x/A", so lookups must use the slash form.
					className = pointCutSt.nextToken().trim().replace('.', '/');
					methodName = pointCutSt.nextToken().trim();
					if (!updateList.contains(className)) {
						updateList.add(className);
					}
					if (pointCutMethods.containsKey(className)) {
						ArrayList methodList = pointCutMethods.get(className);
						if (!methodList.contains(methodName)) {
							methodList.add(methodName);
							pointCutMethods.put(className, methodList);
						}
					} else {
						ArrayList methodList = new ArrayList();
						methodList.add(methodName);
						pointCutMethods.put(className, methodList);
					}
					// e.g. "com/x/A:run:()V" maps to "Custom_Orders"; a later entry with the same
					// triple overwrites the label.
					pointCutKeys.put(className + ":" + methodName + ":" + pointCutSt.nextToken().trim(), customKey);
				}
			}
		}
	}
	private final void logPointCutDetails() {

		try {
			// The whole dump is skipped unless info logging is enabled.
			if (Log.logger.isInfoEnabled()) {

				Log.logger.info("********** Custom PointCut Details *****************");
				if (pointCutMethods != null && pointCutMethods.size() > 0) {
					Enumeration keys = pointCutMethods.keys();
					while (keys.hasMoreElements()) {
						String className = (String) keys.nextElement();
						ArrayList methodList = pointCutMethods.get(className);
						Log.logger.info("{} == {}", className, methodList);
					}
				}
				if (pointCutKeys != null && pointCutKeys.size() > 0) {
					Enumeration keys = pointCutKeys.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = pointCutKeys.get(key);
						Log.logger.info("{} == {}", key, value);
					}
				}
				if (pointCutLabels != null && pointCutLabels.size() > 0) {
					Iterator it = pointCutLabels.keySet().iterator();
					String key, value;
					while (it.hasNext()) {
						key = (String) it.next();
						value = pointCutLabels.get(key);
						Log.logger.info("{} == {}", key, value);
					}
				}
			}
		} catch (PointCutException e) {
		
		}
	}
	/**
	 * Function which checks whether class name is in Registry
	 * @param className
	 */
	public boolean hasPointCutClass(String className) {
		try {
			// Keys are stored in slash form, so a dotted class name is not found.
			if (pointCutMethods.containsKey(className)) {
				return true;
			}
		} catch (PointCutException e) {
			return false;
		}
		return false;
	}
	
/**
 * Function which gets the registered methods from registry
 * @param className
 */
	public ArrayList getPointCutMethods(String className) {

		try {
			return pointCutMethods.get(className);
		} catch (PointCutException e) {
			return null;
		}
	}

	public String getPointCutLabel(String key) {
		try {
			return pointCutLabels.get(key);
		} catch (PointCutException e) {
			return null;
		}
	}
	/**
	 * Function to get the Key information for the class, method and method descriptor in the registry
	 * @param className
	 * @param method
	 * @param descriptor
	 */
	public String getPointCutKind(String className, String method,
			String descriptor) {
		try {
			// Builds the same class:method:descriptor shape that parseCustomPointCut stores.
			StringBuffer pointCutKey = new StringBuffer(className).append(":")
					.append(method).append(":").append(descriptor);
			String label = pointCutKeys.get(pointCutKey
					.toString());
			if (label != null) {
				return label;
			}
			// Any triple not registered falls back to "POJO".
			return "POJO";
		} catch (PointCutException ep) {
			return null;
		}
	}

}
