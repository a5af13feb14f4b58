/*
 * Builds a fixed lookup table once, when the class is initialised, of four fragment methods and
 * the hook each one maps to.
 */
package com.networkbench.agent.compile.adapter.fragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.Opcodes;

/**
 * The fragment methods handed to FragmentTrackHelper, keyed by name + descriptor. onResume is not
 * here: NBSFragmentSession hands it on, so no fragment reports it twice.
 */
public class NBSFragmentHookConfig {
    /**
     * Keys are the name followed by the descriptor, e.g. onPause()V; a second cell with the same
     * key would replace the first.
     */
    public static final Map<String, NBSAnalyticsMethodCell> FRAGMENT_METHODS = new HashMap<>();

    static {
        // Load i reads local slot i, so this, the view and the bundle come from slots 0, 1 and 2;
        // this works only because every argument takes one slot.
        add(new NBSAnalyticsMethodCell("onViewCreated", "(Landroid/view/View;Landroid/os/Bundle;)V",
                "onFragmentViewCreated", "(Ljava/lang/Object;Landroid/view/View;Landroid/os/Bundle;)V",
                Arrays.asList(Opcodes.ALOAD, Opcodes.ALOAD, Opcodes.ALOAD)));
        add(new NBSAnalyticsMethodCell("onPause", "()V",
                "trackFragmentPause", "(Ljava/lang/Object;)V",
                Arrays.asList(Opcodes.ALOAD)));
        // The boolean argument is loaded with ILOAD because the JVM keeps booleans as ints, and
        // the hook takes this as an Object first.
        add(new NBSAnalyticsMethodCell("setUserVisibleHint", "(Z)V",
                "trackFragmentSetUserVisibleHint", "(Ljava/lang/Object;Z)V",
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD)));
        add(new NBSAnalyticsMethodCell("onHiddenChanged", "(Z)V",
                "trackOnHiddenChanged", "(Ljava/lang/Object;Z)V",
                Arrays.asList(Opcodes.ALOAD, Opcodes.ILOAD)));
    }

    private static void add(NBSAnalyticsMethodCell cell) {
        FRAGMENT_METHODS.put(cell.name + cell.desc, cell);
    }
}
