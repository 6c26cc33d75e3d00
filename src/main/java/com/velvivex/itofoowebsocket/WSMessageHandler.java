package com.velvivex.itofoowebsocket;

import java.util.ArrayList;

/**
 * One step of turning a request into socket text and socket text into a response. A handler for
 * a channel lists the channels it serves in _support_channels.
 */
public class WSMessageHandler {
    protected ArrayList<String> _support_channels = new ArrayList<String>();

    public boolean isSupportChannel(String channel) {
        // A null channel is never supported, whatever the list holds.
        return channel != null && _support_channels.contains(channel);
    }

    /**
     * The base steps hand the object on unchanged, so a subclass overrides only the direction it
     * handles.
     */
    public WSRequest doRequest(WSRequest request) throws Exception {
        return request;
    }

    public WSResponse doResponse(WSResponse response) throws Exception {
        return response;
    }
}
