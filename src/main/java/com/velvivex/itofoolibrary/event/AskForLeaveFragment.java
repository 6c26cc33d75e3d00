/*
 * Edits a leave request held in an AskForLeave model, whose inner UI units write text and reason
 * edits straight into that model unless a reset is in progress. A new fragment parses an existing
 * event or builds a fresh request timed at the event date, narrowed to the community's whole-day
 * times when the baby belongs to a community. onPause encodes the model into the arguments Bundle,
 * and a recreated fragment decodes it from there. Two static helpers map the reason string to a
 * segment index and back.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;

import com.velvivex.itofoo.eventparse.AskForLeave;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;

import java.util.GregorianCalendar;

public class AskForLeaveFragment extends EventModelTemplate {
	
	private static final String ARG_KEY_ASK_LEAVE = "ask_leave";
	protected AskForLeave mAskForLeave;
	
	public abstract class UIBaseAggregate extends UIData {
		public class  InnerEdit extends Unit_EditText {
			
			public InnerEdit(){
				super();
				this.textContent = mAskForLeave.detail;
			}
			
			
			@Override
			public void initDataFromInformation(EventInformation eventInformation) {
				
			}

			@Override
			public void modifyText(String text) {
				// While mReseting is set, edits are ignored and the model keeps its values.
				if(mReseting)
					return;
				textContent = text;
				mAskForLeave.detail = text;
			}
			
		}
		
		public class InnerSegment extends Unit_Segment{

			public InnerSegment(){
				super();
				// Starts the segment from the stored reason string.
				this.index = convertReasonIndex(mAskForLeave.reasonindex);
			}
			
			
			@Override
			public void initDataFromInformation(EventInformation eventInformation) {
				
			}

			@Override
			public void modifyIndex(int index) {
				if(mReseting)
					return;
				this.index = index;
				mAskForLeave.reasonindex = convertToReasonIndex(index);
			}		
		}
		
		public UIBaseAggregate() {
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On first creation the model comes from the event being edited; on recreation it comes
		// from the string onPause stored in the arguments.
		if (null == savedInstanceState){
			if (mEventInfo != null && mEventInfo._event != null){
				mAskForLeave = AskForLeave.parse(mEventInfo._event);
			}
			else{
				mAskForLeave = new AskForLeave();
				mAskForLeave.time1= generateCalendarByEventDateWithoutSecond(mEventDate);
				mAskForLeave.time2= generateCalendarByEventDateWithoutSecond(mEventDate);
				checkInitBabyCommunitySettings();
			}			
		}
		else {
			Bundle args = getArguments();
		            
		        if (args != null) {
		    		String askForLeaveStr = args.getString(ARG_KEY_ASK_LEAVE);	    		
		    		mAskForLeave = AskForLeave.decodeByString(askForLeaveStr);
		        }		
		}
	}
	
	public void checkInitBabyCommunitySettings(){
		// A baby id of 0, a baby not found, or a community id of 0 leaves both times at the event
		// date.
		if (mBabyId == 0){
			return ;
		}
		
		BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
		if (babyInfo == null || babyInfo._communityId == 0){
			return ;
		}
		
		// When a result is returned, its first and second elements become time1 and time2.
		GregorianCalendar[] array = CommunityPermission.getInstance().getAskForLeaveWholeDayTime(mEventDate, mEventDate, babyInfo._communityId);
		
		if (array != null){
			mAskForLeave.time1 = array[0];
			mAskForLeave.time2 = array[1];			
		}
		
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		
		Bundle bg = getArguments();
		// Writing into the arguments Bundle lets onCreate decode the same request after the
		// fragment is recreated.
		bg.putString(ARG_KEY_ASK_LEAVE, mAskForLeave.encodeToString());
	}	
	
	
	/**
	 * "sick" maps to 0 and "personal" to 1, ignoring case; null and any other string also map to
	 * 0.
	 */
	public static int convertReasonIndex(String reasonStr){
		if (reasonStr != null){
			if (reasonStr.equalsIgnoreCase("sick"))
				return 0;
			else if (reasonStr.equalsIgnoreCase("personal"))			
				return 1;
		}	
		return 0;
	}
	
	/**
	 * Inverse of convertReasonIndex: 1 gives "personal" and every other index gives "sick", so an
	 * unknown reason saved back becomes "sick".
	 */
	public static String convertToReasonIndex(int index){		
		if (index == 1)
			return "personal";
		//default
		return "sick";
	}
}
