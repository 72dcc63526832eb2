/*
 * Wraps a remote method with tracer calls. The begin call receives this plus the owner, name and
 * descriptor strings, and its boolean result goes into an added local. Each normal return calls
 * methodEnd with that result and the return opcode. A catch-all handler appended in visitMaxs
 * passes the throwable to recordSQLException, calls methodEnd with ATHROW, and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class RmiMethodAdapter extends AdviceAdapter {
    private int resultLocal;
    private String methodName;
    private String descriptor;
    private String owner;
    Label startLabel = new Label();

    public RmiMethodAdapter(int acc, MethodVisitor mv, String methodName, String descriptor, String owner, int access) {
        //以下是AdviceAdapter的构造函数
        super(Opcodes.ASM8, mv, acc, methodName, descriptor);
        resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;
        Log.logger.info(" [RMI Method AdviceAdapter] : {} \t : {} \t : {} ", owner, methodName, descriptor);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For ordinary methods, AdviceAdapter emits the entry code inside super.visitCode, so
            // the handler's range starts after the begin call.
            mv.visitLabel(startLabel);
        } catch (RmiAbortException e) {

        }

    }

    /**
     * 方法进入时
     */
    @Override
    protected void onMethodEnter() {
        // An RmiAbortException raised while the entry code is emitted is swallowed, and the method
        // may be left with only part of the entry sequence.
        try {
            // The local is set to false before the begin call overwrites it with that call's
            // result.
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);

            mv.visitLdcInsn(descriptor);

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "rmiPointCutMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        } catch (RmiAbortException e) {

        }

    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are handled only by the handler from visitMaxs, so each exception is reported
        // once.
        if (opcode != Opcodes.ATHROW) {
            emitExit(opcode);
        }
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // A null catch type catches every Throwable in the range from startLabel to the end of
            // the body.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            //挂了的退出
            emitExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (RmiAbortException e) {
        }


    }


    /**
     * opcode is the return opcode at a normal exit or ATHROW from the handler. It is passed to
     * methodEnd as an int.
     */
    private final void emitExit(int opcode) {
        // 方法出现异常抛出的退出
        if (opcode == Opcodes.ATHROW) {
            // The duplicate is consumed by recordSQLException, leaving the original throwable on
            // the stack for the rethrow.
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
        }

        // methodEnd takes no object argument, so any return value or throwable on the stack stays
        // in place for the following return or rethrow.
        mv.visitLdcInsn(owner);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(descriptor);
        mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
    }
}
