/*
 * Wraps one stored CoreDataInterlocution record and passes most getters and setters straight
 * through to its fields. On top of that it adds a send state, cached calendar copies of the
 * timestamps, and a modified time kept only in memory. getModified returns whichever is later, the
 * stored time or the local time. The formatting methods hand that value, or the created time, to
 * ChatUtility.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;
import android.text.format.DateFormat;

import com.velvivex.itofoolibrary.storage.CoreDataInterlocution;
import com.velvivex.itofoolibrary.util.ChatUtility;

import java.util.GregorianCalendar;

public class InterlocutionMsg {
	
	/**
	 * The constructor starts state at STATE_INIT, and the three setters move it among the other
	 * values. Only setStateSendErr leaves a non-zero errCode.
	 */
	public static final int STATE_INIT = -1;	
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SENDING = 1;
	public static final int STATE_SEND_ERR = 2;
	/**
	 * isCommunityUnknown compares communityid with this value. isBelongToCommunity requires a
	 * positive id, so -1 counts as neither.
	 */
	public static int COMMUNITY_UNKNOWN = -1;
	/**
	 * A tag equal to this value makes isPrivateTopic return true.
	 */
	public static final int SUBJECT_PRIVATE_TAG = -10002;
	

	private CoreDataInterlocution mCoreMsg;
	private BabyInformation mBabyInfo;
	/**
	 * Each calendar is built from the core record's Date the first time it is read. The matching
	 * setter replaces both the cache and the core field.
	 */
	private GregorianCalendar mCreated;
	private GregorianCalendar mModified;  
	private GregorianCalendar mLocalModified;
	private GregorianCalendar mVerifiedMaxTime;
	
	public int state;
	public int errCode;
	
	public void setStateNormal() {
		state = STATE_NORMAL;
		errCode = 0;
	}
	
	public void setStateSending() {
		state = STATE_SENDING;
		errCode = 0;
	}
	
	public void setStateSendErr(int err) {
		state = STATE_SEND_ERR;
		errCode = err;
	}

	public InterlocutionMsg(CoreDataInterlocution msg) {
		super();
		this.mCoreMsg = msg;
		this.mBabyInfo = null;
		this.state = STATE_INIT;
	}	
	
	public CoreDataInterlocution getCoreData(){
		return this.mCoreMsg;
	}

	public int getId() {
		return mCoreMsg.id;
	}
	
	public void setId(int id) {
		mCoreMsg.id = id;
	}

	public BabyInformation getBabyInfo(){
		// Looks up BabyList by the core record's babyId on every call, instead of reading
		// mBabyInfo.
		return BabyList.getInstance().getBabyById(mCoreMsg.babyId); 
	}
	
	public int getBabyId(){
		return mCoreMsg.babyId;
	}

	public int getUserId(){
		return mCoreMsg.user;
	}

	public String getUserLogo(){
		return mCoreMsg.userlogo;
	}
	
	public String getRelation(){
		return mCoreMsg.relation;
	}
	
	public int getIdentity(){
		return mCoreMsg.identity;
	}
	
	public String getSubject(){
		return mCoreMsg.subject;
	}

	public String getMime(){
		return mCoreMsg.mime;
	}
	
	public String getContent() {
		return mCoreMsg.content;
	}
	public int getTag() {
		return mCoreMsg.tag;
	}
	
	/**
	 * Returns the local time only when it is strictly later. For example, stored 10:00 and local
	 * 10:05 return 10:05, while local 09:55 returns 10:00.
	 */
	public GregorianCalendar getModified(){
		if(mModified == null){
			mModified = new GregorianCalendar();				
			mModified.setTimeInMillis(mCoreMsg.modified.getTime());
		}
		if (mLocalModified != null && mLocalModified.after(mModified)) {
			return mLocalModified;
		}
		return mModified;
	}
	
	public String getModifiedString(Context context) {
		GregorianCalendar calendar = getModified();
		String mDate = android.text.format.DateFormat.
				getLongDateFormat(context).format(calendar.getTime());
		String mTime = android.text.format.DateFormat.
				getTimeFormat(context).format(calendar.getTime());

		return mDate + " " + mTime;
	}
	
	public void setModified(GregorianCalendar modified) {
		// Keeps the caller's calendar object itself as the cache, so later changes to that object
		// show up in getModified.
		mModified = modified;
		mCoreMsg.modified = modified.getTime(); 
	}
	
	// local only, not written to the core data
	public void setLocalModified(GregorianCalendar modified) {
		// Copies only the milliseconds into a calendar this object owns, so the caller's instance
		// is not shared.
		if (mLocalModified == null) {
			mLocalModified = new GregorianCalendar();
		}
		mLocalModified.setTimeInMillis(modified.getTimeInMillis());
	}
	
	public GregorianCalendar getCreated(){
		if(mCreated == null){
			mCreated = new GregorianCalendar();				
			mCreated.setTimeInMillis(mCoreMsg.created.getTime());
		}
		return mCreated;
	}
	
	public void setCreated(GregorianCalendar cal) {
		mCreated = cal;
		mCoreMsg.created = mCreated.getTime(); 
	}
	
	public void setRelation(String ralation){
		mCoreMsg.relation = ralation;
	}
	
	public void setPhoto(String photo) {
		mCoreMsg.content = photo; 
	}
	
	public int getUnreadCount(){
		return mCoreMsg.unread;
	}

	public boolean isDeleted() {
		return mCoreMsg.deleted;
	}
	
	//标记删除
	public void setDeleted(boolean deleted) {
		mCoreMsg.deleted = deleted;
	}
	
	public boolean isGraduated(){
		// Only the value 1 counts as graduated; any other number reads as false. hasVerified
		// follows the same rule.
		return (mCoreMsg.graduated == 1);
	}

	public void setGraduated(int g){
		mCoreMsg.graduated = g;
	}
	
	public boolean hasVerified() {
		return (mCoreMsg.verified == 1);
	}
	
	public void setVerified(int v){
		mCoreMsg.verified = v;
	}
	
	public void setVerifiedMaxTime(GregorianCalendar time) {
		mVerifiedMaxTime = time;
	}
	
	public GregorianCalendar getVerifiedMaxTime() {
		return mVerifiedMaxTime;
	}

	public boolean isCommunityUnknown(){
		return (mCoreMsg.communityid == COMMUNITY_UNKNOWN);
	}
	
	public boolean isBelongToCommunity() {
		return (mCoreMsg.communityid > 0);
	}
	
	public int getCommunityId() {
		return mCoreMsg.communityid;
	}
	
	public boolean isPrivateTopic() {
		return (mCoreMsg.tag == SUBJECT_PRIVATE_TAG);
	}
	
	public boolean isRead() {
		return mCoreMsg.isRead;
	}
	
	public void setRead(boolean read) {
		// Sets the isRead field directly and also calls the core record's own setRead with the
		// same value.
		mCoreMsg.isRead = read;
		mCoreMsg.setRead(read);
	}
	
	public String getUUID() {
		return mCoreMsg.uuid;
	}
	
	public String formatModifiedDateTimeString(Context context) {
		
		return formatDateTimeString(getModified(), context);
	}
	
	public String formatCreatedDateTimeString(Context context) {

		
		return formatDateTimeString(getCreated(), context);
	}
	
	/**
	 * Static, so it formats any calendar without needing a message instance.
	 */
	public static String formatDateTimeString(GregorianCalendar calendar, Context context) {
		return ChatUtility.formatDateTimeString(calendar, context);
	}	
}
