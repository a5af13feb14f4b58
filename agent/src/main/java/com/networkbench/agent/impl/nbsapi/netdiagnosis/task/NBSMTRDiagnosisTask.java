/*
 * Describes an MTR diagnosis, sent as action MTR, whose arguments carry host, a count, the client
 * condition and the frequency. The Builder fixes count at 10, since it offers no setter for it. It
 * lets the caller replace the condition and frequency before build.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis.task;

import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskType;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.util.Logger;

import org.json.JSONObject;

/**
 * MTR任务
 */

public class NBSMTRDiagnosisTask extends NBSDiagnosisTask {
    private static final String TAG = "NBSAgent.NBSMTRDiagnosisTask";

    /**
     * Always 10 from the Builder.
     */
    private int count;


    private NBSMTRDiagnosisTask(String taskName, final String host, NBSTaskCondition condition, int execFrequency, int count) {
        super(taskName, host, NBSDiagnosisTaskType.NBSDiagnosisTaskMTR, condition);
        // Overwrites the default of 60 the base constructor set.
        this.execFrequency = execFrequency;
        this.count = count;
    }


    @Override
    protected JSONObject argumentJson() {
        JSONObject arguments = new JSONObject();
        try {
            arguments.put("host", host);
            arguments.put("count", count);
            // Empty object when the condition is absent or ignored, so the key is still present.
            arguments.put("clientCondition", constructClientCondition());
            arguments.put("execFrequency", execFrequency);
        } catch (Throwable e) {
            // A failed put is logged and the partly filled object is returned.
            Logger.error(TAG, "construct argument error", e);
        }
        return arguments;
    }


    protected String getActionName() {
        return "MTR";
    }

    public static class Builder {
        private String taskName;
        private String host;
        private int count;
        private NBSTaskCondition condition;

        protected int execFrequency = DEFAULT_EXEC_FREQUENCY;

        /**
         * Delegates with a null condition, meaning no filtering on host or error code.
         */
        public Builder(final String taskName, String host) {
            this(taskName, host, null);
        }

        public Builder(final String taskName, String host, NBSTaskCondition condition) {
            this.taskName = taskName;
            this.host = host;
            this.count = 10;
            this.condition = condition;
        }

        /**
         * Replaces any condition given to the constructor; null is accepted and means no
         * filtering.
         */
        public Builder setCondition(NBSTaskCondition condition) {
            this.condition = condition;
            return this;
        }

        public Builder setExecFrequency(int execFrequency) {
            // Values below 1 are ignored, e.g. 0 or -5 keep the current frequency, 60 unless set
            // earlier.
            if (execFrequency < 1) {
                return this;
            }
            this.execFrequency = execFrequency;
            return this;
        }


        public NBSMTRDiagnosisTask build() {
            return new NBSMTRDiagnosisTask(taskName, host, condition, execFrequency, count);
        }

    }
}
