/*
 * Injects tracing calls into selected JDBC connection methods while their bytecode is rewritten,
 * with one adapter instance per visited method. The constructor sorts the method by exact name and
 * descriptor into a commit/close/rollback group or a statement-preparing group. The entry and exit
 * hooks emit static RootTracer calls only for those two groups. An added boolean local holds the
 * begin call's result and is passed to every end call. Normal returns go through onMethodExit,
 * while throws are handled once by a catch-all handler that visitMaxs appends around the whole
 * body; it records the throwable, reports the end and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Relies on AdviceAdapter's call order: visitCode first, onMethodEnter at the start of the body,
 * onMethodExit before each return or throw opcode, and visitMaxs last, after every original
 * instruction has been visited.
 */
public class JdbcConnectionAdapter extends AdviceAdapter {
    /**
     * Start of the catch-all range. It is placed in visitCode and used as the range start in
     * visitMaxs, so it must be visited before visitMaxs runs.
     */
    Label startLabel = new Label();
    /**
     * Index of an added boolean local. Entry code stores 0 into it and then overwrites it with the
     * begin call's result; every end and exception call loads it, so they see what the begin call
     * returned.
     */
    private int resultLocal;
    private String methodName;
    private String descriptor;
    /**
     * The constructor's if/else chain sets at most one of these flags. A method that matches none
     * keeps them all false, so it gets no tracer calls, only the handler that rethrows.
     */
    private boolean isCommit;
    private boolean isClose;
    private boolean isRollback;
    private boolean isPrepareCall = false;
    private boolean isPrepareStatement = false;
    private boolean isClientOrServerPrepare = false;
    private String owner;
    private static final String COMMIT_DESC = "()V";
    private static final String CLOSE_DESC = "()V";
    private static final String ROLLBACK_DESC = "()V";
    private static final String ROLLBACK_SAVEPOINT_DESC = "(Ljava/sql/Savepoint;)V";
    private static final String PREPARE_STATEMENT_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_AUTO_KEYS_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_HOLD_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_INDEXES_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_COLUMNS_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_CALL_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_RS_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
    private static final String PREPARE_CALL_RS_HOLD_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";
    private static final String PREPARE_STATEMENT_DESC_ALT1 = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_AUTO_KEYS_DESC_ALT1 = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_DESC_ALT1 = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STATEMENT_RS_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STATEMENT_INDEXES_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String CLIENT_PREPARE_STATEMENT_COLUMNS_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_HOLD_DESC_ALT1 = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_DESC_ALT2 = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_AUTO_KEYS_DESC_ALT2 = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_DESC_ALT2 = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_RS_HOLD_DESC_ALT2 = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_INDEXES_DESC_ALT1 = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
    private static final String PREPARE_STATEMENT_COLUMNS_DESC_ALT1 = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";

