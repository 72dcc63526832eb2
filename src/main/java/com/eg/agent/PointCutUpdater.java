package com.eg.agent;

import com.eg.monitoragent.Log;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies new custom point-cuts to classes that are already loaded: retransforms every loaded
 * class whose name (slash or dot form) is listed. It holds the Instrumentation itself: the
 * runtime that registers point-cuts runs from the copy of this class on the bootstrap path,
 * while EgJavaAgent may have been loaded by the application class loader before the agent jar
 * was appended there, so the two copies share only what EgJavaAgent hands over here (public,
 * because the copies are in different runtime packages).
 */
public class PointCutUpdater {

	/**
	 * Volatile because the agent thread writes it and the threads that register point-cuts read
	 * it.
	 */
	private static volatile Instrumentation instrumentation;

	public PointCutUpdater(ArrayList classNames) {
		Instrumentation inst = instrumentation;
		// Until setInstrumentation has run, the constructor does nothing.
		if (inst == null) {
			return;
		}
		List<Class<?>> targets = new ArrayList<Class<?>>();
		for (Class<?> c : inst.getAllLoadedClasses()) {
			String name = c.getName();
			// Both forms are accepted, so "com/x/A" and "com.x.A" select the same class.
			if ((classNames.contains(name) || classNames.contains(name.replace('.', '/'))) && inst.isModifiableClass(c)) {
				targets.add(c);
			}
		}
		retransform(targets);
	}

	public static void setInstrumentation(Instrumentation inst) {
		instrumentation = inst;
	}

	/** Retransforms the classes one by one, so one refusal does not stop the others. */
	public static void retransform(List<Class<?>> classes) {
		Instrumentation inst = instrumentation;
		// Without an Instrumentation or retransform support, nothing is retransformed and only the
		// warning is logged.
		if (inst == null || !inst.isRetransformClassesSupported()) {
			Log.logger.warn("Retransformation is not available; {} loaded classes keep their code", classes.size());
			return;
		}
		for (Class<?> c : classes) {
			try {
				inst.retransformClasses(c);
				Log.logger.info("Retransformed {}", c.getName());
			} catch (Throwable t) {
				Log.logger.warn("Could not retransform {}: {}", c.getName(), t.toString());
			}
		}
	}
}
