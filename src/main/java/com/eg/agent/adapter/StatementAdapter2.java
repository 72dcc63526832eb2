/*
 * Brackets calls of plain JDBC statement methods with RootTracer begin and end hooks, following
 * the same pattern as the prepared-statement adapter but without its no-argument execute mode. The
 * constructor sets one of four modes from name and exact descriptor: close; cancel or
 * getResultSet; executeBatch; or a SQL execute whose first argument is the SQL String.
 * onMethodEnter saves the begin hook's boolean in a new local. emitTraceEnd is called from
 * onMethodExit on returns and from the catch-all handler added in visitMaxs. It reads that boolean
 * back in the end hook and, on exceptions, records the exception before the rethrow.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class StatementAdapter2 extends AdviceAdapter {

	private String methodName;
	private String ownerName;
	private String methodDesc;
	private int tracerLocal = 0;
	/**
	 * At most one flag is set. No-argument forms such as execute with "()Z" or executeQuery with
	 * "()Ljava/sql/ResultSet;" set none, so they get only the rethrowing handler.
	 */
	private boolean isStatementCall = false;
	private boolean isSqlExecute = false;
	private boolean isClose = false;
	private boolean isExecuteBatch = false;
	private static final String VOID_DESC = "()V";
	private static final String RESULT_SET_DESC = "()Ljava/sql/ResultSet;";
	private static final String INT_ARRAY_DESC = "()[I";
	private static final String STRING_BOOLEAN_DESC = "(Ljava/lang/String;)Z";
	private static final String STRING_INT_BOOLEAN_DESC = "(Ljava/lang/String;I)Z";
	private static final String STRING_INT_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[I)Z";
	private static final String STRING_STRING_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";
	private static final String STRING_INT_DESC = "(Ljava/lang/String;)I";
	private static final String STRING_INT_INT_DESC = "(Ljava/lang/String;I)I";
	private static final String STRING_INT_ARRAY_INT_DESC = "(Ljava/lang/String;[I)I";
	private static final String STRING_STRING_ARRAY_INT_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";
	private static final String STRING_RESULT_SET_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String STRING_VOID_DESC = "(Ljava/lang/String;)V";

	Label startLabel = new Label();

	public StatementAdapter2(int access,
			MethodVisitor methodVisitorObj, String method, String desc,
			String oname, int agentConfig) {
		super(Opcodes.ASM8, methodVisitorObj, access, method, desc);
		this.tracerLocal = this.newLocal(Type.BOOLEAN_TYPE);
		this.ownerName = oname;
		this.methodName = method;
		this.methodDesc = desc;
		this.isStatementCall = false;
		this.isSqlExecute = false;
		this.isExecuteBatch = false;
		// Example: addBatch with "(Ljava/lang/String;)V" reaches the last branch and sets
		// isSqlExecute. addBatch with "()V" reaches the same branch but matches nothing.
		if (method.equals("close") && desc.equals(VOID_DESC)) {
			this.isClose = true;
		} else if (method.equals("cancel") && desc.equals(VOID_DESC)) {
			this.isStatementCall = true;
		} else if (method.equals("getResultSet") && desc.equals(RESULT_SET_DESC)) {
			this.isStatementCall = true;
		} else if (method.equals("executeBatch") && desc.equals(INT_ARRAY_DESC)) {
			this.isExecuteBatch = true;
		} else if (method.equals("execute")) {
			if (desc.equals(STRING_BOOLEAN_DESC)) {
				this.isSqlExecute = true;
			} else if (desc.equals(STRING_INT_BOOLEAN_DESC)) {
				this.isSqlExecute = true;
			} else if (desc.equals(STRING_INT_ARRAY_BOOLEAN_DESC)) {
				this.isSqlExecute = true;
			} else if (desc.equals(STRING_STRING_ARRAY_BOOLEAN_DESC)) {
				this.isSqlExecute = true;
			}
		} else if (method.equals("executeUpdate")) {
			if (desc.equals(STRING_INT_DESC) || desc.equals(STRING_INT_INT_DESC)
					|| desc.equals(STRING_INT_ARRAY_INT_DESC)
					|| desc.equals(STRING_STRING_ARRAY_INT_DESC)) {
				this.isSqlExecute = true;
			}
		} else if (method.equals("executeQuery")) {
			if (desc.equals(STRING_RESULT_SET_DESC)) {
				this.isSqlExecute = true;
			}
		} else if (method.equals("addBatch")) {
			if (desc.equals(STRING_VOID_DESC)) {
				this.isSqlExecute = true;
			}
		}
		Log.logger.info(" [SQL-Statment MethodAdviceAdapter]  : {} \t : {} \t : {} ", this.ownerName,
				this.methodName, this.methodDesc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			// onMethodEnter has already run inside super.visitCode, so this label falls after the
			// begin hook, and the handler's range starts at the original body.
			this.mv.visitLabel(this.startLabel);
		} catch (final StatementAdviceException e) {
		}
	}

	@Override
	protected void onMethodEnter() {
		try {

			if (isSqlExecute) {
				this.mv.visitInsn(Opcodes.ICONST_0);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
				this.mv.visitVarInsn(Opcodes.ALOAD, 0);
				// Slot 1 is the SQL String argument, which every descriptor setting isSqlExecute
				// has first; it becomes the hook's second parameter.
				this.mv.visitVarInsn(Opcodes.ALOAD, 1);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			} else if (isStatementCall || isClose || isExecuteBatch) {
				this.mv.visitInsn(Opcodes.ICONST_0);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);

				// Example: executeBatch selects jdbcExecuteBatchMethodBegin, and cancel or
				// getResultSet select jdbcStatmentMethodBegin. Only close is left, which selects
				// jdbcCloseMethodBegin.
				String mName = (isExecuteBatch) ? "jdbcExecuteBatchMethodBegin"
						: (isStatementCall ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin");
				this.mv.visitVarInsn(Opcodes.ALOAD, 0);
				this.mv.visitLdcInsn(this.ownerName);
				this.mv.visitLdcInsn(this.methodName);
				this.mv.visitLdcInsn(this.methodDesc);
				this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", mName,
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				this.mv.visitVarInsn(Opcodes.ISTORE, this.tracerLocal);
			}
		} catch (final StatementAdviceException e) {
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Thrown exits are handled by the catch-all handler from visitMaxs, which also covers the
		// method's own ATHROW. Handling them here too would trace them twice.
		if (opcode != Opcodes.ATHROW) {
			this.emitTraceEnd(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		try {
			// catch-all handler over the whole body: trace the exception, then rethrow it
			final Label endFinally = new Label();
			// With a null type the handler catches any Throwable, from startLabel up to its own
			// label placed after the original code.
			this.mv.visitTryCatchBlock(this.startLabel, endFinally, endFinally, null);
			this.mv.visitLabel(endFinally);
			this.emitTraceEnd(Opcodes.ATHROW);
			this.mv.visitInsn(Opcodes.ATHROW);

			this.mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (final StatementAdviceException e) {
		}
	}

	private final void emitTraceEnd(final int opcode) {
		try {
			if (isSqlExecute || isStatementCall || isClose || isExecuteBatch) {
				// DUP keeps a copy of the Throwable for the rethrow while recordSQLException
				// consumes the other.
				if (opcode == Opcodes.ATHROW) {
					this.mv.visitInsn(Opcodes.DUP);
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", "recordSQLException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
				}

				if (isSqlExecute) {
					// Here the Throwable is still on the stack after the record call. A second DUP
					// gives the Object-first overload its copy, and one Throwable remains for the
					// ATHROW emitted in visitMaxs.
					if (opcode == Opcodes.ATHROW) {
						this.mv.visitInsn(Opcodes.DUP);
						this.mv.visitLdcInsn(this.ownerName);
						this.mv.visitLdcInsn(this.methodName);
						this.mv.visitLdcInsn(this.methodDesc);
						this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
						this.mv.visitLdcInsn(opcode);
						this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					} else {
						this.mv.visitLdcInsn(this.ownerName);
						this.mv.visitLdcInsn(this.methodName);
						this.mv.visitLdcInsn(this.methodDesc);
						this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
						this.mv.visitLdcInsn(opcode);
						this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					}
				} else {
					// Close and the statement calls end in methodEnd, and executeBatch ends in its
					// own hook. Neither gets the Throwable.
					String mName = (isExecuteBatch) ? "jdbcExecuteBatchMethodEnd"
							: "methodEnd";
					this.mv.visitLdcInsn(this.ownerName);
					this.mv.visitLdcInsn(this.methodName);
					this.mv.visitLdcInsn(this.methodDesc);
					this.mv.visitVarInsn(Opcodes.ILOAD, this.tracerLocal);
					this.mv.visitLdcInsn(opcode);
					this.mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", mName,
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				}
			}
		} catch (final StatementAdviceException e) {
		}
	}
}
