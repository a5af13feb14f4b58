package com.networkbench.agent.impl.session.screen;

/**
 * What a mask covers: a view, or a rectangle (NBSControl's two mask calls).
 */
public enum NBSMaskViewType {
    VIEW,
    RECT
}
