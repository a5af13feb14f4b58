/*
 * Retargets the superclass constructor call inside a constructor after the class's superclass has
 * been replaced. Only the first INVOKESPECIAL with this method's name whose owner is the old
 * superclass, as given by context.getSuperClassName(), is changed to newSuperClassName. The
 * descriptor is kept, so the new superclass needs a constructor with the same one.
 */
package com.networkbench.agent.compile.adapter.supermethod;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class NBSInitMethodChange extends GeneratorAdapter {
    private String name;
    private String desc;
    private String newSuperClassName;
    private Log log;
    private NBSInstrumentationContext context;
    private boolean isConstructMethodChanged;

    public NBSInitMethodChange(final NBSInstrumentationContext context, final MethodVisitor mv, final int access,
                               final String name, final String desc, String newSuperClassName, Log log) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.context = context;
        this.name = name;
        this.desc = desc;
        this.newSuperClassName = newSuperClassName;
        this.log = log;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
        if (name.equals(this.name) && owner.equals(context.getSuperClassName()) && opcode == Opcodes.INVOKESPECIAL && !isConstructMethodChanged) {
            owner = newSuperClassName;
            // Later matching calls, such as a second construction of an old-superclass instance,
            // keep their original owner.
            isConstructMethodChanged = true;
        }
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }
}
