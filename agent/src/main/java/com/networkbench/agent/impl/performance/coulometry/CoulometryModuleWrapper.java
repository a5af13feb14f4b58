/*
 * Collects battery-related usage data for the agent. On API 21 and above, initModule builds a
 * metric collector, an abnormal-record collector and a count tracker, and registers traffic,
 * location, wake-lock and alarm events with one shared EventManager. It also swaps cached system
 * service binders for proxies that report calls to each event's ServiceHook. Callers use the
 * single instance from getInstance, call initModule once, then poll getModuleData at each harvest.
 */
package com.networkbench.agent.impl.performance.coulometry;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.networkbench.agent.impl.harvest.config.module.CoulometryModuleConfig;
import com.networkbench.agent.impl.harvest.config.module.ModuleConfig;
import com.networkbench.agent.impl.log.AgentLog;
import com.networkbench.agent.impl.log.LogUtil;
import com.networkbench.agent.impl.module.AgentModule;
import com.networkbench.agent.impl.performance.MetricData;
import com.networkbench.agent.impl.performance.coulometry.data.abnormal.AbnormalData;
import com.networkbench.agent.impl.performance.coulometry.event.AlarmEvent;
import com.networkbench.agent.impl.performance.coulometry.event.CoulometryEvent;
import com.networkbench.agent.impl.performance.coulometry.event.CountTracker;
import com.networkbench.agent.impl.performance.coulometry.event.EventManager;
import com.networkbench.agent.impl.performance.coulometry.event.LocationEvent;
import com.networkbench.agent.impl.performance.coulometry.event.TrafficEvent;
import com.networkbench.agent.impl.performance.coulometry.event.WakeLockEvent;
import com.networkbench.agent.impl.performance.coulometry.hook.BinderInvocationHandler;
import com.networkbench.agent.impl.performance.coulometry.hook.ServiceHook;
import com.networkbench.agent.impl.util.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class CoulometryModuleWrapper implements AgentModule {
    /**
     * Created in the constructor, so it exists before initModule runs; volatile so other threads
     * see the reference.
     */
    volatile EventManager eventManager;
    CoulometryModuleConfig config;
    MetricData otelMetrics;
    AbnormalData abnormalCollector;
    /**
     * Seconds between metric outputs. The gate uses (interval - 5) * 1000 ms, so with 300, metrics
     * go out once at least 295000 ms have passed since lastHarvestTime.
     */
    private int interval = 300;
    private long lastHarvestTime;
    /**
     * When true, getModuleData outputs metrics even before the interval and passes true to
     * processForgetData. It is cleared only at the end of a full getModuleData pass.
     */
    private boolean applicationBackgrounded = false;

    private static CoulometryModuleWrapper instance;
    CountTracker countTracker;


    /**
     * Synchronized lazy creation so concurrent first calls share one instance.
     */
    public static synchronized CoulometryModuleWrapper getInstance() {
        if (instance == null) {
            instance = new CoulometryModuleWrapper();
        }
        return instance;
    }

    private CoulometryModuleWrapper() {
        eventManager = new EventManager();
    }

    @Override
    public void initModule(Context context, AgentLog agentLog, ModuleConfig config, int flags) {
        // Any Throwable is logged and stops here, so a failed init shows as the null check in
        // getModuleData.
        try {
            if (Build.VERSION.SDK_INT >= 21) {

                LogUtil.debugLog("CoulometryModuleWrapper initModule");
                // Starting the window at init makes the first metric output wait almost a full
                // interval.
                lastHarvestTime = System.currentTimeMillis();
                // A config of another type throws here, before any collector exists, so
                // getModuleData later returns an empty string.
                this.config = (CoulometryModuleConfig) config;
                otelMetrics = new MetricData("batteryMetrics", this.interval, "otelMetric");
                abnormalCollector = new AbnormalData("batteryAbnormal", (int) ConfigManager.getInstance().getAbnormalMaxCount());
                countTracker = new CountTracker(true);
                //将nets流量相关的订阅加入事件体系
                eventManager.registerEvent("network.traffic", new TrafficEvent());

                // The three events share the same abnormal collector and config, so their records
                // come out together in one getAbnormalData result.
                LocationEvent locationEvent = new LocationEvent(abnormalCollector, this.config);
                WakeLockEvent wakeLockEvent = new WakeLockEvent(abnormalCollector, this.config);
                AlarmEvent alarmEvent = new AlarmEvent(abnormalCollector, this.config);

                //hook
                hookServices(locationEvent.getServiceHook(), wakeLockEvent.getServiceHook(), alarmEvent.getServiceHook());

                // Hook failures are only logged inside hookServices, so these events are
                // registered even when a hook could not be installed.
                eventManager.registerEvent("Location", locationEvent);
                eventManager.registerEvent("WakeLock", wakeLockEvent);
                eventManager.registerEvent("Alarm", alarmEvent);
            }

        } catch (Throwable e) {
            LogUtil.debugLog("CoulometryModuleWrapper initModule error:" + e.getMessage());
        }
    }


    private void hookServices(ServiceHook locationHook, ServiceHook wakelockHook, ServiceHook alarmHook) {
        try {


            // Any failed reflective lookup here skips all three hooks at once.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");


            Method getServiceMethod = serviceManager.getDeclaredMethod("getService", String.class);

            // sCache is read as a static map with cacheField.get(null). hookService puts each
            // proxy into it under the service's name.
            Field cacheField = serviceManager.getDeclaredField("sCache");

            cacheField.setAccessible(true);

            // Each service is hooked in its own try block, so one failure does not stop the
            // others.
            hookService(serviceManager, getServiceMethod, cacheField, locationHook);

            hookService(serviceManager, getServiceMethod, cacheField, wakelockHook);

            hookService(serviceManager, getServiceMethod, cacheField, alarmHook);

        } catch (Throwable e) {
            LogUtil.debugLog("CoulometryModuleWrapper hookManager error:" + e.getMessage());
        }

    }


    // Replaces the cached system service binder with a proxy that reports calls to the hook
    private void hookService(Class<?> serviceManager, Method getServiceMethod, Field cacheField, ServiceHook serviceHook) {

        try {
            // The real binder is fetched first through the static getService, with a null
            // receiver, and wrapped by the handler.
            IBinder service = (IBinder) getServiceMethod.invoke
                    (null, serviceHook.getServiceName());

            IBinder serviceProxy =  (IBinder) Proxy.newProxyInstance(serviceManager.getClassLoader(),
                    new Class<?>[]{IBinder.class},
                    new BinderInvocationHandler(service, serviceHook));

            cacheField.setAccessible(true);


            Map<String, IBinder> map = (Map<String, IBinder>) cacheField.get(null);

            // Overwrites the entry under the same name with the proxy.
            map.put(serviceHook.getServiceName(), serviceProxy);

        } catch (Throwable e) {
            LogUtil.debugLog("CoulometryModuleWrapper extracted error:" + e.getMessage());
        }
    }


    /**
     * Returns whatever EventManager holds for the key, such as "Location" or "WakeLock".
     */
    public synchronized CoulometryEvent getEvent(String eventType) {
        if (eventManager == null) {
            LogUtil.debugLog("CoulometryModuleWrapper getEvent eventManager is null");
        }
        return eventManager.getEvent(eventType);
    }

    @Override
    public String getModuleName() {
        return "nbs_module_coulometry";
    }

    @Override
    public String getModuleData() {
        // The collectors or the tracker are null when initModule was skipped below API 21 or threw
        // before creating them.
        if (abnormalCollector == null || otelMetrics == null || countTracker == null) {
            LogUtil.debugLog("CoulometryModuleWrapper not initModule !");
            return "";
        }

        String otelMetricData = "";
        String abnormalData = "";
        // The backgrounded flag is passed as isClear.
        processForgetData(applicationBackgrounded);
        // With metrics disabled, only abnormal data is returned. There is no timing gate, and
        // lastHarvestTime is not moved.
        if (!ConfigManager.getInstance().getCoulometryConfig().isMetricEnabled()) {
            abnormalData = getAbnormalData();
        } else {
            // Example: 200000 ms after the last harvest, a foreground call returns only abnormal
            // data. At 296000 ms, or when backgrounded, it falls through and writes metrics.
            if (System.currentTimeMillis() - lastHarvestTime < (interval - 5) * 1000) {
                LogUtil.debugLog("CoulometryModuleWrapper get otelMetricData  interval is not enough");
                LogUtil.debugLog("applicationBackgrounded :" + applicationBackgrounded);
                if (!applicationBackgrounded) {
                    abnormalData = getAbnormalData();
                    LogUtil.debugLog("CoulometryModuleWrapper getModuleData  otelMetricData:" + otelMetricData + " abnormalData:" + abnormalData);
                    return otelMetricData + abnormalData;
                }

            }
            abnormalData = getAbnormalData();
            // Counts are written into otelMetrics before formatting. Then the counts and the
            // metric collector are cleared, so the next window starts from zero.
            countTracker.getCounter().writeTo(otelMetrics);
            otelMetricData = otelMetrics.formatInfo();
            clearCount();
            otelMetrics.reset();
            lastHarvestTime = System.currentTimeMillis();
        }

        LogUtil.debugLog("CoulometryModuleWrapper getModuleData  otelMetricData:" + otelMetricData + " abnormalData:" + abnormalData);
        // Not reached on the early foreground return, so a pending background flag is consumed by
        // the next full pass.
        applicationBackgrounded = false;
        return otelMetricData + abnormalData;
    }

    private String getAbnormalData() {
        String abnormalData = "";
        // Formatting is followed by reset and clearRecords, so each record is reported once.
        // Nothing is cleared when abnormal collection is off.
        if (ConfigManager.getInstance().getCoulometryConfig().isAbnormalEnabled()) {
            abnormalData = abnormalCollector.formatInfo();
            abnormalCollector.reset();
            abnormalCollector.clearRecords();
        }
        return abnormalData;
    }

    @Override
    public void harvestRestart() {
        // The tracker is null when initModule did not get far enough to create it.
        if (countTracker != null) {
            countTracker.onHarvestRestart();
        }
    }

    @Override
    public void harvestStop() {
        if (countTracker != null) {
            countTracker.onHarvestStop();
        }
    }

    /**
     * Delegates only when abnormal or metric collection is enabled.
     */
    public void processForgetData(boolean isClear) {
        if (ConfigManager.getInstance().getCoulometryConfig().isAbnormalEnabled() || ConfigManager.getInstance().getCoulometryConfig().isMetricEnabled()) {
            if (eventManager != null) {
                eventManager.processForgetData(isClear);
            }
        }
    }

    public void clearCount() {
        if (eventManager != null) {
            eventManager.clearCount();
        }
    }

    /**
     * Only records the flag; it takes effect on the next getModuleData call.
     */
    public void setApplicationBackgrounded(boolean applicationBackgrounded) {
        this.applicationBackgrounded = applicationBackgrounded;
    }
}
