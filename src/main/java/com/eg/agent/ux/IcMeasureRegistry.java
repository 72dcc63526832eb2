package com.eg.agent.ux;

import com.eg.monitoragent.AgentLogger;
import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.SessionUserMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IC measures, defined in custom.props:
 * <pre>
 * IC_MEASURES=&lt;id&gt;[,&lt;id&gt;...]
 * IC_MEASURE_&lt;id&gt;=&lt;kind&gt;:&lt;name&gt;:&lt;START|END&gt;:&lt;OVERWRITE|APPEND&gt;:&lt;urlPattern&gt;[,&lt;urlPattern&gt;...][:&lt;class&gt;#&lt;method&gt;[#&lt;arg&gt;]]
 * </pre>
 * kind PARAM reads the request parameter &lt;name&gt;, SESSION the session attribute &lt;name&gt;,
 * STATIC calls the static method &lt;class&gt;#&lt;method&gt; (arg REQUEST: it takes the request),
 * METHOD reads parameter number &lt;arg&gt; (from 1) of &lt;class&gt;#&lt;method&gt; when it is called
 * (applied by MeasureMethodVisitor). The definitions are read again when IC_MEASURES changes.
 */
public final class IcMeasureRegistry {

	static final String LIST_KEY = "IC_MEASURES";
	static final String MEASURE_KEY = "IC_MEASURE_";

	/**
	 * Each map is replaced whole by load, never cleared in place; the getters hand out the live
	 * map, which removeMeasure edits.
	 */
	private static volatile ConcurrentHashMap<String, IcMeasure> staticMeasures = new ConcurrentHashMap<String, IcMeasure>();
	private static volatile ConcurrentHashMap<String, IcMeasure> sessionMeasures = new ConcurrentHashMap<String, IcMeasure>();
	private static volatile ConcurrentHashMap<String, IcMeasure> requestParamMeasures = new ConcurrentHashMap<String, IcMeasure>();
	private static volatile ConcurrentHashMap<String, IcMeasure> methodMeasures = new ConcurrentHashMap<String, IcMeasure>();
	/**
	 * Starts as "", which is what an unset IC_MEASURES reads as, so with nothing configured load
	 * never runs.
	 */
	private static volatile String loadedList = "";

	private IcMeasureRegistry() {
	}

	/** True when a request-time measure (static, session or request parameter) is defined. */
	public static boolean isEnabled() {
		refresh();
		return !staticMeasures.isEmpty() || !sessionMeasures.isEmpty() || !requestParamMeasures.isEmpty();
	}

	public static ConcurrentHashMap<String, IcMeasure> getStaticMeasures() {
		refresh();
		return staticMeasures;
	}

	public static ConcurrentHashMap<String, IcMeasure> getSessionMeasures() {
		refresh();
		return sessionMeasures;
	}

	public static ConcurrentHashMap<String, IcMeasure> getRequestParamMeasures() {
		refresh();
		return requestParamMeasures;
	}

	/** The method-parameter measures, for the class transformer. */
	public static ConcurrentHashMap<String, IcMeasure> getMethodMeasures() {
		refresh();
		return methodMeasures;
	}

	/**
	 * The path of a URL: no scheme and host, no query, fragment or ";jsessionid=" part, and no
	 * repeated slashes. Null stays null.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String path = url.trim();
		int scheme = path.indexOf("://");
		if (scheme > 0) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		// Each cut keeps what precedes the character, so the result ends at the earliest of '?',
		// '#' and ';'.
		for (char c : new char[] { '?', '#', ';' }) {
			int i = path.indexOf(c);
			if (i >= 0) {
				path = path.substring(0, i);
			}
		}
		// One replace pass turns "///" into "//", hence the loop.
		while (path.indexOf("//") >= 0) {
			path = path.replace("//", "/");
		}
		// An empty path, as from "?x=1", becomes "/".
		return path.length() == 0 ? "/" : path;
	}

	/**
	 * The named method of the class: with publicOnly a public one, inherited ones included;
	 * otherwise one declared by the class or a superclass, whatever its access. Null params
	 * means no parameters; null when the class is null or has no such method.
	 */
	public static Method findMethod(Class c, String name, Class[] params, boolean publicOnly) {
		if (c == null || name == null) {
			return null;
		}
		Class[] types = params == null ? new Class[0] : params;
		if (publicOnly) {
			try {
				return c.getMethod(name, types);
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		// Only superclasses are searched, not interfaces; the first declaration found, the
		// subclass's, wins.
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				return k.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * Reports a measure that cannot give values (code 1: no such parameter, 2: void method) to
	 * the collector as the agent property IC_MEASURE_ERROR_&lt;id&gt; = &lt;name&gt;:&lt;code&gt;.
	 */
	public static void recordMeasureError(String measureId, String measureName, int code) {
		AgentLogger.logger.warn("[IC_for_APM] Measure {} ({}) has error code {}", measureId, measureName, Integer.valueOf(code));
		SessionUserMapper.addProperty(MEASURE_KEY + "ERROR_" + measureId, measureName + ":" + code);
	}

	/** Drops an unusable measure and reports it as recordMeasureError does. */
	public static void removeMeasure(String measureId, String measureName, int code) {
		// A null id removes nothing but is still reported.
		if (measureId != null) {
			staticMeasures.remove(measureId);
			sessionMeasures.remove(measureId);
			requestParamMeasures.remove(measureId);
			methodMeasures.remove(measureId);
		}
		recordMeasureError(measureId, measureName, code);
	}

	/** Re-reads the definitions when the IC_MEASURES list differs from the one loaded. */
	private static void refresh() {
		// Runs on every getter call; only the list text is compared, so editing an IC_MEASURE_<id>
		// definition alone does not reload it.
		String list = BtmConfig.getConfigProperty(LIST_KEY);
		if (list == null) {
			list = "";
		}
		if (!list.equals(loadedList)) {
			load(list);
		}
	}

	private static synchronized void load(String list) {
		// Checked again under the lock, so threads that saw the same change load only once.
		if (list.equals(loadedList)) {
			return;
		}
		ConcurrentHashMap<String, IcMeasure> statics = new ConcurrentHashMap<String, IcMeasure>();
		ConcurrentHashMap<String, IcMeasure> sessions = new ConcurrentHashMap<String, IcMeasure>();
		ConcurrentHashMap<String, IcMeasure> params = new ConcurrentHashMap<String, IcMeasure>();
		ConcurrentHashMap<String, IcMeasure> methods = new ConcurrentHashMap<String, IcMeasure>();
		for (String id : list.split(",")) {
			id = id.trim();
			if (id.length() == 0) {
				continue;
			}
			String definition = BtmConfig.getConfigProperty(MEASURE_KEY + id);
			IcMeasure measure = definition == null ? null : parse(id, definition);
			if (measure == null) {
				AgentLogger.logger.warn("[IC_for_APM] Invalid measure definition {}{} = {}", MEASURE_KEY, id, definition);
				continue;
			}
			// parse succeeded, so the definition contains ':'; any kind other than these three is
			// METHOD, since parse rejects the rest.
			String kind = definition.substring(0, definition.indexOf(':')).trim().toUpperCase();
			if (kind.equals("STATIC")) {
				statics.put(id, measure);
			} else if (kind.equals("SESSION")) {
				sessions.put(id, measure);
			} else if (kind.equals("PARAM")) {
				params.put(id, measure);
			} else {
				methods.put(id, measure);
			}
		}
		staticMeasures = statics;
		sessionMeasures = sessions;
		requestParamMeasures = params;
		methodMeasures = methods;
		// Set after the maps, so a thread that sees the new list also sees the new maps.
		loadedList = list;
		AgentLogger.logger.info("[IC_for_APM] Measures loaded: static {}, session {}, request parameter {}, method {}",
				statics.keySet(), sessions.keySet(), params.keySet(), methods.keySet());
	}

	/** One definition, or null when it is malformed. */
	static IcMeasure parse(String id, String definition) {
		// The -1 limit keeps trailing empty fields: "PARAM:x:START:APPEND:" has 5 fields and an
		// empty URL list.
		String[] f = definition.split(":", -1);
		if (f.length < 5 || f.length > 6 || f[1].trim().length() == 0) {
			return null;
		}
		String kind = f[0].trim().toUpperCase();
		boolean coded = kind.equals("STATIC") || kind.equals("METHOD");
		if (!coded && !kind.equals("SESSION") && !kind.equals("PARAM")) {
			return null;
		}
		String[] target = f.length == 6 ? f[5].trim().split("#") : new String[0];
		// STATIC and METHOD need class#method with at most one #arg; for SESSION and PARAM a sixth
		// field without '#' is ignored.
		if (coded != (target.length >= 2) || target.length > 3) {
			return null;
		}
		ArrayList<String> urls = new ArrayList<String>();
		// Blank entries are dropped; an empty pattern list is accepted.
		for (String url : f[4].split(",")) {
			if (url.trim().length() > 0) {
				urls.add(url.trim());
			}
		}
		// Any timing but END, including a typo, means start (1); anything but OVERWRITE means
		// append.
		return new IcMeasure(id, f[1].trim(), "END".equalsIgnoreCase(f[2].trim()) ? 2 : 1,
				"OVERWRITE".equalsIgnoreCase(f[3].trim()), urls, coded ? target[0] : null, coded ? target[1] : null,
				target.length == 3 ? target[2] : null);
	}
}
