/*
 * Holds an entire class in memory as an ASM tree, notes which expected lifecycle methods it
 * declares and which of its methods contain invokedynamic calls, then replays the class through a
 * chain of instrumenting visitors built for it. visitMethod runs for each method as it is read. It
 * removes the method's name-plus-descriptor key from the must-exist maps and wraps the method so
 * lambda call sites are recorded in the shared invokeDynamicNameDesc map. visitEnd then adjusts
 * the lambda local-variable slots, builds the chain with chainClassVisitor and calls accept. The
 * chain reads the class header (superName, access, interfaces) and the results of the method scan,
 * so it can only be built once the whole class has been read.
 */
package com.networkbench.agent.compile.adapter;

import com.networkbench.agent.compile.NBSStubPreMain;
import com.networkbench.agent.compile.adapter.dymamic.LambdaMethodInfo;
import com.networkbench.agent.compile.adapter.dymamic.NBSInvokeDynamicMethod;
import com.networkbench.agent.compile.adapter.dymamic.NBSLambdaMethodClassVisitor;
import com.networkbench.agent.compile.adapter.fragment.FragmentAnalyticsVisitor;
import com.networkbench.agent.compile.adapter.methodmonitor.FieldCell;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCell;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodCells;
import com.networkbench.agent.compile.adapter.methodmonitor.MethodMonitorHelper;
import com.networkbench.agent.compile.adapter.methodmonitor.NBSChangeOpcodes;
import com.networkbench.agent.compile.adapter.methodmonitor.NBSHookedClassMethod;
import com.networkbench.agent.compile.adapter.methodmonitor.NBSRunnableFieldHelper;
import com.networkbench.agent.compile.adapter.replaceSuper.MethodInfo;
import com.networkbench.agent.compile.adapter.runnable.NBSInjectFieldVisitor;
import com.networkbench.agent.compile.adapter.supermethod.NBSReplaceSuper;
import com.networkbench.agent.compile.adapter.supermethod.NBSSuperClassMethodHookHelper;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;
import com.networkbench.agent.compile.utils.IgnoreClassConfig;
import com.networkbench.agent.compile.utils.Proguard;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Extends ClassNode so nothing reaches the downstream visitor until visitEnd replays the buffered
 * class.
 */
public class NBSClassNodeHelper extends ClassNode {

    private NBSInstrumentationContext context;
    /**
     * Keyed by method name plus descriptor; entries still present after visitMethod are expected
     * methods that the class does not declare.
     */
    private Map<String, MethodCells> methodMustExists;
    /**
     * Starts as the downstream visitor passed in; visitEnd replaces it with the head of the built
     * chain.
     */
    private ClassVisitor originCV;
    /**
     * Filled by the NBSInvokeDynamicMethod wrappers during visitMethod and matched against name
     * plus descriptor of this class's methods in processLambdaMethod.
     */
    private final Map<String, LambdaMethodInfo> invokeDynamicNameDesc;
    /**
     * Set only when the fragment map was filled and the class declares onCreateView with a
     * descriptor listed there.
     */
    private boolean isFragment;
    private Map<String, MethodCells> fragmentMethodMustExists;
    private Log log;

