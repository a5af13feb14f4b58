/*
 * Replaces the body of one method and passes everything else on: visit records the class name, and
 * visitMethod compares that name and the method's name and descriptor with its single target,
 * returning the next visitor's method unchanged on any mismatch.
 */
package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * For the agent's own classes: NBSAppAgent.isInstrumented() is made to return true, which tells
 * the agent at start that the app went through the rewriter.
 */
public class NBSAppAgentClassVisitor extends NBSClassAdapter {
    private static final String APP_AGENT_CLASS = "com/networkbench/agent/impl/NBSAppAgent";

    private final NBSInstrumentationContext context;
    private final Log log;
    /**
     * Set in visit, which ASM calls before any visitMethod, so the check below sees this class's
     * name.
     */
    private String className;

    public NBSAppAgentClassVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log) {
        super(cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // The method is declared downstream before the check, so even the matched method keeps its
        // access flags and signature.
        final MethodVisitor target = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (!APP_AGENT_CLASS.equals(className) || !"isInstrumented".equals(name) || !"()Z".equals(descriptor)) {
            return target;
        }
        log.info("[" + context.getFriendlyClassName() + "] isInstrumented returns true");
        context.markModified();
        // The original body is dropped: only "return true" is written.
        return new NBSMethodAdapter(null) {
            @Override
            public void visitCode() {
                // Only visitCode and visitEnd reach the target; every other call, including the
                // original instructions, annotations and visitMaxs, goes to the null delegate and
                // is ignored.
                target.visitCode();
                target.visitInsn(Opcodes.ICONST_1);
                target.visitInsn(Opcodes.IRETURN);
                // A stack depth of 1 holds the pushed constant, and one local covers this for an
                // instance method.
                target.visitMaxs(1, 1);
            }

            @Override
            public void visitEnd() {
                target.visitEnd();
            }
        };
    }
}
