/*
 * Holds one static table, filled once at class initialisation, that maps an okhttp listener
 * superclass to its agent replacement and the callbacks involved.
 */
package com.networkbench.agent.compile.adapter.supermethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Superclasses that are moved under an agent class, keyed by the old superclass.
 */
public class NBSSuperClassMethodHookHelper {
    public static final Map<String, ReplaceMethodInfo> superHookMethods = new HashMap<>();

    static {
        // Both onMessage overloads, text and ByteString, are listed and are told apart only by
        // descriptor; keys and owners use slash-separated internal names.
        superHookMethods.put("okhttp3/WebSocketListener",
                new ReplaceMethodInfo("com/networkbench/agent/impl/okhttp3/websocket/NBSWebSocketListener")
                        .addMethodInfo("onOpen", "(Lokhttp3/WebSocket;Lokhttp3/Response;)V")
                        .addMethodInfo("onMessage", "(Lokhttp3/WebSocket;Ljava/lang/String;)V")
                        .addMethodInfo("onMessage", "(Lokhttp3/WebSocket;Lokio/ByteString;)V")
                        .addMethodInfo("onClosing", "(Lokhttp3/WebSocket;ILjava/lang/String;)V")
                        .addMethodInfo("onClosed", "(Lokhttp3/WebSocket;ILjava/lang/String;)V")
                        .addMethodInfo("onFailure", "(Lokhttp3/WebSocket;Ljava/lang/Throwable;Lokhttp3/Response;)V"));
    }
}
