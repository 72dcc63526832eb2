/*
 * Instruments JMS listener classes. onMessage taking a Message, or a Message and a Session, gets
 * JmsMessageAdapter; other concrete methods go through the inherited wrapMethod unless AgentFilter
 * excludes the class. visit must run before visitMethod, because it sets the exclusion flag that
 * visitMethod reads, along with the inherited point-cut fields.
 */
package com.eg.agent.visitor;

import com.eg.agent.AgentFilter;
import com.eg.agent.adapter.JmsMessageAdapter;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class JmsListenerVisitor extends BaseClassVisitor {
    /**
     * Set per class in visit. When true, only onMessage is instrumented.
     */
    private boolean skipInstrumentation = false;

    public JmsListenerVisitor() {
        super(Opcodes.ASM8);
    }

    @Override
    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        // Exclusion and the point-cut lookup use the inherited className field, not the name
        // argument.
        this.skipInstrumentation = AgentFilter.isExcluded(super.className);
        if (this.skipInstrumentation) {
            super.pointCutEnabled = false;
        } else {
            super.pointCutMethods = CustomPointCutRegistry.getInstance().getPointCutMethods(super.className);
            // A null or empty point-cut list leaves pointCutEnabled at its previous value rather
            // than setting it false.
            if (super.pointCutMethods != null && super.pointCutMethods.size() > 0) {
                super.pointCutEnabled = true;
            }
        }

        if (super.cv != null) {
            super.cv.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature,
                                     final String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

        if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
            return mv;
        }

        // Besides static initializers and constructors, any method named init is left alone,
        // whatever its descriptor.
        if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init")) return mv;

        if (mv != null) {
            // This test comes before the exclusion check, so onMessage is adapted even in an
            // excluded class.
            if (name.equals("onMessage") && (desc.equals(MESSAGE_DESC) || desc.equals(MESSAGE_SESSION_DESC))) {
                mv = new JmsMessageAdapter(access, mv, super.className, name, desc, this.agentConfig, true);
            } else if (!this.skipInstrumentation) {
                mv = wrapMethod(access, mv, name, desc);
            }
        }
        return mv;
    }

    private static final String MESSAGE_DESC = "(Ljavax/jms/Message;)V";
    private static final String MESSAGE_SESSION_DESC = "(Ljavax/jms/Message;Ljavax/jms/Session;)V";
}
