/*
 * Extends a gesture with the ordered touch points it passed through. The constructor stores the
 * finger-down point stamped with the gesture's creation time, and addMotionEvent appends later
 * points stamped with the current time. Once complete is set, further additions are ignored.
 * getMotionEvents returns the live list rather than a copy.
 */
package com.networkbench.agent.impl.monitor.gestures;

import android.view.MotionEvent;

import java.util.LinkedList;

public class NBSMultiMotionEventInfo extends NBSGesture {
    private static final String TAG = "NBSAgent.NBSGestureDetector";

    public LinkedList<NBSMotionEvent> getMotionEvents() {
        return motionEventDeque;
    }

    private LinkedList<NBSMotionEvent> motionEventDeque = new LinkedList<>();
    /**
     * Supplied by the caller and kept separate from the creation time set in the superclass.
     */
    private long downTime;

    public long getDownTime() {
        return downTime;
    }

    public NBSMultiMotionEventInfo(GestureType gestureType, MotionEvent fingerDownEvent, String page, long downTime) {
        super(gestureType, fingerDownEvent, page);
        NBSMotionEvent nbsMotionEvent = new NBSMotionEvent().conversionMotionEvent(fingerDownEvent, getGestureHappenedTime());
        motionEventDeque.add(nbsMotionEvent);
        this.downTime = downTime;
    }

    public void addMotionEvent(MotionEvent motionEvent) {

        // Once the gesture is marked complete, later events are dropped so the point list stays
        // fixed.
        if (complete) return;

        if (motionEvent != null) {
            NBSMotionEvent nbsMotionEvent = new NBSMotionEvent().conversionMotionEvent(motionEvent,System.currentTimeMillis());
            motionEventDeque.add(nbsMotionEvent);
        }
    }
}
