/*
 * Weaves tracing calls into a method with the ASM AdviceAdapter callbacks, unless the method's
 * name and descriptor pair is in the ignore table. onMethodEnter stores the boolean returned by
 * RootTracer.ejbExitCommonPointCutBegin in a new local. Each normal return passes that flag to
 * RootTracer.methodEnd. visitMaxs appends a catch-all handler over the body that reports the
 * throwable, ends the trace and rethrows, so thrown exits are handled there and not in
 * onMethodExit.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

import java.util.HashMap;

/**
 * 获取EJb公共切面需要的开头参数
 */
public class EjbCommonExitAdapter extends AdviceAdapter {
    private String methodName;
    private String ownerName;
    private String methodDesc;

    /** 判断是否需要执行服务出口 */
    private int resultLocal;

    /**
     * False only when the ignore table maps this descriptor to exactly this name. Then no tracer
     * calls are emitted, but the rethrowing catch-all handler is still added.
     */
    private boolean enabled;


    Label startLabel = new Label();


    /** 方法描述符 -> 不需要织入的方法名 */
    private static final HashMap<String, String> ignoredMethods;

    /**
     * Example: "deactivate" with "()V" matches and disables tracing. Another "()V" method, or a
     * "deactivate" with a different descriptor, stays enabled.
     */
    public EjbCommonExitAdapter(int access, MethodVisitor mv, String name, String desc, String ownerName, int agentConfig) {
        super(Opcodes.ASM8, mv, access, name, desc);
        resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.enabled=true;
        this.ownerName = ownerName;
        this.methodName = name;
        this.methodDesc = desc;
        String ignoreString = ignoredMethods.get(methodDesc);
        if (ignoreString != null) {
            if (ignoreString.equals(name)) {
                enabled = false;
            }
        }
        if (enabled) {
            Log.logger.info(" [Ejb Common Exit Method AdviceAdapter] : {} \t {} \t {}", ownerName, methodName, methodDesc);
        }
    }


    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // super.visitCode() has already emitted the entry code for non-constructors, so the
            // guarded range starts after the begin hook call.
            mv.visitLabel(startLabel);
        } catch (AdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        if (enabled) {
            // The flag starts as false and is then replaced by the begin hook's result, which
            // every end call reads.
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "ejbExitCommonPointCutBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // An explicit throw inside the body lands in the catch-all handler from visitMaxs, so
        // handling ATHROW here as well would report it twice.
        if(opcode != Opcodes.ATHROW) {
            emitMethodEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {

            Label endLabel = new Label();

            // This handler is registered after the method's own handlers, so it is the last table
            // entry and catches only what they do not. The null type matches any Throwable.
            mv.visitTryCatchBlock(startLabel,endLabel,endLabel,null);

            mv.visitLabel(endLabel);

            // At the handler the stack holds the caught throwable. emitMethodEnd leaves it
            // unchanged, so ATHROW rethrows the same object.
            emitMethodEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (AdviceException e) {
        }
    }

    /**
     * Leaves the operand stack as it found it, so the following return or throw still sees its
     * value. On the throw path: [t] becomes [t,t] after DUP, recordSQLException consumes one copy,
     * and methodEnd takes only constants and the flag. The int opcode, such as ARETURN or ATHROW,
     * tells the tracer how the method left.
     */
    private final void emitMethodEnd(int opcode) {
        if (enabled) {
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }


    static {
        // One name per descriptor: a second put with the same key would replace the first. The two
        // "orb" entries both survive because their descriptors differ.
        ignoredMethods = new HashMap<String, String>();
        try {
            ignoredMethods.put("()[Ljava/lang/String;", "_ids");
            ignoredMethods.put("(Lweblogic/rmi/internal/StubInfo;)V", "ensureInitialized");
            ignoredMethods.put("()Lweblogic/rmi/internal/StubInfo;", "getStubInfo");
            ignoredMethods.put("()Lweblogic/ejb/spi/BusinessHandle;", "_WL_getBusinessObjectHandle");
            ignoredMethods.put("()Lorg/omg/CORBA/Object;", "thisObject");
            ignoredMethods.put("()Ljava/rmi/Remote;", "getTarget");
            ignoredMethods.put("(Lorg/omg/CORBA/portable/Delegate;)V", "_set_delegate");
            ignoredMethods.put("()V", "deactivate");
            ignoredMethods.put("(Ljava/rmi/Remote;)V", "setTarget");
            ignoredMethods.put("(Ljava/lang/String;Lorg/omg/CORBA/portable/InputStream;Lorg/omg/CORBA/portable/ResponseHandler;)Lorg/omg/CORBA/portable/OutputStream;", "_invoke");
            ignoredMethods.put("()Lorg/omg/CORBA/ORB;", "orb");
            ignoredMethods.put("(Lorg/omg/CORBA/ORB;)V", "orb");
        } catch (AdviceException e) {
        }
    }
}
