/*
 * Rewrites one method's bytecode so that RootTracer calls bracket it. onMethodEnter injects a
 * begin call and keeps its boolean result in a fresh local. Each normal return gets end code
 * through emitExit. visitMaxs wraps the whole body in a catch-all handler that reports the
 * throwable, runs the same end code and rethrows it. The servlet type given to the constructor
 * picks the path: HTTP servlet entry point, filter init, or POJO tracing when the configured mode
 * is 1. visitCode must mark startLabel before visitMaxs uses it as the start of the handler's
 * range.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.DiscoveryUtils;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class HttpServletAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String methodDescriptor;

	private boolean isHttpServlet = false;
	private boolean isInitFilter;
	private String componentName = "";

	/**
	 * Field initializers run after the super constructor, so newLocal can already allocate a
	 * remapped slot here; the begin call's result lives in it and every exit path reads it back.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
	// Read once, so the begin and end code always agree on the mode.
	private final boolean pojoMode = BtmConfig.getInstance().getPojoTracingMode() == 1;
	/**
	 * Start of the catch-all range; it is marked in visitCode at the very start of the body and
	 * closed in visitMaxs.
	 */
	Label startLabel = new Label();

	public HttpServletAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, boolean skipComponentCall, String servletClassType, int agentConfig) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		// An unknown type string sets neither flag, which leaves only the POJO path; a null string
		// throws here.
		if (servletClassType.equals("HTTPSERVLET")) {
			this.isHttpServlet = true;
		} else if (servletClassType.equals("INIT_FILTER")) {
			this.isInitFilter = true;
		} else {
			this.isHttpServlet = false;
		}

		// componentName stays empty unless component lookup is allowed and the lookup in
		// DiscoveryUtils.componentMethods by method name returns non-null.
		if (!skipComponentCall) {
			if (DiscoveryUtils.componentMethods.get(name) != null) {
				componentName = DiscoveryUtils.getComponentName(name, desc);
			}
		}

		Log.logger.info(" [HTTP-Servlet MethodAdviceAdapter]  : {} \t : {} \t : {} ", className, methodName,
				methodDescriptor);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (HttpServletAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
		try {
			if (isHttpServlet) {
				// Storing false first gives the slot a defined boolean before the call's result
				// replaces it.
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
				// Slots 0, 1 and 2 hold the receiver and the first two arguments of an instance
				// method; they are passed as plain Objects, followed by the method identity, the
				// component name and the HTTPSERVLET tag.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitLdcInsn(componentName);
				mv.visitLdcInsn("HTTPSERVLET");
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"topComponentMethodBegin", Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(Object.class),
								Type.getType(Object.class), Type.getType(Object.class), Type.getType(String.class),
								Type.getType(String.class), Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
						false);

				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

			} 
			else if(!isInitFilter && pojoMode){
				// Filter init methods get no begin call; other methods are traced only in POJO
				// mode, identified by class, name and descriptor alone.
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin",
						Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(String.class),
								Type.getType(String.class), Type.getType(String.class)),
						false);
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			}
		} catch (HttpServletAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are skipped because the catch-all handler from visitMaxs already covers
		// them; emitting here as well would report the same throw twice.
		if (opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// Catch-all handler around the whole body: report, then rethrow
			Label endLabel = new Label();
			// A null type catches every Throwable; the handler starts at endLabel, so it covers
			// everything from startLabel to the end of the original code.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			mv.visitLabel(endLabel);
			// On handler entry the throwable is the only stack value; emitExit leaves it there,
			// and the ATHROW below rethrows it.
			emitExit(ATHROW);

			mv.visitInsn(ATHROW);
			// Raises the declared stack limit by four for values the injected code pushes.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (HttpServletAdapterException e) {
			return;
		}
	}

	private final void emitExit(int opcode) {

		if (isHttpServlet) {

			// DUP keeps the original throwable under the copy that recordEntryPointException
			// consumes, so it is still on the stack for the rethrow.
			if (opcode == Opcodes.ATHROW) {

				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(String.class),
								Type.getType(String.class), Type.getType(String.class), Type.BOOLEAN_TYPE),
						false);
			}

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitLdcInsn(componentName);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			// The exit opcode is pushed as an int, e.g. RETURN (177) for a normal void return or
			// ATHROW (191) from the handler, so the end call can tell the two apart.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(Object.class),
							Type.getType(Object.class), Type.getType(String.class), Type.getType(String.class),
							Type.getType(String.class), Type.getType(String.class), Type.BOOLEAN_TYPE, Type.INT_TYPE),
					false);
		} else if (isInitFilter) {

			// Init filter exit passes the receiver and the first argument; it runs on both normal
			// and exceptional exit and has no begin counterpart.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "initMethodEnd",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(Object.class),
							Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
					false);

		} 
		else if(pojoMode){
			// Same pattern as the servlet branch but with the POJO calls; resultLocal carries the
			// pojoMethodBegin result.
			if (opcode == Opcodes.ATHROW) {

				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
						Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(String.class),
								Type.getType(String.class), Type.getType(String.class), Type.BOOLEAN_TYPE),
						false);
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class), Type.getType(String.class),
							Type.getType(String.class), Type.BOOLEAN_TYPE, Type.INT_TYPE),
					false);
		}
	}
}
