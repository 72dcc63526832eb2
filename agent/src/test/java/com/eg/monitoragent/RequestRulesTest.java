/*
 * Drives RootTracer's begin and end hooks by hand, in the order instrumented code calls them,
 * around small request and response objects, then checks the RequestIdentifier and MethodInfo the
 * agent built. serve wraps each test body in a root servlet service call, grabs the thread's
 * current request right after the root begin and returns its MethodInfo once the root end has
 * cleared the thread locals. Settings pushed through BtmConfig and RumPropsManager are static and
 * stay set for later tests. clear resets the thread locals after each test.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.*;

import com.eg.agent.trace.RootTracer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The request rules of RequestIdentifier / MethodInfo, driven through RootTracer as the bytecode does. */
class RequestRulesTest {
	/**
	 * Owner class name of the root service call in every serve.
	 */
	static final String S = "app/Servlet";

	/**
	 * Minimal request with only the accessors these tests use; the context path is always /app and
	 * getHeader gives null for any header not put in headers.
	 */
	public static class Req {
		final String uri;
		/**
		 * Tests fill this directly, e.g. eG-GUID or X-Requested-With.
		 */
		final Map<String, String> headers = new HashMap<>();

		Req(String uri) {
			this.uri = uri;
		}

		public String getRequestURI() {
			return uri;
		}

		public String getHeader(String name) {
			return headers.get(name);
		}

		public String getContextPath() {
			return "/app";
		}
	}

	/**
	 * Minimal response: whatever goes through writer ends up in body, and content type starts as
	 * HTML unless page overrides it.
	 */
	public static class Resp {
		final StringWriter body = new StringWriter();
		/**
		 * Auto-flush is on, so each println reaches body before the test reads body.toString().
		 */
		final PrintWriter writer = new PrintWriter(body, true);
		/**
		 * addHeader and setHeader both overwrite, so the last value for a name is what tests see.
		 */
		final Map<String, String> headers = new HashMap<>();
		String contentType = "text/html;charset=UTF-8";

		public PrintWriter getWriter() {
			return writer;
		}

		public String getContentType() {
			return contentType;
		}

		public void addHeader(String k, String v) {
			headers.put(k, v);
		}

		public void setHeader(String k, String v) {
			headers.put(k, v);
		}
	}

	/**
	 * Code run between the root begin and end; it may throw, e.g. Thread.sleep.
	 */
	interface Body {
		void run() throws Exception;
	}

	/**
	 * Request captured by the latest serve; tests read it after serve returns, when the thread
	 * local is already null.
	 */
	static RequestIdentifier last;

	/**
	 * Same begin flag r goes to recordEntryPointException and to the root end; fail also changes
	 * the exit code handed to the end call.
	 */
	static MethodInfo serve(Req req, Resp resp, Body body, boolean fail) throws Exception {
		boolean r = RootTracer.topComponentMethodBegin(new Object(), req, resp, S, "service", "()V", "S", "HTTPSERVLET");
		// Must be read here: after the root end the current request is gone, as the check below
		// asserts.
		last = MethodEventProcessor.getCurrentRequest();
		body.run();
		if (fail) {
			// Recorded after the body and before the root end, as a throwing entry point would.
			RootTracer.recordEntryPointException(new IllegalStateException("boom"), S, "service", "()V", r);
		}
		RootTracer.topComponentMethodEnd(new Object(), req, resp, S, "service", "()V", "S", r, fail ? 191 : 177);
		assertNull(MethodEventProcessor.getCurrentRequest(), "thread locals cleared at root end");
		return last.getMethodInfo();
	}

	static void thresholds(String pattern, String value) {
		Map<String, String> t = new HashMap<>();
		t.put(pattern, value);
		BtmConfig.applyThresholds("BusinessTransTest", t);
	}

	@AfterEach
	void clear() {
		MethodEventProcessor.clearThreadLocals();
	}

