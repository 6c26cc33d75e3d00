/*
 * Channel name constants; requests are tagged with them and incoming responses are matched against
 * them.
 */
package com.velvivex.itofoowebsocket;

public class WSChannel {
    public static final String CHANNEL_CHAT_NAME = "";
    public static final String CHANNEL_GROUP_NAME = "";
    public static final String CHANNEL_ADMIN_NAME = "";

    public static final String CHANNEL_KEEPALIVE_NAME = "";
}
