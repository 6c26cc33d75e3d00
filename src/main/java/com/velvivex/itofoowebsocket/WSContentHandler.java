/*
 * Final stage for incoming messages. It logs each response through the application by channel and
 * dispatches group and admin messages to the application's callbacks. Outgoing requests pass
 * through unchanged. It also declares the content types it supports.
 */
package com.velvivex.itofoowebsocket;

import java.util.ArrayList;

public class WSContentHandler extends WSMessageHandler {
    protected WSApplication _application;
    protected ArrayList<String> _support_contents = new ArrayList<String>() {{
        add("text/plain");
        add("text/html");
        add("audio/mp4");
        add("image/png");
        add("image/gif");
        add("image/jpeg");
        add("application/location");
        add("admin/group");
    }};

    public WSContentHandler(WSApplication application) {
        _application = application;
    }

    @Override
    public WSRequest doRequest(WSRequest request) throws Exception {
        return super.doRequest(request);
    }

    @Override
    public WSResponse doResponse(WSResponse response) throws Exception {
        // Channels are compared case-insensitively in chat, group, admin order, and the first
        // match wins.
        if (response._channel.equalsIgnoreCase(WSChannel.CHANNEL_CHAT_NAME)) {
            _application.showMessage(String.format("identify:%s, %s: %s", response._identifier, response._from.toString(), response._content.toString()));
        } else if (response._channel.equalsIgnoreCase(WSChannel.CHANNEL_GROUP_NAME)) {
            _application.showMessage(String.format("identify:%s, %s.%s: %s", response._identifier, response._to.toString(), response._from.toString(), response._content.toString()));

            // Group traffic splits on content type: one type marks a delivery response for
            // onGroupResponse, and any other type is a group message.
            if (response._contentType.equalsIgnoreCase("")) {
                _application.onGroupResponse(response);
            } else {
                _application.onGroupMessage(response);
            }
        } else if (response._channel.equalsIgnoreCase(WSChannel.CHANNEL_ADMIN_NAME)) {
            _application.showMessage(String.format("identify:%s, %s: %s", response._identifier, response._contentType, response._content.toString()));

            // Only admin/group content reaches onAdminGroup; other admin content is only logged.
            if (!response._channel.equalsIgnoreCase("") && response._contentType.equalsIgnoreCase("admin/group")) {
                _application.onAdminGroup(response);
            }
        }

        return super.doResponse(response);
    }
}
