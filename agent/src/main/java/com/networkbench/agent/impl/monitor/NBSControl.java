/*
 * Contract for the replay controller that NBSVideoReplayModule forwards to: session and video ids,
 * masking of sensitive regions by view or rectangle, idle time, replay data, gesture-linked
 * screenshots and session configuration.
 */
package com.networkbench.agent.impl.monitor;

import android.graphics.Rect;
import android.view.View;

import com.networkbench.agent.impl.monitor.gestures.NBSMultiMotionEventInfo;
import com.networkbench.agent.impl.monitor.session.NBSSessionConfig;

public interface NBSControl {

    String getSessionId(boolean start);

    String getVideoId();

    void maskSensitiveRegion(View view);

    void unMaskSensitiveRegion(View view);

    void maskSensitiveRegion(Rect rect);

    void unMaskSensitiveRegion(Rect rect);

    void setSessionIdleTime(int idleTime);

    byte[] getReplayData();

    String getNotProcessingSessionId();

    void startNextSession(String id, long timeStampForRecord);

    NBSSessionConfig getSessionConfig();

    void storeBitmapDelay(int delay);

    void doShot(long shotSubmitTime, NBSMultiMotionEventInfo nbsTimedGesture);

    /**
     * NBSVideoReplayModule.setConfig passes its isRecordEnabled argument here, and initModule
     * passes true.
     */
    void setConfig(NBSSessionConfig sessionConfig, boolean fromCrashCallBack);
}
