/*
 * Receives unit events from the trace engine as its metric listener and forwards each one to the
 * TraceSegments whose units it concerns. A segment joins through addSegment, which also opens its
 * root unit in the adapter, and leaves through removeSegment or the static flush. The shared
 * instance is cleared when endSegment closes the outermost root on a thread or when reset runs, so
 * the next getInstance builds a fresh manager bound to the shared adapter. Enter and exit events
 * raised on the main thread are handed to NBSThreadExecutor; the other events are dispatched on
 * the calling thread.
 */
package com.networkbench.agent.impl.asyncaction;

import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.networkbench.agent.impl.instrumentation.MetricEventListener;
import com.networkbench.agent.impl.instrumentation.NBSTransactionState;
import com.networkbench.agent.impl.instrumentation.NBSUnit;
import com.networkbench.agent.impl.floatbtnmanager.NBSThreadExecutor;
import com.networkbench.agent.impl.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 作为TraceEngineAdapter的MetricEventListener，把方法事件分发给相关的TraceSegment
 */
public class TraceEngineManager implements MetricEventListener {
    private static final String LOG_TAG = "NBSAgent.TraceEngineManager";
    /**
     * Set by every constructor, so whichever manager was built last becomes the shared instance.
     */
    private static volatile TraceEngineManager instance = null;
    private boolean segmentsEnded = false;
    protected TraceEngineAdapter adapter;
    /**
     * A copy-on-write list, so loops iterate a fixed snapshot and adds or removes during a
     * dispatch do not disturb them.
     */
    protected List<TraceSegment> segments = new CopyOnWriteArrayList<>();

    public static TraceEngineManager getInstance() {
        // Read once, so an end or reset on another thread cannot turn the result into null.
        TraceEngineManager manager = instance;
        if (manager == null) {
            synchronized (TraceEngineManager.class) {
                manager = instance;
                if (manager == null) {
                    manager = new TraceEngineManager();
                }
            }
        }

        return manager;
    }

    @VisibleForTesting
    protected TraceEngineManager() {
        this(TraceEngineAdapter.getInstance());
    }

    @VisibleForTesting
    public TraceEngineManager(TraceEngineAdapter adapter) {
        this.adapter = adapter;
        instance = this;
    }

    /**
     * setMetricListener stores the listener in the engine's ThreadLocal, so this registration
     * applies to the calling thread only. The new root is pushed before existing segments receive
     * it through exitUnit. The new segment is added only afterwards, so it does not receive its
     * own root that way.
     */
    public void addSegment(TraceSegment seg) {
        adapter.setMetricListener(this);
        adapter.pushRootUnit(seg.getRootUnit());
        for (TraceSegment segment : segments) {
            // 把当前的根节点传递到正在运行的Traces上
            segment.exitUnit(seg.getRootUnit());
        }
        this.segments.add(seg);
        Logger.debug(LOG_TAG, "current traceMetrics size:" + this.segments.size());
    }

    /**
     * When removeRootUnit reports that the outermost root on this thread closed, the manager is
     * marked ended and detached as the shared instance. A nested root is still removed from the
     * adapter but leaves the manager in place.
     */
    public void endSegment(TraceSegment segment, long endTimestamp) {
        if (segment == null) {
            Logger.info(LOG_TAG, "traceMetrics is null, please check");
            return;
        }
        Logger.debug(LOG_TAG, "endSegment traceMetrics.hashCode:" + segment.hashCode());
        segment.setEndTime(endTimestamp);
        if (adapter.removeRootUnit(segment.getRootUnit())) {
            Logger.debug(LOG_TAG, "endSegment success");
            segmentsEnded = true;
            instance = null;
        }
    }

    /**
     * Segments that are still incomplete are closed at the current time before the adapter's roots
     * and this thread's engine state are cleared.
     */
    public void reset() {
        Logger.debug(LOG_TAG, "traceEngineManager reset data");
        for (TraceSegment seg : segments) {
            if(!seg.isComplete()){
                Logger.warning(LOG_TAG, "not complete trace metrics is " + seg.hashCode());
                seg.setEndTime(System.currentTimeMillis());
            }
        }
        segmentsEnded = true;
        adapter.reset();
        instance = null;
    }

    public void removeSegment(TraceSegment segment) {
        if (segment == null || !this.segments.contains(segment)) {
            return;
        }
        this.segments.remove(segment);
    }

