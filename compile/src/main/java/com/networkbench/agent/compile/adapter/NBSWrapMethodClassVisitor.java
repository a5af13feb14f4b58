package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.ClassVisitor;

/**
 * Place of the call-site wrapping that serves HTTP monitoring, which this version leaves out: the
 * class passes through unchanged.
 */
public class NBSWrapMethodClassVisitor extends NBSClassAdapter {
    public NBSWrapMethodClassVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log) {
        super(cv);
    }
}
