/*
 * Instruments servlet filters and servlets. init(ServletConfig) gets HttpServletAdapter tagged
 * "INIT_FILTER"; service(ServletRequest, ServletResponse) and doFilter(ServletRequest,
 * ServletResponse, FilterChain) get it tagged "HTTPSERVLET"; other concrete methods go through the
 * inherited wrapMethod unless AgentFilter excludes the class. visit records the exclusion, the
 * point-cut state and whether the class is abstract, and visitMethod runs after it and reads the
 * exclusion and abstract flags.
 */
package com.eg.agent.visitor;

import com.eg.agent.AgentFilter;
import com.eg.agent.adapter.HttpServletAdapter;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class ServletFilterVisitor extends BaseClassVisitor {

    /**
     * Set in visit. When true, the init and service adapters still apply, but wrapMethod is
     * skipped.
     */
    private boolean excluded;

    public ServletFilterVisitor() {
        super(Opcodes.ASM8);
    }

    @Override
    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        try {
            // Uses the inherited className field rather than the name argument.
            excluded = AgentFilter.isExcluded(super.className);
            if (excluded) {
                super.pointCutEnabled = false;
            } else {
                super.pointCutMethods = CustomPointCutRegistry.getInstance().getPointCutMethods(super.className);
                if (super.pointCutMethods != null && super.pointCutMethods.size() > 0) {
                    super.pointCutEnabled = true;
                }
            }
            if (super.cv != null) {
                // Recorded only when a delegate exists, and passed on to each HttpServletAdapter
                // built for this class.
                this.abstractClass = (access & ACC_ABSTRACT) != 0;
                super.cv.visit(version, access, name, signature, superName, interfaces);
            }
        } catch (FilterException e) {
            return;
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

        if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) return mv;

        if (mv != null) {
            // The init, service and doFilter checks run before the exclusion test, so these entry
            // points are adapted even in an excluded class.
            if (name.equals("init") && desc.equals("(Ljavax/servlet/ServletConfig;)V"))
                mv = new HttpServletAdapter(access, mv, name, desc, super.className, this.abstractClass, "INIT_FILTER", this.agentConfig);
            else if (this.isServiceMethod(name, desc)) {
                mv = new HttpServletAdapter(access, mv, name, desc, super.className, this.abstractClass, "HTTPSERVLET", this.agentConfig);
            } else if (excluded) {
                return mv;
            } else {
                mv = super.wrapMethod(access, mv, name, desc);
            }
        }
        return mv;
    }


    private final boolean isServiceMethod(String name, String desc) {
        try {
            boolean value = false;
            // Because && binds tighter than ||, this reads as (service with SERVICE_DESC) or
            // (doFilter with DO_FILTER_DESC). doFilter with the two-argument service descriptor is
            // therefore not a match.
            if (name.equals("service") && desc.equals(SERVICE_DESC) || name.equals("doFilter") && desc.equals(DO_FILTER_DESC)) value = true;
            return value;

        } catch (FilterException e) {
            return false;
        }
    }

    private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
    private static final String DO_FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
    /**
     * Stays false until visit reads the class access flags.
     */
    private boolean abstractClass = false;
}
