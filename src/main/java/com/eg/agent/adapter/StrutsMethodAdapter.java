/*
 * Wraps every method it is given with begin and end calls to RootTracer labelled STRUTS, without
 * checking the name or descriptor. onMethodEnter stores the boolean from topComponentMethodBegin
 * in a new local. emitExit passes that value to topComponentMethodEnd on each return, and a
 * catch-all handler added in visitMaxs does the same for thrown exceptions, reporting the
 * exception first and then rethrowing it.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class StrutsMethodAdapter extends AdviceAdapter {

	private String methodName;
	private String owner;
	private String descriptor;
	private String extra = "";

	private int resultLocal = newLocal(Type.BOOLEAN_TYPE); // retval
	Label startLabel = new Label();

	public StrutsMethodAdapter(int access, MethodVisitor mv, String name,
			String desc, String className, int agentConfig) {
		super(Opcodes.ASM8, mv, access, name, desc);
		owner = className;
		this.methodName = name;
		descriptor = desc;
		
		Log.logger.info(
				"[Structs MethodAdviceAdapter]  : {} \t : {} \t : {} ",
				className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);

		} catch (StrutsAbortException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
		try {
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
															// result variable
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slots 0, 1 and 2 are loaded whatever the descriptor says, so the target must be an
			// instance method whose first two parameters are references.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitLdcInsn(extra);
			mv.visitLdcInsn("STRUTS");
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"topComponentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);

			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // retval

		} catch (StrutsAbortException e) {

		}

	}

	@Override
	protected void onMethodExit(int opCode) {

		// athrow exits are left to the handler from visitMaxs, so each one is reported once.
		if (opCode != Opcodes.ATHROW) {
			emitExit(opCode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			Label endCatch = new Label();
			mv.visitTryCatchBlock(startLabel, endCatch, endCatch, null);
			mv.visitLabel(endCatch);

			// This code is executed on an throw opCode.
			// Like finally.
			emitExit(Opcodes.ATHROW);

			// Throw the throwable
			mv.visitInsn(Opcodes.ATHROW);
			// Four extra stack slots cover the values the injected calls push.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (StrutsAbortException e) {
			return;
		}
	}

	private final void emitExit(int opCode) {
		if (opCode == Opcodes.ATHROW) {
			// recordEntryPointException consumes this copy, which leaves the original throwable on
			// the stack for the rethrow that follows in visitMaxs.
			mv.visitInsn(Opcodes.DUP); // duplicate throwable
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"recordEntryPointException",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
					false);

		}

		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		mv.visitLdcInsn(owner);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(descriptor);
		mv.visitLdcInsn(extra);
		mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
		// The exit opcode reaches the tracer as an int, for example ATHROW (191) from the handler.
		mv.visitLdcInsn(opCode);

		mv.visitMethodInsn(Opcodes.INVOKESTATIC,
				"com/eg/agent/trace/RootTracer",
				"topComponentMethodEnd",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	}
}
