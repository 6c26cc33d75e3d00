/*
 * Group-channel request that adds the sender's extra JSON and a quoted message to the common
 * request fields.
 */
package com.velvivex.itofoowebsocket;

import org.json.JSONObject;

public class WSGroupRequest extends WSRequest {
    public WSGroupRequest(JSONObject from_extra, Object to, String messageIdentifier, String content, String contentType, JSONObject quote) {
        super(WSChannel.CHANNEL_GROUP_NAME, to, messageIdentifier, content, contentType);
        _from_extra = from_extra;
        _quote = quote;
    }

}
