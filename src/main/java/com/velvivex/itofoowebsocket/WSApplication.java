/*
 * Owns one WebSocket connection and routes chat, group and admin traffic over it. The constructor
 * connects at once, tracks status as INIT, CONN or OPEN, and forwards connection events to an
 * optional delegate. Outgoing calls build typed requests, which the protocol parser serializes
 * before sending. Incoming payloads become responses for the parser, and content handling calls
 * back into onGroupMessage, onGroupResponse and onAdminGroup. Each ping the connection sends is
 * followed by a keep-alive request.
 */
package com.velvivex.itofoowebsocket;

import android.util.Log;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.WebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSApplication {
    public static final int STATUS_INIT = 0x00;
    public static final int STATUS_CONN = 0x01;
    public static final int STATUS_OPEN = 0x02;

    /**
     * Set to CONN by the constructor and reconnect, to OPEN in onOpen, and back to INIT in
     * onClose.
     */
    private int _status;
    /**
     * Used only to number the debug lines written by showMessage.
     */
    private long _messageCount = 0;
    private String _url;
    private String _session;

    private IWSApplicationDelegate _delegate;
    private WSJsonProtocolParser _handler = new WSJsonProtocolParser(this);

    public interface IWSApplicationDelegate {
        void onConnecting();
        void onOpen();
        void onClose(int code, String reason);
        void onGroupMessage(Object from, Object from_extra, String to, String messageId, double msgTime, String contentType, String content, Object quote, JSONArray undelivered);
        void onGroupResponse(String messageId, double msgTime, int unDelivered);
        void onAdminGroup(String action, String group, Object content);
    }

    private WSWebSocketConnection _ws;

    public WSApplication(String sessionId, String appId, String url, IWSApplicationDelegate delegate) {
        _session = sessionId;
        _url = url;
        _delegate = delegate;

        _ws = new WSWebSocketConnection();
        WebSocketOptions options = new WebSocketOptions();

        // Set before connect, so the delegate hears onConnecting before any open or close event.
        _status = STATUS_CONN;
        if (_delegate != null)
            _delegate.onConnecting();

        try {
            _ws.connect(url,null,new WebSocketConnectionHandler() {
                                     @Override
                                     public void onOpen() {
                                         _status = STATUS_OPEN;
                                         if (_delegate != null)
                                            _delegate.onOpen();
                                     }
                                     @Override
                                     public void onMessage(String payload) {
                                         // Every text frame is wrapped as a response and handed to
                                         // the parser; parser errors are printed, not passed on.
                                         WSResponse resp = new WSResponse(payload);
                                         recvResponse(resp);
                                     }
                                     @Override
                                     public void onClose(int code, String reason) {
                                         _status = STATUS_INIT;
                                         if (_delegate != null)
                                             _delegate.onClose(code, reason);
                                     }
                                 },
                    options, new HashMap<String, String>() {{
                        put("SESSIONID", _session);
                        put("PROTOCOL-TYPE", "");
                        put("APPLICATION-IDENTIFIER", appId);
                    }}
                    );
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return _url;
    }

    public int getStatus() {
        return _status;
    }

    public void reconnect() {
        // Status moves to CONN and the delegate is told before the connection is asked to
        // reconnect.
        _status = STATUS_CONN;
        if (_delegate != null)
            _delegate.onConnecting();
        _ws.reconnect();
    }

    public void close() {
        // Sends a close frame only while connected; the onClose callback later resets status to
        // INIT.
        if (_ws.isConnected())
            _ws.sendClose();
    }

    /**
     * After this call no delegate callbacks fire, but the connection itself stays as it is.
     */
    public void resetDelegate() {
        _delegate = null;
    }

    // public
    public void chatTo(Object to, String id, String contentType, String content) {
        sendRequest(new WSChatRequest(to, id, content, contentType));
    }

    public void groupChatTo(JSONObject from_extra, Object to, String messageIdentifier, String contentType, String content, JSONObject quote) {
        sendRequest(new WSGroupRequest(from_extra, to, messageIdentifier, content, contentType, quote));
    }

    public void keepAlive() {
        // An empty request with time 0 and no identifier, content or type; sendPing triggers it
        // after each ping.
        sendRequest(new WSRequest("", 0, null, null, null));
    }

    public void adminSubscribe(String group) {
        JSONArray ar = new JSONArray();
        ar.put(group);
        JSONObject content = new JSONObject();
        try {
            content.put("groups", ar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Content is {"groups":[group]}, so group "g1" gives {"groups":["g1"]}, sent with type
        // admin/subscribe and a fresh random UUID as identifier.
        sendRequest(new WSAdminRequest(0, UUID.randomUUID().toString(), content, "admin/subscribe"));
    }

    public void adminUnSubscribe(String group) {
        JSONArray ar = new JSONArray();
        ar.put(group);
        JSONObject content = new JSONObject();
        try {
            content.put("groups", ar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same shape as adminSubscribe, only with content type admin/unsubscribe.
        sendRequest(new WSAdminRequest(0, UUID.randomUUID().toString(), content, "admin/unsubscribe"));
    }

    private void sendRequest(WSRequest request) {
        // Requests are dropped without notice while the connection is not open.
        if (!_ws.isConnected())
            return;

        WSRequest req = request;
        try {
            req = _handler.doRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        _ws.sendMessage(req._stream);
    }
    private void recvResponse(WSResponse response) {
        try {
            _handler.doResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // internal
    public void showMessage(String message) {
        Log.d("WSApplication", String.format("" , _session, ++_messageCount, message));
    }
    /**
     * Both _to and _content are turned into strings, so both must be non-null.
     */
    public void onGroupMessage(WSResponse response) {
        if (_delegate != null)
            _delegate.onGroupMessage(response._from, response._from_extra, response._to.toString(), response._identifier, response._msgTime, response._contentType, response._content.toString(), response._quote, response._ack_msg_array);
    }
    public void onGroupResponse(WSResponse response) {
        // Reads the content as space-separated text whose first token is the undelivered count: "3
        // ok" gives 3. A non-numeric first token throws NumberFormatException.
        String[] parts = response._content.toString().split(" ");
        int unDelivered = Integer.valueOf(parts[0]);

        if (_delegate != null)
            _delegate.onGroupResponse(response._identifier, response.getMessageTime(), unDelivered);
    }
    public void onAdminGroup(WSResponse response) {
        // The cast requires the content to be a JSONObject; action, group and body are read with
        // opt methods, so missing keys don't throw.
        JSONObject content = (JSONObject)response._content;
        if (_delegate != null && content != null)
            _delegate.onAdminGroup(content.optString("action"), content.optString("group"), content.opt("body"));
    }

    /**
     * Hooks pings, so each ping the library sends is followed by an application-level keep-alive
     * request.
     */
    public class WSWebSocketConnection extends WebSocketConnection {
        @Override
        public void sendPing() {
            super.sendPing();

            keepAlive();
        }
    }
}
