/*
 * Encodes and decodes messages on the admin channel. For an outgoing request it adds the
 * identifier, the time, and a body object with content type and content, then the base channel
 * handler serializes it. For an incoming message it reads the same fields back before the base
 * handler continues.
 */
package com.velvivex.itofoowebsocket;

import java.util.ArrayList;

import org.json.JSONObject;

public class WSAdminMessageHandler extends WSChannelMessageHandler {
    public WSAdminMessageHandler() {
        super();
        // Registers the admin channel as the only channel this handler supports.
        _support_channels = new ArrayList<String>(){{
            add(WSChannel.CHANNEL_ADMIN_NAME);
        }};
    }

    @Override
    public WSRequest doRequest(WSRequest request) throws Exception {
        // Message
        if (request._message == null)
            request._message = new JSONObject();

        request._message.put("", request._identifier);
        request._message.put("time", request._msgTime);

        JSONObject body = new JSONObject();
        body.put("content-type", request._contentType);
        body.put("content", request._content);
        request._message.put("body", body);

        return super.doRequest(request);
    }

    @Override
    public WSResponse doResponse(WSResponse response) throws Exception {
        response._identifier = response._message.optString("");
        response._msgTime = response._message.optDouble("time");

        JSONObject body = response._message.optJSONObject("body");

        response._contentType = body.optString("content-type");
        // Keeps content as the raw object, so JSON such as admin/group payloads stays a
        // JSONObject.
        response._content = body.opt("content");

        return super.doResponse(response);
    }
}
