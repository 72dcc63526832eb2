package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AdviceAdapter for ldap methods
 *
 */
public class LdapMethodAdviceAdapter extends AdviceAdapter {

    private String methodName = null;
    private String className = null;
    private String methodDesc = null;
    private int pointCutType;
    /**
     * Reserved while the adapter is built so it lies past the original locals and cannot overlap
     * them.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
    Label startLabel = new Label();

    /**
     * Constructor for LdapMethodAdviceAdapter class
     *
     * @param access
     * @param mv
     * @param name
     * @param desc
     * @param className
     * @param agentConfig
     * @param pointCutType
     */
    public LdapMethodAdviceAdapter(int access, MethodVisitor mv, String name,
            String desc, String className, int agentConfig,
            int pointCutType) {

        super(Opcodes.ASM8, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.methodDesc = desc;
        this.pointCutType = pointCutType;
        Log.adapterLogger.info(" [LDAP Method AdviceAdapter] : {} \t {} \t {}", className, name, desc);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            // Start of the catch-all range that visitMaxs closes.
            mv.visitLabel(startLabel);
        } catch (LdapAdapterException ex) {
            return;
        }
    }

    @Override // here we inject the function call to log the entry time
    protected void onMethodEnter() {

        /**
         * RootTracer.ldapPointCutTypeNMethodBegin(this,class name ,method
         * name,method desc);
         */
        mv.visitInsn(Opcodes.ICONST_0);
        // Initialized to false so the handler path never reads an unset local if the begin call
        // fails.
        mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // boolean result

        // Type 1 is the default; any value other than 2, 3 or 4 also uses the type 1 begin method.
        String pointcutMethod = "ldapPointCutType1MethodBegin";
        if (pointCutType == 2) {

            pointcutMethod = "ldapPointCutType2MethodBegin";
        } else if (pointCutType == 3) {

            pointcutMethod = "ldapPointCutType3MethodBegin";
        } else if (pointCutType == 4) {

            pointcutMethod = "ldapPointCutType4MethodBegin";
        }

        mv.visitVarInsn(Opcodes.ALOAD, 0); // push this java class value
        mv.visitLdcInsn(className); // push class name
        mv.visitLdcInsn(methodName); // push method name
        mv.visitLdcInsn(methodDesc); // push method desc
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", pointcutMethod, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
        // Begin result is kept for the exit call.
        mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
    }

    @Override // inject function call to log the exit time
    protected void onMethodExit(int opcode) {

        // Throws are traced once, by the handler added in visitMaxs.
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
            // A null type catches all throwables, so every exceptional exit reaches the trace.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // The exception stays on the stack through the trace calls and is then thrown again.
            emitTraceEnd(Opcodes.ATHROW);
            // re-throw exception
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (LdapAdapterException ex) {
            return;
        }
    }

    /**
     * Generate tracing instructions at the method's exit
     *
     * @param opcode opcode
     */
    private final void emitTraceEnd(int opcode) {

        if (opcode == Opcodes.ATHROW) {

            /**
             * RootTracer.recordPOJOException(thrown,class name,method name,method
             * desc,result);
             */
            mv.visitInsn(Opcodes.DUP); // duplicate exception throw by the method
            // The DUP gives the recorder its own copy of the exception and leaves the original for
            // the rethrow.
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
        }

        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(methodDesc);
        mv.visitVarInsn(Opcodes.ILOAD, resultLocal); // load result for comparison
        // Lets the tracer tell a return from a throw.
        mv.visitLdcInsn(opcode); // determines normal exit or exception with return value

        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
    }
}