	@Test
	void webRequestRecordsNestingSqlAndExitCall() throws Exception {
		Object stmt = new Object();
		// openConnection does not connect, so port 9 is never contacted; the agent only sees the
		// object.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:9/api").openConnection();
		MethodInfo mi = serve(new Req("/app/orders"), new Resp(), () -> {
			boolean f = RootTracer.topComponentMethodBegin(new Object(), null, null, "app/Filter", "doFilter", "()V", "", "FILTER");
			boolean s1 = RootTracer.jtdsStatmentMethodBegin(stmt, "select 1", "db/Stmt", "executeQuery", "()V");
			// A JDBC begin inside another JDBC call returns false and gets no end call.
			assertFalse(RootTracer.jtdsStatmentMethodBegin(stmt, "inner", "db/Wrapped", "executeQuery", "()V"), "nested JDBC");
			RootTracer.jtdsStatmentMethodEnd("db/Stmt", "executeQuery", "()V", s1, 176);
			// Prepare begin gets no statement; the SQL and statement come with the end call, and
			// the tree then shows that SQL for the later executeUpdate on stmt.
			boolean p = RootTracer.jdbcPrepareCallPreparedStatmentMethodBegin(null, "db/Conn", "prepareStatement", "()V");
			RootTracer.jdbcPrepareCallPreparedStatmentMethodEnd(stmt, "update t set a=?", "db/Conn", "prepareStatement", "()V", p, 176);
			boolean s2 = RootTracer.jtdsCallableOrPreparedStatmentMethodBegin(stmt, "db/Ps", "executeUpdate", "()I");
			RootTracer.jtdsCallableOrPreparedStatmentMethodEnd("db/Ps", "executeUpdate", "()I", s2, 172);
			boolean h = RootTracer.httpUrlConnMethodBegin(conn, "java/net/HttpURLConnection", "connect", "()V");
			// An exit call inside an exit call returns false and is not ended.
			assertFalse(RootTracer.httpStreamMethodBegin(conn, "java/net/HttpURLConnection", "getInputStream", "()V"), "exit in exit");
			RootTracer.methodEnd("java/net/HttpURLConnection", "connect", "()V", h, 177);
			RootTracer.topComponentMethodEnd(new Object(), null, null, "app/Filter", "doFilter", "()V", "", f, 177);
		}, false);
		assertTrue(mi.isCompleted());
		// With no configured pattern matching, the URI itself is reported.
		assertEquals("/app/orders", mi.getUrlPatternsMatched());
		// Two SQL calls counted: the query and the prepared update, not the nested one.
		assertEquals(2, mi.getProperties().get("sqlCount"));
		assertTrue(mi.isSQLPresent());
		assertFalse(mi.isErrorURL());
		String tree = mi.getCallTree().toString();
		assertTrue(tree.contains("select 1") && tree.contains("update t set a=?") && tree.contains("127.0.0.1:9/api"), tree);
		// Five entries, though two begins returned false and had no end calls.
		assertEquals(5, mi.getCallTree().size(), tree);
		// The outgoing connection carries the request's GUID as the eG-GUID request property.
		assertEquals(last.getGuid(), conn.getRequestProperty("eG-GUID"));
		assertTrue(last.isFirstNode());
	}

	@Test
	void incomingGuidAndKeyTransactionPattern() throws Exception {
		BtmConfig.applyConfigData(new ArrayList<Object>(Arrays.asList("/app/pay/*")), "KBusinessTransTest");
		Req req = new Req("/app/pay/7");
		req.headers.put("eG-GUID", "upstream-guid");
		MethodInfo mi = serve(req, new Resp(), () -> {
		}, false);
		// An incoming eG-GUID header is adopted as the request's GUID, so this node is not the
		// first.
		assertEquals("upstream-guid", mi.getGuidString());
		assertFalse(last.isFirstNode());
		assertTrue(last.isKeyTransaction());
		// Here the matched pattern is reported instead of the URI.
		assertEquals("/app/pay/*", mi.getUrlPatternsMatched());
	}

	@Test
	void exceptionAtEntryPointMarksError() throws Exception {
		// fail set: an exception is recorded at the entry point before the root end.
		MethodInfo mi = serve(new Req("/app/fail"), new Resp(), () -> {
		}, true);
		assertTrue(mi.isErrorURL());
		assertTrue(last.isErrorStatusCandidate() && last.isExceptionOrAjax());
		// The first call tree entry, the root, carries the exception text.
		assertTrue(mi.getCallTree().get(0).getException().contains("boom"));
	}

