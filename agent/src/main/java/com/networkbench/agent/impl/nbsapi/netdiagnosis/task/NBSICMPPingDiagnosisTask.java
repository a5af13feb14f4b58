/*
 * Describes an ICMP ping diagnosis, sent as action ICMPPing. The Builder starts from 3 pings, a 56
 * payload and frequency 60, and it silently drops out-of-range settings. build hands those values
 * to the private constructor. argumentJson packs host, ping count, payload, client condition and
 * frequency for the base class's action.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis.task;

import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskType;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.util.Logger;

import org.json.JSONObject;

/**
 * ICMP Ping任务
 */

public class NBSICMPPingDiagnosisTask extends NBSDiagnosisTask {
    private static final String TAG = "NBSAgent.NBSICMPPingDiagnosisTask";

    private int repeat;
    private int payload;


    /**
     * execFrequency is set after super, replacing the base default of 60.
     */
    private NBSICMPPingDiagnosisTask(String taskName, final String host, NBSTaskCondition condition, int execFrequency, int repeat, int payload) {
        super(taskName, host, NBSDiagnosisTaskType.NBSDiagnosisTaskICMPPing, condition);
        this.repeat = repeat;
        this.payload = payload;
        this.execFrequency = execFrequency;
    }


    @Override
    protected JSONObject argumentJson() {
        JSONObject arguments = new JSONObject();
        try {
            arguments.put("host", host);
            // The repeat value goes out under the key count.
            arguments.put("count", repeat);
            arguments.put("payload", payload);
            // An empty object when the condition is absent or ignored.
            arguments.put("clientCondition", constructClientCondition());
            arguments.put("execFrequency", execFrequency);
        } catch (Throwable e) {
            // On failure the keys put so far are kept and the rest are missing.
            Logger.error(TAG, "construct argument error", e);
        }
        return arguments;
    }


    protected String getActionName() {
        return "ICMPPing";
    }

    public static class Builder {
        private String taskName;
        private String host;
        private int repeat;
        private int payload;
        private NBSTaskCondition condition;

        protected int execFrequency = DEFAULT_EXEC_FREQUENCY;

        /**
         * No condition: the built task reports unknown_scene and matches every host and code.
         */
        public Builder(final String taskName, String host) {
            this(taskName, host, null);
        }

        public Builder(final String taskName, String host, NBSTaskCondition condition) {
            this.taskName = taskName;
            this.host = host;
            this.repeat = 3;
            // No setter changes payload, so every task built here sends 56.
            this.payload = 56;
            this.condition = condition;
        }

        public Builder setCondition(NBSTaskCondition condition) {
            this.condition = condition;
            return this;
        }

        public Builder setExecFrequency(int execFrequency) {
            // Values below 1 are ignored and the previous value stays; e.g. 0 keeps 60, 30 sets
            // 30.
            if (execFrequency < 1) {
                return this;
            }
            this.execFrequency = execFrequency;
            return this;
        }

        public Builder setRepeat(int repeat) {
            // Accepts 3 to 100 inclusive; e.g. 2 or 101 leave repeat unchanged, 50 sets it.
            if (repeat < 3 || repeat > 100) {
                return this;
            }
            this.repeat = repeat;
            return this;
        }

        public NBSICMPPingDiagnosisTask build() {
            return new NBSICMPPingDiagnosisTask(taskName, host, condition, execFrequency, repeat, payload);
        }

    }
}
