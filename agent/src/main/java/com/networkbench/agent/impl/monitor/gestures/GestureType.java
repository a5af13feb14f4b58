package com.networkbench.agent.impl.monitor.gestures;

/**
 * A tap stays within the angry-click radius of its down point; a swipe leaves it.
 */
public enum GestureType {
    TAP,
    SWIPE
}
