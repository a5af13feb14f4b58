package com.networkbench.agent.compile.adapter.supermethod;

import com.networkbench.agent.compile.adapter.replaceSuper.MethodInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;

/**
 * The new superclass plus the methods that must call into it once the superclass is replaced.
 */
public class ReplaceMethodInfo {
    public String newSuperClass = "";
    /**
     * For example "onCreate" + "(Landroid/os/Bundle;)V" gives "onCreate(Landroid/os/Bundle;)V".
     * Method descriptors start with "(", so two different pairs can't join into the same key.
     */
    private Map<String, MethodInfo> methods;  //<methodName+methodDesc, MethodInfo>

    public ReplaceMethodInfo(String newSuperClass) {
        this.newSuperClass = newSuperClass;
        methods = new HashMap<String, MethodInfo>();
    }


    //add method in the class based on the method name search
    public ReplaceMethodInfo addMethodInfo(String methodName, String methodDesc) {
        // When no access is given, the default is public.
        return addMethodInfo(methodName, methodDesc, Opcodes.ACC_PUBLIC);
    }

    //add method in the class based on the method name search
    public ReplaceMethodInfo addMethodInfo(String methodName, String methodDesc, int methodAccess) {
        // Adding the same name and descriptor again replaces the earlier entry.
        methods.put(methodName + methodDesc, new MethodInfo(methodName, methodDesc, methodAccess, new ArrayList<Integer>()));
        // Returns this so several calls can be chained.
        return this;
    }

    //check whether a method with this name and descriptor was added
    public boolean isMethodContains(String methodName, String methodDesc) {
        return methods.containsKey(methodName + methodDesc);
    }

}
