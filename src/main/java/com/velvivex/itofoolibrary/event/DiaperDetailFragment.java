/*
 * Shows a detail screen with two wheel pickers, one for the diaper's state and one for its color,
 * and returns the chosen indices to the fragment that opened it. The starting values come in
 * through the arguments bundle, the pickers write their positions into the index fields, and
 * saving clamps those indices and passes them to the target fragment's callback. The color list's
 * last entry opens a text dialog, and the typed text is inserted just before that entry so it
 * becomes a selectable color. Two static helpers turn saved indices back into display strings.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;

public class DiaperDetailFragment extends ZFragment {

    /**
     * Use this factory rather than the constructor, because onCreate reads every argument without
     * a null check; the target fragment receives onDiaperDetailChanged on save only if it
     * implements IDiaperDetailCallback.
     */
    public static DiaperDetailFragment newInstance(boolean bEditable, int currentOtherPickerValue, int currentColorPickerValue, String colorElse, ZFragment targetFragment) {

        final Bundle args = new Bundle();
        args.putBoolean(ARG_KEY_EDITABLE, bEditable);
        args.putInt(ARG_KEY_OTHER_INDEX, currentOtherPickerValue);
        args.putInt(ARG_KEY_COLOR_INDEX, currentColorPickerValue);
        args.putString(ARG_KEY_COLOR_ELSE, colorElse);
        final DiaperDetailFragment fragment = new DiaperDetailFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);

        return fragment;
    }

    public static final String ARG_KEY_EDITABLE     = "arg_key_editable";
    public static final String ARG_KEY_OTHER_INDEX = "arg_key_other_index";
    public static final String ARG_KEY_COLOR_INDEX = "arg_key_color_index";
    public static final String ARG_KEY_COLOR_ELSE  = "arg_key_color_else";

    boolean mEventEditable = false;
    int mOtherIndex = 0;
    int mColorIndex = 0;
    String mColorElse;

    /**
     * The value arrays parallel the string arrays by position; the shown code uses only their
     * lengths, and the last color slot means a custom color held in colorElse.
     */
    static final int[] OTHER_PICKER_VALUE  = new int[]{0, 1, 2};
    static final int[] OTHER_PICKER_STRING = new int[]{R.string.event_diaper_detail_heavy, R.string.event_diaper_detail_light, R.string.event_diaper_detail_dry};
    static final int[] COLOR_PICKER_VALUE   = new int[]{0, 1, 2};
    static final int[] COLOR_PICKER_STRING  = new int[]{R.string.event_diaper_detail_color_0, R.string.event_diaper_detail_color_1, R.string.event_diaper_detail_color_2};

    NumberPicker mOtherPicker;
    NumberPicker mColorPicker;
    /**
     * Display strings currently loaded in each picker; mColorArray can grow beyond the three
     * resource strings when custom color text is inserted.
     */
    ArrayList<String> mOtherArray;
    ArrayList<String> mColorArray;

    public interface IDiaperDetailCallback {
        void onDiaperDetailChanged(int currentOtherPickerValue, int currentColorPickerValue, String colorElse);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mEventEditable = args.getBoolean(ARG_KEY_EDITABLE);
        mOtherIndex = args.getInt(ARG_KEY_OTHER_INDEX);
        mColorIndex = args.getInt(ARG_KEY_COLOR_INDEX);
        mColorElse  = args.getString(ARG_KEY_COLOR_ELSE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_diaper_detail, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.event_diaper_detail);
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View target) {
                onClickSave();
            }
        });
        // The save button reflects the editable flag, and further down both pickers are disabled,
        // so a read-only screen shows values without allowing changes.
        super.enableRightTextButton(mEventEditable);

        mOtherPicker = (NumberPicker) view.findViewById(R.id.otherPicker);
        mColorPicker = (NumberPicker) view.findViewById(R.id.colorPicker);
        // Runs after both pickers are found, because updateUI styles and fills them directly.
        updateUI();

        if (!mEventEditable) {
            mOtherPicker.setEnabled(false);
            mColorPicker.setEnabled(false);
        }
    }

    private void onClickSave() {
        // Works from the indices the change listeners last wrote, not from the pickers themselves.
        int otherValue = mOtherIndex;
        int colorValue = mColorIndex;
        String colorElse = null;

        if (otherValue < 0 || otherValue >= OTHER_PICKER_VALUE.length) {
            otherValue = 0;
        }
        // Any color index at or past the last fixed slot, meaning the custom label or inserted
        // text, is saved as the last value with its text in colorElse; for example [c0, c1,
        // "beige", label] at index 2 saves colorValue 2 with colorElse "beige". A negative index
        // maps to the last value with colorElse left null.
        if (colorValue < 0 || colorValue >= COLOR_PICKER_VALUE.length - 1) {
            colorValue = COLOR_PICKER_VALUE.length - 1;
            if (mColorIndex >= 0 && mColorIndex < mColorArray.size()) {
                colorElse = mColorArray.get(mColorIndex);
            }
        }

        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof IDiaperDetailCallback) {
            ((IDiaperDetailCallback) targetFragment).onDiaperDetailChanged(otherValue, colorValue, colorElse);
        }
        // The screen closes after saving whether or not a callback target was found.
        popSelfFragment();
    }

    private void updateUI() {
        updateOtherPicker();
        updateColorPicker();
    }

    private void updateOtherPicker() {
        mOtherArray = new ArrayList<String>();
        for (int index : OTHER_PICKER_STRING) {
            mOtherArray.add(getString(index));
        }
        // Out-of-range indices from the arguments fall back to the first entry so
        // temp[mOtherIndex] below cannot go past the array.
        if (mOtherIndex < 0 || mOtherIndex >= mOtherArray.size()) {
            mOtherIndex = 0;
        }
        final int maxValue = mOtherArray.size();
        final String[] temp = new String[maxValue];
        mOtherArray.toArray(temp);

        EventBaseFragment.applyNumberPickerEditTextStyle(mOtherPicker, temp[mOtherIndex]);
        // The displayed values are set before the max value, so the picker range and its label
        // array agree when setMaxValue runs.
        mOtherPicker.setDisplayedValues(temp);
        mOtherPicker.setMaxValue(maxValue - 1);
        mOtherPicker.setMinValue(0);
        mOtherPicker.setValue(mOtherIndex);
        mOtherPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                mOtherIndex = newVal;
            }
        });
    }

    private void updateColorPicker() {
        mColorArray = new ArrayList<String>();
        for (int index : COLOR_PICKER_STRING) {
            mColorArray.add(getString(index));
        }
        if (mColorIndex < 0 || mColorIndex >= mColorArray.size()) {
            mColorIndex = 0;
        }
        // When an existing record has a custom color (index 2 and non-empty text), the text is
        // inserted at position 2 and pushes the label to the end: [c0, c1, text, label], so index
        // 2 shows the text.
        if (mColorIndex == mColorArray.size() - 1
                && !TextUtils.isEmpty(mColorElse)) {
            mColorArray.add(mColorArray.size() - 1, mColorElse);
        }
        final int maxValue = mColorArray.size();
        final String[] temp = new String[maxValue];
        mColorArray.toArray(temp);
        EventBaseFragment.applyNumberPickerEditTextStyle(mColorPicker, temp[mColorIndex]);
        mColorPicker.setDisplayedValues(temp);
        mColorPicker.setMaxValue(maxValue - 1);
        mColorPicker.setMinValue(0);
        mColorPicker.setValue(mColorIndex);
        mColorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                mColorIndex = newVal;
                // Selecting the entry that is currently last, the custom label, asks for free
                // text; other positions only record the index.
                if (newVal == mColorArray.size() - 1) {
                    showColorDialog();
                }
            }
        });
    }

    private void showColorDialog() {
        ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name,
                R.string.event_diaper_detail_status,
                "",
                false,
                new ZDialogFragment.OnTextDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick(String text) {
                        addColorText(text);
                    }

                    @Override
                    public void doNegativeClick() {
                        // Cancelling the dialog returns both the picker and the stored index to
                        // the first color.
                        backToFont();
                    }
                }).show(requireFragmentManager(), "dlg_color_other_text");
    }

    /**
     * Inserts before the final label and leaves mColorIndex unchanged, so the picker stays on the
     * same position, which now shows the new text: [c0, c1, label] at index 2 becomes [c0, c1,
     * text, label] still at index 2. Each confirmed dialog adds one more entry.
     */
    void addColorText(String text) {
        mColorArray.add(mColorArray.size() - 1, text);
        final int maxValue = mColorArray.size();
        final String[] temp = new String[maxValue];
        mColorArray.toArray(temp);

        EventBaseFragment.applyNumberPickerEditTextStyle(mColorPicker, temp[mColorIndex]);
        mColorPicker.setDisplayedValues(temp);
        mColorPicker.setMaxValue(maxValue - 1);
        mColorPicker.setMinValue(0);
        mColorPicker.setValue(mColorIndex);
    }

    void backToFont() {
        mColorPicker.setValue(0);
        mColorIndex = 0;
    }

    /* ------------------ static methods ------------------ */

    public static String formatDetailString(Context context, int detailValue) {
        // Returns an empty string for any index outside the string table, including negative ones.
        if (detailValue >= 0
                && detailValue < OTHER_PICKER_STRING.length) {
            return context.getString(OTHER_PICKER_STRING[detailValue]);
        }
        return "";
    }

    public static String formatColorString(Context context, int colorValue, String colorElse) {
        if (colorValue >= 0
                && colorValue < COLOR_PICKER_STRING.length) {
            // The last slot has no fixed label; it shows the stored custom text, or an empty
            // string if there is none.
            if (colorValue == COLOR_PICKER_STRING.length - 1) {
                return TextUtils.isEmpty(colorElse) ? "" : colorElse;
            }
            return context.getString(COLOR_PICKER_STRING[colorValue]);
        }
        return "";
    }

}
