/*
 * Holds one per-process launch configuration that, through applyConfig, copies saved
 * LaunchSettings and the current LaunchEnvironment into AgentConfig and then branches on whether a
 * previous launch environment was ever saved. The first-run branch sets the first-run flags and
 * harvest state. The later-run branch uses the stored enabled value to set the SDK and module
 * switches. Both branches then record a RunStateTracker state, write the current environment back
 * to settings and start log tracking when the log module is on. isFirstLaunch and isRealFirstRun
 * return meaningful values only after applyConfig has run.
 */
package com.networkbench.agent.impl.data.type;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.networkbench.agent.impl.NBSLogger;
import com.networkbench.agent.impl.debug.DebugLog;
import com.networkbench.agent.impl.harvest.ConfigurationName;
import com.networkbench.agent.impl.harvest.control.HarvestController;
import com.networkbench.agent.impl.harvest.control.HarvestSwitch;
import com.networkbench.agent.impl.util.AgentConfig;
import com.networkbench.agent.impl.util.AgentLog;
import com.networkbench.agent.impl.util.LaunchEnvironment;
import com.networkbench.agent.impl.util.LaunchSettings;

import java.util.concurrent.TimeUnit;

public class AppLaunchConfig {

    private static final String TAG = "NBSAgent.AppLaunchConfig";
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile AppLaunchConfig instance = null;
    private boolean firstLaunch;
    private boolean realFirstRun;
    protected String appVersion;
    private LaunchEnvironment launchEnv;


    /**
     * Only the first call's context builds the LaunchEnvironment, and later calls ignore their
     * context argument.
     */
    public static AppLaunchConfig getInstance(Context context) {

        if (instance == null) {
            synchronized (AppLaunchConfig.class) {
                if (instance == null) {
                    instance = new AppLaunchConfig(new LaunchEnvironment(context));
                }
            }
        }
        return instance;
    }

    /**
     * realFirstRun starts true and firstLaunch false until applyConfig replaces them.
     */
    @VisibleForTesting
    protected AppLaunchConfig(LaunchEnvironment launchEnv) {
        this.launchEnv = launchEnv;
        firstLaunch = false;
        realFirstRun = true;
    }


    public boolean isRealFirstRun() {
        return realFirstRun;
    }

