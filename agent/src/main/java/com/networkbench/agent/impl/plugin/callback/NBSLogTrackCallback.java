/*
 * Callback contract through which a finished log-pull task hands its LogCallBackBean to the
 * implementer.
 */
package com.networkbench.agent.impl.plugin.callback;

import com.networkbench.agent.impl.plugin.logtrack.LogCallBackBean;

public interface NBSLogTrackCallback {

    /**
     * 收回日志的回调
     *
     * @param logCallBackBean
     */
    void onSendLogCallback(LogCallBackBean logCallBackBean);

}
