/*
 * Describes a TCP ping diagnosis against a host and port, sent as action tcpPing. The Builder
 * takes the port up front and starts from 3 repeats and frequency 60. It silently ignores a repeat
 * outside 3 to 100 and a frequency below 1. argumentJson packs host, port, repeat, client
 * condition and frequency for the base class's action.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis.task;

import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskType;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.util.Logger;

import org.json.JSONObject;

/**
 * TCP Ping任务
 */

public class NBSTCPPingDiagnosisTask extends NBSDiagnosisTask {
    private static final String TAG = "NBSAgent.NBSTCPPingDiagnosisTask";

    /**
     * Stored as given; nothing here checks its range.
     */
    private int port;
    private int repeat;


    private NBSTCPPingDiagnosisTask(String taskName, final String host, int port, NBSTaskCondition condition, int execFrequency, int repeat) {
        super(taskName, host, NBSDiagnosisTaskType.NBSDiagnosisTaskTCPPing, condition);
        this.port = port;
        this.repeat = repeat;
        this.execFrequency = execFrequency;
    }


    protected String getActionName() {
        return "tcpPing";
    }

    @Override
    protected JSONObject argumentJson() {
        JSONObject arguments = new JSONObject();
        try {

            arguments.put("host", host);
            arguments.put("port", port);
            // Unlike the ICMP task, which sends its repeat under count, this one uses the key
            // repeat.
            arguments.put("repeat", repeat);
            arguments.put("clientCondition", constructClientCondition());
            arguments.put("execFrequency", execFrequency);
        } catch (Throwable e) {
            // Logged only; the object with the keys put so far is still returned.
            Logger.error(TAG, "construct argument error", e);
        }
        return arguments;
    }


    public static class Builder {
        private String taskName;
        private String host;
        private int port;
        private int repeat;
        private NBSTaskCondition condition;
        protected int execFrequency = DEFAULT_EXEC_FREQUENCY;

        /**
         * Delegates with a null condition, so the task matches every host and error code.
         */
        public Builder(final String taskName, String host, int port) {
            this(taskName, host, port, null);
        }

        public Builder(final String taskName, String host, int port, NBSTaskCondition condition) {
            this.taskName = taskName;
            this.host = host;
            this.port = port;
            // Starting repeat count, also the lowest value setRepeat accepts.
            this.repeat = 3;
            this.condition = condition;
        }

        public Builder setCondition(NBSTaskCondition condition) {
            this.condition = condition;
            return this;
        }

        public Builder setExecFrequency(int execFrequency) {
            // Values below 1 are ignored, e.g. 0 keeps 60, 120 sets 120.
            if (execFrequency < 1) {
                return this;
            }
            this.execFrequency = execFrequency;
            return this;
        }

        public Builder setRepeat(int repeat) {
            // Accepts 3 to 100 inclusive; e.g. 1 or 200 leave repeat unchanged, 10 sets it.
            if (repeat < 3 || repeat > 100) {
                return this;
            }
            this.repeat = repeat;
            return this;
        }

        /**
         * Setters may be called in any order before this; the built task copies their values.
         */
        public NBSTCPPingDiagnosisTask build() {
            return new NBSTCPPingDiagnosisTask(taskName, host, port, condition, execFrequency, repeat);
        }

    }
}
