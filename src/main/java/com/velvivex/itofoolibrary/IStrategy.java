/*
 * Pluggable policy that supplies the current community id and departments and answers feature
 * checks and delete permissions for single messages. It also opens a profile screen for a given
 * baby id.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;

import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.im.ChatMessage;

import org.json.JSONObject;

public interface IStrategy {

	String getCommunityId();
	boolean isEventNotificationEnabled(int groupId, int eventId);
	boolean isMapFavorEnabled();
	
	boolean canExportMessageToPDF(); // 輸出chatroom訊息到PDF
	
	JSONObject getCommunityDepartments();

	boolean canDelInterlocution(InterlocutionMsg item);

	boolean canDelReplyInterlocution(ReplyInterlocution item);
	
	boolean canDelGroupInterlocution(ChatMessage item);
	
	void showBabyProfile(Context context, int babyId);
}
