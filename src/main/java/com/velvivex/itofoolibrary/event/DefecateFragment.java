/*
 * Edits an event made of a time, a state and a colour chosen from two radio groups, and a
 * free-text detail. resetUI loads defaults, or the values of an existing event, into the
 * current-value fields and the widgets. While it runs, mReseting is set, so the widget listeners
 * do not write back. After that, each listener copies its widget's value into the matching current
 * field. getEventInformation builds the saved event from the base class's data plus a JSON object
 * of those values. When the event is not editable, the controls are disabled after loading.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DefecateFragment extends EventBaseFragment {

    NumberTimePicker mNumberTimePicker;
    RadioGroup mSegmentState;
    RadioGroup mSegmentColor;
    EditText mEditText;

    GregorianCalendar mCurrentDateTime;
    /**
     * Holds the state and colour as child indexes 0 to 3 of their radio groups, the same indexes
     * stored as "stateindex" and "colorindex".
     */
    int mCurrentState;
    int mCurrentColor;
    String mCurrentDetail;

    /**
     * A snapshot of the loaded event's fields; only the indexes and the detail are pushed into the
     * UI.
     */
    private static class EventData {
        String state;
        String color;
        int stateIndex;
        int colorIndex;
        String detail;
    }

    EventData mOriginalData;
    /**
     * True only while resetUI runs; the four modify methods return early while it is set.
     */
    boolean mReseting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_defecate, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        enableRightTextButton(true);

        mNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.numberTimePicker);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar time) {
                modifyDateTime(time);
            }
        });
        mSegmentState = (RadioGroup) view.findViewById(R.id.states);
        mSegmentState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button id to the child index that resetUI selects with
                // getChildAt. Any other id, including -1 for a cleared group, falls back to 0.
                int value;
                if (checkedId == R.id.state_normal) {
                    value = 0;
                } else if (checkedId == R.id.state_hard) {
                    value = 1;
                } else if (checkedId == R.id.state_runny) {
                    value = 2;
                } else if (checkedId == R.id.state_else) {
                    value = 3;
                } else {
                    value = 0;
                }
                modifyState(value);
            }
        });
        mSegmentColor = (RadioGroup) view.findViewById(R.id.color);
        mSegmentColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int value;
                if (checkedId == R.id.color_normal) {
                    value = 0;
                } else if (checkedId == R.id.color_green) {
                    value = 1;
                } else if (checkedId == R.id.color_black) {
                    value = 2;
                } else if (checkedId == R.id.color_else) {
                    value = 3;
                } else {
                    value = 0;
                }
                modifyColor(value);
            }
        });
        mEditText = (EditText) view.findViewById(R.id.detail);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                modifyDetail(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        TextUtility.applyTextSizeSetting(mEditText);

        // resetUI must run after all listeners are attached; its programmatic changes fire them,
        // and mReseting keeps those calls from writing.
        resetUI();

        // Read-only mode is applied after loading, so the disabled widgets still show the stored
        // values.
        if (!mEventEditable) {
            enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            mSegmentState.setEnabled(false);
            mSegmentColor.setEnabled(false);
            applyEditTextReadOnly(mEditText, mBabyId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void modifyDateTime(GregorianCalendar dateTime) {
        if (mReseting) {
            return;
        }
        mCurrentDateTime = dateTime;
    }

    private void modifyState(int value) {
        if (mReseting) {
            return;
        }
        mCurrentState = value;
    }

    private void modifyColor(int value) {
        if (mReseting) {
            return;
        }
        mCurrentColor = value;
    }

    private void modifyDetail(String detail) {
        if (mReseting) {
            return;
        }
        mCurrentDetail = detail;
    }

    private void resetUI() {
        mReseting = true;
        // Defaults for a new event: the time comes from mEventDate, the state is 0 and the detail
        // is empty.
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentState = 0;
        mCurrentDetail = "";

        if (mEventInfo != null) {
            mOriginalData = new EventData();
            mOriginalData.state = Network.parseStringValue(mEventInfo._event, "state", null);
            mOriginalData.color = Network.parseStringValue(mEventInfo._event, "color", null);
            // Missing indexes default to 0 and a missing detail to "", so the UI always has a
            // value to show.
            mOriginalData.stateIndex = Network.parseIntValue(mEventInfo._event, "stateindex", 0);
            mOriginalData.colorIndex = Network.parseIntValue(mEventInfo._event, "colorindex", 0);
            mOriginalData.detail = Network.parseStringValue(mEventInfo._event, "detail", "");

            // The time is cloned, so picker edits to mCurrentDateTime never change
            // mEventInfo._time.
            mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
            mCurrentState = mOriginalData.stateIndex;
            mCurrentColor = mOriginalData.colorIndex;
            mCurrentDetail = new String(mOriginalData.detail);
        }
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        // The child is picked by position. A stored index outside the group makes getChildAt
        // return null, and the group's check is then left unchanged.
        RadioButton button = (RadioButton) mSegmentState.getChildAt(mCurrentState);
        if (button != null) {
            button.setChecked(true);
        }
        button = (RadioButton) mSegmentColor.getChildAt(mCurrentColor);
        if (button != null) {
            button.setChecked(true);
        }
        mEditText.setText(mCurrentDetail);

        mReseting = false;
    }

    @Override
    public EventInformation getEventInformation() {
        EventInformation eventInfo = super.getEventInformation();
        // The date and the time of day taken from mCurrentDateTime are written into the event's time.
        NumberTimePicker.setCalendarWithDate(eventInfo._time, mCurrentDateTime);

        // Stores both the visible text of each checked button and its index, so state "hard" with
        // colour "black" gives stateindex 1 and colorindex 2. The detail key is omitted when the
        // text is empty.
        JSONObject json = new JSONObject();
        try {
            json.put("type", mEventType.getEvent());
            json.put("state", getSegmentSelectedItemText(mSegmentState));
            json.put("stateindex", mCurrentState);
            json.put("color", getSegmentSelectedItemText(mSegmentColor));
            json.put("colorindex", mCurrentColor);
            if (!mCurrentDetail.isEmpty()) {
                json.put("detail", mCurrentDetail);
            }
        } catch (JSONException e) {
            // A JSONException is only logged; the partly filled object is still attached to the
            // event.
            e.printStackTrace();
        }
        eventInfo._event = json;

        return eventInfo;
    }
}
