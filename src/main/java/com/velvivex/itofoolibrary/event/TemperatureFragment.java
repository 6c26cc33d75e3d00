/*
 * Edits a temperature record through a time picker, two number pickers for whole degrees and
 * tenths, a switch for recording the body part and a radio group of five parts. resetUI builds a
 * TempUIData, which reads the saved event, binds the widgets, pushes its values into them and
 * disables them when the event isn't editable; listener callbacks then update its fields. writeTo
 * turns those fields back into the event JSON and stores the switch position as a setting, which
 * seeds the switch for the next new record. Temperatures are held as an integral index counted
 * from 34 plus a tenths index.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.velvivex.itofoo.event.EventVersion;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureFragment extends EventModelTemplate {
    /**
     * Used for a new record and as the fallback when a saved event has no temperature; 36.5 maps
     * to integral index 2 and fraction index 5.
     */
    public static final float TEMP_DEFAULT_VALUE = 36.5f;
    private static final float TEMP_LIMITED_VALUE = 42.9f;
    public static final float TEMP_MAX_VALUE = 43;
    public static final float TEMP_MIN_VALUE = 34;
    /**
     * (int)(43 - 34) = 9 whole-degree entries, indices 0..8 shown as 34..42; values at or above 43
     * fold into the last entry.
     */
    public static final int TEMP_INTEGRAL_COUNT = (int)(TEMP_MAX_VALUE - TEMP_MIN_VALUE);
    public static final int TEMP_FRACTION_COUNT = 10;

    /**
     * Maps each body-part radio button to the index stored as "bodypartindex"; indices run 1 to 5,
     * and 1 (head) is the default for a new record.
     */
    static final SegmentControl.ID_Index[] STATE_INDEX = {
            new SegmentControl.ID_Index(R.id.part_head, 1),
            new SegmentControl.ID_Index(R.id.part_ear, 2),
            new SegmentControl.ID_Index(R.id.part_mouth, 3),
            new SegmentControl.ID_Index(R.id.part_armpit, 4),
            new SegmentControl.ID_Index(R.id.part_anus, 5)
    };

    //==========================================================================================
    // data variables.
    //==========================================================================================
    TempEventData mOriginalData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's params are not resolved against a
        // container.
        View root = inflater.inflate(R.layout.event_temperature, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.enableRightTextButton(true);       // for save.
        resetUI();
    }

    @Override
    protected void resetUI() {
        // A fresh TempUIData on each reset, so every field starts from its default before parse.
        mCurrentData = new TempUIData();
        // Order matters: parse fills the fields before initWidget sizes the pickers from them, and
        // flush needs the widgets bound. flush's setChecked and check calls can fire the listeners
        // installed in initWidget, and the modify methods drop such changes while mReseting is
        // set.
        mCurrentData.lock();
        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    //==========================================================================================
    // settings for pre time.
    //==========================================================================================
    public static boolean getRecordPartSetting() {
        // Stored under group "ALL_TEMP_PART" and reads as false when nothing is stored yet.
        return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_TEMP_PART", "TEMP_RECORDPART", false);
    }

    public static void setRecordPartSetting(boolean b) {
        Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_TEMP_PART", "TEMP_RECORDPART", b);
    }

    //==========================================================================================
    // operation for combination temperature data.
    //==========================================================================================
    public static double combinationIntegralAndFraction(int integerPart, int fractionPart) {
        // The index plus 34 gives whole degrees; e.g. (2, 5) -> 36 -> (360 + 5) / 10 = 36.5.
        double integer = TemperatureFragment.TEMP_MIN_VALUE + integerPart;
        return (integer * 10 + fractionPart) / 10;
    }

    public static int getFractionPartIndex(double temperature) {
        // Tenths digit, e.g. 36.5 -> (int) 365.0 - 36 * 10 = 5.
        return (int) (temperature * 10) - ((int) temperature * 10);
    }

    public static int getIntegralPartIndex(double temperature) {
        // Clamps to [34, 42.9] first so the index stays within the picker's 0..8; e.g. 43.5 ->
        // 42.9 -> 8, and 33 -> 34 -> 0.
        temperature = temperature >= TemperatureFragment.TEMP_MAX_VALUE ? TemperatureFragment.TEMP_MAX_VALUE - 0.1f : temperature;
        temperature = temperature < TemperatureFragment.TEMP_MIN_VALUE ? TemperatureFragment.TEMP_MIN_VALUE : temperature;
        return (int) (temperature - TemperatureFragment.TEMP_MIN_VALUE);
    }

    //==========================================================================================
    // widget and ui data.
    //==========================================================================================
    public class TempUIData extends EventModelBaseTemplate.UIData {
        //==========================================================================================
        // ui.
        //==========================================================================================
        NumberTimePicker mNumberTimePicker;
        NumberPicker mIntegerPicker;
        NumberPicker mFractionPicker;
        Switch mSwitch;
        RadioGroup mSegmentParts;

        //==========================================================================================
        // data.
        //==========================================================================================
        GregorianCalendar dateTime = EventBaseFragment.generateCalendarByEventDate(mEventDate);
        /**
         * Defaults for a new record are indices 2 and 5, i.e. 36.5; parse replaces them for an
         * existing event.
         */
        int tempIndex = getIntegralPartIndex(TEMP_DEFAULT_VALUE);
        int fractionIndex = getFractionPartIndex(TEMP_DEFAULT_VALUE);
        /**
         * A new record starts with the switch position saved by the last writeTo.
         */
        boolean isRecordPart = getRecordPartSetting();
        /**
         * Head, per STATE_INDEX.
         */
        int bodyPartIndx = 1;

        TempUIData() {
            super();
        }

        @Override
        public void parse(EventInformation info) {
            // With no saved event the defaults above are kept and mOriginalData is not set.
            if(info == null)
                return;

            mOriginalData = new TempEventData(info);

            // Cloned so this field does not share its calendar object with info._time.
            dateTime = (GregorianCalendar) info._time.clone();
            // Both indices come from the same parsed temperature; e.g. 37.5 -> 3 and 5.
            tempIndex = getIntegralPartIndex(mOriginalData.temp);
            fractionIndex = getFractionPartIndex(mOriginalData.temp);
            isRecordPart = Network.parseBooleanExValue(info._event, "record", false);
            bodyPartIndx = Network.parseIntValue(info._event, "bodypartindex", 1);
        }

        double getTemperature() {
            return combinationIntegralAndFraction(tempIndex, fractionIndex);
        }

        @Override
        public void initWidget(View view) {
            mNumberTimePicker = (NumberTimePicker)view.findViewById(R.id.numberTimePicker);
            mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberTimePicker picker, GregorianCalendar dateTime) {
                    modifyDateTime(dateTime);
                }
            });

            mIntegerPicker = (NumberPicker) view.findViewById(R.id.integerPicker);
            // Labels 34..42, one per integral index, so index 2 displays "36".
            String[] displayedValues = new String[TEMP_INTEGRAL_COUNT];
            for (int index = 0; index < TEMP_INTEGRAL_COUNT; index++) {
                displayedValues[index] = String.valueOf(index + (int) TEMP_MIN_VALUE);
            }
            applyNumberPickerEditTextStyle(mIntegerPicker, displayedValues[tempIndex]);
            mIntegerPicker.setDisplayedValues(displayedValues);
            // NumberPicker needs at least max - min + 1 labels, so the 9 labels cover 0..8.
            mIntegerPicker.setMaxValue(TEMP_INTEGRAL_COUNT - 1);
            mIntegerPicker.setMinValue(0);
            mIntegerPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    modifyInteger(newVal);
                }
            });

            mFractionPicker = (NumberPicker) view.findViewById(R.id.fractionPicker);
            String[] displayedValues2 = new String[TEMP_FRACTION_COUNT];
            for (int index = 0; index < TEMP_FRACTION_COUNT; index++) {
                // Labels ".0℃" to ".9℃"; the picker value is the tenths digit itself.
                displayedValues2[index] = String.format(".%d℃", index);
            }
            applyNumberPickerEditTextStyle(mFractionPicker, displayedValues2[fractionIndex]);
            mFractionPicker.setDisplayedValues(displayedValues2);
            mFractionPicker.setMaxValue(9);
            mFractionPicker.setMinValue(0);
            mFractionPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    modifyFraction(newVal);
                }
            });

            mSwitch = (Switch)view.findViewById(R.id.switchCheck);
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Not guarded by mReseting, so a setChecked from flush can also run this and
                    // show or hide the parts group.
                    if (isChecked) {
                        isRecordPart = true;
                    } else {
                        isRecordPart = false;
                    }
                    isShowmSegmentParts();
                }
            });

            mSegmentParts = (RadioGroup)view.findViewById(R.id.parts);
            mSegmentParts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Ids not found in STATE_INDEX give -1 and are ignored.
                    int index = SegmentControl.ID2Index(STATE_INDEX, checkedId);
                    if (index != -1) {
                        modifyPart(index);
                    }
                }
            });
        }

        @Override
        public void updateRelationShip() {
            // Read-only events disable save and every input; editable ones leave the widgets as
            // initWidget set them.
            if(mEventEditable) {
                enableRightTextButton(true);           // for save.
            }
            else {
                enableRightTextButton(false);           // for save.
                mNumberTimePicker.setEnabled(false);
                mIntegerPicker.setEnabled(false);
                mFractionPicker.setEnabled(false);
                mSwitch.setEnabled(false);
                mSegmentParts.setEnabled(false);
            }
        }

        @Override
        public void flush() {
            // Pushes the fields into the widgets, which initWidget must already have bound.
            mNumberTimePicker.setCalendar(dateTime);
            mIntegerPicker.setValue(tempIndex);
            mFractionPicker.setValue(fractionIndex);
            mSwitch.setChecked(isRecordPart);
            // The parts group's visibility is set straight from the field, since the switch
            // listener fires only when setChecked changes the state.
            isShowmSegmentParts();
            // bodyPartIndx 1..5 selects the matching radio button.
            int checkId = SegmentControl.Index2ID(STATE_INDEX, bodyPartIndx);
            mSegmentParts.check(checkId);
        }

        @Override
        public void writeTo(EventInformation eventInfo) {
            // Copies the picked time into the event's existing time object.
            NumberTimePicker.setCalendarWithDate(eventInfo._time, dateTime);

            JSONObject event = new JSONObject();
            try {
                event.put("type", mEventType.getEvent());
                event.put("event_version", EventVersion.EV_TEMPERATURE);
                // Recombined from the two indices, e.g. 2 and 5 -> 36.5.
                event.put("temp", getTemperature());
                event.put("record", isRecordPart ? 1 : 0);
                // Body-part fields are written only when recording is on; "bodypart" is the
                // checked button's label text.
                if (isRecordPart) {
                    event.put("bodypartindex", bodyPartIndx);
                    event.put("bodypart", ((RadioButton) mSegmentParts.findViewById(mSegmentParts.getCheckedRadioButtonId())).getText().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventInfo._event = event;

            //==========================================================================================
            // 保存本次的 settings
            //==========================================================================================
            setRecordPartSetting(isRecordPart);
        }

        //==========================================================================================
        // UI listener.
        //==========================================================================================
        void modifyDateTime(GregorianCalendar dateTime) {
            // Callbacks during a reset are ignored so they can't overwrite values just parsed; the
            // other modify methods follow the same rule.
            if(mReseting)
                return;

            this.dateTime = dateTime;
        }

        void modifyInteger(int tempIndex) {
            if(mReseting)
                return;

            this.tempIndex = tempIndex;
        }

        void modifyFraction(int fractionIndex) {
            if(mReseting)
                return;

            this.fractionIndex = fractionIndex;
        }

        void modifyPart(int bodyPartIndx) {
            if(mReseting)
                return;

            this.bodyPartIndx = bodyPartIndx;
        }

        //==========================================================================================
        // helper
        //==========================================================================================
        void isShowmSegmentParts() {
            // GONE rather than INVISIBLE, so the hidden group takes no layout space.
            if(isRecordPart) {
                mSegmentParts.setVisibility(View.VISIBLE);
            } else {
                mSegmentParts.setVisibility(View.GONE);
            }
        }
    };

    //==========================================================================================
    // temperature event data.
    //==========================================================================================
    public static class TempEventData {
        /**
         * Stays 36.5 unless parse finds another value.
         */
        double temp = TEMP_DEFAULT_VALUE;

        TempEventData() {}

        TempEventData(EventInformation info) {
            this();
            parse(info);
        }

        protected void parse(EventInformation info) {
            // Reads "temp" from the event JSON with TEMP_DEFAULT_VALUE as the fallback; info must
            // be non-null, which TempUIData.parse checks before building this.
            this.temp = Network.parseDoubleValue(info._event, "temp", TEMP_DEFAULT_VALUE);
        }
    };
}
