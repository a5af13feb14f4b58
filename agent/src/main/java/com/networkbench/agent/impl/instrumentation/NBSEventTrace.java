/*
 * Records view touches, clicks and app foreground/background switches by passing an event name,
 * the view id in hex and the view tag's text to Harvest.addActionAndInteraction.
 */
package com.networkbench.agent.impl.instrumentation;

import android.view.MotionEvent;
import android.view.View;

import com.networkbench.agent.impl.c.c;
import com.networkbench.agent.impl.c.d;
import com.networkbench.agent.impl.harvest.Harvest;

public class NBSEventTrace {

    private static final c log = d.a();

    public static void onTouchEvent(View v, MotionEvent event) {
        int resourceId = v.getId();
        // A view without an id (View.NO_ID, which is -1) gives "0xffffffff"; an id of 0x7f0a0012
        // gives "0x7f0a0012".
        String resource = "0x" + Integer.toHexString(resourceId);
        String target = null;
        Object tag = v.getTag();
        if (tag != null) {
            target = tag.toString();
        }
        // Only down and up are recorded; move, cancel and any other action reach default and are
        // ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Harvest.addActionAndInteraction(EventName.OnTouchDown.name(), resource, target);
                break;
            case MotionEvent.ACTION_UP:
                String eventName = EventName.OnTouchUp.name();
                // This is called with the same hex id string used for the matching down event,
                // before the up event is added.
                Harvest.removeOldTouchDownActionAndInteraction(resource);
                Harvest.addActionAndInteraction(eventName, resource, target);
                break;
            default:
                break;
        }

    }

    public static void onClickEvent(View v) {
        int resourceId = v.getId();
        String resource = "0x" + Integer.toHexString(resourceId);
        String target = null;
        Object tag = v.getTag();
        if (tag != null) {
            target = tag.toString();
        }
        Harvest.addActionAndInteraction(EventName.OnClick.name(), resource, target);
    }


    public static void onApplicationInBackgroundEvent() {
        // No event name or resource is passed; the app state goes in the target argument.
        Harvest.addActionAndInteraction(null, null, "ApplicationInBackground");
    }

    public static void onApplicationInForegroundEvent() {
        Harvest.addActionAndInteraction(null, null, "ApplicationInForeground");
    }

    public enum EventName {
        OnClick,
        OnTouch,
        OnTouchDown,
        OnTouchUp
    }


}
