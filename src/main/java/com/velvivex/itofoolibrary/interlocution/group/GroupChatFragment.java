/*
 * Specializes the base group chat screen for interlocution groups. It swaps in its own message
 * data, message box, input box and quote handler. It then fills the message data's extra with the
 * teacher and children-with-guardians lists read from the group JSON's "extra" → "basicinfo"
 * object. Those lists are rebuilt whenever the group data is updated, and the title is taken from
 * the group name.
 */
package com.velvivex.itofoolibrary.interlocution.group;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.im.group.GroupChatMessageQuote;
import com.velvivex.itofoolibrary.interlocution.InterlocutionGroup;

import org.json.JSONObject;

public class GroupChatFragment extends com.velvivex.itofoolibrary.im.group.GroupChatFragment {

	/**
	 * The cast holds because createUIElements stores a GroupChatMessageData in mMsgData, so
	 * callers that touch _dataExtra need createUIElements to have run first.
	 */
	GroupChatMessageData getMsgData() {
		return (GroupChatMessageData)mMsgData;
	}
	
	/**
	 * Yields null when no group JSON is held or it has no "extra" object, since optJSONObject
	 * returns null rather than throwing.
	 */
	JSONObject getInterlocutionGroupExtra() {
		if (mJsonGroupWithExtra != null) {
			return mJsonGroupWithExtra.optJSONObject("extra");
		}
		
		return null;
	}
	
	/**
	 * Each missing level, whether group JSON, extra or basicinfo, ends in null instead of an
	 * exception.
	 */
	JSONObject getBasicInfo() {
		if (getInterlocutionGroupExtra() != null) {
			return getInterlocutionGroupExtra().optJSONObject("basicinfo");
		}
		return null;
	}
	
	@Override
	protected void createUIElements() {
		mMsgData = new GroupChatMessageData();
		mMessageBox = new GroupChatMessageBox(this);
		mInputBox = new GroupChatInputBox(this);
		mMessageQuote = new GroupChatMessageQuote(this);
		
		mMsgData.setGroupId(mGroupId);
		
		// Seeding both lists here lets message rows tell teachers from guardians as soon as the
		// box exists.
		getMsgData()._dataExtra.setTeachers(InterlocutionGroup.getInterlocutionGroupTeachers(getBasicInfo()));
		getMsgData()._dataExtra.setChildrenWithGuardians(InterlocutionGroup.getInterlocutionGroupChildren(getBasicInfo()));
	}
	
	@Override
	protected void updateSelfGroupData(JSONObject json) {
		super.updateSelfGroupData(json);
		
		// The lists are rebuilt after super runs, so they reflect whatever group JSON super leaves
		// stored.
		getMsgData()._dataExtra.setTeachers(InterlocutionGroup.getInterlocutionGroupTeachers(getBasicInfo()));
		getMsgData()._dataExtra.setChildrenWithGuardians(InterlocutionGroup.getInterlocutionGroupChildren(getBasicInfo()));
		
		// only refresh the title while this chat is the visible fragment
		Fragment f = getFragmentManager().findFragmentByTag(GroupChatFragment.class.getName());
		// The lookup goes by class-name tag, so it finds whichever fragment was added under that
		// tag.
		if (f != null && f.isAdded() && !f.isHidden())
		{
			super.setCustomTitle(InterlocutionGroup.getIMGroupName(getJsonGroupWithExtra()));
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Sets the title once the view exists; later changes come through updateSelfGroupData.
		super.setCustomTitle(InterlocutionGroup.getIMGroupName(getJsonGroupWithExtra()));
	}
	
	@Override
	protected void onClickGroupMembers() {
		// The members screen receives this fragment as its target and reads the member lists from
		// it.
		pushZFragment(GroupMembersFragment.newInstance(this));
	}
}