	@Test
	void unpairedCallsDoNotKeepTheRequestOpen() throws Exception {
		MethodInfo mi = serve(new Req("/app/missing"), new Resp(), () -> {
			// Each of these begins is left without an end call; the root end must still complete
			// the request.
			assertFalse(RootTracer.requestDispatcherMethodBegin(null, "x/Disp", "forward", "()V"));
			// sendError with 404 is what makes isNotFound true below.
			assertFalse(RootTracer.responseMethodBegin(null, 404, "", "x/Resp", "sendError", "(I)V", "HTTP_RESPONSE"));
			assertTrue(RootTracer.redisSendCommandMethodBegin());
			// A root begin with only nulls, its result ignored.
			RootTracer.topComponentMethodBegin(null, null, null, null, null, null, null, null);
		}, false);
		assertTrue(mi.isCompleted());
		assertTrue(last.isNotFound());
	}

	@Test
	void childThreadIsLinkedToItsParent() throws Exception {
		// Array holder so the child thread's lambda can hand back its request.
		RequestIdentifier[] child = new RequestIdentifier[1];
		MethodInfo mi = serve(new Req("/app/async"), new Resp(), () -> {
			Thread t = new Thread(() -> {
				// threadStartMethodBegin runs before t.start; this hook then opens the child
				// request.
				boolean r = RootTracer.threadRunMethodBegin(this, "app/Job", "run", "()V");
				child[0] = MethodEventProcessor.getCurrentRequest();
				RootTracer.threadRunMethodEnd(this, "app/Job", "run", "()V", r, 177);
			});
			boolean r = RootTracer.threadStartMethodBegin(t, "java/lang/Thread", "start", "()V");
			t.start();
			RootTracer.methodEnd("java/lang/Thread", "start", "()V", r, 177);
			// join makes the child finish before the root end and the checks on child[0].
			t.join();
		}, false);
		assertNotNull(child[0], "child request started");
		// The child has its own request of type Thread and its own GUID, linked to the parent by
		// the Thread_GUID property and sharing its pattern.
		assertEquals("Thread", child[0].getRequestType());
		assertNotEquals(last.getGuid(), child[0].getGuid());
		assertEquals(last.getGuid(), child[0].getMethodInfo().getProperties().get("Thread_GUID"));
		assertEquals(mi.getUrlPatternsMatched(), child[0].getMethodInfo().getUrlPatternsMatched());
		assertTrue(child[0].getMethodInfo().isCompleted());
	}

	@Test
	void slowAndStalledFollowTheThresholds() throws Exception {
		// With a 30 ms body, 10,100000 gives slow and not stalled, 5,20 gives stalled and not
		// slow; /app/fast has neither.
		thresholds("/app/slow", "10,100000");
		thresholds("/app/stall", "5,20");
		MethodInfo slow = serve(new Req("/app/slow"), new Resp(), () -> Thread.sleep(30), false);
		assertTrue(slow.isSlowURL());
		assertFalse(slow.isStalled());
		MethodInfo stalled = serve(new Req("/app/stall"), new Resp(), () -> Thread.sleep(30), false);
		assertTrue(stalled.isStalled());
		assertFalse(stalled.isSlowURL());
		MethodInfo fast = serve(new Req("/app/fast"), new Resp(), () -> {
		}, false);
		assertFalse(fast.isSlowURL() || fast.isStalled());
	}

	@Test
	void stallWatchdogReportsARunningRequestOnce() throws Exception {
		thresholds("/app/hang", "5,20");
		serve(new Req("/app/hang"), new Resp(), () -> {
			Thread.sleep(30);
			// Called twice while the request runs past its 20 ms limit; the URL stats still show
			// one stall.
			RequestIdentifier.checkStalls();
			RequestIdentifier.checkStalls();
		}, false);
		assertTrue(last.isStallReported());
		assertEquals(1L, UrlStatsRegistry.getUrlStats(false).get("/app/hang").takeSnapshot().get("stalled"));
	}

