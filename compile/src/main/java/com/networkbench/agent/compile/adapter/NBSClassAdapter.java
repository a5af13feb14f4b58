package com.networkbench.agent.compile.adapter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Base of the rewriter's class visitors, on the ASM API level the pipeline uses.
 */
public class NBSClassAdapter extends ClassVisitor {
    public NBSClassAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }
}
