/*
 * Records websocket callbacks as strings in arrival order: "open" when the socket opens, each text
 * message as received, and "closed" on close. Every text message also starts a normal close with
 * code 1000.
 */
package com.example.demo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The app's websocket listener: keeps what it was told. */
public class EchoListener extends WebSocketListener {
    /**
     * Copy-on-write because OkHttp calls the listener on its own thread while tests read the list
     * from another.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        received.add("open");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        received.add(text);
        webSocket.close(1000, "done");
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        received.add("closed");
    }
}
