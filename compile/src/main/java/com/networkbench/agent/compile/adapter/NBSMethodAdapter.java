package com.networkbench.agent.compile.adapter;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Base of the rewriter's method visitors, on the ASM API level the pipeline uses.
 */
public class NBSMethodAdapter extends MethodVisitor {
    public NBSMethodAdapter(MethodVisitor mv) {
        super(Opcodes.ASM9, mv);
    }
}
