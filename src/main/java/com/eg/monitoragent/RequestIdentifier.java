package com.eg.monitoragent;

import com.eg.agent.ux.IcMeasureRegistry;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One transaction in flight on this tier: its event stack (the root event first), the
 * MethodInfo that goes to the collector, thread times, the child threads it started, and the
 * response state that RUM injection reads.
 */
public class RequestIdentifier {

	/**
	 * UNKNOWN when no response is bound or its type cannot be read.
	 */
	public enum ContentType {
		TEXT_HTML, OTHER, UNKNOWN
	}

	/** One traced call: its type, class, method, details (URL, SQL text), times and outcome. */
	public static class EventInfo implements Serializable {
		private static final long serialVersionUID = 2310981650217439875L;
		/**
		 * A 600-char text keeps its first 512 chars.
		 */
		private static final int MAX_TEXT = 512;

		private final String type;
		private final String className;
		private final String methodName;
		private String rawDetails;
		private final long startTime;
		private final int depth;
		private long duration = -1;
		private boolean error;
		private boolean sql;
		private String value;
		private String exception;

		EventInfo(String type, String className, String methodName, String rawDetails, long startTime, int depth) {
			this.type = type;
			this.className = className;
			this.methodName = methodName;
			this.rawDetails = cut(rawDetails);
			this.startTime = startTime;
			this.depth = depth;
		}

		private static String cut(String text) {
			return text != null && text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
		}

		public String getType() {
			return type;
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getRawDetails() {
			return rawDetails;
		}

		public long getStartTime() {
			return startTime;
		}

		/** Milliseconds; -1 while the call runs. */
		public long getDuration() {
			return duration;
		}

		public int getDepth() {
			return depth;
		}

		public boolean isError() {
			return error;
		}

		public boolean isSql() {
			return sql;
		}

		public String getValue() {
			return value;
		}

		public String getException() {
			return exception;
		}

		@Override
		public String toString() {
			return depth + ":" + type + " " + className + "." + methodName + " [" + rawDetails + "] " + duration + "ms"
					+ (error ? " ERROR " + exception : "");
		}
	}

	/**
	 * Whether RUM may inject into the body: no adapter sees the body itself, so a body written
	 * through the writer or stream of this request, of HTML type, is taken as the page.
	 */
	public static final class TagResult {
		private final boolean eligible;
		private final String found;

		TagResult(boolean eligible, String found) {
			this.eligible = eligible;
			this.found = found;
		}

		public boolean isEligible() {
			return eligible;
		}

		@Override
		public String toString() {
			return found;
		}
	}

	private static final String[] PROPERTY_KEYS = { "requestID", "RequestURI", "CONTEXT", "SESSIONID", "remoteHost",
			"QUERYSTRING", "REFERER", "DEVICE", "OS", "BROWSER", "UTC" };
	private static final String[] THREAD_KEYS = { "THREAD", "Thread_GUID" };
	/**
	 * Every pushed event counts, the root and ended ones too: at most 2000 per request.
	 */
	private static final int MAX_EVENTS = 2000;
	/**
	 * Watchdog period: a stall is noticed up to about 5 s after the threshold is passed.
	 */
	private static final long STALL_CHECK_MS = 5000;
	/** Per JVM, so that the hashed session ids of the page and the cookie agree across requests. */
	private static final String REQUEST_SUFFIX = Integer.toString(RandomSequence.next() % 1000);
	/**
	 * Returned by getEventInfo before any event exists, so callers need no null check.
	 */
	private static final EventInfo NO_EVENT = new EventInfo("-", "-", "-", null, 0, 0);

	/**
	 * Keyed by instance identity; entries are added in startEvent and removed in flushPending.
	 */
	private static final Map<RequestIdentifier, Boolean> inFlight = new ConcurrentHashMap<RequestIdentifier, Boolean>();
	private static Timer stallTimer;

