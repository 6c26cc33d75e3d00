/*
 * Input box for interlocution group chats; it adds no behaviour and passes every call through to
 * the base box.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.view.View;

public class GroupChatInputBox extends com.velvivex.itofoolibrary.im.group.GroupChatInputBox {

	public GroupChatInputBox(GroupChatFragment fragment) {
		super(fragment);
	}

	@Override
	public void onViewCreated(View view, boolean bAlbum, boolean bCamera) {
		super.onViewCreated(view, bAlbum, bCamera);
		
	}
}
