package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Times an Ehcache get/put/remove/replace call as a POJO call of the cache class:
 * pojoMethodBegin on entry, pojoMethodEnd on every exit, recordPOJOException before a rethrow.
 * No argument is read, so primitive first parameters such as removeAll(boolean) are fine.
 */
public class EhcacheAdapter extends AdviceAdapter {

	private static final String NAMES = "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;";

	private final String className;
	private final String methodName;
	private final String methodDesc;
	private final int resultLocal;
	private final Label startLabel = new Label();

	public EhcacheAdapter(int access, MethodVisitor mv, String name, String desc, String className, int agentConfig) {
		super(Opcodes.ASM8, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDesc = desc;
		this.resultLocal = newLocal(Type.BOOLEAN_TYPE);
		Log.logger.info(" [Ehcache MethodAdviceAdapter] : {} \t : {} \t : {}", className, name, desc);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startLabel);
	}

	@Override
	protected void onMethodEnter() {
		mv.visitInsn(ICONST_0);
		mv.visitVarInsn(ISTORE, resultLocal);
		pushNames();
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(" + NAMES + ")Z", false);
		mv.visitVarInsn(ISTORE, resultLocal);
	}

	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW) {
			emitExit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endLabel = new Label();
		mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
		mv.visitLabel(endLabel);
		emitExit(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 6, maxLocals);
	}

	private void emitExit(int opcode) {
		if (opcode == ATHROW) {
			mv.visitInsn(DUP);
			pushNames();
			mv.visitVarInsn(ILOAD, resultLocal);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
					"(Ljava/lang/Object;" + NAMES + "Z)V", false);
		}
		pushNames();
		mv.visitVarInsn(ILOAD, resultLocal);
		mv.visitLdcInsn(opcode);
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(" + NAMES + "ZI)V", false);
	}

	private void pushNames() {
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
	}
}