    public NBSClassNodeHelper(NBSInstrumentationContext context, Map<String, MethodCells> methodMustExists, ClassVisitor cv, Log log) {
        super(Opcodes.ASM9);
        this.context = context;
        // Copied so the removals in visitMethod never change the caller's map.
        this.methodMustExists = new HashMap<>();
        this.methodMustExists.putAll(methodMustExists);
        this.originCV = cv;
        this.log = log;
        invokeDynamicNameDesc = new HashMap<>();
        isFragment = false;
        this.fragmentMethodMustExists = new HashMap<>();
        // Fragment detection runs only when the caller passed an empty must-exist map; otherwise
        // this map stays empty and isFragment stays false.
        if (this.methodMustExists.size() == 0) {
            fragmentMethodMustExists.putAll(MethodMonitorHelper.fragmentMethodMustExist);
        }

    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Removing each declared method leaves only the expected methods the class lacks, and
        // chainClassVisitor later drops those keys from its hook table.
        if (methodMustExists.containsKey(name + descriptor)) {
            methodMustExists.remove(name + descriptor);
        }

        if (fragmentMethodMustExists.containsKey(name + descriptor)) {
            fragmentMethodMustExists.remove(name + descriptor);
            // Only onCreateView marks the class as a fragment; other matching fragment methods are
            // just removed from the map.
            if (name.equals("onCreateView")) {
                isFragment = true;
            }
        }

        // super.visitMethod adds a MethodNode to methods; the wrapper is given that node's visitor
        // and the shared lambda map.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
        return new NBSInvokeDynamicMethod(mv, log, invokeDynamicNameDesc);
    }

    @Override
    public void visitEnd() {
        super.visitEnd();
        // Slot adjustment needs complete method nodes, including their local variable tables, so
        // it runs after super.visitEnd.
        processLambdaMethod();

        // The chain is built here because it needs superName, access, interfaces and the scan
        // results, and these are known only after the whole class has been read.
        originCV = chainClassVisitor();

        // Replays the buffered class into the chain; when chainClassVisitor returned the original
        // visitor, the class passes through without added visitors.
        this.accept(originCV);
    }

