/*
 * Static entry point that forwards every replay call to a replaceable NBSControl delegate. The
 * delegate starts as an instance of a, and initModule swaps in NBSMonitorControl and applies the
 * given config when a check on that class name passes. storeBitmapDelay and doShot both call
 * n.x().aH() before forwarding, while the other methods delegate directly.
 */
package com.networkbench.agent.impl.monitor;

import android.graphics.Rect;
import android.view.View;

import com.networkbench.agent.impl.monitor.gestures.NBSMultiMotionEventInfo;
import com.networkbench.agent.impl.monitor.session.NBSSessionConfig;
import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.util.ae;
import com.networkbench.agent.impl.util.n;

public class NBSVideoReplayModule {

    /**
     * Every static method reads this field on each call, so one register call redirects all later
     * calls.
     */
    private static NBSControl control = new a();

    public static void register(NBSControl nbsControl) {
        control = nbsControl;
    }

    public static String getVideoId() {
        return control.getVideoId();
    }

    public static void unMaskSensitiveRegion(Rect rect) {
        control.unMaskSensitiveRegion(rect);
    }

    public static void maskSensitiveRegion(Rect rect) {
        control.maskSensitiveRegion(rect);
    }

    public static void maskSensitiveRegion(View view) {
        control.maskSensitiveRegion(view);
    }

    public static void unMaskSensitiveRegion(View view) {
        control.unMaskSensitiveRegion(view);
    }

    public static byte[] getReplayData(){
        return control.getReplayData();
    }

    public static void startNextSession(String id, long timeStampForRecord) {
        control.startNextSession(id,timeStampForRecord);
    }

    public static NBSSessionConfig getSessionConfig() {
        return control.getSessionConfig();
    }

    public static void storeBitmapDelay(int delay) {
        // This runs before the delegate is called, in the same order as in doShot.
        n.x().aH();
        control.storeBitmapDelay(delay);
    }

    public static void doShot(long lastBitmapTimeStamp, NBSMultiMotionEventInfo nbsTimedGesture) {
        n.x().aH();
        control.doShot(lastBitmapTimeStamp, nbsTimedGesture);
    }

    public static void initModule(NBSSessionConfig nbsVideoReplayConfig) {
        try{
            // NBSMonitorControl is registered only when this check on its fully qualified name
            // passes; otherwise the current delegate stays in place.
            if(ae.i("com.networkbench.agent.impl.monitor.NBSMonitorControl")){
                NBSVideoReplayModule.register(new NBSMonitorControl());
                NBSVideoReplayModule.setConfig(nbsVideoReplayConfig,true);
            }
        } catch (Throwable e){
            Logger.debug("NBSMonitorControl","initModule error: " + e);
        }

    }

    public static void setConfig(NBSSessionConfig nbsVideoReplayConfig, boolean isRecordEnabled) {
        control.setConfig(nbsVideoReplayConfig,isRecordEnabled);
    }

}
