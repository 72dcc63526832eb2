/*
 * Injects RootTracer calls into servlet response methods, selected by which constructor builds the
 * adapter. The constructor without an attribute matches sendError and setStatus that take an int
 * status, optionally with a String message. Those methods get a begin call at entry with the
 * status, the message and an HTTP_RESPONSE tag. The constructor with an attribute marks getWriter
 * (1) or getOutputStream (2), whose returned object is handed to an end call on each normal
 * return. visitMaxs adds a catch-all handler over the body that runs emitExit with ATHROW and
 * rethrows.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ServletResponseAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String methodDescriptor;
	private boolean isSendError = false;
	private boolean isSetStatus = false;
	private boolean isGetWriter = false;
	private boolean isGetOutputStream = false;
	/**
	 * Allocated after the super constructor has set up local remapping; it receives the begin
	 * call's boolean.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
	private static final String STATUS_WITH_MESSAGE_DESCRIPTOR = "(ILjava/lang/String;)V";
	private static final String STATUS_DESCRIPTOR = "(I)V";
	Label startLabel = new Label();

	public ServletResponseAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, int agentConfig) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		// A sendError or setStatus with any other descriptor sets no flag, so nothing is injected
		// at entry.
		if (this.methodName.equals("sendError")) {
			if (methodDescriptor.equals(STATUS_WITH_MESSAGE_DESCRIPTOR)
					|| methodDescriptor.equals(STATUS_DESCRIPTOR)) {
				this.isSendError = true;
			}

		} else if (this.methodName.equals("setStatus")) {
			if (methodDescriptor.equals(STATUS_WITH_MESSAGE_DESCRIPTOR)
					|| methodDescriptor.equals(STATUS_DESCRIPTOR)) {
				this.isSetStatus = true;
			}

		}

		Log.logger.info(" [ServletResponse MethodAdviceAdapter]  : {} \t : {} \t : {} ", className, methodName,
				methodDescriptor);

	}
	public ServletResponseAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, int agentConfig, int attribute) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;

		// 1 = getWriter, 2 = getOutputStream
		if (attribute == 1) {
			this.isGetWriter = true;
		}else if(attribute == 2){
			this.isGetOutputStream = true;
		}
 

		Log.logger.info(" [ServletResponse MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}", className, methodName,
				methodDescriptor, attribute);

	}	

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (ServletResponseAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
	
			// Slot 1 is the int status; slot 2 holds the String message only in the two-argument
			// form, and the one-argument form pushes an empty string in the message position, so
			// both forms use one call signature.
			if (isSendError || isSetStatus) {
				mv.visitInsn(Opcodes.ICONST_0);
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ILOAD, 1);
				if (methodDescriptor.equals(STATUS_WITH_MESSAGE_DESCRIPTOR)) {
					mv.visitVarInsn(Opcodes.ALOAD, 2);
				} else {
					mv.visitLdcInsn("");
				}

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);
				mv.visitLdcInsn("HTTP_RESPONSE");

				// The boolean result replaces the false stored above in resultLocal.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"responseMethodBegin", Type.getMethodDescriptor(Type.BOOLEAN_TYPE, Type.getType(Object.class),
								Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
								Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
						false);
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

			}
		

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are left to the catch-all handler, so emitExit sees each throw once.
		if (opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// Catch-all handler around the whole body: report, then rethrow
			Label endLabel = new Label();
			// A null type catches any Throwable raised between startLabel and endLabel.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			mv.visitLabel(endLabel);
			emitExit(ATHROW);

			mv.visitInsn(ATHROW);
			// Raises the declared stack limit by four for values the injected code pushes.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (ServletResponseAdapterException e) {
			return;
		}
	}

	private final void emitExit(int opcode) {
		if (isGetWriter){
			// Only normal returns are handled; from the handler these branches emit nothing, so
			// the throwable is rethrown as is.
			if (opcode != Opcodes.ATHROW) {

				// At a return, the value about to be returned is on top of the stack; DUP hands a
				// copy to the end call and keeps the original for the return instruction.
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"getWriterMethodEnd", Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class),
								Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
						false);
			}
		}else if(isGetOutputStream){
			if (opcode != Opcodes.ATHROW) {

				// Same as the writer branch: the returned stream is duplicated so the end call
				// gets a copy and the method still returns the original.
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDescriptor);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"getOutputStreamMethodEnd", Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(Object.class),
								Type.getType(String.class), Type.getType(String.class), Type.getType(String.class)),
						false);
			}
		}
	}
}
