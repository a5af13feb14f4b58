/*
 * Works in two stages around one shared set: each method is wrapped in a FragmentMethodVisitor
 * given visitedFragMethods, and at visitEnd that set, together with the superclass name recorded
 * by visit, goes to FragmentHookHelper.hookFragment, which writes into cv.
 */
package com.networkbench.agent.compile.adapter.fragment;

import com.networkbench.agent.compile.adapter.NBSClassAdapter;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.HashSet;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Hooks a fragment's declared lifecycle methods, then adds the hooked ones it does not declare.
 */
public class FragmentAnalyticsVisitor extends NBSClassAdapter {
    private final NBSInstrumentationContext context;
    private final HashSet<String> visitedFragMethods = new HashSet<>();
    private String superName;

    public FragmentAnalyticsVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log) {
        super(cv);
        this.context = context;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        // Every method is wrapped, not only lifecycle methods, and each wrapper gets the same set.
        return new FragmentMethodVisitor(mv, access, name, descriptor, context, visitedFragMethods);
    }

    @Override
    public void visitEnd() {
        // This has to run before super.visitEnd, because no methods can be added to cv once the
        // class has ended.
        FragmentHookHelper.hookFragment(cv, superName, visitedFragMethods, context);
        super.visitEnd();
    }
}
