/*
 * Prepends a call to the same-named method on the new superclass when the method body has no such
 * call of its own. With isMethodContainSuper false, onResume()V gets aload 0 followed by
 * invokespecial NewSuper.onResume()V ahead of its original first instruction; otherwise the body
 * is left unchanged.
 */
package com.networkbench.agent.compile.adapter.supermethod;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class NBSNormalMethodChange extends GeneratorAdapter {
    protected final NBSInstrumentationContext context;
    private String name;
    private String desc;
    private String newSuperClassName;
    protected final Log log;
    private boolean isMethodContainSuper;
    private boolean isMethodChanged;

    public NBSNormalMethodChange(final NBSInstrumentationContext context, final MethodVisitor mv, final int access,
                                 final String name, final String desc, String newSuperClassName, Log log, boolean isMethodContainSuper) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.context = context;
        this.name = name;
        this.desc = desc;
        this.newSuperClassName = newSuperClassName;
        this.log = log;
        this.isMethodContainSuper = isMethodContainSuper;
        isMethodChanged = false;
    }

    @Override
    public void visitCode() {
        super.visitCode();
        if (!isMethodContainSuper) {
            log._debug("visitCode add super:" + name + ", this.desc:" + desc);
            loadThis();
            // loadArgs pushes every parameter with the load opcode its type needs, so this
            // method's own descriptor can be reused for the call.
            loadArgs();
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, newSuperClassName, name, desc, false);
            isMethodChanged = true;
        }
    }
}
