/*
 * Starts the OOM monitoring module once, and only when its classes are present and the user
 * agreement for the app token is accepted. Class presence is checked once, when the singleton
 * INSTANCE is constructed. initOOMModule then checks presence, the not-yet-initialised flag and
 * the agreement before execute runs the base init task and the Java monitor loop. The flag is set
 * only after both steps return, so an exception inside them is swallowed and a later call can
 * retry.
 */
package com.networkbench.agent.impl.crash.oom;

import com.networkbench.agent.impl.base.DefaultInitTask;
import com.networkbench.agent.impl.harvest.PreInitializationInterface;
import com.networkbench.agent.impl.oom.javaoom.monitor.OOMMonitor;
import com.networkbench.agent.impl.util.AgentManager;
import com.networkbench.agent.impl.util.AgentUtils;
import com.networkbench.agent.impl.util.Logger;

public class OOMModuleWrapper implements PreInitializationInterface {

    private static final String TAG = "NBSAgent.OOMModuleWrapper";

    private static String OOM_MONITOR_BASE_MODULE_CLASS_NAME = "com.networkbench.agent.impl.base.DefaultInitTask";
    private static String OOM_JAVA_LEAK_MODULE_CLASS_NAME = "com.networkbench.agent.impl.oom.javaoom.monitor.OOMMonitor";

    /**
     * 是否包含oom相关模块
     */
    private boolean isOOMModuleExist;

    public static OOMModuleWrapper INSTANCE = new OOMModuleWrapper();

    private boolean isInitOOMModule = false;

    /**
     * Both class names must resolve; if either is absent, every init path returns early for the
     * life of this instance.
     */
    protected OOMModuleWrapper() {
        this.isOOMModuleExist = AgentUtils.isClassExists(OOM_MONITOR_BASE_MODULE_CLASS_NAME)
                && (AgentUtils.isClassExists(OOM_JAVA_LEAK_MODULE_CLASS_NAME));
    }

    /**
     * 初始化oom模块
     */
    public void initOOMModule() {
        try {
            if (!isOOMModuleExist) {
                Logger.warning(TAG, "oom module is not exist, skip");
                return;
            }
            if (isInitOOMModule) {
                Logger.debug(TAG, "oom module is inited, skip");
                return;
            }
            if (checkUserAgreement()) {
                execute();
            } else {
                Logger.debug(TAG, "user agreement is not agreed, skip");
            }
        } catch (Throwable t) {
            //不做任何处理
        }
    }

    /**
     * Presence is checked again here because execute is public and can be called directly, without
     * going through initOOMModule's checks.
     */
    private void initJavaMonitorTask() {
        if (!isOOMModuleExist) {
            Logger.debug(TAG, "oom module is not exist, skip");
            return;
        }
        Logger.debug(TAG, "init oom java monitor");
        OOMJavaMonitorInitializer.instance.init(AgentUtils.getContext());
        OOMMonitor.INSTANCE.startLoop(true, false, 5000L);
    }

    @Override
    public void execute() {
        Logger.debug(TAG, "init oom module");
        DefaultInitTask.INSTANCE.init(AgentUtils.getContext());
        initJavaMonitorTask();
        isInitOOMModule = true;
    }

    @Override
    public boolean checkUserAgreement() {
        return AgentUtils.isUserAgreed(AgentManager.getInstance().getAppToken());
    }
}