	private final MethodInfo methodInfo;
	private final String requestType;
	private final String guid;
	private final String documentId = UUID.randomUUID().toString();
	private final long startTS;
	private final boolean keyTransaction;
	private final boolean firstNode;
	private final ThreadTimeTracker timeTracker = new ThreadTimeTracker();
	private final ArrayList<EventInfo> stack = new ArrayList<EventInfo>();
	private EventInfo lastEvent;
	private final Map<Long, String[]> threadDetails = new ConcurrentHashMap<Long, String[]>();
	private final HashMap params = new HashMap();
	private final HashMap learningParams = new HashMap();
	private final HashMap learningValues = new HashMap();
	private int eventCount;
	private int status;
	private Object responseObject;
	private Object responseWriter;
	private Object responseStream;
	private boolean ajax;
	private boolean exception;
	private boolean rootError;
	private boolean errorStatusCandidate;
	private boolean injected;
	private boolean rootEnded;
	private boolean finished;
	private boolean startProcessed;
	private boolean endProcessed;
	private boolean stallReported;

	/** A null guid (no incoming one) makes this the first node of a new transaction. */
	public RequestIdentifier(MethodInfo mi, String requestType, String guid, long startTS, boolean keyTransaction) {
		this.methodInfo = mi;
		this.requestType = requestType;
		this.firstNode = guid == null || guid.length() == 0;
		this.guid = firstNode ? newGuid() : guid;
		this.startTS = startTS;
		this.keyTransaction = keyTransaction;
	}

	static String newGuid() {
		return UUID.randomUUID().toString();
	}

