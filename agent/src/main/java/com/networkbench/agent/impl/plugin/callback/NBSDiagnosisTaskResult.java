package com.networkbench.agent.impl.plugin.callback;

/**
 * Base of the results of the network diagnosis tasks.
 */
public class NBSDiagnosisTaskResult {
}
