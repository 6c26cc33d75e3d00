package com.velvivex.itofoowebsocket;

import java.util.ArrayList;

/**
 * The JSON protocol of WSApplication: a request goes through the handler of its channel (which
 * builds the message and the socket text), then the content handler; a received text is split
 * into channel and message first, then read by the handler of its channel, and the content
 * handler hands it to the application.
 */
public class WSJsonProtocolParser extends WSMessageHandler {
    /**
     * The list order matters: findHandler returns the first handler that lists a channel, so an
     * earlier handler wins any channel two of them share.
     */
    private final ArrayList<WSMessageHandler> _channel_handlers = new ArrayList<WSMessageHandler>();
    private final WSChannelMessageHandler _channel_parser = new WSChannelMessageHandler();
    private final WSContentHandler _content_handler;

    public WSJsonProtocolParser(WSApplication application) {
        _channel_handlers.add(new WSChatMessageHandler());
        _channel_handlers.add(new WSGroupMessageHandler());
        _channel_handlers.add(new WSAdminMessageHandler());
        _content_handler = new WSContentHandler(application);
        for (WSMessageHandler handler : _channel_handlers) {
            // The parser reports every channel its handlers serve, so isSupportChannel on the
            // parser is true for any of them.
            _support_channels.addAll(handler._support_channels);
        }
    }

    private WSMessageHandler findHandler(String channel) {
        for (WSMessageHandler handler : _channel_handlers) {
            if (handler.isSupportChannel(channel)) {
                return handler;
            }
        }
        return null;
    }

    @Override
    public WSRequest doRequest(WSRequest request) throws Exception {
        WSMessageHandler handler = findHandler(request._channel);
        if (handler == null) {
            throw new Exception("Unsupported channel " + request._channel);
        }
        // The channel handler runs first and builds _message and _stream; the content handler then
        // gets the finished request.
        return _content_handler.doRequest(handler.doRequest(request));
    }

    @Override
    public WSResponse doResponse(WSResponse response) throws Exception {
        // The channel is known only after the channel parser has split the stream, so it must run
        // before the lookup.
        response = _channel_parser.doResponse(response);
        WSMessageHandler handler = findHandler(response._channel);
        if (handler == null) {
            throw new Exception("Unsupported channel " + response._channel);
        }
        return _content_handler.doResponse(handler.doResponse(response));
    }
}
