package com.velvivex.itofoolibrary.im;

/**
 * Plain holder for the fields of an incoming push message.
 */
public class IMPush {
    public String _groupId;
    public String _messageId;
    public String _mime;
    public String _content;

    public static IMPush fromPushMsg(String groupId, String messageId, String mime, String content) {
        IMPush push = new IMPush();
        push._groupId = groupId;
        push._messageId = messageId;
        push._mime = mime;
        push._content = content;
        return push;
    }
}
