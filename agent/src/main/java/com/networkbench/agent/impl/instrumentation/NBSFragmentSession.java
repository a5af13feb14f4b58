package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.fragmentadapt.FragmentTrackHelper;
import com.networkbench.agent.impl.harvest.ScreenNameManager;

/**
 * Fragment lifecycle hooks: the resumed fragment becomes the current screen until it pauses (a
 * pause of another fragment leaves it), and its resume is handed to FragmentTrackHelper.
 */
public class NBSFragmentSession {

    public static void fragmentOnCreateViewBegin(Object fragment, Object container) {
    }

    public static void fragmentOnCreateViewEnd(Object fragment) {
    }

    public static void fragmentStartBegin(Object fragment) {
    }

    public static void fragmentStartEnd(Object fragment) {
    }

    public static void fragmentResumeBegin(Object fragment) {
        ScreenNameManager.setCurrentFragmentName(fragment.getClass().getName());
    }

    public static void fragmentResumeEnd(Object fragment) {
        FragmentTrackHelper.trackFragmentResume(fragment);
    }

    public static void fragmentPause(Object fragment) {
        if (fragment.getClass().getName().equals(ScreenNameManager.getCurrentFragmentName())) {
            ScreenNameManager.clearCurrentFragmentName();
        }
    }

    /** The fragment the user now sees becomes the current screen. */
    public static void setUserVisibleHint(String fragmentId, String className) {
        ScreenNameManager.setCurrentFragmentName(className);
    }
}
