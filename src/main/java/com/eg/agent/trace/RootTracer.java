/*
 * Every hook runs its work through guarded, which sets a per-thread busy flag so hooks fired by
 * the tracer's own reflection, logging or JDBC calls return false at once. A begin hook's boolean
 * is stored by the instrumented method and handed back to the matching end or exception hook,
 * which does nothing when it is false, so only events actually pushed are popped or marked. Two
 * weak-keyed maps carry names from creation hooks such as prepareStatement or createProducer to
 * the later hooks on the same object. Exit events need the current transaction GUID and, given a
 * target, write it into the outgoing header or message property.
 */
package com.eg.agent.trace;

import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.ContainerDiscovery;
import com.eg.monitoragent.Log;
import com.eg.monitoragent.MethodEventProcessor;
import com.eg.monitoragent.PojoBlockTracer;
import com.eg.monitoragent.RequestIdentifier;
import com.eg.monitoragent.SqlBlockTracer;
import com.eg.org.objectweb.asm.Opcodes;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the instrumented classes call (INVOKESTATIC; names and descriptors are fixed by the
 * adapters). Each call becomes a MethodEventProcessor entry point: a top component without a
 * request starts one, every other begin pushes an event of the current request, the paired end
 * pops it. Loaded from the bootstrap class path, so application types are reached by reflection
 * only. No Throwable leaves this class, and calls made while the tracer itself runs are ignored.
 */
public final class RootTracer {

	/**
	 * Per-thread POJO block: a call whose key is already open on this thread is folded into it as
	 * a recursive call rather than pushed again.
	 */
	public static final ThreadLocal<PojoBlockTracer> pojoBlockLocal = new ThreadLocal<PojoBlockTracer>();
	/**
	 * SQL is only traced on a thread where this holds a block, and only while that block is not
	 * already active, so statement calls nested inside a traced one are skipped.
	 */
	public static final ThreadLocal<SqlBlockTracer> sqlBlockLocal = new ThreadLocal<SqlBlockTracer>();

	/**
	 * Name of the header or message property the GUID is written to on exits and read from on
	 * incoming requests in requestArgs.
	 */
	static final String GUID_HEADER = "eG-GUID";
	/**
	 * Exit types checked by isExit: an exit started while the current event is itself one of
	 * these, such as an HTTP call under an open SQL event, is not pushed.
	 */
	private static final String[] EXIT_TYPES = { "SQL", "JDBC", "IBATIS", "HTTP", "WEB_SERVICE", "EJB", "RMI", "JMS",
			"LDAP", "MAIL", "MONGODB", "REDIS" };
	/**
	 * Rows are category, substring sought in User-Agent, value; only the first match per category
	 * counts, so order matters. An Edge agent also contains "Chrome/" and "Safari/", so "Edg/"
	 * precedes them; Android agents contain "Linux", iPad agents contain "Mac OS", hence the
	 * earlier rows.
	 */
	private static final String[][] CLIENTS = { { "OS", "Windows", "Windows" }, { "OS", "Android", "Android" },
			{ "OS", "iPhone", "iOS" }, { "OS", "iPad", "iOS" }, { "OS", "Mac OS", "Mac OS" }, { "OS", "Linux", "Linux" },
			{ "BROWSER", "Edg/", "Edge" }, { "BROWSER", "OPR/", "Opera" }, { "BROWSER", "Chrome/", "Chrome" },
			{ "BROWSER", "Firefox/", "Firefox" }, { "BROWSER", "Safari/", "Safari" },
			{ "BROWSER", "Trident/", "Internet Explorer" }, { "DEVICE", "iPad", "Tablet" },
			{ "DEVICE", "Mobi", "Mobile" } };

	/**
	 * A one-element array lets enter and leave flip the flag in place instead of calling set on
	 * the ThreadLocal each time.
	 */
	private static final ThreadLocal<boolean[]> busy = new ThreadLocal<boolean[]>() {
		@Override
		protected boolean[] initialValue() {
			return new boolean[1];
		}
	};
	/** Prepared statement -> its SQL; JMS session/producer/consumer -> its destination. */
	private static final Map<Object, String> preparedSql = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	/**
	 * Weak keys let an entry go once its session, producer or consumer is no longer reachable; the
	 * synchronized wrapper lets hooks on any thread share the map.
	 */
	private static final Map<Object, String> jmsNames = Collections.synchronizedMap(new WeakHashMap<Object, String>());

	private RootTracer() {
	}

	// ---------------------------------------------------------------- guard and helpers

	private static boolean enter() {
		boolean[] flag = busy.get();
		// Set means this hook fired from inside the tracer's own work on this thread; false tells
		// the paired end hook there is nothing to close.
		if (flag[0]) {
			return false;
		}
		flag[0] = true;
		return true;
	}

