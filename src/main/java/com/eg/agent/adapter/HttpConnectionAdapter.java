/*
 * Instruments HTTP client calls: connect, getOutputStream, getInputStream and getErrorStream on a
 * connection, three execute descriptors with org.apache.http types, and executeMethod taking an
 * org.apache.commons.httpclient HttpMethod. The constructor picks one case by name and descriptor.
 * onMethodEnter passes the receiver or request arguments to that case's RootTracer begin hook and
 * keeps the boolean result in a new local. Every normal return and the catch-all handler added in
 * visitMaxs call emitMethodEnd, which sends the flag to a case-specific end hook, calling
 * recordSQLException first for a throwable. Methods matching no case get only the rethrowing
 * handler.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * HTTP出口切面
 */
public class HttpConnectionAdapter extends AdviceAdapter {
    private String methodName;
    private String ownerName;
    private String methodDesc;

    //connect用的到
    private static final String VOID_DESC = "()V";



    //httpurlconnection getinputstream和getoutputstream用的到
    private static final String GET_OUTPUT_STREAM_DESC = "()Ljava/io/OutputStream;";
    /**
     * GET_INPUT_STREAM_DESC and GET_ERROR_STREAM_DESC are the same descriptor, so getInputStream
     * and getErrorStream are told apart by name alone.
     */
    private static final String GET_INPUT_STREAM_DESC = "()Ljava/io/InputStream;";
    //httpurlconnection.getErrorStream用的到
    private static final String GET_ERROR_STREAM_DESC = "()Ljava/io/InputStream;";

    //apache execute用的到
    private static final String EXECUTE_REQUEST_CONTEXT_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    private static final String EXECUTE_URI_DESC = "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
    /**
     * Grouped with EXECUTE_REQUEST_CONTEXT_DESC in one case because both start with HttpHost and
     * HttpRequest, which sit in slots 1 and 2 either way.
     */
    private static final String EXECUTE_HOST_REQUEST_DESC = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;";

    //commonhttp executemethod用的到
    private static final String EXECUTE_METHOD_DESC = "(Lorg/apache/commons/httpclient/HttpMethod;)I";

    /**
     * Case flags are set only in the constructor. Its else-if chain leaves at most one true, and
     * isStream covers both getOutputStream and getInputStream.
     */
    private boolean isConnect;

    private boolean isStream;

    private boolean isErrorStream;

    private boolean isApacheExecute;

    private boolean isUriExecute;

    private boolean isExecuteMethod;

    /** 判断是否满足条件 */
    private int resultLocal;

    /**
     * Start of the range guarded by the catch-all handler. It is visited after the entry code, so
     * the begin hook calls are outside it.
     */
    Label startLabel = new Label();

    public HttpConnectionAdapter(int access, MethodVisitor mv, String name, String desc, String ownerName, int agentConfig) {
        super(Opcodes.ASM8, mv, access, name, desc);
        // newLocal allocates a fresh slot for the flag and remaps the original code's later locals
        // around it.
        resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.ownerName = ownerName;
        this.methodName = name;
        this.methodDesc = desc;
        isConnect = false;
        // Example: "execute" with EXECUTE_URI_DESC sets isUriExecute. "execute" with any other
        // descriptor enters its branch but sets nothing, so that method gets no hooks.
        // "getErrorStream" with the InputStream descriptor sets isErrorStream.
        if (methodName.equals("connect") && methodDesc.equals(VOID_DESC)) {
            isConnect = true;
        } else if (methodName.equals("getOutputStream") && methodDesc.equals(GET_OUTPUT_STREAM_DESC)) {
            isStream = true;
        } else if (methodName.equals("getInputStream") && methodDesc.equals(GET_INPUT_STREAM_DESC)) {
            isStream = true;
        } else if (methodName.equals("getErrorStream") && methodDesc.equals(GET_ERROR_STREAM_DESC)) {
            isErrorStream = true;
        } else if(methodName.equals("execute")){
            if (methodDesc.equals(EXECUTE_REQUEST_CONTEXT_DESC) || methodDesc.equals(EXECUTE_HOST_REQUEST_DESC)){
                isApacheExecute = true;
            }else if(methodDesc.equals(EXECUTE_URI_DESC)){
                isUriExecute = true;
            }
        }else if (methodName.equals("executeMethod") && methodDesc.equals(EXECUTE_METHOD_DESC)){
            isExecuteMethod = true;
        }
        Log.logger.info(" [HTTP Connection MethodAdviceAdapter] : {} \t {} \t {}", ownerName, methodName, methodDesc);
    }


