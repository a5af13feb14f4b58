/*
 * Static lookup tables for other instrumentation code: which types get an injected tracking field,
 * and which method signatures or names get wrapped with entry and exit hooks. All four
 * injectFields entries describe the same field, and all four method keys share a single
 * MethodCells instance, so changing that instance affects every key.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;

public class NBSRunnableFieldHelper {
    private static final String NBS_HANDLER_NAME = "nbsHandler";
    private static final String NBS_HANDLER_CLASS_NAME = "Lcom/networkbench/agent/impl/instrumentation/NBSRunnableInspect;";
    private static final String NBS_RUNNABLE_CLASS_NAME = "com/networkbench/agent/impl/instrumentation/NBSRunnableInstrumentation";

    public static final Map<String, MethodCells> runnableMethod = new HashMap<String, MethodCells>();

    public static final Map<String, MethodCells> hookGenericMethods = new HashMap<String, MethodCells>();


    /**
     * Maps an internal type name to the field to add: a public transient nbsHandler of type
     * NBSRunnableInspect with no constant initial value.
     */
    public static final Map<String, FieldCell> injectFields = new HashMap<String, FieldCell>();

    static {
        injectFields.put("android/os/Handler", new FieldCell(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, NBS_HANDLER_NAME, NBS_HANDLER_CLASS_NAME, null));
        injectFields.put("android/os/AsyncTask", new FieldCell(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, NBS_HANDLER_NAME, NBS_HANDLER_CLASS_NAME, null));
        injectFields.put("java/lang/Runnable", new FieldCell(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, NBS_HANDLER_NAME, NBS_HANDLER_CLASS_NAME, null));
        injectFields.put("java/util/concurrent/Callable", new FieldCell(Opcodes.ACC_PUBLIC | Opcodes.ACC_TRANSIENT, NBS_HANDLER_NAME, NBS_HANDLER_CLASS_NAME, null));
        // Both hooks load slot 0 with ALOAD, which is this, and pass it as an Object to
        // preRunMethod and sufRunMethod on NBSRunnableInstrumentation.
        MethodCells cells = new MethodCells(
                new MethodCell("preRunMethod",
                        "(Ljava/lang/Object;)V",
                        NBS_RUNNABLE_CLASS_NAME,
                        Arrays.asList(Opcodes.ALOAD),
                        Arrays.asList(0)),             //run方法到参数索引0是this, ALOAD表示是对象类型
                new MethodCell("sufRunMethod",
                        "(Ljava/lang/Object;)V",
                        NBS_RUNNABLE_CLASS_NAME,
                        Arrays.asList(Opcodes.ALOAD),
                        Arrays.asList(0))
        );

        // Keys here are the method name plus descriptor, whereas hookGenericMethods keys are
        // method names alone.
        runnableMethod.put("handleMessage(Landroid/os/Message;)V", cells);
        runnableMethod.put("run()V", cells);
        hookGenericMethods.put("doInBackground", cells);
        hookGenericMethods.put("call", cells);
    }
}
