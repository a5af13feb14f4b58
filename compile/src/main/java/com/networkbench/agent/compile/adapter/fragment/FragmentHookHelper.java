/*
 * Adds a public override for each configured Fragment lifecycle method that a Fragment subclass
 * does not already declare. Each override calls the superclass method and then a static hook on
 * FragmentTrackHelper before returning. FragmentMethodVisitor fills visitedFragMethods when it
 * rewrites a method that already exists, so this must run after all of the class's methods are
 * visited. Otherwise a method could be emitted twice.
 */
package com.networkbench.agent.compile.adapter.fragment;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;

import java.util.HashSet;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * FragmentHookHelper 用于hook Fragment 部分生命周期
 */
public class FragmentHookHelper {
    /**
     * Descriptor of the annotation attached to each generated override.
     */
    public static final String NBS_INSTRUMENTED_TAG = "Lcom/networkbench/agent/impl/instrumentation/NBSInstrumented;";

    public static void hookFragment(ClassVisitor cv, String superName, HashSet<String> visitedFragMethods, NBSInstrumentationContext context) {

        // hook Fragment
        // Tips：添加的方法不会执行 MethodVisitor
        if (NBSAnalyticsUtil.isInstanceOfFragment(superName)) {
            for (Map.Entry<String, NBSAnalyticsMethodCell> entry : NBSFragmentHookConfig.FRAGMENT_METHODS.entrySet()) {
                String methodNameAndDesc = entry.getKey();
                NBSAnalyticsMethodCell methodCell = entry.getValue();

                // These methods already exist in the class and were instrumented in place. A
                // second method with the same name and descriptor would make the class invalid.
                if (visitedFragMethods.contains(methodNameAndDesc)) {
                    continue;
                }

                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, methodCell.name, methodCell.desc, null, null);
                mv.visitCode();

                // Call the superclass implementation (INVOKESPECIAL on superName) first, then call
                // the tracking hook.
                methodCell.visitMethod(mv, Opcodes.INVOKESPECIAL, superName);
                methodCell.visitHookMethod(mv, Opcodes.INVOKESTATIC,
                        "com/networkbench/agent/impl/fragmentadapt/FragmentTrackHelper");

                mv.visitInsn(Opcodes.RETURN);
                // Max stack and max locals both use paramsCount, the number of values loaded,
                // which counts this and the arguments.
                mv.visitMaxs(methodCell.paramsCount, methodCell.paramsCount);
                mv.visitEnd();

                mv.visitAnnotation(NBS_INSTRUMENTED_TAG, false);
                context.markModified();
            }
        }
    }
}
