/*
 * Measures the phases of one app launch from the units a LaunchTracker has recorded and serializes
 * them as a positional JSON array for harvesting. Start type 3 is measured as a hot launch from
 * restart or create to resume, and any other type as a cold launch from attachBaseContext through
 * activity resume. Phase durations are fixed at construction, except that addEndTime can extend
 * the resume phase. The total and the slow-start flag are worked out when asJsonArray is called.
 * As an AsyncTask it expires 7000 ms after the tracker started and counts as over the limit above
 * 18000. On finish it queues itself in HarvestData and removes the tracker's segment from
 * TraceEngineManager.
 */
package com.networkbench.agent.impl.data.type;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.networkbench.agent.impl.asyncaction.TraceEngineManager;
import com.networkbench.agent.impl.asyncaction.task.AsyncTask;
import com.networkbench.agent.impl.data.LaunchInfo;
import com.networkbench.agent.impl.harvest.Harvest;
import com.networkbench.agent.impl.harvest.HarvestData;
import com.networkbench.agent.impl.harvest.type.HarvestableArray;
import com.networkbench.agent.impl.instrumentation.NBSUnit;
import com.networkbench.agent.impl.util.AgentConfig;
import com.networkbench.agent.impl.util.AgentLog;
import com.networkbench.agent.impl.util.ProcessUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public class AppStartData extends HarvestableArray implements AsyncTask {

    private static final String TAG = "NBSAgent.AppStartData";

    private int appStartType;

    private long appAttachDuration;
    private long appCreateDuration;
    private long activityCreateTime;
    private long activityResumeTime;
    private long startTime;
    private boolean slowStart;
    private String processName;

    private LaunchTracker launchTracker;


    /**
     * The tracker must already hold its units here, because the phase durations are computed right
     * away and are not recomputed later.
     */
    public AppStartData(int startType, LaunchTracker tracker) {
        this.appStartType = startType;
        this.launchTracker = tracker;
        AgentLog.info(TAG, "appStartType is:" + startType);
        calcLaunchTimes();
        this.startTime = System.currentTimeMillis();
    }


    private void calcLaunchTimes() {
        Map<LaunchPoint, NBSUnit> units = launchTracker.getUnits();
        // start type 3 is a hot launch
        if (appStartType == 3) {
            calcHotTimes(units);
        } else {
            calcColdTimes(units);
        }
    }

    /**
     * For a hot launch, the create phase is the begin unit's own duration, and the resume phase is
     * measured from the begin unit to the resume unit.
     */
    private void calcHotTimes(Map<LaunchPoint, NBSUnit> units) {

        NBSUnit beginUnit = findBeginUnit(units);
        NBSUnit resumeUnit = units.get(LaunchPoint.ACTIVITY_ONRESUME);

        if (beginUnit == null || resumeUnit == null) {
            AgentLog.warn(TAG, "beginUnit unit or resume unit is null, please check");
        }

        if (beginUnit != null) {
            activityCreateTime = beginUnit.getDuration();
        } else {
            AgentLog.warn(TAG, "not find beginUnit unit");
        }

        if (resumeUnit == null) {
            AgentLog.warn(TAG, "not find resume unit");
        }

        activityResumeTime = calcDuration(beginUnit, resumeUnit);
    }

    /**
     * A restart unit takes precedence, and onCreate is used only when no restart was recorded.
     */
    private NBSUnit findBeginUnit(Map<LaunchPoint, NBSUnit> units) {
        NBSUnit beginUnit = units.get(LaunchPoint.ACTIVITY_ONRESTART);
        if (beginUnit == null) {
            AgentLog.info(TAG, "not find restart unit, continue to find onCreate");
            beginUnit = units.get(LaunchPoint.ACTIVITY_ONCREATE);
        }
        return beginUnit;
    }

    /**
     * Each cold phase is measured from the preceding lifecycle unit. Any missing unit only logs a
     * warning, and the affected phases fall back as calcDuration describes.
     */
    private void calcColdTimes(Map<LaunchPoint, NBSUnit> units) {
        NBSUnit attachBaseContextUnit = units.get(LaunchPoint.APPLICATION_ATTACH_BASE_CONTEXT);
        NBSUnit appCreateUnit = units.get(LaunchPoint.APPLICATION_ONCREATE);
        NBSUnit activityCreateUnit = units.get(LaunchPoint.ACTIVITY_ONCREATE);
        NBSUnit resumeUnit = units.get(LaunchPoint.ACTIVITY_ONRESUME);

        if (attachBaseContextUnit == null || appCreateUnit == null || activityCreateUnit == null || resumeUnit == null) {
            AgentLog.warn(TAG, "attachBaseContext or appCreate or activityCreate or activityResume unit is null, please check");
        }

        if (attachBaseContextUnit != null) {
            appAttachDuration = attachBaseContextUnit.getDuration();
        }

        appCreateDuration = calcDuration(attachBaseContextUnit, appCreateUnit);
        activityCreateTime = calcDuration(appCreateUnit, activityCreateUnit);
        if (resumeUnit == null) {
            AgentLog.warn(TAG, "app start data not find resume unit");
        }
        activityResumeTime = calcDuration(activityCreateUnit, resumeUnit);
    }

    /**
     * With both units present, the end unit measures against the base unit. With only the end
     * unit, its own duration is used. A missing end unit gives 0, even when the base unit exists.
     */
    private long calcDuration(NBSUnit baseUnit, NBSUnit endUnit) {
        long result = 0;
        if (baseUnit != null && endUnit != null) {
            result = endUnit.calcDurationWithEndStamp(baseUnit);
        } else if (endUnit != null) {
            result = endUnit.getDuration();
        }
        return result;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public JsonArray asJsonArray() {
        // Column order is fixed: start type, checked total, attach, app create, activity create,
        // resume, slow flag, process name and launch JSON, plus five optional columns.
        JsonArray data = new JsonArray();
        // slowStart is set from the raw tracker total first, and checkDuration may then raise it.
        // needsProcessName below therefore sees the final value.
        slowStart = isSlowDuration();
        data.add(new JsonPrimitive(this.appStartType));
        data.add(new JsonPrimitive(checkDuration(getTrackerDuration())));
        data.add(new JsonPrimitive(this.appAttachDuration));
        data.add(new JsonPrimitive(this.appCreateDuration));
        data.add(new JsonPrimitive(this.activityCreateTime));
        data.add(new JsonPrimitive(this.activityResumeTime));
        data.add(new JsonPrimitive(slowStart ? 1 : 0));


        try {
            if (needsProcessName()) {
                processName = ProcessUtil.getProcessName(AgentConfig.getInstance().getLogPath(), false);
            }
        } catch (Exception e) {
            processName = "";
        }
        // Null placeholders keep the later columns in the same positions when the process name is
        // not needed.
        data.add(!needsProcessName() ? null : new JsonPrimitive(this.processName));

        JsonPrimitive launchedJson = null;
        if (needsProcessName()) {
            launchedJson = (this.launchTracker == null) ? null : new JsonPrimitive(getLaunchJson());
        }
        data.add(launchedJson);

        // When launch data is enabled, five more columns follow: metrics A, B and C, an empty
        // string, and the LaunchInfo object as a JSON string.
        if (AgentConfig.getInstance().isLaunchDataEnabled()) {
            JsonObject launchInfo;
            data.add(new JsonPrimitive(this.launchTracker.getMetricA()));
            data.add(new JsonPrimitive(this.launchTracker.getMetricB()));
            data.add(new JsonPrimitive(this.launchTracker.getMetricC()));
            data.add(new JsonPrimitive(""));
            launchInfo = new LaunchInfo(AgentConfig.getInstance(), AgentConfig.getInstance().getSessionCount(), this.startTime).asJsonObject();
            data.add(new JsonPrimitive(launchInfo.toString()));
        }

        return data;
    }

    /**
     * The process name and launch JSON are included whenever tracking is enabled, and otherwise
     * only for slow launches.
     */
    private boolean needsProcessName() {
        if (AgentConfig.getInstance().isTrackingEnabled()) {
            return true;
        }

        return this.slowStart;
    }

    /**
     * For a cold launch with attach 100, create 200, activity create 300 and resume 400, the
     * expected total is 1000. A tracker total of 350 is below 1000 and below the resume time of
     * 400, so it is replaced by 1000. A total of 900 is kept, because 400 is not greater than 900.
     * The returned value then marks the launch slow if it reaches the configured threshold.
     */
    private long checkDuration(long duraTime) {
        long expectTime = 0;
        if (appStartType == 3) {
            expectTime = this.activityCreateTime + this.activityResumeTime;
        } else {
            expectTime = this.appAttachDuration + this.appCreateDuration + this.activityCreateTime + this.activityResumeTime;
        }
        AgentLog.info(TAG, String.format("checkTimes duraTime: %s, mainActivityCreateTime:%s, mainActivityResumeTime:%s", duraTime, this.activityCreateTime, this.activityResumeTime));
        if (expectTime - duraTime > 0 && this.activityResumeTime > duraTime) {
            if (appStartType == 3) {
                duraTime = this.activityCreateTime + this.activityResumeTime;
            } else {
                duraTime = this.appAttachDuration + this.appCreateDuration + this.activityCreateTime + this.activityResumeTime;
            }
        }
        if (duraTime >= Harvest.getInstance().getConfiguration().getSlowStartThreshold()) {
            this.slowStart = true;
        }
        return duraTime;
    }

    public void setTracker(LaunchTracker tracker) {
        this.launchTracker = tracker;
    }

    private long getTrackerDuration() {
        // The value -1 stands for no tracker, which keeps the launch below any non-negative slow
        // threshold.
        return launchTracker != null ? launchTracker.getTotalDuration() : -1;
    }

    private boolean isSlowDuration() {
        return getTrackerDuration() >= Harvest.getInstance().getConfiguration().getSlowStartThreshold();
    }


    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() - launchTracker.getStartTime() > 7000L;
    }

    @Override
    public void onFinish() {
        HarvestData.getAppStartDatas().add(this);
        final TraceEngineManager traceEngine = TraceEngineManager.getInstance();
        if (traceEngine != null) {
            traceEngine.removeSegment(this.launchTracker);
        }
    }

    @Override
    public boolean isOverLimit() {

        // The launch is over the limit if either the tracker's own total or the sum of the
        // measured phases exceeds 18000.
        return getTrackerDuration() > 18000L
                || totalDuration() > 18000L;
    }

    private long totalDuration() {
        return activityCreateTime + appAttachDuration + appCreateDuration + activityResumeTime;
    }

    @Override
    public void onEvent(long measuredStartTime, String startThreadName) {
    }

    /**
     * The tracker's duration since endTime is added to the resume phase, so totalDuration and
     * checkDuration include it. A synchronous event is also marked on the tracker.
     */
    public void addEndTime(long endTime) {
        activityResumeTime += launchTracker.getDurationSince(endTime);
        launchTracker.markEvent(endTime, "setAppLaunchEndTime", SlowStartState.CallType.SYNC);
    }

    /**
     * Hot launches use the tracker's hot JSON and fall back to its plain JSON string if building
     * that throws. The method returns null when there is no tracker.
     */
    private String getLaunchJson() {
        String result = null;
        if (launchTracker == null) {
            return result;
        }

        if (appStartType == 3) {

            try {
                result = launchTracker.getHotJson().toString();
            } catch (Throwable e) {
                AgentLog.error(TAG, "error process hot launch", e);
                result = launchTracker.toJsonString();
            }
        } else {
            result = launchTracker.toJsonString();
        }

        return result;
    }

}
