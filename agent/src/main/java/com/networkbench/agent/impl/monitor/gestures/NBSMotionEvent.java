/*
 * Mutable snapshot of a touch point's x and y and a caller-supplied time; conversionMotionEvent
 * fills it from a MotionEvent and returns this, so creation and filling chain in one expression.
 */
package com.networkbench.agent.impl.monitor.gestures;

import android.view.MotionEvent;

public class NBSMotionEvent {
    public float x;
    public float y;
    public long time;

    public NBSMotionEvent conversionMotionEvent(MotionEvent event,long stamp){
        this.time = stamp;
        this.x = event.getX();
        this.y = event.getY();
        return this;
    }
    @Override
    public String toString() {
        return "NBSMotionEvent{" +
                "x=" + x +
                ", y=" + y +
                ", time=" + time +
                '}';
    }
}
