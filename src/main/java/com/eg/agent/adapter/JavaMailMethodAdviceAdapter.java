package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AdviceAdapter for JAVA-MAIL methods
 *
 */
public class JavaMailMethodAdviceAdapter extends AdviceAdapter {

    private String methodName = null;
    private String className = null;
    private String methodDesc = null;
    /**
     * Two of these descriptors are identical; they are matched against different method names.
     */
    private final static String SEND_DESC = "(Ljavax/mail/Message;)V";
    private final static String SEND_ADDRESSES_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
    private final static String SEND_MESSAGE_ADDRESSES_DESC = "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";
    private boolean isMailSend;
    /**
     * Reserved while the adapter is built so it lies past the original locals.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    /**
     * Constructor for JavaMailMethodAdviceAdapter class
     *
     * @param access
     * @param mv
     * @param name
     * @param desc
     * @param className
     * @param agentConfig
     */
    public JavaMailMethodAdviceAdapter(int access, MethodVisitor mv, String name,
            String desc, String className, int agentConfig) {

        super(Opcodes.ASM8, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.methodDesc = desc;

        // send(Message)
        // send(Message, Address[])
        // sendMessage(Message, Address[])

        isMailSend = false;
        // Only these three overloads are traced; any other method passes through unchanged apart
        // from the catch-all handler.
        if (name.equals("send")) {

            if (desc.equals(SEND_DESC)
                    || desc.equals(SEND_ADDRESSES_DESC)) {

                isMailSend = true;
            }
        } else if (name.equals("sendMessage")) {

            if (desc.equals(SEND_MESSAGE_ADDRESSES_DESC)) {

                isMailSend = true;
            }
        }

        Log.adapterLogger.info(" [Java-MAIL MethodAdviceAdapter] : {} \t {} \t {}", className, name, desc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            // Start of the catch-all range closed in visitMaxs.
            mv.visitLabel(startLabel);
        } catch (MailAdapterException ex) {
            return;
        }
    }

    @Override // here we inject the function call to log the entry time
    protected void onMethodEnter() {

        if (isMailSend) {

            /**
             * RootTracer.mailMethodBegin(this,class name ,method name,method
             * desc);
             */
            mv.visitInsn(Opcodes.ICONST_0);
            // Initialized to false so the exit code never reads an unset local.
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // boolean result

            mv.visitVarInsn(Opcodes.ALOAD, 0); // push this java class value
            mv.visitLdcInsn(className); // push class name
            mv.visitLdcInsn(methodName); // push method name
            mv.visitLdcInsn(methodDesc); // push method desc
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "mailMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override // inject function call to log the exit time
    protected void onMethodExit(int opcode) {

        // Throws are traced once, by the handler in visitMaxs.
        if (opcode != Opcodes.ATHROW) { // handle all return statement case
            emitTraceEnd(opcode);
        }
    }

    /**
     * insert the transform code at the end for the method just before return or
     * throw instruction
     *
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

        try {

            Label endLabel = new Label();
            // The handler range is added even when isMailSend is false; in that case it only
            // rethrows.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // The exception stays on the stack for the rethrow that follows.
            emitTraceEnd(Opcodes.ATHROW);
            // re-throw exception
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (MailAdapterException ex) {
            return;
        }
    }

    /**
     * Generate tracing instructions at the method's exit
     *
     * @param opcode opcode
     */
    private final void emitTraceEnd(int opcode) {

        if (isMailSend) {
            if (opcode == Opcodes.ATHROW) {

                /**
                 * RootTracer.recordPOJOException(thrown, class, method, desc,
                 * result)
                 */
                mv.visitInsn(Opcodes.DUP); // duplicate exception throw by the method
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);

            }

            /**
             * RootTracer.methodEnd(class, method, desc, result, opcode);
             */
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal); // load result for comparison
            // Lets the tracer tell a return from a throw.
            mv.visitLdcInsn(opcode); // determines normal exit or exception with return value

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
