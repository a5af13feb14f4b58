/*
 * Turns websocket callbacks into events named "websocket" that hold an action and one number or
 * name as detail, and passes each to NBSAgent.addEvent. No per-socket state is kept, and texts,
 * payloads and close reasons are not recorded, only their sizes or codes.
 */
package com.networkbench.agent.impl.okhttp3.websocket;

import com.networkbench.agent.impl.NBSAgent;
import com.networkbench.agent.impl.data.EventData;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The rewriter moves an app's websocket listeners under this class: each callback, and the pong,
 * send and ping that NBSRealWebSocketInstrumentation reports, becomes a websocket event. The app's
 * own overrides still get every callback.
 */
public class NBSWebSocketListener extends WebSocketListener {
    public static final String WEBSOCKET_EVENT = "websocket";

    /**
     * Detail by action: open gives the HTTP status; message, pong and send give the payload
     * length; closing and closed give the close code; failure gives the exception's class name;
     * ping gives an empty string.
     */
    private static void record(String action, Object detail) {
        NBSAgent.addEvent(new EventData(WEBSOCKET_EVENT).addAttribute("action", action).addAttribute("detail", detail));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        record("open", response.code());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // length() counts UTF-16 chars, so for non-ASCII text this differs from the byte count the
        // binary overload records.
        record("message", text.length());
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        record("message", bytes.size());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        record("closing", code);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        record("closed", code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        record("failure", t.getClass().getName());
    }

    public void onReadPong(ByteString payload) {
        record("pong", payload.size());
    }

    public void send(ByteString message, int opcode) {
        record("send", message.size());
    }

    public void writePingFrame() {
        record("ping", "");
    }
}
