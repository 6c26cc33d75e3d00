/*
 * Edits one potty training event. onViewCreated wires the time picker, the two segment groups and
 * the show-time switch, then resetUI fills them from defaults or from the event's JSON. Edits flow
 * into the mCurrent fields and the two detail arrays through onSegmentIndex, the switch listener
 * and onDetailSave, which the detail page calls. getEventInformation builds the event JSON from
 * those fields alone. The mReseting flag is set while resetUI writes to the widgets, so the switch
 * listener ignores those writes, and onClickSave stores the show-time choice before the base save
 * runs.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a potty training event (POTTYTRAINING, 50): where the child peed and defecated
 * ("peeindex" / "defecateindex": 0 not recorded, 1 toilet, 2 diaper, 3 pants), the training steps
 * edited in PottyTrainingDetailFragment ("detail" texts and "detailindex" codes) and whether the
 * time is shown ("showtime"). An event with neither pee nor defecation is a training-only record
 * and carries "onlytrain".
 */
public class PottyTrainingFragment extends EventFormFragment {

    /**
     * Maps each pee radio button id to the code stored in "peeindex"; resetUI turns a stored code
     * back into a button id through SegmentControl.Index2ID.
     */
    static final SegmentControl.ID_Index[] PEE_INDEX = {
            new SegmentControl.ID_Index(R.id.pee_none, 0),
            new SegmentControl.ID_Index(R.id.pee_toilet, 1),
            new SegmentControl.ID_Index(R.id.pee_diaper, 2),
            new SegmentControl.ID_Index(R.id.pee_pants, 3),
    };
    /**
     * Same mapping for "defecateindex", with the same codes 0 to 3.
     */
    static final SegmentControl.ID_Index[] DEFECATE_INDEX = {
            new SegmentControl.ID_Index(R.id.defecate_none, 0),
            new SegmentControl.ID_Index(R.id.defecate_toilet, 1),
            new SegmentControl.ID_Index(R.id.defecate_diaper, 2),
            new SegmentControl.ID_Index(R.id.defecate_pants, 3),
    };

    RadioGroup mSegmentPee;
    RadioGroup mSegmentDefecate;
    Switch mSwitchShowTime;

    /**
     * Codes 0 to 3 of the selected buttons; a new event leaves them at the int default 0, not
     * recorded.
     */
    int mCurrentPee;
    int mCurrentDefecate;
    boolean mCurrentShowTime;
    /**
     * Both arrays start empty, so a new event, or one whose JSON lacks them, still writes empty
     * "detail" and "detailindex" arrays.
     */
    JSONArray mDetail = new JSONArray();
    JSONArray mDetailIndex = new JSONArray();

    /**
     * resetUI parses the event once; afterwards the fields hold the user's edits, also when the view
     * is built again on return from the detail page.
     */
    boolean mParsed;

    /**
     * The last "show time" choice; it becomes the default for new events.
     */
    private static boolean getRecordTimeSetting() {
        // With nothing stored yet, the default is true, so the time is shown.
        return Setting.sInstance.getBooleanSettingByKeyJSONObject(Setting.ALL_POTTYTRAINING, Setting.POTTYTRAINING_RECORDTIME, true);
    }