	private static void leave() {
		busy.get()[0] = false;
	}

	/** The body of a hook; its result is what a begin hook returns. */
	private interface Body {
		boolean run() throws Exception;
	}

	/** Runs the body unless the tracer already runs on this thread; false when skipped or failing. */
	private static boolean guarded(String hook, Body body) {
		// Skipped begins return false, so their end hooks do nothing.
		if (!enter()) {
			return false;
		}
		try {
			return body.run();
		} catch (Throwable t) {
			failed(hook, t);
			return false;
		} finally {
			// Reset even after a failure; otherwise the thread would stay busy and every later
			// hook on it would be skipped.
			leave();
		}
	}

	private static void failed(String hook, Throwable t) {
		try {
			Log.logger.debug("[RootTracer] {} failed : {}", hook, t.toString());
		} catch (Throwable ignore) {
			// logging must not reach the application either
		}
	}

	private static String cls(String owner) {
		// Turns an internal name such as "a/b/C" into "a.b.C"; null becomes "-".
		return owner == null ? "-" : owner.replace('/', '.');
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static String str(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	static Object call(Object target, String name) {
		return invoke(target, name, new Class[0], new Object[0]);
	}

	/** A public method of the target's class, by reflection; null when absent or failing. */
	static Object invoke(Object target, String name, Class[] types, Object[] args) {
		if (target == null) {
			return null;
		}
		try {
			// getMethod finds public methods only, inherited ones included.
			Method method = target.getClass().getMethod(name, types);
			try {
				return method.invoke(target, args);
			} catch (IllegalAccessException e) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static String header(Object request, String name) {
		return str(invoke(request, "getHeader", new Class[] { String.class }, new Object[] { name }));
	}

	private static boolean isExit(String type) {
		for (int i = 0; i < EXIT_TYPES.length; i++) {
			if (EXIT_TYPES[i].equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** Pushes a nested event of the current request; exits inside an exit are not traced. */
	private static boolean push(String type, String o, String n, String raw) {
		RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
		// No request on this thread, or an exit under an exit: returns false so no end hook pops
		// anything.
		if (ri == null || (isExit(type) && isExit(ri.getEventInfo().getType()))) {
			return false;
		}
		// The pushed event's success is the begin hook's result.
		return MethodEventProcessor.eventStarted(ri, null, type, cls(o), n, raw, now(), null);
	}

	private static boolean begin(String type, String o, String n, String raw) {
		return guarded(n, () -> push(type, o, n, raw));
	}

	/** An exit that carries the transaction GUID to the next tier through a header or property. */
	private static boolean exitBegin(String type, String o, String n, Object target, String setter, Object detailOf,
			String detailMethod) {
		// The detail is detailOf itself when detailMethod is null, otherwise the result of that
		// no-argument method on it, turned into a String (null stays null).
		return guarded(n,
				() -> exitPush(type, o, n, target, setter, str(detailMethod == null ? detailOf : call(detailOf, detailMethod))));
	}

	private static boolean exitPush(String type, String o, String n, Object target, String setter, String raw) {
		String guid = MethodEventProcessor.getCurrentGuid();
		// Without a GUID there is no transaction to link, so neither an event nor a header is
		// produced.
		if (guid == null) {
			return false;
		}
		// A URLConnection is a boot class and gets the property directly; any other target gets
		// setter(name, guid) by reflection, such as setHeader, setRequestHeader or
		// setStringProperty.
		if (target instanceof URLConnection) {
			propagate((URLConnection) target, guid);
		} else if (setter != null) {
			invoke(target, setter, new Class[] { String.class, String.class }, new Object[] { GUID_HEADER, guid });
		}
		return push(type, o, n, raw);
	}

	private static void propagate(URLConnection connection, String guid) {
		try {
			connection.setRequestProperty(GUID_HEADER, guid);
		} catch (IllegalStateException alreadyConnected) {
			Log.logger.debug("[RootTracer] {} already connected, GUID not sent", connection.getURL());
		}
	}

	private static void end(boolean r, int op) {
		endWithValue(r, op, null, null, null);
	}

	/** Ends the event; the value is valueOf or, with a path "getA.getB", what the getters return. */
	private static void endWithValue(boolean r, int op, Object valueOf, String valuePath, Object raw) {
		if (r) {
			guarded("end", () -> {
				RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
				Object value = valueOf;
				// With the path "getStatusLine.getStatusCode" the value becomes
				// response.getStatusLine().getStatusCode(); a null at any step yields null,
				// because call returns null for a null target.
				String[] getters = valuePath == null ? new String[0] : valuePath.split("\\.");
				for (int i = 0; i < getters.length; i++) {
					value = call(value, getters[i]);
				}
				// With neither value nor raw detail the plain end is used; ATHROW marks the event
				// as failed in both cases.
				if (value == null && raw == null) {
					MethodEventProcessor.eventEnded(ri, op == Opcodes.ATHROW, now());
				} else {
					MethodEventProcessor.eventEndedWithValue(ri, op == Opcodes.ATHROW, now(), value, str(raw));
				}
				// An end hook's result is not used.
				return false;
			});
		}
	}

	/** A call with no end hook: recorded as an event that ends where it starts. */
	private static void leaf(String type, String o, String n, String raw) {
		RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
		// Not guarded here: each caller already runs it inside guarded.
		if (ri != null && MethodEventProcessor.eventStarted(ri, null, type, cls(o), n, raw, now(), null)) {
			MethodEventProcessor.eventEnded(ri, false, now());
		}
	}

	private static void markException(Object throwable, boolean r, boolean entryPoint) {
		// Only when the begin hook opened something.
		if (r) {
			guarded("exception", () -> {
				RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
				if (ri != null) {
					ri.markException(throwable, entryPoint);
				}
				return false;
			});
		}
	}

	// ---------------------------------------------------------------- web entry points

	public static boolean topComponentMethodBegin(Object servlet, Object request, Object response, String o, String n,
			String d, String key, String type) {
		return guarded(n, () -> {
			long ts = now();
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			// Already inside a request: recorded as a nested event of it, not as a new
			// transaction.
			if (ri != null) {
				return MethodEventProcessor.processEventStart(ri, null, type, cls(o), n, key, ts, null, response, request,
						null);
			}
			String uri = str(call(request, "getRequestURI"));
			// No request URI, including any object without a public getRequestURI, means no
			// transaction starts and false is returned.
			if (uri == null) {
				return false;
			}
			// a thread of a pool created during an earlier request may still inherit that request
			MethodEventProcessor.clearThreadLocals();
			RequestIdentifier.startStallWatchdog();
			// A null RequestIdentifier with the argument map makes this start a new transaction;
			// the URI is passed as its identifier.
			boolean started = MethodEventProcessor.processEventStart(null, requestArgs(request, uri, ts), type, cls(o),
					n, key, ts, uri, response, request, call(request, "getServletContext"));
			// the first request of the JVM completes the discovery details
			if (started && ContainerDiscovery.recordRequestDetails(request)) {
				MethodEventProcessor.getCurrentRequest().getMethodInfo().getProperties().put("CONTAINER_NAME",
						ContainerDiscovery.getContainerName());
			}
			return started;
		});
	}

	/** The request properties and the GUID / key-transaction / Ajax markers. */
	static Map requestArgs(Object request, String uri, long ts) {
		Map args = new HashMap();
		// The URI doubles as the request's identifier.
		args.put("requestID", uri);
		args.put("RequestURI", uri);
		args.put("CONTEXT", str(call(request, "getContextPath")));
		args.put("SESSIONID", str(call(request, "getRequestedSessionId")));
		args.put("remoteHost", str(call(request, "getRemoteAddr")));
		args.put("QUERYSTRING", str(call(request, "getQueryString")));
		args.put("REFERER", header(request, "Referer"));
		// Start time in epoch milliseconds, as text.
		args.put("UTC", String.valueOf(ts));
		args.put("X-Requested-With", header(request, "X-Requested-With"));
		String agent = header(request, "User-Agent");
		// Example: a Windows Edge agent gives OS Windows and BROWSER Edge; no DEVICE row matches,
		// so the check below adds Desktop.
		for (int i = 0; agent != null && i < CLIENTS.length; i++) {
			if (!args.containsKey(CLIENTS[i][0]) && agent.indexOf(CLIENTS[i][1]) >= 0) {
				args.put(CLIENTS[i][0], CLIENTS[i][2]);
			}
		}
		// Desktop only when a User-Agent is present; without it none of OS, BROWSER or DEVICE is
		// set.
		if (agent != null && !args.containsKey("DEVICE")) {
			args.put("DEVICE", "Desktop");
		}
		String guid = header(request, GUID_HEADER);
		// An empty GUID header is ignored; a present one links this transaction to the calling
		// tier's.
		if (guid != null && guid.length() > 0) {
			args.put(GUID_HEADER, guid);
		}
		if (BtmConfig.isKeyTransaction(uri)) {
			args.put("KEY_TRANSACTION", "true");
		}
		return args;
	}

	public static void topComponentMethodEnd(Object servlet, Object request, Object response, String o, String n,
			String d, String key, boolean r, int op) {
		// servlet, descriptor and key are not needed to end the root event.
		rootEnd(request, response, o, n, r, op);
	}

	/** Ends the request's root event (web or child thread; null request and response for a thread). */
	private static void rootEnd(Object request, Object response, String o, String n, boolean r, int op) {
		if (r) {
			guarded(n, () -> {
				RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
				if (ri != null) {
					long ts = now();
					// Events still open below the root, such as a begin whose end never ran, are
					// closed at this same timestamp before the root ends.
					ri.closeOpenEvents(cls(o), n, ts);
					MethodEventProcessor.rootEventEnded(ri, op == Opcodes.ATHROW, ts, response, request,
							call(request, "getServletContext"));
				}
				return false;
			});
		}
	}

	public static void recordEntryPointException(Object throwable, String o, String n, String d, boolean r) {
		// entryPoint is true only for this hook; the POJO and SQL variants pass false.
		markException(throwable, r, true);
	}

	public static void recordPOJOException(Object throwable, String o, String n, String d, boolean r) {
		markException(throwable, r, false);
	}

	public static void recordSQLException(Object throwable, String o, String n, String d, boolean r) {
		markException(throwable, r, false);
	}

	public static void initMethodEnd(Object component, Object config, String o, String n, String d) {
		// Only logs the component and its configuration; no event is created.
		guarded(n, () -> {
			Log.logger.info("[RootTracer] {} initialised with {}", cls(o), str(config));
			return false;
		});
	}

	public static void getWriterMethodEnd(Object writer, String o, String n, String d) {
		bindBody(writer, true, n);
	}

	public static void getOutputStreamMethodEnd(Object stream, String o, String n, String d) {
		bindBody(stream, false, n);
	}

	/** The writer or stream the response body goes through (RUM injection); also while the tracer runs. */
	private static void bindBody(Object body, boolean writer, String n) {
		try {
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			// The writer flag decides which setter receives the object; outside a request it is
			// dropped.
			if (ri != null && writer) {
				ri.setResponseWriter(body);
			} else if (ri != null) {
				ri.setResponseStream(body);
			}
		} catch (Throwable t) {
			failed(n, t);
		}
	}

	/** setStatus / sendError: the status goes to the request (404, error candidates); no end hook. */
	public static boolean responseMethodBegin(Object response, int status, Object message, String o, String n, String d,
			String type) {
		return guarded(n, () -> {
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			if (ri != null) {
				// The status is stored on the request before the leaf event is written.
				ri.setStatus(status);
				// Detail is status and message, e.g. 404 and "Not Found" give "404 Not Found"; a
				// null message gives "404 null".
				leaf(type, o, n, status + " " + message);
			}
			// Always false: the leaf has already ended, so the end hook must not pop anything.
			return false;
		});
	}

	/** forward / include: no end hook. */
	public static boolean requestDispatcherMethodBegin(Object dispatcher, String o, String n, String d) {
		return guarded(n, () -> {
			leaf("DISPATCH", o, n, null);
			return false;
		});
	}

	public static boolean renderMethodBegin(String o, String n, String d, String kind) {
		// The adapter-supplied kind becomes the event type.
		return begin(kind, o, n, null);
	}

	public static boolean apacheCxfEntryWebServiceMethodBegin(String o, String n, String d) {
		return begin("WEB_SERVICE_ENTRY", o, n, null);
	}

	public static boolean mulePointCutMethodBegin(Object component, Object event, String o, String n, String d) {
		// Detail is the dotted owner and method, e.g. "com.x.Flow.process".
		return begin("MULE", o, n, cls(o) + "." + n);
	}

	public static void mulePointCutMethodEnd(String o, String n, String d, boolean r, int op) {
		end(r, op);
	}

	public static void methodEnd(String o, String n, String d, boolean r, int op) {
		end(r, op);
	}

	// ---------------------------------------------------------------- POJO and custom point-cuts

	public static boolean pojoMethodBegin(String o, String n, String d) {
		return guarded(n, () -> {
			PojoBlockTracer block = pojoBlockLocal.get();
			// Key is owner, name and descriptor, such as "com/x/A.run()V", so overloads are kept
			// apart.
			String key = o + "." + n + d;
			// Same key already open on this thread: a recursive call, counted by the block instead
			// of pushed.
			if (block != null && block.enterNested(key)) {
				return false;
			}
			// The descriptor is the event's raw detail.
			boolean r = push("POJO", o, n, d);
			if (r && block != null) {
				block.open(key);
			}
			return r;
		});
	}

	public static void pojoMethodEnd(String o, String n, String d, boolean r, int op) {
		guarded(n, () -> {
			PojoBlockTracer block = pojoBlockLocal.get();
			String key = o + "." + n + d;
			// Begin returned false: no event to end; the block is only told through leaveNested.
			if (!r) {
				if (block != null) {
					block.leaveNested(key);
				}
				return false;
			}
			// close returns the recursive calls folded into this one; e.g. 3 adds the value
			// "recursive calls: 3".
			int recursive = block == null ? 0 : block.close(key);
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			MethodEventProcessor.pojoEventEnded(ri, op == Opcodes.ATHROW, now());
			if (ri != null && recursive > 0) {
				ri.setEventValue("recursive calls: " + recursive, null);
			}
			return false;
		});
	}

	private static void measure(Object value, String measureId, String measureName) {
		guarded(measureId, () -> {
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			if (ri != null) {
				// The value is stored as text; a null value stays null.
				ri.addMeasure(measureId, measureName, str(value));
			}
			return false;
		});
	}

	/**
	 * One overload per JVM value type lets instrumented code pass a primitive local as it is;
	 * boxing happens here.
	 */
	public static void measureMethodBegin(boolean value, String measureId, String measureName) {
		measure(Boolean.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(byte value, String measureId, String measureName) {
		measure(Byte.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(char value, String measureId, String measureName) {
		measure(Character.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(short value, String measureId, String measureName) {
		measure(Short.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(int value, String measureId, String measureName) {
		measure(Integer.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(long value, String measureId, String measureName) {
		measure(Long.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(float value, String measureId, String measureName) {
		measure(Float.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(double value, String measureId, String measureName) {
		measure(Double.valueOf(value), measureId, measureName);
	}

	public static void measureMethodBegin(String value, String measureId, String measureName) {
		measure(value, measureId, measureName);
	}

	public static void measureMethodBegin(Object value, String measureId, String measureName) {
		measure(value, measureId, measureName);
	}

	// ---------------------------------------------------------------- threads

	/** Registers the thread with the current request, so that its run() becomes a linked child. */
	public static boolean threadStartMethodBegin(Object thread, String o, String n, String d) {
		return guarded(n, () -> {
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			// Outside a request, or when the object is not a Thread, nothing is registered.
			if (ri == null || !(thread instanceof Thread)) {
				return false;
			}
			// The thread is registered by id; the returned child GUID goes into the detail, e.g.
			// "worker-1 -> " followed by it.
			String childGuid = ri.registerChildThread(((Thread) thread).getId());
			return push("THREAD_START", o, n, ((Thread) thread).getName() + " -> " + childGuid);
		});
	}

	/** Inside a request a nested event; otherwise the child request of the thread that started it. */
	public static boolean threadRunMethodBegin(Object runnable, String o, String n, String d) {
		return guarded(n, () -> {
			long ts = now();
			RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
			// run() on a thread already in a request is a nested RUN event.
			if (ri != null) {
				return MethodEventProcessor.eventStarted(ri, null, "RUN", cls(o), n, d, ts, null);
			}
			// Otherwise run() starts its own THREAD transaction with no request, response or
			// argument map.
			return MethodEventProcessor.processEventStart(null, null, "THREAD", cls(o), n, d, ts, null, null, null,
					null);
		});
	}

	public static void threadRunMethodEnd(Object runnable, String o, String n, String d, boolean r, int op) {
		// Ends like a web root, with null request and response.
		rootEnd(null, null, o, n, r, op);
	}

	public static boolean threadJoinMethodBegin(String o, String n, String d) {
		return begin("THREAD_JOIN", o, n, null);
	}

	public static void threadJoinMethodEnd(String o, String n, String d, boolean r, int op) {
		end(r, op);
	}

	// ---------------------------------------------------------------- JDBC

	private static boolean sqlBegin(String type, String o, String n, String sql) {
		SqlBlockTracer block = sqlBlockLocal.get();
		// No block means SQL is not traced on this thread; an active block means a statement event
		// is already open.
		if (block == null || block.isActive()) {
			return false;
		}
		boolean r = push(type, o, n, sql);
		// The block stays active only when the push succeeded, so a failed push does not block
		// later statements.
		block.setActive(r);
		return r;
	}

	private static void sqlEnd(boolean r, int op) {
		if (r) {
			guarded("sql", () -> {
				SqlBlockTracer block = sqlBlockLocal.get();
				if (block != null) {
					block.setActive(false);
				}
				RequestIdentifier ri = MethodEventProcessor.getCurrentRequest();
				if (ri != null) {
					// The duration passed is the milliseconds since the current event started.
					MethodEventProcessor.sqlEventEnded(ri, op == Opcodes.ATHROW, now() - ri.getEventInfo().getStartTime(), null);
				}
				return false;
			});
		}
	}

	private static boolean statementBegin(Object statement, String sql, String o, String n) {
		// SQL from the call's own argument, otherwise the text remembered for this statement
		// object at prepare time; null when neither exists.
		return guarded(n, () -> sqlBegin("SQL", o, n, sql != null ? sql : preparedSql.get(statement)));
	}

	public static boolean jtdsStatmentMethodBegin(Object statement, String sql, String o, String n, String d) {
		return statementBegin(statement, sql, o, n);
	}

	/**
	 * The throwable argument is not used; only the begin result and opcode matter.
	 */
	public static void jtdsStatmentMethodEnd(Object throwable, String o, String n, String d, boolean r, int op) {
		sqlEnd(r, op);
	}

	public static void jtdsStatmentMethodEnd(String o, String n, String d, boolean r, int op) {
		sqlEnd(r, op);
	}

	public static boolean jtdsCallableOrPreparedStatmentMethodBegin(Object statement, String o, String n, String d) {
		return statementBegin(statement, null, o, n);
	}

	public static void jtdsCallableOrPreparedStatmentMethodEnd(Object throwable, String o, String n, String d, boolean r,
			int op) {
		sqlEnd(r, op);
	}

	public static void jtdsCallableOrPreparedStatmentMethodEnd(String o, String n, String d, boolean r, int op) {
		sqlEnd(r, op);
	}

	public static boolean jdbcExecuteBatchMethodBegin(Object statement, String o, String n, String d) {
		return statementBegin(statement, null, o, n);
	}

	public static void jdbcExecuteBatchMethodEnd(String o, String n, String d, boolean r, int op) {
		sqlEnd(r, op);
	}

	/** prepareStatement / prepareCall: the end remembers the statement's SQL, in or out of a request. */
	public static boolean jdbcPrepareCallPreparedStatmentMethodBegin(Object connection, String o, String n, String d) {
		// Only gates the end hook: true unless the tracer runs on this thread. No event is pushed,
		// so nothing is left to pop.
		return !busy.get()[0];
	}

	public static void jdbcPrepareCallPreparedStatmentMethodEnd(Object statement, String sql, String o, String n,
			String d, boolean r, int op) {
		// On a throwing exit the first argument is the throwable rather than a statement; such
		// calls and those without SQL are not recorded.
		if (r && statement != null && !(statement instanceof Throwable) && sql != null) {
			guarded(n, () -> {
				preparedSql.put(statement, sql);
				return false;
			});
		}
	}

	/** Statement.close: forgets its SQL; not traced. */
	public static boolean jdbcCloseMethodBegin(Object statement, String o, String n, String d) {
		// Always false: closing a statement is not timed.
		guarded(n, () -> {
			preparedSql.remove(statement);
			return false;
		});
		return false;
	}

	public static boolean jdbcCommitCloseRollbackMethodBegin(Object connection, String o, String n, String d) {
		// The method name, such as "commit", is the detail.
		return begin("JDBC", o, n, n);
	}

	/** cancel() is traced; getResultSet() only reads what the statement already holds. */
	public static boolean jdbcStatmentMethodBegin(Object statement, String o, String n, String d) {
		// Any other method name returns false without pushing.
		return "cancel".equals(n) && begin("JDBC", o, n, null);
	}

	public static boolean iBatisMethodBegin(Object handler, Object statement, String o, String n, String d) {
		// SQL from handler.getBoundSql().getSql() by reflection; null when either step is missing.
		return guarded(n, () -> sqlBegin("IBATIS", o, n, str(call(call(handler, "getBoundSql"), "getSql"))));
	}

	public static void iBatisMethodEnd(String o, String n, String d, boolean r, int op) {
		sqlEnd(r, op);
	}

	// ---------------------------------------------------------------- HTTP clients and web services

	public static boolean httpUrlConnMethodBegin(Object connection, String o, String n, String d) {
		// The connection is also the GUID target, so the request property is set before the event
		// is pushed.
		return exitBegin("HTTP", o, n, connection, null, url(connection), null);
	}

	public static void httpUrlConnMethodEnd(Object connection, String o, String n, String d, boolean r, int op) {
		end(r, op);
	}

	public static boolean httpStreamMethodBegin(Object connection, String o, String n, String d) {
		return exitBegin("HTTP", o, n, connection, null, url(connection), null);
	}

	public static boolean httpOtherMethodBegin(Object connection, String o, String n, String d) {
		return exitBegin("HTTP", o, n, connection, null, url(connection), null);
	}

	/** getInputStream: the response code, already read by then, is the event's value. */
	public static void inputStreamEnd(Object connection, String o, String n, String d, boolean r, int op) {
		// A one-element array lets the lambda hand the code back, since a lambda can only capture
		// effectively final locals.
		Object[] status = new Object[1];
		if (r && connection instanceof HttpURLConnection) {
			guarded(n, () -> {
				// Inside guarded, so an IOException from getResponseCode leaves the value null and
				// the event ends without one.
				status[0] = Integer.valueOf(((HttpURLConnection) connection).getResponseCode());
				return false;
			});
		}
		endWithValue(r, op, status[0], null, null);
	}

	private static Object url(Object connection) {
		// Non-URLConnection targets give no URL, so the detail is null.
		return connection instanceof URLConnection ? ((URLConnection) connection).getURL() : null;
	}

	public static boolean apacheHttpRequestMethodBegin(Object host, Object request, String o, String n, String d) {
		return guarded(n, () -> {
			String uri = str(call(call(request, "getRequestLine"), "getUri"));
			// Detail is the host's toURI() text followed by the request-line URI; the GUID goes in
			// via setHeader on the request.
			return exitPush("HTTP", o, n, request, "setHeader", str(call(host, "toURI")) + uri);
		});
	}

	public static boolean apacheHttpUriMethodBegin(Object request, String o, String n, String d) {
		// Detail is request.getURI(); the GUID is set with setHeader.
		return exitBegin("HTTP", o, n, request, "setHeader", request, "getURI");
	}

	public static void apacheHttpMethodEnd(Object response, String o, String n, String d, boolean r, int op) {
		endWithValue(r, op, response, "getStatusLine.getStatusCode", null);
	}

	public static boolean apacheCommonHttpMethodBegin(Object method, String o, String n, String d) {
		// Commons HttpClient methods take the GUID through setRequestHeader; detail is
		// method.getURI().
		return exitBegin("HTTP", o, n, method, "setRequestHeader", method, "getURI");
	}

	public static void apacheCommonHttpMethodEnd(Object method, String o, String n, String d, boolean r, int op) {
		// The value is the method's getStatusCode() after the call.
		endWithValue(r, op, method, "getStatusCode", null);
	}

	public static boolean axisWebServiceMethodBegin(Object call, String o, String n, String d) {
		// No target and no setter: nothing is written, but the event still needs a current GUID to
		// be pushed.
		return exitBegin("WEB_SERVICE", o, n, null, null, call, "getTargetEndpointAddress");
	}

	public static boolean apacheCxfExitWebServiceMethodBegin(Object client, Object operation, String o, String n,
			String d) {
		return exitBegin("WEB_SERVICE", o, n, null, null, operation, "getName");
	}

	public static boolean soapWebServiceMethodBegin(Object message, Object endpoint, String o, String n, String d) {
		return exitBegin("WEB_SERVICE", o, n, null, null, endpoint, null);
	}

	// ---------------------------------------------------------------- EJB, RMI, LDAP, mail, NoSQL

	public static boolean ejbExitCommonPointCutBegin(String o, String n, String d) {
		// Plain begin, unlike the server-specific EJB hooks: no GUID is required.
		return begin("EJB", o, n, cls(o) + "." + n);
	}

	public static boolean ejbExitJbossPointCutBegin(Object self, Object clientContext, Object receiverContext, String o,
			String n, String d) {
		// Detail is clientContext.getInvokedMethod().
		return exitBegin("EJB", o, n, null, null, clientContext, "getInvokedMethod");
	}

	public static boolean ejbExitWeblogicPointCutBegin(Object self, Object method, String o, String n, String d) {
		return exitBegin("EJB", o, n, null, null, method, null);
	}

	public static boolean ejbExitWebspherePointCutBegin(Object self, Object requestInfo, String o, String n, String d) {
		// Detail is requestInfo.operation().
		return exitBegin("EJB", o, n, null, null, requestInfo, "operation");
	}

	public static boolean rmiPointCutMethodBegin(Object stub, String o, String n, String d) {
		return begin("RMI", o, n, cls(o) + "." + n);
	}

	public static boolean ldapPointCutType1MethodBegin(Object context, String o, String n, String d) {
		// The digit prefix keeps the four LDAP point-cut kinds apart, e.g. "1:search".
		return begin("LDAP", o, n, "1:" + n);
	}

	public static boolean ldapPointCutType2MethodBegin(Object context, String o, String n, String d) {
		return begin("LDAP", o, n, "2:" + n);
	}

	public static boolean ldapPointCutType3MethodBegin(Object context, String o, String n, String d) {
		return begin("LDAP", o, n, "3:" + n);
	}

	public static boolean ldapPointCutType4MethodBegin(Object context, String o, String n, String d) {
		return begin("LDAP", o, n, "4:" + n);
	}

	/** No event where local 0 gives no URL name (the message of the static send): the transport's sendMessage is it. */
	public static boolean mailMethodBegin(Object transport, String o, String n, String d) {
		return guarded(n, () -> {
			// Detail is the transport's getURLName() text.
			Object url = call(transport, "getURLName");
			return url != null && exitPush("MAIL", o, n, null, null, str(url));
		});
	}

	public static boolean mongoDBPointCutMethodBegin(Object self, Object command, String o, String n, String d) {
		return exitBegin("MONGODB", o, n, null, null, command, null);
	}

	public static boolean mongoDBPointCutDropMethodBegin(Object collection, String o, String n, String d) {
		// Detail is the collection's getNamespace().
		return exitBegin("MONGODB", o, n, null, null, collection, "getNamespace");
	}

	public static boolean redisReadCommandMethodBegin(Object connection, String o, String n, String d) {
		return begin("REDIS", o, n, n);
	}

	public static boolean redisSendCommandMethodBegin() {
		// Fixed owner and name because this hook receives no arguments.
		return begin("REDIS", "redis", "sendCommand", null);
	}

	/** Normal exit only: the command becomes the event's details. */
	public static void redisSendCommandMethodEnd(Object connection, Object command, boolean r) {
		// Opcode 0 is never ATHROW, so the event is never marked failed; the command's text
		// becomes the detail.
		endWithValue(r, 0, null, null, command);
	}

	// ---------------------------------------------------------------- JMS

	public static boolean jmsProducerMethodBegin(Object producer, Object message, String o, String n, String d) {
		// The GUID goes into the message as a string property; the destination is the one
		// remembered for the producer.
		return exitBegin("JMS", o, n, message, "setStringProperty", jmsName(producer), null);
	}

	public static boolean jms2ProducerMethodBegin(Object producer, Object destination, Object message, String o,
			String n, String d) {
		// The JMS 2 send passes its destination directly.
		return exitBegin("JMS", o, n, message, "setStringProperty", destination, null);
	}

	public static boolean jmsConsumerMethodBegin(Object consumer, String o, String n, String d) {
		// No target: a receive writes no GUID anywhere.
		return exitBegin("JMS", o, n, null, null, jmsName(consumer), null);
	}

	private static String jmsName(Object endpoint) {
		// The name remembered at creation comes first; getDestination by reflection is the
		// fallback.
		String name = jmsNames.get(endpoint);
		return name != null ? name : str(call(endpoint, "getDestination"));
	}

	/** Creation of sessions, producers and consumers: the end remembers their destination. */
	public static boolean jmsMethodBegin() {
		// Same gate as prepareStatement: lets the end hook record the destination unless the
		// tracer is running.
		return !busy.get()[0];
	}

	private static void remember(Object created, Object source, Object destination, boolean r) {
		// On a throwing exit the first argument is the throwable, not a created object, so nothing
		// is stored.
		if (r && created != null && !(created instanceof Throwable)) {
			guarded("jms", () -> {
				// A given destination names the object; otherwise it inherits the source's
				// remembered name, e.g. a producer created without a destination takes its
				// session's.
				String name = destination != null ? str(destination) : jmsNames.get(source);
				if (name != null) {
					jmsNames.put(created, name);
				}
				return false;
			});
		}
	}

	public static void jmsConnectionMethodEnd(Object session, Object connection, String o, String n, String d,
			boolean r, int op) {
		// A session is named after its connection's string form.
		remember(session, null, connection, r);
	}

	public static void jmsCreateProducerMethodEnd(Object producer, Object session, Object destination, String o,
			String n, String d, boolean r, int op) {
		remember(producer, session, destination, r);
	}

	public static void jmsCreateConsumerMethodEnd(Object consumer, Object session, Object destination, String o,
			String n, String d, boolean r, int op) {
		remember(consumer, session, destination, r);
	}

	public static void jmsCreateSenderOrCreateReceiverMethodEnd(Object endpoint, Object session, Object queue, String o,
			String n, String d, boolean r, int op) {
		remember(endpoint, session, queue, r);
	}

	public static void jmsCreateSubscriberOrPublisherMethodEnd(Object endpoint, Object session, Object topic, String o,
			String n, String d, boolean r, int op) {
		remember(endpoint, session, topic, r);
	}

	public static void jmsCloseMethod(Object endpoint) {
		guarded("jmsClose", () -> {
			// Drops the remembered name when the endpoint is closed.
			jmsNames.remove(endpoint);
			return false;
		});
	}
}
