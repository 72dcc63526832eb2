/*
 * Instruments selected Ehcache cache operations: each concrete method whose name and descriptor
 * appear in a fixed table is handed to EhcacheAdapter, and every other method passes through
 * unchanged. The table is filled once in a static block and then only read, so all instances share
 * it. visitMethod always forwards the declaration to the next class visitor first, and only then
 * decides whether to wrap the visitor it gets back.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EhcacheAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class EhcacheMethodVisitor extends BaseClassVisitor {

    // method name + descriptor -> name of the cache method
    private static HashMap<String, String> methodAliases;

    static {
        try {
            // Keys join the name and the descriptor with nothing between them, so "put" with
            // "(Lnet/sf/ehcache/Element;)V" becomes "put(Lnet/sf/ehcache/Element;)V". Each
            // overload of a name therefore needs its own entry.
            methodAliases = new HashMap<String, String>();

            methodAliases.put("get(Ljava/lang/Object;)Lnet/sf/ehcache/Element;", "get");
            methodAliases.put("put(Lnet/sf/ehcache/Element;Z)V", "put");
            methodAliases.put("put(Lnet/sf/ehcache/Element;)V", "put");
            methodAliases.put("putQuiet(Lnet/sf/ehcache/Element;)V", "putQuiet");
            methodAliases.put("putIfAbsent(Lnet/sf/ehcache/Element;Z)Lnet/sf/ehcache/Element;", "putIfAbsent");
            methodAliases.put("removeAll(Z)V", "removeAll");
            methodAliases.put("removeAll(Ljava/util/Collection;Z)V", "removeAll");
            methodAliases.put("remove(Ljava/lang/Object;Z)Z", "remove");
            methodAliases.put("remove(Ljava/io/Serializable;Z)Z", "remove");
            methodAliases.put("remove(Ljava/io/Serializable;)Z", "remove");
            methodAliases.put("remove(Ljava/lang/Object;)Z", "remove");
            methodAliases.put("removeQuiet(Ljava/io/Serializable;)Z", "removeQuiet");
            methodAliases.put("removeQuiet(Ljava/lang/Object;)Z", "removeQuiet");
            methodAliases.put("replace(Lnet/sf/ehcache/Element;)Lnet/sf/ehcache/Element;", "replace");
            methodAliases.put("replace(Lnet/sf/ehcache/Element;Lnet/sf/ehcache/Element;)Z", "replace");
        } catch (CacheException e) {}
    }

    public EhcacheMethodVisitor() {
        super(Opcodes.ASM8);
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name,
                                     final String desc, final String signature,
                                     final String[] exceptions) {
        // Forwarding first keeps the method in the output class whether or not it is wrapped.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

        // Native and abstract methods have no bytecode body to advise, so the forwarded visitor is
        // returned as is.
        if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
            return mv;
        }

        // A name and descriptor missing from the map give null, and the method is passed through
        // untouched.
        String value = methodAliases.get(name + desc);

        if (value != null) {
            // In every entry shown, the alias equals the name part of its key, so any table hit
            // passes this test. A null visitor from the chain is returned unchanged.
            if (value.equals(name) && mv != null) {
                mv = new EhcacheAdapter(access, mv, name, desc, super.className, this.agentConfig);
            }
        }

        return mv;
    }
}
