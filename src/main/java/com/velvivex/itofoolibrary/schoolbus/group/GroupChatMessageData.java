/*
 * School-bus message data type; adds no members to its IM base class.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

public class GroupChatMessageData extends com.velvivex.itofoolibrary.im.group.GroupChatMessageData {

}
