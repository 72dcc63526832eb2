/*
 * Wraps concrete methods in HttpConnectionAdapter by name alone: any method named connect,
 * getOutputStream, getInputStream, getErrorStream, execute or executeMethod qualifies, whatever
 * its descriptor. The name set is built once in a static block and shared by all instances; static
 * initializers and constructors are returned before the lookup.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.HttpConnectionAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class HttpClientVisitor extends BaseClassVisitor {

    private static HashMap<String, String> httpMethods;

    static {
        try {
            // visitMethod reads only the keys; each value is the same "HTTP" string.
            httpMethods = new HashMap<String, String>();
            httpMethods.put("connect", "HTTP");
            httpMethods.put("getOutputStream", "HTTP");
            httpMethods.put("getInputStream", "HTTP");
            httpMethods.put("getErrorStream", "HTTP");
            httpMethods.put("execute", "HTTP");
            httpMethods.put("executeMethod", "HTTP");
        } catch (HttpException e) {
        }
    }

    public HttpClientVisitor() {
        super(Opcodes.ASM8);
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

            if (name.equals("<clinit>") || name.equals("<init>")) return mv;

            if (mv != null) {
                // The match ignores the descriptor, so every overload of execute, for example, is
                // wrapped.
                if (httpMethods.containsKey(name)) {
                    mv = new HttpConnectionAdapter(access, mv, name, desc, super.className, this.agentConfig);
                }
            }

            return mv;
        } catch (HttpException e) {
            return null;
        }
    }
}
