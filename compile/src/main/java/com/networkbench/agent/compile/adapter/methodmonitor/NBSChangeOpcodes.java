/*
 * Class visitor that clears ACC_FINAL from each visited method whose name + desc key appears in
 * the supplied table. It passes every method, changed or not, on to the next visitor.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NBSChangeOpcodes extends ClassVisitor {

    private final NBSInstrumentationContext context;


    /**
     * Keys are the method name followed directly by its descriptor, the form built in
     * MethodMonitorHelper.
     */
    private Map<String, MethodCells> methodMustExists;


    public NBSChangeOpcodes(ClassVisitor cv, NBSInstrumentationContext context, Log log, Map<String, MethodCells> methodMustExists) {
        super(Opcodes.ASM9, cv);

        this.context = context;
        this.methodMustExists = methodMustExists;

    }


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Only the final bit is cleared, so other flags pass through unchanged. For example,
        // access 0x11 (public final) becomes 0x01 and marks the context modified, while 0x01 stays
        // as it is and leaves the context untouched.
        if (methodMustExists.containsKey(name + desc)) {
            //把代码有final修饰的方法改成非final修饰符的
            int newAccess = access & ~Opcodes.ACC_FINAL;
            if (newAccess != access) {
                context.markModified();
                access = newAccess;
            }
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }


}
