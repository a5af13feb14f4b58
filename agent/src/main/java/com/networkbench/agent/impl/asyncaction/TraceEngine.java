/*
 * Keeps, for each thread, a stack of open units, the unit treated as current, a metric listener
 * and a count of open root units. Root units go through beginRootUnit and endRootUnit, and other
 * units through pushUnit and popUnit. After a pop, the current unit always follows the new stack
 * top. When the count of open roots on a thread falls back to zero, endRootUnit clears that
 * thread's stack, current unit and listener.
 */
package com.networkbench.agent.impl.asyncaction;

import com.networkbench.agent.impl.instrumentation.MetricEventListener;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSUnit;
import com.networkbench.agent.impl.instrumentation.TraceStack;
import com.networkbench.agent.impl.util.Logger;

/**
 * 该类代表了一个单独线程上TraceContext的管理器
 */
public class TraceEngine {
    private static final String TAG = "NBSAgent.TraceEngine";

    /**
     * These four values are kept separately for each thread, so each thread's outermost root ends
     * its own state.
     */
    protected ThreadLocal<NBSUnit> currentUnitLocal = new ThreadLocal<>();
    protected ThreadLocal<TraceStack<NBSUnit>> unitStackLocal = new ThreadLocal<>();
    protected ThreadLocal<MetricEventListener> listenerLocal = new ThreadLocal<>();
    private final ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * depth counts every begin, even when shouldPushPop is false. Each begin must therefore be
     * paired with an endRootUnit on the same thread.
     */
    public void beginRootUnit(NBSTraceUnit unit) {
        unit.isRootUnit = true;
        if (unit.shouldPushPop) {
            this.pushUnit(unit);
        }
        this.depth.set(this.depth.get() + 1);
    }

    /**
     * Example: begin A then begin B leaves depth at 2. End B drops it to 1 and returns false
     * without resetting; end A drops it to 0, resets and returns true. An end with no matching
     * begin takes depth to -1 and returns false.
     */
    public boolean endRootUnit(NBSTraceUnit unit) {
        depth.set(depth.get() - 1);
        if (unit.shouldPushPop) {
            this.popUnit();
        }

        if (isOutermost()) {
            reset();
            return true;
        } else {
            Logger.debug(TAG, "rootUnit is not equals real rootUnitTrace, skip end");
            return false;
        }
    }

    private boolean isOutermost() {
        return this.depth.get() == 0;
    }

    /**
     * The stack is created lazily and stored back in the ThreadLocal here. The identity check
     * against the top keeps the same unit from being pushed twice in a row, while the unit still
     * becomes current.
     */
    public void pushUnit(NBSUnit unit) {
        if (unit == null) {
            Logger.warning(TAG, "traceEngine pushTraceContext unit is null, please check");
            return;
        }
        TraceStack<NBSUnit> unitStack = this.getUnitStack();
        if (unitStack != null) {
            this.unitStackLocal.set(unitStack);
            if (unitStack.isEmpty() || unitStack.peek() != unit) {
                unitStack.push(unit);
            }
            this.currentUnitLocal.set(unit);
        } else {
            Logger.warning(TAG, "trace stack is null, please check");
        }

    }

    private TraceStack<NBSUnit> getUnitStack() {
        TraceStack<NBSUnit> traceStack = this.unitStackLocal.get();
        if (traceStack == null) {
            traceStack = new TraceStack<>();
        }
        return traceStack;
    }

    /**
     * Pops whatever is on top rather than a chosen unit, so callers must pop in reverse push
     * order. Popping an empty stack only logs, and current then falls back to the new top or null.
     */
    public void popUnit() {
        this.currentUnitLocal.remove();
        if (this.unitStackLocal.get() != null) {
            if (this.unitStackLocal.get().isEmpty()) {
                Logger.info(TAG, "traceStackThreadLocal is empty, please check");
            } else {
                this.unitStackLocal.get().pop();
            }
        }
        restoreCurrentUnit();
    }

    private void restoreCurrentUnit() {
        if (this.unitStackLocal.get() != null && !this.unitStackLocal.get().isEmpty()) {
            NBSUnit parentUnit = this.unitStackLocal.get().peek();
            this.currentUnitLocal.set(parentUnit);
        } else {
            this.currentUnitLocal.set(null);
        }
    }

    public NBSUnit getCurrentUnit() {
        return this.currentUnitLocal.get();
    }

    public MetricEventListener getMetricListener() {
        return this.listenerLocal.get();
    }

    public void setMetricListener(MetricEventListener listener) {
        this.listenerLocal.set(listener);
    }

    /**
     * Clears the stack in place rather than removing it, so the ThreadLocal keeps the same stack
     * object; depth is not touched here.
     */
    public void reset() {
        this.currentUnitLocal.remove();
        if (this.unitStackLocal.get() != null) {
            this.unitStackLocal.get().clear();
        }
        this.listenerLocal.remove();
    }

    public int getStackSize() {
        if (this.unitStackLocal.get() != null) {
            return this.unitStackLocal.get().size();
        }
        return 0;
    }
}
