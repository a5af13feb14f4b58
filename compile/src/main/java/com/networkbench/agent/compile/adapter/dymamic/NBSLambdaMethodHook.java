/*
 * Adds click tracing to lambda implementation methods recorded in the shared map. At entry it
 * loads the local slot recorded for an android.view.View parameter and calls the static
 * NBSActionInstrumentation.onClickEventEnter(View). At each exit it calls onClickEventExit().
 * Methods not in the map, or records with no View slot, pass through untouched, and the class is
 * marked modified only when code is inserted.
 */
package com.networkbench.agent.compile.adapter.dymamic;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.Map;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

public class NBSLambdaMethodHook extends AdviceAdapter {

    public static final String TRACE_ACTION_METHOD_CLASSNAME = "com/networkbench/agent/impl/instrumentation/NBSActionInstrumentation";
    private static final String CLICK_VIEW_PARAM_DESC = "Landroid/view/View;";


    protected final NBSInstrumentationContext context;
    protected final Log log;
    private String name; // 方法名
    private int access; // 方法的修饰符

    private final Map<String, LambdaMethodInfo> invokeDynamicNameDescClick;

    public NBSLambdaMethodHook(MethodVisitor mv, int access, String name, String desc, NBSInstrumentationContext context,
                               Map<String, LambdaMethodInfo> invokeDynamicNameDescClick) {
        super(Opcodes.ASM9, mv, access, name, desc);

        this.access = access;
        this.context = context;
        // Logs through the context's log.
        this.log = context.getLog();
        this.name = name;
        this.invokeDynamicNameDescClick = invokeDynamicNameDescClick;
    }


    @Override
    protected void onMethodEnter() {
        Type targetType = Type.getObjectType(TRACE_ACTION_METHOD_CLASSNAME);

        log.debug("action method, name:" + name + ", method desc:" + methodDesc);
        // The lookup key must be built the same way as the recorded one, name followed directly by
        // descriptor.
        if (invokeDynamicNameDescClick.containsKey(this.name + this.methodDesc)) {

            try {
                int realParmIndex = invokeDynamicNameDescClick.get(this.name + this.methodDesc).getVariableSlot(CLICK_VIEW_PARAM_DESC);
                log.debug("realParmIndex :" + realParmIndex);
                if (-1 != realParmIndex) {
                    // The slot must hold a View reference at entry, since ALOAD pushes it as the
                    // sole argument of onClickEventEnter.
                    super.visitVarInsn(Opcodes.ALOAD, realParmIndex);
                    Method actionM = new Method("onClickEventEnter", "(Landroid/view/View;)V");
                    super.invokeStatic(targetType, actionM);
                    context.markModified();
                } else {
                    log.debug("not find Landroid/view/View , return!");
                }
            } catch (IllegalArgumentException exception) {
                log.error("error not find click view param in lambda function, please check");
            }


        }

    }


    @Override
    protected void onMethodExit(int opcode) {
        Type targetType = Type.getObjectType(TRACE_ACTION_METHOD_CLASSNAME);

        // Exit uses the same map and -1 test as entry, so an exit call is inserted only into
        // methods that also received the enter call.
        if (invokeDynamicNameDescClick.containsKey(this.name + this.methodDesc)) {

            int realParmIndex = invokeDynamicNameDescClick.get(this.name + this.methodDesc).getVariableSlot(CLICK_VIEW_PARAM_DESC);
            if (-1 != realParmIndex) {
                // AdviceAdapter calls this before each return and each explicit athrow, so an
                // exception thrown by a callee leaves without the exit call.
                log.debug("add to onClick exit");
                Method actionM = new Method("onClickEventExit", "()V");
                super.invokeStatic(targetType, actionM);
                context.markModified();
            }

        }
    }


}
