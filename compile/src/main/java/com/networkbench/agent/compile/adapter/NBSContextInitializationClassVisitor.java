package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;

import org.objectweb.asm.ClassVisitor;

/**
 * Outermost visitor: records the class and superclass names before the rest of the chain sees
 * the class.
 */
public class NBSContextInitializationClassVisitor extends NBSClassAdapter {
    private final NBSInstrumentationContext context;

    public NBSContextInitializationClassVisitor(ClassVisitor cv, NBSInstrumentationContext context) {
        super(cv);
        this.context = context;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        context.setClassName(name);
        context.setSuperClassName(superName);
        super.visit(version, access, name, signature, superName, interfaces);
    }
}
