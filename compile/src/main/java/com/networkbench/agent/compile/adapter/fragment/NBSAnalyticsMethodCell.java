package com.networkbench.agent.compile.adapter.fragment;

import java.util.List;

import org.objectweb.asm.MethodVisitor;

/**
 * A fragment method (name, desc) and the agent hook it hands its arguments to. opcodes holds one
 * load opcode for this and each argument, paramsCount of them.
 */
public class NBSAnalyticsMethodCell {
    public String name;
    public String desc;
    public String agentName;
    public String agentDesc;
    public int paramsCount;
    public List<Integer> opcodes;

    public NBSAnalyticsMethodCell(String name, String desc, String agentName, String agentDesc, List<Integer> opcodes) {
        this.name = name;
        this.desc = desc;
        this.agentName = agentName;
        this.agentDesc = agentDesc;
        this.opcodes = opcodes;
        this.paramsCount = opcodes.size();
    }

    /** Loads this and the arguments and calls owner's version of the method. */
    public void visitMethod(MethodVisitor mv, int invokeOpcode, String owner) {
        loadParams(mv);
        mv.visitMethodInsn(invokeOpcode, owner, name, desc, false);
    }

    /** Loads this and the arguments and calls the agent hook on owner. */
    public void visitHookMethod(MethodVisitor mv, int invokeOpcode, String owner) {
        loadParams(mv);
        mv.visitMethodInsn(invokeOpcode, owner, agentName, agentDesc, false);
    }

    private void loadParams(MethodVisitor mv) {
        for (int i = 0; i < paramsCount; i++) {
            mv.visitVarInsn(opcodes.get(i), i);
        }
    }
}
