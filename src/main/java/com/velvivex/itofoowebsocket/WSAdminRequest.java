/*
 * Admin-channel request whose content can be any object, such as the groups JSON built by the
 * subscribe calls.
 */
package com.velvivex.itofoowebsocket;

public class WSAdminRequest extends WSRequest {
    public WSAdminRequest(int msgTime, String messageIdentifier, Object content, String contentType) {
        super(WSChannel.CHANNEL_ADMIN_NAME, msgTime, messageIdentifier, content, contentType);
    }
}
