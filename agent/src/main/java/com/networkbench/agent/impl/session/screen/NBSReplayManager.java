/*
 * Runs the session replay recording state machine and tells capture code whether a screenshot may
 * be taken now. Start moves to START unless stopped, stop moves to STOP unless nothing has
 * started, pause is allowed only from START or RESUME, and resume only from PAUSE. Calls that do
 * not fit the current state are logged and ignored, and since every later call is refused once
 * stopped, STOP is final for an instance.
 */
package com.networkbench.agent.impl.session.screen;

import com.networkbench.agent.impl.util.Logger;

public class NBSReplayManager {
    private static String TAG = "NBSAgent.NBSReplayManager";
    /**
     * Starts as EMPTY, which is why stop is ignored until start has been called once.
     */
    private ReplayState replayState = ReplayState.REPLAY_STATE_EMPTY;

    public void startVideo() {
        if (replayState == ReplayState.REPLAY_STATE_STOP) {
            Logger.debug(TAG, "current replayState is REPLAY_STATE_STOP, skip set");
            return;
        }
        Logger.debug(TAG, "startVideo invoked");
        replayState = ReplayState.REPLAY_STATE_START;
    }

    public void stopVideo() {
        if (replayState == ReplayState.REPLAY_STATE_EMPTY) {
            Logger.debug(TAG, "current replayState is REPLAY_STATE_EMPTY, skip set");
            return;
        }
        Logger.debug(TAG, "stopVideo invoked");
        replayState = ReplayState.REPLAY_STATE_STOP;
    }

    public void pauseVideo() {
        if (replayState != ReplayState.REPLAY_STATE_START && replayState != ReplayState.REPLAY_STATE_RESUME) {
            Logger.debug(TAG, "not REPLAY_STATE_START or REPLAY_STATE_RESUME, current replayState is:" + replayState);
            return;
        }
        Logger.debug(TAG, "pauseVideo invoked");
        replayState = ReplayState.REPLAY_STATE_PAUSE;
    }

    public void resumeVideo() {
        if (replayState != ReplayState.REPLAY_STATE_PAUSE) {
            Logger.debug(TAG, "not REPLAY_STATE_PAUSE, current replayState is:" + replayState);
            return;
        }
        Logger.debug(TAG, "resumeVideo invoked");
        replayState = ReplayState.REPLAY_STATE_RESUME;
    }

    /**
     * Only START and RESUME allow capture; the initial EMPTY state, STOP and PAUSE all return
     * false.
     */
    public boolean canShotBitmap() {
        Logger.debug(TAG, "current replayState:" + replayState);
        if (replayState == ReplayState.REPLAY_STATE_EMPTY
                || replayState == ReplayState.REPLAY_STATE_STOP
                || replayState == ReplayState.REPLAY_STATE_PAUSE) {
            return false;
        }

        return true;
    }
}
