/*
 * Buffers a whole class as an ASM tree and fills a context of its own with the class name, the
 * superclass and any annotations from the instrumentation package. At visitEnd it replays the
 * tree. Interfaces go straight into the wrapped visitor, unchanged. Other classes go through a
 * chain that NBSChainConfig builds from that context and the wrapped visitor. Because ClassNode
 * holds every event until visitEnd, the chain only starts once the context is complete.
 */
package com.networkbench.agent.compile;

import com.networkbench.agent.compile.adapter.NBSAnnotations;
import com.networkbench.agent.compile.compile.NBSClassRemapperConfig;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.log.NBSSystemErrLog;

import java.text.MessageFormat;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

public class NBSPrimaryClassVisitor  extends ClassNode {
    protected final NBSInstrumentationContext context;
    protected final Log log = new NBSSystemErrLog(NBSStubPreMain.logOptions);
    private ClassVisitor originClassVisitor;
    private boolean isInterface;

    public NBSPrimaryClassVisitor(ClassVisitor originClassVisitor) {
        super(NBSStubPreMain.ASM_VERSION);

        // This context is separate from the dispatcher's. Only this visitor's callbacks fill it,
        // and it is what the chain configuration receives.
        this.context =new NBSInstrumentationContext(new NBSClassRemapperConfig(log),log);
        this.originClassVisitor=originClassVisitor;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {

        super.visit(version, access, name, signature, superName, interfaces);
        context.setClassName(name);
        context.setSuperClassName(superName);
        // ASM calls visit before any visitAnnotation, so this flag is already set when annotations
        // arrive.
        isInterface = (access & Opcodes.ACC_INTERFACE) != 0;

    }


    @Override
    public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
        if (isInterface) {
            return super.visitAnnotation(descriptor, visible);
        }
        // A matching annotation is recorded as a tag, and it is still kept in the tree by the
        // super call below.
        if (NBSAnnotations.isNBSApplication(descriptor)) {
            log.info(MessageFormat.format("[{0}] class has already tagged: {1}", context.getClassName(),
                    descriptor));
            context.addTag(descriptor);
        }
        return super.visitAnnotation(descriptor, visible);
    }


    @Override
    public void visitEnd() {
        super.visitEnd();
        // interfaces are passed through unchanged
        if(isInterface){
            this.accept(this.originClassVisitor);
            return;
        }


       // The chain is built only now, once every header and annotation callback has updated the
       // context.
       NBSChainConfig config=NBSChainConfig.configChainInstance(context,log,originClassVisitor);

        this.accept(config.createClassNodeHelper());

    }
}
