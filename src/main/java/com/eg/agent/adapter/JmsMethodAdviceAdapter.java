/*
 * Instruments JMS client methods, and run() of classes the caller marks as Runnable, by injecting
 * calls into RootTracer through ASM's AdviceAdapter. The constructor matches the method name and
 * descriptor against fixed JMS signatures and sets at most one flag. onMethodEnter and
 * emitMethodEnd branch on that flag to choose the begin and end hooks and to decide which
 * receiver, arguments or return value they get. The begin hook's boolean is kept in a new local
 * and passed to the end hook. Normal returns are reported from onMethodExit; exceptions reach a
 * catch-any handler added in visitMaxs, which reports them and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * this method adviceadapter used for agenting method to connect jms
 */
public class JmsMethodAdviceAdapter extends AdviceAdapter {
    /**
     * Descriptors are compared by string equality with the visited method's descriptor. Some pairs
     * hold the same text, such as RECEIVE_DESC and RECEIVE_NO_WAIT_DESC, VOID_DESC and
     * NO_ARG_VOID_DESC, or MESSAGE_VOID_DESC and SEND_MESSAGE_DESC, so either name matches the
     * same signature.
     */
    private static final String VOID_DESC = "()V";
    private static final String SESSION_BOOL_INT_DESC = "(ZI)Ljavax/jms/Session;";
    private static final String SESSION_INT_DESC = "(I)Ljavax/jms/Session;";
    private static final String SESSION_DESC = "()Ljavax/jms/Session;";
    private static final String CONTEXT_INT_DESC = "(I)Ljavax/jms/JMSContext;";
    private static final String PRODUCER_DEST_DESC = "(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;";
    private static final String CONSUMER_DEST_DESC = "(Ljavax/jms/Destination;)Ljavax/jms/MessageConsumer;";
    private static final String CONSUMER_DEST_SELECTOR_DESC = "(Ljavax/jms/Destination;Ljava/lang/String;)Ljavax/jms/MessageConsumer;";
    private static final String CONSUMER_DEST_SELECTOR_NOLOCAL_DESC = "(Ljavax/jms/Destination;Ljava/lang/String;Z)Ljavax/jms/MessageConsumer;";
    private static final String MESSAGE_VOID_DESC = "(Ljavax/jms/Message;)V";
    private static final String MESSAGE_QOS_DESC = "(Ljavax/jms/Message;IIJ)V";
    private static final String DEST_MESSAGE_DESC = "(Ljavax/jms/Destination;Ljavax/jms/Message;)V";
    private static final String DEST_MESSAGE_QOS_DESC = "(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V";
    private static final String RECEIVE_DESC = "()Ljavax/jms/Message;";
    private static final String MESSAGE_TIMEOUT_DESC = "(J)Ljavax/jms/Message;";
    private static final String RECEIVE_NO_WAIT_DESC = "()Ljavax/jms/Message;";
    private static final String QUEUE_RECEIVER_DESC = "(Ljavax/jms/Queue;)Ljavax/jms/QueueReceiver;";
    private static final String QUEUE_RECEIVER_SELECTOR_DESC = "(Ljavax/jms/Queue;Ljava/lang/String;)Ljavax/jms/QueueReceiver;";
    private static final String QUEUE_SENDER_DESC = "(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;";
    private static final String SEND_MESSAGE_DESC = "(Ljavax/jms/Message;)V";
    private static final String SEND_MESSAGE_QOS_DESC = "(Ljavax/jms/Message;IIJ)V";
    private static final String QUEUE_MESSAGE_DESC = "(Ljavax/jms/Queue;Ljavax/jms/Message;)V";
    private static final String QUEUE_MESSAGE_QOS_DESC = "(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V";
    private static final String QUEUE_SESSION_DESC = "(ZI)Ljavax/jms/QueueSession;";
    private static final String TOPIC_SESSION_DESC = "(ZI)Ljavax/jms/TopicSession;";
    private static final String TOPIC_PUBLISHER_DESC = "(Ljavax/jms/Topic;)Ljavax/jms/TopicPublisher;";
    private static final String TOPIC_SUBSCRIBER_DESC = "(Ljavax/jms/Topic;)Ljavax/jms/TopicSubscriber;";
    private static final String TOPIC_SUBSCRIBER_NOLOCAL_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
    private static final String DURABLE_SUBSCRIBER_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;)Ljavax/jms/TopicSubscriber;";
    private static final String DURABLE_SUBSCRIBER_FULL_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
    private static final String NO_ARG_VOID_DESC = "()V";

    // store agented classname and matche method info to generate monitor log
    private String methodName;
    private String className;
    private String methodDesc;
    // store which JMS method pattern matched
    private boolean isProducerSend;
    private boolean isConsumerReceive;
    private boolean isSessionCreate;
    private boolean isClose;
    private boolean isCreateConsumer;
    private boolean isCreateProducer;
    private boolean isCreateReceiver;
    private boolean isCreateSender;
    /**
     * Kept apart from isProducerSend because the destination-first send forms hand an extra
     * argument slot to a different begin hook.
     */
    private boolean isProducerSendDest;
    private boolean isCreateSubscriber;
    private boolean isCreateDurableSubscriber;
    private boolean isCreatePublisher;
    /**
     * Set only for run()V when the constructor's isRunnable argument is true; otherwise it keeps
     * the default false.
     */
    private boolean isThreadRun;
    // store access result
    private int resultLocal;
    Label startLabel;

    /**
     * The owner class arrives after name and descriptor here. Classification happens once in this
     * constructor, and the flags it sets drive all later emission, so a method that matches no
     * signature gets no begin or end hooks, only the rethrowing handler.
     */
    public JmsMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, boolean isRunnable, int agentConfig) {
        super(Opcodes.ASM8, mv, access, name, desc);
        // Close never writes this local, and neither does a method that matches no signature.
        this.resultLocal = newLocal(Type.BOOLEAN_TYPE);
        this.startLabel = new Label();
        this.className = owner;
        this.methodName = name;
        this.methodDesc = desc;
        this.isSessionCreate = false;
        this.isCreateProducer = false;
        this.isProducerSend = false;
        this.isProducerSendDest = false;
        this.isCreateConsumer = false;
        this.isConsumerReceive = false;
        this.isCreateSender = false;
        this.isCreateReceiver = false;
        this.isCreateSubscriber = false;
        this.isCreateDurableSubscriber = false;
        this.isCreatePublisher = false;
        this.isClose = false;
        // Either name matches with the no-argument or the (J) timeout descriptor; for example,
        // receive with (J)Ljavax/jms/Message; sets isConsumerReceive.
        if (name.equals("receive") || name.equals("receiveNoWait")) {
            if (desc.equals(RECEIVE_DESC) || desc.equals(MESSAGE_TIMEOUT_DESC) || desc.equals(
                    RECEIVE_NO_WAIT_DESC)) {
                // MessageConsumer.receive
                this.isConsumerReceive = true;
            }
        } else if (!name.equals("createSession") && !name.equals("createContext")) {
            // Reached for every name other than receive, receiveNoWait, createSession and
            // createContext. Each name tests only its own descriptors, so at most one flag is set.
            if (name.equals("createQueueSession")) {
                if (desc.equals(QUEUE_SESSION_DESC)) {
                    this.isSessionCreate = true;
                }
            } else if (name.equals("createTopicSession")) {
                if (desc.equals(TOPIC_SESSION_DESC)) {
                    this.isSessionCreate = true;
                }
            } else if (name.equals("createProducer")) {
                if (desc.equals(PRODUCER_DEST_DESC)) {
                    this.isCreateProducer = true;
                }
            } else if (name.equals("send")) {
                // Message-first forms set isProducerSend, and destination- or queue-first forms
                // set isProducerSendDest. Any other send descriptor sets neither. For example,
                // (Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V passes this negative test and then
                // matches QUEUE_MESSAGE_QOS_DESC.
                if (!desc.equals(SEND_MESSAGE_DESC) && (!desc.equals(SEND_MESSAGE_QOS_DESC) && !desc.equals(
                        MESSAGE_VOID_DESC) && !desc.equals(MESSAGE_QOS_DESC))) {
                    if (desc.equals(DEST_MESSAGE_DESC) || desc.equals(DEST_MESSAGE_QOS_DESC) || desc.equals(
                            QUEUE_MESSAGE_DESC) || desc.equals(QUEUE_MESSAGE_QOS_DESC)) {
                        // send with an explicit Destination or Queue
                        this.isProducerSendDest = true;
                    }
                } else {
                    // send(Message) without an explicit destination
                    this.isProducerSend = true;
                }
            } else if (name.equals("createConsumer")) {
                if (desc.equals(CONSUMER_DEST_DESC) || desc.equals(CONSUMER_DEST_SELECTOR_DESC) || desc.equals(
                        CONSUMER_DEST_SELECTOR_NOLOCAL_DESC)) {
                    // Session.createConsumer
                    this.isCreateConsumer = true;
                }
            } else if (name.equals("close")) {
                // The owner type is not checked, so any close()V handed to this adapter counts.
                if (desc.equals(VOID_DESC)) {
                    // close()
                    this.isClose = true;
                }
            } else if (name.equals("createSender")) {
                if (desc.equals(QUEUE_SENDER_DESC)) {
                    // QueueSession.createSender
                    this.isCreateSender = true;
                }
            } else if (name.equals("createReceiver")) {
                if (desc.equals(QUEUE_RECEIVER_DESC) || desc.equals(QUEUE_RECEIVER_SELECTOR_DESC)) {
                    // QueueSession.createReceiver
                    this.isCreateReceiver = true;
                }
            } else if (name.equals("createSubscriber")) {
                if (desc.equals(TOPIC_SUBSCRIBER_DESC) || desc.equals(TOPIC_SUBSCRIBER_NOLOCAL_DESC)) {
                    // TopicSession.createSubscriber
                    this.isCreateSubscriber = true;
                }
            } else if (name.equals("createDurableSubscriber")) {
                if (desc.equals(DURABLE_SUBSCRIBER_DESC) || desc.equals(DURABLE_SUBSCRIBER_FULL_DESC)) {
                    // TopicSession.createDurableSubscriber
                    this.isCreateDurableSubscriber = true;
                }
            } else if (name.equals("createPublisher") && desc.equals(TOPIC_PUBLISHER_DESC)) {
                this.isCreatePublisher = true;
            }
        } else if (desc.equals(SESSION_BOOL_INT_DESC) || desc.equals(SESSION_INT_DESC) || desc.equals(
                SESSION_DESC) || desc.equals(CONTEXT_INT_DESC)) {
            // Here the name is createSession or createContext, and any of the four descriptors
            // counts under either name; for example, createSession with (ZI)Ljavax/jms/Session; or
            // createContext with (I)Ljavax/jms/JMSContext;.
            this.isSessionCreate = true;
        }
        //if invoke Runnable api
        if (isRunnable && name.equals("run") && desc.equals(NO_ARG_VOID_DESC)) {
            // No JMS branch accepts the name run, so this flag never coexists with another.
            this.isThreadRun = true;
        }
        Log.logger.info(" [JMS MethodAdviceAdapter] : {} \t {} \t {}",className,name,methodDesc);

    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // For a non-constructor, super.visitCode has already emitted onMethodEnter's code, so
            // the handler's range starts after the begin hook.
            mv.visitLabel(this.startLabel);
        } catch (JmsAdviceException e) {
            return;
        }
    }

    @Override
    protected void onMethodEnter() {
        try {
            // Every creation branch calls the argument-less jmsMethodBegin. The receiver and
            // arguments are passed only later, to the end hook, together with the created object.
            if (this.isSessionCreate) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsMethodBegin",
                        "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isCreateProducer) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsMethodBegin",
                        "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isProducerSendDest) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                // For send with a Destination or Queue first, slot 1 is that destination and slot
                // 2 the message. The trailing int and long QoS parameters sit in later slots and
                // are not read.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "jms2ProducerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isProducerSend) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                // For the message-first send forms, slot 1 is the message.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.methodDesc);

                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "jmsProducerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isConsumerReceive) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                // Only the consumer is passed, because receive takes no reference argument; its
                // optional timeout is a long.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "jmsConsumerMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isCreateConsumer) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsMethodBegin",
                        "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isCreateSubscriber || this.isCreatePublisher
                    || this.isCreateDurableSubscriber) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsMethodBegin",
                        "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isCreateSender || this.isCreateReceiver) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsMethodBegin",
                        "()Z", false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            } else if (this.isClose) {
                // Close passes only the closed object and stores no result. emitMethodEnd has no
                // close branch, so close gets no end hook.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "jmsCloseMethod",
                        "(Ljava/lang/Object;)V", false);
            } else if (this.isThreadRun) {
                mv.visitInsn(Opcodes.ICONST_0);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.methodDesc);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer",
                        "threadRunMethodBegin",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                        false);
                mv.visitVarInsn(Opcodes.ISTORE, this.resultLocal);
            }
        } catch (JmsAdviceException e) {
            return;
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Throws inside the body are caught by the catch-any handler from visitMaxs, so skipping
        // them here keeps each one from being reported twice.
        if (opcode != Opcodes.ATHROW) {
            emitMethodEnd(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        try {
            Label endLabel = new Label();
            // A null type catches any Throwable, and the handler label is also the range end, so
            // the whole body after the begin hook is covered.
            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
            mv.visitLabel(endLabel);
            // The handler is emitted even when no flag is set; in that case emitMethodEnd adds
            // nothing and the handler only rethrows.
            this.emitMethodEnd(Opcodes.ATHROW);
            mv.visitInsn(Opcodes.ATHROW);
            mv.visitMaxs(maxStack, maxLocals);
        } catch (JmsAdviceException e) {
            return;
        }

    }

    private final void emitMethodEnd(int opcode) {
        try {
            // Covers every JMS flag except isClose. An exception is reported first through
            // recordPOJOException, and then a flag-specific end hook runs.
            if (this.isCreateProducer || this.isProducerSend || this.isProducerSendDest
                    || this.isConsumerReceive || this.isSessionCreate
                    || this.isCreateConsumer || this.isCreateSender
                    || this.isCreateReceiver || this.isCreateSubscriber
                    || this.isCreatePublisher || this.isCreateDurableSubscriber) {
                if (opcode == Opcodes.ATHROW) {
                    // DUP gives recordPOJOException its own copy of the exception and keeps the
                    // original for the rethrow.
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(this.className);
                    mv.visitLdcInsn(this.methodName);
                    mv.visitLdcInsn(this.methodDesc);
                    mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "com/eg/agent/trace/RootTracer",
                            "recordPOJOException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                            false);
                }
                // Send calls report only the method identity through methodEnd. The creation
                // branches also pass the receiver, and all of them except receive pass the
                // returned object.
                if (!this.isProducerSend && !this.isProducerSendDest) {
                    if (this.isSessionCreate) {
                        // DUP copies whatever is on top of the stack: the created session or
                        // context on a normal ARETURN, or the exception when the opcode is ATHROW
                        // (191). The first argument is therefore the value the method is leaving
                        // with. Every matched session descriptor returns a reference, so the copy
                        // is one slot and the original stays for the return.
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer",
                                "jmsConnectionMethodEnd",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    } else if (this.isCreateProducer) {
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        // Slot 1 is the Destination the producer is created for.
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer",
                                "jmsCreateProducerMethodEnd",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    } else if (this.isConsumerReceive) {
                        // There is no DUP here, so the received message is not passed to the hook
                        // and stays on the stack for the return.
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer", "methodEnd",
                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    } else if (this.isCreateConsumer) {
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        // Slot 1 is the Destination given to createConsumer.
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer",
                                "jmsCreateConsumerMethodEnd",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    } else if (this.isCreateSender || this.isCreateReceiver) {
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        // Slot 1 is the Queue argument.
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer",
                                "jmsCreateSenderOrCreateReceiverMethodEnd",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    } else if (this.isCreateSubscriber || this.isCreatePublisher
                            || this.isCreateDurableSubscriber) {
                        mv.visitInsn(Opcodes.DUP);
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        // Slot 1 is the Topic argument.
                        mv.visitVarInsn(Opcodes.ALOAD, 1);
                        mv.visitLdcInsn(this.className);
                        mv.visitLdcInsn(this.methodName);
                        mv.visitLdcInsn(this.methodDesc);
                        mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                        mv.visitLdcInsn(opcode);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                                "com/eg/agent/trace/RootTracer",
                                "jmsCreateSubscriberOrPublisherMethodEnd",
                                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                                false);
                    }
                } else {
                    // Send returns void, so nothing sits below these arguments on a normal exit.
                    mv.visitLdcInsn(this.className);
                    mv.visitLdcInsn(this.methodName);
                    mv.visitLdcInsn(this.methodDesc);
                    mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    mv.visitLdcInsn(opcode);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "com/eg/agent/trace/RootTracer",
                            "methodEnd",
                            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                            false);
                }
            } else if (this.isThreadRun) {
                // Exceptions from run go to recordEntryPointException instead of
                // recordPOJOException.
                if (opcode == Opcodes.ATHROW) {
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitLdcInsn(this.className);
                    mv.visitLdcInsn(this.methodName);
                    mv.visitLdcInsn(this.methodDesc);
                    mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                            "com/eg/agent/trace/RootTracer",
                            "recordEntryPointException",
                            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                            false);
                }
                // run()V returns void, so the receiver is loaded explicitly instead of a return
                // value being copied. The opcode passed is 177 for RETURN, or 191 when called from
                // the handler.
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.methodDesc);
                mv.visitVarInsn(Opcodes.ILOAD, this.resultLocal);
                mv.visitLdcInsn(opcode);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC,
                        "com/eg/agent/trace/RootTracer", "threadRunMethodEnd",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                        false);
            }
        } catch (JmsAdviceException e) {
            // A JmsAdviceException stops emission at this point, and instructions already emitted
            // stay in place.
            return;
        }
    }
}
