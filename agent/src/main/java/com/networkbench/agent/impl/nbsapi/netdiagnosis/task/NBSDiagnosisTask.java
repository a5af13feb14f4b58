/*
 * Holds what every network diagnosis task shares and turns it into a d action. That shared state
 * is a task name cut to 64 characters, a host, a task type, a filter condition and a run
 * frequency. Subclasses supply only the action name and the argument JSON. parseSceneAction calls
 * newAction, which fills a new d with a fresh task id, the condition scene, that action name,
 * those arguments and the host. setIgnoreCondition changes both the scene reported and the client
 * condition sent, so it must be called before the action is cached, because
 * parseSceneAction(false) reuses a cached action.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis.task;

import androidx.annotation.NonNull;

import com.networkbench.agent.impl.data.c.d;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSDiagnosisTaskType;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.NBSTaskCondition;
import com.networkbench.agent.impl.plugin.callback.NBSDiagnosisTaskDelegate;
import com.networkbench.agent.impl.util.z;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 诊断任务
 */

public abstract class NBSDiagnosisTask {
    /**
     * Longer names are truncated by checkString, e.g. a 70-character name keeps only its first 64.
     */
    private static final int MAX_TASKNAME_LENGTH = 64;
    /** Also the builders' starting value, so a task built without a frequency keeps it. */
    protected static final int DEFAULT_EXEC_FREQUENCY = 60;
    protected int execFrequency;
    private d action;
    protected String taskName;
    protected NBSDiagnosisTaskType taskType;
    protected String host;

    //过滤条件
    protected NBSTaskCondition condition;
    private boolean isIgnoreCondition;
    /**
     * Shared by all tasks in the process and added to the clock in constructTaskId, so two ids
     * built in the same millisecond still differ.
     */
    private static AtomicLong count = new AtomicLong(0);

    private NBSDiagnosisTaskDelegate delegate;

    /**
     * condition may be null; getConditionScene then reports unknown_scene and both match methods
     * accept everything. execFrequency starts at 60 and subclasses overwrite it after this
     * returns.
     */
    public NBSDiagnosisTask(final String taskName, final String host, NBSDiagnosisTaskType taskType, NBSTaskCondition condition) {
        this.taskName = checkString(taskName);
        this.condition = condition;
        this.taskType = taskType;
        this.host = host;
        execFrequency = DEFAULT_EXEC_FREQUENCY;
    }

    /**
     * Fills in a condition from NBSTaskCondition.Builder(null) rather than leaving it null.
     */
    public NBSDiagnosisTask(final String taskName, final String host, NBSDiagnosisTaskType taskType) {
        this(taskName, host, taskType, new NBSTaskCondition.Builder(null).build());
    }

    private String checkString(String taskName) {
        if (z.c(taskName)) {
            return "";
        }
        if (taskName.length() > MAX_TASKNAME_LENGTH) {
            return taskName.substring(0, MAX_TASKNAME_LENGTH);
        }
        return taskName;
    }

    /**
     * The ignore flag wins over any condition: an ignored task reports on_task even when a
     * condition is set.
     */
    public String getConditionScene() {
        if (isIgnoreCondition) {
            return "on_task";
        }
        if (condition != null) {
            return condition.getConditionScene();
        }
        return "unknown_scene";
    }

    public NBSTaskCondition getCondition() throws NullPointerException {
        return condition;
    }

    /**
     * Falls back to an empty JSONObject when no condition is set or it is ignored.
     */
    protected JSONObject constructClientCondition() {
        JSONObject clientCondition = new JSONObject();
        if (condition != null && !isIgnoreCondition) {
            clientCondition = condition.constructClientCondition();
        }
        return clientCondition;
    }

    public void setIgnoreCondition(boolean ignoreCondition) {
        isIgnoreCondition = ignoreCondition;
    }

    /**
     * With true, the cached action is replaced by a new one with a new task id. With false, one is
     * built on the first call and the same instance comes back afterwards, so later task changes
     * are not seen.
     */
    public d parseSceneAction(boolean shouldConstructNewAction) {
        if (shouldConstructNewAction) {
            action = newAction();
            return action;
        }
        if (action == null) {
            action = newAction();
        }

        return action;
    }

    /**
     * Links the action back to this task through i. The subclass's argumentJson runs here, each
     * time an action is built.
     */
    private d newAction() {
        d action1 = new d();
        action1.i = this;
        action1.a(taskName);
        JSONObject arguments = argumentJson();
        action1.a(constructTaskId(), getConditionScene(), getActionName(), arguments, 1, host);
        return action1;
    }


    /**
     * Clock plus counter, e.g. at 1000 ms with the counter moving to 5 the id is "1005".
     */
    private String constructTaskId() {
        return String.valueOf(System.currentTimeMillis() + count.incrementAndGet());
    }


    protected abstract String getActionName();

    protected abstract JSONObject argumentJson();


    public String getHost() {
        return host;
    }


    /**
     * Only a present condition can reject a url; with none, every url matches.
     */
    public boolean isHostConditionMatch(String url) {
        if (condition != null && !condition.isDomainMatch(url)) {
            return false;
        }
        return true;
    }

    /**
     * The code is compared as its decimal string, e.g. 404 becomes "404".
     */
    public boolean isErrorCodesMatch(int code) {
        if (condition != null && !condition.isErrorCodesMatch(String.valueOf(code))) {
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return new StringBuilder("NBSDiagnosisTask taskName:")
                .append(taskName)
                .append(", host:")
                .append(host)
                .append(", taskType:")
                .append(taskType).toString();
    }

    public NBSDiagnosisTaskDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(NBSDiagnosisTaskDelegate delegate) {
        this.delegate = delegate;
    }
}
