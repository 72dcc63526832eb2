/*
 * Recognises four web service entry methods by exact name and descriptor: a no-argument invoke, a
 * call taking a SOAP message, an invoke with the CXF binding-operation signature, and a
 * handleMessage taking a CXF message. Each case has its own begin call to RootTracer, which may
 * receive the receiver or selected arguments, and its boolean result is kept in a new local. All
 * four share one exit path driven by matchedEntry: recordPOJOException on a thrown exception, then
 * methodEnd. Unmatched methods still get the catch-all handler from visitMaxs but no tracer calls.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps Axis, SOAP and Apache CXF web service entry methods with begin and
 * end calls to RootTracer.
 */
public class WebServiceMethodAdapter extends AdviceAdapter {

	private String methodName;
	private String owner;
	private String descriptor;
	private final static String soapCallDesc = "(Ljavax/xml/soap/SOAPMessage;Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
	private final static String voidDesc = "()V";
	private final static String cxfInvokeDesc = "(Lorg/apache/cxf/service/model/BindingOperationInfo;[Ljava/lang/Object;Ljava/util/Map;Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;";
	private final static String handleDesc = "(Lorg/apache/cxf/message/Message;)V";

	private boolean axisInvokeEntry = false;
	private boolean soapCallEntry = false;
	private boolean cxfInvokeEntry = false;
	private boolean handleEntry = false;
	/**
	 * Set alongside any of the four flags, because emitExit only needs to know that some begin
	 * call was emitted.
	 */
	private boolean matchedEntry = false;
	private int resultLocal = newLocal(Type.BOOLEAN_TYPE); // retval
	Label startLabel = new Label();

	public WebServiceMethodAdapter(int access, MethodVisitor mv, String name,
			String desc, String className, int agentConfig) {
		super(Opcodes.ASM8, mv, access, name, desc);
		owner = className;
		this.methodName = name;
		descriptor = desc;

		// The two invoke cases differ only in descriptor, and the two descriptors differ, so at
		// most one branch can match.
		if (methodName.equals("invoke") && descriptor.equals(voidDesc)) {
			axisInvokeEntry = true;
			matchedEntry = true;
		} else if (methodName.equals("call")
				&& descriptor.equals(soapCallDesc)) {
			soapCallEntry = true;
			matchedEntry = true;
		}else if (methodName.equals("invoke")
				&& descriptor.equals(cxfInvokeDesc)) {
			cxfInvokeEntry = true;
			matchedEntry = true;
					
		}else if (methodName.equals("handleMessage")
				&& descriptor.equals(handleDesc)) {
			handleEntry = true;
			matchedEntry = true;
		}

		Log.logger.info(
				" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ",
				className, name, desc);
	}

	@Override
	public void visitCode() {
		try {
			super.visitCode();
			mv.visitLabel(startLabel);

		} catch (WebServiceAbortException e) {
			return;
		}
	}

	@Override
	protected void onMethodEnter() {

		if (soapCallEntry) {

			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
															// result variable
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"soapWebServiceMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);

			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

		} else if (axisInvokeEntry) {
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
															// result variable
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"axisWebServiceMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
		}else if(cxfInvokeEntry){
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
			// result variable
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(owner);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(descriptor);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
							"com/eg/agent/trace/RootTracer",
							"apacheCxfExitWebServiceMethodBegin",
							"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
							false);		
				mv.visitVarInsn(Opcodes.ISTORE, resultLocal);
				
			
		}else if(handleEntry){
			mv.visitInsn(Opcodes.ICONST_0); // push false onto the stack
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal); // store false in the
			// result variable
			mv.visitLdcInsn(owner);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(descriptor);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"apacheCxfEntryWebServiceMethodBegin",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
						false);
			mv.visitVarInsn(Opcodes.ISTORE, resultLocal);

		}
			
	}

	@Override
	protected void onMethodExit(int opCode) {

		// athrow is left to the handler, so a thrown exception reaches methodEnd once.
		if (opCode != Opcodes.ATHROW) {
			emitExit(opCode);
		}

	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		try {
			Label endCatch = new Label();
			// With a null catch type, any Throwable from the body lands here with only that
			// throwable on the stack.
			mv.visitTryCatchBlock(startLabel, endCatch, endCatch, null);
			mv.visitLabel(endCatch);

			// This code is executed on an throw opCode.
			// Like finally.
			emitExit(Opcodes.ATHROW);

			// Throw the throwable
			mv.visitInsn(Opcodes.ATHROW);
			// Raises the stack limit by four for the pushed tracer arguments.
			mv.visitMaxs(maxStack + 4, maxLocals);
		} catch (WebServiceAbortException e) {
			return;
		}
	}

	private final void emitExit(int opCode) {

		if (matchedEntry) {
			if (opCode == Opcodes.ATHROW) {
				// DUP keeps the throwable for the rethrow after recordPOJOException consumes its
				// copy.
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
			// The int opcode tells methodEnd how the method left, for example ARETURN (176) from
			// call, which returns a SOAPMessage, or ATHROW (191) from the handler.
			mv.visitLdcInsn(opCode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "methodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);

		}

	}
}
