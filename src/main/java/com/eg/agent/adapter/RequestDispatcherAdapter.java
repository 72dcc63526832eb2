/*
 * Injects a RootTracer begin call at the start of a request-dispatcher method and keeps its
 * boolean result in resultLocal. The call receives the receiver and the method's class, name and
 * descriptor. visitMaxs wraps the body, from the label placed in visitCode, in a catch-all handler
 * that calls emitExit with ATHROW and rethrows the throwable. Normal returns call emitExit with
 * their opcode.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RequestDispatcherAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String methodDescriptor;
	/**
	 * Fresh local slot, allocated after the super constructor has run, for the begin call's
	 * result.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
	Label startLabel = new Label();

	public RequestDispatcherAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, int agentConfig) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		Log.logger.info(" [EgRequestDispatcher MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader :  {} ", className, methodName,
				methodDescriptor, this.className.getClass().getClassLoader());
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (RequestDispatcherAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
		try {
			// False is stored first so the slot is defined before the call's result overwrites it.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
	        mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "requestDispatcherMethodBegin", Type.getMethodDescriptor(
            		Type.BOOLEAN_TYPE, Type.getType(Object.class), Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)), false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
		} catch (RequestDispatcherAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are left to the catch-all handler, so each throw reaches emitExit once.
		if (opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// Catch-all handler around the whole body: report, then rethrow
			Label endLabel = new Label();
			// With a null type, the handler catches any Throwable raised in the covered range.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			mv.visitLabel(endLabel);
			emitExit(ATHROW);

			mv.visitInsn(ATHROW);
			// Raises the declared stack limit by four for values the injected code pushes.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (RequestDispatcherAdapterException e) {
			return;
		}
	}

	private final void emitExit(int opcode) {
	}

}
