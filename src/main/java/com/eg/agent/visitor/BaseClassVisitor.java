package com.eg.agent.visitor;

import com.eg.agent.adapter.MeasureMethodVisitor;
import com.eg.agent.adapter.PojoMethodAdapter;
import com.eg.agent.ux.IcMeasure;
import com.eg.agent.ux.IcMeasureRegistry;
import com.eg.monitoragent.DiscoveryUtils;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * State shared by the class visitors: the next visitor, the class in slash form, and the custom
 * point-cut methods that wrapMethod wraps with PojoMethodAdapter (and with MeasureMethodVisitor
 * for IC measures). Flag fields for PojoMethodAdapter are added here at the end of the class.
 */
public abstract class BaseClassVisitor extends ClassVisitor implements Opcodes {

	protected String className;
	protected int agentConfig;
	protected boolean pointCutEnabled;
	protected ArrayList pointCutMethods;
	protected Map<String, ArrayList<String>> excludedMethods;

	/** True on first load (fields may be added); on retransform only existing flag fields are used. */
	private boolean firstLoad;
	private boolean isInterface;
	private final Set<String> flagFields = new LinkedHashSet<String>();

	protected BaseClassVisitor(int api) {
		super(api);
	}

	/**
	 * Sets the state before ClassReader.accept. existingFlagFields are the flag fields of an
	 * already loaded class (retransform), or null on first load.
	 */
	public void init(ClassVisitor next, String internalName, int access, int config,
			Map<String, ArrayList<String>> excluded, Set<String> existingFlagFields) {
		// This replaces the next visitor outright, so init must run before ClassReader.accept.
		this.cv = next;
		this.className = internalName;
		this.agentConfig = config;
		this.excludedMethods = excluded;
		this.isInterface = (access & ACC_INTERFACE) != 0;
		this.firstLoad = existingFlagFields == null;
		if (existingFlagFields != null) {
			flagFields.addAll(existingFlagFields);
		}
	}

	protected MethodVisitor wrapMethod(int access, MethodVisitor mv, String name, String desc) {
		// This is the same guard as in visitMethod, so wrapMethod can be called without checking
		// first.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0 || name.startsWith("<")) {
			return mv;
		}
		if (pointCutEnabled && pointCutMethods != null && pointCutMethods.contains(name)) {
			String field = DiscoveryUtils.flagFieldName(name, desc);
			// On first load every point-cut method of a class gets a flag field. Interfaces get
			// none, because their fields must be static final and cannot be volatile. On
			// retransform no field can be added, so only a field that already exists is used.
			boolean hasFlag = firstLoad ? !isInterface : flagFields.contains(field);
			if (hasFlag) {
				// The field name depends on the descriptor, so overloads get separate flags. A
				// repeated name is stored once.
				flagFields.add(field);
			}
			mv = new PojoMethodAdapter(access, mv, name, desc, className, access, hasFlag);
		}
		// Measures are added whether or not the method is a point cut.
		return addMeasures(access, mv, name, desc);
	}

	/** Adds MeasureMethodVisitor for each method-parameter IC measure (kind METHOD) that names this method. */
	private MethodVisitor addMeasures(int access, MethodVisitor mv, String name, String desc) {
		// Matched by name only, so every overload gets the measure. Each match wraps the previous
		// visitor, so the last measure found is outermost.
		for (IcMeasure m : measuresOf(className)) {
			if (name.equals(m.getMethodName())) {
				mv = new MeasureMethodVisitor(access, mv, name, desc, className, m.getMeasureId(), m.getParamIndex(),
						m.getParameterName());
			}
		}
		return mv;
	}

	public static boolean hasMeasures(String internalName) {
		return !measuresOf(internalName).isEmpty();
	}

	/** The method-parameter IC measures of the class. */
	private static ArrayList<IcMeasure> measuresOf(String internalName) {
		ArrayList<IcMeasure> found = new ArrayList<IcMeasure>();
		// The registry holds dotted names. For example, "com/x/Foo" is compared as "com.x.Foo".
		String dotted = internalName.replace('/', '.');
		// The whole registry is scanned on every call, once per wrapped method.
		for (IcMeasure m : IcMeasureRegistry.getMethodMeasures().values()) {
			if (dotted.equals(m.getClassName())) {
				found.add(m);
			}
		}
		return found;
	}

	/** Sealed classes pass through: the ASM8 api level would refuse PermittedSubclasses. */
	@Override
	public void visitPermittedSubclass(String permittedSubclass) {
		if (cv != null) {
			cv.visitPermittedSubclass(permittedSubclass);
		}
	}

	@Override
	public void visitEnd() {
		if (cv != null) {
			// Written at visitEnd, after every method has been visited, so the set is complete. On
			// retransform this writes again every existing flag field passed to init.
			for (String field : flagFields) {
				cv.visitField(ACC_PUBLIC | ACC_STATIC | ACC_VOLATILE | ACC_SYNTHETIC, field, "Ljava/lang/Boolean;",
						null, null).visitEnd();
			}
		}
		// Called after the fields so they go out before the end of the class.
		super.visitEnd();
	}
}
