/*
 * Callbacks for fragment lifecycle and visibility changes.
 */
package com.networkbench.agent.impl.fragmentadapt;

import android.os.Bundle;
import android.view.View;

/**
 * Told of the lifecycle of visible fragments through FragmentTrackHelper.
 */
public interface FragmentLifecycleCallbacks {
    /**
     * Fragments are passed as Object, so one listener fits any Fragment class.
     */
    void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState);

    void onFragmentResumed(Object fragment);

    void onFragmentPaused(Object fragment);

    void onUserVisibleHint(Object fragment, boolean isVisibleToUser);

    void onHiddenChanged(Object fragment, boolean hidden);
}
