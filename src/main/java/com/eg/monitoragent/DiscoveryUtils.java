package com.eg.monitoragent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names the adapters compute while a class is rewritten (component names, method keys, flag
 * fields), and the clock used for connection times.
 */
public final class DiscoveryUtils {

	/** Prefix of the static Boolean flag fields that the transformer adds for point-cut methods. */
	public static final String FLAG_FIELD_PREFIX = "egFlag$";

	/** Servlet method name -> component kind, for the methods that name a servlet component. */
	public static final Map<String, String> componentMethods;

	static {
		Map<String, String> methods = new HashMap<String, String>();
		methods.put("service", "Servlet");
		methods.put("init", "ServletInit");
		componentMethods = Collections.unmodifiableMap(methods);
	}

	private DiscoveryUtils() {
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** "Servlet#service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V" for service. */
	public static String getComponentName(String name, String desc) {
		String kind = componentMethods.get(name);
		// Any other method name gives ""; e.g. init with "()V" gives "ServletInit#init()V".
		return kind == null ? "" : kind + "#" + getMethodKey(name, desc);
	}

	public static String getMethodKey(String name, String desc) {
		return name + desc;
	}

	/** A legal field name, the same for the same method: egFlag$name$hash-of-descriptor. */
	public static String flagFieldName(String name, String desc) {
		// toHexString is unsigned, so a negative hash gives e.g. "ffffffff" and never a "-",
		// keeping the name legal; different descriptors can still share a hash.
		return FLAG_FIELD_PREFIX + name + "$" + Integer.toHexString(desc.hashCode());
	}
}
