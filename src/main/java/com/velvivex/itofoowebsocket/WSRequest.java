package com.velvivex.itofoowebsocket;

import org.json.JSONObject;

/**
 * One message to send: the handlers fill _message from the fields, the channel handler turns it
 * into _stream, the text that goes over the socket.
 */
public class WSRequest {
    public String _protocol = "";
    public String _channel;
    public String _stream;
    public JSONObject _message;

    public Object _to;
    public Object _at;
    public JSONObject _from_extra;
    public String _identifier;
    public double _msgTime;
    public String _contentType;
    public Object _content;
    public JSONObject _quote;

    /**
     * _msgTime is the construction time in seconds with a millisecond fraction; for example,
     * 1234567 ms gives 1234.567.
     */
    public WSRequest(String channel, Object to, String messageIdentifier, Object content, String contentType) {
        _channel = channel;
        _to = to;
        _identifier = messageIdentifier;
        _content = content;
        _contentType = contentType;
        // the sending time in seconds
        _msgTime = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Takes a given time in whole seconds instead of the clock; _to stays null.
     */
    public WSRequest(String channel, int msgTime, String messageIdentifier, Object content, String contentType) {
        _channel = channel;
        _msgTime = msgTime;
        _identifier = messageIdentifier;
        _content = content;
        _contentType = contentType;
    }
}
