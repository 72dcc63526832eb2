/*
 * Instruments three remote-call methods, each recognised by exact name and descriptor, with a
 * container-specific begin hook and a shared end path. The constructor sets at most one of three
 * flags. onMethodEnter passes the receiver, chosen arguments and method identity to the matching
 * RootTracer begin hook and keeps its boolean in a new local. Normal returns and the catch-all
 * handler added in visitMaxs both go through emitMethodEnd, which records any throwable and then
 * calls methodEnd. Methods matching no case get only the rethrowing handler.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * 内部出口切面
 */
public class EjbHideExitAdapter extends AdviceAdapter {
    private String methodName;
    private String ownerName;
    private String methodDesc;

    /** 判断是否需要执行服务出口 */
    private int resultLocal;

    private boolean isSendRequest = false;//websphere的出口

    private boolean isInvoke = false;//weblogic的出口

    private boolean isProcessInvocation = false;//jboss的出口

    private static final String SEND_REQUEST_DESC = "(Lorg/omg/PortableInterceptor/ClientRequestInfo;)V";

    private static final String INVOKE_DESC = "(Ljava/rmi/Remote;Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;[Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;";

    private static final String PROCESS_INVOCATION_DESC = "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V";

    Label startLabel = new Label();

    public EjbHideExitAdapter(int access, MethodVisitor mv, String name, String desc, String ownerName, int agentConfig) {
        super(Opcodes.ASM8, mv, access, name, desc);
        resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.ownerName = ownerName;
        this.methodName = name;
        this.methodDesc = desc;
        // Both name and descriptor must match. The else-if chain sets at most one flag, and a
        // method matching none is still logged and wrapped by the handler.
        if (methodName.equals("send_request") && methodDesc.equals(SEND_REQUEST_DESC)) {//用来标记websphere的
            isSendRequest = true;
        } else if (methodName.equals("invoke") && methodDesc.equals(INVOKE_DESC)) {//用来标记weblogic的
            isInvoke = true;
        } else if (methodName.equals("processInvocation") && methodDesc.equals(PROCESS_INVOCATION_DESC)) {//用来标记jboss的
            isProcessInvocation = true;
        }
        Log.logger.info(" [Ejb Hide Exit Method AdviceAdapter] : {} \t {} \t {}", ownerName, methodName, methodDesc);

    }


    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // Placed after super.visitCode(), which for non-constructors has already emitted the
            // begin hook call, so only the original body is guarded.
            mv.visitLabel(startLabel);
        } catch (HideAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        if (isSendRequest) {//websphere
            // Sets the flag to false, then replaces it with the begin hook's returned boolean.
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            // Slot 0 is the receiver and slot 1 the ClientRequestInfo argument, which assumes an
            // instance method.
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "ejbExitWebspherePointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        } else if (isInvoke) {//weblogic
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Slot 4 is the java.lang.reflect.Method parameter: slot 0 is the receiver, and slots
            // 1 to 3 hold the Remote, the descriptor object and the argument array.
            mv.visitVarInsn(Opcodes.ALOAD, 4);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "ejbExitWeblogicPointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        } else if (isProcessInvocation) {//jboss
            mv.visitInsn(Opcodes.ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Slots 1 and 2 are the two invocation contexts named in PROCESS_INVOCATION_DESC.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "ejbExitJbossPointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Thrown exits are reported by the catch-all handler from visitMaxs, which also catches
        // explicit throws in the body.
        if (opcode != Opcodes.ATHROW) {
            emitMethodEnd(opcode);
        }
    }


    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {

            Label endLabel = new Label();

            // Registered after the method's own handlers, so it catches only throwables those
            // leave unhandled. The null type means any Throwable.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

            mv.visitLabel(endLabel);

            // The caught throwable is on the stack. emitMethodEnd duplicates it for
            // recordSQLException and leaves one copy for the rethrow.
            emitMethodEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            mv.visitMaxs(maxStack, maxLocals);
        } catch (HideAdviceException e) {
        }
    }


    private final void emitMethodEnd(int opcode) {
        //当进入三个出口中的一个才会进来
        if (isSendRequest || isInvoke || isProcessInvocation) {
            if (opcode == Opcodes.ATHROW) {
                // Example stack: [t] becomes [t,t]. recordSQLException consumes the copy plus
                // three names and the flag. methodEnd consumes only pushed constants, so [t]
                // remains.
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


}
