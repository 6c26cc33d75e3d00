/*
 * Message list for interlocution group chats. It installs the interlocution item factory and
 * changes how sender names are shown: banned senders are named from the banned-user record, and
 * all others use the base naming.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.content.Context;
import android.text.TextUtils;

import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;

public class GroupChatMessageBox extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBox implements com.velvivex.itofoolibrary.im.group.GroupChatMessageData.IGroupChatMessageDelegate{

	public GroupChatMessageBox(GroupChatFragment fragment) {
		super(fragment);
		
		// Assigned after super so these items are the ones left in mItems.
		mItems = new GroupChatMessageBoxItems(this);
	}
	
	@Override
	protected String getShowNameByData(Context context, ChatMessage message) {

		if (UserInfoList.getInstance().isBannedUser(message.from))
		{
			UserInfo userinfo = UserInfoList.getInstance().getBannedUserInfo(message.from);
			
			// A null or empty first name falls back to userName.
			if (!TextUtils.isEmpty(userinfo.firstname))
			{
				return userinfo.firstname;
			}
			
			return userinfo.userName;
		}
		else
		{
			return super.getShowNameByData(context, message);
		}
	}
	
}
