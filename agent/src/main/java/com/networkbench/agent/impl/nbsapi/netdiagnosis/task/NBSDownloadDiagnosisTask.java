/*
 * Describes a download diagnosis whose target url is the host given to the builder, sent as action
 * download. Its arguments hold only the url and the run frequency, without the client condition
 * the other task types add. The Builder has no setters, so execFrequency stays at 60, and build
 * passes its fields straight to the private constructor.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis.task;

import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskType;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.util.Logger;

import org.json.JSONObject;

/**
 * 下载任务诊断
 */

public class NBSDownloadDiagnosisTask extends NBSDiagnosisTask {
    private static final String TAG = "NBSAgent.NBSDownloadDiagnosisTask";

    private String url;

    /**
     * The url also serves as the base class host.
     */
    private NBSDownloadDiagnosisTask(String taskName, final String url, NBSTaskCondition condition, int execFrequency) {
        super(taskName, url, NBSDiagnosisTaskType.NBSDiagnosisTaskDownload, condition);
        this.url = url;
        this.execFrequency = execFrequency;
    }

    @Override
    protected JSONObject argumentJson() {
        JSONObject arguments = new JSONObject();
        try {
            // A failed put is logged below and the partly filled object is still returned.
            arguments.put("url", url);
            arguments.put("execFrequency", execFrequency);
        } catch (Throwable e) {
            Logger.error(TAG, "construct argument error", e);
        }
        return arguments;
    }


    protected String getActionName() {
        return "download";
    }

    public static class Builder {
        private String taskName;
        private String url;
        private String host;
        private NBSTaskCondition condition;

        protected int execFrequency = DEFAULT_EXEC_FREQUENCY;

        /**
         * Leaves condition null, so the task matches every url and error code and reports
         * unknown_scene.
         */
        public Builder(final String taskName, String host) {
            this(taskName, host, null);
        }

        public Builder(final String taskName, String host, NBSTaskCondition condition) {
            this.taskName = taskName;
            this.host = host;
            // url and host always hold the same value here.
            this.url = host;

            this.condition = condition;
        }

        public NBSDownloadDiagnosisTask build() {
            return new NBSDownloadDiagnosisTask(taskName, url, condition, execFrequency);
        }

    }

}
