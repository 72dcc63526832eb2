package com.eg.monitoragent;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.SessionHasher;
import com.eg.agent.trace.utils.StatusMetrics;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.ux.IcMeasure;
import com.eg.agent.ux.IcMeasureRegistry;
import com.eg.jtm.learning.LearningController;
import com.eg.jtm.learning.LearningExecutor;
import com.eg.jtm.learning.LearningTask;
import com.eg.rum.RumBtmIntegrationHelper;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodEventProcessor {

	/**
	 * The per-thread recorder used by thread pool threads processing an active
	 * request.
	 */
	private static ThreadLocal<RequestIdentifier> currentRequest;

	/**
	 * The per-thread recorder used by submitted task threads that inherit from a
	 * parent thread
	 */
	private static InheritableThreadLocal<RequestIdentifier> inheritedRequest;

	private final static String psKey = "PS";
	
	/**
	 * Creates the thread locals holding the current request.
	 */
	static {
		// Both thread locals are created once, when the class loads, and are shared by every
		// request.
		try {
			currentRequest = new ThreadLocal<RequestIdentifier>();
			inheritedRequest = new InheritableThreadLocal<RequestIdentifier>();
		} catch (TraceSafetyException tse) {
		}
	}

	/**
	 * Solely constructor. Does nothing.
	 */
	private MethodEventProcessor() {
	}

	/**
	 * Returns the guid of the current request
	 * 
	 * @return The guid of the current request
	 */
	public static String getCurrentGuid() {
		String guid = null;
		RequestIdentifier identifier = currentRequest.get();
		if (identifier != null) {
			guid = identifier.getGuid();
		}
		return guid;
	}

	/**
	 * Returns the current request of the current thread
	 * 
	 * @return the current request of the current thread
	 */
	public static RequestIdentifier getCurrentRequest() {
		try{
			return currentRequest.get();
		}catch(TraceSafetyException ss){
			return null;
		}
	}

	/**
	 * Clears the ThreadLocal containing any reference to the current request in flight
	 */
	public static void clearThreadLocals() {
		try{
			currentRequest.remove();
			inheritedRequest.remove();
			RootTracer.pojoBlockLocal.set(null);
			RootTracer.sqlBlockLocal.set(null);
		}catch(TraceSafetyException ts){}
	}

	/**
	 * Ends the current request performed by this thread. Encapsulates the event
	 * end processing code.
	 */
	static void endCurrentRequest() {
		// Finishes any request bound to this thread and then always clears the thread locals, even
		// when no request was bound.
		RequestIdentifier identifier = currentRequest.get();
		if (identifier != null) {
			identifier.finish();
		}
		clearThreadLocals();
	}

	/**
	 * Starts a new event without any servlet objects.
	 * 
	 * @param identifier
	 *            the current RequestIdentifier, or null
	 * @param args
	 *            the request properties
	 * @param eventType
	 *            the type of event to start
	 * @param eventName
	 *            the event
	 * @param methodInfo
	 *            the label to attach to the event
	 * @param rawDetails
	 *            the raw details for the configured method
	 * @param startTS
	 *            the start timestamp of the event
	 * @param uri
	 *            the raw URI of the request
	 * @return true if the event was recorded
	 */
	public static boolean eventStarted(RequestIdentifier identifier, Map args, String eventType, String eventName,
			String methodInfo, String rawDetails, long startTS, String uri) {
		boolean success = false;
		try {
			success = processEventStart(identifier, args, eventType, eventName, methodInfo, rawDetails, startTS, uri,
					null, null, null);
		} catch (TraceSafetyException tse) {
		}
		return success;
	}

	/**
	 * Processes the event for the configured methods
	 * 
	 * @param identifier
	 *            The <code>RequestIdentifier</code> object
	 * @param args
	 *            The Map object containing HTTP headers, HTTP Params, HTTP
	 *            Cookies etc.
	 * @param eventType
	 *            The Type of the event
	 * @param eventName
	 *            The event.
	 * @param methodInfo
	 *            The details of this computing element.
	 * @param rawDetails
	 *            The raw details for the configured method.
	 * @param startTS
	 *            The start timestamp of the event
	 * @param uri
	 *            The Raw URI of this computing element/request.
	 * @param responseObj
	 *            The HttpServletResponse object related to the request
	 * @param requestObj
	 *            The HttpServletRequest object related to the request
	 * @param applicationObj
	 *            The ServletContext object relared to the request.
	 * @return True : Processed the event and recorded the details. False :
	 *         Failed to record the details.
	 */
	public static boolean processEventStart(RequestIdentifier identifier, Map args, String eventType, String eventName,
			String methodInfo, String rawDetails, long startTS, String uri, Object responseObj, Object requestObj,
			Object applicationObj) {
		boolean success = false;
		try {
			// Start a new request only if there's no associated RI.
			if (identifier == null) {
				// Let's check whether inheritedRequest is not null.
				// If inheritedRequest is not null, then it may be processing the child thread/JMS details.
				RequestIdentifier inherited = inheritedRequest.get();				
				// With no inherited request this is a fresh entry point. It is only recorded when
				// a URI is present and the event type is a front end component; in every other
				// case the call returns false and nothing is bound.
				if (inherited == null) {
					// URI is mandatory for singular entry points.
					if (uri != null) {

						// Check whether the event type is a FE Component or not
						if (MethodInfo.isFrontEndComponent(eventType)) {
							String guid = null;
							boolean isKeyTransaction = false;
							if (args != null) {
								if (args.containsKey("eG-GUID")) {
									guid = (String) args.get("eG-GUID");
								}

								if (args.containsKey("KEY_TRANSACTION")) {
									isKeyTransaction = true;
								}

							}

							// Create a new event, put methodInfo and GUID in to that. 
							RequestIdentifier newRI = new RequestIdentifier(new MethodInfo(), "Web",
									guid, startTS, isKeyTransaction);

							bindRequest(newRI, responseObj);
							success = newRI.startEvent(eventName, methodInfo, rawDetails, startTS, args, eventType, uri);
							AgentLogger.logger.debug("{}    EventStarted    {}    {}    {}    {} ", eventType,
									newRI.getGuid(), args == null ? null : (String) args.get("requestID"), eventName,
									methodInfo);

							// IC measures are read at request start only when both the request and
							// the servlet context objects are available and the registry is
							// enabled.
							if (requestObj != null && applicationObj != null && IcMeasureRegistry.isEnabled()) {
								processIcMeasures(responseObj, requestObj, applicationObj, newRI, true);
							}

							// Send the RUM integration data only for web requests.
							if (responseObj != null && newRI.isWebRequest()) {
								sendRumData(newRI, responseObj, requestObj, "-", args);
							}

						}
					}
				} else {
					// There is a RI, hence the current thread is child thread or JMS entry point
					if (eventType.equals("THREAD")) {

						// Retrieve the thread
						long cThreadId = Thread.currentThread().getId();
						String cThreadName = Thread.currentThread().getName();
						
						AgentLogger.logger.debug("NEW THREAD CALL found {} & ID {} . Is RequestIdentifier Object ( from inheritReqIdTL ) Presents?  {} ", cThreadName,cThreadId,(inherited != null));						
					
						// Does this thread information exist in parent RI ?
						String[] parentDetails = inherited.getThreadDetails(cThreadId);

						if (parentDetails == null) {
							AgentLogger.logger.debug("Parent Details Not Found for THREAD CALL : {}  & ID {} ", cThreadName, cThreadId);							
						} else {

							// Read the values of the parent thread
							MethodInfo mInfo = inherited.getMethodInfo();
							boolean isKeyTransaction = inherited.isKeyTransaction();
							
							String matchedURLPattern = null;
							if (mInfo != null) {
								matchedURLPattern = mInfo.getUrlPatternsMatched();
							}

							if (matchedURLPattern != null) {

								Map parentProperties = mInfo.getProperties();

								String threadInfo = cThreadName + "[" + cThreadId + "]";
								// parentDetails holds the parent GUID at index 0 and the GUID to
								// use for the child request at index 1.
								String parentGUID = parentDetails[0];
								String childGUID = parentDetails[1];
								// buildAsyncProperties returns null when it fails, and
								// childThreadProps is then dereferenced in the debug log below.
								// That exception is caught by the outer catch.
								HashMap childThreadProps = buildAsyncProperties(parentProperties, threadInfo, parentGUID);

								AgentLogger.logger.debug("NEW ASYNC CALL FOUND FOR PATTERN : {} & THREAD DETAILS : {} isKeyTransaction? {} ", matchedURLPattern, threadInfo, isKeyTransaction);

								RequestIdentifier newri = new RequestIdentifier(new MethodInfo(), "Thread", childGUID, startTS, isKeyTransaction);
								bindRequest(newri, null);

								// The child event uses the parent's matched URL pattern in place
								// of a raw URI, so its statistics are grouped under the same
								// pattern as the parent.
								success = newri.startEvent(eventName, methodInfo, rawDetails, startTS, childThreadProps, eventType, matchedURLPattern);
								
								AgentLogger.logger.debug("{}    EventStarted    {}    {}    {}    {} ", eventType, newri.getGuid(), (String) childThreadProps.get("requestID"), eventName, methodInfo);
							}
						}
					} else if (eventType.equals("JMS_ENTRY")) {
						boolean isKeyTransaction = inherited.isKeyTransaction();
						if (args != null) {
							String guid = (String) args.get("eG-GUID");
							// A propagated GUID of "-" suppresses the JMS request entirely. A null
							// GUID still creates a request. When args is null, no request is
							// created at all.
							if (guid != null && guid.equals("-")) {
								// DO NOT CREATE a new RI and Don't Process
								// this event
							} else {
								// Create a new request for the JMS entry with the propagated GUID.
								RequestIdentifier newRI = new RequestIdentifier(new MethodInfo(), "JMS", guid, startTS, isKeyTransaction);
								
								bindRequest(newRI, null);

								success = newRI.startEvent(eventName, methodInfo, rawDetails, startTS, args, eventType, uri);
								AgentLogger.logger.debug("{}    EventStarted    {}    {}    {}    {} ", eventType, newRI.getGuid(), (String) args.get("requestID"), eventName, methodInfo);
							}
						}

					}
				}
			} else {
				// Process the next event using the current RI
				boolean eventStatus = false;
				try {
					// Exceptions from the nested event are swallowed here and the method returns
					// false. The outer catch, which clears the thread locals, is bypassed, so the
					// current request stays bound.
					eventStatus = identifier.startSimpleEvent(eventName, methodInfo, rawDetails, startTS, args, eventType);
					AgentLogger.logger.debug("{}    EventStarted    {}    {}    {}    {} ", eventType, identifier.getGuid(), eventName, methodInfo, args);					
				} catch (Exception ex) {
					
				}
				return eventStatus;
			}
		} catch (Exception ex) {
			// Any failure after bindRequest leaves the thread locals pointing at a half-started
			// request. They are cleared here so the next request on this pooled thread does not
			// inherit it.
			AgentLogger.logger.warn("[MethodEventProcessor - eventStarted ] Exception while recording an event start",ex);
			success = false;
			// During exception, Clear the TL's that are being set in bindRequest method.
			clearThreadLocals();
		}
		return success;
	}

	/**
	 * Exit processing code for SQL events
	 * 
	 * @param identifier
	 *            the Request Id
	 * @param sqlError
	 *            failure status of the SQL execution
	 * @param tsDelta
	 *            execution time in milliseconds
	 * @param config
	 *            The configured SQL Object which will be holding the SQL
	 *            Counters
	 */
	public static void sqlEventEnded(RequestIdentifier identifier, boolean sqlError, long tsDelta, Object config) {
		try {
			if (identifier != null) {
				AgentLogger.logger.debug("{}    EventEnded    {}    {}    {}", identifier.getEventInfo().getType(), identifier.getGuid(), 
						identifier.getEventInfo().getClassName(), identifier.getEventInfo().getMethodName());

				if (identifier.endSqlEvent(sqlError, tsDelta, config) == true) {					
				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("[MethodEventProcessor - sqlEventEnded ] Exception {} ", ex);
		}
	}

	/**
	 * @param responseObj
	 *            The HTTP Response object
	 * @param requestObj
	 *            The HTTP Request object
	 * @param applicationObj
	 *            The Servlet context object
	 * @param identifier
	 *            The RequestIdentifier Object
	 * @param isStart
	 *            Indicates whether the method invoked to process the IC
	 *            measures in the start of the transaction or end of the
	 *            transaction. true - The method is invoked in the start of the
	 *            transaction. false - The method is invoked in the end of the
	 *            transaction.
	 */
	private static void processIcMeasures(Object responseObj, Object requestObj, Object applicationObj,
			RequestIdentifier identifier, boolean isStart) {

		// Nothing to do once all IC measures are processed.
		if (identifier.isDone()) {
			return;
		}

		String urlToRecord = null;

		try {

			// Get the raw URL and normalize it.
			String url = identifier.getMethodInfo().getRawURL();
			urlToRecord = IcMeasureRegistry.normalizeUrl(url);

			// Process Static Method return values.
			processStaticMethodMeasures(responseObj, requestObj, applicationObj, isStart, urlToRecord, identifier);

			if (identifier.isDone()) {
				return;
			}

			// Process Session Attribute values
			processSessionMeasures(responseObj, requestObj, applicationObj, isStart, urlToRecord, identifier, url);

			if (identifier.isDone()) {
				return;
			}

			// Process Request parameter values
			processRequestParameterMeasures(requestObj, identifier, urlToRecord);

		} catch (Exception ex) {
			AgentLogger.logger.warn("[IC_for_APM] Exception occured while processing IC Measures !!!.. {} ", ex);
		}
		identifier.markIcProcessed(isStart);

	}

	/**
	 * Reads the configured HTTP request parameter measures for the given URL.
	 * 
	 * @param requestObj
	 *            The HTTP Request object
	 * @param identifier
	 *            The RequestIdentifier Object
	 * @param urlToRecord
	 *            The normalized URL of this HTTP transaction.
	 */
	private static void processRequestParameterMeasures(Object requestObj, RequestIdentifier identifier,
			String urlToRecord) {

		try {
			Enumeration elements = IcMeasureRegistry.getRequestParamMeasures().elements();
			while (elements.hasMoreElements()) {

				IcMeasure icMeasure = (IcMeasure) elements.nextElement();
				if (icMeasure == null) {
					continue;
				}

				// Check for the type in the Measure element.
				int type = icMeasure.getType();

				// Check whether the type is start of the transaction or end of
				// the transaction and check with the Value set in the
				// RequestIdentifier, so that already processed IC Measures
				// are skipped.
				boolean isInStart = identifier.isStartProcessed();
				boolean isInEnd = identifier.isEndProcessed();

				if (isInStart && isInEnd) {
					// All IC values are processed. Nothing to do here.
					break;
				}

				// If type == 1 and already IC is processed in the start of the
				// transaction, then skip it.
				if (type == 1 && isInStart) {
					continue;
				}

				// if type == 2 and already IC is processed in the end of the
				// transaction, then skip it.
				if (type == 2 && isInEnd) {
					continue;
				}

				// Parameter name
				String paramName = icMeasure.getParameterName();
				String measureId = icMeasure.getMeasureId();

				// Get the URL patterns
				ArrayList urlPatterns = icMeasure.getUrlPatterns();

				// Iterate urlPatterns
				for (int j = 0; j < urlPatterns.size(); j++) {
					String urlPattern = (String) urlPatterns.get(j);

					if (urlToRecord != null && urlPattern != null) {
						// Check whether the patterns are same.
						boolean isMatched = UrlPatternMatcher.matches(urlToRecord, urlPattern);

						if (isMatched) {
							AgentLogger.logger.info("[IC_for_APM] Started to process HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} [Measure id = {}] ", urlPattern, paramName, measureId);

							Object paramValue = getRequestParameter(requestObj, paramName);

							AgentLogger.logger.info("[IC_for_APM] Result of HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} result = {} ", urlPattern, paramName, paramValue);

							if (paramValue != null) {
								String value = paramValue.toString();

								// An overwriting measure replaces the value and ends the pattern
								// loop. Otherwise the value is appended. In both cases only the
								// first matching pattern is used.
								if (icMeasure.isOverwrite()) {
									identifier.setMeasureValue(value);
									AgentLogger.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ", measureId, value);
									break;
								} else {
									identifier.addMeasureValue(value);
									AgentLogger.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ", measureId, value);
								}
							}
							break;
						}
					}
				}

			}
		} catch (TraceSafetyException tse) {
		}
	}

	/**
	 * Process and get the Request parameter value.
	 * 
	 * @param requestObj
	 *            The HTTP Request object
	 * @param paramName
	 *            The parameter name
	 * @return the parameter value, or null if it could not be read
	 */
	private static Object getRequestParameter(Object requestObj, String paramName) {
		Object dataObject = null;
		Method getparameterMethod = null;
		try {
			getparameterMethod = requestObj.getClass().getMethod("getParameter", new Class[] { String.class });
			getparameterMethod.setAccessible(true);
			dataObject = getparameterMethod.invoke(requestObj, new Object[] { new String(paramName) });

		} catch (Exception ex) {
			AgentLogger.logger.warn("[IC_for_APM] Exception occured while processing getRequestParameter !!!.. {} ", ex);
			dataObject = null;
		}

		return dataObject;
	}

	/**
	 * Process the Static Method measure.
	 * 
	 * @param responseObj
	 *            The HTTP Response object
	 * @param requestObj
	 *            The HTTP Request object
	 * @param applicationObj
	 *            The Servlet context object
	 * @param isStart
	 *            Indicates whether the method invoked to process the IC
	 *            measures in the start of the transaction or end of the
	 *            transaction. true - The method is invoked in the start of the
	 *            transaction. false - The method is invoked in the end of the
	 *            transaction.
	 * @param urlToRecord
	 *            The normalized URL of this HTTP transaction.
	 * @param identifier
	 *            The RequestIdentifier Object
	 */
	private static void processStaticMethodMeasures(Object responseObj, Object requestObj, Object applicationObj,
			boolean isStart, String urlToRecord, RequestIdentifier identifier) {

		try {
			ConcurrentHashMap staticMeasures = IcMeasureRegistry.getStaticMeasures();

			// Check if there's any static registry values. If yes, then get the
			// static values configured against the URI.
			if (staticMeasures != null) {

				// Get the enumeration of measures.
				Enumeration elements = staticMeasures.elements();

				// Iterate over the measures.
				while (elements.hasMoreElements()) {
					IcMeasure icMeasure = (IcMeasure) elements.nextElement();
					if (icMeasure == null) {
						continue;
					}

					// Check for the type in the Measure element.
					int type = icMeasure.getType();

					// Check whether the type is start of the transaction or end
					// of the transaction and check with the Value set in the
					// RequestIdentifier, so that already processed IC Measures
					// are skipped.
					boolean isInStart = identifier.isStartProcessed();
					boolean isInEnd = identifier.isEndProcessed();

					if (isInStart && isInEnd) {
						// All IC values are processed.
						break;
					}

					// If type == 1 and already processed Static IC measure in
					// the start of the transaction, then skip it.
					if (type == 1 && isInStart) {
						continue;
					}

					// if type == 2 and already processed the Static IC measure
					// in the end of the transaction, then skip it.
					if (type == 2 && isInEnd) {
						continue;
					}

					// Get the URL patterns
					ArrayList urlPatterns = icMeasure.getUrlPatterns();

					// Iterate urlPatterns
					for (int j = 0; j < urlPatterns.size(); j++) {
						String urlPattern = (String) urlPatterns.get(j);

						if (urlToRecord != null && urlPattern != null) {

							// Check whether the patterns are same.
							boolean isMatched = UrlPatternMatcher.matches(urlToRecord, urlPattern);
							boolean atStartOfTransaction = icMeasure.isAtStart();
							String measureId = icMeasure.getMeasureId();

							// If the pattern is matched and the type matches
							// the
							// process of this method
							if (isMatched) {
								if (isStart && atStartOfTransaction) {
									AgentLogger.logger.info("[IC_for_APM] Started to process IC static measure in the Start of the transaction [Measure id = {}]", measureId);

									// Invoke the method
									invokeStaticMeasure(requestObj, applicationObj, icMeasure, identifier);

									AgentLogger.logger.info("[IC_for_APM] Processed the IC static Measure in the Start of the transaction [Measure id = {}]", measureId);
									break;
								} else if (isStart == false && atStartOfTransaction == false) {
									AgentLogger.logger.info("[IC_for_APM] Started to process IC static measure in the End of the transaction [Measure id = {}]", measureId);
									invokeStaticMeasure(requestObj, applicationObj, icMeasure, identifier);
									AgentLogger.logger.info("[IC_for_APM] Processed the IC static Measure in the End of the transaction [Measure id = {}]", measureId);
									break;
								}
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("Exception while processing Static method measure..{}", ex);
		}
	}

	/**
	 * Iterates over the session measures if any and gets the Session attribute
	 * values.
	 * 
	 * @param responseObj
	 *            The response object
	 * @param requestObj
	 *            The Request object.
	 * @param applicationObj
	 *            The Servlet context object
	 * @param isStart
	 *            Indicates whether the method invoked to process the IC
	 *            measures in the start of the transaction or end of the
	 *            transaction. true - The method is invoked in the start of the
	 *            transaction. false - The method is invoked in the end of the
	 *            transaction.
	 * @param urlToRecord
	 *            The normalized URL of this HTTP transaction.
	 * @param identifier
	 *            The RequestIdentifier Object
	 * @param uri
	 *            Current URI (Raw)
	 */
	private static void processSessionMeasures(Object responseObj, Object requestObj, Object applicationObj,
			boolean isStart, String urlToRecord, RequestIdentifier identifier, String uri) {

		try {
			ConcurrentHashMap icSessionMeasures = IcMeasureRegistry.getSessionMeasures();
			if (icSessionMeasures != null && icSessionMeasures.size() > 0) {

				boolean isCommitted = false;

				// Do not process the IC session measures if the response is
				// already committed.

				if (responseObj != null) {
					Method isCommittedMethod = responseObj.getClass().getMethod("isCommitted");
					if (isCommittedMethod != null) {
						isCommittedMethod.setAccessible(true);
						Object obj = isCommittedMethod.invoke(responseObj, TraceUtils.NO_ARGS);
						if (obj != null) {
							isCommitted = ((Boolean) obj).booleanValue();
						}
					}
				}

				if (isCommitted == false) {

					// Iterate the session measures and get the value.
					Enumeration elements = icSessionMeasures.elements();
					while (elements.hasMoreElements()) {
						IcMeasure icMeasure = (IcMeasure) elements.nextElement();
						if (icMeasure == null) {
							continue;
						}

						// Checks the type.
						int type = icMeasure.getType();

						// Check whether the type is start of the transaction or
						// end
						// of the transaction and check with the Value set in
						// the
						// RequestIdentifier, so that already processed IC
						// Measures are skipped.
						boolean isInStart = identifier.isStartProcessed();
						boolean isInEnd = identifier.isEndProcessed();

						if (isInStart && isInEnd) {
							// All IC values are processed.
							break;
						}

						// If type == 1 and already processed Session IC measure
						// in the start of the transaction, then skip it.
						if (type == 1 && isInStart) {
							continue;
						}

						// if type == 2 and already processed the Session IC
						// measure
						// in the end of the transaction, then skip it.
						if (type == 2 && isInEnd) {
							continue;
						}

						// Get the URL patterns
						ArrayList urlPatterns = icMeasure.getUrlPatterns();

						// Iterate urlPatterns
						for (int j = 0; j < urlPatterns.size(); j++) {
							String urlPattern = (String) urlPatterns.get(j);

							if (urlToRecord != null && urlPattern != null) {

								// Check whether the patterns are same.
								boolean isMatched = UrlPatternMatcher.matches(urlToRecord, urlPattern);
								boolean atStartOfTransaction = icMeasure.isAtStart();
								String measureId = icMeasure.getMeasureId();
								// If the pattern is matched and the type matches
								// the
								// process of this method
								if (isMatched) {
									if (isStart && atStartOfTransaction) {
										AgentLogger.logger.info("[IC_for_APM] Started to process IC Session Measure in the Start of the transaction [Measure id = {}]", measureId);

										// Invoke the method
										readSessionValue(responseObj, requestObj, icMeasure, identifier);

										AgentLogger.logger.info("[IC_for_APM] Processed the IC Session Measure in the Start of the transaction [Measure id = {}]", measureId);
										break;
									} else if (isStart == false && atStartOfTransaction == false) {
										AgentLogger.logger.info("[IC_for_APM] Started to process IC Session Measure in the End of the transaction [Measure id = {}]", measureId);
										readSessionValue(responseObj, requestObj, icMeasure, identifier);
										AgentLogger.logger.info("[IC_for_APM] Processed the IC Session Measure in the End of the transaction [Measure id = {}]", measureId);
										break;
									}
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("Exception while processing Session Attribute measure.. {}", ex);
		}

	}

	/**
	 * Reads the Session value for the configured session measure.
	 * 
	 * @param responseObject
	 *            The Response Object
	 * @param requestObj
	 *            The Request Object
	 * @param icMeasureObj
	 *            The configured session measure
	 * @param identifier
	 *            The RequestIdentifier object
	 */
	private static void readSessionValue(Object responseObject, Object requestObj, IcMeasure icMeasureObj,
			RequestIdentifier identifier) {

		try {

			AgentLogger.logger.info("[IC_for_APM] Started to get the Session value [Measure id = {}]", icMeasureObj.getMeasureId());

			// Get the session attribute
			String paramName = icMeasureObj.getParameterName();
			String paramValue = null;

			if (requestObj != null) {

				// Process HttpServletRequest classes.
				Method getSessionMethod = IcMeasureRegistry.findMethod(requestObj.getClass(), "getSession", null, true);

				if (getSessionMethod != null) {

					getSessionMethod.setAccessible(true);

					Object session = getSessionMethod.invoke(requestObj, TraceUtils.NO_ARGS);

					if (session != null) {

						Class sessionClz = session.getClass();

						if (sessionClz != null) {
							Method getAttributeMethod = IcMeasureRegistry.findMethod(sessionClz, "getAttribute",
									new Class[] { String.class }, true);

							if (getAttributeMethod != null) {

								getAttributeMethod.setAccessible(true);

								Object attributeValueObj = getAttributeMethod.invoke(session, paramName);

								if (attributeValueObj != null) {

									paramValue = attributeValueObj.toString();

									boolean overwrite = icMeasureObj.isOverwrite();

									if (paramValue != null) {
										if (overwrite) {
											identifier.setMeasureValue(paramValue);
										} else {
											identifier.addMeasureValue(paramValue);
										}
									}
								}
							}
						}
					}
				}

				AgentLogger.logger.debug("[IC_for_APM] Set the Session value for the Measure [Measure id= {}] ; Value = {}", icMeasureObj.getMeasureId(), paramValue);

			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("[IC_for_APM] Exception while getting Session values.. {} ", ex);
		}
	}

	/**
	 * Invokes the given IC Measure with the given class and sets the return
	 * value to the given RequestIdentifier object.
	 * 
	 * @param requestObj
	 *            The Request Object
	 * @param applicationObj
	 *            The Servlet Context object
	 * @param icMeasure
	 *            The IC Measure
	 * @param identifier
	 *            The RequestIdentifier
	 */
	private static void invokeStaticMeasure(Object requestObj, Object applicationObj, IcMeasure icMeasure,
			RequestIdentifier identifier) {

		try {
			AgentLogger.logger.info("[IC_for_APM] Started to get the Static method return value [Measure id = {}]",
					icMeasure.getMeasureId());

			String measureId = icMeasure.getMeasureId();

			// Declare method parameter objects and class parameter objects
			Object methodParams[] = new Object[0];
			Class methodParamsClass[] = new Class[0];

			// If the measure needs an instance, the request object is passed
			// as the only argument.
			if (icMeasure.needsInstance()) {
				methodParamsClass = new Class[] { Object.class };
				methodParams = new Object[] { requestObj };
			}

			ClassLoader loader = null;
			// The context class loader is used only when a servlet context is present. Without a
			// class loader, classLoaded stays null and is passed to findMethod as it is.
			if (applicationObj != null) {
				try {
					loader = Thread.currentThread().getContextClassLoader();
				} catch (Exception ex) {
					loader = null;
					AgentLogger.logger.warn(
							"[IC_for_APM] Exception occured while getting the Classloader, so it is set to null!!...{}",
							ex);
				}
			}

			Class classLoaded = null;

			try {
				if (loader != null) {
					classLoaded = loader.loadClass(icMeasure.getClassName());
				}
			} catch (Exception ex) {
				AgentLogger.logger.warn(
						"[IC_for_APM] Couldn't able to load the configured class.. [Measure id = {}] & exception is {} ",
						measureId, ex);
			}

			// Get the Method object.
			Method staticMethod = IcMeasureRegistry.findMethod(classLoaded, icMeasure.getMethodName(), methodParamsClass,
					false);

			// Object of the method result
			Object result = null;

			if (staticMethod != null) {
				try {
					// Invoke the method
					staticMethod.setAccessible(true);
					// A void method is reported as a measure error but is still invoked, and its
					// null result is then ignored.
					if ("void".equalsIgnoreCase(staticMethod.getReturnType().toString())) {
						AgentLogger.logger.warn(
								"[IC_For_APM] Invalid Measure; Method return type is VOID type [Measure id = {}]",
								measureId);
						IcMeasureRegistry.recordMeasureError(measureId, measureId, 2);
					}
					result = staticMethod.invoke(null, methodParams);
				} catch (Exception ex) {
					AgentLogger.logger.warn(
							"[IC_for_APM] Couldn't possible to invoke the declared Method for the [Measure id = {}] & exception is {}",
							measureId, ex);

				}
			}
			// check whether the Value is retrieved from the method.
			String resultStr = null;
			// Get the result
			if (result != null) {
				try {
					resultStr = result.toString();
				} catch (Exception ex) {
					resultStr = null;
					AgentLogger.logger.warn(
							"[IC_for_APM] Exception occured while performing type conversion for the [Measure id = {}] & exception is {}",
							measureId, ex);
				}

				boolean overwrite = icMeasure.isOverwrite();

				if (resultStr != null) {
					if (overwrite) {
						identifier.setMeasureValue(resultStr);
					} else {
						identifier.addMeasureValue(resultStr);
					}
				}

			}

			AgentLogger.logger.debug(
					"[IC_for_APM] Static Value for the configured method [Measure id = {}]  , Value =  {}", measureId,
					resultStr);
		} catch (Exception ex) {
			AgentLogger.logger.warn("[IC_for_APM] Exception while getting getStaticMeasure values : {} ", ex);
		}
	}	
	
	/**
	 * Injects the given RUM script.
	 * @param responseObj The response object
	 * @param identifier RequestIdentifier object
	 * @param rumScriptBody The script to write
	 * @param requestURI The request URI
	 */
	private static void injectRumScriptBody(Object responseObj, RequestIdentifier identifier, String rumScriptBody, String requestURI) {

		try {
			// The writer is preferred over the stream, matching whichever one the application
			// already obtained. When neither has been used, nothing is written.
			if (identifier.getResponseWriter() != null) {
				writeRumScript(responseObj, rumScriptBody, "getWriter", "println", new Class[] { String.class }, false);
			} else if (identifier.getResponseStream() != null) {
				writeRumScript(responseObj, rumScriptBody, "getOutputStream", "write", new Class[] { byte[].class }, true);
			}

		} catch (Exception ex) {
			AgentLogger.logger.warn("[MethodEventProcessor] [injectRumScript] Exception occured {} ", ex);
		}
	}
	private static void writeRumScript(Object responseObj, String HTMLScript, String responseWriterMethodName,
			String methodName, Class params[], boolean isStream) {

		try {
			Method outputGetter = responseObj.getClass().getMethod(responseWriterMethodName);
			outputGetter.setAccessible(true);
			Object output = outputGetter.invoke(responseObj, TraceUtils.NO_ARGS);
			
			Method writeMethod = null;
			Object scriptObj = null;
		    if (isStream) {
		        writeMethod = OutputStream.class.getMethod(methodName, byte[].class);
		        // A stream receives the platform default encoding of the script bytes.
		        scriptObj = HTMLScript.getBytes();
		    } else {
		        writeMethod = PrintWriter.class.getMethod(methodName, params);
		        scriptObj = HTMLScript;
		    }
		    writeMethod.setAccessible(true);
		    writeMethod.invoke(output, new Object[]{scriptObj});

			AgentLogger.logger.info("[MethodEventProcessor][writeRumScript] eGRum Script Injection Success using {} ", responseWriterMethodName);
		} catch (Exception ex) {

			AgentLogger.logger.warn("[MethodEventProcessor][writeRumScript] Exception occured  when using {} {} ",
					responseWriterMethodName, ex);
		}
	}	
	
	/**
	 * The CPU, blocked and waited times are sampled separately and can add up to more than the
	 * measured response time. When they do, the surplus is taken out of CPU time, but only if CPU
	 * time can absorb all of it. Example: cpu 80, blocked 30, waited 10 against an execution time
	 * of 100 gives a deficit of 20, so cpu becomes 60. A negative value counts as not measured and
	 * is left out of the sum; waited time is added only when blocked time is measured.
	 */
	static long adjustCpuTime(RequestIdentifier identifier, MethodInfo mInfo) {
		long cTime = identifier.getCpuTime();
		long bTime = identifier.getBlockedTime();
		long wTime = identifier.getWaitedTime();

		long totalThreadTime = 0;
		if (cTime >= 0) {
			totalThreadTime = totalThreadTime + cTime;
		}
		if (bTime >= 0) {
			totalThreadTime = totalThreadTime + bTime + wTime;
		}

		if (totalThreadTime > mInfo.getExecutionTime()) {
			AgentLogger.logger.info("Thread diagnosis time is higher than response time !!!! for the GUID {} ", identifier.getGuid());
			long deficit = totalThreadTime - mInfo.getExecutionTime();
			if (cTime >= deficit) {
				cTime = cTime - deficit;
			}
		}

		// The adjusted CPU time, together with the unadjusted blocked and waited times, is
		// published into the MethodInfo properties.
		Map props = mInfo.getProperties();
		props.put("cpuTime", Long.valueOf(cTime));
		props.put("blockedTime", Long.valueOf(bTime));
		props.put("waitedTime", Long.valueOf(wTime));
		return cTime;
	}
	/**
	 * Method to ends the Root java method. This is the exit point of this request.
	 * 
	 * @param identifier the RequestIdentifier Object
	 * @param flag The event status
	 * @param tsDelta The time when the root node exits
	 * @param responseObj The response Object
	 * @param requestObj The HTTP request Object
	 * @param applicationObj The Servlet context object
	 */
	public static void rootEventEnded(RequestIdentifier identifier, boolean flag, long tsDelta, Object responseObj, Object requestObj, Object applicationObj) {
		try {
			if (identifier == null) {
				return;
			}
			AgentLogger.logger.debug("{}    EventEnded    {}    {}    {}", identifier.getEventInfo().getType(), identifier.getGuid(), 
					identifier.getEventInfo().getClassName(), identifier.getEventInfo().getMethodName());

			// The remaining steps run only when endRequestEvent reports that this was the root
			// event. For nested events the call simply updates the event and returns.
			if (identifier.endRequestEvent(flag, tsDelta) == true) {

				MethodInfo mInfo = identifier.getMethodInfo();
				// If the MethodInfo is not yet completed, the method returns early and the thread
				// locals stay bound to the request.
				if (!mInfo.isCompleted()) {
					return;
				}

				//cleaning up ThreadLocal objects to avoid build up of memory 
				clearThreadLocals();

				identifier.markRootEnded();

				// CPU time is corrected before any statistics are recorded. adjustCpuTime also
				// writes the cpu, blocked and waited times into the properties.
				long cpuTime = adjustCpuTime(identifier, mInfo);
				long blockTime = identifier.getBlockedTime();
				long waitTime = identifier.getWaitedTime();
				

				Map properties = mInfo.getProperties();
				String urlPattern = mInfo.getUrlPatternsMatched();

				if (requestObj != null) {
					// identify the IC values and set it into properties table.
					TraceUtils.recordIcValues(requestObj, mInfo, identifier.getGuid(), identifier.getDocumentId());

					if (applicationObj != null && IcMeasureRegistry.isEnabled()) {
						processIcMeasures(responseObj, requestObj, applicationObj, identifier, false);
					}
					
					// The value returned by the session processing replaces the matched URL
					// pattern. That replacement is what gets passed to calculateMinfo and stored
					// under the PS key for the old engine.
					urlPattern = TraceUtils.processSessionValues(requestObj, properties, urlPattern, identifier.getGuid());
				}
				String rType = identifier.getRequestType();
				boolean isFNode = identifier.isFirstNode();

				long executionTime = mInfo.getExecutionTime();
				
				// Pending data is flushed before the RUM handling and the statistics recording
				// below, which read this request's state.
				identifier.flushPending();

				if (responseObj != null) {
					handleRootEvent(requestObj, responseObj, identifier, flag, rType, isFNode, executionTime, properties);
				}

				HashMap arguments = identifier.getParams();
				if (arguments != null) {
					setIcValues(arguments, properties);
				}

				mInfo.calculateMinfo(identifier, true, urlPattern);

				// Handle 404 Not Found requests separately.
				if (!identifier.isNotFound()) {
					
					// Updating headers to the properties.
					if (!TraceUtils.isCaptureDisabled()) {
						TraceUtils.addRequestHeaders(requestObj, properties);
					}
					
					boolean isKeyTransaction = identifier.isKeyTransaction();
					
					if (identifier.isStallReported()) {
						AgentLogger.logger.info("Stalled request {} already reported by the stall watchdog", identifier.getGuid());
					} else if (BtmConfig.isPullModel()) {
						// Do Url registration for non key transaction
						if(!isKeyTransaction) {
							String url = mInfo.getUrlPatternsMatched();
						
							// Each non key transaction URL pattern is registered once in urlCache.
							// The statistics registry is refreshed only on the first sighting, so
							// its entry exists before recordUrl looks it up.
							if(url != null && AgentSettings.urlCache.get(url) == null) {
								AgentSettings.urlCache.put(url, url);
								UrlStatsRegistry.refresh();
							}
						}
						
						// A request goes to exactly one bucket. Error and slow requests take
						// precedence over stalled ones, and stalled requests take precedence over
						// normal ones.
						if (!mInfo.isErrorURL() && !mInfo.isSlowURL()) {
							if (mInfo.isStalled()) {
								recordStalledUrl(mInfo, isFNode, isKeyTransaction, rType, cpuTime,blockTime, waitTime);

							} else {
								//Check and add Urls to URL stats MAp and apply operation on that
								recordUrl(mInfo, isFNode, isKeyTransaction, rType, cpuTime, blockTime, waitTime);
							}
						} else {
							// Check and add Urls to Errored and slow stats MAp and apply operation on that
							recordErrorUrl(mInfo, isFNode, isKeyTransaction, rType, cpuTime, blockTime, waitTime);
						}
					}
					else {
						// feed to the old engine
						properties.put("firstNode", Boolean.valueOf(isFNode));
						properties.put("keyTransaction", Boolean.valueOf(isKeyTransaction));
						properties.put("requestType", rType);
						properties.put("isStalled", Boolean.valueOf(mInfo.isStalled()));
						properties.put("isSlowURL", Boolean.valueOf(mInfo.isSlowURL()));
						properties.put("isErrorURL", Boolean.valueOf(mInfo.isErrorURL()));
						properties.put("isSQLPresent", Boolean.valueOf(mInfo.isSQLPresent()));
						// The old engine reads its flags from the properties map, and the pattern
						// is stored under the PS key before the MethodInfo is queued for the
						// thread pool.
						properties.put(psKey,urlPattern);
						
						ThreadPoolManager tpMgr = ThreadPoolManager.getInstance();
						tpMgr.submit(mInfo);
						AgentLogger.logger.info("REQUEST END !!! Details = GUID :{}, TYPE :{}, URL :{} , PATTERN :{} , EXE.TIME :{} ms ", identifier.getGuid(), rType, properties.get("requestID"), urlPattern, Long.valueOf(executionTime));
						AgentLogger.logger.debug("eG Java BTM metrics are added into the queue & current queue size is {} ", Integer.valueOf(tpMgr.getQueueSize()));						
					}
					
					if(LearningController.isEnabled()) {
						submitLearningData(identifier.getLearningParams(), identifier.getLearningValues());
					}
					identifier.finish();
				} else {
					String url = (String) properties.get("requestID");
					AgentLogger.logger.warn("Status code 404 Found for the URL : {}  & GUID : {} ", url, identifier.getGuid());

					StatusMetrics.record(1.0, 0.0);

					identifier.finish();
				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("[MethodEventProcessor - rootEventEnded ] Exception {} ", ex);
			// finish is called on every failure path, so a request is always finished even when
			// recording throws.
			identifier.finish();
		}
	}

	public static void injectRumScript(RequestIdentifier identifier, boolean isException) {

		Object responseObj = identifier.getResponseObject();

		// Check whether response object is not null and script is not injected.
		if (responseObj != null && !identifier.isInjected()) {

			MethodInfo mInfo = identifier.getMethodInfo();

			Map properties = mInfo.getProperties();
			String requestURI = (String) properties.get("RequestURI");

			// Check whether RUM is enabled and the first frame condition is
			// true.
			if (RumPropsManager.isRumEnabled() && identifier.isRumEligible()) {

				// Get the RUM script
				String rumScript = RumPropsManager.getRumScript();
				// An empty configured script means nothing is injected. Injection also requires an
				// HTML response in which the expected tags were found.
				if (rumScript.trim().length() > 0) {

					// If AJAX communication, then don't inject RUM script Or if
					// it is error URL, then don't inject RUM script.
					if (isException || identifier.isExceptionOrAjax()) {
						AgentLogger.logger
								.info("RUM script will not be injected for the URL : {} either EXCEPTION or AJAX call ",
										requestURI);
					} else {

						// If Content is not Text/HTML , then don't inject RUM
						// script
						if (requestURI != null) {

							if (identifier.getContentType() == RequestIdentifier.ContentType.TEXT_HTML) {

								if (identifier.getTagResult().isEligible()) {
									AgentLogger.logger.info(
											"Tag Found : {} presents for the URL : {}  is eligible for RUM Injection & contentType :  {} ",
											identifier.getTagResult(), requestURI, identifier.getContentTypeName());

									// Prepend the BTM details only for web requests.
									if (identifier.isWebRequest()) {
										long ExTime = mInfo.getExecutionTime();
										String uniqueGuid = identifier.getGuid();
										String nodeId = BtmConfig2.getNodeId();
										String sessionId = (String) mInfo.getProperties().get("SESSIONID");
										String vuserName = "-";
										HashMap arguments = identifier.getParams();

										if (arguments != null) {
											if (arguments.containsKey("Username")) {
												vuserName = (String) arguments.get("Username");
											}

											if (vuserName == null) {
												vuserName = "-";
											}
										}
										
										String requestSuffix = identifier.getRequestSuffix();
										// The request suffix is spliced in after the first seven
										// characters of the session id. For example, "ABCDEFGHIJ"
										// with suffix "x" becomes "ABCDEFGxHIJ". Ids of seven
										// characters or fewer, and "-", are used unchanged.
										if (sessionId != null && sessionId.length() > 7 && !sessionId.equals("-")) {
											String firstSeven = sessionId.substring(0, 7);
											String rem = sessionId.substring(7);
											sessionId = firstSeven + requestSuffix + rem;
										} else {
											AgentLogger.logger.info("[MethodEventProcessor] SessionID length should be greater than 7. SesssionID: {} ", sessionId);
										}
										
										// The session id and user name are joined with "#|#" and
										// hashed, so the raw session id is not written into the
										// page.
										String sessionHash = sessionId + "#|#" + vuserName;
										sessionHash = SessionHasher.hash(sessionHash);

										StringBuilder sb = new StringBuilder();
										sb.append("<script> ");
										sb.append("window['eg_btm_guid']='").append(uniqueGuid).append("';");
										sb.append("window['eg_btm_exe_time']='").append(ExTime).append("';");
										sb.append("window['eg_btm_node_guid']='").append(nodeId).append("';");
										sb.append("window['eg_btm_session_id']='").append(sessionHash).append("';");
										sb.append("</script> ");
										sb.append(rumScript);

										rumScript = sb.toString();
									}

									injectRumScriptBody(responseObj, identifier, rumScript, requestURI);
								} else {
									AgentLogger.logger.info(
											"Due to the absense of tags - <!doctype..> or <html> or <body> - RUM Injection not happens for the URL : {} & contentType  : {} TAG Status : {} ",
											requestURI, identifier.getContentTypeName(), identifier.getTagResult());
								}
							} else {

								AgentLogger.logger.info(
										"URL :{} is Not eligible for RUM Injection. Response content type is {} {} ",
										requestURI, identifier.getContentTypeName(), identifier.getContentType());
							}
						}
					}
				} else {
					AgentLogger.logger.info("Specified RUM script is {}, So it will not be injected for the URL : {}",
							rumScript, requestURI);
				}
			}
			// The request reference is cleared whenever injection was considered, whether or not a
			// script was actually written.
			identifier.clearRequest();
		}
	}
	private static final void handleRootEvent(Object requestObjParam, Object responseObjParam,
			RequestIdentifier identifier, boolean flag, String request_type, boolean FNFlag, long ExecutionTime,
			Map properties) {
		// RUM injection is attempted at most once per request. A true event status means an
		// exception occurred, and in that case the script is skipped.
		if (!identifier.isInjected())
			injectRumScript(identifier, flag);

		if (AgentSettings.isCaptureEnabled() || FeatureFlags.isFeatureEnabled()) {
			// Do Http Status Code update here
			updateStatusCode(identifier, properties, responseObjParam);
		}
		
		if(identifier.isWebRequest()) {
			// Send the RUM integration data only for web requests.
			sendRumData(identifier, responseObjParam, requestObjParam, String.valueOf(ExecutionTime), properties);
		}
	}

	private static void updateStatusCode(RequestIdentifier identifier, Map properties, Object responseObjParam) {
		try {
			String context = (String) properties.get("CONTEXT");

			if (TraceUtils.isContextValid(context)) {
				Object resultObject = TraceUtils.getStatusCode(responseObjParam);

				// REDIRECTED_ERROR_PAGE must be present as a Boolean in the properties, because
				// this line unboxes it directly.
				boolean redirectedErrorPage = ((Boolean) properties.get("REDIRECTED_ERROR_PAGE")).booleanValue();

				// A redirected error page is reported with status code 200.

				if (resultObject != null) {
					int statusCode = ((Integer) resultObject).intValue();
					
					// When the request is not yet an error URL, an error status marks it as one,
					// while a redirected error page is reported as 200. When it is already an
					// error URL and flagged as a candidate, a 200 status is reported as 500.
					if(!identifier.getMethodInfo().isErrorURL()) {
						if (redirectedErrorPage) {
							statusCode = 200;
						} else if (ErrorStatusChecker.isErrorStatus(statusCode)) {
							identifier.getMethodInfo().setErrorURL(true);
						}
					}
					else if(identifier.isErrorStatusCandidate() && statusCode == 200){
						// set status code as 500
						statusCode = 500;
					}
					
					properties.put("STATUS", Integer.valueOf(statusCode));
				}
			}
		} catch (TraceSafetyException traSafeExp) {
		}
	}

	public static void eventEnded(RequestIdentifier identifier, boolean flag, long tsDelta) {
		try {
			if (identifier != null) {
				AgentLogger.logger.debug("{}    EventEnded    {}    {}    {} ", identifier.getEventInfo().getType(),
						identifier.getGuid(), identifier.getEventInfo().getClassName(),
						identifier.getEventInfo().getMethodName());

				if (identifier.endRequestEvent(flag, tsDelta) == true) {

				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("[MethodEventProcessor - eventEnded ] Exception ", ex);
		}
	}	
	
	public static void eventEndedWithValue(RequestIdentifier identifier, boolean flag, long tsDelta, Object value, String rawDetails) {
        try {
            if (identifier != null) {
                
                AgentLogger.logger.debug("{}    EventEnded    {}    {}    {}", 
                        identifier.getEventInfo().getType(), 
                        identifier.getGuid(), 
                        identifier.getEventInfo().getClassName(), 
                        identifier.getEventInfo().getMethodName());

                identifier.endRequestEvent(flag, tsDelta);
                identifier.setEventValue(value, rawDetails);
            }
        } catch (Exception ex) {
            AgentLogger.logger.warn("[MethodEventProcessor - eventEnded ] Exception {} ", ex);
        }
    }

	private static void setIcValues(HashMap arguments, Map properties) {

		if (arguments == null) {
			return;
		}

		try {

			String username = (String) arguments.get("Username");

			if (username != null) {

				String sessionId = (String) properties.get("SESSIONID");

				// sessionId must be present whenever a user name is set, because it is
				// dereferenced without a null check.
				if (!sessionId.equals("-")) {

					if (BtmConfig.isPullModel()) {
						SessionUserMapper.mapUserToSession(username, sessionId);
					} else {
						String[] mapping = new String[2];
						mapping[0] = username;
						mapping[1] = sessionId;
						properties.put("sessionUserMapping", mapping);
					}
				}

				properties.put("Username", username);
			}

			String businessContext = (String) arguments.get("BusinessContext");

			if (businessContext != null) {
				properties.put("BusinessContext", businessContext);
			}

		} catch (Exception ex) {
			AgentLogger.logger.warn("[IC_For_APM] Error while setting IC values... {} ", ex);
		}
	}

	public static void submitLearningData(HashMap params, HashMap values) {
	    try {
	        if (params == null && values == null) {
	            return;
	        }

	        int paramsSize = 0;
	        int valuesSize = 0;

	        if (params != null) {
	            paramsSize = params.size();
	        }
	        if (values != null) {
	            valuesSize = values.size();
	        }

	        // A task is queued only if at least one of the two maps is non-empty. Null and empty
	        // maps are treated the same.
	        if (paramsSize != 0 || valuesSize != 0) {
	            LearningTask task = new LearningTask(params, values);
	            LearningExecutor.getInstance().execute(task);
	        }
	    } catch (TraceSafetyException tse) {
	    }
	}

	/**
	 * Exit processing code for POJO CDI and SpringIOC events
	 * 
	 * @param identifier
	 *            the RequestIdentifier
	 * @param errorOccurred
	 *            boolean to Indicates the status of the Event
	 * @param tsDelta
	 *            long value to indicate the end time of the event
	 */
	public static void pojoEventEnded(RequestIdentifier identifier, boolean errorOccurred, long tsDelta) {
		try {
			if (identifier != null) {
				if (identifier.endRequestEvent(errorOccurred, tsDelta) == true) {

				}
			}
		} catch (Exception ex) {
			AgentLogger.logger.warn("[MethodEventProcessor - pojoEventEnded ] Exception {} ", ex);
		}
	}	
	
	private static void recordUrl(MethodInfo mi, boolean isFNode, boolean isKeyTransaction, String rType, long cpu, long blockTime, long waitTime) { 
		try {
			
			AgentLogger.logger.info(" URL {} : {} ms & matched patterns : {} ", mi.getProperties().get("requestID"), Long.valueOf(mi.getExecutionTime()), mi.getUrlPatternsMatched());
			
			String url = mi.getUrlPatternsMatched();
			UrlStats urlStats = UrlStatsRegistry.getUrlStats(isKeyTransaction).get(url);
			
			if(urlStats != null) {				
				urlStats.record(mi, isFNode, rType, cpu, blockTime, waitTime);
			}
			
		}
		catch (Exception e) {
			// A failure while recording clears the URL tree of the MethodInfo, so partial data is
			// discarded.
			if (mi != null) {	    		
				mi.clearURLTree();
			}
		}
	}	
	
	private static void recordErrorUrl(MethodInfo mi, boolean isFNode, boolean isKeyTransaction, String rType, long cpu, long blockTime, long waitTime) { 
		try {
			
			AgentLogger.logger.info(" URL {} : {} ms & matched patterns : {} ", mi.getProperties().get("requestID"), Long.valueOf(mi.getExecutionTime()), mi.getUrlPatternsMatched());
			
			String url = mi.getUrlPatternsMatched();
			UrlStats urlStats = UrlStatsRegistry.getUrlStats(isKeyTransaction).get(url);
			
			if(urlStats != null) {				
				urlStats.recordError(mi, isFNode, rType, cpu, blockTime, waitTime);
			}
			
		}
		catch (Exception e) {
			if (mi != null) {	    		
				mi.clearURLTree();
			}
		}
	}
	private static void recordStalledUrl(MethodInfo mi, boolean isFNode, boolean isKeyTransaction, String rType, long cpu, long blockTime, long waitTime) { 
		try {
			
			AgentLogger.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ", mi.getProperties().get("requestID"), Long.valueOf(mi.getExecutionTime()), mi.getUrlPatternsMatched());
			
			String url = mi.getUrlPatternsMatched();
			UrlStats urlStats = UrlStatsRegistry.getUrlStats(isKeyTransaction).get(url);
			
			if(urlStats != null) {				
				urlStats.recordStalled(mi, isFNode, rType, cpu, blockTime, waitTime);
			}
			
		}
		catch (Exception e) {
			if (mi != null) {	    		
				mi.clearURLTree();
			}
		}
	}
	public static void stalledUrlEnded(MethodInfo mInfo, boolean isFirstNode, RequestIdentifier identifier, long cpu, long blockTime, long waitTime) {
		
		if (BtmConfig.isPullModel()) {
			try {
			
				AgentLogger.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ", mInfo.getProperties().get("requestID"), 
						Long.valueOf(mInfo.getExecutionTime()), mInfo.getUrlPatternsMatched());
			
				// The new engine records the stalled URL directly and submits learning data
				// without checking whether learning is enabled. The old engine instead queues the
				// MethodInfo with its flags stored in the properties.
				boolean isKeyTransaction = identifier.isKeyTransaction();
				String rType = identifier.getRequestType();
				
				String url = mInfo.getUrlPatternsMatched();
				UrlStats urlStats = UrlStatsRegistry.getUrlStats(isKeyTransaction).get(url);
				
				if(urlStats != null) {				
					urlStats.recordStalled(mInfo, isFirstNode, rType, cpu, blockTime, waitTime);
				}
				
			}
			catch (Exception e) {
				if (mInfo != null) {	    		
					mInfo.clearURLTree();
				}
			}
			submitLearningData(identifier.getLearningParams(), identifier.getLearningValues());
		}else {
			Map properties = mInfo.getProperties();
			
			boolean isKeyTransaction = identifier.isKeyTransaction();
			String rType = identifier.getRequestType();
			
			properties.put("firstNode", Boolean.valueOf(isFirstNode));
			properties.put("keyTransaction", Boolean.valueOf(isKeyTransaction));
			properties.put("requestType", rType);
			properties.put("isStalled", Boolean.valueOf(mInfo.isStalled()));
			properties.put("isSlowURL", Boolean.valueOf(mInfo.isSlowURL()));
			properties.put("isErrorURL", Boolean.valueOf(mInfo.isErrorURL()));
			properties.put("isSQLPresent", Boolean.valueOf(mInfo.isSQLPresent()));
			properties.put(psKey,mInfo.getUrlPatternsMatched());		
			
			AgentLogger.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ", mInfo.getProperties().get("requestID"), Long.valueOf(mInfo.getExecutionTime()), mInfo.getUrlPatternsMatched());
			
			ThreadPoolManager tpMgr = ThreadPoolManager.getInstance();
			
			tpMgr.submit(mInfo);
			AgentLogger.logger.debug(" Added Stalled Minfo into the queue. Queue size is : {} ", Integer.valueOf(tpMgr.getQueueSize()));			
		}
		
	}
	/**
	 * Copies the request metadata from the specified parent properties into a
	 * new map, and attaches the name of the asynchronous thread and the parent
	 * GUID.
	 * 
	 * @param parentProperties
	 *            The map to copy.
	 * @param itemName
	 *            The thread's name.
	 * @param parentGUID
	 *            The GUID of the parent request.
	 * @return The new properties (for child thread), or null on failure.
	 */
	private static HashMap buildAsyncProperties(Map parentProperties, String itemName, String parentGUID) {
		try {
			HashMap newProperties = new HashMap();
			String requestId = (String) parentProperties.get("requestID");
			String reqUri = (String) parentProperties.get("RequestURI");
			String context = (String) parentProperties.get("CONTEXT");
			String remoteHost = (String) parentProperties.get("remoteHost");
			String query = (String) parentProperties.get("QUERYSTRING");
			String sid = (String) parentProperties.get("SESSIONID");

			String ref = (String) parentProperties.get("REFERER");
			String dev = (String) parentProperties.get("DEVICE");
			String os = (String) parentProperties.get("OS");
			String br = (String) parentProperties.get("BROWSER");
			String utc = (String) parentProperties.get("UTC");

			// Every missing parent value becomes "-", so the child request always carries the full
			// key set. THREAD and Thread_GUID are added to link the child to its parent.
			if (requestId == null) {
				requestId = "-";
			}
			if (reqUri == null) {
				reqUri = "-";
			}
			if (context == null) {
				context = "-";
			}
			if (remoteHost == null) {
				remoteHost = "-";
			}
			if (query == null) {
				query = "-";
			}
			if (sid == null) {
				sid = "-";
			}

			if (ref == null) {
				ref = "-";
			}
			if (dev == null) {
				dev = "-";
			}
			if (os == null) {
				os = "-";
			}
			if (br == null) {
				br = "-";
			}
			if (utc == null) {
				utc = "-";
			}

			newProperties.put("requestID", requestId);
			newProperties.put("RequestURI", reqUri);
			newProperties.put("CONTEXT", context);
			newProperties.put("remoteHost", remoteHost);
			newProperties.put("QUERYSTRING", query);
			newProperties.put("SESSIONID", sid);
			newProperties.put("REFERER", ref);
			newProperties.put("DEVICE", dev);
			newProperties.put("OS", os);
			newProperties.put("BROWSER", br);
			newProperties.put("UTC", utc);

			// Thread details
			newProperties.put("THREAD", itemName);
			newProperties.put("Thread_GUID", parentGUID);

			return newProperties;
		} catch (TraceSafetyException tse) {
		}
		return null;
	}

	/**
	 * Encapsulates the ThreadLocal & InheritableThreadLocal operations.
	 * 
	 * @param identifier
	 *            The RequestIdentifier object.
	 * @param responseObj
	 *            The response object bound to the request.
	 */
	private static void bindRequest(RequestIdentifier identifier, Object responseObj) {
		// Binds the request to both thread locals: currentRequest serves this thread, and
		// inheritedRequest is copied into threads created afterwards, so child threads and JMS
		// entries reach processEventStart with a parent request set.
		currentRequest.set(identifier);
		inheritedRequest.set(identifier);
		identifier.bindRequestObject(responseObj);

        // In block tracer mode 2 no POJO block tracer is kept for this request. In every other
        // mode a fresh, inactive tracer replaces whatever an earlier request on this pooled thread
        // left behind.
        if (AgentSettings.getBlockTracerMode() == 2) {
			RootTracer.pojoBlockLocal.set(null);
        }else {
            PojoBlockTracer pojoTracer = new PojoBlockTracer();
            pojoTracer.setActive(false);
            RootTracer.pojoBlockLocal.set(pojoTracer);
		}
		// A new inactive SQL block tracer is bound for every request whatever the mode, so SQL
		// block data never carries over from an earlier request on the same thread.
		SqlBlockTracer sqlTracer = new SqlBlockTracer();
		sqlTracer.setActive(false);
		RootTracer.sqlBlockLocal.set(sqlTracer);
	}	
	
	
	private static void sendRumData(RequestIdentifier identifier, Object responseObj, Object requestObj,  String ExTime, Map properties) {
		// RUM_BTM_FLAG switches the cookie, header and Server-Timing that link page and transaction.
		if (!RumPropsManager.isBtmFlagEnabled()) {
			return;
		}
		String uniqueGuid = identifier.getGuid();
		String uri = IcMeasureRegistry.normalizeUrl(identifier.getMethodInfo().getRawURL());
		boolean isExceptionOrAjax = identifier.isExceptionOrAjax();
		
		String sessionId =(String)properties.get("SESSIONID");
		
		String vuserName = "-";
		
		HashMap arguments = identifier.getParams();
		
		if(arguments != null) {
			if(arguments.containsKey("Username")) {
				vuserName = (String)arguments.get("Username");
				if(vuserName == null)
					vuserName = "-";
			}
		}
		
		RumBtmIntegrationHelper.setIntegrationCookie(responseObj, requestObj, uniqueGuid, ExTime , uri, isExceptionOrAjax, sessionId,vuserName, identifier.getRequestSuffix());
	}
}
