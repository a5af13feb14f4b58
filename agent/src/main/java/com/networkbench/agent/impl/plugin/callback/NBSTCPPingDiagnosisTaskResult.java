/*
 * Mutable result of a TCP ping diagnosis that adds a port, a cname, success and failure counts and
 * a summed time to NBSDiagnosisTaskResult.
 */
package com.networkbench.agent.impl.plugin.callback;

public class NBSTCPPingDiagnosisTaskResult extends NBSDiagnosisTaskResult {

    /**
     * Every field starts at zero or the empty string, so values that are never set read back as
     * these defaults.
     */
    private int port = 0;
    private String cname = "";
    private int failedCount = 0;
    private float sumTm = 0f;
    private int successCount = 0;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public float getSumTm() {
        return sumTm;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }


    /**
     * The failure count is written through setFailCount while it is read through getFailedCount.
     */
    public void setFailCount(int failedCount) {
        this.failedCount = failedCount;
    }


    public void setSumTm(float sumTm) {
        this.sumTm = sumTm;
    }


}
