package com.eg.agent.module;

import java.util.Map;
import java.util.Set;

/**
 * Java 9+ module access for the agent. Modules are passed as Object because the agent compiles at
 * source 1.8; the implementation (class c) is loaded by name only on Java 9 and later.
 */
public abstract class JavaModuleUtil {

	/** Prepares module access; the other methods work only after it. */
	public abstract void initialize() throws Exception;

	/** The module that the agent's runtime classes belong to. */
	public abstract Object getAgentModule();

	/** The named module of the boot layer, e.g. "java.naming". */
	public abstract Object getModule(String name) throws Exception;

	/**
	 * java.base, the module of java.lang.Object; available only after initialize().
	 */
	public abstract Object getJavaBaseModule();

	/**
	 * Adds, for each package name key, an export (extraExports) or an open for deep reflection
	 * (extraOpens) of that package of the module to the modules of the value set.
	 */
	public abstract void redefineModule(Object module, Map<String, Set<Object>> extraExports,
			Map<String, Set<Object>> extraOpens) throws Exception;
}
