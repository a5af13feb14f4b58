package com.networkbench.agent.compile.adapter.dymamic;

/**
 * Kind of the lambda call site that gets action hooks.
 */
public enum DynamicType {
    ON_CLICK
}
