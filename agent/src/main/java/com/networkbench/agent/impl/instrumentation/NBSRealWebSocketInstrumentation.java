/*
 * Static hooks that pass okhttp3 RealWebSocket events on to an NBSWebSocketListener. Each hook
 * returns at once when data collection is disabled or the socket is null. It then reads the
 * socket's listener field by reflection and forwards the pong payload, the sent message and code,
 * or a ping write, but only when that listener is an NBSWebSocketListener. Other socket or
 * listener types are ignored. Every exception is caught and logged, so nothing is thrown back to
 * the hooked call.
 */
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.okhttp3.websocket.NBSWebSocketListener;
import com.networkbench.agent.impl.AgentCore;
import com.networkbench.agent.impl.util.Logger;
import com.networkbench.agent.impl.util.ReflectionUtils;

import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;

import okio.ByteString;

public class NBSRealWebSocketInstrumentation {
    private static final String TAG = "NBSAgent.NBSRealWebSocketInstrumentation";

    public static void onReadPong(Object obj,ByteString payload) {
        try {
            if (!isCollection()) return;
            if (null == obj) return;
            if(obj instanceof RealWebSocket){
                // Reading the listener by field name ties this hook to RealWebSocket declaring a
                // field called listener.
                WebSocketListener mListener = ReflectionUtils.getFieldObject(obj,"listener");
                if (mListener instanceof NBSWebSocketListener) {
                    ((NBSWebSocketListener) mListener).onReadPong(payload);
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "websocket onReadPong",e);
        }
    }

    public static void send(Object obj,ByteString message,int code) {
        try {
            if (!isCollection()) return;
            if (null == obj) return;
            if(obj instanceof RealWebSocket){
                WebSocketListener mListener = ReflectionUtils.getFieldObject(obj,"listener");
                if (mListener instanceof NBSWebSocketListener) {
                    ((NBSWebSocketListener) mListener).send(message,code);
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "websocket send",e);
        }
    }

    public static void writePingFrame(Object obj) {
        try {
            if (!isCollection()) return;
            if (null == obj) return;
            if(obj instanceof RealWebSocket){
                WebSocketListener mListener = ReflectionUtils.getFieldObject(obj,"listener");
                if (mListener instanceof NBSWebSocketListener) {
                    ((NBSWebSocketListener) mListener).writePingFrame();
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "websocket send",e);
        }
    }

    /**
     * Checked first in every hook, so nothing is read or forwarded while collection is disabled.
     */
    private static boolean isCollection(){
        return AgentCore.getInstance().isDataCollectionEnabled();

    }


}
