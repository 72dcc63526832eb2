/*
 * Injects JDBC connection tracing into one method through ASM's AdviceAdapter: the constructor
 * classifies the method by name and exact descriptor as commit, close or rollback, or as a prepare
 * call, and the hooks emit bytecode only for those kinds. On entry the generated code calls a
 * RootTracer begin method and keeps its boolean result in a new local. Each normal return of a
 * classified method then calls an end method with that flag and the return opcode. visitCode and
 * visitMaxs together wrap the whole original body in a catch-all handler that reports the
 * throwable and rethrows it.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ConnectionAdapter extends AdviceAdapter {   
    /**
     * Owner, name and descriptor are pushed as string constants into every tracer call the hooks
     * emit.
     */
    private String methodName;
    private String ownerName;
    private String methodDesc;
    /**
     * The constructor sets at most one kind flag; commit, close and rollback share one tracer
     * path, and the three prepare flags share another.
     */
    private boolean isCommit,isClose, isRollback;
        
    private boolean isPrepareCall = false;
    private boolean isPrepareStatement = false;
    private boolean isClientPrepare = false;
    
    //label
    Label startLabel=new Label();
    
    
    private static final String NO_ARG_VOID = "()V";
	private static final String SAVEPOINT_VOID_DESC = "(Ljava/sql/Savepoint;)V";
	private static final String STRING_PREPARED_STMT_DESC = "(Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String STRING_INT_PREPARED_STMT_DESC = "(Ljava/lang/String;I)Ljava/sql/PreparedStatement;";
	private static final String STRING_INT_INT_PREPARED_STMT_DESC = "(Ljava/lang/String;II)Ljava/sql/PreparedStatement;";
	private static final String STRING_INT_INT_INT_PREPARED_STMT_DESC = "(Ljava/lang/String;III)Ljava/sql/PreparedStatement;";
	private static final String STRING_INT_ARRAY_PREPARED_STMT_DESC = "(Ljava/lang/String;[I)Ljava/sql/PreparedStatement;";
	private static final String STRING_STRING_ARRAY_PREPARED_STMT_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Ljava/sql/PreparedStatement;";
	private static final String STRING_CALLABLE_STMT_DESC = "(Ljava/lang/String;)Ljava/sql/CallableStatement;";
	private static final String STRING_INT_INT_CALLABLE_STMT_DESC = "(Ljava/lang/String;II)Ljava/sql/CallableStatement;";
	private static final String STRING_INT_INT_INT_CALLABLE_STMT_DESC = "(Ljava/lang/String;III)Ljava/sql/CallableStatement;";
	private static final String STRING_INT_INT_BOOLEAN_PREPARED_STMT_DESC = "(Ljava/lang/String;IIZ)Ljava/sql/PreparedStatement;";
	
	/**
	 * Slot for the flag returned by the begin call; newLocal, inherited from ASM's
	 * LocalVariablesSorter, allocates it past the arguments while the adapter is built, so entry
	 * code, return advice and the handler all read the same slot.
	 */
	private int flagLocal = newLocal(Type.BOOLEAN_TYPE);
    
    public ConnectionAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int agentConfig) {
        super(Opcodes.ASM8,mv,access,name,desc);
        this.ownerName = owner;
        this.methodName = name;
        this.methodDesc = desc;
        isClose = false;
        isCommit = false;
        isRollback = false;
       
        // Classification needs an exact descriptor match, so an unlisted overload, such as
        // prepareStatement with (String, int, int, boolean), gets no tracing even though
        // clientPrepareStatement accepts that shape.
        if(methodName.equals("commit") && methodDesc.equals(NO_ARG_VOID)) {
        	isCommit=true;
        } else if(methodName.equals("close") && methodDesc.equals(NO_ARG_VOID)) {
        	isClose=true;
        } else  if(name.equals("rollback")) {
        	if(methodDesc.equals(NO_ARG_VOID) || methodDesc.equals(SAVEPOINT_VOID_DESC)) {
        		isRollback = true;
        	}
        } else if(name.equals("prepareCall")) {
        	if(desc.equals(STRING_CALLABLE_STMT_DESC) || desc.equals(STRING_INT_INT_CALLABLE_STMT_DESC) || desc.equals(STRING_INT_INT_INT_CALLABLE_STMT_DESC)) {
        		isPrepareCall = true;
        	}
        } else if(name.equals("prepareStatement")) {
        	if(desc.equals(STRING_PREPARED_STMT_DESC) || desc.equals(STRING_INT_PREPARED_STMT_DESC) || desc.equals(STRING_INT_INT_PREPARED_STMT_DESC )|| desc.equals(STRING_INT_INT_INT_PREPARED_STMT_DESC )
        			|| desc.equals(STRING_INT_ARRAY_PREPARED_STMT_DESC ) || desc.equals(STRING_STRING_ARRAY_PREPARED_STMT_DESC)) {
        		isPrepareStatement = true;
        	}
        } else if(name.equals("clientPrepareStatement")) {
        	if(desc.equals(STRING_PREPARED_STMT_DESC) || desc.equals(STRING_INT_PREPARED_STMT_DESC) || desc.equals(STRING_INT_INT_PREPARED_STMT_DESC) || desc.equals(STRING_INT_INT_BOOLEAN_PREPARED_STMT_DESC)
       			 || desc.equals(STRING_INT_ARRAY_PREPARED_STMT_DESC) || desc.equals(STRING_STRING_ARRAY_PREPARED_STMT_DESC) || desc.equals(STRING_INT_INT_INT_PREPARED_STMT_DESC)) {
        		isClientPrepare = true;
        	}
        }  else if(name.equals("serverPrepareStatement")) {
        	if(desc.equals(STRING_PREPARED_STMT_DESC) || desc.equals(STRING_INT_PREPARED_STMT_DESC) || desc.equals(STRING_INT_INT_PREPARED_STMT_DESC) 
        			|| desc.equals(STRING_INT_INT_INT_PREPARED_STMT_DESC) || desc.equals(STRING_INT_ARRAY_PREPARED_STMT_DESC) || desc.equals(STRING_STRING_ARRAY_PREPARED_STMT_DESC)) {
        		isClientPrepare = true;
        	}
        }
        
        // Logged for every adapter built, whether or not any kind flag was set.
        Log.logger.info(" [SQL-Connection MethodAdviceAdapter] : {} \t : {} \t : {} ",owner,name,desc);
    }
	
	/**
	 * For a non-constructor method AdviceAdapter.visitCode runs onMethodEnter, so startLabel lands
	 * after the entry advice and the handler range added in visitMaxs begins at the original body,
	 * leaving the begin call outside it.
	 */
	@Override
    public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);			
		} catch (AdapterSkipException as) {
		}
	}
	
    @Override
    protected void onMethodEnter()
    {
    	try {
			if (isCommit || isClose || isRollback) {
				// Writing false first gives the flag slot a value before the tracer call runs.
				mv.visitInsn(ICONST_0); // false
				mv.visitVarInsn(ISTORE, flagLocal);
				// store the flag in the local variable
				mv.visitVarInsn(ALOAD, 0); // this
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jdbcCommitCloseRollbackMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				// The begin call's boolean replaces the false written above and is passed as the
				// flag argument to every end-side call.
				mv.visitVarInsn(ISTORE, flagLocal);
			} else if(isPrepareCall || isPrepareStatement ||isClientPrepare) {
				mv.visitInsn(ICONST_0); // false
				mv.visitVarInsn(ISTORE, flagLocal);
				// Prepare calls use the same four-argument begin signature as commit, close and
				// rollback; only the tracer method differs.
				String preparedStatementTracMethod = "jdbcPrepareCallPreparedStatmentMethodBegin";
				mv.visitVarInsn(ALOAD, 0); // this
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						preparedStatementTracMethod,
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
				mv.visitVarInsn(ISTORE, flagLocal);
			}
		} catch (AdapterSkipException as) {
		}
    }
   
    @Override
    protected void onMethodExit(int opcode) {
    	// Explicit throws in the body are left alone here because they fall inside the catch-all
    	// handler, which reports them once on its own.
    	if(opcode != ATHROW) {
    		emitMethodEnd(opcode);
    	}
    }
      
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
        	// catch-all handler over the whole body: report, then rethrow
        	Label endLabel=new Label();
            // A null type catches every throwable; with endLabel placed after all body code, the
            // range covers the original body and its return advice, and on entry the handler's
            // stack holds only the throwable.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel,null);
            mv.visitLabel(endLabel);
            // The ATHROW path of emitMethodEnd leaves the throwable on the stack, so the rethrow
            // below hands callers the same exception.
            emitMethodEnd(ATHROW);  
            mv.visitInsn(ATHROW);
        	// Forwards the body's limits with extra stack room for the arguments pushed by the
        	// injected calls.
        	mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (AdapterSkipException as) {
		}
    }

    /**
     * Emits the end-side tracer calls for one exit; opcode is the return instruction about to run,
     * or ATHROW from the handler, and is also pushed as an int argument, e.g. 176 for ARETURN from
     * a prepare call or 191 for ATHROW.
     */
    private final void emitMethodEnd(int opcode) {
		try {
			if (isCommit || isClose || isRollback) {
				if (opcode == ATHROW) {
					// recordSQLException consumes the copy, keeping the original throwable on the
					// stack for the rethrow.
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
				// methodEnd takes no object, and commit, close and rollback are all void, so on a
				// normal exit the stack is empty before and after this call.
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitVarInsn(ILOAD, flagLocal);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (isPrepareCall || isPrepareStatement || isClientPrepare) {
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
				// The end call consumes this copy, leaving the statement for the return
				// instruction or the throwable for ATHROW.
				mv.visitInsn(Opcodes.DUP); // duplicate the returned statement, or the exception when thrown
				// Slot 1 is read at exit time; every accepted descriptor starts with String, so in
				// an instance method that slot holds the SQL text.
				mv.visitVarInsn(ALOAD, 1); // the sql string parameter
				mv.visitLdcInsn(ownerName);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(methodDesc);
				mv.visitVarInsn(ILOAD, flagLocal);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"jdbcPrepareCallPreparedStatmentMethodEnd",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
							false);
			}
		} catch (AdapterSkipException as) {
		}
	}
}
