/*
 * Turns an activity's touch events into gestures and spots rapid repeated taps. A down starts a
 * new gesture, moves and the up are added to it, and the up finishes it; other actions are
 * ignored. A finished gesture that moved beyond the angry radius is a swipe and resets the tap
 * run. Otherwise it joins the run, and the third tap in a row records an angry-click event. State
 * is static and guarded by the class lock.
 */
package com.networkbench.agent.impl.instrumentation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.networkbench.agent.impl.AgentCore;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.EventData;
import com.networkbench.agent.impl.harvest.ScreenNameManager;
import com.networkbench.agent.impl.monitor.gestures.GestureType;
import com.networkbench.agent.impl.monitor.gestures.NBSGesture;
import com.networkbench.agent.impl.monitor.gestures.NBSMultiMotionEventInfo;

import java.util.Stack;

/**
 * Builds gestures from an activity's touch events. Three taps, each within NBSGesture's time and
 * radius of the one before, make one angry-click event.
 */
public class NBSGestureInstrument {
    public static final String ANGRY_CLICK_EVENT = "angryClick";

    /**
     * The gesture in progress; null before any down and after each up, so stray moves and ups are
     * dropped.
     */
    private static NBSMultiMotionEventInfo current;
    /**
     * Earlier taps of the current run, never more than two.
     */
    private static final Stack<NBSGesture> taps = new Stack<>();

    public static synchronized void dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new NBSMultiMotionEventInfo(GestureType.TAP, event,
                        ScreenNameManager.getCurrentScreenName(), event.getDownTime());
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.addMotionEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.addMotionEvent(event);
                    gestureDone(current, event);
                    current = null;
                }
                break;
            default:
                break;
        }
    }

    private static void gestureDone(NBSMultiMotionEventInfo gesture, MotionEvent up) {
        gesture.complete = true;
        float dx = up.getX() - gesture.motionEventX;
        float dy = up.getY() - gesture.motionEventY;
        // Distance from the gesture's recorded point to the point of the up.
        if (Math.sqrt(dx * dx + dy * dy) > NBSGesture.MAX_ANGRY_MOTION_RADIUS) {
            gesture.setGestureType(GestureType.SWIPE);
            taps.clear();
            return;
        }
        // Compared only with the latest tap: a late or distant tap drops the run and starts a new
        // one with itself.
        if (!taps.isEmpty() && (gesture.isTimedOut(taps.peek()) || gesture.isOutOfRadius(taps.peek()))) {
            taps.clear();
        }
        // For taps A, B and C close together, A and B are pushed, then C is reported with A and B
        // on the stack, and the stack is cleared; C itself is never pushed.
        if (taps.size() < 2) {
            taps.push(gesture);
            return;
        }
        NBSAgent.addEvent(new EventData(ANGRY_CLICK_EVENT)
                .addAttribute("taps", gesture.asListData(taps, displayRotation()))
                .addAttribute("screen", gesture.getPage()));
        taps.clear();
    }

    /**
     * The rotation of the app's display in degrees, through the context the agent started with; 0
     * before a start (the event is refused then anyway).
     */
    private static int displayRotation() {
        Context context = AgentCore.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 quarter turns, so ROTATION_270 (3) yields 270.
        return windowManager.getDefaultDisplay().getRotation() * 90;
    }
}
