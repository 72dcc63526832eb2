/*
 * Writes a value that ties a server-side transaction to browser monitoring onto a servlet
 * response, using reflection throughout so no servlet types are needed at compile time.
 * setIntegrationCookie builds a "guid||timeTaken||nodeId||hashedSession" string and adds a
 * Server-Timing header. It then sends that string either as an EGRUM_BTM response header for Ajax
 * calls or as a short-lived cookie otherwise. Before adding the cookie, it reads the request's
 * Cookie header and, if EGRUM_BTM appears there, calls expireCookie to send a cleared copy. Most
 * reflective failures are logged rather than thrown.
 */
package com.eg.rum;

import com.eg.agent.trace.utils.SessionHasher;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.monitoragent.BtmConfig2;
import com.eg.monitoragent.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class RumBtmIntegrationHelper {

	private static final String COOKIE_CLASS_NAME = "javax.servlet.http.Cookie";
	
	public static void setIntegrationCookie(Object httpServletResponse, Object httpServletRequest,
			String guid, String timeTaken, String path, boolean isAjax, String sessionId, String username, String eumTraceId)
	{
		// The trace id is spliced into the session id after its first 7 characters
		if(sessionId != null && sessionId.length() > 7 && !sessionId.equals("-")) {
			// Example: sessionId "ABCDEFGHIJ" with eumTraceId "T1" becomes "ABCDEFGT1HIJ"; "-"
			// marks an absent session and is left as is.
			sessionId = sessionId.substring(0, 7) + eumTraceId + sessionId.substring(7);
		} else if(sessionId != null && !sessionId.equalsIgnoreCase("-")) {
			// Ids of 7 characters or fewer are only logged and keep their original value, without
			// the trace id.
			Log.logger.info("[RumBtmIntegrationHelper - setIntegrationCookie] SessionID length should be greater than 7. SesssionID: {} ", sessionId);
		}
		// Session and user are joined with "#|#" before hashing; a null sessionId or username is
		// concatenated as the text "null".
		String hashedSessionId = SessionHasher.hash(sessionId + "#|#" + username);
		String eumAgentId = BtmConfig2.getNodeId();
		// Example result: "g1||120||node7||h" for guid g1, timeTaken 120, node node7 and hash h.
		String cookieInfo = guid + "||" + timeTaken + "||" + eumAgentId + "||" + hashedSessionId;

		// Read before any cookie is written, so the check below sees only what the browser sent.
		String oldCookieValue = getRequestHeaderValue(httpServletRequest, "cookie");

		try
		{
			// Added for both Ajax and page requests whenever a duration is known, e.g.
			// eg-btm-guid;desc="g1";dur=120; addHeader keeps any other Server-Timing entries.
			if (httpServletResponse != null && !timeTaken.equals("-")) 
			{
				Method headerMethodServer = httpServletResponse.getClass().getMethod("addHeader",new Class[] { String.class, String.class });
				if (headerMethodServer != null) 
				{
					headerMethodServer.setAccessible(true);
					headerMethodServer.invoke(httpServletResponse, new Object[] {
							new String("Server-Timing"),
							new String("eg-btm-guid;desc=\"" + guid + "\";dur=" + timeTaken) });
				}
				
			}
		} 
		catch (Exception e) 
		{
			Log.logger.warn( "[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ", e);
		}
		if (isAjax) 
		{
			try 
			{
				if (httpServletResponse != null) 
				{
					
					// setHeader replaces any EGRUM_BTM header already on the response instead of
					// appending a second one.
					Method headerMethod = httpServletResponse.getClass().getMethod("setHeader",new Class[] { String.class, String.class });
					if (headerMethod != null) 
					{
						headerMethod.setAccessible(true);
						headerMethod.invoke(httpServletResponse, new Object[] {
								new String("EGRUM_BTM"), new String(cookieInfo) });
					}
				}
			} 
			catch (Exception e) 
			{
				Log.logger.warn( "[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ", e);
			}

		}
		else {
			// The substring test also fires for cookies whose names merely contain EGRUM_BTM;
			// expireCookie then matches whole names, ignoring case.
			if(oldCookieValue != null && oldCookieValue.indexOf("EGRUM_BTM") > -1) {
				expireCookie(httpServletRequest, httpServletResponse, 0, "EGRUM_BTM");
			}
			try 
			{
				// Loading Cookie through the response's class loader gives the container's servlet
				// API class; a null response throws here and is logged by the catch below.
				Class cookieClass = httpServletResponse.getClass().getClassLoader().loadClass(COOKIE_CLASS_NAME);
				Constructor cookieCons = cookieClass.getConstructor(String.class, String.class);;
				Object responseCookie =  cookieCons.newInstance(new String("EGRUM_BTM"), new String(cookieInfo));
				Method cookiePathMethod = cookieClass.getMethod("setPath",new Class[] { String.class });
				if (cookiePathMethod != null) 
				{
					cookiePathMethod.setAccessible(true);
					cookiePathMethod.invoke(responseCookie, new Object[] { path });
				}
				
				Method cookieMaxAgeMethod = cookieClass.getMethod("setMaxAge",new Class[] { int.class });
				if (cookieMaxAgeMethod != null) 
				{
					cookieMaxAgeMethod.setAccessible(true);
					// Max age is in seconds, so the browser drops the cookie after 30 seconds.
					cookieMaxAgeMethod.invoke(responseCookie, new Object[] { 30});
				}
				
				if (httpServletResponse != null) 
				{
					
					Method cookieadd = httpServletResponse.getClass().getMethod("addCookie",new Class[] { cookieClass });
					if (cookieadd != null) 
					{
						cookieadd.setAccessible(true);
						cookieadd.invoke(httpServletResponse, new Object[] { responseCookie });
					}
				}
			} 
			catch (Exception e) 
			{
				Log.logger.warn( "[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Base/IFrame request cookieInfo {} ", e);
			}
		}
		
        
	}
	
	/**
	 * Returns the header text, or null when the request is null, the header is absent or
	 * reflection fails.
	 */
	private static String getRequestHeaderValue(Object httpServletRequest, String headerKey)
	{
		String headerValue = null;
		try 
		{
			if(httpServletRequest != null)
			{
				Method headerMethod = httpServletRequest.getClass().getMethod("getHeader",new Class[] {String.class});
				if (headerMethod != null) 
				{
					headerMethod.setAccessible(true);
					Object result = headerMethod.invoke(httpServletRequest, new Object[] { headerKey });  
					if(result!=null)
					{
						headerValue = (String) result;
					}
				}
			}
		}
		catch (Exception e) 
		{
			Log.logger.warn( "[RumBtmIntegrationHelper - getRequestHeaderValue] Exception while getting request header values {} ", e);
		}
		
		return headerValue;
	}
	
	
	/**
	 * Each request cookie whose name equals keyName, ignoring case, is given a null value and max
	 * age 0 and then added back to the response so the browser deletes it. Null arguments or a
	 * null cookie array end the method with no effect.
	 */
	private static void expireCookie(Object httpServletRequest, Object httpServletResponse, int maxAge, String keyName) {
		try {
			if(httpServletRequest == null || httpServletResponse == null) {
				return;
			}
			Method cookieMethod = httpServletRequest.getClass().getMethod("getCookies");
			if(cookieMethod == null) {
				return;
			}
			cookieMethod.setAccessible(true);
			Object cookies = cookieMethod.invoke(httpServletRequest, TraceUtils.NO_ARGS);
			if(cookies != null) {
				Object[] cookiesArray = (Object[]) cookies;
				for (int i = 0; i < cookiesArray.length; i++) {
					Object cookie = cookiesArray[i];
					Class cookieClass = cookie.getClass();
					Method getNameMethod = cookieClass.getMethod("getName");
					if(getNameMethod != null) {
						getNameMethod.setAccessible(true);
						String name = (String) getNameMethod.invoke(cookie, TraceUtils.NO_ARGS);
						if( name.equalsIgnoreCase(keyName)) {
							// Container cookies may subclass the servlet Cookie; walk up to it
							if(!cookieClass.getName().equals(COOKIE_CLASS_NAME)) {
								try {
									cookieClass.getName();
									// At most 16 superclass steps are taken; past Object,
									// getSuperclass yields null and the resulting exception is
									// caught below, which also skips all remaining cookies.
									int depth = 0;
									int maxDepth = 15;
									for (; depth <= maxDepth; depth++) {
										cookieClass = cookieClass
												.getSuperclass();
										if (cookieClass.getName().equals(
												COOKIE_CLASS_NAME)) {
											break;
										}
									} 
								} catch (Exception e) {
									Log.logger.warn("[RumBtmIntegrationHelper - expireCookie] Exception while finding cookie class name {}", e);
									return;
								}
							}
							Method cookieSetValue = cookieClass.getMethod("setValue", String.class);
							if(cookieSetValue != null) {
								cookieSetValue.setAccessible(true);
								cookieSetValue.invoke(cookie, new Object[] {null});
							} else {
								continue;
							}							
							Method cookieMaxAgeMethod = cookieClass.getMethod("setMaxAge",new Class[] { int.class });
							if (cookieMaxAgeMethod != null) 
							{
								cookieMaxAgeMethod.setAccessible(true);
								cookieMaxAgeMethod.invoke(cookie, new Object[] { 0});
							} else {
								continue;
							}
							// getMethod needs the exact declared parameter type, which is why
							// cookieClass was walked up to the servlet Cookie class rather than
							// left as a container subclass.
							Method responseAddCookie = httpServletResponse.getClass().getMethod("addCookie", cookieClass);
							if(responseAddCookie != null) {
								responseAddCookie.setAccessible(true);
								responseAddCookie.invoke(httpServletResponse, new Object[] {cookie});
							}							
						}
					}					
				}
			}
			
		} catch (Exception e) {
			Log.logger.warn("[RumBtmIntegrationHelper - expireCookie] Exception while setting cookie Max age {}", e );
		}
	}
}
