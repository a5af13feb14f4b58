package com.networkbench.agent.impl.asyncaction;

import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;

/**
 * The nbsHandler that HandlerInstrumenter sets: keeps the unit current on the given adapter.
 */
public class NBSRunnableHandler extends NBSRunnableInspect {
    public NBSRunnableHandler(TraceEngineAdapter adapter) {
        super(adapter);
    }
}
