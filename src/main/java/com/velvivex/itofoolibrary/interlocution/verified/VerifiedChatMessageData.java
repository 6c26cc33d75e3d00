/*
 * Holds the state of one verified-reply conversation for a baby and a topic, and merges the
 * conversation's server messages with the locally changed copies. checkLoadData fixes the baby,
 * the topic id and the user, then creates the message store. getSortedMessages builds the list to
 * display from that store and from the local modification list in ReplyVerifiedList.
 * registerObserver subscribes this object to ReplyVerifiedList and BabyPushMessage. Those
 * callbacks are passed to the single IChatDelegate only when they carry this conversation's topic
 * id. The send, delete and confirm methods hand their requests to ReplyVerifiedList, and the
 * results come back through the same delegate callbacks.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.util.SparseArray;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.chat.ChatMessageData;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.InterlocutionVerifiedList;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.data.ReplyVerifiedList;
import com.velvivex.itofoolibrary.interlocution.reply.verified.ReplyVerifiedMessage;
import com.velvivex.itofoolibrary.interlocution.reply.verified.ReplyVerifiedMessageList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

public class VerifiedChatMessageData implements BabyPushMessage.ToddlerCarePushDelegate, ReplyVerifiedList.IReplyVerifiedDelegate
{
	/**
	 * Extends the push and reply callbacks with a notice that the current topic was deleted, which
	 * is raised when a sync or query reports status 1060.
	 */
	public interface IChatDelegate extends ChatMessageData.IPushMessageChangedDelegate, ReplyVerifiedList.IReplyVerifiedDelegate
	{
		public void onTopicDeleted(InterlocutionMsg topic);
	}

	/**
	 * Every forwarding method dereferences this without a null check, so it must be set before
	 * registerObserver or any query or send.
	 */
	IChatDelegate				_delegate;

	private boolean				mIsLoaded;
	private int					mReplyToId;
	private int					mBabyId;
	private int					mUserId;
	private InterlocutionMsg	mTopic;

	protected ReplyVerifiedMessage			mReplyVerifiedMessage;
	
	public void setDelegate(IChatDelegate delegate)
	{
		_delegate = delegate;
	}

	public boolean isLoaded()
	{
		return mIsLoaded;
	}
	
	public int getReplyToId()
	{
		return mReplyToId;
	}
	
	public InterlocutionMsg getTopic()
	{
		return mTopic;
	}
	
	/**
	 * Loads only on the first call after construction or clear(), and returns false when already
	 * loaded. The topic is looked up in Interlocution first and then in InterlocutionVerifiedList,
	 * so mTopic stays null when neither list knows the id.
	 */
	public boolean checkLoadData(int babyId, int replyToId)
	{
		if (mIsLoaded)
			return false;

		mIsLoaded = true;
		mBabyId = babyId;
		mReplyToId = replyToId;
		mUserId = Network.getInstance().getUserId();
		mTopic = Interlocution.getInstance().getTopicById(mReplyToId);
		if (mTopic == null)
			mTopic = InterlocutionVerifiedList.sInstance.getTopicById(mReplyToId);
		
		this.loadData();
		
		return true;
	}

	/**
	 * Replaces the message store for mReplyToId; getSortedMessages and the history queries use
	 * this store, so one of the load methods must have run first.
	 */
	public void loadData()
	{
		mReplyVerifiedMessage = ReplyVerifiedMessageList.sInstance.createReplyVerifiedMessageByTopicId(mReplyToId);
	}
	
	/**
	 * Returns an empty list for topic id 0. Otherwise it merges local edits into the server list
	 * by message id, keeping verified and unverified entries in separate maps so that each server
	 * item is matched only against local entries with the same isVerified flag.
	 */
	public ArrayList<ReplyVerified> getSortedMessages()
	{
		if (mReplyToId == 0)
			return new ArrayList<ReplyVerified>();
		
		ArrayList<ReplyVerified> messages = new ArrayList<ReplyVerified>();
		ArrayList<ReplyVerified> dataList = mReplyVerifiedMessage.getAllMsgList();
		ReplyVerifiedList.LocalModifiedList modifyList = ReplyVerifiedList.sInstance.getLocalModifiedList(mReplyToId);
		if (modifyList != null && !modifyList.isEmpty())
		{
			SparseArray<ReplyVerified> modifyMap = new SparseArray<ReplyVerified>();
			SparseArray<ReplyVerified> deleteMap = new SparseArray<ReplyVerified>();
			for (ReplyVerified r : modifyList.getMessages())
			{
				if (r.isVerified)
					modifyMap.put(r.data.id, r);
				else
					deleteMap.put(r.data.id, r);
			}
			
			ReplyVerified newer;
			for (ReplyVerified r : dataList)
			{
				if (r.isVerified)
					newer = modifyMap.get(r.data.id);
				else
					newer = deleteMap.get(r.data.id);
				
				// A matched local entry is taken out of its map, so only unmatched local entries
				// are appended later. Example: server id 5 modified at 10:00 and local id 5 at
				// 10:05 keeps the local copy; a local time of 09:59 drops the entry from the
				// modification list and uses the server copy.
				if (newer != null)
				{
					if (r.isVerified)
						modifyMap.remove(r.data.id);
					else
						deleteMap.remove(r.data.id);
					
					if (newer.data != null && newer.data.modifyTime != null && newer.data.modifyTime.after(r.data.modifyTime))
					{
						messages.add(newer);
						continue;
					}
					else
						modifyList.remove(newer);
				}
				
				// Server items are added as clones, not as the stored objects themselves.
				messages.add((ReplyVerified)r.clone());
			}
			
			// Local entries that have no server counterpart, such as unsent replies, are appended:
			// modified ones first, then deletions. Sorting afterwards restores the display order.
			if (modifyMap.size() > 0)
				for (int i = 0; i < modifyMap.size(); i++)
					messages.add(modifyMap.valueAt(i));
			
			if (deleteMap.size() > 0)
				for (int i = 0; i < deleteMap.size(); i++)
					messages.add(deleteMap.valueAt(i));
			
			ReplyVerifiedMessage.sortMsgList(messages);
		}
		else
		{
			for (ReplyVerified r : dataList)
				messages.add((ReplyVerified) r.clone());
		}
		
		Collections.sort(messages, ReplyVerified.sSortMessageList);
		
		return messages;
	}
	
	/**
	 * Only resets the load flag, so the next checkLoadData reloads; the old store and topic stay
	 * until then.
	 */
	public void clear()
	{
		mIsLoaded = false;
	}

	public void registerObserver()
	{
		ReplyVerifiedList.sInstance.addDelegate(this);
		BabyPushMessage.sIntance.addDelegate(this);
	}

	/**
	 * Must pair with registerObserver; otherwise the singletons keep calling this object after its
	 * screen is gone.
	 */
	public void unRegisterObserver()
	{
		BabyPushMessage.sIntance.delDelegate(this);
		ReplyVerifiedList.sInstance.delDelegate(this);
	}
	
	@Override
 	public void onPushMessageChanged(int action, int babyId, int messager, int count)
 	{
 		// action 1: interlocution push message
 		if (action != 1)
 			return;
 		
 		if (babyId != mBabyId)
 			return;
 		
 		if (messager != mReplyToId || mTopic == null)
 			return;
 		
		notifyPushMessageChanged();
 	}
	
	public void notifyPushMessageChanged()
	{
		_delegate.onPushMessageChanged();
	}

	/**
	 * Reads the type 1 push messages for this baby and reports true only for a positive topic id
	 * that the pending push message lists.
	 */
	public boolean hasPushMessage()
	{
		BabyPushMessage.PushInterlocutionMsg offlineMsg = (BabyPushMessage.PushInterlocutionMsg) BabyPushMessage.sIntance.getBabyPushMessages(1,
				mBabyId);
		if (offlineMsg != null && mReplyToId > 0 && offlineMsg.hasTopic(mReplyToId))
			return true;
		
		return false;
	}
	
	@Override
	public void onListChanged(int replyId, boolean isLoadMore)
	{
		if (mReplyToId != replyId)
			return;
		
		_delegate.onListChanged(replyId, isLoadMore);
	}
	
	@Override
	public void onSyncReplyInterlocution(int id, int startId, int size, boolean hasMore, boolean isTopic, int topicListSize)
	{
		if (mReplyToId != id)
			return;
		
		// The delegate is told about the sync before the deletion notice, and mTopic is cleared
		// only after onTopicDeleted has received it.
		_delegate.onSyncReplyInterlocution(id, startId, size, hasMore, isTopic, topicListSize);
		// 1060: the topic has been deleted
		if (startId == 1060)
		{
			notifyTopicDeleted(mTopic);
			mTopic = null;
		}
	}
	
	/**
	 * Unlike the other callbacks, this one is forwarded without comparing the id to mReplyToId.
	 */
	@Override
	public void onSyncReply(int id, int topicId, boolean hasMore)
	{
		_delegate.onSyncReply(id, topicId, hasMore);
	}
	
	@Override
	public void onReplyVerifiedResponse(int id, ReplyVerified reply, int statusCode)
	{
		if (mReplyToId != id)
			return;
		
		_delegate.onReplyVerifiedResponse(id, reply, statusCode);
	}
	
	@Override
	public void onVerifiedMessageDelete(int id, ReplyVerified reply, int statusCode)
	{
		if (mReplyToId != id)
			return;
		
		_delegate.onVerifiedMessageDelete(id, reply, statusCode);
	}

	@Override
	public void onVerifiedMessageConfirm(int id, ReplyVerified reply, int statusCode)
	{
		if (mReplyToId != id)
			return;
		
		_delegate.onVerifiedMessageConfirm(id, reply, statusCode);
	}
	
	public void notifyTopicDeleted(InterlocutionMsg topic)
	{
		_delegate.onTopicDeleted(topic);
	}

	public void getOldMessages()
	{
		mReplyVerifiedMessage.getOldHistory(mMsgCallback);
	}

	public void getNewMessages()
	{
		mReplyVerifiedMessage.getNewest(mMsgCallback);
	}

	/**
	 * Shared by the old-history and newest queries, so both report the change with isLoadMore set
	 * to true and pass the query status as the first argument of onSyncReply.
	 */
	protected ReplyVerifiedMessage.IMsgCallback mMsgCallback = new ReplyVerifiedMessage.IMsgCallback()
	{
		@Override
		public void onMsgQuery(ArrayList<ReplyVerified> items, int status, boolean hasMore)
		{
			_delegate.onListChanged(mReplyToId, true);
			
			int messageSize = (items != null) ? items.size() : 0;
			_delegate.onSyncReply(status, messageSize, hasMore);
			
			// 1060: the topic has been deleted
			if (status == 1060)
			{
				notifyTopicDeleted(mTopic);
				mTopic = null;
			}
		}
	};

	/**
	 * Builds an outgoing reply stamped with the current time and a local UUID. createTime and
	 * modifyTime share one calendar object. The relationship is filled only when the baby is still
	 * in BabyList. Identity is 1 in the guardian-care application and 2 otherwise.
	 */
	private ReplyInterlocution createNew()
	{
		ReplyInterlocution interlocution = new ReplyInterlocution();
		interlocution.createTime = interlocution.modifyTime = new GregorianCalendar();
		interlocution.replyTo = mReplyToId;
		interlocution.babyid = mBabyId;
		interlocution.user = mUserId;
		BabyInformation myBaby = BabyList.getInstance().getBabyById(mBabyId);
		if (myBaby != null)
			interlocution.relationship = myBaby._relation;
		interlocution.userLogo = Network.getInstance().getUserLogo();
		boolean isGuardian = BaseApplication.sharedApplication().isApplicationGuardianCare();
		interlocution.identity = (isGuardian) ? 1 : 2;
		interlocution._uuid = CoreDataBabyEvent.generateLocalUUID();
		return interlocution;
	}

	/**
	 * The three send paths differ only in the MIME type; each builds a verified reply and gives
	 * ReplyVerifiedList a result object that holds the same instance.
	 */
	public void sendMessage(String content)
	{
		ReplyVerified verified = new ReplyVerified();
		verified.isVerified = true;
		verified.data = this.createNew();
		verified.data.mime = Mime.MIME_PLAN_TEXT.getMimeType();
		verified.data.content = content;

		ReplyVerifiedList.ReplyVerifiedResult replyInterlocutionResult = new ReplyVerifiedList.ReplyVerifiedResult(verified);
		ReplyVerifiedList.replyVerifiedMessage(verified, replyInterlocutionResult);
	}

	public void sendImage(String content)
	{
		ReplyVerified verified = new ReplyVerified();
		verified.isVerified = true;
		verified.data = this.createNew();
		verified.data.mime = Mime.MIME_IMAGE.getMimeType();
		verified.data.content = content;

		ReplyVerifiedList.ReplyVerifiedResult replyInterlocutionResult = new ReplyVerifiedList.ReplyVerifiedResult(verified);
		ReplyVerifiedList.replyVerifiedMessage(verified, replyInterlocutionResult);
	}

	/**
	 * Treats the given string as a file hash and sends it as a duplicate-image message.
	 */
	public void sendImageUrl(String content)
	{
		this.duplicateImage(content);
	}

	public void duplicateImage(String fileHash)
	{
		ReplyVerified verified = new ReplyVerified();
		verified.isVerified = true;
		verified.data = this.createNew();
		verified.data.mime = Mime.MIME_DUPLICATE_IMAGE.getMimeType();
		verified.data.content = fileHash;

		ReplyVerifiedList.ReplyVerifiedResult replyInterlocutionResult = new ReplyVerifiedList.ReplyVerifiedResult(verified);
		ReplyVerifiedList.replyVerifiedMessage(verified, replyInterlocutionResult);
	}
	
	/**
	 * Delete, confirm and confirm-with-edit all act on the wrapped ReplyVerified; their outcomes
	 * return through onVerifiedMessageDelete and onVerifiedMessageConfirm.
	 */
	public void deleteMessage(VerifiedChatData message)
	{
		ReplyVerifiedList.verifyDeleteMessage(message.mData, new ReplyVerifiedList.VerifyDeleteMessageResult(message.mData));
	}

	public void confirmMessage(VerifiedChatData message)
	{
		ReplyVerifiedList.verifyMessage(message.mData, new ReplyVerifiedList.VerifyMessageResult(message.mData));
	}

	public void confirmWithEditMessage(VerifiedChatData message)
	{
		ReplyVerifiedList.verifyEditMessage(message.mData, new ReplyVerifiedList.VerifyMessageResult(message.mData));
	}

	
}
