/*
 * Brackets each call of a JDBC statement method with static RootTracer hooks. The constructor
 * classifies the method by name and exact descriptor into one of five modes: close; cancel or
 * getResultSet; executeBatch; the no-argument execute, executeUpdate, executeQuery and addBatch
 * forms; and the forms whose first argument is a SQL String. onMethodEnter emits the matching
 * begin hook and saves its boolean result in a new local. emitTraceEnd emits the matching end
 * hook. It is reached from onMethodExit on returns and from the catch-all handler that visitMaxs
 * appends, which also records the exception and rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class PreparedStatementAdapter extends AdviceAdapter {

	private String methodName;
	private String ownerName;
	private String methodDesc;
	/**
	 * Mode flags. The constructor's if-chain sets at most one. A method that matches none of its
	 * name and descriptor pairs keeps them all false and gets only the rethrowing handler.
	 */
	private boolean isClose = false;
	private boolean isStatementCall = false;
	private boolean isPreparedExecute = false;
	private boolean isSqlExecute = false;
	private boolean isExecuteBatch = false;
	private int tracerLocal = 0;
	private static final String VOID_DESC = "()V";
	/**
	 * Shared by getResultSet, which becomes a statement call, and the no-argument executeQuery,
	 * which becomes a prepared execute; the method name decides which mode applies.
	 */
	private static final String RESULT_SET_DESC = "()Ljava/sql/ResultSet;";
	private static final String INT_ARRAY_DESC = "()[I";
	private static final String BOOLEAN_DESC = "()Z";
	private static final String STRING_BOOLEAN_DESC = "(Ljava/lang/String;)Z";
	private static final String STRING_INT_BOOLEAN_DESC = "(Ljava/lang/String;I)Z";
	private static final String STRING_INT_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[I)Z";
	private static final String STRING_STRING_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";
	private static final String INT_DESC = "()I";
	private static final String STRING_INT_RESULT_DESC = "(Ljava/lang/String;)I";
	private static final String STRING_INT_INT_DESC = "(Ljava/lang/String;I)I";
	private static final String STRING_INT_ARRAY_INT_DESC = "(Ljava/lang/String;[I)I";
	private static final String STRING_STRING_ARRAY_INT_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";
	private static final String STRING_RESULT_SET_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String STRING_VOID_DESC = "(Ljava/lang/String;)V";

	Label startLabel = new Label();

	public PreparedStatementAdapter(int access,
			MethodVisitor methodVisitorObj, String method, String desc,
			String oname, int agentConfig) {
		super(Opcodes.ASM8, methodVisitorObj, access, method, desc);
		this.tracerLocal = this.newLocal(Type.BOOLEAN_TYPE);
		this.ownerName = oname;
		this.methodName = method;
		this.methodDesc = desc;
		this.isStatementCall = false;
		this.isPreparedExecute = false;
		this.isSqlExecute = false;
		this.isExecuteBatch = false;
        // Example: executeUpdate with "(Ljava/lang/String;I)I" skips the first four branches and
        // enters the executeUpdate branch. It misses INT_DESC and matches STRING_INT_INT_DESC, so
        // isSqlExecute is set. With "()I" the same method would set isPreparedExecute instead.
        if (methodName.equals("close") && desc.equals(VOID_DESC)) {
            this.isClose = true;
        } else if (methodName.equals("cancel") && desc.equals(VOID_DESC)) {
            this.isStatementCall = true;
        } else if (methodName.equals("getResultSet") && desc.equals(RESULT_SET_DESC)) {
            this.isStatementCall = true;
        } else if (methodName.equals("executeBatch") && desc.equals(INT_ARRAY_DESC)) {
            this.isExecuteBatch = true;
        } else if (methodName.equals("execute")) {
            if (desc.equals(BOOLEAN_DESC)) {
                this.isPreparedExecute = true;
            } else if (desc.equals(STRING_BOOLEAN_DESC)
                    || desc.equals(STRING_INT_BOOLEAN_DESC)
                    || desc.equals(STRING_INT_ARRAY_BOOLEAN_DESC)
                    || desc.equals(STRING_STRING_ARRAY_BOOLEAN_DESC)) {
                this.isSqlExecute = true;
            }
        } else if (methodName.equals("executeUpdate")) {
            if (desc.equals(INT_DESC)) {
                this.isPreparedExecute = true;
            } else if (desc.equals(STRING_INT_RESULT_DESC) || desc.equals(STRING_INT_INT_DESC)
                    || desc.equals(STRING_INT_ARRAY_INT_DESC)
                    || desc.equals(STRING_STRING_ARRAY_INT_DESC)) {
                this.isSqlExecute = true;
            }
        } else if (methodName.equals("executeQuery")) {
            if (desc.equals(RESULT_SET_DESC)) {
                this.isPreparedExecute = true;
            } else if (desc.equals(STRING_RESULT_SET_DESC)) {
                this.isSqlExecute = true;
            }
        } else if (methodName.equals("addBatch")) {
            if (desc.equals(VOID_DESC)) {
                this.isPreparedExecute = true;
            } else if (desc.equals(STRING_VOID_DESC)) {
                this.isSqlExecute = true;
            }
        }
		Log.logger.info(" [SQL-Prepared Statment MethodAdviceAdapter] : {} \t : {} \t : {} \t isSQL : {} \t isJdbc : {} ",
				this.ownerName, this.methodName, this.methodDesc, this.isPreparedExecute, this.isStatementCall);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			this.mv.visitLabel(this.startLabel);
		} catch (final AdviceAbortException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		// These no-argument forms carry no SQL text, so the begin hook gets only the receiver plus
		// owner, name and descriptor.
		if (this.isPreparedExecute) {
			this.mv.visitInsn(Opcodes.ICONST_0);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			this.mv.visitVarInsn(Opcodes.ALOAD, 0);
			this.mv.visitLdcInsn(this.ownerName);
			this.mv.visitLdcInsn(this.methodName);
			this.mv.visitLdcInsn(this.methodDesc);
			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);

		} else if (this.isSqlExecute) {
			this.mv.visitInsn(Opcodes.ICONST_0);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			this.mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 1 holds the first argument, which is the SQL String in every descriptor that
			// sets this mode; it becomes the hook's second parameter.
			this.mv.visitVarInsn(Opcodes.ALOAD, 1);
			this.mv.visitLdcInsn(this.ownerName);
			this.mv.visitLdcInsn(this.methodName);
			this.mv.visitLdcInsn(this.methodDesc);
			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);

		} else if (this.isStatementCall || this.isClose || this.isExecuteBatch) {
			this.mv.visitInsn(Opcodes.ICONST_0);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);

			// Example: executeBatch gets jdbcExecuteBatchMethodBegin, and cancel or getResultSet
			// get jdbcStatmentMethodBegin. Close is the only remaining case and gets
			// jdbcCloseMethodBegin.
			String mName = this.isExecuteBatch ? "jdbcExecuteBatchMethodBegin"
					: (this.isStatementCall ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin");
			this.mv.visitVarInsn(Opcodes.ALOAD, 0);
			this.mv.visitLdcInsn(this.ownerName);
			this.mv.visitLdcInsn(this.methodName);
			this.mv.visitLdcInsn(this.methodDesc);
			this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", mName,
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Thrown exits are left to the catch-all handler from visitMaxs, which covers the method's
		// own ATHROW too. Handling them here would trace them twice.
		if (opcode != Opcodes.ATHROW) {
			this.emitTraceEnd(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		try {
			// catch-all handler over the whole body: trace the exception, then rethrow it
			final Label endFinally = new Label();
			// The null type catches any Throwable. The range ends at the handler label, which sits
			// after all original code, so the whole body after the begin hook is covered.
			this.mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			this.mv.visitLabel(endFinally);
			this.emitTraceEnd(Opcodes.ATHROW);
			this.mv.visitInsn(Opcodes.ATHROW);

			// Raises the reported stack limit by 4 to make room for the arguments the injected
			// calls push.
			this.mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (final AdviceAbortException e) {
		}
	}

	private final void emitTraceEnd(final int opcode) {
		if (this.isPreparedExecute || this.isStatementCall || this.isClose || this.isSqlExecute || this.isExecuteBatch) {
            // Every mode records the exception first. DUP leaves one copy of the Throwable for the
            // rethrow and passes the other to recordSQLException.
            if (opcode == Opcodes.ATHROW) {
                this.mv.visitInsn(Opcodes.DUP);
                this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
                this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // Exception-path trace for a prepared execute: the stack starts with the Throwable.
            // After DUP and four pushes, the record call consumes five values and leaves the
            // Throwable. A second DUP plus five pushes feeds the Object-first end overload, again
            // leaving one Throwable for the ATHROW that follows.
            if (this.isPreparedExecute) {
                if (opcode == Opcodes.ATHROW) {
                    this.mv.visitInsn(Opcodes.DUP);
                    this.mv.visitLdcInsn(this.ownerName);
                    this.mv.visitLdcInsn(this.methodName);
                    this.mv.visitLdcInsn(this.methodDesc);
                    this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
                    this.mv.visitLdcInsn(opcode);
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                } else {
                    this.mv.visitLdcInsn(this.ownerName);
                    this.mv.visitLdcInsn(this.methodName);
                    this.mv.visitLdcInsn(this.methodDesc);
                    this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
                    this.mv.visitLdcInsn(opcode);
                    this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd",
                            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                }
            } else if (this.isSqlExecute) {
                if (opcode == Opcodes.ATHROW) {
					this.mv.visitInsn(Opcodes.DUP);
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitLdcInsn(opcode);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
                } else {
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitLdcInsn(opcode);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				}
			} else {
                // Close and the statement calls share methodEnd, while executeBatch has its own
                // end hook. Neither receives the Throwable, which has already gone to
                // recordSQLException.
                String mName = this.isExecuteBatch ? "jdbcExecuteBatchMethodEnd" : "methodEnd";
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
				this.mv.visitLdcInsn(opcode);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", mName,
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			}
		}
	}
}
