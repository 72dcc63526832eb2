/*
 * Instruments the methods of a servlet filter class with RootTracer calls. The constructor
 * classifies each method by its exact name and descriptor. doFilter gets a top-component begin and
 * end bracket tagged FILTER, init(FilterConfig) gets only an end call, and any other method is
 * traced as a POJO when the configured mode is 1. The begin result is kept in resultLocal.
 * onMethodEnter places startLabel after the begin code, visitMaxs adds a catch-all handler from
 * there to the end of the body that runs the same exit code and rethrows, and onMethodExit handles
 * normal returns.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ServletFilterAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String methodDescriptor;

	private boolean isDoFilter;
	private boolean isInit;
	private String componentName = "";

	/**
	 * Allocated after the super constructor has set up local remapping; the begin result is stored
	 * here and read by every exit path.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
	// Read once, so the begin and end code always agree on the mode.
	private final boolean pojoMode = BtmConfig.getInstance().getPojoTracingMode() == 1;

	/**
	 * Only a void doFilter(ServletRequest, ServletResponse, FilterChain) qualifies; overloads with
	 * other descriptors fall to the POJO path.
	 */
	private static final String DO_FILTER_DESCRIPTOR = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	private static final String INIT_FILTER_DESCRIPTOR = "(Ljavax/servlet/FilterConfig;)V";
	Label startLabel = new Label();
	public ServletFilterAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, int agentConfig) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		// A method named init with a different descriptor sets neither flag and is handled as a
		// POJO method.
		if (this.methodName.equals("doFilter") && this.methodDescriptor.equals(DO_FILTER_DESCRIPTOR)) {
			this.isDoFilter = true;
		} else if (this.methodName.equals("init") && this.methodDescriptor.equals(INIT_FILTER_DESCRIPTOR)) {
			this.isInit = true;
		} else {
			this.isDoFilter = false;
		}

		

		Log.logger.info(" [ServletFilter MethodAdviceAdapter]  : {} \t : {} \t : {} ", className, methodName,
				methodDescriptor);
	}

	@Override
	public void visitCode() {
		try {
			// Unlike the sibling adapters, this one marks startLabel in onMethodEnter, not here.
			super.visitCode();
		} catch (ServletFilterAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {

		
		if (isDoFilter) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			// The receiver, request and response (slots 0 to 2) go to the begin call as Objects,
			// followed by the method identity, componentName and the FILTER tag.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitLdcInsn(componentName);
			mv.visitLdcInsn("FILTER");
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"topComponentMethodBegin", Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(Object.class),
							Type.getType(Object.class), Type.getType(Object.class), Type.getType(String.class),
							Type.getType(String.class), Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
					false);
			// The call's boolean replaces the false stored above and is read back by emitExit.
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

		} else if(!isInit && pojoMode){
			// Methods other than doFilter and init are traced only in POJO mode, identified by
			// class, name and descriptor.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin",
					Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(String.class), Type.getType(String.class),
							Type.getType(String.class)),
					false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
		}
		// After the begin code, which in a constructor follows the super-constructor call, so the
		// handler range never covers that call or an unset resultLocal.
		mv.visitLabel(startLabel);
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are skipped because the handler from visitMaxs covers them, which avoids
		// a second report.
		if (opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// Catch-all handler around the whole body: report, then rethrow
			Label endLabel = new Label();
			// A null type catches any Throwable; the range runs from startLabel, which sits after
			// the begin code, to the handler itself.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			mv.visitLabel(endLabel);
			// emitExit runs with the throwable as the only stack value and leaves it there for the
			// ATHROW below.
			emitExit(ATHROW);

			mv.visitInsn(ATHROW);
			// Raises the declared stack limit by four for values the injected code pushes.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (ServletFilterAdapterException e) {
			return;
		}
	}

	private final void emitExit(int opcode) {

		if (isDoFilter) {
			if (opcode == Opcodes.ATHROW) {
				// DUP keeps the original throwable below the copy passed to
				// recordEntryPointException, so it survives for the rethrow.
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
			// Pushes the exit opcode as an int, e.g. RETURN (177) on a normal return or ATHROW
			// (191) from the handler, so the end call can tell them apart.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(Object.class),
							Type.getType(Object.class), Type.getType(String.class), Type.getType(String.class),
							Type.getType(String.class), Type.getType(String.class), Type.BOOLEAN_TYPE, Type.INT_TYPE),
					false);
		} else if (isInit) {
			// The FilterConfig in slot 1 is passed with the receiver; this end call runs on normal
			// and exceptional exit alike, with no begin call.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "initMethodEnd",
					Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class), Type.getType(Object.class),
							Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
					false);

		}else if(pojoMode){
			// Same reporting order as doFilter: a copy of the throwable is reported first, then
			// pojoMethodEnd receives the stored begin result and the opcode.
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
