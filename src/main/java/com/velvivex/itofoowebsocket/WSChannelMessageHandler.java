/*
 * Base serializer for channel traffic. When the protocol matches, a request becomes the channel
 * name followed by the JSON message text. A response takes its channel from characters 2 to 7 and
 * parses its JSON message from character 8 on.
 */
package com.velvivex.itofoowebsocket;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WSChannelMessageHandler extends WSMessageHandler {
    @Override
    public WSRequest doRequest(WSRequest request) throws Exception {
        // Subclasses must fill _message before calling this method, or serialization stops with an
        // exception.
        if (request._message == null)
            throw new Exception("Expect message");

        if (request._protocol.equalsIgnoreCase("")) {
            request._stream = request._channel + request._message.toString();
        }

        return request;
    }

    @Override
    public WSResponse doResponse(WSResponse response) throws Exception {
        response._channel = response._stream.substring(2, 8);

        if (response._protocol.equalsIgnoreCase(""))
            response._message = new JSONObject(new JSONTokener(response._stream.substring(8)));

        return response;
    }
}
