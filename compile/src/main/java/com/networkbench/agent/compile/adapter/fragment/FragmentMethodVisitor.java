/*
 * Instruments Fragment lifecycle methods that a Fragment subclass already declares. On entry it
 * copies this and the arguments into fresh locals. On every exit it reloads those copies and calls
 * the matching static method on FragmentTrackHelper. It also records the method's name plus
 * descriptor in a set shared with FragmentHookHelper, which then skips generating that method.
 * onMethodEnter must fill localIds before any exit code reads it.
 */
package com.networkbench.agent.compile.adapter.fragment;

import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.ArrayList;
import java.util.HashSet;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class FragmentMethodVisitor extends AdviceAdapter {
    protected final NBSInstrumentationContext context;
    protected final Log log;
    private String name;
    private int access;
    /**
     * New local slots from newLocal, in the same order as the cell's opcodes. Set on entry and
     * read at each exit; both steps check the same superclass and config conditions.
     */
    ArrayList<Integer> localIds;
    private final HashSet<String> mVisitedFragMethods;

    public FragmentMethodVisitor(MethodVisitor mv, int access, String name, String desc, NBSInstrumentationContext context, HashSet<String> visitedFragMethods) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.access = access;
        this.context = context;
        this.log = context.getLog();
        this.name = name;
        mVisitedFragMethods = visitedFragMethods;
    }

    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        String nameDesc = name + methodDesc;

        if (NBSAnalyticsUtil.isInstanceOfFragment(context.getSuperClassName())) {
            if (NBSFragmentHookConfig.FRAGMENT_METHODS.get(nameDesc) != null) {
                NBSAnalyticsMethodCell sensorsAnalyticsMethodCell = NBSFragmentHookConfig.FRAGMENT_METHODS.get(nameDesc);
                localIds = new ArrayList<>();
                Type[] args = Type.getArgumentTypes(methodDesc);
                // Slot 0 holds this, so the declaring class's type is placed first. types[i] then
                // matches the value loaded from slot i.
                Type[] types = new Type[args.length + 1];
                // this
                types[0] = Type.getType("L" + context.getClassName() + ";");

                for (int i = 0; i < args.length; i++) {
                    types[i + 1] = args[i];
                }

                for (int i = 0; i < sensorsAnalyticsMethodCell.paramsCount; i++) {
                    // 索引对应的局部变量
                    int localId = newLocal(types[i]);

                    // popVar(Long / Double) 会占用2个 LocalSlotId
                    mv.visitVarInsn(sensorsAnalyticsMethodCell.opcodes.get(i), i);
                    mv.visitVarInsn(NBSAnalyticsUtil.convertOpcodes(sensorsAnalyticsMethodCell.opcodes.get(i)),
                            localId);
                    localIds.add(localId);
                }
                context.markModified();
            }
        }
    }

    @Override
    public void onMethodExit(int opcode) {
        super.onMethodExit(opcode);
        // AdviceAdapter calls this before every return and athrow, so the hook call is inserted at
        // each exit point, including throws.
        handleCode();
    }

    private void handleCode() {
        String nameDesc = name + methodDesc;
        if (NBSAnalyticsUtil.isInstanceOfFragment(context.getSuperClassName())) {
            NBSAnalyticsMethodCell sensorsAnalyticsMethodCell = NBSFragmentHookConfig.FRAGMENT_METHODS.get(nameDesc);
            if (sensorsAnalyticsMethodCell != null) {
                // 记录已经 hook 过的方法，防止 Fragment 重复插入 super.methodName()
                mVisitedFragMethods.add(nameDesc);
                // 插入 nb 方法
                for (int i = 0; i < sensorsAnalyticsMethodCell.paramsCount; i++) {
                    // Pushes the saved copies in the same order they were taken: this first, then
                    // the arguments, matching agentDesc.
                    mv.visitVarInsn(sensorsAnalyticsMethodCell.opcodes.get(i), localIds.get(i));
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/networkbench/agent/impl/fragmentadapt/FragmentTrackHelper", sensorsAnalyticsMethodCell.agentName,
                        sensorsAnalyticsMethodCell.agentDesc, false);
            }
        }
    }
}
