/*
 * Describes one method call to emit: its name, descriptor, owner class and invoke opcode. It also
 * holds parallel lists that pair each parameter index with an opcode. The constructor checks that
 * these two lists have the same size.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import java.util.List;

import org.objectweb.asm.Opcodes;

public class MethodCell {
    public String methodName;
    public String methodDesc;
    public String ownerClass;
    public List<Integer> opcodes;
    public List<Integer> paramsIndex;
    public int invokeOpcode;

    public MethodCell(String _methodName, String _methodDesc, String _ownerClass, List<Integer> _opcodes,
                      List<Integer> _paramsIndex) {
        // Defaults the call to INVOKESTATIC.
        this(_methodName, _methodDesc, _ownerClass, _opcodes, _paramsIndex, Opcodes.INVOKESTATIC);
    }

    public MethodCell(String _methodName, String _methodDesc, String _ownerClass, List<Integer> _opcodes,
                      List<Integer> _paramsIndex, int invokeOpcode) {
        methodName = _methodName;
        methodDesc = _methodDesc;
        ownerClass = _ownerClass;
        opcodes = _opcodes;
        paramsIndex = _paramsIndex;
        this.invokeOpcode = invokeOpcode;
        // Code walks opcodes and paramsIndex with one index. For example, two opcodes with one
        // index throw a RuntimeException here, at construction.
        if (opcodes.size() != paramsIndex.size()) {
            throw new RuntimeException("error opcodes size is not equals paramsIndex, methodName:" + _methodName + ", methodDesc:" + _methodDesc);
        }
    }
}
