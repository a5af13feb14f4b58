package com.networkbench.agent.impl.instrumentation;

/**
 * Told of units as they are entered and left.
 */
public interface MetricEventListener {
    void enterMethod(NBSUnit unit);

    void exitMethod(NBSUnit unit);

    void exitMethodCustom(String name, NBSUnit unit);

    void addNetworkToTraces(NBSTransactionState transactionState, NBSUnit unit);
}
