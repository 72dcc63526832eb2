/*
 * Injects tracing calls into selected JDBC statement methods. It follows the same pattern as the
 * connection adapter: classification in the constructor, begin calls from onMethodEnter, end calls
 * at each normal return, and a catch-all handler from visitMaxs that records the throwable, ends
 * the trace and rethrows. The SQL-taking methods pass both the statement and the SQL text to their
 * begin call. cancel, getResultSet, close and executeBatch pass only the statement, and the begin
 * and end method names are chosen by kind. A boolean local carries the begin result to every end
 * call.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class JdbcStatementAdapter extends AdviceAdapter {
    Label startLabel = new Label();
    private int resultLocal;
    private String methodName;
    private String descriptor;
    private boolean isClose = false;
    /**
     * Shared by cancel() and getResultSet(), which use the same begin call and the generic
     * methodEnd.
     */
    private boolean isCancelOrGetResultSet = false;
    /**
     * Set for execute, executeUpdate, executeQuery and addBatch. Each accepted descriptor has a
     * String as its first parameter, which onMethodEnter loads from slot 1.
     */
    private boolean isExecute = false;
    private boolean isExecuteBatch = false;
    private String owner;
    private static final String CLOSE_DESC = "()V";
    private static final String CLOSE_DESC_ALT = "()V";
    private static final String RESULT_SET_DESC = "()Ljava/sql/ResultSet;";
    private static final String INT_ARRAY_DESC = "()[I";
    private static final String EXECUTE_DESC = "(Ljava/lang/String;)Z";
    private static final String EXECUTE_UPDATE_DESC = "(Ljava/lang/String;ZZ)I";
    private static final String EXECUTE_QUERY_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
    private static final String ADD_BATCH_DESC = "(Ljava/lang/String;)V";


    /**
     * Only the listed overloads qualify. For example, executeUpdate is traced only in its (String,
     * boolean, boolean) form returning int, so executeUpdate(String) gets no tracer calls.
     */
    public JdbcStatementAdapter(int access, MethodVisitor methodVisitor, String methodName, String descriptor, String owner, int agentConfig) {
        super(Opcodes.ASM8, methodVisitor, access, methodName, descriptor);
        // Allocated for every adapted method, including those that end up untraced.
        this.resultLocal = this.newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.isCancelOrGetResultSet = false;
        this.isExecute = false;
        // The chain sets at most one flag. A method matching none keeps all flags false.
        if (this.methodName.equals("close") && this.descriptor.equals("()V")) {
            this.isClose = true;
        } else if (this.methodName.equals("cancel") && this.descriptor.equals("()V")) {
            this.isCancelOrGetResultSet = true;
        } else if (this.methodName.equals("getResultSet") && this.descriptor.equals("()Ljava/sql/ResultSet;")) {
            this.isCancelOrGetResultSet = true;
        } else if (this.methodName.equals("executeBatch") && this.descriptor.equals("()[I")) {
            this.isExecuteBatch = true;
        } else if (this.methodName.equals("execute")) {
            if (this.descriptor.equals("(Ljava/lang/String;)Z")) {
                this.isExecute = true;
            }
        } else if (this.methodName.equals("executeUpdate")) {
            if (this.descriptor.equals("(Ljava/lang/String;ZZ)I")) {
                this.isExecute = true;
            }
        } else if (this.methodName.equals("executeQuery")) {
            if (this.descriptor.equals("(Ljava/lang/String;)Ljava/sql/ResultSet;")) {
                this.isExecute = true;
            }
        } else if (this.methodName.equals("addBatch") && this.descriptor.equals("(Ljava/lang/String;)V")) {
            this.isExecute = true;
        }
        Log.logger.info(" [MySQL-Statment MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, methodName, descriptor);

    }

    public void visitCode() {
        try {
            super.visitCode();
            this.mv.visitLabel(this.startLabel);
        } catch (JdbcStatementAbortException e) {
            ;
        }
    }

    protected void onMethodEnter() {
        // Pushes this and slot 1 (the SQL String parameter) ahead of the owner, name and
        // descriptor strings, matching the begin method's five-argument descriptor.
        if (this.isExecute) {
            this.mv.visitInsn(Opcodes.ICONST_0);
            this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            this.mv.visitVarInsn(Opcodes.ALOAD, 0);
            this.mv.visitVarInsn(Opcodes.ALOAD, 1);
            this.mv.visitLdcInsn(this.owner);
            this.mv.visitLdcInsn(this.methodName);
            this.mv.visitLdcInsn(this.descriptor);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
        } else {
            if (this.isCancelOrGetResultSet || this.isClose || this.isExecuteBatch) {
                this.mv.visitInsn(Opcodes.ICONST_0);
                this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                // executeBatch takes precedence, then cancel/getResultSet, and otherwise close.
                // All three begin methods share one descriptor, so one call site serves them.
                String pointName = this.isExecuteBatch ? "jdbcExecuteBatchMethodBegin" : (this.isCancelOrGetResultSet ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin");
                this.mv.visitVarInsn(Opcodes.ALOAD, 0);
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", pointName, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            }

        }
    }

    /**
     * Throws are left to the catch-all handler so that each one is reported only once.
     */
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            this.emitExit(opcode);
        }

    }

    /**
     * The handler label follows the whole body, so the null-typed range from startLabel covers
     * every original instruction. On entry the stack holds only the throwable, which is rethrown
     * after the exit calls; maxStack gets four extra slots for the injected pushes.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label handler = new Label();
            this.mv.visitTryCatchBlock(this.startLabel, handler, handler, null);
            this.mv.visitLabel(handler);
            this.emitExit(Opcodes.ATHROW);
            this.mv.visitInsn(Opcodes.ATHROW);
            this.mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (JdbcStatementAbortException e) {
            ;
        }
    }

    private final void emitExit(int opcode) {
        // For methods with no flag set, nothing is emitted, and the handler only rethrows.
        if (this.isExecute || this.isCancelOrGetResultSet || this.isClose || this.isExecuteBatch) {
            // The first DUP feeds recordSQLException, which consumes the copy and leaves the
            // original throwable on the stack.
            if (opcode == Opcodes.ATHROW) {
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }

            if (this.isExecute) {
                // In the handler, SQL-taking methods duplicate the throwable a second time and
                // pass it to the end method overload whose descriptor starts with Object. The
                // original still remains for the rethrow.
                if (opcode == Opcodes.ATHROW) {
                    this.mv.visitInsn(Opcodes.DUP);
                    this.mv.visitLdcInsn(this.owner);
                    this.mv.visitLdcInsn(this.methodName);
                    this.mv.visitLdcInsn(this.descriptor);
                    this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    this.mv.visitLdcInsn(opcode);
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                } else {
                    // At a normal return, the overload without an object is used, so the return
                    // value on the stack is left untouched.
                    this.mv.visitLdcInsn(this.owner);
                    this.mv.visitLdcInsn(this.methodName);
                    this.mv.visitLdcInsn(this.descriptor);
                    this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    this.mv.visitLdcInsn(opcode);
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                }
            } else {
                // executeBatch ends with its own method. cancel, getResultSet and close use the
                // generic methodEnd.
                String pointName = this.isExecuteBatch ? "jdbcExecuteBatchMethodEnd" : "methodEnd";
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                this.mv.visitLdcInsn(opcode);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", pointName, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
            }
        }

    }

}
