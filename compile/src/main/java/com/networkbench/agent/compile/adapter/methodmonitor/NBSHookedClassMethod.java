/*
 * Class visitor that wraps each eligible method found in either hook table in an
 * NBSMethodMonitorVisitor, built from that entry's prefix and suffix cells. All other methods
 * reach the next visitor unchanged. Abstract and static methods are never wrapped. An exact name +
 * descriptor entry takes precedence over a bare-name generic entry.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NBSHookedClassMethod extends ClassVisitor {

    private final NBSInstrumentationContext context;

    private final Log log;

    private Map<String, MethodCells> hookMethods;
    /**
     * Keyed by bare method name, unlike hookMethods, which is keyed by name + descriptor.
     */
    private Map<String, MethodCells> hookGenericMethods;

    public NBSHookedClassMethod(ClassVisitor cv, NBSInstrumentationContext context, Log log, Map<String, MethodCells> hookMethods, Map<String, MethodCells> hookGenericMethods) {
        super(Opcodes.ASM9, cv);
        this.context = context;
        this.log = log;
        this.hookMethods = hookMethods;
        this.hookGenericMethods = hookGenericMethods;

    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
                                     String desc, String signature, String[] exceptions) {
        // The downstream visitor is created first for every method. A matched method's monitor
        // visitor then writes through it, and an unmatched method gets it back directly.
        MethodVisitor parent = super.visitMethod(access, name, desc, signature, exceptions);
        MethodCells methodCells = null;
        if (isAccessValid(access)) {
            methodCells = getValidMethodCells(access, name, desc);
            if (methodCells != null) {
                // Only the prefix and suffix cells are read here, and either may be null for
                // entry-only entries. Any MethodInfo or count an entry holds is ignored by this
                // visitor.
                return new NBSMethodMonitorVisitor(parent, access, name, desc, context, methodCells.getPrefMethodCell(), methodCells.getSuffMethodCell());
            }
        }
        return parent;
    }

    /**
     * An exact name + descriptor match wins. The generic table is looked up by bare name, so one
     * entry there matches every overload but a compiler bridge, which only calls the typed method
     * that gets the hooks. Returns null when neither table has the method.
     */
    private MethodCells getValidMethodCells(int access, String name, String desc) {
        if (hookMethods.containsKey(name + desc)) {
            return hookMethods.get(name + desc);
        } else if (hookGenericMethods.containsKey(name) && (access & Opcodes.ACC_BRIDGE) == 0) {
            return hookGenericMethods.get(name);
        }

        return null;
    }


    /**
     * 只有非抽象、非静态、非接口的方法才可以插桩
     */
    private boolean isAccessValid(int access) {
        // The tests compare with > 0 or != 0. Both work because each of these ASM flags is a
        // single low bit, so the masked result is either 0 or positive.
        if ((access & Opcodes.ACC_ABSTRACT) > 0) {
            return false;
        }

        if ((access & Opcodes.ACC_STATIC) > 0) {
            return false;
        }

        if ((access & Opcodes.ACC_INTERFACE) != 0) {
            return false;
        }

        return true;
    }


}
