package com.networkbench.agent.impl.fragmentadapt;

import java.lang.reflect.Method;

/**
 * Visibility and id of a fragment object of any Fragment class (framework, support or androidx),
 * read through its public methods.
 */
public class FragmentVisibility {

    /** Visible unless hidden or hinted invisible to the user. */
    public static boolean isFragmentVisible(Object fragment) {
        if (fragment == null) {
            return false;
        }
        return !call(fragment, "isHidden", false) && call(fragment, "getUserVisibleHint", true);
    }

    /** The class name and identity of this fragment object. */
    public static String getFragmentId(Object fragment) {
        return fragment.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(fragment));
    }

    private static boolean call(Object fragment, String method, boolean fallback) {
        try {
            Method m = fragment.getClass().getMethod(method);
            return (Boolean) m.invoke(fragment);
        } catch (Exception e) {
            return fallback;
        }
    }
}
