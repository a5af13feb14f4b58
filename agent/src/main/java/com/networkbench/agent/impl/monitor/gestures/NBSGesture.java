/*
 * Records one touch gesture: its type, finger-down coordinates, creation time and page. isTimedOut
 * and isOutOfRadius compare this gesture with an earlier one against a 300 ms interval and a
 * 100-unit radius. asListData pops two earlier gestures from a caller's stack and returns them
 * with this one as JSON objects. The public complete flag is read by the subclass to stop
 * collecting motion events.
 */
package com.networkbench.agent.impl.monitor.gestures;

import android.view.MotionEvent;

import androidx.annotation.VisibleForTesting;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NBSGesture {
    /**
     * Measured in the same units as MotionEvent getX and getY.
     */
    public static final int MAX_ANGRY_MOTION_RADIUS = 100;
    private static final int MAX_ANGRY_HIT_INTERVAL = 300;

    private GestureType gestureType;
    /**
     * Set from the wall clock in the constructor, so the interval checks compare creation times,
     * not event times.
     */
    private long gestureHappenedTime;
    public float motionEventX;
    public float motionEventY;
    private String page;

    public boolean complete = false;
    public Queue<NBSMultiMotionEventInfo> gestureQueue = new ConcurrentLinkedQueue<>();

    public void setGestureType(GestureType gestureType) {
        this.gestureType = gestureType;
    }

    public long getGestureHappenedTime() {
        return gestureHappenedTime;
    }

    public String getPage() {
        return page;
    }

    public NBSGesture(GestureType gestureType, MotionEvent fingerDownEvent, String page) {
        this.gestureType = gestureType;
        this.motionEventX = fingerDownEvent.getX();
        this.motionEventY = fingerDownEvent.getY();
        this.gestureHappenedTime = System.currentTimeMillis();
        this.page = page;
    }

    public GestureType getGestureType() {
        return this.gestureType;
    }

    public boolean isTimedOut(NBSGesture beforeGesture) {
        // The comparison is strict: gestures created at 1000 and 1300 ms give a difference of 300,
        // which is not over the limit, so the result is false.
        if (this.gestureHappenedTime - beforeGesture.gestureHappenedTime > getHitInterval()) {
            return true;
        } else {
            return false;
        }
    }

    @VisibleForTesting
    protected int getHitInterval() {
        return MAX_ANGRY_HIT_INTERVAL;
    }

    public boolean isOutOfRadius(NBSGesture beforeGesture) {
        float x1 = beforeGesture.motionEventX;
        float y1 = beforeGesture.motionEventY;

        float disX = Math.abs(motionEventX - x1);
        float disY = Math.abs(motionEventY - y1);
        // Euclidean distance; for example, offsets of 60 and 80 give exactly 100, which is not
        // greater than the radius, so the result is false.
        double dis = Math.sqrt(disX * disX + disY * disY);
        if (dis > MAX_ANGRY_MOTION_RADIUS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stack must hold at least two gestures, or pop throws EmptyStackException; both popped
     * gestures are removed from the caller's stack. The top is treated as the second gesture, so
     * the list runs oldest to newest and ends with this one, with all three entries sharing the
     * same angle.
     */
    public ArrayList asListData(Stack<NBSGesture> angryHitGesture, int angle) {
        ArrayList resultList = new ArrayList();

        NBSGesture gestureSecond = angryHitGesture.pop();
        NBSGesture gestureFirst = angryHitGesture.pop();

        addGestureEntry(resultList, gestureFirst, angle);
        addGestureEntry(resultList, gestureSecond, angle);
        addGestureEntry(resultList, this, angle);

        return resultList;
    }

    private void addGestureEntry(ArrayList list, NBSGesture element, int angle) {
        JsonObject obj = new JsonObject();
        // The timestamp is the current time when the list is built, not from
        // gestureHappenedTime.
        obj.add("timestamp", new JsonPrimitive(System.currentTimeMillis()));
        obj.add("x", new JsonPrimitive(element.motionEventX));
        obj.add("y", new JsonPrimitive(element.motionEventY));
        // Holds the angle argument, identical for every entry in one list.
        obj.add("or", new JsonPrimitive(angle));
        obj.add("page", new JsonPrimitive(element.getPage()));
        list.add(obj);
    }

    @Override
    public String toString() {
        return "NBSGesture{" +
                "gestureType=" + gestureType +
                ", gestureHappenedTime=" + gestureHappenedTime +
                ", motion=[" + motionEventX + "," + motionEventY + "]" +
                '}';
    }
}