    /**
     * Matching needs both the name and the full JVM descriptor to agree. An overload whose
     * descriptor is not listed below gets no tracer calls, even if its name matches.
     */
    public JdbcConnectionAdapter(int access, MethodVisitor methodVisitor, String methodName, String descriptor, String owner, int agentConfig) {
        super(Opcodes.ASM8, methodVisitor, access, methodName, descriptor);
        // Allocated before classification, so every adapted method gets this local, including one
        // that ends up untraced.
        this.resultLocal = this.newLocal(Type.BOOLEAN_TYPE);
        this.owner = owner;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.isClose = false;
        this.isCommit = false;
        this.isRollback = false;

        if (this.methodName.equals("commit") && this.descriptor.equals("()V")) {
            this.isCommit = true;
        } else if (this.methodName.equals("close") && this.descriptor.equals("()V")) {
            this.isClose = true;
        } else if (methodName.equals("rollback")) {
            // The no-argument rollback and the Savepoint overload are traced the same way.
            if (this.descriptor.equals("()V") || this.descriptor.equals("(Ljava/sql/Savepoint;)V")) {
                this.isRollback = true;
            }
        } else if (methodName.equals("prepareCall")) {
            // Three CallableStatement overloads qualify. Each takes the SQL String as its first
            // parameter.
            if (this.descriptor.equals("(Ljava/lang/String;)Ljava/sql/CallableStatement;") || this.descriptor.equals("(Ljava/lang/String;II)Ljava/sql/CallableStatement;") || this.descriptor.equals("(Ljava/lang/String;III)Ljava/sql/CallableStatement;")) {
                this.isPrepareCall = true;
            }
        } else if (methodName.equals("prepareStatement")) {
            // All six accepted descriptors begin with a String parameter. emitExit relies on this
            // when it loads local slot 1 as the SQL text.
            if (this.descriptor.equals("(Ljava/lang/String;)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;")) {
                this.isPrepareStatement = true;
            }
        } else if (methodName.equals("clientPrepareStatement")) {
            // Accepts seven forms, including the (String, int, int, boolean) form that the
            // serverPrepareStatement branch does not list. Both branches set the same flag, so
            // client and server variants get identical tracing code.
            if (this.descriptor.equals("(Ljava/lang/String;)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;III)Ljava/sql/PreparedStatement;")) {
                this.isClientOrServerPrepare = true;
            }
        } else if (methodName.equals("serverPrepareStatement") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;II)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;III)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;") || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;"))) {
            this.isClientOrServerPrepare = true;
        }

        // Logged for every adapted method, whether or not it matched a traced group.
        Log.logger.info(" [MySQL-Connection MethodAdviceAdapter]  : {} \t : {} \t : {}", owner, methodName, descriptor);
    }

    public void visitCode() {
        // If a JdbcConnectionAbortException escapes super.visitCode, it is swallowed here and
        // startLabel is never placed.
        try {
            super.visitCode();
            // For ordinary methods, AdviceAdapter emits the onMethodEnter code from inside
            // super.visitCode. The catch-all range therefore begins after the begin call and does
            // not cover it.
            this.mv.visitLabel(this.startLabel);
        } catch (JdbcConnectionAbortException e) {
            ;
        }
    }

    /**
     * Both branches emit the same sequence: store 0 into the local, push this and the owner, name
     * and descriptor strings, call the group's begin method, and store its boolean result.
     */
    protected void onMethodEnter() {
        if (this.isCommit || this.isClose || this.isRollback) {
            this.mv.visitInsn(Opcodes.ICONST_0);
            this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            this.mv.visitVarInsn(Opcodes.ALOAD, 0);
            this.mv.visitLdcInsn(this.owner);
            this.mv.visitLdcInsn(this.methodName);
            this.mv.visitLdcInsn(this.descriptor);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcCommitCloseRollbackMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
        } else {
            // Only the statement-preparing methods reach this begin call. Methods in neither group
            // get no entry code.
            if (this.isPrepareCall || this.isPrepareStatement || this.isClientOrServerPrepare) {
                this.mv.visitInsn(Opcodes.ICONST_0);
                this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                this.mv.visitVarInsn(Opcodes.ALOAD, 0);
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
                this.mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            }
        }

    }

    /**
     * Throws are left to the handler built in visitMaxs. Because that handler's range covers the
     * whole body, also emitting exit code before an explicit throw would report that exception
     * twice.
     */
    protected void onMethodExit(int opcode) {
        if (opcode != Opcodes.ATHROW) {
            this.emitExit(opcode);
        }

    }

    /**
     * Runs after all original code has been visited, so the handler label lands after the body and
     * the range from startLabel to handler spans all of it.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label handler = new Label();
            // A null catch type catches every Throwable, much like a finally block.
            this.mv.visitTryCatchBlock(this.startLabel, handler, handler, null);
            this.mv.visitLabel(handler);
            // On entry to the handler, the stack holds only the caught throwable. emitExit
            // duplicates it for the tracer calls and leaves the original on the stack for the
            // ATHROW that follows.
            this.emitExit(Opcodes.ATHROW);
            this.mv.visitInsn(Opcodes.ATHROW);
            // Adds four slots of stack headroom for the values that the injected calls push.
            this.mv.visitMaxs(maxStack + 4, maxLocals);
        } catch (JdbcConnectionAbortException e) {
            ;
        }
    }

    /**
     * Emits the end-of-method calls for one exit point. opcode is the return opcode at a normal
     * exit, or ATHROW when called from the handler; it is also passed as an int argument so the
     * end call can tell how the method left.
     */
    private final void emitExit(int opcode) {
        if (this.isCommit || this.isClose || this.isRollback) {
            // On a throw, the duplicated throwable becomes the first argument of
            // recordSQLException, along with the identity strings and the begin result. The
            // original throwable stays on the stack.
            if (opcode == Opcodes.ATHROW) {
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }

            // methodEnd takes no object argument. The stack is empty at a void RETURN and holds
            // just the throwable in the handler, and either state is left as it was.
            this.mv.visitLdcInsn(this.owner);
            this.mv.visitLdcInsn(this.methodName);
            this.mv.visitLdcInsn(this.descriptor);
            this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
            // visitLdcInsn pushes the opcode as an int constant, for example 177 for RETURN or 191
            // for ATHROW.
            this.mv.visitLdcInsn(opcode);
            this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else {
            if (this.isPrepareCall || this.isPrepareStatement || this.isClientOrServerPrepare) {
                if (opcode == Opcodes.ATHROW) {
                    this.mv.visitInsn(Opcodes.DUP);
                    this.mv.visitLdcInsn(this.owner);
                    this.mv.visitLdcInsn(this.methodName);
                    this.mv.visitLdcInsn(this.descriptor);
                    this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
                }

                // Duplicates the top of the stack. At a normal ARETURN this is the statement about
                // to be returned; in the handler it is the throwable. That value becomes the end
                // call's first argument, and the original stays for the return or rethrow.
                this.mv.visitInsn(Opcodes.DUP);
                // In an instance method, slot 1 holds the first parameter, which is the SQL String
                // in every accepted descriptor.
                this.mv.visitVarInsn(Opcodes.ALOAD, 1);
                this.mv.visitLdcInsn(this.owner);
                this.mv.visitLdcInsn(this.methodName);
                this.mv.visitLdcInsn(this.descriptor);
                this.mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                this.mv.visitLdcInsn(opcode);
                this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jdbcPrepareCallPreparedStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
            }
        }

    }
}
