/*
 * Instruments compiled JSP pages. init(ServletConfig) and _jspService(HttpServletRequest,
 * HttpServletResponse) get JspMethodAdviceAdapter with different flag pairs; other concrete
 * methods whose names don't start with an underscore go through the inherited wrapMethod. Methods
 * listed in the inherited excludedMethods map under their exact descriptor are skipped before any
 * of this. visit fills the inherited point-cut fields before visitMethod runs.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.JspMethodAdviceAdapter;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

public class JspVisitor extends BaseClassVisitor {

    public JspVisitor() {
        super(Opcodes.ASM8);
    }

    @Override
    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        try {
            // This visitor consults its own disabled field here, not AgentFilter.
            if (this.disabled) {
                super.pointCutEnabled = false;
            } else {
                super.pointCutMethods = CustomPointCutRegistry.getInstance().getPointCutMethods(super.className);
                // A null or empty list leaves pointCutEnabled unchanged.
                if (super.pointCutMethods != null && super.pointCutMethods.size() > 0) {
                    super.pointCutEnabled = true;
                }
            }
            if (super.cv != null) {
                super.cv.visit(version, access, name, signature, superName, interfaces);
            }
        } catch (JspException e) {
            return;
        }
    }


    @Override
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature,
                                     final String[] exceptions) {
        try {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

            if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
                return mv;
            }

            if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) return mv;

            if (mv != null) {
                // methods listed with this descriptor in the exclusion map are left untouched
                boolean excludedMethod = false;
                // excludedMethods maps a method name to a list of descriptors, and a name match
                // alone is not enough. For example, init listed only with "()V" still lets
                // init(ServletConfig) through.
                if (super.excludedMethods != null && super.excludedMethods.containsKey(name)) {
                    ArrayList excludedDescs = super.excludedMethods.get(name);
                    if (excludedDescs != null && excludedDescs.contains(desc)) {
                        excludedMethod = true;
                    }
                }

                if (!excludedMethod) {
                    // init gets the flags (false, true) and _jspService gets (true, false); both
                    // checks need the exact descriptor.
                    if (name.equals("init") && desc.equals(INIT_CONFIG_DESC))
                        mv = new JspMethodAdviceAdapter(access, mv, name, desc, super.className, false, true, this.agentConfig);
                    else if (name.equals(JSP_SERVICE) && desc.equals(JSP_SERVICE_DESC))
                        mv = new JspMethodAdviceAdapter(access, mv, name, desc, super.className, true, false, this.agentConfig);
                    else if (!this.disabled) {
                        boolean allowed = true;
                        // Names starting with '_' stay unwrapped, so a method such as "_jspInit"
                        // passes through untouched, while _jspService was already caught above.
                        if (name.startsWith("_")) allowed = false;
                        if (allowed)
                            mv = super.wrapMethod(access, mv, name, desc);
                    }
                }
            }

            return mv;
        } catch (JspException e) {
            return null;
        }
    }

    private static final String JSP_SERVICE = "_jspService";
    private static final String JSP_SERVICE_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    private static final String INIT_CONFIG_DESC = "(Ljavax/servlet/ServletConfig;)V";

    /**
     * Read by visit and visitMethod. When true, only init and _jspService are instrumented and
     * point cuts are switched off.
     */
    private boolean disabled = false;
}
