/*
 * Injects RootTracer calls around a Redis client method, chosen by the two constructor flags. A
 * send-command method gets a begin call with no arguments and, on normal return only, an end call
 * with the receiver and the first argument. A read-command method gets begin and end calls
 * identified by class, name and descriptor, plus exception reporting. The begin result is stored
 * in resultLocal and read back at exit. visitMaxs adds a catch-all handler over the body that runs
 * emitExit with ATHROW and then rethrows.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RedisCommandAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String methodDescriptor;
	/**
	 * Allocated in a field initializer, after the super constructor has set up local remapping; it
	 * holds the begin call's boolean.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
	private boolean isSendCommand = false;
	private boolean isReadCommand = false;
	Label startLabel = new Label();

	public RedisCommandAdapter(final int access, final MethodVisitor mv, final String name, final String desc,
			final String className, int agentConfig, boolean isSendCommand, boolean isReadCommand) {

		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDescriptor = desc;
		this.isSendCommand = isSendCommand;
		this.isReadCommand = isReadCommand;
		Log.logger.info(" [Redis Method AdviceAdapter]  : {} \t : {} \t : {}", className, methodName, methodDescriptor);
	}
	
	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);
		} catch (RedisAdapterException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {

		// The flags are tested send-first, so if both are set only the send begin call is
		// injected.
		if (isSendCommand) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodBegin",
					Type.getMethodDescriptor(Type.BOOLEAN_TYPE), false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
		} else if (isReadCommand) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			// The read begin call receives the receiver object plus the method's class, name and
			// descriptor.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisReadCommandMethodBegin", Type.getMethodDescriptor(
					Type.BOOLEAN_TYPE, Type.getType(Object.class), Type.getType(String.class),
					Type.getType(String.class), Type.getType(String.class)), false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			}


	}

	@Override
	protected void onMethodExit(int opcode) {
		// Explicit throws are left to the catch-all handler instead, so each one is reported once.
		if (opcode != Opcodes.ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			// Catch-all handler around the whole body: report, then rethrow
			Label endLabel = new Label();
			// A null exception type makes the handler catch any Throwable thrown between
			// startLabel and endLabel.
			mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
			mv.visitLabel(endLabel);
			emitExit(ATHROW);

			mv.visitInsn(ATHROW);
			mv.visitMaxs(maxStack, maxLocals);
		} catch (RedisAdapterException e) {
			return;
		}
	}

	private final void emitExit(int opcode) {
		// Send methods get an end call only on a normal return; from the handler the send case
		// emits nothing and the throwable is just rethrown. With both flags set, a throw reaches
		// the read branch.
		if(isSendCommand && opcode != Opcodes.ATHROW){
		
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodEnd", Type.getMethodDescriptor(
					Type.VOID_TYPE, Type.getType(Object.class), Type.getType(Object.class), Type.BOOLEAN_TYPE), false);
		} else if (isReadCommand) {
		if (opcode == Opcodes.ATHROW) {

			// DUP leaves the throwable on the stack under the copy passed to the reporting call,
			// ready for the rethrow that follows.
			mv.visitInsn(Opcodes.DUP);

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDescriptor);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", Type.getMethodDescriptor(
					Type.VOID_TYPE, Type.getType(Object.class), Type.getType(String.class), Type.getType(String.class),
					Type.getType(String.class), Type.BOOLEAN_TYPE), false);
		}
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDescriptor);
		mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
		// Pushes the exit opcode so methodEnd can tell a return apart from the handler's ATHROW.
		mv.visitLdcInsn(opcode);

		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", Type.getMethodDescriptor(
				Type.VOID_TYPE, Type.getType(String.class), Type.getType(String.class), Type.getType(String.class),
				Type.BOOLEAN_TYPE, Type.INT_TYPE), false);
		}

	}

}
