/*
 * Builds the edit form for a defecation event and turns it back into a JSON event. onViewCreated
 * finds the widgets and attaches listeners that copy each change into the mCurrent* fields, then
 * resetUI fills those fields from defaults or the existing event and pushes them into the widgets.
 * getEventInformation writes the fields out as label/index pairs, and onClickSave remembers the
 * show-time choice before the base class saves. All listeners are muted by mReseting while resetUI
 * runs, so the widgets it fills do not write back into the fields.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a defecation event, version 2 (DEFECATEV2, 39). Besides the state, color and detail of
 * version 1 it records the amount, a red hip and whether the time is shown ("showtime"). Each
 * choice is stored as its label text and its index; the index numbers are the ones Event reads
 * back (state: 0 normal, 1 hard, 2 watery, 3 else, 4 soft, 5 porridge; color: 0 normal, 1 green,
 * 2 else, 3 black, 4 yellow; amount: 0 normal, 1 little, 2 much).
 */
public class Defecate2Fragment extends EventFormFragment {

    /**
     * Ties each radio button id to the index stored in the event. The array order is not the
     * stored order, so lookups go through SegmentControl instead of array positions.
     */
    static final SegmentControl.ID_Index[] STATE_INDEX = {
            new SegmentControl.ID_Index(R.id.state_normal, 0),
            new SegmentControl.ID_Index(R.id.state_hard, 1),
            new SegmentControl.ID_Index(R.id.state_runny, 2),
            new SegmentControl.ID_Index(R.id.state_else, 3),
            new SegmentControl.ID_Index(R.id.state_soft, 4),
            new SegmentControl.ID_Index(R.id.state_porridge, 5),
    };
    static final SegmentControl.ID_Index[] COLOR_INDEX = {
            new SegmentControl.ID_Index(R.id.color_normal, 0),
            new SegmentControl.ID_Index(R.id.color_green, 1),
            new SegmentControl.ID_Index(R.id.color_else, 2),
            new SegmentControl.ID_Index(R.id.color_black, 3),
            new SegmentControl.ID_Index(R.id.color_yellow, 4),
    };
    static final SegmentControl.ID_Index[] AMOUNT_INDEX = {
            new SegmentControl.ID_Index(R.id.amount_normal, 0),
            new SegmentControl.ID_Index(R.id.amount_little, 1),
            new SegmentControl.ID_Index(R.id.amount_much, 2),
    };

    /**
     * Widgets are looked up in onViewCreated and are valid only while the view exists.
     */
    RadioGroup mSegmentState;
    RadioGroup mSegmentColor;
    RadioGroup mSegmentAmount;
    CheckBox mCheckRedHip;
    Switch mSwitchShowTime;
    EditText mEditText;

    /**
     * The form's current values, which getEventInformation serializes; widget listeners update
     * them except while resetUI runs.
     */
    int mCurrentState;
    int mCurrentColor;
    int mCurrentAmount;
    boolean mCurrentRedHip;
    boolean mCurrentShowTime;
    String mCurrentDetail;

    /**
     * The last "show time" choice; it becomes the default for new events.
     */
    private static boolean getRecordTimeSetting() {
        // The trailing true is the fallback, so the time is shown until the user saves an event
        // with the switch off.
        return Setting.sInstance.getBooleanSettingByKeyJSONObject(Setting.ALL_BIANBIAN, Setting.BIANBIAN_RECORDTIME, true);
    }

