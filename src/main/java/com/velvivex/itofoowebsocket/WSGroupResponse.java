/*
 * Response type for group traffic, built directly from the raw payload string.
 */
package com.velvivex.itofoowebsocket;

public class WSGroupResponse extends WSResponse {
    public WSGroupResponse(String s) {
        super(s);
    }
}
