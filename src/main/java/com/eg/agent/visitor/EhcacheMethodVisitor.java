package com.eg.agent.visitor;

import com.eg.agent.adapter.EhcacheAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * Instruments cache methods chosen by descriptor and name together, so an unrelated method sharing
 * a descriptor is not wrapped.
 */
public class EhcacheMethodVisitor extends BaseClassVisitor {

    // method descriptor -> name of the cache method that carries it
    private static HashMap<String, String> methodAliases;

    static {
        try {
            methodAliases = new HashMap<String, String>();

            methodAliases.put("(Ljava/lang/Object;)Lnet/sf/ehcache/Element;", "get");
            methodAliases.put("(Lnet/sf/ehcache/Element;Z)V", "put");
            methodAliases.put("(Lnet/sf/ehcache/Element;)V", "putQuiet");
            methodAliases.put("(Lnet/sf/ehcache/Element;Z)Lnet/sf/ehcache/Element;", "putIfAbsent");
            methodAliases.put("(Z)V", "removeAll");
            methodAliases.put("(Ljava/util/Collection;Z)V", "removeAll");
            methodAliases.put("(Ljava/lang/Object;Z)Z", "remove");
            methodAliases.put("(Ljava/io/Serializable;Z)Z", "remove");
            methodAliases.put("(Ljava/io/Serializable;)Z", "removeQuiet");
            methodAliases.put("(Ljava/lang/Object;)Z", "removeQuiet");
            methodAliases.put("(Lnet/sf/ehcache/Element;)Lnet/sf/ehcache/Element;", "replace");
            methodAliases.put("(Lnet/sf/ehcache/Element;Lnet/sf/ehcache/Element;)Z", "replace");
        } catch (CacheException e) {}
    }

    public EhcacheMethodVisitor() {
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

        // A descriptor missing from the map gives null, and the method is passed through
        // untouched.
        String value = methodAliases.get(desc);

        if (value != null) {
            // Both the descriptor and the name must match; for example "(Z)V" is wrapped only when
            // the method is called removeAll.
            if (value.equals(name) && mv != null) {
                mv = new EhcacheAdapter(access, mv, name, desc, super.className, this.agentConfig);
            }
        }

        return mv;
    }
}
