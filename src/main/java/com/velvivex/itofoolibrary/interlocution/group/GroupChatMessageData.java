/*
 * Interlocution message data; adds nothing to the base class.
 */
package com.velvivex.itofoolibrary.interlocution.group;

public class GroupChatMessageData extends com.velvivex.itofoolibrary.im.group.GroupChatMessageData {
	
}
