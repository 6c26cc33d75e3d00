/*
 * Records one cleaning-type baby event (nose cleaning, bath, teeth brushing, hand washing, face
 * washing, or a plain clean event) in a fragment whose layout and form model are both chosen from
 * mEventType. resetUI builds a UIData subclass and drives it through parse, initWidget, flush and
 * updateRelationShip, so stored JSON fields become widget states; writeTo later turns widget and
 * field state back into the event's _time and _event JSON. parse, initWidget, flush and
 * updateRelationShip chain through super, so each subclass adds its own keys and widgets on top of
 * the time picker handled by CleanUIData. After a new bath event is saved, onEventModifyed may
 * queue extra diaper and change-dresses events built from flags the bath form left in _obj.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.GroupCheckBox;
import com.velvivex.itofoolibrary.common.MultCheckBoxiGroup;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.EventModelBaseTemplate;
import com.velvivex.itofoolibrary.event.EventModelTemplate;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleanFragment extends EventModelTemplate
{
	/**
	 * Widgets shared by the fragment and its UIData classes; each is assigned only by the
	 * initWidget of a UIData that uses it, so a field stays null for event types whose form never
	 * assigns it.
	 */
	LinearLayout mLLSwitch;
	NumberTimePicker mNumberTimePicker;
	SegmentControl mSegmentColor;
	SegmentControl mSegmentState;
	SegmentControl mSegmentVol;
	
	/**
	 * Picks the layout for mEventType, falling back to event_clean for any type not listed;
	 * createUIData uses the same type checks, so the two chains must stay in step or initWidget
	 * will look up views the inflated layout lacks.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		int resid=R.layout.event_clean;
		if(this.mEventType.equals(ItofooProtocol.BabyEvent.CLEANNOSE))
			resid=R.layout.event_cleannose;
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.BATH))
			resid=R.layout.event_cleanbath;
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.BRUSHTEETH))
			resid=R.layout.event_brushteeth;
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.WASHHAND))
			resid=R.layout.event_washhand;
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.WASHFACE))
			resid=R.layout.event_washface;
        return inflater.inflate(resid, null);
    }
	
	@Override
    public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// resetUI works on getView(), which is only set once onCreateView has returned, so the
		// form is filled here rather than in onCreateView.
		super.enableRightTextButton(true);
		resetUI();
	}
	
	/**
	 * An event counts as new when there is no stored info or its id is still 0; CleanBathUIData
	 * uses this to decide whether the follow-up diaper and clothes boxes appear.
	 */
	private boolean isCreateEvent()
	{
		return this.mEventInfo==null||this.mEventInfo._eventId==0;
	}
	
	/**
	 * Order matters: parse fills the model from mEventInfo, initWidget binds views and listeners,
	 * flush pushes the model into those views, and only then does updateRelationShip apply the
	 * editable or read-only state. Callbacks fired by flush reach the model through methods that
	 * return early while mReseting is set. With a null mEventInfo each parse keeps its defaults.
	 */
	@Override
	protected void resetUI()
	{
		mCurrentData=createUIData();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(this.getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();
	}
	
	/**
	 * Same type dispatch as onCreateView; the chosen subclass decides which keys are parsed and
	 * written. WashFaceUIData extends WashhandUIData, so a face-wash event also stores the
	 * hand-wash training keys.
	 */
	private EventModelBaseTemplate.UIData createUIData()
	{
		if(this.mEventType.equals(ItofooProtocol.BabyEvent.CLEANNOSE))
			return new CleanNoseUIData();
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.BATH))
			return new CleanBathUIData();
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.BRUSHTEETH))
			return new BrushteethUIData();
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.WASHHAND))
			return new WashhandUIData();
		else if(this.mEventType.equals(ItofooProtocol.BabyEvent.WASHFACE))
			return new WashFaceUIData();
		else
			return new CleanUIData();
	}
	
	@Override
	public void onClickSave()
	{
		super.onClickSave();
	}
	
	@Override
	public void onEventModifyed(int babyId,EventInformation eventInfo)
	{
		super.onEventModifyed(babyId, eventInfo);
		// Follow-up events are only spawned for an eventInfo whose id is not yet positive, after
		// the base class has handled the modification.
		if(eventInfo._eventId<=0)
			sendOtherEvent(mBabyId,eventInfo);
	}
	
	// a new bath event may also create diaper / change-dresses events
	private void sendOtherEvent(int babyId,EventInformation eventInfo)
	{
		// Nothing is queued unless Network reports a successful login.
		if(!Network.getInstance().isLoginOK())
			return;
		// Only bath events carry the flags, and they are read from _obj, where
		// CleanBathUIData.writeTo put them, not from the _event JSON. Missing keys default to 0,
		// so a bath saved while the boxes were hidden spawns nothing. Example: diaper 1 and
		// changedresses 0 yields a one-item list holding only the DIAPER type.
		if(eventInfo._type==ItofooProtocol.BabyEvent.BATH.getEvent())
		{
			int diaper=Network.parseIntValue(eventInfo._obj, "diaper", 0);
			int changedRess=Network.parseIntValue(eventInfo._obj, "changedresses", 0);
			if(diaper==1||changedRess==1)
			{
				List<Integer> eventList=new ArrayList<Integer>();
				if(diaper==1)
					eventList.add(ItofooProtocol.BabyEvent.DIAPER.getEvent());
				if(changedRess==1)
					eventList.add(ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent());
				for(int event:eventList)
				{
					// Each follow-up event copies the bath's time (cloned so the two events do not
					// share one calendar), user and community, and starts as an unshared local
					// record with id 0 and no create or modify time.
					EventInformation eventInfo1=new EventInformation();
					eventInfo1._eventId=0;
					eventInfo1._type=event;
					eventInfo1._time=(GregorianCalendar)eventInfo._time.clone();
					eventInfo1._modifyTime=null;
					eventInfo1._createTime=null;
					eventInfo1._state=EventInformation.EventState.Local;
					eventInfo1._userId=eventInfo._userId;
					eventInfo1._communityId=eventInfo._communityId;
					eventInfo1._shared=false;
					
					JSONObject obj=new JSONObject();
					try
					{
						obj.put("type", eventInfo1._type);
						// Diaper events get the normal-diaper label with index 0; change-dresses
						// events get an empty reason list and the bath label as free text.
						if(event==ItofooProtocol.BabyEvent.DIAPER.getEvent())
						{
							obj.put("detail",getString(R.string.event_diaper_normal));
							obj.put("index",0);
						}
						else if(event==ItofooProtocol.BabyEvent.CHANGEDRESSES.getEvent())
						{
							obj.put("reason",new JSONArray());
							obj.put("else",getString(R.string.event_clean_bath));
						}
					} 
		        	catch (JSONException e)
		        	{
		        		e.printStackTrace();
					}
					
					eventInfo1._event=obj;
					BabyEvent.sInstance.addEvent(babyId, eventInfo1);
				}
			}
		}
	}
	
	/**
	 * Base form model: holds only the event time and the stored showtime flag, and serves the
	 * plain clean event directly.
	 */
	public class CleanUIData extends EventModelBaseTemplate.UIData
	{
		/**
		 * The initializer's calendar is replaced in the constructor by one derived from
		 * mEventDate, which is what a new event starts with.
		 */
		GregorianCalendar dateTime = new GregorianCalendar();
	    /**
	     * isRecordTime stays true unless the stored event says showtime false; bHasShowTime
	     * records whether the key was present at all, so events stored without it never have their
	     * time hidden.
	     */
	    boolean isRecordTime=true;
	    boolean bHasShowTime;
	    
	    CleanUIData()
	    {
	    	dateTime=generateCalendarByEventDate(mEventDate);	    	
	    }
	    
		@Override
		public void parse(EventInformation eventInfo)
		{
			if (eventInfo != null)
			{
				// The stored time is cloned so picker edits change this copy, not the calendar
				// inside eventInfo.
				dateTime = (GregorianCalendar) eventInfo._time.clone();
				if (eventInfo._event != null&&eventInfo._event.has("showtime"))
				{
					bHasShowTime=true;
					isRecordTime = Network.parseBooleanExValue(eventInfo._event, "showtime", false);
				}
			}
		}
		
		@Override
		public void initWidget(View root)
		{
			mNumberTimePicker = (NumberTimePicker) root.findViewById(R.id.numberTimePicker);
			mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberTimePicker picker, GregorianCalendar cal)
				{
					modifyDateTime(cal);
				}
			});
		}
		
		@Override
		public void flush()
		{
			mNumberTimePicker.setCalendar(dateTime);
		}
		
		@Override
		public void updateRelationShip()
		{
			// In read-only mode the picker is disabled and its time part hidden only when the
			// event explicitly stored showtime false; the save button follows mEventEditable
			// either way.
			if (mEventEditable)
			{
				enableRightTextButton(true);
			}
			else
			{
				mNumberTimePicker.setEnabled(false);
				if(bHasShowTime&&!isRecordTime)
					mNumberTimePicker.hideTime();
				enableRightTextButton(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{
			// Only the type goes into the JSON here; showtime is written only by BrushteethUIData
			// and WashhandUIData. The dateTime instance itself is assigned to the event.
			eventInfo._time = dateTime;
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", mEventType.getEvent());
			} 
        	catch (JSONException e)
        	{
        		e.printStackTrace();
			}
			eventInfo._event = obj;

		}

		/**
		 * Changes reported while mReseting is set are ignored, so values the picker reports during
		 * a reset do not replace the parsed time.
		 */
		public void modifyDateTime(GregorianCalendar cal)
		{
			if (mReseting)
				return;
			dateTime = cal;
		}

	}
	
	/**
	 * Adds three segmented choices (color, state, volume), each kept as an index that defaults to
	 * 0.
	 */
	public class CleanNoseUIData extends CleanUIData
	{
		int colorIndex=0;
		int stateIndex=0;
		int volIndex=0;
		
		CleanNoseUIData()
		{
			super();
		}
		
		@Override
		public void parse(EventInformation eventInfo)
		{
			super.parse(eventInfo);
			if(eventInfo==null)
				return;
			// Missing keys fall back to index 0, the first segment.
			colorIndex=Network.parseIntValue(eventInfo._event, "colorindex",0);
			stateIndex=Network.parseIntValue(eventInfo._event, "stateindex",0);
			volIndex=Network.parseIntValue(eventInfo._event, "volindex",0);
		}
		
		@Override
		public void initWidget(View root)
		{
			super.initWidget(root);
			mSegmentColor = (SegmentControl) root.findViewById(R.id.segmentColor);
			mSegmentColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					modifyColor(EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId));
				}
			});
			mSegmentState = (SegmentControl) root.findViewById(R.id.segmentState);
			mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					modifyState(EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId));
				}
			});
			mSegmentVol = (SegmentControl) root.findViewById(R.id.segmentVol);
			mSegmentVol.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{	
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					modifyVol(EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId));
				}
			});
		}
		
		@Override
		public void flush()
		{
			super.flush();
			// Segments are selected by stored index; the resulting check-change callbacks go
			// through the modify methods, which ignore them while mReseting is set.
			segmentSelectItem(mSegmentColor, colorIndex);
			segmentSelectItem(mSegmentState, stateIndex);
			segmentSelectItem(mSegmentVol, volIndex);
		}
		
		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
			if (!mEventEditable)
			{
				mSegmentColor.setEnabled(false);
				mSegmentState.setEnabled(false);
				mSegmentVol.setEnabled(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{
			// Does not call CleanUIData.writeTo: it sets the time and type itself and adds both
			// the visible segment labels and their indexes, but parse reads back only the indexes.
			eventInfo._time = dateTime;
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", mEventType.getEvent());
				obj.put("color", getSegmentSelectedItemText(mSegmentColor));
				obj.put("state", getSegmentSelectedItemText(mSegmentState));
				obj.put("vol", getSegmentSelectedItemText(mSegmentVol));
				obj.put("colorindex", colorIndex);
				obj.put("stateindex", stateIndex);
				obj.put("volindex", volIndex);
			} 
        	catch (JSONException e)
        	{
        		e.printStackTrace();
			}
			eventInfo._event = obj;
		}

		void modifyColor(int value)
		{
			if (mReseting)
				return;
			colorIndex = value;
		}

		void modifyState(int value)
		{
			if (mReseting)
				return;
			stateIndex = value;
		}

		void modifyVol(int value)
		{
			if (mReseting)
				return;
			volIndex = value;
		}
	}
	
	/**
	 * Adds a wash-hair box plus diaper and change-clothes boxes, the latter two shown only for a
	 * new event.
	 */
	public class CleanBathUIData extends CleanUIData
	{
		CheckBox cb_washhair;
		CheckBox cb_diaper;
		CheckBox cb_chclothes;
		int washhair=0;
		int diaper=0;
		int changedresses=0;
		
		CleanBathUIData()
		{
			super();
		}
		
		@Override
		public void parse(EventInformation eventInfo)
		{
			super.parse(eventInfo);
			if(eventInfo==null)
				return;
			// All three flags use 1 for checked; any other stored value leaves its box unchecked
			// in flush.
			washhair=Network.parseIntValue(eventInfo._event, "washhair", 0);
			diaper=Network.parseIntValue(eventInfo._event, "diaper", 0);
			changedresses=Network.parseIntValue(eventInfo._event, "changedresses", 0);
		}
		
		@Override
		public void initWidget(View root)
		{
			super.initWidget(root);
			cb_washhair=(CheckBox) root.findViewById(R.id.cb_washhair);
			cb_diaper=(CheckBox) root.findViewById(R.id.cb_diaper);
			cb_chclothes=(CheckBox) root.findViewById(R.id.cb_chclothes);
		}
		
		@Override
		public void flush()
		{
			super.flush();
			// On an existing event the follow-up boxes are hidden, so writeTo leaves them out of
			// _obj and sendOtherEvent spawns nothing for it.
			if(isCreateEvent())
			{
				cb_diaper.setVisibility(View.VISIBLE);
				cb_chclothes.setVisibility(View.VISIBLE);
			}
			else
			{
				cb_diaper.setVisibility(View.GONE);
				cb_chclothes.setVisibility(View.GONE);				
			}
			cb_washhair.setChecked(washhair==1);
			cb_diaper.setChecked(diaper==1);
			cb_chclothes.setChecked(changedresses==1);
		}
		
		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
			if (!mEventEditable)
			{
				cb_washhair.setClickable(false);
				cb_diaper.setClickable(false);
				cb_chclothes.setClickable(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{
			eventInfo._time = dateTime;
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", mEventType.getEvent());
				obj.put("washhair", cb_washhair.isChecked()?1:0);
				// Only washhair goes into the saved JSON. _obj is replaced with a fresh object on
				// every save and gets diaper and changedresses only while their boxes are visible.
				// Example: a new bath with only diaper checked gives _obj {diaper:1,
				// changedresses:0}.
				eventInfo._obj=new JSONObject();
				if(cb_diaper.getVisibility()==View.VISIBLE)
					eventInfo._obj.put("diaper", cb_diaper.isChecked()?1:0);
				if(cb_chclothes.getVisibility()==View.VISIBLE)
					eventInfo._obj.put("changedresses", cb_chclothes.isChecked()?1:0);
			} 
        	catch (JSONException e)
        	{
        		e.printStackTrace();
			}
			eventInfo._event = obj;
		}
		
	}
	
	/**
	 * Adds three optional sections (cleaning tool, gargle training, brushing training), each gated
	 * by a checkbox and holding a multi-select group; the two training sections also hold a result
	 * segment.
	 */
	public class BrushteethUIData extends CleanUIData
	{
		CheckBox cb_mouse_tool;
		LinearLayout mouse_tool;
		MultCheckBoxiGroup mcbg_tool;
		CheckBox cb_train_gargle;
		LinearLayout train_gargle;
		MultCheckBoxiGroup mcbg_gargle;
		RadioGroup rg_gargle;
		CheckBox cb_train_brushteeth;
		LinearLayout train_brushteeth;
		MultCheckBoxiGroup mcbg_brushteeth;
		RadioGroup rg_brushteeth;
		
		/**
		 * Section flags are 1 or 0; the idx arrays hold child positions in the matching
		 * multi-select group and are rebuilt by writeTo from what is checked.
		 */
		int cleaning_tool=0;
		JSONArray cleaning_tool_idx=null;
		int gargle=0;
		JSONArray gargletrainidx=null;
		int gargleresultidx=0;
		int brushteeth=0;
		JSONArray brushtrainidx=null;
		int brushresultidx=0;
		
		BrushteethUIData()
		{
			super();
		}
		
		@Override
		public void parse(EventInformation eventInfo)
		{
			super.parse(eventInfo);
			if(eventInfo==null)
				return;
			cleaning_tool=Network.parseIntValue(eventInfo._event, "cleaningtool", 0);
			cleaning_tool_idx=Network.parseJSONArrayValue(eventInfo._event, "cleaningtoolidx");
			gargle=Network.parseIntValue(eventInfo._event, "gargle", 0);
			gargletrainidx=Network.parseJSONArrayValue(eventInfo._event, "gargletrainidx");
			gargleresultidx=Network.parseIntValue(eventInfo._event, "gargleresultidx", 0);
			brushteeth=Network.parseIntValue(eventInfo._event, "brushteeth", 0);
			brushtrainidx=Network.parseJSONArrayValue(eventInfo._event, "brushtrainidx");
			brushresultidx=Network.parseIntValue(eventInfo._event, "brushresultidx", 0);
		}
		
		@Override
		public void initWidget(View root)
		{
			super.initWidget(root);
			cb_mouse_tool=(CheckBox) root.findViewById(R.id.cb_mouse_tool);
			// The ll_switch row is hidden for this form, so isRecordTime keeps the value parse
			// gave it.
			mLLSwitch = (LinearLayout) root.findViewById(R.id.ll_switch);
			mLLSwitch.setVisibility(View.GONE);
			mouse_tool=(LinearLayout) root.findViewById(R.id.mouse_tool);
			mcbg_tool=(MultCheckBoxiGroup) mouse_tool.findViewById(R.id.mcbg_tool);
			cb_train_gargle=(CheckBox) root.findViewById(R.id.cb_train_gargle);
			cb_train_brushteeth=(CheckBox) root.findViewById(R.id.cb_train_brushteeth);
			train_gargle=(LinearLayout) root.findViewById(R.id.train_gargle);
			mcbg_gargle=(MultCheckBoxiGroup) train_gargle.findViewById(R.id.mcbg_train_state);
			rg_gargle=(RadioGroup) train_gargle.findViewById(R.id.segmentState);
			train_brushteeth=(LinearLayout) root.findViewById(R.id.train_brushteeth);
			mcbg_brushteeth=(MultCheckBoxiGroup) train_brushteeth.findViewById(R.id.mcbg_train_state);
			rg_brushteeth=(RadioGroup) train_brushteeth.findViewById(R.id.segmentState);
			
			// The section checkbox listeners do not check mReseting; they only toggle visibility
			// and apply the exclusion rule, so setChecked calls made by flush apply that rule as
			// well.
			cb_mouse_tool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						mouse_tool.setVisibility(View.VISIBLE);
					else
						mouse_tool.setVisibility(View.GONE);
					onCheckBoxStatusChanged();
				}
			});
			
			cb_train_gargle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						train_gargle.setVisibility(View.VISIBLE);
					else
						train_gargle.setVisibility(View.GONE);
					onCheckBoxStatusChanged();
				}
			});
			// Result segments store the picked index directly, skipping callbacks while mReseting
			// is set.
			rg_gargle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (mReseting)
						return;
					gargleresultidx = EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId);
				}
				
			});
			
			cb_train_brushteeth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						train_brushteeth.setVisibility(View.VISIBLE);
					else
						train_brushteeth.setVisibility(View.GONE);
					onCheckBoxStatusChanged();
				}
			});
			
			rg_brushteeth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (mReseting)
						return;
					brushresultidx = EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId);
				}
				
			});
		}
		
		@Override
		public void flush()
		{
			super.flush();
			// Boxes and panels are set from the parsed flags; a box whose checked state changes
			// here fires its listener and so also applies the exclusion rule.
			if(cleaning_tool==0)
			{
				cb_mouse_tool.setChecked(false);
				mouse_tool.setVisibility(View.GONE);
			}
			else
			{
				cb_mouse_tool.setChecked(true);
				mouse_tool.setVisibility(View.VISIBLE);
			}
			if(gargle==0)
			{
				cb_train_gargle.setChecked(false);
				train_gargle.setVisibility(View.GONE);
			}
			else
			{
				cb_train_gargle.setChecked(true);
				train_gargle.setVisibility(View.VISIBLE);
			}
			if(brushteeth==0)
			{
				cb_train_brushteeth.setChecked(false);
				train_brushteeth.setVisibility(View.GONE);
			}
			else
			{
				cb_train_brushteeth.setChecked(true);
				train_brushteeth.setVisibility(View.VISIBLE);
			}
			// With no stored selection the first option is checked as a default. Stored positions
			// outside the group's child range return null from getChildAt and are skipped, and
			// non-numeric entries read as 0. Example: [1,5] in a four-option group checks only the
			// second option.
			if(cleaning_tool_idx==null||cleaning_tool_idx.length()==0)
			{
				GroupCheckBox childview = (GroupCheckBox) mcbg_tool.getChildAt(0);
				childview.setChecked(true);
			}
			else
			{
				for(int i=0;i<cleaning_tool_idx.length();i++)
				{
					int checkIndex=cleaning_tool_idx.optInt(i);
					GroupCheckBox childview = (GroupCheckBox) mcbg_tool.getChildAt(checkIndex);
					if(childview!=null)
						childview.setChecked(true);
				}
			}
			if(gargletrainidx==null||gargletrainidx.length()==0)
			{
				GroupCheckBox childview = (GroupCheckBox) mcbg_gargle.getChildAt(0);
				childview.setChecked(true);
			}
			else
			{
				for(int i=0;i<gargletrainidx.length();i++)
				{
					int checkIndex=gargletrainidx.optInt(i);
					GroupCheckBox childview = (GroupCheckBox) mcbg_gargle.getChildAt(checkIndex);
					if(childview!=null)
						childview.setChecked(true);
				}
			}
			if(brushtrainidx==null||brushtrainidx.length()==0)
			{
				GroupCheckBox childview = (GroupCheckBox) mcbg_brushteeth.getChildAt(0);
				childview.setChecked(true);
			}
			else
			{
				for(int i=0;i<brushtrainidx.length();i++)
				{
					int checkIndex=brushtrainidx.optInt(i);
					GroupCheckBox childview = (GroupCheckBox) mcbg_brushteeth.getChildAt(checkIndex);
					if(childview!=null)
						childview.setChecked(true);
				}
			}
			segmentSelectItem(rg_gargle, gargleresultidx);
			segmentSelectItem(rg_brushteeth, brushresultidx);
		}
		
		// the cleaning tool option excludes the gargle / brush-teeth training options
		private void onCheckBoxStatusChanged()
		{
			// Panels follow their own checkbox. Checking the tool box hides both training
			// checkboxes, and checking either training box hides the tool checkbox, so through the
			// UI the tool section and the training sections cannot both be checked.
			boolean isToolChecked=cb_mouse_tool.isChecked();
			mouse_tool.setVisibility(isToolChecked?View.VISIBLE:View.GONE);
			boolean isGargleChecked=cb_train_gargle.isChecked();
			train_gargle.setVisibility(isGargleChecked?View.VISIBLE:View.GONE);
			boolean isBrushTeethChecked=cb_train_brushteeth.isChecked();
			train_brushteeth.setVisibility(isBrushTeethChecked?View.VISIBLE:View.GONE);
			cb_mouse_tool.setVisibility((!isGargleChecked&&!isBrushTeethChecked)?View.VISIBLE:View.GONE);
			cb_train_gargle.setVisibility(isToolChecked?View.GONE:View.VISIBLE);
			cb_train_brushteeth.setVisibility(isToolChecked?View.GONE:View.VISIBLE);
		}
		
		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
			// Read-only mode makes the section boxes unclickable and disables every group and
			// segment inside them.
			if (!mEventEditable)
			{
				cb_mouse_tool.setClickable(false);
				cb_train_gargle.setClickable(false);
				cb_train_brushteeth.setClickable(false);
				mcbg_tool.setEnabled(false);
				mcbg_gargle.setEnabled(false);
				rg_gargle.setEnabled(false);
				mcbg_brushteeth.setEnabled(false);
				rg_brushteeth.setEnabled(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{
			// With showtime off, the time is rebuilt from dateTime by generateCalendarByEventDate
			// instead of being taken as picked; showtime is written so parse can restore the
			// choice.
			if(this.isRecordTime)
				eventInfo._time = dateTime;
			else
				eventInfo._time = generateCalendarByEventDate(dateTime);
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", mEventType.getEvent());
				obj.put("showtime", this.isRecordTime);
				// Each section writes its flag and, only when checked, its result index, the
				// positions of the checked options and their labels; the idx fields are
				// overwritten so the model matches what was saved. parse reads back flags, idx
				// arrays and result indexes, not the label arrays.
				if(cb_mouse_tool.isChecked())
				{
					obj.put("cleaningtool", 1);
					cleaning_tool_idx=new JSONArray();
					JSONArray labelarray=new JSONArray();
					List<CheckBox> checkedList=mcbg_tool.getCheckedList();
					for(CheckBox checkbox:checkedList)
					{
						int index=mcbg_tool.indexOfChild(checkbox);
						cleaning_tool_idx.put(index);
						labelarray.put(checkbox.getText());
					}
					obj.put("cleaningtoolidx", cleaning_tool_idx);
					obj.put("cleaningtoolresult", labelarray);
				}
				else
					obj.put("cleaningtool", 0);
				if(cb_train_gargle.isChecked())
				{
					obj.put("gargle", 1);
					obj.put("gargleresultidx", gargleresultidx);
					gargletrainidx=new JSONArray();
					JSONArray labelarray=new JSONArray();
					List<CheckBox> checkedList=mcbg_gargle.getCheckedList();
					for(CheckBox checkbox:checkedList)
					{
						int index=mcbg_gargle.indexOfChild(checkbox);
						gargletrainidx.put(index);
						labelarray.put(checkbox.getText());
					}
					obj.put("gargletrainidx", gargletrainidx);
					obj.put("gargleresult", labelarray);
				}
				else
					obj.put("gargle", 0);
				if(cb_train_brushteeth.isChecked())
				{
					obj.put("brushteeth", 1);
					obj.put("brushresultidx", brushresultidx);
					brushtrainidx=new JSONArray();
					JSONArray labelarray=new JSONArray();
					List<CheckBox> checkedList=mcbg_brushteeth.getCheckedList();
					for(CheckBox checkbox:checkedList)
					{
						int index=mcbg_brushteeth.indexOfChild(checkbox);
						brushtrainidx.put(index);
						labelarray.put(checkbox.getText());
					}
					obj.put("brushtrainidx", brushtrainidx);
					obj.put("brushresult", labelarray);
				}
				else
					obj.put("brushteeth", 0);
			} 
        	catch (JSONException e)
        	{
        		e.printStackTrace();
			}
			eventInfo._event = obj;
		}

	}
	
	/**
	 * One training section stored under train, trainidx and trainresultidx; it has no exclusion
	 * rule, so its checkbox listener only toggles the panel.
	 */
	public class WashhandUIData extends CleanUIData
	{
		CheckBox cb_train_doself;
		LinearLayout train_doself;
		MultCheckBoxiGroup mcbg_doself;
		RadioGroup rg_doself;
		
		int train=0;
		JSONArray trainidx=null;
		int trainresultidx=0;
		
		WashhandUIData()
		{
			super();
		}
		
		@Override
		public void parse(EventInformation eventInfo)
		{
			super.parse(eventInfo);
			if(eventInfo==null)
				return;
			train=Network.parseIntValue(eventInfo._event, "train", 0);
			trainidx=Network.parseJSONArrayValue(eventInfo._event, "trainidx");
			trainresultidx=Network.parseIntValue(eventInfo._event, "trainresultidx", 0);
		}
		
		@Override
		public void initWidget(View root)
		{
			super.initWidget(root);
			mLLSwitch = (LinearLayout) root.findViewById(R.id.ll_switch);
			mLLSwitch.setVisibility(View.GONE);
			cb_train_doself=(CheckBox) root.findViewById(R.id.cb_train_doself);
			train_doself=(LinearLayout) root.findViewById(R.id.train_doself);
			mcbg_doself=(MultCheckBoxiGroup) train_doself.findViewById(R.id.mcbg_train_state);
			rg_doself=(RadioGroup) train_doself.findViewById(R.id.segmentState);
			
			cb_train_doself.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if(isChecked)
						train_doself.setVisibility(View.VISIBLE);
					else
						train_doself.setVisibility(View.GONE);
				}
			});
			rg_doself.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (mReseting)
						return;
					trainresultidx = EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId);
				}
				
			});
		}
		
		@Override
		public void flush()
		{
			super.flush();
			if(train==0)
			{
				cb_train_doself.setChecked(false);
				train_doself.setVisibility(View.GONE);
			}
			else
			{
				cb_train_doself.setChecked(true);
				train_doself.setVisibility(View.VISIBLE);
			}
			// Same default as the brushing form: no stored positions means the first option is
			// checked, and positions outside the group are skipped.
			if(trainidx==null||trainidx.length()==0)
			{
				GroupCheckBox childview = (GroupCheckBox) mcbg_doself.getChildAt(0);
				childview.setChecked(true);
			}
			else
			{
				for(int i=0;i<trainidx.length();i++)
				{
					int checkIndex=trainidx.optInt(i);
					GroupCheckBox childview = (GroupCheckBox) mcbg_doself.getChildAt(checkIndex);
					if(childview!=null)
						childview.setChecked(true);
				}
			}
			
			segmentSelectItem(rg_doself, trainresultidx);
		}
		
		
		@Override
		public void updateRelationShip()
		{
			super.updateRelationShip();
			if (!mEventEditable)
			{
				cb_train_doself.setClickable(false);
				mcbg_doself.setEnabled(false);
				rg_doself.setEnabled(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{ 
			if(this.isRecordTime)
				eventInfo._time = dateTime;
			else
				eventInfo._time = generateCalendarByEventDate(dateTime);
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("type", mEventType.getEvent());
				obj.put("showtime", this.isRecordTime);
				// Unlike the brushing form, only positions are saved, with no label array.
				if(cb_train_doself.isChecked())
				{
					obj.put("train", 1);
					obj.put("trainresultidx", trainresultidx);
					trainidx=new JSONArray();
					List<CheckBox> checkedList=mcbg_doself.getCheckedList();
					for(CheckBox checkbox:checkedList)
					{
						int index=mcbg_doself.indexOfChild(checkbox);
						trainidx.put(index);
					}
					obj.put("trainidx", trainidx);
				}
				else
					obj.put("train", 0);
			} 
        	catch (JSONException e)
        	{
        		e.printStackTrace();
			}
			eventInfo._event = obj;
		}
	}
	
	/**
	 * The hand-wash training form plus a free-text note and a double-tap tip.
	 */
	public class WashFaceUIData extends WashhandUIData
	{
		public TextView mDoubleTapTip;
		/**
		 * Note text lives in textContent. parse sets it directly, leaving initDataFromInformation
		 * empty, and modifyText ignores edits while mReseting is set.
		 */
		public EventModelBaseTemplate.Unit_EditText noteEditText = new EventModelBaseTemplate.Unit_EditText() {

			@Override
			public void modifyText(String textContent) {
				if (mReseting)
					return;
				this.textContent = textContent;
			}

			@Override
			public void initDataFromInformation(EventInformation eventInfo) {
			}
		};
		
		public WashFaceUIData()
		{
			super();
		}
		
		@Override
		public void parse(EventInformation eventInfo)
		{
			super.parse(eventInfo);
			if(eventInfo==null)
				return;
			// A missing note leaves textContent null, which writeTo then omits.
			String noteValue = Network.parseStringValue(eventInfo._event, "note",null);
			noteEditText.textContent = noteValue;
		}
		
		@Override
		public void initWidget(View root)
		{
			super.initWidget(root);
			noteEditText.initWidget(root, R.id.note);
			applyTextViewInScrollViewStyle(noteEditText.editText);
			mDoubleTapTip = (TextView) root.findViewById(R.id.doubleTapTip);
		}
		
		@Override
		public void flush()
		{
			super.flush();
			noteEditText.flush();
		}
		
		@Override
		public void updateRelationShip()
		{
			// Editable forms hide the tip; read-only forms keep the tip's layout visibility and
			// make the note read-only after the shared disabling has run.
			if(mEventEditable)
			{
				mDoubleTapTip.setVisibility(View.GONE);
				super.updateRelationShip();
			}
			else
			{
				super.updateRelationShip();
				applyEditTextReadOnly(noteEditText.editText, mBabyId);
			}
		}
		
		@Override
		public void writeTo(EventInformation eventInfo)
		{
			// super builds the hand-wash JSON and sets _event, so the note is added to that object
			// afterwards; an empty or null note is left out rather than saved as an empty string.
			super.writeTo(eventInfo);
			try 
	    	{
	    		if(!TextUtils.isEmpty(noteEditText.textContent))
	    			eventInfo._event.put("note", noteEditText.textContent);
			} 
	    	catch (JSONException e) 
	    	{
				e.printStackTrace();
			}
		}

		@Override
		public void unInitWidget() {
			noteEditText.unInitWidget();
		}
	}
	

}
