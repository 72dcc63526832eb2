package com.eg.agent.trace.utils;

import com.eg.agent.ux.IcMeasureRegistry;
import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.AgentSettings;
import com.eg.monitoragent.MethodInfo;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Request and response helpers for the tracing runtime. The agent runs from the bootstrap class
 * path, where no servlet API exists, so every servlet call goes through reflection.
 */
public final class TraceUtils {

	public static final Object[] NO_ARGS = new Object[0];

	private static final Class[] STRING_ARG = new Class[] { String.class };

	private TraceUtils() {
	}

	/**
	 * Puts the request's own values into the transaction properties: REDIRECTED_ERROR_PAGE (the
	 * container dispatched this request to an error page), the authenticated user as Username and
	 * the page's DOCUMENT_ID.
	 */
	public static void recordIcValues(Object req, MethodInfo mInfo, String guid, String documentId) {
		Map props = mInfo.getProperties();
		// Both the javax and the jakarta attribute name are checked, so either servlet API
		// generation is detected.
		boolean errorPage = invoke(req, "getAttribute", STRING_ARG, new Object[] { "javax.servlet.error.status_code" }) != null
				|| invoke(req, "getAttribute", STRING_ARG, new Object[] { "jakarta.servlet.error.status_code" }) != null;
		props.put("REDIRECTED_ERROR_PAGE", Boolean.valueOf(errorPage));
		Object user = invoke(req, "getRemoteUser", null, NO_ARGS);
		if (user != null) {
			props.put("Username", user.toString());
		}
		if (documentId != null) {
			props.put("DOCUMENT_ID", documentId);
		}
		AgentLogger.logger.debug("IC values of {}: error page {}, user {}, document {}", guid, Boolean.valueOf(errorPage), user, documentId);
	}

	/**
	 * Sets SESSIONID from the request's session when the request had none at its start (the
	 * application may have created it). Returns the URL pattern to record: the matched one, or
	 * the normalized request URI when no pattern matched.
	 */
	public static String processSessionValues(Object req, Map props, String urlPattern, String guid) {
		Object sid = props.get("SESSIONID");
		// The "-" placeholder counts as no session, the same as a missing value.
		if (sid == null || "-".equals(sid)) {
			// getSession(false) never creates a session; with none, invoke on null gives null and
			// SESSIONID becomes "-".
			Object session = invoke(req, "getSession", new Class[] { boolean.class }, new Object[] { Boolean.FALSE });
			Object id = invoke(session, "getId", null, NO_ARGS);
			props.put("SESSIONID", id != null ? id.toString() : "-");
			AgentLogger.logger.debug("Session of {} is {}", guid, id);
		}
		if (urlPattern != null) {
			return urlPattern;
		}
		return IcMeasureRegistry.normalizeUrl((String) props.get("RequestURI"));
	}

	public static boolean isCaptureDisabled() {
		return !AgentSettings.isCaptureEnabled();
	}

	/** Copies the request headers, except Cookie and Authorization, into the property HEADERS. */
	public static void addRequestHeaders(Object req, Map props) {
		Object names = invoke(req, "getHeaderNames", null, NO_ARGS);
		if (!(names instanceof Enumeration)) {
			return;
		}
		HashMap<String, String> headers = new HashMap<String, String>();
		Enumeration e = (Enumeration) names;
		while (e.hasMoreElements()) {
			String name = String.valueOf(e.nextElement());
			// Header names match case-insensitively; getHeader returns only the first value of a
			// repeated header.
			if (!name.equalsIgnoreCase("cookie") && !name.equalsIgnoreCase("authorization")) {
				Object value = invoke(req, "getHeader", STRING_ARG, new Object[] { name });
				// A header without a value is stored as an empty string, never null.
				headers.put(name, value == null ? "" : value.toString());
			}
		}
		props.put("HEADERS", headers);
	}

	/** A context is known when it is neither null, empty nor the "-" placeholder. */
	public static boolean isContextValid(String context) {
		// Whitespace-only counts as empty, but only an exact "-" is the placeholder: " -" is
		// valid.
		return context != null && context.trim().length() > 0 && !context.equals("-");
	}

	/** The response's getStatus() (Servlet 3.0+) as an Integer, or null when it cannot be read. */
	public static Object getStatusCode(Object resp) {
		Object status = invoke(resp, "getStatus", null, NO_ARGS);
		// Servlet 2.x responses have no getStatus, so invoke gives null here.
		return status instanceof Integer ? status : null;
	}

	/** Calls a public method by reflection; null when the target is null or the call fails. */
	private static Object invoke(Object target, String name, Class[] types, Object[] args) {
		if (target == null) {
			return null;
		}
		try {
			// getMethod finds public methods only, inherited ones included; setAccessible lets a
			// public method declared by a non-public container class be called.
			Method m = target.getClass().getMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			AgentLogger.logger.debug("{}.{} failed: {}", target.getClass().getName(), name, String.valueOf(e));
			return null;
		}
	}
}
