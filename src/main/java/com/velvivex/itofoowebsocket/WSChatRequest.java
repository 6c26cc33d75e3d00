/*
 * Chat-channel request addressed to one recipient, carrying string content and its type.
 */
package com.velvivex.itofoowebsocket;

public class WSChatRequest extends WSRequest {
    public WSChatRequest(Object to, String messageIdentifier, String content, String contentType) {
        super(WSChannel.CHANNEL_CHAT_NAME, to, messageIdentifier, content, contentType);
    }
}
