package com.networkbench.agent.impl.instrumentation.callback;

/**
 * Rewrites a captured body of a request or response before it is reported.
 */
public interface INBSNetworkBody {
    String processBody(String url, String body);
}
