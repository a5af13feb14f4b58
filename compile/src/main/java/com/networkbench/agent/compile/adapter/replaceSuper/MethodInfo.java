/*
 * Holds a method's name, descriptor, access flags and a list of opcodes for its descriptor; the
 * two-argument constructor leaves the access at zero and starts with an empty opcode list.
 */
package com.networkbench.agent.compile.adapter.replaceSuper;

import java.util.ArrayList;
import java.util.List;

public class MethodInfo {
    public String methodDesc = "";
    public String methodName = "";
    public int methodAccess;
    public List<Integer> methodDescOpcodes;

    public MethodInfo(String methodName, String methodDesc) {
        this.methodDesc = methodDesc;
        this.methodName = methodName;
        methodDescOpcodes = new ArrayList<Integer>();
    }

    public MethodInfo(String methodName, String methodDesc, int methodAccess,  List<Integer> opcodesDesc) {
        this.methodDesc = methodDesc;
        this.methodName = methodName;
        this.methodAccess = methodAccess;
        methodDescOpcodes = opcodesDesc;
    }
}
