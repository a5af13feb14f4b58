/*
 * Adds one instance field, described by a FieldCell, to the class being visited and initializes it
 * in constructors. The field is emitted in visit, right after the class header, and only after
 * that does visitMethod wrap constructors in ConstructInitMethod. The wrapper stores a new
 * instance of the field's type, built with its no-argument constructor, into the field at the very
 * start of the constructor. classNode must be a tree form of the same class, read beforehand,
 * because it is scanned for superclass constructor calls.
 */
package com.networkbench.agent.compile.adapter.runnable;

import com.networkbench.agent.compile.adapter.methodmonitor.FieldCell;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class NBSInjectFieldVisitor extends ClassVisitor {
    protected final NBSInstrumentationContext context;
    protected final Log log;
    private boolean isInstrumentListener;
    private ClassNode classNode;
    private FieldCell fieldCell;

    public NBSInjectFieldVisitor(final ClassVisitor classVisitor, NBSInstrumentationContext context, Log log, FieldCell fieldCell, ClassNode classNode) {
        super(Opcodes.ASM9, classVisitor);
        this.context = context;
        this.log = log;
        this.fieldCell = fieldCell;
        this.classNode = classNode;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Nothing is injected when fieldCell is null; the flag then stays false, and visitMethod
        // passes every method through unchanged.
        if (!isInstrumentListener && fieldCell != null) {
            cv.visitField(fieldCell.opcodeField, fieldCell.fieldName, fieldCell.fieldType, null, fieldCell.initValue);
            isInstrumentListener = true;
            context.markModified();
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (fieldCell == null || !isInstrumentListener) {
            return methodVisitor;
        }

        if (name == null) return methodVisitor;
        // isInitContainSuper does not examine this constructor alone: it returns true for every
        // constructor if any constructor of the class calls the superclass constructor, and false
        // for all of them otherwise.
        if (name.equals("<init>") && isInitContainSuper(name, descriptor)) {
            return new ConstructInitMethod(context, methodVisitor, access, name, descriptor);
        }
        return methodVisitor;
    }

    private boolean isInitContainSuper(String name, String desc) {
        boolean isSuperMethodContain = false;
        for (MethodNode methodNode : classNode.methods) {
            if (methodNode.name.equals("<init>")) {
                for (int i = 0; i < methodNode.instructions.size(); i++) {
                    AbstractInsnNode insnNode = methodNode.instructions.get(i);
                    if (insnNode instanceof MethodInsnNode && isSuperMethodInsnInInit((MethodInsnNode) insnNode, name, desc)) {
                        isSuperMethodContain = true;
                        break;
                    }
                }
            }
        }
        return isSuperMethodContain;
    }

    private boolean isSuperMethodInsnInInit(MethodInsnNode methodInsnNode, String name, String desc) {
        // name is always <init> here, so this matches an INVOKESPECIAL of a constructor whose
        // owner is the class's declared superclass.
        if (methodInsnNode.name.equals(name)
                && methodInsnNode.getOpcode() == Opcodes.INVOKESPECIAL
                && methodInsnNode.owner.equals(classNode.superName)) {
            return true;
        }
        return false;
    }


    class ConstructInitMethod extends AdviceAdapter {
        protected final NBSInstrumentationContext context;
        private boolean isHandlerSetting;

        public ConstructInitMethod(NBSInstrumentationContext context, MethodVisitor mv, int access,
                                   String name, String desc) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.context = context;
            isHandlerSetting = false;
        }

        @Override
        public void visitCode() {
            super.visitCode();
            if (!isHandlerSetting) {
                // These instructions run before the superclass constructor call, on the
                // still-uninitialized this; the verifier permits a putfield there because the
                // field is declared in this class. As a result, the field is already set while the
                // superclass constructor runs.
                loadThis();
                newInstance(Type.getType(fieldCell.fieldType));                           //new Instance
                dup();
                Method method = new Method("<init>", "()V");
                invokeConstructor(Type.getType(fieldCell.fieldType), method);  //调用构造方法
                // fieldType is a descriptor of the form L...;, so it goes through Type.getType,
                // while the class name is an internal name and goes through getObjectType.
                putField(Type.getObjectType(context.getClassName()), fieldCell.fieldName, Type.getType(fieldCell.fieldType));
                isHandlerSetting = true;
            }
        }
    }
}
