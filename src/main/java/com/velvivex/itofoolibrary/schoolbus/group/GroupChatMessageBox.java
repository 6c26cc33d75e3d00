/*
 * School-bus message box that installs its own item factory and redraws the list on vehicle open
 * or close events.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

public class GroupChatMessageBox extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBox implements com.velvivex.itofoolibrary.im.group.GroupChatMessageData.IGroupChatMessageDelegate {

    public GroupChatMessageBox(GroupChatFragment fragment) {
        super(fragment);

        mItems = new GroupChatMessageBoxItems(this);
    }

    public void onVehicleOpen() {
        // No refresh happens while the adapter is null.
        if(mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onVehicleClose() {
        if(mAdapter!=null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
