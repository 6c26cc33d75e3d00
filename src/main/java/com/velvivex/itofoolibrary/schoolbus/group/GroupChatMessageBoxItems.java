package com.velvivex.itofoolibrary.schoolbus.group;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.FastClickUtility;

import org.json.JSONObject;

public class GroupChatMessageBoxItems extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems {

    public GroupChatMessageBoxItems(GroupChatMessageBox outer) {
        super(outer);
    }
    @Override
    protected com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxItem createItemByData(ChatMessage msg) {
        // Deleted messages get the base recall row whatever their content type.
        if (msg.isdeleted()) {
            return new com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxRecallItem(msg);
        }

        return new MessageBoxBaseItem(msg);
    }


    public class MessageBoxBaseItem extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxBaseItem {

        public MessageBoxBaseItem(ChatMessage msg) {
            super(msg);
        }

        @Override
        protected void displayHeaderIcon(com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxBaseItem.ViewHolder holderID) {

            // Banned senders get the no_rule icon and bubble before any role check.
            if(UserInfoList.getInstance().isBannedUser(mData.from)){
                holderID.head.setRound(true);
                holderID.head.setImageResource(R.drawable.no_rule);
                holderID.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
            }
            else {

                // 查找老师列表,设置同header一样背景
                GroupChatMessageData dm = (GroupChatMessageData) GroupChatMessageBoxItems.this.mBox.getMsgData();

                if (dm._dataExtra.isUserInTeacher(mData.from)) {
                    // Teachers pass 2 to displayIdentityLogoView and use the toddler bubble;
                    // guardians below pass 1 and use the plain bubble.
                    BabyUtility.displayIdentityLogoView(dm._dataExtra.getTeacherLogoFromExtra(mData.from), 2, holderID.head);
                    holderID.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
                }
                // 家长
                else if (dm._dataExtra.isUserInGuardian(mData.from)) {
                    BabyUtility.displayIdentityLogoView(dm._dataExtra.getGuardianLogoFromExtra(mData.from), 1, holderID.head);
                    holderID.container.setBackgroundResource(R.drawable.chat_msg_bg);
                }
                else if(mData.from_extra != null){

                    // When the sender is in neither group list, the message's own from_extra is
                    // checked the same way, teacher first and then guardian.
                    GroupChatDataExtra dataExtra = new GroupChatDataExtra(mData.from_extra);

                    if (dataExtra.isUserInTeacher(mData.from)) {
                        BabyUtility.displayIdentityLogoView(dataExtra.getTeacherLogoFromExtra(mData.from), 2, holderID.head);
                        holderID.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
                    }
                    // 家长
                    else if (dataExtra.isUserInGuardian(mData.from)) {
                        BabyUtility.displayIdentityLogoView(dataExtra.getGuardianLogoFromExtra(mData.from), 1, holderID.head);
                        holderID.container.setBackgroundResource(R.drawable.chat_msg_bg);
                    }
                    else {
                        // A from_extra that names neither role gets the same no_rule look as a
                        // sender with no extra.
                        holderID.head.setRound(true);
                        holderID.head.setImageResource(R.drawable.no_rule);
                        holderID.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
                    }
                }
                else { // 非法用户
                    holderID.head.setRound(true);
                    holderID.head.setImageResource(R.drawable.no_rule);
                    holderID.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
                }
            }
        }

        @Override
        protected void displayMimeContent(com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxBaseItem.ViewHolder holderID) {
            // Clears any listener left on this content view from an earlier vehicle start row;
            // only matching start rows set a new one below.
            holderID.content.setOnClickListener(null);
            super.displayMimeContent(holderID);
            String mimeType = mData.getContentType();
            if (mimeType!=null&&mimeType.equalsIgnoreCase("vehicle/*")) {
                final GroupChatFragment chatFragment = (GroupChatFragment)GroupChatMessageBoxItems.this.mBox.getReference();
                Context ctx = holderID.content.getContext();
                final String busText = ctx.getString(R.string.event_vehicle);
                SpannableStringBuilder builder = new SpannableStringBuilder();

                // If the content does not parse, the builder stays empty and the row shows no
                // text.
                JSONObject jsonObject = Network.parseJSONObject(mData.content);
                if (jsonObject != null) {
                    // 1080: 车辆开启消息
                    if (jsonObject.optInt("code") == 1080) {
                        String startText = ctx.getString(R.string.group_chat_vehicle_start);
                        builder.append(startText);
                        final String eventKey = jsonObject.optString("eventkey");
                        // The start notice is a link only if the chat was not opened from the map
                        // or an event, the vehicle is running, and this message's eventkey matches
                        // the fragment's (ignoring case); start messages from other trips stay
                        // plain.
                        if (!chatFragment.isFromMapOrEvent() && chatFragment.isVehicleRunning() && eventKey != null && eventKey.equalsIgnoreCase(chatFragment.getEventKey())) {

                            // Both the whole content view and the text span open the map, and each
                            // is gated by the fast-click check.
                            holderID.content.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!FastClickUtility.isFastClick())
                                        return;
                                    chatFragment.goToMap();
                                }
                            });

                            // The span covers the entire start text, from 0 to its length.
                            builder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View v) {
                                    if (!FastClickUtility.isFastClick())
                                        return;

                                    chatFragment.goToMap();
                                }
                            }, 0, startText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Colours the same range with the action bar colour to mark it as a
                            // link.
                            builder.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.actionbar_bg)), 0, startText.length(),
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    }
                    else {
                        // Any code other than 1080 lands here, including a missing code read as 0;
                        // direction 1 picks close_send and any other value picks close_pick.
                        int direction = jsonObject.optInt("direction");
                        builder.append(ctx.getString(direction == 1 ? R.string.group_chat_vehicle_close_send : R.string.group_chat_vehicle_close_pick));
                    }

                }
                // Set even when empty, which replaces whatever super displayed.
                holderID.content.setText(builder);
            }
        }

        @Override
        protected void setViewHolder(com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxBaseItem.ViewHolder holderID, int position, View curRow) {

            super.setViewHolder(holderID, position, curRow);
        }
    }
}