    private void createMethod(MethodCells methodCells) {
        MethodInfo methodInfo = methodCells.getDest();
        log.debug("new 11 createMethod name:" + methodInfo.methodName + ", methodDesc:" + methodInfo.methodDesc +
                ", className:" + context.getClassName() + ", getParentClassName:" + context.getSuperClassName());
        try {
            Method m = new Method(methodInfo.methodName, methodInfo.methodDesc);
            log.debug("this.originCV classname is:" + originCV.getClass().getName());
            if (originCV instanceof ClassWriter) {
                log.debug("this.originCV instanceof ClassWriter");
            } else {
                log.debug("this.originCV not instanceof ClassWriter");
            }
            MethodVisitor mv = originCV.visitMethod(methodInfo.methodAccess, methodInfo.methodName,
                    methodInfo.methodDesc, null, null);
            GeneratorAdapter mg = new GeneratorAdapter(methodInfo.methodAccess, m, mv);

            // 插入前置方法
            invokeHookedMethod(methodCells.getPrefMethodCell(), mg);

            // 调用super方法
            mg.loadThis();
            mg.loadArgs();
            mg.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, methodInfo.methodName, methodInfo.methodDesc, false);

            // 插入后置方法
            invokeHookedMethod(methodCells.getSuffMethodCell(), mg);

            mg.returnValue();
            mg.visitMaxs(0, 0);
            mg.visitEnd();
        } catch (Throwable throwable) {
            log.error("error createMethod:", throwable);
        }

    }

    private void invokeHookedMethod(MethodCell methodCell, MethodVisitor mv) {
        if (methodCell == null) {
            return;
        }
        for (int i = 0; i < methodCell.opcodes.size(); i++) {
            mv.visitVarInsn(methodCell.opcodes.get(i), methodCell.paramsIndex.get(i));
        }
        mv.visitMethodInsn(methodCell.invokeOpcode, methodCell.ownerClass, methodCell.methodName, methodCell.methodDesc, false);
    }

    /**
     * True when the direct superclass is a key in superHookMethods; chainClassVisitor then adds
     * NBSReplaceSuper with that entry.
     */
    public boolean isChangeSuperClassName() {
        if (superName != null && NBSSuperClassMethodHookHelper.superHookMethods.containsKey(superName)) {
            return true;
        }
        return false;
    }

    /**
     * For each method recorded in invokeDynamicNameDesc, walks its local variable table and
     * reports slots to its LambdaMethodInfo. Without a zero slot, only the variable at index 0 is
     * reported. Otherwise a variable is reported when no slot is known for its descriptor (-1) or
     * the known slot is higher than its index. Example: a known slot 3 and a variable of the same
     * descriptor at index 1 means index 1 is reported.
     */
    private void processLambdaMethod() {
        if (invokeDynamicNameDesc.size() > 0)
            for (MethodNode methodNode : methods) {
                if (invokeDynamicNameDesc.containsKey(methodNode.name + methodNode.desc)) {
                    log.debug("find dynamic method:" + methodNode.name + ", methodNode.desc:" + methodNode.desc);

                    List<LocalVariableNode> variableNodes = methodNode.localVariables;
                    for (LocalVariableNode localVariableNode : variableNodes) {
                        if (!invokeDynamicNameDesc.containsKey(methodNode.name + methodNode.desc)) {
                            break;
                        }

                        boolean zeroSlotExist = invokeDynamicNameDesc.get(methodNode.name + methodNode.desc)
                                .zeroSlotExist();
                        if (!zeroSlotExist) {
                            if (localVariableNode.index == 0) {
                                addVariableSlot(methodNode, localVariableNode);
                            }
                        } else {
                            int oldSlotIndex = invokeDynamicNameDesc.get(methodNode.name + methodNode.desc)
                                    .getVariableSlot(localVariableNode.desc);
                            if ((oldSlotIndex == -1) ||
                                    (oldSlotIndex > localVariableNode.index)) {
                                addVariableSlot(methodNode, localVariableNode);
                            }
                        }
                    }
                }
            }
    }

    /**
     * Passes the slot index and type descriptor to the method's LambdaMethodInfo; the callers have
     * already checked that the key is present.
     */
    private void addVariableSlot(MethodNode methodNode, LocalVariableNode localVariableNode) {
        invokeDynamicNameDesc.get(methodNode.name + methodNode.desc)
                .addVariableSlot(localVariableNode.index, localVariableNode.desc);
        log.debug("addVariableSlot localVariableNode.index:" + localVariableNode.index + ", localVariableNode.desc:"
                + localVariableNode.desc + ", name:" + localVariableNode.name);
    }

    public Map<String, LambdaMethodInfo> getInvokeDynamicNameDesc() {
        return invokeDynamicNameDesc;
    }

    public boolean isFragment() {
        return isFragment;
    }


    /**
     * Returns originCV untouched for classes already tagged as instrumented, classes with no name,
     * or classes listed in IgnoreClassConfig. Agent implementation classes get only
     * NBSAppAgentClassVisitor. Each visitor wraps the one before it, so the visitor built last
     * receives events first and originCV receives them last.
     */
    public ClassVisitor chainClassVisitor() {

        String className = context.getClassName();//获取当前操作类类名
        ClassVisitor cv = null;
        if (context.hasTag(NBSAnnotations.INSTRUMENTED)) {
            log.warning(MessageFormat.format("[{0}] class is already instrumented! skipping ...",
                    context.getFriendlyClassName()));
            return originCV;
        }

        if (null != className) {
            cv = originCV;
        } else {
            return originCV;
        }
        if (className.startsWith("com/networkbench/agent/impl")) {
            return new NBSAppAgentClassVisitor(originCV, context, log);
        } else if (IgnoreClassConfig.isIgnoreClass(className)) {
            return originCV;
        }

        Map<String, MethodCells> infos = new HashMap<>();

        if (NBSStubPreMain.applicationName == null) {
            log.debug("NBSStubPreMain.applicationName == null");
        }

        // The Application table takes precedence over the Activity one, so a class gets at most
        // one of the two sets.
        if (NBSStubPreMain.applicationName != null && NBSStubPreMain.applicationName.contains(className)) {
            infos.putAll(MethodMonitorHelper.applicationMethodMustExist);
        } else if (NBSStubPreMain.app != null && NBSStubPreMain.app.getActivityList().contains(context.getClassName())) {
            infos.putAll(MethodMonitorHelper.activityMethodMustExist);
        }

        // Drops hooks for expected methods the class does not declare, since visitMethod left only
        // those keys in methodMustExists.
        for (Map.Entry<String, MethodCells> entry : methodMustExists.entrySet()) {
            if (infos.containsKey(entry.getKey())) {
                infos.remove(entry.getKey());
            }
        }

        cv = new NBSAnnotatingClassVisitor(cv, context, log);


        if (superName != null && isChangeSuperClassName()) {
            cv = new NBSReplaceSuper(cv, context, log, NBSSuperClassMethodHookHelper.superHookMethods.get(superName), this);
        }
        // Field injection applies only when async monitoring is on and the class is not an
        // interface; a matching FieldCell also adds the runnable method hooks.
        if (Proguard.getInstance(log).asyncMonitor && (access & Opcodes.ACC_INTERFACE) == 0) {
            FieldCell fieldCell = getValidFieldCell(NBSRunnableFieldHelper.injectFields, superName, interfaces);
            if (fieldCell != null) {
                cv = new NBSInjectFieldVisitor(cv, context, log, fieldCell, this);//添加变量
                infos.putAll(NBSRunnableFieldHelper.runnableMethod);
            }
        }

        // RealWebSocket gets only its own hook table and an empty generic map, so the infos
        // gathered above are not used on this branch.
        if (className.equals("okhttp3/internal/ws/RealWebSocket")) {
            cv = new NBSHookedClassMethod(cv, context, log, MethodMonitorHelper.hookMethodsRealWebSocket, new HashMap<String, MethodCells>());
        } else {
            if (isFragment()) {
                infos.putAll(MethodMonitorHelper.fragmentMethodMustExist);
            }
            // hookMethods is added last, so it replaces any earlier entry that has the same key.
            infos.putAll(MethodMonitorHelper.hookMethods);

            cv = new NBSHookedClassMethod(cv, context, log, infos, NBSRunnableFieldHelper.hookGenericMethods);
        }

        // Lambda rewriting is added only when at least one invokedynamic method was recorded
        // during visitMethod.
        if (getInvokeDynamicNameDesc().size() > 0) {
            cv = new NBSLambdaMethodClassVisitor(cv, context, log, getInvokeDynamicNameDesc());
        }

        // NBSChangeOpcodes receives the combined application, activity and fragment tables
        // whichever set this class matched.
        cv = new NBSChangeOpcodes(cv, context, log, shouldChangeFinalMethods());

        cv = new FragmentAnalyticsVisitor(cv, context, log);

        cv = new NBSCreateMethodClassVisitor(cv, context, log);

        cv = new NBSWrapMethodClassVisitor(cv, context, log);

        if (cv != null) {
            return new NBSContextInitializationClassVisitor(cv, context);
        }

        return originCV;
    }

    /**
     * A superclass match takes precedence over interfaces; otherwise the first declared interface
     * found in infos is used, and null means no field is injected.
     */
    private FieldCell getValidFieldCell(Map<String, FieldCell> infos, String superName, List<String> interfaces) {
        if (null != superName && infos.containsKey(superName)) {
            return infos.get(superName);
        } else if (interfaces != null && interfaces.size() > 0) {
            for (String temp : interfaces) {
                if (infos.containsKey(temp)) {
                    return infos.get(temp);
                }
            }
        }

        return null;
    }


    /**
     * 需要去掉final修饰符的方法：Activity，Application，Fragment的定义配置在MethodMonitorHelper里面
     */
    private Map<String, MethodCells> shouldChangeFinalMethods() {
        // Later putAll calls replace equal keys, so fragment entries override activity ones, which
        // in turn override application ones.
        Map<String, MethodCells> shouldChangeFinalTag = new HashMap<>();
        shouldChangeFinalTag.putAll(MethodMonitorHelper.applicationMethodMustExist);
        shouldChangeFinalTag.putAll(MethodMonitorHelper.activityMethodMustExist);
        shouldChangeFinalTag.putAll(MethodMonitorHelper.fragmentMethodMustExist);
        return shouldChangeFinalTag;
    }
}
