/*
 * Instruments JSF entry points. service, execute, render and init go to JsfServiceAdapter when
 * their descriptor matches the one stored for that name; other concrete methods go through the
 * inherited wrapMethod unless AgentFilter excludes the class. visit sets the exclusion flag and
 * the inherited point-cut fields before visitMethod runs, and the name-to-descriptor table is
 * built once statically and shared.
 */
package com.eg.agent.visitor;

import com.eg.agent.AgentFilter;
import com.eg.agent.adapter.JsfServiceAdapter;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class JsfVisitor extends BaseClassVisitor {
    /**
     * Written in visit and read by visitMethod to decide the wrapMethod fallback.
     */
    private boolean excluded = false;

    public JsfVisitor() {
        super(Opcodes.ASM8);
    }

    @Override
    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        try {
            // Uses the inherited className field rather than the name argument.
            this.excluded = AgentFilter.isExcluded(super.className);
            if (excluded) {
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
        } catch (FacesException e) {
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

        // Only a '$' after the first character skips the method; a leading '$' does not.
        if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) return mv;

        // For a name outside the table, get returns null and desc.equals(null) is false. So
        // "render" with "(Ljavax/faces/context/FacesContext;)V" is adapted, while "render" with
        // any other descriptor, or "doGet", falls to wrapMethod when the class is not excluded.
        if (mv != null) {
            // The name and the stored descriptor must both match: the adapter reads slots 1 and 2.
            if (desc.equals(facesMethodDescs.get(name)))
                mv = new JsfServiceAdapter(access, mv, name, desc, super.className, this.agentConfig);
            else if (!excluded)
                mv = super.wrapMethod(access, mv, name, desc);
        }

        return mv;
    }

    private static final String SERVLET_SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
    private static final String FACES_CONTEXT_DESC = "(Ljavax/faces/context/FacesContext;)V";
    private static final String FACES_CONFIG_DESC = "(Ljavax/servlet/ServletConfig;)V";

    private static HashMap<String, String> facesMethodDescs;

    static {
        try {
            // execute and render share the FacesContext descriptor. init expects a ServletConfig
            // and, since this visitor does not skip it by name, it can be adapted.
            facesMethodDescs = new HashMap<String, String>();
            facesMethodDescs.put("service", SERVLET_SERVICE_DESC);
            facesMethodDescs.put("execute", FACES_CONTEXT_DESC);
            facesMethodDescs.put("render", FACES_CONTEXT_DESC);
            facesMethodDescs.put("init", FACES_CONFIG_DESC);
        } catch (FacesException e) {
        }
    }
}