    private static void setRecordTimeSetting(boolean b) {
        Setting.sInstance.setBooleanSettingByKeyJSONObject(Setting.ALL_POTTYTRAINING, Setting.POTTYTRAINING_RECORDTIME, b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_pottytraining, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enabled here and turned off again below when the event is read-only.
        enableRightTextButton(true);

        initNumberTimePicker(view);
        mSegmentPee = initSegment(view, R.id.pee, PEE_INDEX);
        mSegmentDefecate = initSegment(view, R.id.defecate, DEFECATE_INDEX);
        mSwitchShowTime = (Switch) view.findViewById(R.id.switchCheck);
        mSwitchShowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Skips the setChecked call made by resetUI, so only a user's tap changes
                // mCurrentShowTime.
                if (!mReseting) {
                    mCurrentShowTime = checked;
                }
            }
        });
        // The detail page is read-only when the event cannot be edited.
        view.findViewById(R.id.pottytraining_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the codes are passed; the detail page sends both texts and codes back
                // through onDetailSave on this fragment.
                pushZFragment(PottyTrainingDetailFragment.newInstance(mDetailIndex, mEventEditable, PottyTrainingFragment.this));
            }
        });

        // Must run before the read-only block below, because that block reads mCurrentShowTime to
        // decide whether to hide the time.
        resetUI();

        if (!mEventEditable) {
            enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            mSegmentPee.setEnabled(false);
            mSegmentDefecate.setEnabled(false);
            mSwitchShowTime.setEnabled(false);
            // A read-only event saved without time shows the date only; editable events keep the
            // time visible so it can still be set.
            if (!mCurrentShowTime) {
                mNumberTimePicker.hideTime();
            }
        }
    }

    @Override
    void onSegmentIndex(RadioGroup segment, int index) {
        if (segment == mSegmentPee) {
            // A negative index becomes 0, not recorded; codes 0 to 3 pass through unchanged.
            mCurrentPee = Math.max(0, index);
        } else {
            mCurrentDefecate = Math.max(0, index);
        }
    }

    /**
     * Called by PottyTrainingDetailFragment with {"detail": texts, "detail_index": codes}.
     */
    public void onDetailSave(JSONObject detail) {
        JSONArray texts = Network.parseJSONArrayValue(detail, "detail");
        JSONArray codes = Network.parseJSONArrayValue(detail, "detail_index");
        // A missing array keeps the previous value instead of clearing it.
        if (texts != null) {
            mDetail = texts;
        }
        if (codes != null) {
            mDetailIndex = codes;
        }
    }

    private void resetUI() {
        mReseting = true;
        if (!mParsed) {
            mParsed = true;
            // Defaults for a new event.
            mCurrentDateTime = generateCalendarByEventDate(mEventDate);
            // Overwritten below when an existing event is opened.
            mCurrentShowTime = getRecordTimeSetting();
            if (mEventInfo != null) {
                JSONObject json = mEventInfo._event;
                // A copy, so moving the picker does not change the time held in the original
                // event.
                mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
                // A missing key reads as 0, not recorded.
                mCurrentPee = Network.parseIntValue(json, "peeindex", 0);
                mCurrentDefecate = Network.parseIntValue(json, "defecateindex", 0);
                // Events without the flag always showed their time.
                mCurrentShowTime = Network.parseBooleanExValue(json, "showtime", true);
                JSONArray texts = Network.parseJSONArrayValue(json, "detail");
                JSONArray codes = Network.parseJSONArrayValue(json, "detailindex");
                if (texts != null) {
                    mDetail = texts;
                }
                if (codes != null) {
                    mDetailIndex = codes;
                }
            }
        }
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        mSegmentPee.check(SegmentControl.Index2ID(PEE_INDEX, mCurrentPee));
        mSegmentDefecate.check(SegmentControl.Index2ID(DEFECATE_INDEX, mCurrentDefecate));
        mSwitchShowTime.setChecked(mCurrentShowTime);

        mReseting = false;
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();
        // Copied, so later picker changes do not alter the returned event.
        eventInfo._time = (GregorianCalendar) mCurrentDateTime.clone();

        JSONObject json = new JSONObject();
        try {
            json.put("type", mEventType.getEvent());
            json.put("peeindex", mCurrentPee);
            json.put("defecateindex", mCurrentDefecate);
            // With pee 1 and defecate 0 the key is left out; with 0 and 0 it is written as the
            // string "1", not a boolean.
            if (mCurrentPee == 0 && mCurrentDefecate == 0) {
                json.put("onlytrain", "1");
            }
            json.put("detail", mDetail);
            json.put("detailindex", mDetailIndex);
            json.put("showtime", mCurrentShowTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        eventInfo._event = json;

        return eventInfo;
    }

    @Override
    public void onClickSave() {
        // The choice is remembered for the next new event.
        setRecordTimeSetting(mCurrentShowTime);
        // The setting is written first, so it is already stored when the base save runs.
        super.onClickSave();
    }
}
