/*
 * Wraps any method of a plain class with begin and end tracer calls, using the same catch-all
 * handler scheme as the JDBC adapters. When hasFlagField is set, the begin call and the end calls
 * are guarded by a static Boolean field on the owner class, whose name DiscoveryUtils derives from
 * the method name and descriptor. Those calls run only while that field is null. The begin result
 * is kept in a boolean local, which stays false if the guarded begin call is skipped.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.DiscoveryUtils;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class PojoMethodAdapter extends AdviceAdapter {

    private String methodName;


    private String owner;

    private int resultLocal;
    private String descriptor;
    /**
     * When true, the begin and end calls are gated at run time by a static Boolean field of the
     * owner class.
     */
    private boolean hasFlagField = false;
    private String flagFieldName;
    Label startLabel = new Label();

    public PojoMethodAdapter(int acc, MethodVisitor mv, String methodName, String descriptor, String owner, int access, boolean hasFlagField) {
        //以下是AdviceAdapter的构造函数
        super(Opcodes.ASM8, mv, acc, methodName, descriptor);
        this.resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.hasFlagField = hasFlagField;
        if (this.hasFlagField) {
            // Only the field's name is computed here. The field's value is read at run time by the
            // injected GETSTATIC instructions.
            this.flagFieldName = DiscoveryUtils.flagFieldName(methodName, descriptor);
        }
        Log.logger.info(" [POJO MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, methodName, descriptor);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (PojoAbortException e) {

        }

    }

    /**
     * 方法进入时
     */
    @Override
    protected void onMethodEnter() {
        // This store matters here: if the guard skips the begin call, the end and exception calls
        // still load a defined false.
        mv.visitInsn(Opcodes.ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

        if (hasFlagField) {
            // A non-null field value jumps to nolog, past the begin call. Only a null value lets
            // the begin call run.
            mv.visitFieldInsn(Opcodes.GETSTATIC, owner, flagFieldName, "Ljava/lang/Boolean;");
            Label nolog = new Label();
            mv.visitJumpInsn(Opcodes.IFNONNULL, nolog);
            Label jumpLabel = new Label();
            mv.visitLabel(jumpLabel);
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            // pojoMethodBegin receives only the owner, name and descriptor strings, not this, so
            // the same code fits static methods.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            mv.visitLabel(nolog);
        } else {
            mv.visitLdcInsn(owner);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(descriptor);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }

    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws are reported only by the handler added in visitMaxs, which covers the whole body.
        if (opcode != Opcodes.ATHROW) {
            emitExit(opcode);
        }
    }

    /**
     * Appends a null-typed handler whose range spans from startLabel to the end of the body. On
     * entry it holds only the throwable, reports the exit, and rethrows. maxStack gets four extra
     * slots for the injected pushes.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            //挂了的退出
            emitExit(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (PojoAbortException e) {

        }

    }


    private final void emitExit(int opcode) {
        try {
            // 方法出现异常抛出的退出
            if (opcode == Opcodes.ATHROW) {
                // The exception call is emitted regardless of hasFlagField. Only the end call
                // below is gated by the field.
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }

            if (hasFlagField) {
                // The field is read again here rather than remembered from entry, so the end call
                // follows the field's value at exit time.
                mv.visitFieldInsn(Opcodes.GETSTATIC, owner, flagFieldName, "Ljava/lang/Boolean;");
                Label nolog = new Label();
                mv.visitJumpInsn(Opcodes.IFNONNULL, nolog);
                Label jumpLabel = new Label();
                mv.visitLabel(jumpLabel);
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                // Pushes the exit opcode as an int, for example 191 when called from the handler
                // with ATHROW.
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                mv.visitLabel(nolog);
            } else {
                mv.visitLdcInsn(owner);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(descriptor);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
            }

        } catch (PojoAbortException e) {

        }

    }
}