    private static void setRecordTimeSetting(boolean b) {
        Setting.sInstance.setBooleanSettingByKeyJSONObject(Setting.ALL_BIANBIAN, Setting.BIANBIAN_RECORDTIME, b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment machinery attaches the returned view.
        return inflater.inflate(R.layout.event_defecate2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enableRightTextButton(true);

        // initSegment routes each user choice through SegmentControl.ID2Index into onSegmentIndex,
        // which stores it in the matching mCurrent* field.
        initNumberTimePicker(view);
        mSegmentState = initSegment(view, R.id.states, STATE_INDEX);
        mSegmentColor = initSegment(view, R.id.color, COLOR_INDEX);
        mSegmentAmount = initSegment(view, R.id.amount, AMOUNT_INDEX);
        mCheckRedHip = (CheckBox) view.findViewById(R.id.redhip);
        // Changes made by resetUI are ignored here, because resetUI sets mCurrentRedHip itself.
        mCheckRedHip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!mReseting) {
                    mCurrentRedHip = checked;
                }
            }
        });
        mSwitchShowTime = (Switch) view.findViewById(R.id.switchCheck);
        mSwitchShowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (!mReseting) {
                    mCurrentShowTime = checked;
                }
            }
        });
        mEditText = (EditText) view.findViewById(R.id.detail);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!mReseting) {
                    mCurrentDetail = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextUtility.applyTextSizeSetting(mEditText);

        // Must run after every widget above has been found, since resetUI writes into all of them.
        resetUI();

        // Locking happens after resetUI, so a read-only event still shows its stored values.
        if (!mEventEditable) {
            enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            mSegmentState.setEnabled(false);
            mSegmentColor.setEnabled(false);
            mSegmentAmount.setEnabled(false);
            mCheckRedHip.setEnabled(false);
            mSwitchShowTime.setEnabled(false);
            // Hiding the time applies only in read-only mode; while editing, the time stays
            // visible whatever the switch says.
            if (!mCurrentShowTime) {
                mNumberTimePicker.hideTime();
            }
            applyEditTextReadOnly(mEditText, mBabyId);
        }
    }

    /**
     * Sets the fields first and only then the widgets, all with listeners muted. For example, a
     * stored event with stateindex 5 checks R.id.state_porridge.
     */
    private void resetUI() {
        mReseting = true;
        // Defaults for a new event.
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentState = 0;
        mCurrentColor = 0;
        mCurrentAmount = 0;
        mCurrentRedHip = false;
        mCurrentShowTime = getRecordTimeSetting();
        mCurrentDetail = "";

        // Keys missing from a stored event fall back to the same values a new event gets, except
        // showtime, which falls back to true.
        if (mEventInfo != null) {
            JSONObject json = mEventInfo._event;
            // Cloned so that edits in the picker cannot change the calendar held by the stored
            // event.
            mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
            mCurrentState = Network.parseIntValue(json, "stateindex", 0);
            mCurrentColor = Network.parseIntValue(json, "colorindex", 0);
            mCurrentAmount = Network.parseIntValue(json, "amountindex", 0);
            // Stored as an int; only 1 reads as checked, and any other value reads as false.
            mCurrentRedHip = Network.parseIntValue(json, "redhip", 0) == 1;
            // Events without the flag always showed their time.
            mCurrentShowTime = Network.parseBooleanExValue(json, "showtime", true);
            mCurrentDetail = Network.parseStringValue(json, "detail", "");
        }
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        // An index with no button (id -1) leaves the group unchecked.
        mSegmentState.check(SegmentControl.Index2ID(STATE_INDEX, mCurrentState));
        mSegmentColor.check(SegmentControl.Index2ID(COLOR_INDEX, mCurrentColor));
        mSegmentAmount.check(SegmentControl.Index2ID(AMOUNT_INDEX, mCurrentAmount));
        mCheckRedHip.setChecked(mCurrentRedHip);
        mSwitchShowTime.setChecked(mCurrentShowTime);
        mEditText.setText(mCurrentDetail);

        mReseting = false;
    }

    @Override
    void onSegmentIndex(RadioGroup segment, int index) {
        // Anything that is neither state nor color is treated as amount; only these three segments
        // are registered. An id missing from the table arrives as -1 and is stored as is.
        if (segment == mSegmentState) {
            mCurrentState = index;
        } else if (segment == mSegmentColor) {
            mCurrentColor = index;
        } else {
            mCurrentAmount = index;
        }
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();
        // Cloned so that the returned event does not share its calendar with the form.
        eventInfo._time = (GregorianCalendar) mCurrentDateTime.clone();

        JSONObject json = new JSONObject();
        try {
            json.put("type", mEventType.getEvent());
            // Both the visible label and the numeric index are written; resetUI reads back only
            // the index.
            json.put("state", getSegmentSelectedItemText(mSegmentState));
            json.put("stateindex", mCurrentState);
            json.put("color", getSegmentSelectedItemText(mSegmentColor));
            json.put("colorindex", mCurrentColor);
            json.put("amount", getSegmentSelectedItemText(mSegmentAmount));
            json.put("amountindex", mCurrentAmount);
            // Written as 1/0 to match the parse in resetUI.
            json.put("redhip", mCurrentRedHip ? 1 : 0);
            json.put("showtime", mCurrentShowTime);
            // An empty detail is left out, and resetUI's fallback of "" restores it as empty.
            if (!mCurrentDetail.isEmpty()) {
                json.put("detail", mCurrentDetail);
            }
        } catch (JSONException e) {
            // If a put fails, the keys written so far are still returned as the event.
            e.printStackTrace();
        }
        eventInfo._event = json;

        return eventInfo;
    }

    @Override
    public void onClickSave() {
        // The choice is remembered for the next new event.
        setRecordTimeSetting(mCurrentShowTime);
        // The setting is saved before the base save runs, even if that save later does not
        // complete.
        super.onClickSave();
    }
}
