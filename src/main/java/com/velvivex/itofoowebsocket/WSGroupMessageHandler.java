/*
 * Encodes and decodes group-channel messages. Requests carry the sender's extra data, the
 * recipient, an optional _at value, the identifier, the time, a body of content type and content,
 * and a quote. Responses read those fields back, plus the sender and an ackmsgs array that the
 * application hands to its delegate as the undelivered list.
 */
package com.velvivex.itofoowebsocket;

import java.util.ArrayList;

import org.json.JSONObject;

public class WSGroupMessageHandler extends WSChannelMessageHandler {
    public WSGroupMessageHandler() {
        super();
        _support_channels = new ArrayList<String>(){{
            add(WSChannel.CHANNEL_GROUP_NAME);
        }};
    }

    @Override
    public WSRequest doRequest(WSRequest request) throws Exception {
        // Message
        if (request._message == null)
            request._message = new JSONObject();

        request._message.put("fromextra", request._from_extra);
        request._message.put("", request._to);
        if (request._at != null)
            request._message.put("", request._at);
        request._message.put("", request._identifier);
        request._message.put("time", request._msgTime);

        JSONObject body = new JSONObject();
        body.put("content-type", request._contentType);
        body.put("content", request._content);
        request._message.put("body", body);

        // A null quote leaves no key, since org.json's put removes a key when given null.
        request._message.put("quote", request._quote);

        return super.doRequest(request);
    }

    @Override
    public WSResponse doResponse(WSResponse response) throws Exception {
        response._from = response._message.opt("from");
        response._from_extra = response._message.opt("fromextra");

        response._to = response._message.opt("");
        response._at = response._message.optJSONArray("");
        response._identifier = response._message.optString("");
        response._msgTime = response._message.optDouble("time");

        JSONObject body = response._message.optJSONObject("body");
        response._contentType = body.optString("content-type");
        response._content = body.optString("content");

        response._quote = response._message.opt("quote");

        // optJSONArray gives null when ackmsgs is missing, and that null reaches the delegate
        // unchanged.
        response._ack_msg_array = response._message.optJSONArray("ackmsgs");

        return super.doResponse(response);
    }
}
