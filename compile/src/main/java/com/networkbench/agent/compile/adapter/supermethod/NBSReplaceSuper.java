/*
 * Replaces the superclass of a class and adjusts its methods to match. visit writes newSuperClass
 * into the class header, constructors are handed to NBSInitMethodChange to retarget their super
 * constructor call, and methods listed in replaceMethodInfo go to NBSNormalMethodChange. To decide
 * whether such a method already calls its superclass version, the constructor first indexes the
 * matching methods of classNode, a tree form of the same class read beforehand, so the lookup is
 * ready before any method is visited.
 */
package com.networkbench.agent.compile.adapter.supermethod;

import com.networkbench.agent.compile.adapter.NBSClassAdapter;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * 将class的超类修改
 */
public class NBSReplaceSuper extends NBSClassAdapter {
    protected final NBSInstrumentationContext context;
    protected final Log log;
    private ReplaceMethodInfo replaceMethodInfo;
    private ClassNode classNode;

    /**
     * Keyed by name plus descriptor, for example onResume()V, and holding only the methods that
     * replaceMethodInfo lists.
     */
    private Map<String, MethodNode> replaceMethodNodes;

    public NBSReplaceSuper(final ClassVisitor classVisitor, NBSInstrumentationContext context, Log log, ReplaceMethodInfo replaceMethodInfo, ClassNode classNode) {
        super(classVisitor);
        this.context = context;
        this.log = log;
        this.replaceMethodInfo = replaceMethodInfo;
        this.classNode = classNode;
        this.replaceMethodNodes = new HashMap<String, MethodNode>();

        searchExistMethod();
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        log.debug("replace super class " + superName + " to " + replaceMethodInfo.newSuperClass);
        // The class is flagged modified unconditionally, since the header is always rewritten.
        context.markModified();
        super.visit(version, access, name, signature, replaceMethodInfo.newSuperClass, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The downstream visitor is taken from cv directly, and a null result is returned
        // unchanged because there is nothing to wrap.
        MethodVisitor localMethodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
        if (localMethodVisitor == null || access == Opcodes.ACC_SYNTHETIC) return localMethodVisitor;

        // Every constructor is wrapped, whichever superclass constructor it calls; the wrapper
        // itself only changes a call owned by the old superclass.
        if (name.equals("<init>")) {
            log.debug("init name:" + name + ", desc:" + desc);
            return new NBSInitMethodChange(context, localMethodVisitor, access, name, desc, replaceMethodInfo.newSuperClass, log);
        }
        if (replaceMethodInfo.isMethodContains(name, desc)) {
            return new NBSNormalMethodChange(context, localMethodVisitor, access, name, desc, replaceMethodInfo.newSuperClass, log, isMethodContainsSuper(name, desc));
        }
        return localMethodVisitor;
    }


    /**
     * 遍历所有的method, 记录需要替换的方法
     */
    private void searchExistMethod() {
        for (MethodNode methodNode : classNode.methods) {
            if (replaceMethodInfo.isMethodContains(methodNode.name, methodNode.desc)) {
                replaceMethodNodes.put(methodNode.name + methodNode.desc, methodNode);
            }
        }
    }

    private boolean isMethodContainsSuper(String name, String desc) {
        boolean isSuperMethodContain = false;
        if (replaceMethodNodes.containsKey(name + desc)) {
            MethodNode node = replaceMethodNodes.get(name + desc);
            for (int i = 0; i < node.instructions.size(); i++) {
                AbstractInsnNode insnNode = node.instructions.get(i);
                if (insnNode instanceof MethodInsnNode && isSuperMethodInsn((MethodInsnNode) insnNode, name, desc)) {
                    isSuperMethodContain = true;
                    break;
                }
            }
        }
        return isSuperMethodContain;
    }


    private boolean isSuperMethodInsn(MethodInsnNode methodInsnNode, String name, String desc) {
        // classNode still carries the original superName, so this detects a call like
        // invokespecial OldSuper.onResume()V with the same name and descriptor; a superclass call
        // under a different descriptor does not count.
        if (methodInsnNode.name.equals(name)
                && methodInsnNode.desc.equals(desc)
                && methodInsnNode.getOpcode() == Opcodes.INVOKESPECIAL
                && methodInsnNode.owner.equals(classNode.superName)) {
            return true;
        }
        return false;
    }
}
