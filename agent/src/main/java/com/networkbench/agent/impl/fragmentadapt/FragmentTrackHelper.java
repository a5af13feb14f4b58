/*
 * Relays fragment lifecycle events to a static set of registered FragmentLifecycleCallbacks. Each
 * track method first returns when the UI module is disabled or FragmentVisibility reports the
 * fragment as not visible. It then calls every registered callback, logging an Exception from any
 * one and continuing with the rest. Pause and user-visible-hint events are also passed to
 * NBSFragmentSession after the callbacks. The fragment is typed as Object, and every Throwable is
 * caught and logged, so no error reaches the calling lifecycle method.
 */
package com.networkbench.agent.impl.fragmentadapt;

import android.os.Bundle;
import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.AgentCore;
import com.networkbench.agent.impl.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class FragmentTrackHelper {

    private static final String TAG = "NBSAgent.FragmentTrackHelper";

    /**
     * Shared by all callers, with no defined call order. A callback must not add or remove
     * callbacks while it is being dispatched: the iterator would throw
     * ConcurrentModificationException outside the per-callback try, and the outer catch would end
     * the loop.
     */
    private static final Set<FragmentLifecycleCallbacks> fragmentCallbacks = new HashSet<FragmentLifecycleCallbacks>();

    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        try {
            if (!isUiEnabled()) {
                Logger.debug(TAG, "ui is close, skip");
                return;
            }

            if (!FragmentVisibility.isFragmentVisible(fragment)) {
                return;
            }

            for (FragmentLifecycleCallbacks callbacks : fragmentCallbacks) {
                // Caught per callback, so one failing callback does not stop the ones after it.
                try {
                    callbacks.onFragmentViewCreated(fragment, view, savedInstanceState);
                } catch (Exception e) {
                    Logger.warning(TAG, "isFragmentVisible error" + e);
                }
            }



        } catch (Throwable t) {
            Logger.error(TAG, "onFragmentViewCreated happened", t);
        }
    }

    public static void trackFragmentResume(Object fragment) {
        try {
            if (!isUiEnabled()) {
                Logger.debug(TAG, "ui is close, skip");
                return;
            }

            if (!FragmentVisibility.isFragmentVisible(fragment)) {
                return;
            }

            for (FragmentLifecycleCallbacks callbacks : fragmentCallbacks) {
                try {
                    callbacks.onFragmentResumed(fragment);
                } catch (Exception e) {
                    Logger.warning(TAG, "isFragmentVisible error: " + e);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "trackFragmentResume error", t);
        }
    }

    public static void trackFragmentPause(Object fragment) {
        try {
            if (!isUiEnabled()) {
                Logger.debug(TAG, "ui is close, skip");
                return;
            }

            if (!FragmentVisibility.isFragmentVisible(fragment)) {
                return;
            }

            for (FragmentLifecycleCallbacks callbacks : fragmentCallbacks) {
                try {
                    callbacks.onFragmentPaused(fragment);
                } catch (Exception e) {
                    Logger.warning(TAG, "isFragmentVisible error:" + e);
                }
            }
            // Still runs when a callback throws, because those exceptions are caught inside the
            // loop. It is skipped when the UI is disabled or the fragment is not visible.
            NBSFragmentSession.fragmentPause(fragment);
        } catch (Throwable t) {
            Logger.error(TAG, "trackFragmentPause", t);
        }
    }

    public static void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        try {
            if (!isUiEnabled()) {
                Logger.debug(TAG, "ui is close, skip");
                return;
            }

            if (!FragmentVisibility.isFragmentVisible(fragment)) {
                return;
            }

            for (FragmentLifecycleCallbacks callbacks : fragmentCallbacks) {
                try {
                    callbacks.onUserVisibleHint(fragment, isVisibleToUser);
                } catch (Exception e) {
                    Logger.warning(TAG, "isFragmentVisible error:" + e);
                }
            }
            // The session receives the fragment's id from FragmentVisibility and its runtime class
            // name, not the isVisibleToUser flag.
            NBSFragmentSession.setUserVisibleHint(FragmentVisibility.getFragmentId(fragment), fragment.getClass().getName());
        } catch (Throwable t) {
            Logger.error(TAG, "trackFragmentSetUserVisibleHint", t);
        }
    }

    /**
     * Unlike pause and visible-hint, this event is not passed to NBSFragmentSession.
     */
    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        try {
            if (!isUiEnabled()) {
                Logger.debug(TAG, "ui is close, skip");
                return;
            }

            if (!FragmentVisibility.isFragmentVisible(fragment)) {
                return;
            }

            for (FragmentLifecycleCallbacks callbacks : fragmentCallbacks) {
                try {
                    callbacks.onHiddenChanged(fragment, hidden);
                } catch (Exception e) {
                    Logger.warning(TAG, "isFragmentVisible error:" + e);
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "trackOnHiddenChanged", t);
        }
    }

    /**
     * Registering the same callback twice keeps one entry; sameness follows the callback's equals
     * and hashCode.
     */
    public static void addFragmentCallbacks(FragmentLifecycleCallbacks callbacks) {
        if (!fragmentCallbacks.contains(callbacks)) {
            fragmentCallbacks.add(callbacks);
        }
    }

    /**
     * Checked on every event rather than cached, so each call sees the module's current state.
     */
    private static boolean isUiEnabled() {
        return AgentCore.getInstance().isUiModuleEnabled();
    }

    /**
     * Removing a callback that was never added leaves the set unchanged.
     */
    public static void removeFragmentCallbacks(FragmentLifecycleCallbacks lifecycleCallbacks) {
        fragmentCallbacks.remove(lifecycleCallbacks);
    }
}
