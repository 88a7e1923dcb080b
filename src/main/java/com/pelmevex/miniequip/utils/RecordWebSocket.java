package com.pelmevex.miniequip.utils;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The one WebSocket to the record server. The init message waits for the socket to open; other
 * messages go only while it is connected. After closeWebSocket the next call opens a new socket.
 */
public class RecordWebSocket {
    private static final String TAG = "RecordWebSocket";

    private static RecordWebSocket instance;

    public boolean connected = false;

    private final WebSocketClient client;
    private String initMessage;

    public static synchronized RecordWebSocket getChartWebSocket() {
        if (instance == null) {
            instance = new RecordWebSocket();
        }
        return instance;
    }

    private RecordWebSocket() {
        // The server address is read once, when the instance is built.
        client = new WebSocketClient(URI.create("ws://" + HttpUtil.server() + "/ws/record")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Same lock as sendInitMessage, so a stored init message goes out exactly once,
                // here or in sendInitMessage, whichever runs second.
                synchronized (RecordWebSocket.this) {
                    connected = true;
                    if (initMessage != null) {
                        send(initMessage);
                    }
                }
            }

            @Override
            public void onMessage(String message) {
                Log.i(TAG, "message: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                connected = false;
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "socket error", ex);
            }
        };
        client.connect();
    }

    public synchronized void sendInitMessage(String message) {
        initMessage = message;
        if (connected) {
            client.send(message);
        }
    }

    public synchronized void sendMessage(String message) {
        if (connected) {
            client.send(message);
        }
    }

    public void closeWebSocket() {
        // Under the class lock that getChartWebSocket uses, the cached instance is cleared only if
        // it is still this one, so the next call builds and connects a new socket.
        synchronized (RecordWebSocket.class) {
            if (instance == this) {
                instance = null;
            }
        }
        connected = false;
        client.close();
    }
}
