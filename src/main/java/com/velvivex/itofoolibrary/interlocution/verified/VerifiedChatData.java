/*
 * A read-only view over one ReplyVerified for chat display. Each getter returns a field of its
 * data record, and date formatting is passed to that record with the given Context.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.content.Context;

import com.velvivex.itofoolibrary.data.ReplyVerified;

public class VerifiedChatData
{

	/**
	 * Set only in the constructor as a reference, so later changes to the record show through the
	 * getters.
	 */
	ReplyVerified mData;

	public VerifiedChatData(ReplyVerified rv)
	{
		mData = rv;
	}

	public String getMime()
	{
		return mData.data.mime;
	}

	public String getContent()
	{
		return mData.data.content;
	}

	public int getIdentity()
	{
		return mData.data.identity;
	}

	public int getUser()
	{
		return mData.data.user;
	}
	
	public String getUserLogo()
	{
		return mData.data.userLogo;
	}

	public int getBabyId()
	{
		return mData.data.babyid;
	}

	public String getRelationship()
	{
		return mData.data.relationship;
	}

	public String formatCreatedDateTimeString(Context context)
	{
		return mData.data.formatCreatedDateTimeString(context);
	}
}
