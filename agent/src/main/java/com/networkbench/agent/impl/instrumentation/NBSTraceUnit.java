package com.networkbench.agent.impl.instrumentation;

/**
 * A unit the trace engine keeps on its stack; threadFlag is 1 on the parent's thread, 2 elsewhere.
 */
public class NBSTraceUnit extends NBSUnit {
    public boolean isRootUnit;
    public boolean shouldPushPop = true;
    public int scope;
    public int threadFlag;

    public NBSTraceUnit() {
    }

    public NBSTraceUnit(String metricName, int scope, int threadFlag, long entryTimestamp) {
        this.metricName = metricName;
        this.scope = scope;
        this.threadFlag = threadFlag;
        this.entryTimestamp = entryTimestamp;
    }
}