    @Override
    public void visitCode() {
        try {
            super.visitCode();
            mv.visitLabel(startLabel);
        } catch (HttpAdviceException e) {
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            if (isConnect) {
                // Every case first sets the flag to false, then overwrites it with the begin
                // hook's boolean, which the end hooks receive unchanged.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                // Slot 0 is the receiver, so connect's begin hook gets the connection object
                // itself.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "httpUrlConnMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            } else if (isStream){
                // getOutputStream and getInputStream share httpStreamMethodBegin; they differ only
                // in the end hook chosen in emitMethodEnd.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "httpStreamMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            }else if (isErrorStream){
                // getErrorStream uses httpOtherMethodBegin on entry but the generic methodEnd on
                // exit.
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "httpOtherMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            }else if (isApacheExecute){
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                // Slots 1 and 2 are the HttpHost and HttpRequest for both grouped descriptors. The
                // HttpContext in slot 3 of the longer descriptor is not passed.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "apacheHttpRequestMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            }else if (isUriExecute){
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                // Slot 1 is the HttpUriRequest. The HttpContext in slot 2 is not passed.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "apacheHttpUriMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            } else if (isExecuteMethod){
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
                // Slot 1 is the HttpMethod argument, the only parameter of executeMethod.
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "apacheCommonHttpMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
            }


        } catch (HttpAdviceException e) {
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

            // Added after the method's own handlers, so it is last in the exception table and only
            // sees throwables they let through. The null type means any Throwable.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

            mv.visitLabel(endLabel);

            // The caught throwable is on the stack. emitMethodEnd keeps one copy below its calls,
            // so ATHROW rethrows the original.
            emitMethodEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);

            // Raises the declared stack limit by 4 for the operands the injected calls push on top
            // of the method's own values.
            mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (HttpAdviceException e) {
        }
    }


    private final void emitMethodEnd(int opcode) {
        // connect returns void, so on a normal return the stack is empty and the end hook gets the
        // receiver loaded from slot 0.
        if (isConnect) {
            if (opcode == Opcodes.ATHROW) {
                // Stack [t] becomes [t,t]. recordSQLException consumes the duplicate with the
                // three names and the flag, leaving [t] for the rethrow.
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "httpUrlConnMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else if (isStream) {
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // getOutputStream keeps the five-argument methodEnd. getInputStream switches to
            // inputStreamEnd, whose descriptor takes the receiver first, so ALOAD 0 must be pushed
            // before the constants to match it.
            String resultMethodName = "methodEnd";
            String resultMethodDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";
            if (methodName.equals("getInputStream")){
                resultMethodName = "inputStreamEnd";
                resultMethodDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    resultMethodName, resultMethodDesc, false);
        } else if(isErrorStream){
            // getErrorStream's end call carries no receiver and no returned stream, only the
            // names, flag and opcode.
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
        }else if (isApacheExecute || isUriExecute){
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // Duplicates whatever is on top. On a normal return that is the CloseableHttpResponse:
            // the hook gets the copy and the original stays for ARETURN. In the handler it is the
            // throwable left after recordSQLException, so apacheHttpMethodEnd receives the
            // throwable in the same parameter.
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "apacheHttpMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }else if(isExecuteMethod){
            if (opcode == Opcodes.ATHROW) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(ownerName);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // executeMethod returns the status code, which stays on the stack; the HttpMethod
            // argument is passed to the end hook.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitLdcInsn(ownerName);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(methodDesc);
            mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
            // The opcode lets the end hook tell a normal return (IRETURN here) from the handler
            // path (ATHROW), since its first argument is the HttpMethod in both.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "apacheCommonHttpMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
