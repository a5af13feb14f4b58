/*
 * Collects the result of an ICMP ping diagnosis: a list of per-reply NBSICMPPingMetric entries,
 * success and failure counts, a summed time, and the average, max, min and standard deviation.
 * None of these aggregates is computed here; callers set each one, so they match datas only if the
 * caller keeps them in step.
 */
package com.networkbench.agent.impl.plugin.callback;

import java.util.ArrayList;
import java.util.List;

public class NBSICMPPingDiagnosisTaskResult extends NBSDiagnosisTaskResult {
    private List<NBSICMPPingMetric> datas;
    private int failedCount;
    private float sumTm;
    private int successCount;

    /**
     * avgTime has no initializer and so starts at Java's default of 0, like max, min and stddev,
     * which are zeroed explicitly.
     */
    private float avgTime;

    private float max = 0.0f;
    private float min = 0.0f;

    private double stddev = 0.0;

    public NBSICMPPingDiagnosisTaskResult() {
        failedCount = 0;
        sumTm = 0.0f;
        successCount = 0;
        // datas starts as an empty mutable list, so callers can add metrics to the list returned
        // by getDatas; it is null only if setDatas is later passed null.
        datas = new ArrayList<>();
    }

    public float getAvgTime() {
        return avgTime;
    }

    public void setAvgTime(float avgTime) {
        this.avgTime = avgTime;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public double getStddev() {
        return stddev;
    }

    public List<NBSICMPPingMetric> getDatas() {
        return datas;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public float getSumTm() {
        return sumTm;
    }

    public void setSumTm(float sumTm) {
        this.sumTm = sumTm;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }


    /**
     * Writes the same failedCount field as setFailedCount, so the two setters are interchangeable.
     */
    public void setFailCount(int failedCount) {
        this.failedCount = failedCount;
    }


    public void setMax(float max) {
        this.max = max;
    }


    public void setMin(float min) {
        this.min = min;
    }


    public void setStddev(double stddev) {
        this.stddev = stddev;
    }

    /**
     * Replaces the whole list reference rather than appending to the current list.
     */
    public void setDatas(List<NBSICMPPingMetric> datas) {
        this.datas = datas;
    }
}
