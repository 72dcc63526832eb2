package com.eg.agent.module;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * JavaModuleUtil for Java 9 and later, on top of Instrumentation.redefineModule. Module and
 * ModuleLayer are reached through reflection because the agent compiles at source 1.8.
 */
public class c extends JavaModuleUtil {

	private final Instrumentation inst;
	private Class<?> layerClass;
	private Object bootLayer;
	private Method redefineModule;
	private Object javaBaseModule;
	private Object agentModule;

	public c(Instrumentation inst) {
		this.inst = inst;
	}

	/**
	 * The agent's runtime classes are loaded from the bootstrap class path, so the agent module is
	 * the bootstrap loader's unnamed module. BootLoader, which hands it out, sits in a package that
	 * java.base does not export, so that package is first exported to this class's own module.
	 * Every modifiable module of the boot layer is then made to read the agent module, so that
	 * instrumented classes of named modules can link to the tracer.
	 */
	@Override
	public void initialize() throws Exception {
		Class<?> moduleClass = Class.forName("java.lang.Module");
		Method getModule = Class.class.getMethod("getModule");
		// The arguments are, in order: module, extra reads, exports, opens, uses and provides.
		// redefine() passes them in that order.
		redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class,
				Map.class, Set.class, Map.class);
		Method isModifiable = Instrumentation.class.getMethod("isModifiableModule", moduleClass);
		layerClass = Class.forName("java.lang.ModuleLayer");
		bootLayer = layerClass.getMethod("boot").invoke(null);
		javaBaseModule = getModule.invoke(Object.class);
		// This must come before the BootLoader lookup below; without this export, the reflective
		// call into jdk.internal.loader fails.
		redefine(javaBaseModule, Collections.emptySet(),
				Collections.singletonMap("jdk.internal.loader", Collections.singleton(getModule.invoke(c.class))),
				Collections.emptyMap());
		agentModule = Class.forName("jdk.internal.loader.BootLoader").getMethod("getUnnamedModule").invoke(null);
		Set<Object> reads = Collections.singleton(agentModule);
		// Unmodifiable modules are skipped because redefineModule throws for them.
		for (Object module : (Set<?>) layerClass.getMethod("modules").invoke(bootLayer)) {
			if ((Boolean) isModifiable.invoke(inst, module)) {
				redefine(module, reads, Collections.emptyMap(), Collections.emptyMap());
			}
		}
	}

	@Override
	public Object getAgentModule() {
		return agentModule;
	}

	@Override
	public Object getModule(final String name) throws Exception {
		// A name absent from the boot layer throws IllegalArgumentException rather than returning
		// null.
		return ((Optional<?>) layerClass.getMethod("findModule", String.class).invoke(bootLayer, name))
				.orElseThrow(() -> new IllegalArgumentException("No module " + name + " in the boot layer"));
	}

	@Override
	public Object getJavaBaseModule() {
		return javaBaseModule;
	}

	@Override
	public void redefineModule(Object module, Map<String, Set<Object>> extraExports,
			Map<String, Set<Object>> extraOpens) throws Exception {
		redefine(module, Collections.emptySet(), extraExports, extraOpens);
	}

	private void redefine(Object module, Set<?> extraReads, Map<?, ?> extraExports, Map<?, ?> extraOpens)
			throws Exception {
		// Failures inside redefineModule arrive wrapped in InvocationTargetException.
		redefineModule.invoke(inst, module, extraReads, extraExports, extraOpens, Collections.emptySet(),
				Collections.emptyMap());
	}
}
