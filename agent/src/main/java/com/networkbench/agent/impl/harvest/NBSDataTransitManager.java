/*
 * Routes monitoring records of several kinds (app start, network, page, plugin, user action,
 * crash, hot start, span, transaction, battery, session, custom event) out of the agent; the class
 * holds no state. Each method may drop a record, may write a JSON copy to NBSAppAgent.debugLog
 * when p.u().aD() is true, then passes the record's event-type code and serialized string to
 * e.a().a with 0, 0, false. App start data takes a different path: the work is wrapped in a v
 * handed to e.a().a, and its record goes to b.a().a with true as the last argument.
 */
package com.networkbench.agent.impl.harvest;

import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.data.a.c;
import com.networkbench.agent.impl.data.a.j;
import com.networkbench.agent.impl.data.a.m;
import com.networkbench.agent.impl.data.d.d;
import com.networkbench.agent.impl.data.d.f;
import com.networkbench.agent.impl.data.type.g;
import com.networkbench.agent.impl.e.h;
import com.networkbench.agent.impl.m.a.a;
import com.networkbench.agent.impl.m.a.b;
import com.networkbench.agent.impl.m.a.e;
import com.networkbench.agent.impl.session.Event;
import com.networkbench.agent.impl.session.Transaction;
import com.networkbench.agent.impl.util.p;
import com.networkbench.agent.impl.util.t;
import com.networkbench.agent.impl.util.v;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * 数据传递Mananger
 */
public class NBSDataTransitManager {

    /**
     * App启动数据添加
     *
     * @param appStartData
     */
    public static void transitAppstartData(final g appStartData) {
        // Any Throwable from the length check or from building the v is only logged through h.q,
        // so callers never see an exception.
        try {
            //过长的App启动数据不予处理
            if (appStartData.c()) {
                // When c() reports the record too long, it is dropped before sendAppStartData, so
                // neither d() nor any logging runs for it.
                h.B("appStartData duration is too long, ignore it");
                return;
            }
            sendAppStartData(appStartData);
        } catch (Throwable e) {
            h.q("addAppStartData debuglog has error :" + e.getMessage());
        }
    }

    /**
     * App启动数据发送
     *
     * @param appStartData
     */
    private static void sendAppStartData(final g appStartData) {
        // The steps below run inside tryCatchRun of an anonymous v given to e.a().a, not directly
        // in this method.
        e.a().a(new v() {
            @Override
            public void tryCatchRun() {

                // 校正启动时间，失败时仅记录日志
                try {
                    // d() runs before asJsonArray so the serialized array reflects any adjustment;
                    // a failure here is logged and serialization still proceeds with the
                    // unadjusted record.
                    appStartData.d();
                } catch (Throwable e) {
                    h.B("appStartData configTime has error :" + e.getMessage());
                }
                JsonArray json = appStartData.asJsonArray();

                // The same JsonArray is both wrapped for the debug log and sent below, so the
                // logged and sent contents match.
                if (p.u().aD()) {
                    com.networkbench.agent.impl.data.type.h appStartJson = new com.networkbench.agent.impl.data.type.h();
                    appStartJson.a(json);
                    NBSAppAgent.debugLog(appStartJson.asJsonObject().toString(), "TingyunSDK_appStart");
                }
                // Unlike every other method here, this call goes to b.a().a and passes true as its
                // last argument.
                b.a().a(appStartData.getEventType().a(), json.toString(),
                        0, 0, true);
            }
        });
    }

