/*
 * Records or edits a milk-feeding event: its time, one of two milk types, a volume and a free-text
 * detail. The volume is picked in 10 ml steps (10–300 ml) or, when the precision box is checked,
 * in 1 ml steps (1–100 ml). onViewCreated takes starting values from the existing event's JSON, or
 * for a new event from per-baby settings, and the picker listeners route every change through the
 * modify methods. Those methods keep one "same" flag per field, comparing it with the loaded
 * event. onClickSave stores the last choices and either just closes or hands off to the base save,
 * which uses getEventInformation to build the JSON.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MilkFragment extends EventBaseFragment {
    NumberTimePicker mNumberTimePicker;
    NumberPicker mMilkTypePicker;
    NumberPicker mMilkVolPicker;
    EditText mEditDetail;
    TextView mDoubleTapTip;

    /**
     * Each flag is true while its field still equals the loaded event. For a new event they stay
     * false, because the modify methods only set them when an original exists.
     */
    boolean mSameDateTime;
    boolean mSameTypeIndex;
    boolean mSameVolIndex;
    boolean mSameDetail;

    GregorianCalendar mCurrentDateTime;
    int mCurrentTypeIndex;
    int mCurrentVolIndex;
    String mCurrentDetail;
    /**
     * 0 selects 10 ml steps and 1 selects 1 ml steps, matching the two label arrays built by
     * getMilkVols.
     */
    int mRecordMode = 0;
    EventData mOriginalData;

    /**
     * Values parsed from the event being edited. _oldRecordMode is the mode inferred at load and
     * _recordMode follows the checkbox afterwards.
     */
    private static final class EventData {
        GregorianCalendar _time;
        String _content;
        int _index;
        int _vol;
        String _detail;
        int _oldRecordMode;
        int _recordMode;

        /**
         * Maps millilitres to a picker index in the current mode, e.g. 150 ml in mode 0 gives
         * (150-10)/10 = 14, and 37 ml in mode 1 gives 36.
         */
        public int getVolIndex() {
            if (_recordMode == 0) {
                return (_vol - 10) / 10;
            }
            return _vol - 1;
        }

        /**
         * Clamps to 0..1, the two entries of the milk-type picker.
         */
        private void checkIndex() {
            if (_index < 0) {
                _index = 0;
            }
            if (_index > 1) {
                _index = 1;
            }
        }

        /**
         * Clamps to the range the current mode's picker offers, so getVolIndex stays inside the
         * label array, e.g. 105 ml (mode 1) becomes 100.
         */
        private void checkVol() {
            if (_recordMode == 0) {
                if (_vol < 10) {
                    _vol = 10;
                }
                if (_vol > 300) {
                    _vol = 300;
                }
            } else {
                if (_vol < 1) {
                    _vol = 1;
                }
                if (_vol > 100) {
                    _vol = 100;
                }
            }
        }

        /**
         * Inverse of getVolIndex: index 14 in mode 0 gives 150 ml, and index 36 in mode 1 gives 37
         * ml.
         */
        public static int getVolByIndex(int index, int recordMode) {
            if (recordMode == 0) {
                return index * 10 + 10;
            }
            return index + 1;
        }
    }

    private boolean isAllTheSame() {
        return (mSameDateTime && mSameTypeIndex && mSameVolIndex && mSameDetail);
    }

    /**
     * Compares against mEventInfo._time, the same baseline that was cloned into mCurrentDateTime
     * when an event is loaded.
     */
    private void modifyDateTime(GregorianCalendar currentDateTime) {
        mCurrentDateTime = currentDateTime;
        if (mEventInfo != null) {
            mSameDateTime = NumberTimePicker.isSameCalendar(mCurrentDateTime, mEventInfo._time);
        }
    }

    private void modifyTypeIndex(int index) {
        mCurrentTypeIndex = index;
        if (mOriginalData != null) {
            mSameTypeIndex = (mCurrentTypeIndex == mOriginalData._index);
        }
    }

    /**
     * A volume counts as unchanged only if the index matches and the precision mode is still the
     * one the event was loaded in, since the same index means different millilitres in the two
     * modes.
     */
    private void modifyVolIndex(int index) {
        mCurrentVolIndex = index;
        if (mOriginalData != null) {
            mSameVolIndex = (mCurrentVolIndex == mOriginalData.getVolIndex() &&
                    (mOriginalData._oldRecordMode == mOriginalData._recordMode));
        }
    }

    private void modifyDetail(String detail) {
        mCurrentDetail = detail;
        if (mOriginalData != null) {
            mSameDetail = TextUtility.isTextTheSame(mCurrentDetail, mOriginalData._detail);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_milk,null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // New events start from the choices stored per baby by the last onClickSave, each falling
        // back to 0.
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentTypeIndex = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_TYPEINDEX", 0L);
        mCurrentVolIndex = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_VOLINDEX", 0L);
        mRecordMode = (int) Setting.sInstance.getLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_PRECISION", 0L);

        if (mEventInfo != null) {
            mOriginalData = new EventData();
            mOriginalData._content = Network.parseStringValue(mEventInfo._event, "content", null);
            mOriginalData._index = Network.parseIntValue(mEventInfo._event, "index", 0);
            mOriginalData._vol = Network.parseIntValue(mEventInfo._event, "vol", 10);
            mOriginalData._detail = Network.parseStringValue(mEventInfo._event, "detail", null);
            // a volume that is not a multiple of 10 was recorded in high precision mode
            mRecordMode = mOriginalData._vol % 10 > 0 ? 1 : 0;
            mOriginalData._oldRecordMode = mRecordMode;
            mOriginalData._recordMode = mRecordMode;
            // Clamping happens before the indexes are derived, so the pickers get in-range values.
            mOriginalData.checkIndex();
            mOriginalData.checkVol();

            // A clone, so picker changes never alter the baseline used by modifyDateTime.
            mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
            mCurrentTypeIndex = mOriginalData._index;
            mCurrentVolIndex = mOriginalData.getVolIndex();
            mCurrentDetail = TextUtility.textCopy(mOriginalData._detail);

            // Current values were just copied from the original, so every field starts out
            // unchanged.
            mSameDateTime = true;
            mSameTypeIndex = true;
            mSameVolIndex = true;
            mSameDetail = true;
        } else {
            // A stored index above 29 has no 10 ml label, so it is scaled down, e.g. 45 becomes 4
            // (50 ml).
            if (mRecordMode == 0 && mCurrentVolIndex > 29) {
                mCurrentVolIndex = mCurrentVolIndex / 10;
            }
        }

        enableRightTextButton(true);

        mNumberTimePicker = (NumberTimePicker) view.findViewById(R.id.numberTimePicker);
        mNumberTimePicker.setCalendar(mCurrentDateTime);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar calendar) {
                modifyDateTime(calendar);
            }
        });

        mMilkTypePicker = (NumberPicker) view.findViewById(R.id.milkTypePicker);
        String[] milkTypes = {getString(R.string.event_milk_nature),
                getString(R.string.event_milk_compound)};
        applyNumberPickerEditTextStyle(mMilkTypePicker, milkTypes[mCurrentTypeIndex]);
        // Labels go in before the maximum, so the picker's range never exceeds the array it
        // indexes.
        mMilkTypePicker.setDisplayedValues(milkTypes);
        mMilkTypePicker.setMaxValue(milkTypes.length - 1);
        mMilkTypePicker.setMinValue(0);
        mMilkTypePicker.setValue(mCurrentTypeIndex);
        mMilkTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                modifyTypeIndex(newVal);
            }
        });

        mMilkVolPicker = (NumberPicker) view.findViewById(R.id.milkVolPicker);
        String[] milkVols = getMilkVols(mRecordMode);
        // mCurrentVolIndex must already fit this array; the clamping and scaling above ensure
        // that.
        applyNumberPickerEditTextStyle(mMilkVolPicker, milkVols[mCurrentVolIndex]);
        mMilkVolPicker.setDisplayedValues(milkVols);
        mMilkVolPicker.setMaxValue(milkVols.length - 1);
        mMilkVolPicker.setMinValue(0);
        mMilkVolPicker.setValue(mCurrentVolIndex);
        mMilkVolPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                modifyVolIndex(newVal);
            }
        });

        CheckBox checkBoxRecord = (CheckBox) view.findViewById(R.id.cb_precision);
        // Checked means 1 ml steps (mode 1).
        checkBoxRecord.setChecked(mRecordMode != 0);
        checkBoxRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                if (isChecked) {
                    mRecordMode = 1;
                } else {
                    mRecordMode = 0;
                }
                changeRecordMode();
            }
        });

        view.findViewById(R.id.iv_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZDialogFragment.ZAlertViewFragment.newInstance(R.string.high_precision_record_info_milk).show(
                        getFragmentManager(), "high_precision_record_info_milk");
            }
        });

        mEditDetail = (EditText) view.findViewById(R.id.detail);
        // Only onTextChanged does work. It is registered before setText below, so the initial text
        // also passes through modifyDetail.
        mEditDetail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                modifyDetail(s.toString());
            }
        });
        mEditDetail.setOnClickListener(new TextUtility.DoubleClickListener(mEditDetail,mBabyId));
        TextUtility.applyTextSizeSetting(mEditDetail);
        mEditDetail.setText(mCurrentDetail);
        mDoubleTapTip = (TextView) view.findViewById(R.id.doubleTapTip);

        // Read-only events disable every input and keep the double-tap tip; editable ones hide the
        // tip.
        if (!mEventEditable) {
            enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            mMilkTypePicker.setEnabled(false);
            mMilkVolPicker.setEnabled(false);
            applyEditTextReadOnly(mEditDetail,mBabyId);
            checkBoxRecord.setEnabled(false);
        } else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    /**
     * Label i shows exactly the millilitres getVolByIndex(i, recordMode) returns, with a space and
     * the unit string appended.
     */
    private String[] getMilkVols(int recordMode) {
        String prefix = (String.format(" %s", getString(R.string.event_babyfile_unit_ml)));
        String[] vols;
        if (recordMode == 0) {
            vols = new String[30];
            int minVol = 10;
            for (int i = 0; i < 30; ++i) {
                vols[i] = String.format("%d%s", (minVol + 10 * i), prefix);
            }
        } else {
            vols = new String[100];
            int minVol = 1;
            for (int i = 0; i < 100; ++i) {
                vols[i] = String.format("%d%s", (minVol + i), prefix);
            }
        }
        return vols;
    }

    // converts the selected index between the 10 ml steps and the 1 ml steps
    private void changeRecordMode() {
        // Keeping _recordMode in sync lets modifyVolIndex notice that the mode has moved away from
        // the loaded one.
        if (mOriginalData != null) {
            mOriginalData._recordMode = mRecordMode;
        }
        String[] vols = getMilkVols(mRecordMode);
        // Shrinking the range before installing the 30 labels keeps the range inside the array.
        // Index 36 (37 ml) divided by 10 becomes 3 (40 ml).
        if (mRecordMode == 0) {
            mMilkVolPicker.setMaxValue(vols.length - 1);
            mMilkVolPicker.setMinValue(0);
            mMilkVolPicker.setDisplayedValues(vols);
            mCurrentVolIndex /= 10;
        } else {
            // The 100 labels go in before the range grows. Index 3 (40 ml) becomes 3*10+9 = 39 (40
            // ml), and index 9 or higher (100 ml or more) pins to 99, which is 100 ml.
            mMilkVolPicker.setDisplayedValues(vols);
            mMilkVolPicker.setMaxValue(vols.length - 1);
            mMilkVolPicker.setMinValue(0);
            if (mCurrentVolIndex >= 9) {
                mCurrentVolIndex = vols.length - 1;
            } else {
                mCurrentVolIndex = mCurrentVolIndex * 10 + 9;
            }
        }
        if (mCurrentVolIndex > vols.length - 1) {
            mCurrentVolIndex = vols.length - 1;
        }
        applyNumberPickerEditTextStyle(mMilkVolPicker, vols[mCurrentVolIndex]);
        mMilkVolPicker.setValue(mCurrentVolIndex);
        // Refreshes mSameVolIndex for the new index and mode.
        modifyVolIndex(mCurrentVolIndex);
    }


    /**
     * The lifecycle overrides below only defer to the base class.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onClickSave() {
        // Stored even when nothing changed, so the next new event opens with these choices (read
        // back in onViewCreated).
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_TYPEINDEX", mCurrentTypeIndex);
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_VOLINDEX", mCurrentVolIndex);
        Setting.sInstance.setLongSettingByBabyKey(mBabyId, "BABY_MILK_RECORDTIME_PRECISION", mRecordMode);
        // An untouched edit just closes. New events always go to the base save because their flags
        // never become true.
        if (isAllTheSame()) {
            popSelfFragment();
        } else {
            super.onClickSave();
        }
    }

    @Override
    public EventInformation getEventInformation() {
        // The base class supplies the object, and its _time is then set from the picked date and
        // time.
        EventInformation eventInfo = super.getEventInformation();

        NumberTimePicker.setCalendarWithDate(eventInfo._time, mCurrentDateTime);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", mEventType.getEvent());
            // Both the displayed label and its index are stored; reloading uses only the index to
            // place the picker.
            jsonObject.put("content", mMilkTypePicker.getDisplayedValues()[mCurrentTypeIndex]);
            jsonObject.put("index", mCurrentTypeIndex);
            // Stored in millilitres, e.g. index 14 in mode 0 gives 150. On reload the mode is
            // inferred from vol % 10, so 40 ml saved in 1 ml mode reopens in 10 ml mode.
            jsonObject.put("vol", EventData.getVolByIndex(mCurrentVolIndex, mRecordMode));
            // Empty text omits the key, and loading then falls back to null for detail.
            if (!mCurrentDetail.isEmpty()) {
                jsonObject.put("detail", mCurrentDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        eventInfo._event = jsonObject;

        return eventInfo;
    }
}