	@Test
	void recursivePojoCallsCollapseIntoOneEvent() throws Exception {
		MethodInfo mi = serve(new Req("/app/pojo"), new Resp(), () -> {
			boolean outer = RootTracer.pojoMethodBegin("app/Tree", "walk", "()V");
			// Begin of the same method inside itself returns false; the tree keeps one walk entry
			// whose value counts that one recursive call.
			boolean inner = RootTracer.pojoMethodBegin("app/Tree", "walk", "()V");
			assertFalse(inner);
			RootTracer.pojoMethodEnd("app/Tree", "walk", "()V", inner, 177);
			RootTracer.pojoMethodEnd("app/Tree", "walk", "()V", outer, 177);
			// Measure m1 named Amount with value 42 becomes BusinessContext Amount=42 in the
			// request params.
			RootTracer.measureMethodBegin(42, "m1", "Amount");
		}, false);
		assertEquals(2, mi.getCallTree().size());
		assertEquals("recursive calls: 1", mi.getCallTree().get(1).getValue());
		assertEquals("Amount=42", last.getParams().get("BusinessContext"));
	}

	@Test
	void rumScriptGoesIntoHtmlPagesOnly() throws Exception {
		Map<String, String> rum = new HashMap<>();
		rum.put("RUMFLAG", "true");
		rum.put("RUM_BTM_FLAG", "true");
		rum.put("RUM_SCRIPT", "<script src='rum.js'></script>");
		rum.put("Rum_Include_Url_Pattern", "/app/*");
		rum.put("Rum_Exclude_Url_Pattern", "/app/skip*");
		// RUM settings go in, then RumPropsManager reloads them, here and after RUMFLAG is turned
		// off.
		BtmConfig.updateMemoryCopy(rum, true);
		RumPropsManager.load();
		Resp html = page("/app/page", "text/html");
		String body = html.body.toString();
		// rum.js is 6 characters, so a length drop of exactly 6 means the script was inserted
		// exactly once.
		assertEquals(6, body.length() - body.replace("rum.js", "").length(), body);
		assertTrue(html.body.toString().contains("window['eg_btm_guid']='" + last.getGuid() + "'"));
		// The GUID also goes out in a Server-Timing header.
		assertTrue(html.headers.get("Server-Timing").startsWith("eg-btm-guid;desc=\"" + last.getGuid()));
		// No script for JSON, nor for a URI under the exclude pattern /app/skip*.
		assertFalse(page("/app/data", "application/json").body.toString().contains("rum.js"));
		assertFalse(page("/app/skip/me", "text/html").body.toString().contains("rum.js"));
		Req ajax = new Req("/app/page");
		// With X-Requested-With set, the page gets no script but an EGRUM_BTM header starting with
		// the GUID and two bars.
		ajax.headers.put("X-Requested-With", "XMLHttpRequest");
		Resp ajaxResp = page(ajax, "text/html");
		assertFalse(ajaxResp.body.toString().contains("rum.js"), "no script into an Ajax answer");
		assertTrue(ajaxResp.headers.get("EGRUM_BTM").startsWith(last.getGuid() + "||"), "" + ajaxResp.headers);
		rum.put("RUMFLAG", "false");
		BtmConfig.updateMemoryCopy(rum, true);
		RumPropsManager.load();
		assertFalse(page("/app/page", "text/html").body.toString().contains("rum.js"));
	}

	static Resp page(String uri, String type) throws Exception {
		return page(new Req(uri), type);
	}

	/**
	 * Sets the content type before serving, reports getWriter's return as instrumented code would,
	 * then writes a small page; returns resp for body and header checks.
	 */
	static Resp page(Req req, String type) throws Exception {
		Resp resp = new Resp();
		resp.contentType = type;
		serve(req, resp, () -> {
			RootTracer.getWriterMethodEnd(resp.getWriter(), "x/Resp", "getWriter", "()V");
			resp.getWriter().println("<html><body>hi</body></html>");
		}, false);
		return resp;
	}
}
