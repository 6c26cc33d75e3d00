package com.velvivex.itofoowebsocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One message received: _stream is the text from the socket; the handlers split it into the
 * channel and _message and read the fields out of that.
 */
public class WSResponse {
    public String _protocol = "";
    public String _channel;
    public String _stream;
    public JSONObject _message;

    public Object _from;
    public Object _from_extra;
    public Object _to;
    public JSONArray _at;
    public String _identifier;
    public double _msgTime;
    public String _contentType;
    public Object _content;
    public Object _quote;
    public JSONArray _ack_msg_array;

    /**
     * Only the stream is set here. The channel, _message and the fields stay null, and _msgTime
     * stays 0, until the handlers fill them.
     */
    public WSResponse(String stream) {
        _stream = stream;
    }

    public double getMessageTime() {
        return _msgTime;
    }
}
