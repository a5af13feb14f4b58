/*
 * Marks a class as instrumented when the shared context reports that it was modified. It records
 * the marker as a unique tag and emits it as a runtime-visible annotation. The annotation must be
 * sent before visitEnd is passed on, because ASM accepts no class annotations after visitEnd.
 */
package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.text.MessageFormat;

import org.objectweb.asm.ClassVisitor;

public class NBSAnnotatingClassVisitor extends NBSClassAdapter {
    
    private final NBSInstrumentationContext context;
    private final Log log;

    public NBSAnnotatingClassVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log) {
        super(cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visitEnd() {
        if (context.isClassModified()) {
            context.addUniqueTag(NBSAnnotations.INSTRUMENTED);
            //add Annotation
            super.visitAnnotation(NBSAnnotations.INSTRUMENTED, true);
            log._info(MessageFormat.format("[{0}] tagging as instrumented", context.getFriendlyClassName()));
        }
        super.visitEnd();
    }
    
}
