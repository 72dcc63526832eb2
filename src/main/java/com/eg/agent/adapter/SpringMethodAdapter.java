/*
 * Instruments two Spring MVC entry methods as their bytecode is written: a doService taking a
 * servlet request and response, and a render that also takes a ModelAndView. The constructor picks
 * the case from the name and the exact descriptor. onMethodEnter emits a static begin call to
 * RootTracer and stores its boolean result in a new local, and emitExit emits the matching end
 * call. visitCode marks where a catch-all handler begins, and visitMaxs closes that handler so a
 * thrown exception also gets an end call before it is rethrown. Methods that match neither case
 * get the handler but no tracer calls.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class SpringMethodAdapter extends AdviceAdapter {

	private String methodName;
	private String owner;
	private String descriptor;
	private boolean doServiceEntry = false;
	private boolean renderEntry = false;
	private String extra = "";
	/**
	 * The name and this full descriptor must both match, so an overload of doService with other
	 * parameters is not traced.
	 */
	private final static String serviceDesc = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	private final static String renderDesc = "(Lorg/springframework/web/servlet/ModelAndView;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	/**
	 * Allocated in a field initializer, which runs after the super constructor has set up local
	 * numbering; it holds the begin call's result so the exit code can pass it back to the tracer.
	 */
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE); // retval

	Label startLabel = new Label();

	public SpringMethodAdapter(int access, MethodVisitor mv, String name,
			String desc, String className, int agentConfig) {
		super(Opcodes.ASM8, mv, access, name, desc);
		owner = className;
		this.methodName = name;
		descriptor = desc;
	
		if (methodName.equals("doService") && descriptor.equals(serviceDesc)) {
			doServiceEntry = true;
	
			
		}
		else if (methodName.equals("render")
				&& descriptor.equals(renderDesc)) {
			renderEntry = true;
			
		}
		Log.logger.info(
				"[SpringService MethodAdviceAdapter] : {} \t : {} \t : {} ",
				className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			// Placed after super.visitCode, which for ordinary methods has already emitted the
			// begin call, so the protected range starts after it and an exception from the begin
			// call itself does not reach the end handler.
			mv.visitLabel(startLabel);

		} catch (SpringAbortException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
		if (doServiceEntry) {
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
															// result variable
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slots 0 to 2 hold this, the request and the response, as serviceDesc lays them out.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitLdcInsn(extra);
			mv.visitLdcInsn("SpringDispatcher");
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"topComponentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);

			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // retval

		} else if (renderEntry) {
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
															// result variable
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitLdcInsn("SpringRender");
			mv.visitMethodInsn(
					Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", // Implementation class
					"renderMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // retval

		}

	}

	@Override
	protected void onMethodExit(int opCode) {

		// athrow is skipped because every exception leaving the protected range, including an
		// explicit throw, reaches the handler built in visitMaxs, which emits the end call once.
		if (opCode != Opcodes.ATHROW) {
			emitExit(opCode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			Label endCatch = new Label();
			// A null type catches any Throwable, and the range covers the whole body from
			// startLabel up to the handler itself.
			mv.visitTryCatchBlock(startLabel, endCatch, endCatch, null);
			mv.visitLabel(endCatch);

			// This code is executed on an throw opCode.
			// Like finally.
			emitExit(Opcodes.ATHROW);

			// Throw the throwable
			mv.visitInsn(Opcodes.ATHROW);
			// Four extra stack slots are added to the reported maximum for the values the injected
			// calls push.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (SpringAbortException e) {
			return;
		}
	}

	private final void emitExit(int opCode) {
		try {
			if (doServiceEntry) {
				if (opCode == Opcodes.ATHROW) {
					mv.visitInsn(Opcodes.DUP); // duplicate throwable
					mv.visitLdcInsn(owner);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(descriptor);
					mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
					mv.visitMethodInsn(
							Opcodes.INVOKESTATIC,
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
				// The opcode is pushed as an int so the tracer learns how the method left, for
				// example RETURN (177) on a normal exit or ATHROW (191) from the handler.
				mv.visitLdcInsn(opCode);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"topComponentMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (renderEntry) {
				if (opCode == Opcodes.ATHROW) {
					mv.visitInsn(Opcodes.DUP); // duplicate throwable
					mv.visitLdcInsn(owner);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(descriptor);
					mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
					mv.visitMethodInsn(
							Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"recordEntryPointException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
							false);

				}

				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
				mv.visitLdcInsn(opCode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "methodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			}
		} catch (SpringAbortException e) {
			return;
		}
	}
}
