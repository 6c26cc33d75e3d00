/*
 * Lets the user record an appetite event as a date and time, a three-way choice and free-text
 * detail. Widget listeners write into the mCurrent fields, and resetUI fills those fields from the
 * existing event or from defaults. getEventInformation then serialises them into the event's JSON.
 * The date picker dialog reports back through onValueChange. When the event can't be edited, the
 * controls are disabled and the detail field is shown read-only.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeDialog;
import com.velvivex.itofoolibrary.event.ChoiceDateTimeView;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppetiteFragment extends EventBaseFragment implements NumberTimePicker.OnValueChangeListener {

    ChoiceDateTimeView mChoiceDateTimeView;
    RadioGroup mSegmentControl;
    EditText mEditText;
    TextView mDoubleTapTip;
    /**
     * Values parsed from a stored event in resetUI; null until an event is loaded.
     */
    EventData mOriginalData;
    GregorianCalendar mCurrentDateTime;
    /**
     * 0 for none, 1 for much, 2 for little, as mapped by the radio listener.
     */
    int mCurrentState;
    String mCurrentDetail;

    /**
     * When isSameCalendar reports a difference, the new calendar is also stored as mEventDate;
     * otherwise only mCurrentDateTime is replaced.
     */
    private void modifyDateTime(GregorianCalendar calendar) {
        if (!ChoiceDateTimeView.isSameCalendar(mCurrentDateTime, calendar)) {
            mCurrentDateTime = calendar;
            mEventDate = mCurrentDateTime;
        } else {
            mCurrentDateTime = calendar;
        }
    }

    private void modifyState(int state) {
        mCurrentState = state;
    }

    private void modifyDetail(String detail) {
        mCurrentDetail = detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no layout params from the container are applied to the root
        // view.
        final View v = inflater.inflate(R.layout.event_appetite, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        enableRightTextButton(true);
        mChoiceDateTimeView = (ChoiceDateTimeView) view.findViewById(R.id.choiceDateTimeView);
        mChoiceDateTimeView.getImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDateTimeDialog newFragment = ChoiceDateTimeDialog.newInstance(mChoiceDateTimeView.getCalendar());
                // The fragment itself receives the picked value in onValueChange.
                newFragment.setOnDateTimeChangeListener(AppetiteFragment.this);
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        mSegmentControl = (RadioGroup) view.findViewById(R.id.segmentcontrol);
        mSegmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
                int iTemp = 0; // none
                // Any other id, including -1 when the group is cleared, leaves the state at 0.
                switch (checkID) {
                    case R.id.state_much:
                        iTemp = 1;
                        break;
                    case R.id.state_little:
                        iTemp = 2;
                        break;
                }
                modifyState(iTemp);
            }
        });

        mEditText = (EditText) view.findViewById(R.id.detail);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Fires for every change, including setText in resetUI, so mCurrentDetail always
                // mirrors the field.
                modifyDetail(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        mEditText.setOnClickListener(new TextUtility.DoubleClickListener(mEditText, mBabyId));
        TextUtility.applyTextSizeSetting(mEditText);
        mDoubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);

        // Runs after the listeners are attached, so the text set here also passes through the
        // watcher.
        resetUI();
        // read-only mode when the event can't be edited.
        if (!mEventEditable) {
            enableRightTextButton(false);
            mChoiceDateTimeView.getImageButton().setEnabled(false);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mChoiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
            mSegmentControl.setEnabled(false);
            applyEditTextReadOnly(mEditText, mBabyId);
        }
        else
        {
            // The double-tap tip is shown only in read-only mode.
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onValueChange(NumberTimePicker view, GregorianCalendar calendar) {
        mChoiceDateTimeView.setCalendar(calendar);
        // Reads the calendar back from the view instead of using the argument, so the fragment
        // keeps what the view holds.
        modifyDateTime(mChoiceDateTimeView.getCalendar());
    }

    private void resetUI() {
        // Defaults for a new event: the event date, state 0 and empty detail.
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentState = 0; // none
        mCurrentDetail = "";

        // A stored event overrides the defaults; a missing index gives 0 and missing detail an
        // empty string.
        if (mEventInfo != null) {
			mOriginalData = new EventData();
			mOriginalData.appetite = Network.parseStringValue(mEventInfo._event, "appetite", null);
			mOriginalData.state = Network.parseIntValue(mEventInfo._event, "index", 0);
			mOriginalData.detail = Network.parseStringValue(mEventInfo._event, "detail", "");

			// Cloned so that later edits don't change the stored event's own calendar.
			mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
			mCurrentState = mOriginalData.state;
			mCurrentDetail = new String(mOriginalData.detail);
        }

        mChoiceDateTimeView.setCalendar(mCurrentDateTime);
        segmentSelectItem(mSegmentControl, mCurrentState);

        mEditText.setText(mCurrentDetail);
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();

        // Applies mCurrentDateTime to the base information's time before the JSON is built.
        ChoiceDateTimeView.setCalendarWithDate(eventInfo._time, mCurrentDateTime);

        JSONObject innerJson = new JSONObject();
        try {
            innerJson.put("type", mEventType.getEvent());
            // Both the selected segment's text and the numeric index are written.
            innerJson.put("appetite", getSegmentSelectedItemText(mSegmentControl));
            innerJson.put("index", mCurrentState);
            // Empty detail is left out; on reload resetUI then falls back to an empty string.
            if (!mCurrentDetail.isEmpty())
                innerJson.put("detail", mCurrentDetail);
        } catch (JSONException e) {
            // On failure, the keys put so far stay and the partial object is still attached below.
            e.printStackTrace();
        }
        eventInfo._event = innerJson;

        return eventInfo;
    }

    /**
     * Snapshot of the stored event's fields, filled only by resetUI.
     */
    private static class EventData {
        String      appetite;
        int         state;
        String      detail;
    }
}
