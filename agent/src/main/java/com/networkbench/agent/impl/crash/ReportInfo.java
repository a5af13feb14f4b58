package com.networkbench.agent.impl.crash;

/**
 * What a crash report says about the app.
 */
public class ReportInfo {
    private String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
