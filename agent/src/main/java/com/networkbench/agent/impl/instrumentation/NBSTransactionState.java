package com.networkbench.agent.impl.instrumentation;

/**
 * A network transaction handed to the traces; HTTP monitoring is not part of this version.
 */
public class NBSTransactionState {
}
