/*
 * A TraceSegment that drops every event it receives. Because containsUnit always answers false,
 * TraceEngineManager's dispatch loops never forward units to it, and because isComplete answers
 * true, flush removes it. getRootUnit builds a new NBSTraceUnit on every call, so repeated calls
 * return distinct objects.
 */
package com.networkbench.agent.impl.asyncaction;

import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSTransactionState;
import com.networkbench.agent.impl.instrumentation.NBSUnit;

import java.util.UUID;

public class NoOpTraceSegment implements TraceSegment {

    @Override
    public void enterUnit(NBSUnit unit) {

    }

    @Override
    public void exitUnit(NBSUnit unit) {

    }

    @Override
    public void addNetworkTransaction(NBSUnit unit, NBSTransactionState transactionState) {

    }

    @Override
    public void discardUnit(UUID uuid) {

    }

    @Override
    public void setEndTime(long endTime) {

    }

    @Override
    public NBSTraceUnit getRootUnit() {
        return new NBSTraceUnit();
    }

    @Override
    public boolean containsUnit(UUID traceUUID) {
        return false;
    }

    @Override
    public boolean isComplete() {
        return true;
    }
}
