/*
 * Rewrites a method so that, as its bytecode begins, one chosen argument's value is passed with a
 * measure id and measure name to a static begin call in RootTracer. The constructor records the
 * target's name, descriptor and whether it is static. visitCode lets the wrapped visitor start the
 * code, then emitMeasureBegin adds the load and the call ahead of every original instruction.
 * paramIndex counts arguments from 1, and when it falls outside the argument list nothing is
 * injected and the measure is removed from IcMeasureRegistry instead.
 */
package com.eg.agent.adapter;

import com.eg.agent.ux.IcMeasureRegistry;
import com.eg.monitoragent.Log;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;

/**
 * method visitor for measures
 *
 */
public class MeasureMethodVisitor extends MethodVisitor {

    private String methodName = null;
    private String className = null;
    private String methodDesc = null;
    private String measureId = null;
    private int paramIndex = 0;
    private String measureName = null;
    /**
     * Decides whether slot 0 holds this, which moves every argument's local slot up by one.
     */
    private boolean isStatic = false;

    /**
     * Constructor for MeasureMethodVisitor class
     *
     * @param access
     * @param mv
     * @param name
     * @param desc
     * @param className
     * @param measureId
     * @param paramIndex
     * @param measureName
     */
    public MeasureMethodVisitor(int access, MethodVisitor mv, String name, String desc, String className,
            String measureId, int paramIndex, String measureName) {

        super(Opcodes.ASM8, mv);
        this.className = className;
        this.methodName = name;
        this.methodDesc = desc;
        this.measureId = measureId;
        this.paramIndex = paramIndex;
        this.measureName = measureName;

        // Only the static bit of the access flags is tested; any other flags leave isStatic false.
        if ((access & Opcodes.ACC_STATIC) != 0) {
            isStatic = true;
        }
        Log.adapterLogger.info(" [EgMeasure MethodAdviceAdapter] : {} \t : {} \t : {} \t : {} \t :{} \t : {}", className, name, desc, measureId, paramIndex, measureName);
    }

    @Override
    public void visitCode() {
        try {
            super.visitCode();
            // Emitted right after the code start, so the begin call runs before any instruction of
            // the original method body.
            emitMeasureBegin();
        } catch (MeasureAdapterException ex) {
            return;
        }

    }

    /**
     * Generate instruction to record measure begin put code at starting of
     * visitCode
     */
    private final void emitMeasureBegin() {
        try {
            /**
             * RootTracer.measureMethodBegin(value, measureId, measureName)
             */
            // determine type of parameter in method 
            Type[] arguments = Type.getArgumentTypes(methodDesc);
            int methodParamSize = arguments.length;
            Type paramType;
            String methodNameTemp = "measureMethodBegin";

            // This default pairs with ALOAD, so any reference argument other than String, arrays
            // included, is passed as Object.
            String methodDescTemp = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)V";

            int loadStatement = Opcodes.ALOAD;
            int paramSlot = isStatic ? 0 : 1; // this is not present as local var in static method
            // long and double arguments before the measured one take two slots each
            for (int i = 0; i < paramIndex - 1 && i < methodParamSize; i++) {
                // Example: for an instance method taking (int, long, String) with paramIndex 3,
                // the slot starts at 1, adds 1 for the int and 2 for the long, and ends at 4 for
                // the String.
                paramSlot += arguments[i].getSize();
            }
            // Rejects an index outside 1..number of arguments.
            if (paramIndex >= 1 && paramIndex <= methodParamSize) {

                paramType = arguments[this.paramIndex - 1];
                // Each primitive picks a descriptor whose first parameter has the same primitive
                // type, plus the matching load opcode, so the value reaches the tracer unboxed;
                // boolean, byte, char and short all use ILOAD because the JVM holds them as ints
                // in locals.
                if (paramType.equals(Type.BOOLEAN_TYPE)) {

                    methodDescTemp = "(ZLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ILOAD;
                } else if (paramType.equals(Type.BYTE_TYPE)) {

                    methodDescTemp = "(BLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ILOAD;
                } else if (paramType.equals(Type.CHAR_TYPE)) {

                    methodDescTemp = "(CLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ILOAD;
                } else if (paramType.equals(Type.SHORT_TYPE)) {

                    methodDescTemp = "(SLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ILOAD;
                } else if (paramType.equals(Type.INT_TYPE)) {

                    methodDescTemp = "(ILjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ILOAD;
                } else if (paramType.equals(Type.LONG_TYPE)) {

                    methodDescTemp = "(JLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.LLOAD;
                } else if (paramType.equals(Type.FLOAT_TYPE)) {

                    methodDescTemp = "(FLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.FLOAD;
                } else if (paramType.equals(Type.DOUBLE_TYPE)) {

                    methodDescTemp = "(DLjava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.DLOAD;
                } else if (paramType.getDescriptor().equals("Ljava/lang/String;")) { // optimize for string

                    methodDescTemp = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";
                    loadStatement = Opcodes.ALOAD;
                }

                // The stack ends up as value, measure id, measure name, the order the chosen
                // descriptor expects.
                mv.visitVarInsn(loadStatement, paramSlot); // load value for method param
                visitLdcInsn(measureId); // push measure id
                visitLdcInsn(measureName); // push measureName

                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodNameTemp, methodDescTemp, false);
            } else {

                // With no valid argument, no instructions are added here and the method keeps its
                // original code.
                Log.mainLogger.warn("[IC_For_APM] Invalid Measure; Param index doesn't match; Removing : {Measure id = " + measureId + "}");
                IcMeasureRegistry.removeMeasure(measureId, measureName, 1);
            }
        } catch (MeasureAdapterException ex) {
            return;
        }
    }
}