    public void applyConfig(LaunchSettings settings) {
        // Everything runs inside one catch of Throwable, so a failure part-way is only logged and
        // the later steps, such as saving the environment to settings, are skipped.
        try {
            // Launch time is stored in whole seconds, truncated, so 5,999 ms becomes 5.
            AgentConfig.getInstance().setLaunchTime(TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS));
            // The environment is read once and reused for AgentConfig, the version comparison and
            // the value saved back to settings.
            int launchEnv1 = this.launchEnv.getLaunchEnv();
            AgentConfig.getInstance().setLaunchEnv(launchEnv1);
            AgentConfig.getInstance().setModuleSwitch(settings.getSavedModuleSwitch());
            AgentConfig.getInstance().setBuildFlag(settings.getBuildFlag());


            // This state may be overwritten by setState(2) in the first-run branch below.
            if (!HarvestSwitch.getInstance().isEnabled(HarvestSwitch.FEATURE_APP_LAUNCH)) {
                HarvestController.getInstance().setState(0);
            }

            // A previous environment of -1 means none was ever saved, which is treated as the
            // first run.
            if (isUnset(settings.getPrevLaunchEnv())) {
                AgentLog.info(TAG, "isRealFirstRuning true");
                this.realFirstRun = true;
                this.firstLaunch = true;
                // In debug mode with no stored enabled state, this replaces the module switch set
                // from settings a few lines above.
                if (this.launchEnv.isDebugMode() && !settings.hasEnabledState()) {
                    AgentConfig.getInstance().setModuleSwitch(8191);
                    AgentLog.info(TAG, "first launch, debug model,set opt value 511");
                }
                HarvestController.getInstance().setState(2);
                HarvestController.getInstance().commit();

                if (this.launchEnv.isNewInstall()) {
                    saveEnabledState(settings);
                }
                RunStateTracker.tracker.setState(RunStateTracker.RunState.FIRST_RUN);

            } else {
                //本次不是第一次运行
                AgentLog.info(TAG, "isRealFirstRuning false");

                // handleColdStart reads the enabled value before saveEnabledState may overwrite
                // the stored state.
                if (this.launchEnv.isNewInstall()) {
                    //刚刚安装
                    handleColdStart(settings);
                    saveEnabledState(settings);

                } else {
                    //冷启动
                    if (!TextUtils.isEmpty(ConfigurationName.processName)) {
                        handleColdStart(settings);
                    }
                    this.appVersion = settings.getAppVersion();
                }
                // The later-run flag comes from AgentConfig's SDK-enabled value, which
                // handleColdStart may have just set.
                this.realFirstRun = AgentConfig.getInstance().isSdkEnabled();
                HarvestController.getInstance().refresh();
            }


            AgentConfig.getInstance().setAppVersion(settings.getAppVersion());

            // The run is COLD_RUN only when a previous environment exists and equals the current
            // one. For example, previous 5 and now 5 gives COLD_RUN, while previous 5 and now 6,
            // or previous -1, gives FIRST_RUN.
            if (!isUnset(settings.getPrevLaunchEnv()) && !isVersionChanged(settings.getPrevLaunchEnv(), launchEnv1)) {
                RunStateTracker.tracker.setState(RunStateTracker.RunState.COLD_RUN);
            } else {
                RunStateTracker.tracker.setState(RunStateTracker.RunState.FIRST_RUN);
            }

            settings.setLaunchEnv(launchEnv1);

            if (AgentConfig.getInstance().isLogModuleEnabled()) {
                AgentLog.info(TAG, "begin initLogTrack");
                NBSLogger.initLogTrack(AgentConfig.getInstance().getLogPath(), settings.getLogConfig());
            } else {
                AgentLog.info(TAG, "isLogModuleEnabled false, skip init log track");
            }

        } catch (Throwable e) {
            AgentLog.error(TAG, "sdkConfig error:", e);
        }

    }

    private boolean isVersionChanged(int prev, int now) {
        return prev != now;
    }

    // -1 means no launch environment was saved yet
    private boolean isUnset(int launchEnv) {
        return launchEnv == -1;
    }

    /**
     * When no state is stored, or the stored enabled int is non-zero, the enabled state becomes 2.
     * A stored enabled int of 0 leaves the state unchanged.
     */
    private void saveEnabledState(LaunchSettings settings) {
        if (settings.hasEnabledState()) {
            int enabledInt = settings.getEnabledInt();
            DebugLog.debug("saveSdkEnabled   enabledInt : " + enabledInt);
            if (enabledInt != 0) {

                settings.setEnabledState(2);
            }
        } else {
            settings.setEnabledState(2);
        }
    }

    /**
     * An enabled int of 1 turns the SDK on with the saved module switch and display flag. Any
     * other value zeroes both and disables harvesting, except that 2 turns harvesting back on
     * while the module switch stays 0.
     */
    private void handleColdStart(LaunchSettings settings) {
        int enabledInt = settings.getEnabledInt();
        if (enabledInt == 1) {
            AgentConfig.getInstance().setSdkEnabled(true);
            AgentConfig.getInstance().setModuleSwitch(settings.getModuleSwitchValue());
            DebugLog.debug("冷启动 ,enabledInt = 1  , setModuleSwitch :  " + settings.getModuleSwitchValue());

            // Writing 0 back to settings clears the stored value of 1 once it has been used.
            settings.setEnabledInt(0);
            AgentConfig.getInstance().setDisplayFlag(settings.getDisplayFlag());
        } else {
            AgentConfig.getInstance().setModuleSwitch(0);
            AgentConfig.getInstance().setDisplayFlag(0);
            DebugLog.debug("冷启动 ,enabledInt : " + enabledInt + ", setModuleSwitch :  ");
            HarvestController.getInstance().setSdkEnabled(false);

            if (enabledInt == 2) {
                HarvestController.getInstance().setSdkEnabled(true);
            }
        }
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }
}
