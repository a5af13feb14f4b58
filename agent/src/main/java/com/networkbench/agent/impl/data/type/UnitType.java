package com.networkbench.agent.impl.data.type;

/**
 * What a trace unit stands for.
 */
public enum UnitType {
    ACTIVITY_ROOT_UNIT,
    ACTIVITY_ONCREATE,
    ACTIVITY_ONSTART,
    ACTIVITY_ONRESUME,
    ACTIVITY_ONRESTART,
    ACTION_ROOT_UNIT,
    ASYNC_UNIT
}
