package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.asyncaction.TraceEngineAdapter;
import com.networkbench.agent.impl.data.type.UnitType;

/**
 * The nbsHandler field the rewriter puts in runnables, callables, handlers and async tasks. Built
 * with the object, it keeps the unit that was current then; the body runs inside a child of it.
 */
public class NBSRunnableInspect {
    private final TraceEngineAdapter adapter;
    private final NBSUnit parentUnit;
    private final ThreadLocal<Boolean> pushedParent = new ThreadLocal<>();
    private final ThreadLocal<Integer> depth = new ThreadLocal<>();

    public NBSRunnableInspect() {
        this(TraceEngineAdapter.getInstance());
    }

    protected NBSRunnableInspect(TraceEngineAdapter adapter) {
        this.adapter = adapter;
        this.parentUnit = adapter.getCurrentUnit();
    }

    public NBSUnit getParentUnit() {
        return parentUnit;
    }

    /**
     * Opens a child unit of the kept unit, named after the object, on the running thread. Nested
     * hooks of this object on one thread (an override and the super method it calls) share that
     * unit.
     */
    void begin(Object target) {
        if (parentUnit == null) {
            return;
        }
        Integer nested = depth.get();
        depth.set(nested == null ? 1 : nested + 1);
        if (nested != null) {
            return;
        }
        boolean push = adapter.getCurrentUnit() != parentUnit;
        pushedParent.set(push);
        if (push) {
            adapter.setCurrentUnit(parentUnit);
        }
        adapter.createChildUnit(target.getClass().getName(), 0, UnitType.ASYNC_UNIT);
    }

    /** At the outermost end, closes the child unit and leaves the thread as it was before begin. */
    void end() {
        Boolean pushed = pushedParent.get();
        if (parentUnit == null || pushed == null) {
            return;
        }
        int nested = depth.get() - 1;
        if (nested > 0) {
            depth.set(nested);
            return;
        }
        depth.remove();
        pushedParent.remove();
        NBSUnit child = adapter.finishCurrentUnit();
        if (child != null) {
            child.complete();
        }
        if (pushed) {
            adapter.finishCurrentUnit();
        }
    }
}
