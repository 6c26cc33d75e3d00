/*
 * Group chat input box that passes view creation unchanged to ChatInputBox and adds no behaviour
 * of its own.
 */
package com.velvivex.itofoolibrary.im.group;

import android.view.View;

import com.velvivex.itofoolibrary.chat.ChatInputBox;

public class GroupChatInputBox extends ChatInputBox {

    public GroupChatInputBox(GroupChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onViewCreated(View view, boolean isLoadDataOK, boolean isNeedLoadData) {
        super.onViewCreated(view, isLoadDataOK, isNeedLoadData);
    }
}