    @Override
    public void enterMethod(final NBSUnit unit) {
        if (unit == null) {
            Logger.warning(LOG_TAG, "new unit is null");
            return;
        }

        // The copy fixes the set of segments at event time, so a segment added before a deferred
        // dispatch runs does not receive this enter.
        final List<TraceSegment> tempList = new ArrayList();
        tempList.addAll(segments);

        if(isMainThread()){
            NBSThreadExecutor.getInstance().executeRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        dispatchEnter(unit,tempList);
                    }catch (Throwable ex){
                        Logger.error(LOG_TAG,"addTraceInEnterMethod",ex);
                    }
                }
            });
        }else {
            dispatchEnter(unit,tempList);
        }


    }

    private boolean isMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Routed by the parent's UUID, so a unit reaches only segments that already hold its parent.
     * Exit, custom exit and network events are routed by the unit's own UUID instead.
     */
    private void dispatchEnter(NBSUnit unit,List<TraceSegment> segmentList){
        for (TraceSegment segment : segmentList) {
            if (segment.containsUnit(unit.parentUUID)) {
                segment.enterUnit(unit);
            }
        }
    }

    @Override
    public void exitMethod( final NBSUnit currentUnit) {
        try {
            if (currentUnit == null) {
                Logger.warning(LOG_TAG, "current trace is null");
                return;
            }

            // The unit is marked complete here, on the calling thread, before any segment sees it,
            // even when dispatch is deferred.
            currentUnit.complete();
            final List<TraceSegment> tempList = new ArrayList();
            tempList.addAll(segments);
            if(isMainThread()){
                NBSThreadExecutor.getInstance().executeRunnable(new Runnable() {
                    @Override
                    public void run() {
                        dispatchExit(currentUnit,tempList);
                    }
                });
            }else {
                dispatchExit(currentUnit,tempList);
            }
        } catch (Throwable ex) {
           Logger.error(LOG_TAG,"error exitMethod",ex);
        }
    }

    private void dispatchExit( NBSUnit currentUnit,List<TraceSegment> tempList){
        for (TraceSegment segment : tempList) {
            if (segment.containsUnit(currentUnit.myUUID)) {
                segment.exitUnit(currentUnit);
            }
        }
    }

    @Override
    public void exitMethodCustom(String name, NBSUnit currentUnit) {
        // Passes only when the unit's metricName starts with the custom API prefix and name equals
        // the full metricName, prefix included. Any other pair leaves the unit open and dispatches
        // nothing. Dispatch runs on the calling thread.
        if (name == null || !this.isCustomApiUnit(currentUnit)) {
            Logger.warning(LOG_TAG, "custom trace name is wrong");
            return;
        }

        if (currentUnit != null && name.equals(currentUnit.metricName)) {
            currentUnit.complete();
        } else {
            Logger.debug(LOG_TAG, "drop current unit from context");
            return;
        }

        // 如果是custom事件，需要把currentUnit加入到所有和它相关的Metrics中
        final List<TraceSegment> tempList = new ArrayList();
        tempList.addAll(segments);
        for (TraceSegment segment : tempList) {
            if (segment.containsUnit(currentUnit.myUUID)) {
                Logger.debug(LOG_TAG, "exitMethodCustom traceMetrics addCompletedTrace:" + currentUnit.myUUID + ", hashCode:" + segment.hashCode());
                segment.exitUnit(currentUnit);
            }
        }
    }

    protected boolean isCustomApiUnit(NBSUnit unit) {
        if(unit == null){
            return false;
        }
        if(!unit.metricName.startsWith("<_TY_C_API>")){
            return false;
        }
        return true;
    }

    @Override
    public void addNetworkToTraces(NBSTransactionState transactionState, NBSUnit currentUnit) {
        if (currentUnit == null) {
            Logger.warning(LOG_TAG, "addNetworkToTraces error currentUnit == null");
            return;
        }

        currentUnit.complete();
        final List<TraceSegment> tempList = new ArrayList();
        tempList.addAll(segments);
        for (TraceSegment segment : tempList) {
            if (segment.containsUnit(currentUnit.myUUID)) {
                Logger.debug(LOG_TAG, "traceMetrics contains current context trace:" + currentUnit.myUUID + ", currentUnit.hashCode:" + currentUnit.hashCode());
                segment.addNetworkTransaction(currentUnit,transactionState);
            }
        }
    }

    public boolean hasEnded() {
        return segmentsEnded;
    }

    /**
     * With no current manager nothing is flushed; otherwise complete and stale segments leave its
     * list.
     */
    public static void flush() {
        TraceEngineManager manager = instance;
        if (manager == null) {
            return;
        }

        manager.removeFinished();
    }

    private void removeFinished() {
        final List<TraceSegment> tempList = new ArrayList();
        tempList.addAll(this.segments);
        List<TraceSegment> needRemove = new ArrayList<>();
        for (TraceSegment segment : tempList) {
            if (segment.isComplete() || isStale(segment)) {
                needRemove.add(segment);
            }
        }
        segments.removeAll(needRemove);
    }

    /**
     * Stale means the root was entered more than 20000 ms before now, measured with
     * System.currentTimeMillis. Example: an entry at 1000 and now at 21001 gives 20001, which is
     * stale; now at 21000 gives exactly 20000, which is kept. A segment without a root is never
     * stale.
     */
    private boolean isStale(TraceSegment segment) {
        long MAX_COMPLETE_TIME = 20000;
        if (segment.getRootUnit() != null) {
            long duration = (System.currentTimeMillis() - segment.getRootUnit().entryTimestamp);
            if (duration > MAX_COMPLETE_TIME) {
                return true;
            }
        }

        return false;
    }

}
