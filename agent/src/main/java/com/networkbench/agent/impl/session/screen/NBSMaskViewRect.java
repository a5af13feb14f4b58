/*
 * Describes a screen region to mask, made of an Android Rect, a view type, a class name and an
 * optional view id. Getters substitute an empty Rect or an empty string for nulls, and two
 * geometry helpers test whether another rect lies inside this one and whether this one lies wholly
 * off screen.
 */
package com.networkbench.agent.impl.session.screen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

public class NBSMaskViewRect {
    private Rect rect;
    private String viewId;
    private NBSMaskViewType viewType;
    private String className;

    public NBSMaskViewRect(Rect rect, NBSMaskViewType viewType, String className) {
        this.rect = rect;
        this.viewType = viewType;
        this.className = className;
        // viewId starts empty and setViewId ignores null, so getViewId never returns null.
        viewId = "";
    }

    public Rect getRect() {
        // When no rect was given, each call returns a new empty Rect, so changing that Rect does
        // not affect this object.
        if (rect == null) {
            return new Rect();
        }

        return rect;
    }

    public String getClassName() {
        if (className == null) {
            return "";
        }

        return className;
    }

    public boolean isContainViewRect(Rect childRect) {
        if (childRect == null || rect == null) {
            return false;
        }

        // Android's Rect.contains counts an equal rect as contained; a null rect on either side
        // counts as not contained.
        if (rect.contains(childRect)) {
            return true;
        }

        return false;
    }

    public NBSMaskViewType getViewType() {
        return viewType;
    }

    public void setViewId(String viewId) {
        if (viewId == null) {
            return;
        }
        this.viewId = viewId;
    }

    public boolean isRectOutofScreen(int screenWidth, int screenHeight) {
        // A null rect is treated as off screen.
        if (rect == null) {
            return true;
        }

        // Right and bottom are exclusive, so a rect that only touches an edge counts as off
        // screen; on a 1080-wide screen, a left of 1080 or a right of 0 is off screen, while a
        // left of 1079 is not.
        if (rect.left >= screenWidth || rect.top >= screenHeight
                || rect.right <= 0 || rect.bottom <= 0) {
            return true;
        }

        return false;
    }

    public String getViewId() {
        return viewId;
    }

    @NonNull
    @Override
    public String toString() {
        return "maskViewRect:{" + "rect:" + rect + ", "
                + "viewType:" + viewType + ", "
                + "className:" + className + "}";
    }
}
