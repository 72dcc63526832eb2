/*
 * Rewrites one method so that it calls static RootTracer hooks at entry, at each normal return and
 * when an exception leaves it. The constructor picks a mode from the method name. onMethodEnter
 * emits the begin hook and stores its boolean result in a fresh local, which the service and
 * render end hooks read back. emitTraceEnd builds the end-hook calls for both kinds of exit:
 * onMethodExit uses it for returns, and visitMaxs wraps the whole body in a catch-all handler that
 * uses it before rethrowing. A method named anything other than service, execute, render or init
 * gets only that rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class JsfServiceAdapter extends AdviceAdapter {

	private String methodName;
	private String ownerName;
	private String methodDesc;
	private String extraInfo = "";
	private boolean isService = false;
	private boolean isRender = false;
	private boolean isInit = false;
	/**
	 * Slot of the boolean local allocated in the constructor. The begin hook's result is stored
	 * here, and the end and exception hooks reload it, so each exit is paired with its own entry.
	 */
	private int tracerLocal = 0;

	/**
	 * Start of the catch-all handler's protected range. AdviceAdapter runs onMethodEnter inside
	 * super.visitCode for a non-constructor, so visitCode places this label after the injected
	 * begin call, just before the original body.
	 */
	Label startLabel = new Label();

	public JsfServiceAdapter(int access,
			MethodVisitor methodVisitorObj, String method, String desc,
			String oname, int agentConfig) {
		super(Opcodes.ASM8, methodVisitorObj, access, method, desc);
		this.tracerLocal = this.newLocal(Type.BOOLEAN_TYPE);
		this.ownerName = oname;
		this.methodName = method;
		this.methodDesc = desc;
		// The descriptor is not checked, so every overload with one of these names is instrumented
		// the same way; "execute" and "render" share the render mode.
		if (method.equals("service")) {
			this.isService = true;
		} else if (method.equals("execute") || method.equals("render")) {
			this.isRender = true;
		} else if (method.equals("init")) {
			this.isInit = true;
		}
		Log.logger.info("[JSFService MethodAdviceAdapter] : {} \t {} \t {}", this.ownerName,
				this.methodName, this.methodDesc);

	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			this.mv.visitLabel(this.startLabel);
		} catch (final JsfAdviceException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		try {
			if (this.isService) {
				this.mv.visitInsn(Opcodes.ICONST_0);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
				// Service mode passes local slots 0, 1 and 2, then owner, name, descriptor,
				// extraInfo and the "JSF" tag, which together match the eight-parameter descriptor
				// of the begin hook.
				this.mv.visitVarInsn(Opcodes.ALOAD, 0);
				this.mv.visitVarInsn(Opcodes.ALOAD, 1);
				this.mv.visitVarInsn(Opcodes.ALOAD, 2);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitLdcInsn(this.extraInfo);
				this.mv.visitLdcInsn("JSF");
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "topComponentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			} else if (this.isRender) {
				this.mv.visitInsn(Opcodes.ICONST_0);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitLdcInsn("JSFRender");
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "renderMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			}
		} catch (final JsfAdviceException e) {
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Throwing exits are skipped because the handler added in visitMaxs also catches the
		// method's own ATHROW. Tracing those exits here as well would report the same exception
		// twice.
		if (opcode != Opcodes.ATHROW) {
			this.emitTraceEnd(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		try {
			// catch-all handler over the whole body: trace the exception, then rethrow it
			final Label endFinally = new Label();
			// A null type makes the handler catch every Throwable. Its range runs from startLabel
			// to the handler label itself, which is placed after all original code, so the handler
			// covers the whole body.
			this.mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			this.mv.visitLabel(endFinally);
			this.emitTraceEnd(Opcodes.ATHROW);
			this.mv.visitInsn(Opcodes.ATHROW);

			this.mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (final JsfAdviceException e) {
		}
	}

	private final void emitTraceEnd(final int opcode) {
		try {
			if (this.isService) {
				// On the exception path the Throwable is on top of the stack. DUP keeps one copy
				// for the rethrow, and recordEntryPointException consumes the other together with
				// owner, name, descriptor and the flag.
				if (opcode == Opcodes.ATHROW) {
					this.mv.visitInsn(Opcodes.DUP);
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", "recordEntryPointException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
				}
				this.mv.visitVarInsn(Opcodes.ALOAD, 0);
				this.mv.visitVarInsn(Opcodes.ALOAD, 1);
				this.mv.visitVarInsn(Opcodes.ALOAD, 2);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitLdcInsn(this.extraInfo);
				this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
				// The exit opcode is pushed as an int, for example 177 for RETURN or 191 for
				// ATHROW, so the hook can tell a normal return from a thrown exit.
				this.mv.visitLdcInsn(opcode);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "topComponentMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                        false);
			} else if (this.isRender) {
				if (opcode == Opcodes.ATHROW) {
					this.mv.visitInsn(Opcodes.DUP);
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", "recordEntryPointException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
				}
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
				this.mv.visitLdcInsn(opcode);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "methodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (this.isInit) {
				// Init mode has no begin hook, so it passes no flag or opcode. It reports both
				// kinds of exit, and on the exception path the Throwable stays under these
				// arguments for the rethrow.
				this.mv.visitVarInsn(Opcodes.ALOAD, 0);
				this.mv.visitVarInsn(Opcodes.ALOAD, 1);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "initMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                        false);
			}
		} catch (final JsfAdviceException e) {

		}
	}
}
