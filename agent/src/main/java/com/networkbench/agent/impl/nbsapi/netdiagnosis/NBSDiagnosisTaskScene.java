package com.networkbench.agent.impl.nbsapi.netdiagnosis;

/**
 * When a diagnosis task runs: after a network request finished, or after it failed.
 */
public enum NBSDiagnosisTaskScene {
    NBSDiagnosisTaskSceneAfterNetFinished,
    NBSDiagnosisTaskSceneAfterNetError
}
