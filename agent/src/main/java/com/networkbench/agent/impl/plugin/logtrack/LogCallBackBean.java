/*
 * Carries the details of one log-pull task, namely the task id, send time, time range, upload
 * network type and user id, and renders them as a JSON string.
 */
package com.networkbench.agent.impl.plugin.logtrack;

import com.google.gson.JsonObject;

public class LogCallBackBean {
    String taskId;
    String time;
    String timeScope;
    int logType;
    String userId;


    public LogCallBackBean(String taskId, String time, String timeScope, int logType, String userId) {
        this.taskId = taskId;
        this.time = time;
        this.timeScope = timeScope;
        this.logType = logType;
        this.userId = userId;
    }

    /**
     * Builds a new Gson JsonObject on each call, keyed by the Chinese labels rather than the field
     * names; Gson's addProperty turns a null string field into JSON null.
     */
    public String getLogTrackData() {
        JsonObject object = new JsonObject();
        object.addProperty("任务编号", taskId);
        object.addProperty("发送时间", time);
        object.addProperty("拉取时间范围", timeScope);
        object.addProperty("上传网络类型", logType);
        object.addProperty("用户id", userId);

        return object.toString();
    }


}
