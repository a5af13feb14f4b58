package com.networkbench.agent.impl.instrumentation;

import android.content.Context;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.MetricData;
import com.networkbench.agent.impl.harvest.ScreenNameManager;

/**
 * Application and activity hooks. The current activity becomes the current screen. Cold start runs
 * from the application's first hook to the end of the first activity resume; hot start from an
 * activity restart after all activities had stopped to the end of its resume.
 */
public class NBSAppInstrumentation {
    public static final String COLD_START = "coldStart";
    public static final String HOT_START = "hotStart";

    private static long appBeginTime;
    private static boolean coldStartDone;
    private static long hotStartBeginTime;
    private static int startedActivities;

    public static void attachBaseContextBeginIns(Context context) {
        appBegin();
    }

    public static void attachBaseContextEndIns() {
    }

    public static void applicationCreateBeginIns() {
        appBegin();
    }

    public static void applicationCreateEndIns() {
    }

    private static synchronized void appBegin() {
        if (appBeginTime == 0) {
            appBeginTime = System.currentTimeMillis();
        }
    }

    public static void activityCreateBeginIns(Object activity) {
        ScreenNameManager.setCurrentActivityName(activity.getClass().getName());
    }

    public static void activityCreateEndIns() {
    }

    public static synchronized void activityStartBeginIns(Object activity) {
        startedActivities++;
    }

    public static void activityStartEndIns() {
    }

    public static synchronized void activityRestartBeginIns(Object activity) {
        if (startedActivities == 0) {
            hotStartBeginTime = System.currentTimeMillis();
        }
    }

    public static void activityRestartEndIns() {
    }

    /** The activity is the screen until one of its fragments resumes after it. */
    public static void activityResumeBeginIns(Object activity) {
        ScreenNameManager.setCurrentActivityName(activity.getClass().getName());
        ScreenNameManager.clearCurrentFragmentName();
    }

    public static synchronized void activityResumeEndIns() {
        long now = System.currentTimeMillis();
        if (!coldStartDone && appBeginTime != 0) {
            coldStartDone = true;
            NBSAgent.addMetric(new MetricData(COLD_START, now - appBeginTime));
        } else if (hotStartBeginTime != 0) {
            NBSAgent.addMetric(new MetricData(HOT_START, now - hotStartBeginTime));
        }
        hotStartBeginTime = 0;
    }

    public static synchronized void activityStop(Object activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }
}
