/*
 * ASM method adapter that brackets a method body with RootTracer calls. onMethodEnter stores the
 * begin hook's boolean in a fresh local, each normal return calls the end hook with its return
 * opcode, and visitMaxs appends a catch-all handler over the whole body that records the
 * throwable, calls the end hook with ATHROW and rethrows. The stored boolean is passed to every
 * end and exception call, so the tracer only closes or marks an event it really opened.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps a JMS listener's onMessage(Message[, Session]) as the entry point of a transaction:
 * topComponentMethodBegin/End with type "JMS", the Message as request and the Session (or null)
 * as response. With isTopComponent false the method is traced as a POJO call instead.
 */
public class JmsMessageAdapter extends AdviceAdapter {

	private static final String OBJ = "Ljava/lang/Object;";
	private static final String STR = "Ljava/lang/String;";

	private final String className;
	private final String methodName;
	private final String methodDesc;
	private final boolean isTopComponent;
	private final boolean hasSession;
	/**
	 * Slot of the begin hook's result, read back by each end and exception call.
	 */
	private final int resultLocal;
	/**
	 * Placed right after visitCode so the catch-all handler added in visitMaxs covers the body
	 * from the start.
	 */
	private final Label startLabel = new Label();

	public JmsMessageAdapter(int access, MethodVisitor mv, String className, String name, String desc, int agentConfig,
			boolean isTopComponent) {
		// agentConfig is not used; this entry always logs under the label "JMS Listener".
		this(access, mv, className, name, desc, isTopComponent, "JMS Listener");
	}

	/** label names the adapter in the log line. */
	protected JmsMessageAdapter(int access, MethodVisitor mv, String className, String name, String desc,
			boolean isTopComponent, String label) {
		// newLocal below depends on AdviceAdapter (LocalVariablesSorter) remapping the method's
		// own locals around the new slot.
		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDesc = desc;
		this.isTopComponent = isTopComponent;
		// More than one argument is taken to mean onMessage(Message, Session); the Session is then
		// read from local 2 in pushComponentArgs.
		this.hasSession = Type.getArgumentTypes(desc).length > 1;
		// Allocated once per method, after the argument slots, so it never clashes with a local
		// the original code uses.
		this.resultLocal = newLocal(Type.BOOLEAN_TYPE);
		Log.logger.info(" [{} MethodAdviceAdapter] : {} \t : {} \t : {}", label, className, name, desc);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startLabel);
	}

	@Override
	protected void onMethodEnter() {
		// Gives the local a defined value before the begin call, whose result then overwrites it.
		mv.visitInsn(ICONST_0);
		mv.visitVarInsn(ISTORE, resultLocal);
		if (isTopComponent) {
			pushComponentArgs();
			mv.visitLdcInsn("JMS");
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodBegin",
					"(" + OBJ + OBJ + OBJ + STR + STR + STR + STR + STR + ")Z", false);
		} else {
			pushNames();
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(" + STR + STR + STR + ")Z", false);
		}
		mv.visitVarInsn(ISTORE, resultLocal);
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throwing exits are left to the catch-all handler from visitMaxs, which also catches
		// explicit throws in the body; handling them here too would end the event twice.
		if (opcode != ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endLabel = new Label();
		// A null type catches every Throwable; registered at visitMaxs, after the method's own
		// handlers, so those handlers still get the first chance at an exception.
		mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		mv.visitLabel(endLabel);
		// The caught throwable is on the stack here; emitExit records it and closes the event
		// before it is rethrown.
		emitExit(ATHROW);
		mv.visitInsn(ATHROW);
		// Ten extra slots cover the largest hook call: topComponentMethodEnd takes 3 objects, 4
		// strings, a boolean and an int, that is 9, plus the DUP'd throwable kept for the rethrow.
		mv.visitMaxs(maxStack + 10, maxLocals);
	}

	private void emitExit(int opcode) {
		if (opcode == ATHROW) {
			// Keeps a copy of the throwable: the record call consumes one, the ATHROW after
			// emitExit needs the other.
			mv.visitInsn(DUP);
			pushNames();
			mv.visitVarInsn(ILOAD, resultLocal);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					isTopComponent ? "recordEntryPointException" : "recordPOJOException", "(" + OBJ + STR + STR + STR + "Z)V", false);
		}
		if (isTopComponent) {
			pushComponentArgs();
			mv.visitVarInsn(ILOAD, resultLocal);
			// The exit opcode lets the tracer tell a throw (ATHROW) from a normal return.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd",
					"(" + OBJ + OBJ + OBJ + STR + STR + STR + STR + "ZI)V", false);
		} else {
			pushNames();
			mv.visitVarInsn(ILOAD, resultLocal);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(" + STR + STR + STR + "ZI)V", false);
		}
	}

	/** this, message, session or null, owner, name, descriptor and an empty component key. */
	private void pushComponentArgs() {
		// Assumes an instance method: local 0 is this and local 1 the first argument.
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		if (hasSession) {
			mv.visitVarInsn(ALOAD, 2);
		} else {
			mv.visitInsn(ACONST_NULL);
		}
		pushNames();
		// The component key is always the empty string for this adapter.
		mv.visitLdcInsn("");
	}

	private void pushNames() {
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
	}
}
