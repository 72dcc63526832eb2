/*
 * Checks three TraceUtils helpers with plain nested classes whose public methods return fixed
 * values, so each assertion compares against a known result. The helpers cover filling the session
 * id from a request (with the URI fallback when no pattern is given), reading a response's status
 * code, and the context check.
 */
package com.eg.agent.trace.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.eg.monitoragent.ErrorStatusChecker;

/** The reflective request/response rules, with plain objects standing in for servlet ones. */
class TraceUtilsTest {

	public static class Session {
		public String getId() {
			return "S123";
		}
	}

	/**
	 * getSession returns a Session when the request has one or when create is true, so the
	 * no-session case at the second call only holds if TraceUtils asks with create false.
	 */
	public static class Request {
		final boolean hasSession;

		Request(boolean hasSession) {
			this.hasSession = hasSession;
		}

		public Object getSession(boolean create) {
			return hasSession || create ? new Session() : null;
		}
	}

	/**
	 * The status is always 503, which the test also expects ErrorStatusChecker to count as an
	 * error.
	 */
	public static class Response {
		public int getStatus() {
			return 503;
		}
	}

	@Test
	void sessionIdIsFilledAndPatternFallsBackToUri() {
		Map props = new HashMap();
		props.put("SESSIONID", "-");
		// With a null pattern the URI is returned cleaned: the doubled slash collapses and the
		// ;jsessionid suffix goes, giving /app/list.
		props.put("RequestURI", "/app//list;jsessionid=1");
		assertEquals("/app/list", TraceUtils.processSessionValues(new Request(true), props, null, "g"));
		assertEquals("S123", props.get("SESSIONID"));

		props.put("SESSIONID", "-");
		assertEquals("/app/*", TraceUtils.processSessionValues(new Request(false), props, "/app/*", "g"));
		assertEquals("-", props.get("SESSIONID"));
	}

	@Test
	void statusCodeIsReadByReflection() {
		Object status = TraceUtils.getStatusCode(new Response());
		assertEquals(Integer.valueOf(503), status);
		assertTrue(ErrorStatusChecker.isErrorStatus(((Integer) status).intValue()));
		assertFalse(ErrorStatusChecker.isErrorStatus(302));
		// An object without getStatus and a null response both give null rather than an exception.
		assertNull(TraceUtils.getStatusCode(new Object()));
		assertNull(TraceUtils.getStatusCode(null));
	}

	@Test
	void contextMustBeKnown() {
		assertTrue(TraceUtils.isContextValid("/shop"));
		assertFalse(TraceUtils.isContextValid("-"));
		assertFalse(TraceUtils.isContextValid(null));
	}
}
