/*
 * Chooses one of four tracing modes for each method from its owner, name and descriptor, then
 * emits matching begin and end calls to RootTracer. For owners other than java/lang/Thread every
 * method is traced: a no-argument run or start gets the thread-specific calls, and any other
 * method gets the pojo calls. For java/lang/Thread only run(), start() and join(long) are traced,
 * and its other methods get the catch-all handler but no calls. The begin call's boolean is kept
 * in a new local and passed to the end call on each return and, through the handler from
 * visitMaxs, on each thrown exception.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps Thread run/start/join methods, and methods of other classes, with
 * begin and end calls to RootTracer.
 */
public class ThreadMethodAdapter extends AdviceAdapter {

	private String methodName;
	private String owner;
	private String descriptor;
	private boolean runEntry;
	private boolean startEntry;
	private boolean pojoEntry;
	private boolean joinEntry;
	/**
	 * run and start share the descriptor of a method with no parameters and no result.
	 */
	private final static String runDesc = "()V";
	private final static String startDesc = "()V";
	/**
	 * Only the join overload that takes a long timeout matches.
	 */
	private final static String joinDesc = "(J)V";
	

	private int resultLocal = newLocal(Type.BOOLEAN_TYPE); // retval
	Label startLabel = new Label();

	public ThreadMethodAdapter(int access, MethodVisitor mv, String name,
			String desc, String className, int agentConfig) {
		super(Opcodes.ASM8, mv, access, name, desc);
		owner = className;	
		methodName = name;
		descriptor = desc;
		boolean instrumented = false;
		runEntry = false;
		startEntry=false;
		joinEntry=false;
		// For a non-Thread owner both runEntry and pojoEntry can end up true; the if-else chains
		// in onMethodEnter and emitExit test runEntry and startEntry first, so the thread-specific
		// calls take precedence.
		if(methodName.equals("run") && descriptor.equals(runDesc)){
			runEntry = true;
			instrumented = true;
		}else if (methodName.equals("start") && descriptor.equals(startDesc)){
			startEntry =true;
			instrumented = true;
		}
	
		
		if (owner.equals("java/lang/Thread")) {
			pojoEntry = false;
			if (methodName.equals("join") && descriptor.equals(joinDesc)) {
				joinEntry = true;
				instrumented = true;
			}
		}else {
			pojoEntry = true;
		}
	
		// Logs only methods that will get tracer calls: matched Thread methods, or any method of
		// another owner.
		if(pojoEntry==false && instrumented==true){
			Log.logger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", className,name,desc,this.owner.getClass().getClassLoader());
		}
		if(pojoEntry==true){
			Log.logger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", className,name,desc,this.owner.getClass().getClassLoader());
		}
	}
	@Override
	public void visitCode(){
		try{
			super.visitCode();
			// Marked after super.visitCode has emitted the begin call for ordinary methods, so the
			// begin call lies outside the catch range.
			mv.visitLabel(startLabel);
			
		}catch(ThreadAbortException e){
			return;
		}
	}

	@Override
	protected void onMethodEnter() {
		try {	
			if(runEntry){
				
				mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the result variable
				// run and start pass the receiver in slot 0 along with the three strings; join and
				// pojo methods pass only strings.
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", // Implementation class
						"threadRunMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
				 
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // retval
				

			}else if (startEntry){
				mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the result variable
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", // Implementation class
						"threadStartMethodBegin",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
				 
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // retval
				
			}else if(joinEntry){
				mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the result variable
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", // Implementation class
						"threadJoinMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);	
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			}else if(pojoEntry){
				mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the result variable
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", // Implementation class
						"pojoMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
				 
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
			}
			
		}catch(ThreadAbortException e){
			return;
		}
		
	}


	@Override
	protected void onMethodExit(int opCode) {

		// Thrown exceptions are handled once, by the handler from visitMaxs.
		if (opCode != Opcodes.ATHROW ) {
			emitExit(opCode);
		}
		
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try{
			Label endCatch = new Label();
			// A null catch type makes this handler catch any Throwable raised between startLabel
			// and endCatch.
			mv.visitTryCatchBlock(startLabel, endCatch, endCatch, null);
			mv.visitLabel(endCatch);
			
			// This code is executed on an throw opCode.
			// Like finally.
			emitExit(Opcodes.ATHROW);
			
			// Throw the throwable
			mv.visitInsn(Opcodes.ATHROW);
			// Reports the original stack limit plus four for the injected arguments.
			mv.visitMaxs(maxStack + 4, maxLocals);
		}catch(ThreadAbortException e){
			return;
		}
	}

	private final void emitExit(int opCode) {
	 if(runEntry){
		 if (opCode == Opcodes.ATHROW) {
			 // Only run reports its exception through recordEntryPointException; start, join and
			 // pojo methods use recordPOJOException.
			 mv.visitInsn(Opcodes.DUP); // duplicate throwable
			 mv.visitLdcInsn(owner);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(descriptor);
			 mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", // Implementation class
							"recordEntryPointException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
							false);
					
			}

		 	// The receiver is pushed again so threadRunMethodEnd gets the same object that
		 	// threadRunMethodBegin received.
		 	mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);	
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitLdcInsn(opCode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"threadRunMethodEnd", 
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false); 
	 }else if(startEntry){
		 if (opCode == Opcodes.ATHROW) {
			 mv.visitInsn(Opcodes.DUP); // duplicate throwable
			 mv.visitLdcInsn(owner);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(descriptor);
			 mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer", // Implementation class
							"recordPOJOException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
							false);
					
			}

			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);	
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitLdcInsn(opCode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"methodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);	 

	 }else if(joinEntry){
		 if (opCode == Opcodes.ATHROW) {
			 mv.visitInsn(Opcodes.DUP); // duplicate throwable
			 mv.visitLdcInsn(owner);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(descriptor);
			 mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"recordPOJOException",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
							false);
					}
			
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			mv.visitLdcInsn(opCode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", 
						"threadJoinMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
		 		 	 
	 }else if(pojoEntry){
		 if (opCode == Opcodes.ATHROW) {
			 mv.visitInsn(Opcodes.DUP); // duplicate throwable
			 mv.visitLdcInsn(owner);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(descriptor);
			 mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC,
								"com/eg/agent/trace/RootTracer",
								"recordPOJOException",
								"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
								false);
						}
				
			// The injected calls consume everything they push, so in a method that returns a
			// value, the value the method left on the stack stays in place for the return
			// instruction.
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitVarInsn(Opcodes.ILOAD, resultLocal);
			// For example, a pojo method that ends in IRETURN passes 172 here, and one that ends
			// in ARETURN passes 176.
			mv.visitLdcInsn(opCode);
				
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"pojoMethodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);	    
	 }		
	}
}
