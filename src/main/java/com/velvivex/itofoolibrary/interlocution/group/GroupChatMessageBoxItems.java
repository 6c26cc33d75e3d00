/*
 * Builds chat rows for interlocution groups. Deleted messages get a recall item, and all others
 * get a base item whose avatar and bubble depend on the sender's role. The role is looked up first
 * in the fragment's message data extra, then in identity data carried by the message. A banned or
 * unidentified sender gets the "no rule" avatar and bubble.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.view.View;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.group.GroupChatDataExtra;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class GroupChatMessageBoxItems extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems {

	public GroupChatMessageBoxItems(GroupChatMessageBox box) {
		super(box);
	}

	@Override
	protected MessageBoxItem createItemByData(ChatMessage msg) {
		
		// Checked first so a deleted message never renders through the base item.
		if (msg.isdeleted()) {
			return new MessageBoxRecallItem(msg);
		}
		
		return new MessageBoxBaseItem(msg);
	}

	public class MessageBoxBaseItem extends com.velvivex.itofoolibrary.im.group.GroupChatMessageBoxItems.MessageBoxBaseItem {
		
		public MessageBoxBaseItem(ChatMessage msg) {
			super(msg);
		}
		
		@Override
		protected void setViewHolder(ViewHolder holder, int pos, View view) {
			super.setViewHolder(holder, pos, view);
		}

		@Override
		protected void displayHeaderIcon(ViewHolder holder) {
			
			// Banning outranks any role, so a banned teacher still gets the no-rule look.
			if (UserInfoList.getInstance().isBannedUser(mData.from))
			{
				holder.head.setRound(true);
				holder.head.setImageResource(R.drawable.no_rule);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
			}
			else
			{
				GroupChatMessageData data = (GroupChatMessageData) mBox.getMsgData();
				// Teacher is tested before guardian, so an id in both lists is drawn as a teacher,
				// with identity value 2 and the toddler bubble.
				if (data != null && data._dataExtra.isUserInTeacher(mData.from))
				{
					String forename = data._dataExtra.getTeacherLogoFromExtra(mData.from);
					BabyUtility.displayIdentityLogoView(forename, 2, holder.head);
					holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
					
					// Each role branch returns early so the default styling at the end is skipped.
					return;
				}
				else if (data != null && data._dataExtra.isUserInGuardian(mData.from))
				{
					String forename = data._dataExtra.getGuardianLogoFromExtra(mData.from);
					BabyUtility.displayIdentityLogoView(forename, 1, holder.head);
					holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
					
					return;
				}
				else if (mData.from_extra != null)
				{
					// fall back to the identity info carried by the message itself
					GroupChatDataExtra extra = new GroupChatDataExtra(mData.from_extra);
					// Built from the message's own from_extra, so this works even when the group
					// lists lack the sender.
					if (extra.isUserInTeacher(mData.from))
					{
						String forename = extra.getTeacherLogoFromExtra(mData.from);
						BabyUtility.displayIdentityLogoView(forename, 2, holder.head);
						holder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
						
						return;
					}
					else if (extra.isUserInGuardian(mData.from))
					{
						String forename = extra.getGuardianLogoFromExtra(mData.from);
						BabyUtility.displayIdentityLogoView(forename, 1, holder.head);
						holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
						
						return;
					}
				}
				
				// Reached when no source identifies the sender, for example when the message
				// carries no from_extra.
				holder.head.setRound(true);
				holder.head.setImageResource(R.drawable.no_rule);
				holder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
			}
		}
		
		@Override
		protected void displayMimeContent(ViewHolder holder) {
			super.displayMimeContent(holder);
		}
	}
}
