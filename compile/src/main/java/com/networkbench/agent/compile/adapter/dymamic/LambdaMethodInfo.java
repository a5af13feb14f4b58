/*
 * Records one lambda implementation method found at an invokedynamic site: its name, its
 * descriptor, its kind, and a map from a parameter type descriptor to a local variable slot. Hooks
 * match a method against this record by its name and descriptor, then ask which slot holds a
 * parameter of a given type, getting -1 when none is recorded.
 */
package com.networkbench.agent.compile.adapter.dymamic;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * 记录InvokeDynamic的lambda方法的信息
 * 主要用于将离开Lambda表达式里面的变量，传递进入method的enter和exit
 */
public class LambdaMethodInfo {

    private String realMethodName;
    private String realMethodDesc;
    /**
     * Keyed by type descriptor, so only one slot is kept per type, and adding a second slot for
     * the same descriptor replaces the first.
     */
    private Map<String, ParamsInfo> localVariableSlot;
    private DynamicType dynamicType;


    class ParamsInfo {
        private int slotIndex;
        private String varDesc;

        public ParamsInfo(int slotIndex, String varDesc) {
            this.slotIndex = slotIndex;
            this.varDesc = varDesc;
        }

        @Override
        public String toString() {
            return "ParamsInfo{" +
                    "slotIndex=" + slotIndex +
                    ", varDesc='" + varDesc + '\'' +
                    '}';
        }
    }


    public LambdaMethodInfo(String realMethodName, String realMethodDesc, DynamicType dynamicType) {
        this.realMethodName = realMethodName;
        this.realMethodDesc = realMethodDesc;
        localVariableSlot = new HashMap<>();
        this.dynamicType = dynamicType;
    }

    public void addVariableSlot(int index, String paramsDesc) {
        localVariableSlot.put(paramsDesc, new ParamsInfo(index, paramsDesc));
    }

    /**
     * Both name and descriptor must match exactly, so overloads of the same lambda name do not
     * match.
     */
    public boolean isMethodFit(String methodName, String methodDesc) {

        if (realMethodName.equals(methodName) && realMethodDesc.equals(methodDesc)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "LambdaMethodInfo{" +
                "realMethodName='" + realMethodName + '\'' +
                ", realMethodDesc='" + realMethodDesc + '\'' +
                ", localVariableSlot=" + localVariableSlot +
                ", dynamicType=" + dynamicType +
                '}';
    }

    /**
     * Returns -1 when no slot is recorded for the descriptor, and callers test for -1 before
     * emitting a load.
     */
    public int getVariableSlot(String paramsDesc) {
        if (localVariableSlot != null && localVariableSlot.size() > 0 && localVariableSlot.containsKey(paramsDesc)) {
            return localVariableSlot.get(paramsDesc).slotIndex;
        }
        return -1;
    }

    /**
     * Returns an argument position, not a local slot. For "(ILandroid/view/View;)V" and
     * "Landroid/view/View;" it returns 1, and for several View arguments it returns the last one.
     * Position and slot differ once long or double arguments, or an instance method's this, come
     * before the match.
     */
    private int getClickViewParamIndex(String clickMethodDesc, String paramDesc) throws IllegalArgumentException {
        // 获取方法参数类型数组
        Type[] clickMethodParamType = Type.getArgumentTypes(clickMethodDesc);

        // 从后向前遍历参数类型数组，找到最后一个desc为指定类型的参数索引
        for (int i = clickMethodParamType.length - 1; i >= 0; i--) {
            if (clickMethodParamType[i].getDescriptor().equals(paramDesc)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True as soon as any slot is recorded, whatever its index.
     */
    public boolean zeroSlotExist() {
        return !localVariableSlot.isEmpty();

    }


}
