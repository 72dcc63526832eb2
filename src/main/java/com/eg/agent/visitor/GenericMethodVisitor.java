/*
 * Wraps every concrete method of a class in EjbHideExitAdapter, except static initializers,
 * constructors and names that hold '$' after their first character.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EjbHideExitAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

public class GenericMethodVisitor extends BaseClassVisitor {

    public GenericMethodVisitor() {
        super(Opcodes.ASM8);
    }


    @Override
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature,
                                     final String[] exceptions) {
        
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
            return mv;
        }

        // Because the test is indexOf > 0, a name such as "lambda$run$0" (index 6) is skipped,
        // while a name that starts with '$' (index 0) is still wrapped.
        if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) return mv;

        if (mv != null) {
            mv = new EjbHideExitAdapter(access, mv, name, desc, this.className, agentConfig);
        }

        return mv;
    }
}
