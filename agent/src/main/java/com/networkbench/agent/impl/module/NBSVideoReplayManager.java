/*
 * Static pass-throughs that give replay code shared agent values, with each method forwarding
 * straight to another agent class and adding no logic or caching of its own.
 */
package com.networkbench.agent.impl.module;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.networkbench.agent.impl.floatbtnmanager.c;
import com.networkbench.agent.impl.util.ae;
import com.networkbench.agent.impl.util.n;

import java.lang.ref.WeakReference;

public class NBSVideoReplayManager {

    /**
     * The result comes straight from the delegate; no adjustment to the timestamp is made here.
     */
    public static long getExcursion(long timeStamp) {
        return n.x().e(timeStamp);
    }

    public static Context getContext(){
        return n.x().M();
    }
    public static WeakReference<Activity> getActivityTrackingDelegate(){
        return c.a().d();
    }

    public static boolean isRecordEnabled(){
        return n.x().o();
    }

    public static long getRandomLong(){
        return ae.a().nextLong();
    }

    public static Application getCurrentApplication(){
        return ae.e() ;
    }

    public static String getNotProcessingSessionId() {
        return n.x().aJ();
    }
}
