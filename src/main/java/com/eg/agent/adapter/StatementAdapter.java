/*
 * Adds JDBC statement tracing to one method through ASM's AdviceAdapter. The constructor sorts the
 * method by name and exact descriptor into one of five kinds: no-argument execute forms and
 * addBatch, SQL-taking execute forms and addBatch, cancel or getResultSet, close, and
 * executeBatch. Each kind picks a RootTracer begin call whose boolean result is kept in a local,
 * and a matching end call on every normal return. visitCode and visitMaxs wrap the whole body in a
 * catch-all handler that records the throwable, runs the end call and rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class StatementAdapter extends AdviceAdapter {   
    private String methodName;
    private String ownerName;
    private String methodDesc;
    /**
     * The else-if chain in the constructor sets at most one flag; a method matching none gets no
     * begin or end calls, but visitMaxs still adds a handler that only rethrows.
     */
    private boolean isClose = false;
    private boolean isStatementResult = false;
    private boolean isPreparedExecute = false;
    private boolean isExecute = false;
    private boolean isBatch = false;
    
	//flag
	private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
	private static final String NO_ARG_VOID = "()V";
	private static final String NO_ARG_INT_ARRAY_DESC = "()[I";
	private static final String NO_ARG_BOOLEAN_DESC = "()Z";
	private static final String STRING_BOOLEAN_DESC = "(Ljava/lang/String;)Z";
	private static final String STRING_INT_BOOLEAN_DESC = "(Ljava/lang/String;I)Z";
	private static final String STRING_INT_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[I)Z";
	private static final String STRING_STRING_ARRAY_BOOLEAN_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";   
	private static final String NO_ARG_INT_DESC = "()I";
	private static final String STRING_INT_DESC = "(Ljava/lang/String;)I";
	private static final String STRING_INT_INT_DESC = "(Ljava/lang/String;I)I";
	private static final String STRING_INT_ARRAY_INT_DESC = "(Ljava/lang/String;[I)I";
	private static final String STRING_STRING_ARRAY_INT_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";
	private static final String NO_ARG_RESULT_SET_DESC = "()Ljava/sql/ResultSet;";
	private static final String STRING_RESULT_SET_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	private static final String STRING_VOID_DESC = "(Ljava/lang/String;)V";
	
	//label
    Label startLabel=new Label();
    public StatementAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int agentConfig) {
        // The caller's agentConfig argument is not used.
        super(Opcodes.ASM8,mv,access,name,desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        isClose = false;
        isStatementResult = false;
        isPreparedExecute = false;
        isExecute = false;
        isBatch = false;
        // Example: executeQuery with ()Ljava/sql/ResultSet; sets isPreparedExecute,
        // executeQuery(String) sets isExecute, and executeUpdate(String, int) matches
        // STRING_INT_INT_DESC and also sets isExecute.
        if(methodName.equals("close") && methodDesc.equals(NO_ARG_VOID)) {
        	isClose=true;
        } else if(methodName.equals("cancel") && methodDesc.equals(NO_ARG_VOID)) {
        	isStatementResult=true;
        } else if(methodName.equals("getResultSet") && methodDesc.equals(NO_ARG_RESULT_SET_DESC)) {
        	isStatementResult=true;
        } else if(methodName.equals("executeBatch") && methodDesc.equals(NO_ARG_INT_ARRAY_DESC)) {
        	isBatch=true;
        } else if(methodName.equals("execute")) {
        	// The no-argument form carries no SQL, so it is traced without one; the String forms
        	// pass slot 1 to the tracer instead.
        	if(methodDesc.equals(NO_ARG_BOOLEAN_DESC)) {
        		isPreparedExecute=true;
        	} else if(methodDesc.equals(STRING_BOOLEAN_DESC) || methodDesc.equals(STRING_INT_BOOLEAN_DESC) || methodDesc.equals(STRING_INT_ARRAY_BOOLEAN_DESC) || methodDesc.equals(STRING_STRING_ARRAY_BOOLEAN_DESC)) {
        		isExecute=true;
        	}
        } else if(methodName.equals("executeUpdate")) {
        	if(methodDesc.equals(NO_ARG_INT_DESC)) {
        		isPreparedExecute=true;
        	} else if(methodDesc.equals(STRING_INT_DESC) || methodDesc.equals(STRING_INT_INT_DESC) || methodDesc.equals(STRING_INT_ARRAY_INT_DESC) || methodDesc.equals(STRING_STRING_ARRAY_INT_DESC)) {
        		isExecute=true;
        	}
        } else if(methodName.equals("executeQuery")) {
        	if(methodDesc.equals(NO_ARG_RESULT_SET_DESC)) {
        		isPreparedExecute=true;
        	} else if(methodDesc.equals(STRING_RESULT_SET_DESC)) {
        		isExecute=true;
        	}
        } else if(methodName.equals("addBatch")) {
        	if(methodDesc.equals(NO_ARG_VOID)) {
        		isPreparedExecute=true;
        	} else if(methodDesc.equals(STRING_VOID_DESC)) {
        		isExecute=true;
        	}
        }
        
        // Logged for every adapter built, whether or not any kind flag was set.
        Log.logger.info("[SQL-Callable Statment MethodAdviceAdapter] : {} \t : {} \t : {} ",owner,name,desc);
    }

    
    /**
     * AdviceAdapter.visitCode emits the entry advice first for a non-constructor, so startLabel
     * marks the start of the original body and the begin call falls outside the handler range.
     */
    @Override
    public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);			
		} catch (AdviceSkipException as) {
		}
	}
    
    @Override
    protected void onMethodEnter() {
		if (isPreparedExecute) {
			// Each branch writes false before calling the tracer so the flag slot is defined; the
			// begin call's result then overwrites it.
			mv.visitInsn(ICONST_0);
			// false
			mv.visitVarInsn(ISTORE, flagLocal);
			mv.visitVarInsn(ALOAD, 0); // this
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);			
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodBegin","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(ISTORE, flagLocal);
		} else if (isExecute) {
			mv.visitInsn(ICONST_0);
			// false
			mv.visitVarInsn(ISTORE, flagLocal);
			mv.visitVarInsn(ALOAD, 0); // this
			mv.visitVarInsn(ALOAD, 1); // the sql string parameter
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			// jtdsStatmentMethodBegin also receives the SQL string from slot 1, which every
			// isExecute descriptor supplies since each starts with String.
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(ISTORE, flagLocal);
		}		else if (isStatementResult || isClose || isBatch) {
			mv.visitInsn(ICONST_0);
			// false
			mv.visitVarInsn(ISTORE, flagLocal);
			// store the flag in the local variable
			String beginMethod = (isBatch) ? "jdbcExecuteBatchMethodBegin" : (isStatementResult) ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin";
			mv.visitVarInsn(ALOAD, 0); // this
			mv.visitLdcInsn(ownerName);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(methodDesc);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					beginMethod,
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(ISTORE, flagLocal);
		}
}

   
    @Override
    protected void onMethodExit(int opcode) {
    	// Explicit throws are left to the catch-all handler, which covers them and reports them
    	// once.
    	if(opcode != ATHROW) {
    		emitMethodEnd(opcode);    		
    	}
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
    	try {
	    	// catch-all handler over the whole body: report, then rethrow
	    	Label endLabel=new Label();
	        // A null type catches every throwable; endLabel follows all body code, so the range
	        // spans the body and its return advice, and the handler starts with just the throwable
	        // on the stack.
	        mv.visitTryCatchBlock(startLabel, endLabel, endLabel,null);
	        mv.visitLabel(endLabel);
	        // Every branch of emitMethodEnd leaves the throwable on the stack, so the ATHROW below
	        // rethrows the same object.
	        emitMethodEnd(ATHROW);  
	        mv.visitInsn(ATHROW);
	    	// Forwards the body's limits with extra stack room for the arguments the injected
	    	// calls push.
	    	mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (AdviceSkipException as) {
		}
    }
    
    /**
     * Called once per normal return with that return opcode and once from the handler with ATHROW;
     * the opcode is pushed as the tracer's int argument, for example 172 for IRETURN from
     * executeUpdate().
     */
    private final void emitMethodEnd(int opcode) {
    	
    	try {
			if((isPreparedExecute || isStatementResult || isClose || isExecute || isBatch)) {
				// Every traced kind first reports a throwable through recordSQLException on a
				// duplicate, keeping the original for the kind-specific end call and the rethrow.
				if (opcode == ATHROW) {
					mv.visitInsn(Opcodes.DUP); // duplicate the error
					mv.visitLdcInsn(ownerName);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(methodDesc);
					mv.visitVarInsn(ILOAD, flagLocal);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"recordSQLException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
							false);
				}
				if (isPreparedExecute) {
					// On a throw the Object overload is chosen and gets another duplicate of the
					// exception; a normal exit uses the overload without it, so any returned
					// boolean, int or ResultSet stays untouched on the stack.
					if (opcode == ATHROW) {
						mv.visitInsn(Opcodes.DUP); // duplicate the exception
						mv.visitLdcInsn(ownerName);
						mv.visitLdcInsn(methodName);
						mv.visitLdcInsn(methodDesc);
						mv.visitVarInsn(ILOAD, flagLocal);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					} else {
						mv.visitLdcInsn(ownerName);
						mv.visitLdcInsn(methodName);
						mv.visitLdcInsn(methodDesc);
						mv.visitVarInsn(ILOAD, flagLocal);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodEnd",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					}
				} else if (isExecute) {
					// The SQL-taking forms use the same overload split; the SQL string is not
					// passed again at exit.
					if (opcode == ATHROW) {
						mv.visitInsn(Opcodes.DUP); // duplicate the exception
						mv.visitLdcInsn(ownerName);
						mv.visitLdcInsn(methodName);
						mv.visitLdcInsn(methodDesc);
						mv.visitVarInsn(ILOAD, flagLocal);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					} else {
						mv.visitLdcInsn(ownerName);
						mv.visitLdcInsn(methodName);
						mv.visitLdcInsn(methodDesc);
						mv.visitVarInsn(ILOAD, flagLocal);
						mv.visitLdcInsn(opcode);
						mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
								"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					}
				} else {
					// Close, cancel and getResultSet end in methodEnd and executeBatch in
					// jdbcExecuteBatchMethodEnd; neither receives the throwable or the returned
					// value, which remains on the stack.
					String methodEnd = (isBatch) ? "jdbcExecuteBatchMethodEnd" : "methodEnd";
					mv.visitLdcInsn(ownerName);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(methodDesc);
					mv.visitVarInsn(ILOAD, flagLocal);
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodEnd,"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				}
			}
		} catch (AdviceSkipException as) {
		}
    	
    }
}
