package com.eg.agent;

import com.eg.agent.ux.IcMeasureRegistry;
import com.eg.monitoragent.BtmBootstrap;
import com.eg.monitoragent.Log;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent object: starts the BTM runtime, registers the one retransform-capable transformer and
 * retransforms the already loaded classes it targets (java.lang.Thread at start-up, the
 * application's classes after an attach).
 */
public class EgJavaAgent {

	private final Instrumentation instrumentation;
	private final BtmClassTransformer transformer;
	private boolean active = false;

	public EgJavaAgent(Instrumentation inst, boolean isJava5, boolean isJava6to8, boolean appendBtmSuccess,
			boolean isJava9, boolean isVmAttach) {
		instrumentation = inst;
		PointCutUpdater.setInstrumentation(inst);
		// Without RootTracer on the bootstrap path, boot classes (Thread, HttpURLConnection) stay as
		// they are: their rewritten code could not link.
		transformer = new BtmClassTransformer(appendBtmSuccess);
		// If BtmBootstrap.start() fails, active stays false and canReattach() lets a later attach
		// try again through reattach().
		activate();
		// after the start, so that it goes to BTMLog.log rather than the application's console
		Log.logger.info("EgJavaAgent: java5={} java6to8={} java9={} bootAppend={} attach={}", isJava5, isJava6to8,
				isJava9, appendBtmSuccess, isVmAttach);
	}

	/** True while the transformer is not registered, i.e. when an earlier start did not finish. */
	public synchronized boolean canReattach() {
		return !active;
	}

	public void reattach() {
		activate();
	}

	private synchronized void activate() {
		if (active || !BtmBootstrap.start()) {
			return;
		}
		// the props the transformer reads are parsed before it is registered: a parse from inside it can
		// load the very JDK class that is being transformed (ClassCircularityError)
		AgentFilter.isExcluded("");
		IcMeasureRegistry.isEnabled();
		// Registered with canRetransform true; without it retransformClasses would not pass the
		// loaded classes through this transformer.
		instrumentation.addTransformer(transformer, true);
		active = true;
		List<Class<?>> targets = new ArrayList<Class<?>>();
		for (Class<?> c : instrumentation.getAllLoadedClasses()) {
			try {
				// isTarget can fail on a single class; the catch logs it and the scan goes on over
				// the rest.
				if (instrumentation.isModifiableClass(c) && transformer.isTarget(c)) {
					targets.add(c);
				}
			} catch (Throwable t) {
				Log.logger.debug("Skipping loaded class {}: {}", c, t.toString());
			}
		}
		PointCutUpdater.retransform(targets);
	}
}