    /**
     * 网络数据数据添加
     * @param data
     */
    public static void transitNetworkData(ActionData data) {
        try {

            //debuglog追踪数据过滤:非法url,statuscode
            if (t.e(data.getUrl())) {
                // When t.e accepts the URL, the record is discarded without logging, harvesting or
                // sending.
                return;
            }

            //满足条件时按成功请求处理
            if (t.a(data.getStatusCode(), data.getUrl())) {
                // The status rewrite must happen before asJson below; for example a record holding
                // some error status and nonzero error code is serialized, harvested and sent as
                // 200 with error code 0 whenever t.a returns true.
                data.setStatusCode(200);
                data.setErrorCode(0);
            }
            JsonElement json = data.asJson();

            //debuglog追踪数据添加
            if (p.u().aD()) {
                NetworkPerfMetrics networkJson = new NetworkPerfMetrics();
                networkJson.add(json);
                NBSAppAgent.debugLog(networkJson.asJsonObject().toString(), "TingyunSDK_network");
            }
            // The record object itself, already carrying any rewritten status, is also stored
            // through HarvestData.addActionDatas in addition to the string sent next.
            HarvestData.addActionDatas(data);
            e.a().a(data.getEventType().a(), json.toString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addNetwork actionData debuglog has error :" + e.getMessage());
        }
    }

    public static void transitPageData(f data) {
        try {
            // Page records are sent without a debug-log copy; this overload and the next differ
            // only in parameter type and failure message.
            e.a().a(data.getEventType().a(), data.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addPageData debuglog has error :" + e.getMessage());
        }
    }

    public static void transitPageData(d data) {
        try {
            e.a().a(data.getEventType().a(), data.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addFlutterPageData debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 插件数据添加
     *
     * @param data
     */
    public static void transitPluginData(com.networkbench.agent.impl.data.c.b data) {
        try {

            //debuglog数据追踪：Plugin数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(data.asJsonObject().toString(), "TingyunSDK_task");
            }
            // The event-type code here comes from data.a() rather than getEventType().
            e.a().a(data.a().a(), data.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addPlugindata debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 事件行为数据添加
     *
     * @param nbsEventAction
     */
    public static void transitEventActionData(com.networkbench.agent.impl.data.a.g nbsEventAction) {
        //过长的事件不予处理
        if (nbsEventAction.e() >= 18000L) {
            // This check sits outside the try block, so an exception thrown by e() reaches the
            // caller instead of h.q. A value of 18000 is dropped, while 17999 is logged and sent.
            h.j("event action duration is too long, ignore it");
            return;
        }
        try {
            //debuglog：用户行为数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(nbsEventAction.toJsonString(), "TingyunSDK_userAction");
            }
            e.a().a(nbsEventAction.getEventType().a(), nbsEventAction.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addEventAction debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 自定义事件行为数据添加
     *
     * @param nbsEventAction
     */
    public static void transitCustomEventActionData(c nbsEventAction) {
        //过长的事件不予处理
        if (nbsEventAction.b() >= 18000L) {
            // As in transitEventActionData, b() is evaluated outside the try block, and values of
            // 18000 or more are dropped.
            h.j("event action duration is too long, ignore it");
            return;
        }
        try {
            //debuglog：自定义用户行为数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(nbsEventAction.toJsonString(), "TingyunSDK_userAction");
            }
            e.a().a(nbsEventAction.getEventType().a(), nbsEventAction.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addEventAction debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 第三方事件行为数据添加
     *
     * @param nbsEventAction
     */
    public static void transitThirdpartyEventActionData(j nbsEventAction) {
        try {
            //过长的事件不予处理
            if (nbsEventAction.b() >= 18000L) {
                // Here the same 18000 limit is checked inside the try block, so a failing b() is
                // only logged.
                h.j("event action duration is too long, ignore it");
                return;
            }
            //debuglog：第三方用户行为数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(nbsEventAction.toJsonString(), "TingyunSDK_userAction");
            }
            e.a().a(nbsEventAction.getEventType().a(), nbsEventAction.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addEventAction debuglog has error :" + e.getMessage());
        }
    }

    public static void transitWebEventActionData(m action) {
        try {
            //过长的事件不予处理
            if (action.c() >= 18000L) {
                // Same 18000 limit as the other user-action methods, applied to c() and checked
                // inside the try block.
                h.j("event action duration is too long, ignore it");
                return;
            }
            //debuglog：WebView用户行为数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(action.toJsonString(), "TingyunSDK_userAction");
            }
            e.a().a(action.getEventType().a(), action.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addEventAction debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 崩溃ANR数据添加
     *
     * @param info
     */
    public static void transitErrorInfoData(com.networkbench.agent.impl.crash.a.d info) {
        try {
            // Crash and ANR records take their event-type code from info.a() and are sent with no
            // debug-log copy.
            e.a().a(info.a().a(), info.toJsonString(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addErrorInfo debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 热启动数据添加
     *
     * @param timestampGener
     */
    public static void transitHotStartData(long timestampGener) {
        try {
            // The timestamp is sent as its decimal string; for example 1500 becomes "1500", under
            // the fixed code a.HOT_START.a().
            e.a().a(a.HOT_START.a(), timestampGener + "",
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addHotStartData debuglog has error :" + e.getMessage());
        }
    }

    public static void transitSpanEvent(Event event) {
        try {
            //debuglog：追踪event事件
            if (p.u().aD()) {
                NBSAppAgent.debugLog(event.asJsonObject().toString(), "TingyunSDK_event");
            }
            // Span events are sent as formatInfo() output, while the debug log receives
            // asJsonObject(), so the two texts can differ in format.
            e.a().a(event.getEventType().a(), event.formatInfo(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addEvent debuglog has error :" + e.getMessage());
        }
    }

    public static void transitTransactionSpan(Transaction data) {
        try {
            //debuglog：追踪transaction事件
            if (p.u().aD()) {
                NBSAppAgent.debugLog(data.asJsonObject().toString(), "TingyunSDK_transaction");
            }
            e.a().a(data.getEventType().a(), data.formatInfo(),
                    0, 0, false);
        } catch (Throwable e) {
            h.q("addTransactionSpan debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 电池相关异常数据通知
     *
     * @param errorData
     */
    public static void transitBatteryErrorData(com.networkbench.agent.impl.coulometry.a.a.b errorData) {
        try {
            // Nothing is sent or logged unless p.u().aB().c() is true.
            if (p.u().aB().c()) {
                e.a().a(errorData.c().a(), errorData.b().toString(),
                        0, 0, false);
                // Debug logging runs only after the send and has its own catch, so a logging
                // failure is reported with a different message and cannot undo the send.
                try {
                    if (p.u().aD()) {
                        NBSAppAgent.debugLog(errorData.b().toString(), "TingyunSDK_customError");
                    }
                } catch (Throwable e) {
                    h.q("addErrorInfo debuglog has error :" + e.getMessage());
                }
            }
        } catch (Throwable e) {
            h.q("addBatteryErrorData debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 电池事件通知
     *
     * @param datas
     */
    public static void transitBatteryEventData(com.networkbench.agent.impl.coulometry.a.b.e datas) {
        try {
            // Battery events pass through only when p.u().aB().a() is true, a different check from
            // the c() used for battery errors above.
            if (p.u().aB().a()) {
                e.a().a(datas.e().a(), datas.formatInfo(),
                        0, 0, false);
            }
        } catch (Throwable e) {
            h.q("addBatteryEventData debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 用户会话通知
     *
     * @param sessionInfo
     */
    public static void transitSessionInfoData(com.networkbench.agent.impl.n.g sessionInfo) {
        try {
            // The array is serialized once and the same string is reused for the debug log, the
            // h.B trace and the send.
            String json = sessionInfo.asJsonArray().toString();
            //debuglog：用户行为数据
            if (p.u().aD()) {
                NBSAppAgent.debugLog(json, "TingyunSDK_userBehavior");
            }
            h.B("transitSessionInfoData SessionInfo , " + json);
            e.a().a(sessionInfo.getEventType().a(), json, 0, 0, false);
        } catch (Throwable e) {
            h.q("addSessionInfo debuglog has error :" + e.getMessage());
        }
    }

    /**
     * 自定义事件实体添加
     *
     * @param customEvent
     */
    public static void transitCustomEventData(com.networkbench.agent.impl.n.a customEvent) {
        try {
            // Custom events are sent with no debug-log copy; any failure is only logged through
            // h.q.
            e.a().a(customEvent.getEventType().a(), customEvent.toJsonString(), 0, 0, false);
        } catch (Throwable e) {
            h.q("addCustomEventData debuglog has error :" + e.getMessage());
        }
    }
}
