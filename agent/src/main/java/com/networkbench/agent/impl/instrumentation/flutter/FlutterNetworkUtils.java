/*
 * Gives Flutter network requests the agent's monitoring: which headers to add to outgoing
 * requests, which response headers to read back, and a timing record for each request.
 * startWebRequestTiming stores a new transaction state in webTimings under the request's
 * "requestTag". stopWebRequestTiming later looks that state up, fills in response data, sends it
 * as a payload and removes the entry. Both work as tasks on TaskExecutor, so a stop only finds its
 * entry if the matching start task has already run; otherwise it returns without sending anything.
 * The header helpers run on the caller's thread and return empty collections when a feature is off
 * or an error is caught.
 */
package com.networkbench.agent.impl.instrumentation.flutter;

import android.text.TextUtils;

import com.networkbench.agent.impl.crash.report.CrashReporter;
import com.networkbench.agent.impl.crash.report.ErrorInfo;
import com.networkbench.agent.impl.log.ClientLog;
import com.networkbench.agent.impl.event.transaction.TransactionPayload;
import com.networkbench.agent.impl.harvest.config.GlobalSettings;
import com.networkbench.agent.impl.harvest.config.HarvestCounter;
import com.networkbench.agent.impl.instrumentation.NBSTransactionState;
import com.networkbench.agent.impl.util.CommonUtils;
import com.networkbench.agent.impl.util.DataSender;
import com.networkbench.agent.impl.util.AgentManager;
import com.networkbench.agent.impl.util.SafeRunnable;
import com.networkbench.agent.impl.util.executor.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class FlutterNetworkUtils {
    /**
     * Open transactions keyed by requestTag; a concurrent map because the start and stop tasks
     * touch it from executor threads. An entry leaves only when a stop for the same tag sends
     * successfully, so a tag that never gets a stop, or whose stop throws before the send, stays
     * here.
     */
    private static Map<String, NBSTransactionState> webTimings = new ConcurrentHashMap();

    public FlutterNetworkUtils() {
    }

    /**
     * Adds the id header only when the cross-app id is non-empty, and the value header only when
     * the cross-app config is enabled, so the map can hold zero, one or two entries. With
     * cross-app disabled, or after any caught error, the caller gets an empty map.
     */
    public static Map<String, String> getExtraHeaderToRequest() {
        Map<String, String> headerMap = new HashMap();

        try {
            if (AgentManager.getInstance().isCrossAppEnabled()) {
                ClientLog.crossAppInfo("flutter getExtraHeaderToRequest cross app enabled is false");
                if (!TextUtils.isEmpty(AgentManager.getInstance().getCrossAppId())) {
                    headerMap.put("X-Tingyun-Id", AgentManager.getInstance().getCrossAppId());
                }

                if (AgentManager.getInstance().getCrossAppConfig().isEnabled()) {
                    headerMap.put("X-Tingyun", AgentManager.getInstance().getTingyunHeaderValue());
                }
            }
        } catch (Throwable e) {
            ClientLog.error(" Flutter  getExtraHeaderToRequest has an error : ", e);
        }

        return headerMap;
    }

    /**
     * Every configured key gets the same header value. Keys are read in array order and capped at
     * ten: with 12 keys only indexes 0 to 9 are used, and an empty key is skipped but still counts
     * toward the cap.
     */
    public static Map<String, String> getApmsHeaderToRequest() {
        Map<String, String> extraHeader = new HashMap();

        try {
            if (AgentManager.getInstance().isApmsEnabled()) {
                try {
                    String apmValue = AgentManager.getInstance().getApmsHeaderValue();
                    JSONArray callbackList = AgentManager.getInstance().getApmsHeaderKeys();
                    int index = 0;
                    int total = callbackList.length();
                    int maxNum = 10;

                    while (index < total && index < maxNum) {
                        String headKey = callbackList.getString(index);
                        if (!TextUtils.isEmpty(headKey)) {
                            extraHeader.put(headKey, apmValue);
                        }

                        ++index;
                    }
                } catch (Throwable e) {
                    ClientLog.warning("Flutter getapms error", e);
                }
            }
        } catch (Throwable e) {
            ClientLog.warning("Flutter getApmsHeaderToRequest has an error : ", e);
        }

        return extraHeader;
    }

    /**
     * Names the response headers the Flutter side should capture: none when cross-app is off,
     * otherwise the tx-data header, plus the data header when retrieval is enabled.
     */
    public static List<String> retriveResponseHeader() {
        List<String> rspHeaderList = new ArrayList();

        try {
            if (!AgentManager.getInstance().isCrossAppEnabled()) {
                ClientLog.crossAppInfo(" Flutter  retriveResponseHeader cross app enabled is false");
                return rspHeaderList;
            }

            rspHeaderList.add("X-Tingyun-Tx-Data");
            if (AgentManager.getInstance().isRetrieveTingyunDataEnabled()) {
                rspHeaderList.add("X-Tingyun-Data");
            }
        } catch (Throwable e) {
            ClientLog.warning("Flutter retriveResponseHeader has an error : ", e);
        }

        return rspHeaderList;
    }

    /**
     * Copies cross-app data from captured response headers onto transObj. When new cross-app data
     * is enabled, appDataNew is always set and falls back to "" if the header is absent or the map
     * is null or empty, so later code never sees it unset on that path.
     */
    public static void configCrossApplicationInfo(Map<String, String> rspHeaders, NBSTransactionState transObj) {
        try {
            if (rspHeaders != null && rspHeaders.size() != 0) {
                if (rspHeaders.containsKey("X-Tingyun-Tx-Data")) {
                    transObj.setAppData((String)rspHeaders.get("X-Tingyun-Tx-Data"));
                }

                if (AgentManager.getInstance().isCrossAppEnabled() && AgentManager.getInstance().isNewCrossAppDataEnabled()) {
                    transObj.setAppDataNew(rspHeaders.get("X-Tingyun-Data") == null ? "" : (String)rspHeaders.get("X-Tingyun-Data"));
                }
            } else {
                ClientLog.crossAppInfo("Flutter configCrossApplicationInfo responseHeader is null");
                if (AgentManager.getInstance().isCrossAppEnabled() && AgentManager.getInstance().isNewCrossAppDataEnabled()) {
                    transObj.setAppDataNew("");
                }
            }
        } catch (Throwable e) {
            ClientLog.warning("Flutter configCrossApplicationInfo has an error : ", e);
        }

    }

    /**
     * An empty msg is only logged and never reported. A report is built only while user actions
     * are enabled, with category 3 and the given type and stack trace. Any failure is counted as
     * an AGENT_ERROR in HarvestCounter instead of being thrown to the caller.
     */
    public static void reportErrorWebInner(String msg, Map<String, Object> attributes, String errorStackTrace, int webExceptionType, String threadName) {
        ClientLog.webErrorInfo("reportErrorWeb messge:" + msg + ", errorStackTrace:" + errorStackTrace + ", type:" + webExceptionType);
        if (!TextUtils.isEmpty(msg)) {
            try {
                ClientLog.webErrorInfo("reportErrorWeb");
                if (GlobalSettings.getInstance().isUserActionEnabled()) {
                    ClientLog.webErrorInfo("NBSGlobalSettings.getInstance().isUserAction_Enable() is true");
                    ErrorInfo crashinfo = (new ErrorInfo.Builder()).message(msg).stackTrace(errorStackTrace, threadName).metaData(attributes).type(webExceptionType).category(3).prepare().build();
                    CrashReporter.getInstance().report(crashinfo);
                    if (AgentManager.getInstance().isDebugLogEnabled()) {
                        ClientLog.userLog("reportErrorType type = " + webExceptionType + "\n" + "message = " + msg + "\n" + "metaData = " + CommonUtils.toJson(attributes).toString() + "\n" + "errorStackTrace = " + errorStackTrace);
                    }
                }
            } catch (Throwable e) {
                HarvestCounter.getInstance().record(HarvestCounter.AGENT_ERROR, 0, true);
                ClientLog.severe("error happened in reportError(String message, Exception e, Map<String, Object> metaData)", e);
            }

        }
    }

    /**
     * networkInfos carries "requestTag", "dns", "ip", "responseCode" and "endTime". The whole
     * update runs later on TaskExecutor, so the maps passed in must not be changed by the caller
     * after this call returns.
     */
    public static void stopWebRequestTiming(final Map<String, Object> networkInfos, final Map<String, String> responseHeaderValue, final Map<String, String> apmExistInfo, final Map<String, String> apmHeaderNotExist) {
        TaskExecutor.getInstance().execute(new SafeRunnable() {
            @Override
            public void tryCatchRun() {
                try {
                    if (networkInfos == null) {
                        return;
                    }

                    String requestTag = (String)networkInfos.get("requestTag");
                    if (TextUtils.isEmpty(requestTag)) {
                        return;
                    }

                    // A stop with no matching start, or one arriving twice for the same tag, finds
                    // nothing here and quietly does nothing.
                    NBSTransactionState transObj = FlutterNetworkUtils.webTimings.get(requestTag);
                    if (null == transObj) {
                        return;
                    }

                    if (apmHeaderNotExist != null && apmHeaderNotExist.size() > 0) {
                        Iterator<Map.Entry<String, String>> iterator = apmHeaderNotExist.entrySet().iterator();

                        // the first non-null entry supplies the uuid
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            if (entry == null) {
                                continue;
                            }

                            transObj.setUUid((String)entry.getValue());
                            break;
                        }
                    }

                    if (apmExistInfo != null) {
                        transObj.getApmsList().putAll(apmExistInfo);
                    }

                    FlutterNetworkUtils.configCrossApplicationInfo(responseHeaderValue, transObj);
                    // A negative dns value leaves the stored DNS time unchanged, e.g. -1 is
                    // skipped and 12 is set as 12.
                    int dnsElapse = (Integer)networkInfos.get("dns");
                    if (dnsElapse >= 0) {
                        transObj.setDnsElapse(dnsElapse);
                    }

                    // Missing values fall back to defaults: ip to "", responseCode to 0 and
                    // endTime to 0L.
                    transObj.setIpAddress(networkInfos.get("ip") == null ? "" : (String)networkInfos.get("ip"));
                    transObj.setStatusCode(networkInfos.get("responseCode") == null ? 0 : (Integer)networkInfos.get("responseCode"));
                    transObj.endWithEndTimeStamp(networkInfos.get("endTime") == null ? 0L : (Long)networkInfos.get("endTime"));
                    // Error transactions get empty error details on the state and on the payload
                    // before sending.
                    if (transObj.isError()) {
                        transObj.setErrorDataInfo("", new HashMap(), "");
                    }

                    TransactionPayload payload = new TransactionPayload(transObj);
                    if (transObj.isError()) {
                        payload.setErrorInfo("");
                    }

                    DataSender.send(payload);
                    // Removal comes after the send, so an exception anywhere above leaves the
                    // entry in the map.
                    FlutterNetworkUtils.webTimings.remove(requestTag);
                } catch (Throwable e) {
                    ClientLog.error(" reportError has an error ", e);
                }

            }
        });
    }

    /**
     * Builds the timing record asynchronously; an empty or missing requestTag creates nothing. A
     * second start with the same tag replaces the earlier record.
     */
    public static void startWebRequestTiming(final Map<String, Object> networkInfos) {
        TaskExecutor.getInstance().execute(new SafeRunnable() {
            @Override
            public void tryCatchRun() {
                try {
                    if (networkInfos != null) {
                        String requestTag = (String)networkInfos.get("requestTag");
                        if (TextUtils.isEmpty(requestTag)) {
                            return;
                        }

                        NBSTransactionState transObj = new NBSTransactionState();
                        transObj.setUrl((String)networkInfos.get("url"));
                        // "startTime" must be a Long; any other type throws here and is only
                        // logged, so no record is stored for that tag.
                        transObj.resetStartTimeStamp((Long)networkInfos.get("startTime"));
                        FlutterNetworkUtils.webTimings.put(requestTag, transObj);
                    }
                } catch (Throwable e) {
                    ClientLog.error(" reportError has an error ", e);
                }

            }
        });
    }
}
