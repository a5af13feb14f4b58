/*
 * A trace span: identity, parent link, thread and timing, with children added as they are created.
 */
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.data.type.UnitType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One unit of a trace: a named span on a thread, with its parent and children.
 */
public class NBSUnit {
    public final UUID myUUID = UUID.randomUUID();
    public UUID parentUUID;
    public String metricName = "";
    public UnitType unitType;
    /**
     * The creating thread, with the creation time as the default entry time.
     */
    public long threadId = Thread.currentThread().getId();
    public long entryTimestamp = System.currentTimeMillis();
    public long exitTimestamp;
    /**
     * Copy-on-write, so children can be added while another thread iterates.
     */
    public final List<NBSUnit> children = new CopyOnWriteArrayList<>();

    public void addChild(NBSUnit child) {
        children.add(child);
    }

    public void complete() {
        // Only the first call sets the exit time; an exitTimestamp of 0 means the unit is still
        // open.
        if (exitTimestamp == 0) {
            exitTimestamp = System.currentTimeMillis();
        }
    }

    public boolean isComplete() {
        return exitTimestamp != 0;
    }
}
