/*
 * Wraps one TraceEngine and adds a stack of root units that, unlike the engine's per-thread state,
 * is shared by every thread using the same adapter. Root units are linked under a parent, begun in
 * the engine and recorded in rootUnits. Child units are linked under a parent and pushed as the
 * engine's current unit. findParentUnit picks the parent for both: the newest activity root for
 * activity lifecycle units, otherwise the more recently entered of the thread's current unit and
 * the newest root.
 */
package com.networkbench.agent.impl.asyncaction;

import androidx.annotation.VisibleForTesting;

import com.networkbench.agent.impl.data.type.UnitType;
import com.networkbench.agent.impl.instrumentation.MetricEventListener;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSUnit;
import com.networkbench.agent.impl.util.Logger;

import java.util.Iterator;
import java.util.Stack;

/**
 * TraceEngine的全局代理,
 * 实现了对TraceEngine获取和赋值的适当抽象.
 * 注意区分TraceEngineManager的作用
 */
public class TraceEngineAdapter {
    private static final String LOG_TAG = "NBSAgent.TraceEngineAdapter";
    protected final TraceEngine engine;
    protected Stack<NBSUnit> rootUnits;
    /**
     * getInstance always returns this one object; the public constructor lets tests build separate
     * adapters, each with its own engine and root stack.
     */
    private static TraceEngineAdapter sharedInstance = new TraceEngineAdapter();

    public static TraceEngineAdapter getInstance() {
        return sharedInstance;
    }

    @VisibleForTesting
    public TraceEngineAdapter() {
        this.rootUnits = new Stack<>();
        this.engine = new TraceEngine();
    }

    public void pushRootUnit(NBSTraceUnit rootTraceUnit) {
        NBSUnit parentUnit = findParentUnit(rootTraceUnit.unitType);
        if (parentUnit != null) {
            rootTraceUnit.parentUUID = parentUnit.myUUID;
            parentUnit.addChild(rootTraceUnit);
        }
        this.engine.beginRootUnit(rootTraceUnit);
        this.rootUnits.add(rootTraceUnit);
        Logger.debug(LOG_TAG, "rootUnits add:" + rootTraceUnit.hashCode() + ", roots size is " + this.rootUnits.size());
    }

    /**
     * Stack.remove drops the first element equal to endedUnit and does nothing if it is absent.
     * The boolean comes from TraceEngine.endRootUnit and is true only when this thread's outermost
     * root ended.
     */
    public boolean removeRootUnit(NBSTraceUnit endedUnit) {
        Logger.debug(LOG_TAG, "rootUnits remove:" + endedUnit.hashCode());
        this.rootUnits.remove(endedUnit);
        return this.engine.endRootUnit(endedUnit);
    }

    public NBSTraceUnit createChildUnit(String metricName, int scope, UnitType unitType) {
        NBSUnit parentUnit = findParentUnit(unitType);
        if (parentUnit == null) {
            Logger.warning(LOG_TAG, "parentUnit is null");
            return null;
        }
        // The thread flag is 1 when this call runs on the thread recorded in the parent's threadId
        // and 2 otherwise. Pushing makes the new unit the engine's current unit, so later children
        // on this thread nest under it until it is popped.
        NBSTraceUnit unit = new NBSTraceUnit(metricName, scope, getThreadFlag(parentUnit.threadId), System.currentTimeMillis());
        unit.parentUUID = parentUnit.myUUID;
        unit.unitType = unitType;
        parentUnit.addChild(unit);
        this.engine.pushUnit(unit);
        return unit;
    }

    private NBSUnit findParentUnit(UnitType unitType) {

        if (isActivityLifecycle(unitType)){
            NBSUnit activityRoot = findActivityRoot();
            if(activityRoot != null){
                Logger.debug(LOG_TAG,"get activityRoot for unitType:" + unitType);
                return activityRoot;
            }
        }

        NBSUnit currentUnit = engine.getCurrentUnit();
        NBSUnit rootTraceUnit = null;
        if (rootUnits.size() > 0) {
            rootTraceUnit = rootUnits.peek();
        }
        // Example: a root entered at 1000 and a current unit entered at 900 give the root. A
        // current unit entered at 1000 or later gives the current unit, since ties go to it. With
        // only one of them present that one is returned, and with neither the result is null.
        if (currentUnit == null && rootTraceUnit != null) {
            return rootTraceUnit;
        }

        if (rootTraceUnit == null || currentUnit == null) {
            return currentUnit;
        }

        if (rootTraceUnit.entryTimestamp > currentUnit.entryTimestamp) {
            Logger.debug(LOG_TAG, "find rootUnit is near then context trace");
            return rootTraceUnit;
        } else {
            return currentUnit;
        }
    }

    private NBSUnit findActivityRoot() {
        NBSUnit activityRoot = null;
        NBSUnit nbsUnit = null;

        Logger.debug(LOG_TAG,"rootUnits.size():"+rootUnits.size());
        if (rootUnits.size() > 0) {
            // Iterates from oldest to newest, so the last ACTIVITY_ROOT_UNIT found is the one
            // returned.
            // The stack's own lock keeps other threads' pushes and removals out of the iteration.
            synchronized (rootUnits) {
                Iterator<NBSUnit> unitIterator = rootUnits.iterator();
                while (unitIterator.hasNext()) {
                    nbsUnit = unitIterator.next();
                    if(nbsUnit != null && nbsUnit.unitType == UnitType.ACTIVITY_ROOT_UNIT){
                        activityRoot = nbsUnit;
                    }
                }
            }
        }

        if(activityRoot != null){
            Logger.debug(LOG_TAG,"result unitType:"+activityRoot.unitType);
        }

        return activityRoot;
    }

    private boolean isActivityLifecycle(UnitType unitType){
        if(unitType == UnitType.ACTIVITY_ONCREATE || unitType ==  UnitType.ACTIVITY_ONSTART || unitType ==  UnitType.ACTIVITY_ONRESUME || unitType ==  UnitType.ACTIVITY_ONRESTART){
            return true;
        }
        return false;
    }

    public MetricEventListener getMetricListener() throws ListenerNotSetException {
        if (this.engine.getMetricListener() == null) {
            throw new ListenerNotSetException("current metric listener is empty");
        } else {
            return this.engine.getMetricListener();
        }
    }

    public void setMetricListener(MetricEventListener listener) {
        this.engine.setMetricListener(listener);
    }

    private int getThreadFlag(long startThreadId) {
        long currentThreadId = Thread.currentThread().getId();
        return startThreadId == currentThreadId ? 1 : 2;
    }

    /**
     * Returns the unit that was current before the pop, so the caller gets the ended unit while
     * the engine moves on to its parent.
     */
    public NBSUnit finishCurrentUnit() {
        NBSUnit currentTrace = this.engine.getCurrentUnit();
        if (currentTrace == null) {
            Logger.warning(LOG_TAG, "current trace is null");
            return null;
        } else {
            this.engine.popUnit();
            return currentTrace;
        }
    }

    public NBSUnit getCurrentUnit() {
        return this.engine.getCurrentUnit();
    }

    /**
     * Goes through pushUnit, so a null unit is ignored with a warning, and the unit becomes
     * current on the calling thread only.
     */
    public void setCurrentUnit(NBSUnit currentUnit) {
        this.engine.pushUnit(currentUnit);
    }

    public void discardCurrentUnit() {
        this.engine.popUnit();
    }

    public int getNestingDepth() {
        return this.engine.getStackSize();
    }

    /**
     * Clears the roots for all threads, but engine state only for the calling thread.
     */
    public void reset() {
        this.rootUnits.clear();
        this.engine.reset();
    }
}
