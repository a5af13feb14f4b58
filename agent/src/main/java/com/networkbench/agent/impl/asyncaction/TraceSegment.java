package com.networkbench.agent.impl.asyncaction;

import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSTransactionState;
import com.networkbench.agent.impl.instrumentation.NBSUnit;

import java.util.UUID;

/**
 * A trace under one root unit, told of the units entered and left below it.
 */
public interface TraceSegment {
    void enterUnit(NBSUnit unit);

    void exitUnit(NBSUnit unit);

    void addNetworkTransaction(NBSUnit unit, NBSTransactionState transactionState);

    void discardUnit(UUID uuid);

    void setEndTime(long endTime);

    NBSTraceUnit getRootUnit();

    boolean containsUnit(UUID traceUUID);

    boolean isComplete();
}
