/*
 * Holds network diagnosis tasks registered through the API and finds the ones that apply to a
 * finished or failed request. The single shared instance keeps tasks in a concurrent queue capped
 * at 50. addTaskToQueue stores a task and registers its scene action with PluginEventManager.
 * getAvalidDiagnosisSceneAction later filters the stored tasks by host, scene and error code.
 * addTaskToQueueAsync skips the queue entirely and dispatches an on_task plugin event for the task
 * at once.
 */
package com.networkbench.agent.impl.nbsapi.netdiagnosis;

import com.networkbench.agent.impl.data.action.SceneAction;
import com.networkbench.agent.impl.nbsapi.netdiagnosis.task.NBSDiagnosisTask;
import com.networkbench.agent.impl.plugin.event.PluginEvent;
import com.networkbench.agent.impl.plugin.event.PluginEventManager;
import com.networkbench.agent.impl.plugin.EventType;
import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.util.CommonUtils;
import com.networkbench.agent.impl.util.executor.AsyncExecutor;
import com.networkbench.agent.impl.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NBSDiagnosisTaskQueue {
    private static final String TAG = "NBSAgent.NBSDiagnosisTaskQueue";
    private static final int MAX_QUEUE_SIZE=50;
    public static NBSDiagnosisTaskQueue instance = new NBSDiagnosisTaskQueue();
    private Queue<NBSDiagnosisTask> diagnosisTasks;
    private Queue<NBSDiagnosisTask> diagnosisTasksAsync;

    private NBSDiagnosisTaskQueue() {
        diagnosisTasks = new ConcurrentLinkedQueue<NBSDiagnosisTask>();
        diagnosisTasksAsync = new ConcurrentLinkedQueue<NBSDiagnosisTask>();
    }

    /**
     * A task is dropped with a warning if it is null, has no host, has no condition, or has a
     * scene that maps to "unknown_scene". The queue is also full once it holds 50 tasks: the 51st
     * is rejected and never replaces an older one.
     */
    public void addTaskToQueue(NBSDiagnosisTask task) {
        if (task == null || StringUtils.isEmpty(task.getHost())) {
            return;
        }
        if (diagnosisTasks.size()>=MAX_QUEUE_SIZE){
            Logger.warning(TAG,"add task overflow "+MAX_QUEUE_SIZE);
            return;
        }

        if (task.getCondition() == null || task.getConditionScene().equals("unknown_scene")) {
            Logger.warning(TAG, "not set scene, skip");
            return;
        }

        Logger.debug(TAG, "add api addTaskToQueue task:" + task);
        diagnosisTasks.add(task);
        // The flag passed here is true, while the async path passes false.
        PluginEventManager.getInstance().updateSceneActions(Arrays.asList(task.parseSceneAction(true)), true);
    }

    /**
     * The task is not stored; its scene action is registered, then an on_task event is prepared
     * and dispatched on AsyncExecutor. A failure, including a null task, is only logged.
     */
    public void addTaskToQueueAsync(final NBSDiagnosisTask task) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "start api addTaskToQueueAsync task:" + task);
                    List<SceneAction> sceneActions = Arrays.asList(task.parseSceneAction(true));
                    PluginEventManager.getInstance().updateSceneActions(sceneActions, false);
                    PluginEvent event=new PluginEvent(EventType.on_task);
                    PluginEventManager.getInstance().prepareEvent(event, sceneActions);
                    event.dispatch();
                } catch (Throwable e) {
                    Logger.error(TAG, "addTaskToQueueAsync task failed", e);
                }
            }
        });
    }

    /**
     * Used as a bounded buffer: when the queue already holds more than MAX_QUEUE_SIZE tasks, the
     * oldest one is removed before the new task is added.
     */
    private void addTaskToQueue(NBSDiagnosisTask task, Queue<NBSDiagnosisTask> tasks) {
        if (task == null) {
            return;
        }

        if (tasks.size() > MAX_QUEUE_SIZE) {
            tasks.poll();  //移除队列头元素
        }

        tasks.add(task);
    }

    /**
     * host is normalised with CommonUtils.formatUrl before matching. A task qualifies only when
     * its host condition, scene string such as "after_error", and error code all match. The result
     * is one scene action per matching task, or an empty list when none match.
     */
    public List<SceneAction> getAvalidDiagnosisSceneAction(String host, String scene, int errorCode) throws NullPointerException {
        String urlStr = CommonUtils.formatUrl(host);
        List<SceneAction> sceneActions = new ArrayList<SceneAction>();

        Logger.debug(TAG, "getAvalidDiagnosisSceneAction urlStr:" + urlStr + ", scene:" + scene);

        for (NBSDiagnosisTask task : diagnosisTasks) {
            if (task.isHostConditionMatch(urlStr)
                    && task.getConditionScene().equals(scene)
                    && task.isErrorCodesMatch(errorCode)) {
                sceneActions.add(task.parseSceneAction(false));
            }
        }

        return sceneActions;
    }

    /**
     * Returns "" when url cannot be parsed as a URL, after logging the error.
     */
    private String getHostFromUrl(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            Logger.error(TAG, "error get host", e);
        }

        return "";
    }
}
