package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.AnnotationVisitor;

/**
 * Header pass: fills the context with the class and superclass names and with the agent's
 * instrumentation annotations as tags. It writes nothing.
 */
public class NBSPrefilterClassVisitor extends NBSClassAdapter {
    private final NBSInstrumentationContext context;
    private final Log log;

    public NBSPrefilterClassVisitor(NBSInstrumentationContext context, Log log) {
        super(null);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        context.setClassName(name);
        context.setSuperClassName(superName);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        if (NBSAnnotations.isNBSApplication(descriptor)) {
            context.addTag(descriptor);
        }
        return null;
    }
}
