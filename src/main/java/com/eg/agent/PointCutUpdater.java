package com.eg.agent;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies new custom point-cuts to classes that are already loaded: retransforms every loaded
 * class whose name (slash or dot form) is listed.
 */
public class PointCutUpdater {

	public PointCutUpdater(ArrayList classNames) {
		Instrumentation inst = EgJavaAgent.getInstrumentation();
		if (inst == null) {
			return;
		}
		List<Class<?>> targets = new ArrayList<Class<?>>();
		for (Class<?> c : inst.getAllLoadedClasses()) {
			String name = c.getName();
			if ((classNames.contains(name) || classNames.contains(name.replace('.', '/'))) && inst.isModifiableClass(c)) {
				targets.add(c);
			}
		}
		EgJavaAgent.retransform(targets);
	}
}
