/*
 * Watches invokedynamic instructions and, for each one that builds a View.OnClickListener for
 * onClick, records the lambda implementation method in a map supplied by the caller, keyed by name
 * plus descriptor. Every instruction, matched or not, is then passed on unchanged. Because the
 * caller owns the map, the entries stay available to later class passes.
 */
package com.networkbench.agent.compile.adapter.dymamic;

import com.networkbench.agent.compile.adapter.NBSMethodAdapter;
import com.networkbench.agent.compile.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;

public class NBSInvokeDynamicMethod extends NBSMethodAdapter {

    /**
     * Maps an interface method name to a type descriptor that must appear in the invokedynamic
     * descriptor, which ends with the functional interface type that the call site returns.
     */
    private static final Map<String, String> hookedDynamicInsnMethod = new HashMap<>();
    private final Map<String, LambdaMethodInfo> invokeDynamicNameDesc;

    static {
        hookedDynamicInsnMethod.put("onClick", "Landroid/view/View$OnClickListener;");
    }

    protected final Log log;


    public NBSInvokeDynamicMethod(MethodVisitor methodVisitor, Log log, Map<String, LambdaMethodInfo> invokeDynamicNameDesc) {
        super(methodVisitor);
        this.log = log;
        this.invokeDynamicNameDesc = invokeDynamicNameDesc;

    }

    @Override
    public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {

        // For LambdaMetafactory the bootstrap arguments are the erased interface method type, the
        // implementation method handle and the instantiated type, so index 1 is the lambda body.
        // The length check guards that index.
        if (bootstrapMethodArguments.length > 2 && isDynamicInsnFitHook(name, descriptor)) {
            Handle realMethod = (Handle) bootstrapMethodArguments[1];
            addDynamicInsnToMap(calcDynamicType(name), realMethod.getName(), realMethod.getDesc());
        }

        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    }

    /**
     * 判断dynamicInsn是不是我们的目标
     */
    private boolean isDynamicInsnFitHook(String name, String descriptor) {
        // Substring match: "(Lcom/a/B;)Landroid/view/View$OnClickListener;" matches because the
        // listener type is its return type.
        if (hookedDynamicInsnMethod.containsKey(name) && descriptor.contains(hookedDynamicInsnMethod.get(name))) {
            return true;
        }
        return false;
    }

    private void addDynamicInsnToMap(DynamicType dynamicType, String name, String desc) {
        LambdaMethodInfo lambdaMethodInfo = new LambdaMethodInfo(name, desc, dynamicType);
        // A second site that uses the same implementation method replaces the earlier record.
        invokeDynamicNameDesc.put(name + desc, lambdaMethodInfo);

        log.debug("addDynamicInscToMap type is:" + dynamicType + ", name:" + name + ", desc:" + desc);
    }

    /**
     * Returns ON_CLICK for any name, so every recorded site is treated as a click.
     */
    private DynamicType calcDynamicType(final String methodName) {
        String onClickMethodName = "onClick";
        if (methodName.equals(onClickMethodName)) {
            return DynamicType.ON_CLICK;
        }
        return DynamicType.ON_CLICK;
    }

}
