/*
 * Passes captured HTTP request and response headers and bodies through optional registered
 * callbacks before they are recorded. One shared instance holds four callbacks and a record flag.
 * Header hooks return a rewritten map, which headerToJsonObj converts into a JsonObject, and body
 * hooks return rewritten text. Each is...Enabled check requires a registered callback, this
 * manager's flag and the agent's content record configuration together, so callers consult it
 * before invoking the hooks, which check only for nulls.
 */
package com.networkbench.agent.impl.session.network;

import com.networkbench.agent.impl.instrumentation.callback.INBSNetworkBody;
import com.networkbench.agent.impl.instrumentation.callback.INBSNetworkHeader;
import com.networkbench.agent.impl.AgentCore;
import com.google.gson.JsonObject;

import java.util.Map;

public class NBSNetworkCallbackManager {
    private static final String TAG = "NBSAgent.NBSNetworkCallbackManager";
    /**
     * A public, non-final static field that every caller shares; the instance is created when the
     * class loads.
     */
    public static NBSNetworkCallbackManager instance = new NBSNetworkCallbackManager();

    /**
     * Off by default, so every is...Enabled check returns false until
     * setEnableNetworkContentRecord(true) is called, whatever callbacks are set.
     */
    private boolean enableNetworkContentRecord = false;
    private INBSNetworkHeader requestHeaderCallback;
    private INBSNetworkBody requestBodyCallback;
    private INBSNetworkHeader respHeaderCallback;
    private INBSNetworkBody respBodyCallback;

    public void setRequestHeaderCallback(INBSNetworkHeader requestHeaderCallback) {
        this.requestHeaderCallback = requestHeaderCallback;
    }

    public void setRequestBodyCallback(INBSNetworkBody requestBodyCallback) {
        this.requestBodyCallback = requestBodyCallback;
    }

    public void setRespHeaderCallback(INBSNetworkHeader respHeaderCallback) {
        this.respHeaderCallback = respHeaderCallback;
    }

    public void setRespBodyCallback(INBSNetworkBody respBodyCallback) {
        this.respBodyCallback = respBodyCallback;
    }


    /**
     * Copies entries into a new JsonObject and skips any entry whose key or value is null; for
     * example, {"A":"1","B":null} yields {"A":"1"}. A null or empty map gives an empty object.
     */
    public JsonObject headerToJsonObj(Map<String, String> sourceMap) {
        JsonObject result = new JsonObject();

        if (null == sourceMap || sourceMap.isEmpty()) {
            return result;
        }

        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key != null && value != null) {
                result.addProperty(key, value);
            }
        }

        return result;
    }

    public JsonObject invokeRequestHeaderCallback(String url, Map<String, String> sourceMap) {

        // A missing url, map or callback yields an empty JsonObject rather than the original
        // headers, so without a callback no headers come out.
        if (url == null || sourceMap == null || requestHeaderCallback == null) {
            return new JsonObject();
        }
        Map<String, String> targetMap = sourceMap;
        if (null != requestHeaderCallback) {
            // Whatever map the callback returns is converted, and a null return also ends as an
            // empty object through headerToJsonObj.
            targetMap = requestHeaderCallback.processHeaderMap(url, sourceMap);
        }

        return headerToJsonObj(targetMap);
    }

    public JsonObject invokeRespHeaderCallback(String url, Map<String, String> sourceMap) {
        // Follows the same rules as the request variant but uses the response header callback.
        if (url == null || sourceMap == null || respHeaderCallback == null) {
            return new JsonObject();
        }
        Map<String, String> targetMap = sourceMap;
        if (null != respHeaderCallback) {
            targetMap = respHeaderCallback.processHeaderMap(url, sourceMap);
        }

        return headerToJsonObj(targetMap);
    }

    public String invokeRequestBodyCallback(String url, String sourceContent) {

        // Unlike the header path, a missing url or callback passes the original body through
        // unchanged; only a null body becomes the empty string.
        if (url == null || sourceContent == null || requestBodyCallback == null) {
            return sourceContent == null ? "" : sourceContent;
        }

        String targetContent = sourceContent;
        if (requestBodyCallback != null) {
            targetContent = requestBodyCallback.processBody(url, sourceContent);
        }

        // A callback that returns null is normalised to the empty string, so callers never receive
        // null.
        return targetContent == null ? "" : targetContent;
    }

    public String invokeRespBodyCallback(String url, String sourceContent) {
        // Mirrors invokeRequestBodyCallback, using the response body callback.
        if (url == null || sourceContent == null || respBodyCallback == null) {
            return sourceContent == null ? "" : sourceContent;
        }

        String targetContent = sourceContent;
        if (respBodyCallback != null) {
            targetContent = respBodyCallback.processBody(url, sourceContent);
        }

        return targetContent == null ? "" : targetContent;
    }

    public void setEnableNetworkContentRecord(boolean value) {
        enableNetworkContentRecord = value;
    }

    public boolean isEnableNetworkContentRecord() {
        // also requires the agent's content record configuration to be enabled
        return enableNetworkContentRecord && AgentCore.getInstance().getContentRecordConfig().isEnabled();
    }

    /**
     * Each of the four checks needs its own callback registered and recording enabled in both
     * places, so a registered callback alone returns false.
     */
    public boolean isRequestBodyCallbackEnabled() {
        return requestBodyCallback != null && isEnableNetworkContentRecord();
    }

    public boolean isRespBodyCallbackEnabled() {
        return respBodyCallback != null && isEnableNetworkContentRecord();
    }

    public boolean isRequestHeaderCallbackEnabled() {
        return requestHeaderCallback != null && isEnableNetworkContentRecord();
    }

    public boolean isRespHeaderCallbackEnabled() {
        return respHeaderCallback != null && isEnableNetworkContentRecord();
    }
}
