package com.networkbench.agent.impl;

import android.content.Context;

/**
 * The agent's state as the app set it: licence key, context and location switch. Data collection
 * and the UI module are on once the agent has started.
 */
public class AgentCore {
    private static final AgentCore instance = new AgentCore();

    private String licenseKey;
    private Context context;
    private boolean locationServiceEnabled;
    private boolean started;
    private final ContentRecordConfig contentRecordConfig = new ContentRecordConfig();

    public static AgentCore getInstance() {
        return instance;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setLocationServiceEnabled(boolean locationServiceEnabled) {
        this.locationServiceEnabled = locationServiceEnabled;
    }

    /** Set by AgentConfig.init, the last step of a start. */
    void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isDataCollectionEnabled() {
        return started;
    }

    public boolean isUiModuleEnabled() {
        return started;
    }

    public ContentRecordConfig getContentRecordConfig() {
        return contentRecordConfig;
    }

    /** Network content is recorded while data collection is on. */
    public class ContentRecordConfig {
        public boolean isEnabled() {
            return isDataCollectionEnabled();
        }
    }
}
