/*
 * Ensures that application, activity and fragment classes declare a fixed set of methods,
 * generating any that are missing. The constructor picks a map of required methods keyed by name
 * plus descriptor. visitMethod strikes off each method the class already declares, and visitEnd
 * emits the ones still left. Each generated method runs an optional prefix hook, calls the
 * superclass method of the same signature with the same arguments, runs an optional suffix hook,
 * and returns the superclass result. Fragment methods are generated only for classes that match
 * neither map and declare the fragment's onCreateView.
 */
package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.NBSStubPreMain;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCell;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCells;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodMonitorHelper;
import com.networkbench.agent.compile.adapter.replaceSuper.MethodInfo;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

public class NBSCreateMethodClassVisitor extends NBSClassAdapter {

    private final NBSInstrumentationContext context;
    private final Log log;

    private Map<String, MethodCells> methodMustExists;

    private boolean isFragment;
    private Map<String, MethodCells> fragmentMethodMustExists;

    public NBSCreateMethodClassVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log) {
        super(cv);
        this.context = context;
        this.log = log;
        // context and log are assigned first because getApplicationOrActivityMap reads the class
        // name and may log.
        methodMustExists = getApplicationOrActivityMap();

        isFragment = false;
        fragmentMethodMustExists = new HashMap<>();

        // The fragment map is filled only when the class matched neither the application nor the
        // activity check, so a class never gets both sets.
        if (methodMustExists.size() == 0) {
            fragmentMethodMustExists.putAll(MethodMonitorHelper.fragmentMethodMustExist);
        }

    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {

        // Keys join name and descriptor, e.g. "onCreate" and "(Landroid/os/Bundle;)V" give
        // "onCreate(Landroid/os/Bundle;)V", so an overload with another descriptor does not count
        // as present.
        if (methodMustExists.containsKey(name + descriptor)) {
            methodMustExists.remove(name + descriptor);
        }
        if (fragmentMethodMustExists.containsKey(name + descriptor)) {
            fragmentMethodMustExists.remove(name + descriptor);
            // A class is treated as a fragment only when it declares onCreateView with the exact
            // descriptor listed in the fragment map.
            if (name.equals("onCreateView")) {
                isFragment = true;
            }
        }

        return super.visitMethod(access, name, descriptor, signature, exceptions);
    }

    @Override
    public void visitEnd() {
        // One markModified call covers every method generated below.
        if (methodMustExists.size() > 0) {
            this.context.markModified();
        }

        for (MethodCells method : methodMustExists.values()) {
            createMethod(method);
        }

        // Only fragment methods the class did not declare remain in this map.
        if (isFragment) {
            for (MethodCells method : fragmentMethodMustExists.values()) {
                createMethod(method);
            }
        }
        // No method may follow visitEnd, so the class ends after the generated ones.
        super.visitEnd();
    }

    public Map<String, MethodCells> getApplicationOrActivityMap() {
        Map<String, MethodCells> infos = new HashMap<>();
        if (NBSStubPreMain.applicationName == null) {
            log.debug("NBSStubPreMain.applicationName == null");
        }
        // The application check is tested first, so a class matching both the application name and
        // the activity list gets only the application methods.
        if (NBSStubPreMain.applicationName != null && NBSStubPreMain.applicationName.contains(this.context.getClassName())) {
            infos.putAll(MethodMonitorHelper.applicationMethodMustExist);
        } else if (NBSStubPreMain.app != null && NBSStubPreMain.app.getActivityList().contains(this.context.getClassName())) {
            infos.putAll(MethodMonitorHelper.activityMethodMustExist);
        }
        return infos;
    }

    private void createMethod(MethodCells methodCells) {

        MethodInfo methodInfo = methodCells.getDest();

        log.debug("NBSCreateMethodClassVisitor 12 createMethod name:" + methodInfo.methodName + ", methodDesc:" + methodInfo.methodDesc
                + ", className:" + context.getClassName() + ", getParentClassName:" + context.getSuperClassName());

        try {
            Method method = new Method(methodInfo.methodName, methodInfo.methodDesc);

            log.debug("this.cv classname is:" + this.cv.getClass().getName());
            // Writes through this.cv, not this.visitMethod, so generation does not remove entries
            // from the map that visitEnd is iterating over.
            MethodVisitor mv = this.cv.visitMethod(methodInfo.methodAccess, methodInfo.methodName, methodInfo.methodDesc, null, null);
            GeneratorAdapter generator = new GeneratorAdapter(methodInfo.methodAccess, method, mv);

            invokeHookedMethod(methodCells.getPrefMethodCell(), generator);

            generator.loadThis();
            generator.loadArgs();
            // INVOKESPECIAL on the superclass calls the parent implementation directly, and
            // loadArgs pushes every argument in descriptor order, so the superclass must have a
            // method with this exact name and descriptor.
            generator.visitMethodInsn(Opcodes.INVOKESPECIAL, context.getSuperClassName(), methodInfo.methodName, methodInfo.methodDesc, false);

            invokeHookedMethod(methodCells.getSuffMethodCell(), generator);
            // returnValue picks the return opcode from the descriptor's return type, returning
            // whatever the superclass call left on the stack.
            generator.returnValue();
            generator.visitMaxs(0, 0);
            generator.visitEnd();

        } catch (Throwable throwable) {
            log.error("error createMethod:", throwable);
        }

    }

    /**
     * Loads each local with the opcode at the same position, e.g. opcodes [ALOAD, ALOAD] with
     * indexes [0, 1] push this and the first argument, then calls the hook. The pushed values must
     * match the hook's descriptor, and a null cell emits nothing.
     */
    private void invokeHookedMethod(MethodCell methodCell, MethodVisitor mv) {
        if (methodCell == null) return;

        for (int i = 0; i < methodCell.opcodes.size(); i++) {
            mv.visitVarInsn(methodCell.opcodes.get(i), methodCell.paramsIndex.get(i));
        }
        mv.visitMethodInsn(methodCell.invokeOpcode, methodCell.ownerClass, methodCell.methodName, methodCell.methodDesc, false);

    }

}
