/*
 * Wraps one method so that a configured pre-hook call runs at entry and a suffix hook call runs at
 * each exit, each receiving values from chosen local slots. On entry, the parameters named by the
 * suffix MethodCell are first copied into fresh locals, so the suffix hook sees their entry values
 * even if the body later reassigns them. The pre-hook then loads its slots straight from the
 * parameters. onMethodExit, which AdviceAdapter calls before each return and throw, reloads the
 * saved copies in the same order and invokes the suffix method.
 */
package com.networkbench.agent.compile.adapter.methodmonitor;

import com.networkbench.agent.compile.adapter.fragment.NBSAnalyticsUtil;
import com.networkbench.agent.compile.compile.NBSInstrumentationContext;
import com.networkbench.agent.compile.log.Log;

import java.util.ArrayList;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

public class NBSMethodMonitorVisitor extends AdviceAdapter {
    protected final NBSInstrumentationContext context;
    protected final Log log;
    /**
     * Indices of the locals created on entry, in the same order as the suffix cell's opcodes;
     * onMethodExit requires both lists to have the same size.
     */
    ArrayList<Integer> localIds;
    private MethodCell methodCellPre;
    private MethodCell methodCellSuff;
    /**
     * Decides whether slot 0 holds this, which changes how parameter slots map onto argument
     * types.
     */
    private boolean isStaticMethod;

    public NBSMethodMonitorVisitor(final MethodVisitor mv, final int access,
                                   final String name, final String desc, NBSInstrumentationContext context, MethodCell methodCellPre, MethodCell methodCellSuff) {
        super(ASM9, mv, access, name, desc);
        this.context = context;
        this.log = context.getLog();
        this.methodCellPre = methodCellPre;
        this.methodCellSuff = methodCellSuff;

        if ((access & ACC_STATIC) != 0) {
            isStaticMethod = true;
        }

        localIds = new ArrayList<>();
        log.debug("NBSMethodMonitorVisitor access:" + access + ", name:" + name + ", desc:" + desc);
        // Every constructed visitor flags the class as modified, whether or not any hook code ends
        // up being emitted.
        this.context.markModified();
    }


    @Override
    protected void onMethodEnter() {
        super.onMethodEnter();
        if (methodCellSuff != null && methodCellSuff.paramsIndex.size() > 0) {
            log.debug("className:" + context.getClassName() + ", this.methodDesc:" + this.methodDesc + ", isStatic:" + isStaticMethod);
            Type[] types = null;
            if (isStaticMethod) {
                types = Type.getArgumentTypes(methodDesc);
            } else {
                //添加this
                Type[] args = Type.getArgumentTypes(methodDesc);
                // For an instance method the types array is indexed like the local slots, with
                // entry 0 being the owning class; for run()V with paramsIndex [0], the saved local
                // gets the class's own type.
                types = new Type[args.length + 1];
                types[0] = Type.getType("L" + context.getClassName() + ";");
                for (int i = 0; i < args.length; i++) {
                    types[i + 1] = args[i];
                }
            }
            for (int i = 0; i < methodCellSuff.paramsIndex.size(); i++) {
                int localId = newLocal(types[methodCellSuff.paramsIndex.get(i)]);
                // Loads the parameter with the configured opcode and writes it into the new local
                // using the opcode NBSAnalyticsUtil.convertOpcodes derives from it. mv is used
                // directly because newLocal already returns an index in the rewritten numbering,
                // which the sorter's own visitVarInsn would remap again.
                mv.visitVarInsn(methodCellSuff.opcodes.get(i), methodCellSuff.paramsIndex.get(i));
                mv.visitVarInsn(NBSAnalyticsUtil.convertOpcodes(methodCellSuff.opcodes.get(i)), localId);
                localIds.add(localId);
                log.debug("load localId:" + localId);
            }
        }

        if (methodCellPre == null) return;
        log.debug("NBSMethodMonitorVisitor onMethodEnter name:" + methodCellPre.methodName + ", desc:" + methodCellPre.methodDesc + ", Opcodes:" + methodCellPre.opcodes.size());
        invokeHookedPreMethod(methodCellPre);
    }

    @Override
    protected void onMethodExit(int opcode) {
        super.onMethodExit(opcode);
        if (methodCellSuff == null) return;
        // If the suffix cell lists opcodes but no parameter indices, no locals were saved, so the
        // hook is skipped with a warning instead of emitting loads of locals that were never
        // created.
        if (methodCellSuff.opcodes.size() != localIds.size()) {
            log.warning("methodCellSuff.opcodes.size() != localIds.size()");
            return;
        }
        log.debug("NBSMethodMonitorVisitor onMethodExit name:" + methodCellSuff.methodName + ", desc:" + methodCellSuff.methodDesc);
        invokeHookedSuffixMethod(methodCellSuff);
    }

    private void invokeHookedPreMethod(MethodCell methodCell) {
        for (int i = 0; i < methodCell.opcodes.size(); i++) {
            // Pre-hook arguments come straight from the method's parameter slots, which lie below
            // the first remapped local and so pass through the sorter unchanged.
            super.visitVarInsn(methodCell.opcodes.get(i), methodCell.paramsIndex.get(i));
        }
        super.visitMethodInsn(methodCell.invokeOpcode, methodCell.ownerClass, methodCell.methodName, methodCell.methodDesc, false);
    }

    private void invokeHookedSuffixMethod(MethodCell methodCell) {
        for (int i = 0; i < methodCell.opcodes.size(); i++) {
            mv.visitVarInsn(methodCell.opcodes.get(i), localIds.get(i));
        }

        mv.visitMethodInsn(methodCell.invokeOpcode, methodCell.ownerClass, methodCell.methodName, methodCell.methodDesc, false);
    }
}
