/*
 * Injects tracing calls into a method's bytecode through ASM's AdviceAdapter. On entry it calls
 * RootTracer.iBatisMethodBegin with the receiver, the first argument and the method's identity,
 * and keeps the boolean it returns in a new local. Each normal return calls iBatisMethodEnd with
 * that flag and the return opcode. A catch-any handler spanning the body, added in visitMaxs,
 * reports the exception through recordSQLException and iBatisMethodEnd, then rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * this method adviceadapter used for agenting method to connect iBatis
 */
public class IBatisMethodAdviceAdapter extends AdviceAdapter {

    // store agented classname and matche method info to generate monitor log
    private String methodName;
    private String className;
    private String methodDesc;
    // store access result
    private int resultLocal;
    Label startLabel;

    public IBatisMethodAdviceAdapter(int access, MethodVisitor mv, String className, String name, String methodDesc,
            int agentConfig) {
        super(Opcodes.ASM8, mv, access, name, methodDesc);
        // Index of a fresh boolean local; the begin hook's result is stored here and handed to
        // every end call.
        this.resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.startLabel = new Label();
        this.className = className;
        this.methodName = name;
        this.methodDesc = methodDesc;
        Log.logger.info("[IBatis MethodAdviceAdapter] : {} \t {} \t {}", className, name, this.methodDesc);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For a method other than a constructor, super.visitCode has already emitted the
            // onMethodEnter code, so the handler's range begins after the begin call.
            mv.visitLabel(this.startLabel);
        } catch (IBatisAdviceException e) {
            return;
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            // Slot 0 is this and slot 1 the first parameter, so the advised method must be an
            // instance method whose first parameter is a reference.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(this.className);
            mv.visitLdcInsn(this.methodName);
            mv.visitLdcInsn(this.methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer",
                    "iBatisMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
        } catch (IBatisAdviceException e) {
            return;
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws inside the body are caught by the catch-any handler from visitMaxs, which reports
        // them, so reporting them here as well would record them twice.
        if (opcode != Opcodes.ATHROW) {
            emitMethodEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // A null type catches any Throwable, and the handler label is also the range end, so
            // the range covers the whole original body.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            this.emitMethodEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (IBatisAdviceException e) {
            return;
        }
    }

    private final void emitMethodEnd(int opcode) {
        if (opcode == Opcodes.ATHROW) {
            // The thrown exception is on the stack; DUP gives recordSQLException its own copy and
            // leaves the original for the ATHROW that follows.
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                    "com/eg/agent/trace/RootTracer",
                    "recordSQLException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
        }

        // On a normal exit the return value stays below these arguments, which the call consumes
        // entirely. The opcode is pushed as an int, for example 172 for IRETURN or 191 for ATHROW
        // from the handler.
        mv.visitLdcInsn(this.className);
        mv.visitLdcInsn(this.methodName);
        mv.visitLdcInsn(this.methodDesc);
        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                "com/eg/agent/trace/RootTracer",
                "iBatisMethodEnd",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                false);
    }
}
