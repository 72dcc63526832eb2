/*
 * Instruments MyBatis statement-handler methods. query, update, batch and queryCursor go to
 * IBatisMethodAdviceAdapter only when the descriptor is exactly the one stored for that name.
 * Methods of classes whose internal name starts with RoutingStatementHandler's are never adapted,
 * and no fallback wrapping exists, so every other method passes through unchanged. The descriptor
 * table is built once statically and shared.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.IBatisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class MyBatisStatementVisitor extends BaseClassVisitor {

    private final static String ROUTING_HANDLER_CLASS = "org/apache/ibatis/executor/statement/RoutingStatementHandler";

    private static HashMap<String, String> queryDescriptors;

    static {
        try {
            queryDescriptors = new HashMap<String, String>();
            queryDescriptors.put("query", "(Ljava/sql/Statement;Lorg/apache/ibatis/session/ResultHandler;)Ljava/util/List;");
            queryDescriptors.put("update", "(Ljava/sql/Statement;)I");
            queryDescriptors.put("batch", "(Ljava/sql/Statement;)V");
            queryDescriptors.put("queryCursor", "(Ljava/sql/Statement;)Lorg/apache/ibatis/cursor/Cursor;");
        } catch (SqlException e) {
        }
    }

    public MyBatisStatementVisitor() {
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

        // Static initializers, constructors and any method named init return before the table
        // lookup.
        if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init")) return mv;

        String mName = name;

        if (mv != null) {
            // startsWith also matches any class name that merely extends this prefix, such as a
            // nested class with a "$" suffix.
            if (!super.className.startsWith(ROUTING_HANDLER_CLASS)) {
                if (queryDescriptors.containsKey(mName)) {
                    String val = queryDescriptors.get(mName);
                    // update with "(Ljava/sql/Statement;)I" is adapted, while an update overload
                    // with any other descriptor is not.
                    if (val != null && val.equals(desc)) {
                        mv = new IBatisMethodAdviceAdapter(access, mv, super.className, mName, desc, this.agentConfig);
                    }
                }
            }
        }
        return mv;
    }
}
