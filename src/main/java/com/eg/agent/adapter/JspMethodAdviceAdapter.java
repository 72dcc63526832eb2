package com.eg.agent.adapter;

import com.eg.monitoragent.DiscoveryUtils;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AdviceAdapter for JSP methods
 *
 */
public class JspMethodAdviceAdapter extends AdviceAdapter {

    private String methodName = null;
    private String className = null;
    private String methodDesc = null;
    private boolean isTopComponent = false; // detects top component in jsp
    private boolean isInitMethod = false;
    /**
     * Slot is reserved as the adapter is built, so it lies past the original locals and cannot
     * clash with the method's own variables.
     */
    private int resultLocal = newLocal(Type.BOOLEAN_TYPE);
    private String methodKey = "";
    Label startLabel = new Label();

    /**
     * Constructor for JspMethodAdviceAdapter class
     *
     * @param access
     * @param mv
     * @param name
     * @param desc
     * @param className
     * @param isTopComponent
     * @param isInitMethod
     * @param agentConfig
     *
     */
    public JspMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, boolean isTopComponent, boolean isInitMethod, int agentConfig) {

        // ASM8 is the API level this adapter must match; visitor features newer than that level
        // are refused by the library.
        super(Opcodes.ASM8, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.methodDesc = desc;
        this.isTopComponent = isTopComponent;
        this.isInitMethod = isInitMethod;
        // Key is computed once per method here, not at run time, and is emitted as a constant on
        // both entry and exit.
        methodKey = DiscoveryUtils.getMethodKey(name, desc);
        Log.adapterLogger.info(" [JSP MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}", className, name, desc, isTopComponent);
    }

    @Override
    public void visitCode() {

        try {
            super.visitCode();
            // Marks the start of the catch-all range built in visitMaxs; it comes after
            // super.visitCode so the range begins where the original body does.
            mv.visitLabel(startLabel);
        } catch (JspAdapterException ex) {
            return;
        }
    }

    @Override // here we inject the function call to log the entry time
    protected void onMethodEnter() {

        // inject for top component method only
        if (isTopComponent) {

            /**
             * RootTracer.topComponentMethodBegin(this,request,response,class
             * name ,method name,method desc,method key,"JSP");
             */
            mv.visitInsn(Opcodes.ICONST_0);
            // Stores false first so the exit path always reads an initialized local, even if the
            // begin call throws.
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // boolean result
            // Slots 0, 1 and 2 are assumed to hold this, request and response, so this holds only
            // for an instance method with at least two reference parameters.
            mv.visitVarInsn(Opcodes.ALOAD, 0); // push jsp page value
            mv.visitVarInsn(Opcodes.ALOAD, 1); // push request
            mv.visitVarInsn(Opcodes.ALOAD, 2); // push response
            mv.visitLdcInsn(className); // push class name
            mv.visitLdcInsn(methodName); // push method name
            mv.visitLdcInsn(methodDesc); // push method desc
            mv.visitLdcInsn(methodKey);
            mv.visitLdcInsn("JSP");
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            // The boolean returned by the begin call is kept for the end call to pass back.
            mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
        }
    }

    @Override // inject function call to log the exit time
    protected void onMethodExit(int opcode) {

        // Throw exits are skipped here because the catch-all handler in visitMaxs records them
        // once; tracing at each athrow as well would report twice.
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
            // A null type catches every throwable from startLabel up to the handler, so exceptions
            // escaping the body reach the exit trace.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // The thrown object is on the stack at this point; emitTraceEnd duplicates it and
            // leaves it in place for the rethrow.
            emitTraceEnd(Opcodes.ATHROW);
            // re-throw exception
            mv.visitInsn(Opcodes.ATHROW);
            // Adds four slots of stack headroom over the original maximum for the pushed trace
            // arguments.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (JspAdapterException ex) {
            return;
        }
    }

    /**
     * Generate tracing instructions at the method's exit
     *
     * @param opcode opcode
     */
    private final void emitTraceEnd(int opcode) {

        if (isTopComponent) {
            if (opcode == Opcodes.ATHROW) {

                /**
                 * RootTracer.recordEntryPointException(thrown,class name,method
                 * name,method desc,result);
                 */
                mv.visitInsn(Opcodes.DUP); // duplicate exception throw by the method
                // The DUP keeps one copy of the exception for the rethrow and passes the other to
                // the recorder.
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            /**
             * RootTracer.topComponentMethodEnd(this,request,response,class
             * name,method name,method desc,methodKey,result,opcode);
             */
            mv.visitVarInsn(Opcodes.ALOAD, 0); // load jsp page value
            mv.visitVarInsn(Opcodes.ALOAD, 1); // load request
            mv.visitVarInsn(Opcodes.ALOAD, 2); // load response
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitLdcInsn(methodKey);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal); // load result for comparison
            // The exit opcode is passed on so the tracer can tell a normal return from a throw.
            mv.visitLdcInsn(opcode); // determines normal exit or exception with return value
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;" + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else if (isInitMethod) {
            /**
             * RootTracer.initMethodEnd(this,servletContext,classname,method
             * name,method desc)
             */
            mv.visitVarInsn(Opcodes.ALOAD, 0); // load servlet class
            // Assumes slot 1 holds the servlet context argument of the init method.
            mv.visitVarInsn(Opcodes.ALOAD, 1); // load servlet context
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "initMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
        }
    }

}
