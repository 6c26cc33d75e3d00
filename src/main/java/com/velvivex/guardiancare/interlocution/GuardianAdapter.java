package com.velvivex.guardiancare.interlocution;

import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.interlocution.Adapter;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filters topic lists for one view type: all topics, one baby's topics, or unread ones.
 */
public class GuardianAdapter extends Adapter {
	private final TopicCountType mType;
	private final BabyInformation mBaby;

	public GuardianAdapter(TopicCountType type) {
		super();
		mType = type;
		mBaby = null;
	}

	public GuardianAdapter(BabyInformation baby) {
		super();
		// A null baby (an id the baby store no longer knows) gives an empty list and no query.
		mType = TopicCountType.TOPIC_COUNT_TYPE_BABY;
		mBaby = baby;
	}

	@Override
	public void onQueryTopicListRes(long requestId, ArrayList<InterlocutionMsg> list, int errorCode) {
		// Stays null on error or a null list, so observers get null rather than an empty list.
		ArrayList<InterlocutionMsg> result = null;
		if (errorCode == 0 && list != null) {
			switch (mType) {
			case TOPIC_COUNT_TYPE_ALL:
				result = new ArrayList<InterlocutionMsg>();
				for (InterlocutionMsg msg : list) {
					if(msg.getBabyInfo() != null){
						result.add(msg);
					}
				}
				break;
			case TOPIC_COUNT_TYPE_BABY:
				result = new ArrayList<InterlocutionMsg>();
				for (InterlocutionMsg msg : list) {
					if (mBaby != null && msg.getBabyId() == mBaby._babyid) {
						result.add(msg);
					}
				}
				break;
			case TOPIC_COUNT_TYPE_UNREAD:
				result = new ArrayList<InterlocutionMsg>();
				for (InterlocutionMsg msg : list) {
					// Unread view keeps topics with a baby that are unread or marked deleted.
					if(msg.getBabyInfo() != null && (!msg.isRead() || msg.isDeleted()))
						result.add(msg);
				}
				break;
			}
		}
		GuardianAdapter.this.notifyQueryTopicListRes(result, errorCode);
	}

	@Override
	public ArrayList<InterlocutionMsg> getTopicList() {
		ArrayList<InterlocutionMsg> result = new ArrayList<InterlocutionMsg>();
		ArrayList<InterlocutionMsg> list;
		// The unread type falls through both switches here and in queryTopicList, returning an
		// empty list and sending no query.
		switch (mType) {
		case TOPIC_COUNT_TYPE_ALL:
			Collection<InterlocutionMsg> allList = Interlocution.getInstance().getAllTopicList();
			if (allList != null) {
				for (InterlocutionMsg msg : allList) {
					if(msg.getBabyInfo() != null){
						result.add(msg);
					}
				}
			}
			break;
		case TOPIC_COUNT_TYPE_BABY:
			list = mBaby != null ? Interlocution.getInstance().getBabyTopicList(mBaby._babyid) : null;
			if (list != null) {
				for (InterlocutionMsg msg : list) {
					if(msg.getBabyInfo() != null){
						result.add(msg);
					}
				}
			}
			break;
		}
		return result;
	}

	@Override
	public void queryTopicList(int direction) {
		switch (mType) {
		case TOPIC_COUNT_TYPE_ALL:
			Interlocution.getInstance().queryTopics(0, 0, direction, false);
			break;
		case TOPIC_COUNT_TYPE_BABY:
			if (mBaby != null)
				Interlocution.getInstance().queryTopics(mBaby._babyid, 0, direction, false);
			break;
		}
	}
}
