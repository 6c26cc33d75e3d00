/*
 * Drives the drink-water event editor, which holds a date-time picker, a drink-type picker, a
 * volume picker and a unit segment. resetUI fills the current values either from the stored event
 * JSON in mEventInfo or from defaults, and then loads every widget. The widget listeners pass each
 * change to a modify* method, which stores the new value and, when an existing event is being
 * edited, updates a matching "same as original" flag. onClickSave closes the screen without saving
 * when all four flags are true. getEventInformation writes the current values into a new JSON
 * event. The options helper is registered in onViewCreated and unregistered in onDestroyView, and
 * each option change rebuilds the UI through resetUI.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NumberTimePicker;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DrinkWaterFragment extends EventBaseFragment {
    /**
     * The four widgets are looked up in onViewCreated, and resetUI configures all of them, so none
     * of them may be null when it runs.
     */
    NumberTimePicker mNumberTimePicker;
    NumberPicker mTypePicker;
    NumberPicker mVolPicker;
    SegmentControl mSegmentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned root is what onViewCreated later receives.
        View v = inflater.inflate(R.layout.event_drinkwater, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNumberTimePicker = view.findViewById(R.id.numberTimePicker);
        mTypePicker = view.findViewById(R.id.typePicker);
        mVolPicker = view.findViewById(R.id.volPicker);
        mSegmentUnit = view.findViewById(R.id.unit);

        // Runs after the four lookups it depends on, and before any listener is attached, so this
        // first fill cannot trigger modify* calls.
        resetUI();

        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar now) {
                modifyDateTime(now);
            }
        });

        mTypePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                modifyContent(newVal);
                // The last picker entry is always the "other" label that resetUI appends, so
                // choosing it opens the free-text dialog after modifyContent has briefly stored
                // that label.
                if (newVal == mDisplayTypeArray.size() - 1) {
                    chooseOther();
                }
            }
        });

        mVolPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                modifyVolIndex(newVal);
            }
        });

        mSegmentUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each unit switch resets the volume index to that unit's default, because the ml
                // table has 30 entries and the fraction table 16. An ml index such as 20 would
                // overrun the cup list. Example: 80 ml (index 7) switched to cup becomes index 3,
                // "1".
                switch (checkedId) {
                    case R.id.unit_cup:
                        modifyUnitType(UNIT_CUP);
                        modifyVolIndex(VOL_FS_DEFAULT_INDEX);
                        break;
                    case R.id.unit_ml:
                        modifyUnitType(UNIT_ML);
                        modifyVolIndex(VOL_ML_DEFAULT_INDEX);
                        break;
                    case R.id.unit_pot:
                        modifyUnitType(UNIT_POT);
                        modifyVolIndex(VOL_FS_DEFAULT_INDEX);
                        break;
                }
                updateRelationship_VolPicker();
            }
        });

        // The helper's onOptionChanged callback calls resetUI, which rebuilds the type list
        // whenever the options change.
        mDrinkWaterOptions.registerOptionEvent();
        mDrinkWaterOptions.checkOptions();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration from onViewCreated before the base class tears the view down.
        mDrinkWaterOptions.dismissQueryProgress();
        mDrinkWaterOptions.unregisterOptionEvent();
        super.onDestroyView();
    }

    /**
     * Matches case-insensitively, and any other value, null included, falls back to the ml button.
     */
    private static int unitIdByType(String type) {
        if (UNIT_POT.equalsIgnoreCase(type)) {
            return R.id.unit_pot;
        } else if (UNIT_CUP.equalsIgnoreCase(type)) {
            return R.id.unit_cup;
        }
        return R.id.unit_ml;
    }

    /**
     * Mirrors the type picker's displayed values, and its last element is the "other" label.
     */
    ArrayList<String> mDisplayTypeArray = new ArrayList<>();
    DrinkWaterOptions mDrinkWaterOptions = new DrinkWaterOptions();
    private class DrinkWaterOptions extends EventBaseFragment.EventHasOptions {
        @Override
        public void onOptionChanged(ArrayList<CoreDataOption> o) {
            resetUI();
        }
    }

    /**
     * Set only when mEventInfo is non-null; the modify* methods compare against it to keep the
     * mSame* flags current.
     */
    EventData mOriginalData;
    GregorianCalendar mCurrentDateTime;
    String mCurrentContent;
    int mCurrentVolIndex;
    String mCurrentUnitType;

    /**
     * These flags default to false and are set to true only at the end of resetUI for an existing
     * event, so a new event always goes through the base save.
     */
    boolean mSameDateTime;
    boolean mSameContent;
    boolean mSameVolIndex;
    boolean mSameUnitType;

    /**
     * Snapshot of the stored event. _vol is the plain ml volume, while _quantity and _quantitystr
     * hold the value and label in the event's own unit.
     */
    static final class EventData {
        GregorianCalendar _time;
        String _content;
        int _vol;
        String _unit;
        double _quantity;
        String _quantitystr;

        /**
         * Cup and pot share the quarter-step table, and every other unit uses the ml table.
         */
        private double[] getUnitValueArray() {
            if (UNIT_POT.equalsIgnoreCase(_unit)
                    || UNIT_CUP.equalsIgnoreCase(_unit)) {
                return VOL_FS_V;
            } else {
                return VOL_ML_V;
            }
        }
        private String[] getUnitStringArray() {
            if (UNIT_POT.equalsIgnoreCase(_unit)
                    || UNIT_CUP.equalsIgnoreCase(_unit)) {
                return VOL_FS_S;
            } else {
                return VOL_ML_S;
            }
        }
        /**
         * Works only because each table starts at its own step size. Example: 80 ml gives 80/10-1
         * = 7, and 1 cup gives 1/0.25-1 = 3. A value off the step, such as 85 ml, is truncated to
         * 7.
         */
        private int getQuantityIndex() {
            double[] varray = getUnitValueArray();
            return (int)(_quantity / varray[0] - 1);
        }

        /**
         * Clamps the value and its label to the table's range, so 5 ml becomes 10/"10" and 400 ml
         * becomes 300/"300". In-range values are left as they are.
         */
        private void checkQuantity() {
            double vs[] = getUnitValueArray();
            String ss[] = getUnitStringArray();
            if (_quantity < vs[0]) {
                _quantity = vs[0];
                _quantitystr = ss[0];
            }
            if (_quantity > vs[vs.length-1]) {
                _quantity = vs[vs.length-1];
                _quantitystr = ss[vs.length-1];
            }
        }
    }

    /**
     * Initialize or reset the UI to the beginning
     *
     * If mEventInfo is set, the UI will get data from it
     */
    private void resetUI() {
        // Defaults for a new event: the time from mEventDate, no content, 80 ml (index 7).
        mCurrentDateTime = generateCalendarByEventDate(mEventDate);
        mCurrentContent = null;
        mCurrentVolIndex = VOL_ML_DEFAULT_INDEX;
        mCurrentUnitType = UNIT_ML;

        if (mEventInfo != null) {
            mOriginalData = new EventData();
            mOriginalData._content = Network.parseStringValue(mEventInfo._event, "content", null);
            mOriginalData._vol = Network.parseIntValue(mEventInfo._event, "vol", (int)VOL_ML_V[VOL_ML_DEFAULT_INDEX]);
            mOriginalData._unit = Network.parseStringValue(mEventInfo._event, "unit", UNIT_ML);
            mOriginalData._quantity = Network.parseDoubleValue(mEventInfo._event, "quantity", VOL_FS_V[VOL_FS_DEFAULT_INDEX]);
            mOriginalData._quantitystr = Network.parseStringValue(mEventInfo._event, "quantitystr", VOL_FS_S[VOL_FS_DEFAULT_INDEX]);
            // If any of the three unit fields is missing, the record is read as ml using vol.
            // Example: {"vol":150} gives ml, 150, "150" and index 14.
            if (!mEventInfo._event.has("unit") || !mEventInfo._event.has("quantity") || !mEventInfo._event.has("quantitystr")) {
                mOriginalData._unit = UNIT_ML;
                mOriginalData._quantity = mOriginalData._vol;
                mOriginalData._quantitystr = String.valueOf(mOriginalData._vol);
            }
            mOriginalData.checkQuantity();

            // Cloned so that mCurrentDateTime is a separate object from mEventInfo._time, which
            // modifyDateTime compares against.
            mCurrentDateTime = (GregorianCalendar) mEventInfo._time.clone();
            if (mOriginalData._content != null)
                mCurrentContent = new String(mOriginalData._content);
            mCurrentVolIndex = mOriginalData.getQuantityIndex();
            mCurrentUnitType = mOriginalData._unit;
        }

        mNumberTimePicker.setCalendar(mCurrentDateTime);

        // Builds the list in this order: the water label first, then option names not already
        // present, then the stored content if it is a custom one.
        mDisplayTypeArray.clear();
        String drinkwaterKey = getString(R.string.event_drinkdef_water);
        if (!mDisplayTypeArray.contains(drinkwaterKey))
            mDisplayTypeArray.add(drinkwaterKey);
        ArrayList<CoreDataOption> options = Options.getInstance().getEventTypeOptions(mEventType);
        if (options != null && !options.isEmpty()) {
            for (CoreDataOption opt : options) {
                if (!mDisplayTypeArray.contains(opt.getName())) {
                    mDisplayTypeArray.add(opt.getName());
                }
            }
        }
        if (mCurrentContent != null && !mDisplayTypeArray.contains(mCurrentContent))
            mDisplayTypeArray.add(mCurrentContent);
        // For a stored event, showIndex is the position of its content. For a new event it is 0,
        // and the content becomes the water label.
        int showIndex = 0;
        if (mCurrentContent != null) {
            showIndex = mDisplayTypeArray.indexOf(mCurrentContent);
        } else {
            mCurrentContent = mDisplayTypeArray.get(showIndex);
        }
        // Removes the "other" label wherever it appeared, for example as an option name, and
        // re-adds it so it is always last, which the type listener and chooseOther rely on.
        String moreChooseKey = getString(R.string.event_drinkdef_other);
        if (mDisplayTypeArray.contains(moreChooseKey)) {
            mDisplayTypeArray.remove(moreChooseKey);
        }
        mDisplayTypeArray.add(moreChooseKey);
        String[] displayTypeArrayAll = new String[mDisplayTypeArray.size()];
        mDisplayTypeArray.toArray(displayTypeArrayAll);
        applyNumberPickerEditTextStyle(mTypePicker, displayTypeArrayAll[showIndex]);
        // Displayed values are cleared before the range changes, so a wider range never indexes
        // past the old, shorter array.
        mTypePicker.setDisplayedValues(null);
        mTypePicker.setMaxValue(displayTypeArrayAll.length - 1);
        mTypePicker.setMinValue(0);
        mTypePicker.setDisplayedValues(displayTypeArrayAll);
        mTypePicker.setValue(showIndex);

        // check() can fire the unit listener, which resets the index to the unit default, so the
        // stored index is saved and restored. Example: a stored 200 ml stays at index 19 instead
        // of dropping to 7.
        int volIndex = mCurrentVolIndex;
        mSegmentUnit.check(unitIdByType(mCurrentUnitType));
        mCurrentVolIndex = volIndex;

        // Loads the volume picker with the table for mCurrentUnitType at mCurrentVolIndex.
        updateRelationship_VolPicker();

        if (mEventInfo != null) {
            // must after everything done, that may fire modify
            mSameDateTime = true;
            mSameContent = true;
            mSameVolIndex = true;
            mSameUnitType = true;
        }

        super.enableRightTextButton(true);

        // For a read-only event, the save button and all four widgets are disabled after being
        // reset.
        if (!mEventEditable) {
            super.enableRightTextButton(false);
            mNumberTimePicker.setEnabled(false);
            mTypePicker.setEnabled(false);
            mVolPicker.setEnabled(false);
            mSegmentUnit.setEnabled(false);
        }
    }

    private void chooseOther() {
        // On confirm, the typed text goes just before the "other" label and is then selected.
        // Example: [Water, Tea, Other] becomes [Water, Tea, Juice, Other] with index 2 selected.
        // The labels are set before the range because the list grows. Cancel returns to water at
        // index 0.
        ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, R.string.event_list_water, "", false,
                new ZDialogFragment.OnTextDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick(String text) {
                        mDisplayTypeArray.add(mDisplayTypeArray.size() - 1, text);
                        String[] displayTypeArrayAll = new String[mDisplayTypeArray.size()];
                        mDisplayTypeArray.toArray(displayTypeArrayAll);
                        mTypePicker.setDisplayedValues(displayTypeArrayAll);
                        mTypePicker.setMaxValue(displayTypeArrayAll.length - 1);
                        mTypePicker.setMinValue(0);
                        mTypePicker.setValue(mDisplayTypeArray.size() - 2);
                        modifyContent(mDisplayTypeArray.size() - 2);
                    }

                    @Override
                    public void doNegativeClick() {
                        mTypePicker.setValue(0);
                        modifyContent(0);
                    }
                })
                .show(getFragmentManager(), "drinkwater");
    }

    @Override
    public void onClickSave() {
        // When nothing differs from the stored event, the fragment is simply popped and the base
        // save is skipped.
        if (isAllTheSame()) {
            popSelfFragment();
        } else {
            super.onClickSave();
        }
    }

    @Override
    public EventInformation getEventInformation() {
        // NumberTimePicker.setCalendarWithDate applies mCurrentDateTime to e._time. The JSON holds
        // the type, content, unit and the table value and label at the current index.
        EventInformation e = super.getEventInformation();
        NumberTimePicker.setCalendarWithDate(e._time, mCurrentDateTime);
        JSONObject o = new JSONObject();
        try {
            o.put("type", mEventType.getEvent());
            o.put("content", mCurrentContent);
            o.put("unit", mCurrentUnitType);
            // Cup and pot write a fixed vol of 10, while ml writes vol equal to the quantity.
            // Example: cup index 5 gives quantity 1.5, "1+1/2" and vol 10.
            if (UNIT_POT.equalsIgnoreCase(mCurrentUnitType) || UNIT_CUP.equalsIgnoreCase(mCurrentUnitType)) {
                o.put("quantity", VOL_FS_V[mCurrentVolIndex]);
                o.put("quantitystr", VOL_FS_S[mCurrentVolIndex]);
                o.put("vol", 10);
            } else {
                o.put("quantity", VOL_ML_V[mCurrentVolIndex]);
                o.put("quantitystr", VOL_ML_S[mCurrentVolIndex]);
                o.put("vol", VOL_ML_V[mCurrentVolIndex]);
            }
        } catch (JSONException exp) {
            // On a JSON error the trace is printed and the partly filled object is still used as
            // the event.
            exp.printStackTrace();
        }
        e._event = o;

        return e;
    }

    /**
     * Tell if the current values are the same as the original
     *
     * @return true if they're the same
     */
    private boolean isAllTheSame() {
        return mSameDateTime && mSameContent && mSameVolIndex && mSameUnitType;
    }

    /**
     * Each modifier stores the new value and recomputes its flag only when an existing event is
     * being edited.
     */
    private void modifyDateTime(GregorianCalendar newDate) {
        mCurrentDateTime = newDate;
        if (mEventInfo != null) {
            mSameDateTime = NumberTimePicker.isSameCalendar(mCurrentDateTime, mEventInfo._time);
        }
    }

    private void modifyContent(int newIndex) {
        String[] displayTypeArrayAll = mTypePicker.getDisplayedValues();
        mCurrentContent = displayTypeArrayAll[newIndex];
        if (mOriginalData != null) {
            mSameContent = mCurrentContent.equals(mOriginalData._content);
        }
    }

    private void modifyVolIndex(int newIndex) {
        mCurrentVolIndex = newIndex;
        if (mOriginalData != null) {
            // Only the index is compared, so the same index under another unit still counts as the
            // same here; mSameUnitType covers the unit.
            mSameVolIndex = newIndex == mOriginalData.getQuantityIndex();
        }
    }

    private void modifyUnitType(String newUnitType) {
        mCurrentUnitType = newUnitType;
        if (mOriginalData != null) {
            mSameUnitType = newUnitType.equalsIgnoreCase(mOriginalData._unit);
        }
    }

    /**
     * The ml table runs from 10 to 300 in steps of 10 (30 entries), with default index 7 = 80. The
     * value and label arrays are aligned by index.
     */
    private static final String UNIT_ML = "drink_ml";
    private static final double[] VOL_ML_V = new double[] {
            10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200
            , 210, 220, 230, 240, 250, 260, 270, 280, 290, 300
    };
    private static final String[] VOL_ML_S = new String[] {
            "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200"
            , "210", "220", "230", "240", "250", "260", "270", "280", "290", "300"
    };
    private static final int VOL_ML_DEFAULT_INDEX = 7;
    private static final String UNIT_CUP = "drink_cup";
    private static final String UNIT_POT = "drink_pot";
    /**
     * The cup/pot table runs from 1/4 to 4 in quarter steps (16 entries), with default index 3 =
     * 1. The value and label arrays are aligned by index.
     */
    private static final double[] VOL_FS_V = new double[] {
            1.0/4.0, 1.0/4.0*2, 1.0/4.0*3, 1.0/4.0*4, 1.0/4.0*5, 1.0/4.0*6, 1.0/4.0*7, 1.0/4.0*8
            , 1.0/4.0*9, 1.0/4.0*10, 1.0/4.0*11, 1.0/4.0*12, 1.0/4.0*13, 1.0/4.0*14, 1.0/4.0*15, 1.0/4.0*16
    };
    private static final String[] VOL_FS_S = new String[] {
            "1/4", "1/2", "3/4", "1", "1+1/4", "1+1/2", "1+3/4", "2", "2+1/4", "2+1/2", "2+3/4", "3", "3+1/4", "3+1/2", "3+3/4", "4"
    };
    private static final int VOL_FS_DEFAULT_INDEX = 3;
    /**
     * The call order depends on whether the list grows or shrinks. ml (30) to cup (16) narrows the
     * range before setting 16 labels, and cup back to ml sets 30 labels before widening. A first
     * call sees null displayed values, counted as 0.
     */
    private void updateRelationship_VolPicker() {
        String[] volArray = VOL_ML_S;
        if (UNIT_POT.equalsIgnoreCase(mCurrentUnitType)
                || UNIT_CUP.equalsIgnoreCase(mCurrentUnitType)) {
            volArray = VOL_FS_S;
        }
        String[] dis = mVolPicker.getDisplayedValues();
        int displayed = dis != null ? dis.length : 0;
        int nowCount = volArray.length;
        applyNumberPickerEditTextStyle(mVolPicker, volArray[mCurrentVolIndex]);
        if (displayed < nowCount) {
            mVolPicker.setDisplayedValues(volArray);
            mVolPicker.setMaxValue(volArray.length - 1);
            mVolPicker.setMinValue(0);
            mVolPicker.setValue(mCurrentVolIndex);
        } else {
            mVolPicker.setMaxValue(volArray.length - 1);
            mVolPicker.setMinValue(0);
            mVolPicker.setDisplayedValues(volArray);
            mVolPicker.setValue(mCurrentVolIndex);
        }
    }

}
