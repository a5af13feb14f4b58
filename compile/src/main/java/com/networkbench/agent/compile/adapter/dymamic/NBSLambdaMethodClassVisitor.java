/*
 * Wraps every method of the class, constructors and static methods included, in an
 * NBSLambdaMethodHook that shares one map of recorded lambda implementation methods. The hook
 * itself decides, per method, whether to instrument it, so this visitor never filters.
 */
package com.networkbench.agent.compile.adapter.dymamic;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * 替换Lambda表达式里面方法，如果Lambda表达式中有点击事件，则进行Method Enter Exit操作
 */
public class NBSLambdaMethodClassVisitor extends ClassVisitor {
    private final NBSInstrumentationContext context;
    private final Log log;
    private final Map<String, LambdaMethodInfo> invokeDynamicNameDescClick;

    public NBSLambdaMethodClassVisitor(ClassVisitor cv, NBSInstrumentationContext context, Log log,
                                       Map<String, LambdaMethodInfo> invokeDynamicNameDescClick) {
        super(Opcodes.ASM9, cv);
        this.context = context;
        this.log = log;
        this.invokeDynamicNameDescClick = invokeDynamicNameDescClick;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        // Wraps the next visitor's method visitor, so the hook's inserted calls flow on down the
        // chain.
        return new NBSLambdaMethodHook(super.visitMethod(access, name, descriptor,
                signature, exceptions), access, name, descriptor, context, invokeDynamicNameDescClick);
    }
}
