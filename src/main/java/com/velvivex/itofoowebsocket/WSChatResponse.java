/*
 * Response type for chat traffic, built straight from the raw payload string.
 */
package com.velvivex.itofoowebsocket;

public class WSChatResponse extends WSResponse {
    public WSChatResponse(String stream) {
        super(stream);
    }
}
