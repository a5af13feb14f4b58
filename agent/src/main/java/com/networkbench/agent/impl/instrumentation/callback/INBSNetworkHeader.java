package com.networkbench.agent.impl.instrumentation.callback;

import java.util.Map;

/**
 * Rewrites captured headers of a request or response before they are reported.
 */
public interface INBSNetworkHeader {
    Map<String, String> processHeaderMap(String url, Map<String, String> headers);
}
