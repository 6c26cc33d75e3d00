/*
 * Sub-screen for a fever entry: the temperature is picked on two NumberPickers (whole degrees from
 * 34 to 42, then tenths), an optional body part is picked from radio buttons shown only while a
 * switch is on, and there is free-text detail. A HealthFever arrives through an arguments bundle
 * built by newInstance and is rebuilt in onCreate. updateUI loads it into the widgets. Save reads
 * the widgets back with updateData, hands the result to the target HealthFragment's onFeverSave,
 * and pops the screen. When not editable, every input is disabled.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.TextUtility;

public class HealthFeverFragment extends ZFragment {
    public static final float TEMP_DEFAULT_VALUE = 37.5F;
    private static final String KEY_TEMP = "temp";
    private static final String KEY_RECORDPART = "record";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_EDITABLE = "editable";
    private static final String KEY_BODYPARTINDEX = "bodypartindex";
    /**
     * Body part indices run from 1 to 5, and updateUI checks a button only when Index2ID gives a
     * positive id.
     */
    static final SegmentControl.ID_Index[] STATE_INDEX = {
            new SegmentControl.ID_Index(R.id.part_head, 1),
            new SegmentControl.ID_Index(R.id.part_ear, 2),
            new SegmentControl.ID_Index(R.id.part_mouth, 3),
            new SegmentControl.ID_Index(R.id.part_armpit, 4),
            new SegmentControl.ID_Index(R.id.part_anus, 5)
    };

    private HealthFragment.HealthFever mHealFever;
    private boolean mEditable;
    private NumberPicker mIntegerPicker;
    private NumberPicker mFractionPicker;
    private EditText mContent;
    private TextView mDoubleTapTip;
    private Switch mSwitch;
    private RadioGroup mSegmentParts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the screen is read-only, and mHealFever stays null, so updateUI
        // returns at once.
        mEditable = false;
        Bundle bundle = getArguments();
        if(bundle != null) {
            mHealFever = unserialize(bundle);
            mEditable = bundle.getBoolean(KEY_EDITABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_health_fever, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = getTargetFragment();
                // The result is delivered only to a HealthFragment target, and the screen pops
                // either way.
                if(fragment != null && fragment instanceof HealthFragment) {
                    updateData();
                    ((HealthFragment) fragment).onFeverSave(mHealFever);
                }
                popSelfFragment();
            }
        });

        super.setCustomTitle(R.string.event_health_fever);
        super.enableRightTextButton(mEditable);

        mIntegerPicker = (NumberPicker)view.findViewById(R.id.integerPicker);
        mFractionPicker = (NumberPicker)view.findViewById(R.id.fractionPicker);
        mContent = (EditText)view.findViewById(R.id.detail);
        mDoubleTapTip = (TextView)view.findViewById(R.id.doubleTapTip);
        mContent.setOnClickListener(new TextUtility.DoubleClickListener(mContent, 0));
        TextUtility.applyTextSizeSetting(mContent);

        mSwitch = (Switch)view.findViewById(R.id.switchCheck);
        // The switch is wired before updateUI runs, so later toggles show or hide the parts group.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isShowmSegmentParts(b);
            }
        });
        mSegmentParts = (RadioGroup) view.findViewById(R.id.parts);

        updateUI();
        if(!mEditable) {
            mIntegerPicker.setEnabled(false);
            mFractionPicker.setEnabled(false);
            mSwitch.setEnabled(false);
            mSegmentParts.setEnabled(false);
            EventBaseFragment.applyEditTextReadOnly(mContent, 0);
        }
        else {
            mDoubleTapTip.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the first EditText child of the picker as its input field. That field is made
     * non-focusable, its input filters are cleared, and the given label is then written into it
     * directly.
     */
    public static void applyNumberPickerEditTextStyle(NumberPicker picker, String selectedText) {
        EditText inputText = null;
        for(int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if(child instanceof EditText) {
                inputText = (EditText)child;
                break;
            }
        }
        if(inputText != null) {
            inputText.setFocusable(false);
            inputText.setFilters(new InputFilter[0]);
            inputText.setText(selectedText);
        }
    }

    private static Bundle serialize(HealthFragment.HealthFever health) {
        Bundle bundle = new Bundle();
        // The temperature is stored as a double; whether to record a part is stored as a boolean,
        // and the part as its index. The bodyPart label is not included.
        bundle.putDouble(KEY_TEMP, health.temp);
        bundle.putString(KEY_CONTENT, health.content);
        bundle.putBoolean(KEY_RECORDPART, health.isRecordPart);
        bundle.putInt(KEY_BODYPARTINDEX, health.bodyPartIndx);
        return bundle;
    }

    private static HealthFragment.HealthFever unserialize(Bundle bundle) {
        HealthFragment.HealthFever health = new HealthFragment.HealthFever();
        health.temp = bundle.getDouble(KEY_TEMP);
        health.content = bundle.getString(KEY_CONTENT);
        health.isRecordPart = bundle.getBoolean(KEY_RECORDPART);
        health.bodyPartIndx = bundle.getInt(KEY_BODYPARTINDEX);
        return health;
    }

    public static HealthFeverFragment newInstance(HealthFragment.HealthFever health, boolean editable, HealthFragment fragment) {
        Bundle bundle = serialize(health);
        bundle.putBoolean(KEY_EDITABLE, editable);

        HealthFeverFragment healthFeverFragment = new HealthFeverFragment();
        healthFeverFragment.setTargetFragment(fragment, 0);
        healthFeverFragment.setArguments(bundle);
        return healthFeverFragment;
    }

    private void updateUI() {
        if(mHealFever == null) return;

        // The returned indices address the label arrays below, not degrees.
        int integer = TemperatureFragment.getIntegralPartIndex(mHealFever.temp);
        int fraction = TemperatureFragment.getFractionPartIndex(mHealFever.temp);

        // integer part covers 34..42
        String[] integeries = new String[9];
        for(int i = 0; i < integeries.length; ++i) {
            // Index i shows i + 34, so index 0 shows "34", index 3 shows "37" and index 8 shows
            // "42".
            integeries[i] = String.valueOf(i + 34);
        }
        applyNumberPickerEditTextStyle(mIntegerPicker, integeries[integer]);
        mIntegerPicker.setDisplayedValues(integeries);
        mIntegerPicker.setMaxValue(integeries.length - 1);
        mIntegerPicker.setMinValue(0);
        mIntegerPicker.setValue(integer);

        String[] fractions = new String[10];
        for(int i = 0; i < fractions.length; ++i) {
            // Labels run from ".0℃" to ".9℃", so fraction index 5 shows ".5℃".
            fractions[i] = String.format(".%d℃", i);
        }

        applyNumberPickerEditTextStyle(mFractionPicker, fractions[fraction]);
        mFractionPicker.setDisplayedValues(fractions);
        mFractionPicker.setMaxValue(fractions.length - 1);
        mFractionPicker.setMinValue(0);
        mFractionPicker.setValue(fraction);

        mContent.setText(mHealFever.content);

        mSwitch.setChecked(mHealFever.isRecordPart);
        // Visibility is also set directly, because setChecked fires the listener only when the
        // state changes, and an unchanged switch would otherwise leave the group in its layout
        // state.
        isShowmSegmentParts(mHealFever.isRecordPart);

        int id = SegmentControl.Index2ID(STATE_INDEX, mHealFever.bodyPartIndx);
        if(id > 0) mSegmentParts.check(id);
    }

    private void isShowmSegmentParts(boolean isShow) {
        if(isShow)
            mSegmentParts.setVisibility(View.VISIBLE);
        else
            mSegmentParts.setVisibility(View.GONE);
    }

    private void updateData() {
        // The two picker indices are combined back into a temperature by TemperatureFragment.
        mHealFever.temp = TemperatureFragment.combinationIntegralAndFraction(mIntegerPicker.getValue(), mFractionPicker.getValue());
        mHealFever.content = mContent.getText().toString();
        mHealFever.isRecordPart = mSwitch.isChecked();
        // The part index is read even when the switch is off; with nothing checked, ID2Index
        // receives -1.
        mHealFever.bodyPartIndx = SegmentControl.ID2Index(STATE_INDEX, mSegmentParts.getCheckedRadioButtonId());

        // The part label is updated only when a button is checked, otherwise the earlier bodyPart
        // text is kept.
        RadioButton radioButton = mSegmentParts.findViewById(mSegmentParts.getCheckedRadioButtonId());
        if(radioButton != null)
            mHealFever.bodyPart = radioButton.getText().toString();
    }
}