	/** Starts the daemon timer that reports requests running past their stall threshold. */
	public static synchronized void startStallWatchdog() {
		if (stallTimer == null) {
			stallTimer = new Timer("BTM_StallWatchdog", true);
			// Fixed delay: the first check comes after 5 s, and each later one 5 s after the
			// previous check ends.
			stallTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					checkStalls();
				}
			}, STALL_CHECK_MS, STALL_CHECK_MS);
		}
	}

	static void checkStalls() {
		// The concurrent key view lets requests come and go during the walk without a
		// ConcurrentModificationException.
		for (RequestIdentifier ri : inFlight.keySet()) {
			try {
				ri.reportIfStalled();
			} catch (RuntimeException e) {
				AgentLogger.logger.warn("Stall check failed for {} : {}", ri.guid, e.toString());
			}
		}
	}

	/** A running request past its stall threshold is reported once, with its record so far. */
	private void reportIfStalled() {
		MethodInfo snapshot;
		// Only the checks and the copy hold the lock; the report below works on the copy.
		synchronized (this) {
			long elapsed = System.currentTimeMillis() - startTS;
			SlowStallInfo limits = BtmConfig.getThresholds(methodInfo.getUrlPatternsMatched(), keyTransaction);
			// A request with no matched pattern is never reported.
			if (stallReported || rootEnded || finished || methodInfo.getUrlPatternsMatched() == null
					|| !MethodInfo.overStallLimit(limits, elapsed)) {
				return;
			}
			// Set before reporting, so each request is reported at most once, even if the report
			// below fails.
			stallReported = true;
			snapshot = methodInfo.copyRunning();
		}
		// Times the copy up to now; the live record keeps its own state.
		snapshot.calculateMinfo(this, false, null);
		String pattern = snapshot.getUrlPatternsMatched();
		if (!keyTransaction && AgentSettings.urlCache.get(pattern) == null) {
			AgentSettings.urlCache.put(pattern, pattern);
			UrlStatsRegistry.refresh();
		}
		// The same end sample that endRequestEvent takes, taken before the times below are read.
		timeTracker.sample(false);
		MethodEventProcessor.stalledUrlEnded(snapshot, firstNode, this, getCpuTime(), getBlockedTime(), getWaitedTime());
	}

	/**
	 * Starts the root event: the request properties from args ("-" when absent), the raw URL and
	 * its URL pattern (a child thread passes its parent's pattern as uri), the thread times.
	 */
	public synchronized boolean startEvent(String name, String methodName, String raw, long ts, Map args, String type,
			String uri) {
		Map props = methodInfo.getProperties();
		for (int i = 0; i < PROPERTY_KEYS.length; i++) {
			Object value = args == null ? null : args.get(PROPERTY_KEYS[i]);
			// Every key is written, with "-" when missing, so the record always holds all eleven.
			props.put(PROPERTY_KEYS[i], value == null ? "-" : value);
		}
		for (int i = 0; args != null && i < THREAD_KEYS.length; i++) {
			if (args.get(THREAD_KEYS[i]) != null) {
				props.put(THREAD_KEYS[i], args.get(THREAD_KEYS[i]));
			}
		}
		props.put("REDIRECTED_ERROR_PAGE", Boolean.FALSE);
		// String.valueOf turns a missing header into "null", which does not match.
		ajax = args != null && "XMLHttpRequest".equalsIgnoreCase(String.valueOf(args.get("X-Requested-With")));
		// A child thread keeps its parent's pattern as given; other request types are matched
		// against the configured patterns.
		String pattern = "Thread".equals(requestType) ? uri : matchUrlPattern(uri, keyTransaction);
		methodInfo.start(guid, uri, pattern, ts);
		timeTracker.sample(true);
		push(new EventInfo(type, name, methodName, raw, ts, 0));
		// From here until flushPending the stall watchdog checks this request.
		inFlight.put(this, Boolean.TRUE);
		return true;
	}

	/** The configured pattern that the URI matches, else the normalized URI (as TraceUtils does). */
	static String matchUrlPattern(String uri, boolean keyTx) {
		String pattern = uri == null ? null : BtmConfig.matchUrlPattern(uri, keyTx);
		return pattern != null ? pattern : IcMeasureRegistry.normalizeUrl(uri);
	}

	private void push(EventInfo event) {
		stack.add(event);
		methodInfo.addEvent(event);
		eventCount++;
	}

	/** Pushes a nested event; false once the root ended or the request holds too many events. */
	public synchronized boolean startSimpleEvent(String name, String methodName, String raw, long ts, Map args,
			String type) {
		// An empty stack means no root was started or it has ended, so the event is dropped.
		if (stack.isEmpty() || eventCount >= MAX_EVENTS) {
			return false;
		}
		// Depth is the number of open events, so 1 directly under the root.
		push(new EventInfo(type, name, methodName, raw, ts, stack.size()));
		return true;
	}

	/** Ends the innermost event at endTS; true when that was the root, which completes the record. */
	public synchronized boolean endRequestEvent(boolean errorFlag, long endTS) {
		if (stack.isEmpty()) {
			return false;
		}
		EventInfo event = pop(errorFlag, endTS);
		if (!stack.isEmpty()) {
			return false;
		}
		// Only the root's flag sets the request error that calculateMinfo reads.
		rootError = errorFlag;
		timeTracker.sample(false);
		// Measured from the request start: start 1000 and end 1250 give 250 ms.
		methodInfo.complete(endTS - startTS);
		return true;
	}

	private EventInfo pop(boolean errorFlag, long endTS) {
		EventInfo event = stack.remove(stack.size() - 1);
		// Clamped, so an end stamp before the start gives 0, not a negative time.
		event.duration = Math.max(0, endTS - event.startTime);
		event.error = event.error || errorFlag;
		lastEvent = event;
		return event;
	}

	/** Ends the innermost event as a SQL call of the given time; sql is the statement text, if known. */
	public synchronized boolean endSqlEvent(boolean sqlError, long execTime, Object sql) {
		// Needs an event above the root; the root is never ended here.
		if (stack.size() < 2) {
			return false;
		}
		// The 0 end time is overwritten by execTime below.
		EventInfo event = pop(sqlError, 0);
		event.duration = Math.max(0, execTime);
		event.sql = true;
		if (sql != null) {
			event.rawDetails = EventInfo.cut(String.valueOf(sql));
		}
		return false;
	}

	/**
	 * Ends the events still open above the innermost one of this class and method (calls whose
	 * end never came, such as a begin whose method threw before its end hook).
	 */
	public synchronized void closeOpenEvents(String className, String methodName, long endTS) {
		// Searched from the top, so the innermost match stays open; with no match nothing is
		// closed.
		for (int i = stack.size() - 1; i >= 0; i--) {
			EventInfo event = stack.get(i);
			if (className.equals(event.className) && methodName.equals(event.methodName)) {
				while (stack.size() > i + 1) {
					pop(false, endTS);
				}
				return;
			}
		}
	}

	/** The value an event returned (IC measures), and its details when given. */
	public synchronized void setEventValue(Object value, String raw) {
		if (lastEvent != null) {
			lastEvent.value = value == null ? null : EventInfo.cut(String.valueOf(value));
			if (raw != null) {
				lastEvent.rawDetails = EventInfo.cut(raw);
			}
		}
	}

	/** Marks the innermost event as failed with the exception; at an entry point the request too. */
	public synchronized void markException(Object throwable, boolean entryPoint) {
		if (!stack.isEmpty()) {
			EventInfo event = stack.get(stack.size() - 1);
			event.error = true;
			event.exception = EventInfo.cut(String.valueOf(throwable));
		}
		if (entryPoint) {
			exception = true;
			errorStatusCandidate = true;
		}
	}

	/** Registers a thread started by this request: [parent GUID, GUID of the child request]. */
	public String registerChildThread(long threadId) {
		String childGuid = newGuid();
		threadDetails.put(Long.valueOf(threadId), new String[] { guid, childGuid });
		return childGuid;
	}

	/** The details registered for the thread, handed out once. */
	public String[] getThreadDetails(long threadId) {
		// remove: a second call for the same thread gets null.
		return threadDetails.remove(Long.valueOf(threadId));
	}

	/** The innermost open event, else the last one ended; never null. */
	public synchronized EventInfo getEventInfo() {
		if (!stack.isEmpty()) {
			return stack.get(stack.size() - 1);
		}
		return lastEvent != null ? lastEvent : NO_EVENT;
	}

	/** IC measure of the method visitor: Username goes to the params, others to the business context. */
	public synchronized void addMeasure(String measureId, String measureName, String value) {
		learningParams.put(measureId, measureName);
		learningValues.put(measureId, value);
		if ("Username".equalsIgnoreCase(measureName)) {
			params.put("Username", value);
		} else {
			// Region=EU gives BusinessContext "Region=EU"; a later measure is appended after a
			// comma.
			addMeasureValue(measureName + "=" + value);
		}
	}

	public synchronized void setMeasureValue(String value) {
		params.put("BusinessContext", value);
	}

	public synchronized void addMeasureValue(String value) {
		Object old = params.get("BusinessContext");
		// "a=1" then "b=2" gives "a=1,b=2"; setMeasureValue replaces the whole value.
		params.put("BusinessContext", old == null ? value : old + "," + value);
	}

	/** Marks the IC phase (start or end of the request) as processed. */
	public void markIcProcessed(boolean atStart) {
		if (atStart) {
			startProcessed = true;
		} else {
			endProcessed = true;
		}
	}

	/** The status the application set (setStatus / sendError). */
	public void setStatus(int status) {
		this.status = status;
		// The flag stays set even if a later status is not an error.
		if (ErrorStatusChecker.isErrorStatus(status)) {
			errorStatusCandidate = true;
		}
	}

	/** Pending child-thread registrations end with the request; the stall watchdog stops watching. */
	public void flushPending() {
		threadDetails.clear();
		inFlight.remove(this);
	}

	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		flushPending();
		AgentLogger.logger.debug("Transaction ended {}", methodInfo);
		responseObject = null;
		responseWriter = null;
		responseStream = null;
	}

	public String getContentTypeName() {
		// Read once into a local, as finish or clearRequest may null the field meanwhile.
		Object response = responseObject;
		if (response == null) {
			return null;
		}
		try {
			// Uses reflection, as the response type is unknown here; any failure gives null.
			Method method = response.getClass().getMethod("getContentType");
			// Needed when the response class is not public, even though the method is.
			method.setAccessible(true);
			return (String) method.invoke(response);
		} catch (Exception e) {
			return null;
		}
	}

	public ContentType getContentType() {
		String name = getContentTypeName();
		if (name == null) {
			return ContentType.UNKNOWN;
		}
		// " Text/HTML; charset=UTF-8" counts as HTML; "application/xhtml+xml" counts as OTHER.
		return name.trim().toLowerCase().startsWith("text/html") ? ContentType.TEXT_HTML : ContentType.OTHER;
	}

	public TagResult getTagResult() {
		boolean html = getContentType() == ContentType.TEXT_HTML;
		if (responseWriter != null) {
			return new TagResult(html, "body written through the writer");
		}
		if (responseStream != null) {
			return new TagResult(html, "body written through the stream");
		}
		// Without a body the request is never eligible, whatever its type.
		return new TagResult(false, "no body written");
	}

	/** The first tier's web page, its URL included and not excluded by the RUM patterns. */
	public boolean isRumEligible() {
		String url = methodInfo.getRawURL();
		// Only the first tier qualifies, so a request that came with a guid is not injected.
		return isWebRequest() && firstNode && RumPropsManager.isIncludedUrl(url) && !RumPropsManager.isExcludedUrl(url);
	}

	public String getGuid() {
		return guid;
	}

	public String getDocumentId() {
		return documentId;
	}

	public MethodInfo getMethodInfo() {
		return methodInfo;
	}

	public boolean isWebRequest() {
		return "Web".equals(requestType);
	}

	public String getRequestType() {
		return requestType;
	}

	public boolean isKeyTransaction() {
		return keyTransaction;
	}

	public boolean isFirstNode() {
		return firstNode;
	}

	public long getCpuTime() {
		return timeTracker.getCpuTimeMillis();
	}

	public long getBlockedTime() {
		return timeTracker.getBlockedTimeMillis();
	}

	public long getWaitedTime() {
		return timeTracker.getWaitedTimeMillis();
	}

	public void markRootEnded() {
		rootEnded = true;
	}

	boolean isRootError() {
		return rootError;
	}

	public boolean isStallReported() {
		return stallReported;
	}

	public HashMap getParams() {
		return params;
	}

	public boolean isNotFound() {
		return status == 404;
	}

	public HashMap getLearningParams() {
		return learningParams;
	}

	public HashMap getLearningValues() {
		return learningValues;
	}

	public void bindRequestObject(Object response) {
		this.responseObject = response;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	/** Injection is tried once: the response is released and the request counts as injected. */
	public void clearRequest() {
		responseObject = null;
		injected = true;
	}

	public Object getResponseWriter() {
		return responseWriter;
	}

	public void setResponseWriter(Object writer) {
		this.responseWriter = writer;
	}

	public Object getResponseStream() {
		return responseStream;
	}

	public void setResponseStream(Object stream) {
		this.responseStream = stream;
	}

	public boolean isInjected() {
		return injected;
	}

	public boolean isExceptionOrAjax() {
		return exception || ajax;
	}

	public String getRequestSuffix() {
		return REQUEST_SUFFIX;
	}

	public boolean isErrorStatusCandidate() {
		return errorStatusCandidate;
	}

	public boolean isDone() {
		return startProcessed && endProcessed;
	}

	public boolean isStartProcessed() {
		return startProcessed;
	}

	public boolean isEndProcessed() {
		return endProcessed;
	}
}
