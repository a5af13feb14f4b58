package com.networkbench.agent.compile.adapter.fragment;

import org.objectweb.asm.Opcodes;

public class NBSAnalyticsUtil {

    /** Direct subclasses of the framework, support or androidx Fragment. */
    public static boolean isInstanceOfFragment(String superName) {
        return "android/app/Fragment".equals(superName)
                || "android/support/v4/app/Fragment".equals(superName)
                || "androidx/fragment/app/Fragment".equals(superName);
    }

    /** The store opcode that matches a load opcode: ILOAD gives ISTORE, ALOAD gives ASTORE. */
    public static int convertOpcodes(int loadOpcode) {
        return loadOpcode + (Opcodes.ISTORE - Opcodes.ILOAD);
    }
}
