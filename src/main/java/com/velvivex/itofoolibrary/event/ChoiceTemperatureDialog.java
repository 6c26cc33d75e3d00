/*
 * Lets the user pick a body temperature from two NumberPickers, whole degrees 34 to 42 and tenths
 * .0 to .9 with a Celsius sign, and reports the combined value to a caller-set listener on OK. The
 * starting value comes from the fragment arguments and is replaced by 36.5 when missing or outside
 * 34 to 43. getIntegralPartIndex and getFractionPartIndex turn that value into the two picker
 * indices, and combinationIntegralAndFraction turns the indices back into degrees. Each picker's
 * inner text field is made unfocusable and preset to its starting label before the labels and
 * range are applied.
 */
package com.velvivex.itofoolibrary.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.velvivex.itofoolibrary.R;

public class ChoiceTemperatureDialog extends DialogFragment {	
	public static final String TEMPPICKER_KEY = "TEMPPICKER_KEY";
	/**
	 * Nine whole-degree entries cover 34 through 42; ten fraction entries cover tenths 0 through
	 * 9.
	 */
	public static final int TEMP_INTEGRAL_COUNT = 9;
	public static final int TEMP_FRACTION_COUNT = 10;
	public static final float TEMP_MIN_VALUE = 34F;
	public static final float TEMP_MAX_VALUE = 43F;
	public static final float TEMP_DEFAULT_VALUE = 36.5F;
	private static final float TEMP_LIMITED_VALUE = 42.9F;
	
	private NumberPicker mIntegerPicker;
	private NumberPicker mFractionPicker;
	

	OnChangedListener mListener;
	float mCurrentTemp;

	public static ChoiceTemperatureDialog newInstance(float tempText){
		Bundle bundle = new Bundle();
		bundle.putSerializable(TEMPPICKER_KEY, tempText);
		ChoiceTemperatureDialog dialog = new ChoiceTemperatureDialog();
		dialog.setArguments(bundle);
		return dialog;
	}
	
	/**
	 * Returns this so the call can be chained onto newInstance.
	 */
	public ChoiceTemperatureDialog setOnChangeListener(OnChangedListener l){
		mListener = l;
		return this;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View view = mInflater.inflate(R.layout.choicetemperaturedialog, null);
		
		Bundle currentBundle = this.getArguments();
		// Falls back to 36.5 when the key is absent.
		mCurrentTemp = currentBundle.getFloat(TEMPPICKER_KEY, ChoiceTemperatureDialog.TEMP_DEFAULT_VALUE);
		if(mCurrentTemp < TEMP_MIN_VALUE || mCurrentTemp > TEMP_MAX_VALUE){
			mCurrentTemp = ChoiceTemperatureDialog.TEMP_DEFAULT_VALUE;
		}
		
		mIntegerPicker = (NumberPicker)view.findViewById(R.id.integerPicker);
		mFractionPicker = (NumberPicker)view.findViewById(R.id.fractionPicker);
		
		String[] outIntegralValues = new String[TEMP_INTEGRAL_COUNT];
		for (int i = 0; i < TEMP_INTEGRAL_COUNT; i++) {
			// Labels run from 34 upward, so index i means 34 + i degrees.
			outIntegralValues[i] = String.valueOf(i + (int) TEMP_MIN_VALUE);
		}
		int integralPartIndex = getIntegralPartIndex(mCurrentTemp);
		// The text is preset from the matching label before the displayed values are set.
		applyNumberPickerEditTextStyle(mIntegerPicker, outIntegralValues[integralPartIndex]);
		mIntegerPicker.setDisplayedValues(outIntegralValues);
		mIntegerPicker.setMaxValue(TEMP_INTEGRAL_COUNT-1);
		mIntegerPicker.setMinValue(0);
		mIntegerPicker.setValue(integralPartIndex);

		String[] outFractionValues = new String[TEMP_FRACTION_COUNT];
		for (int i = 0; i < TEMP_FRACTION_COUNT; i++) {
			// Each label is a dot, the digit and the Celsius sign, e.g. index 5 shows ".5℃"; %d
			// follows the default locale.
			outFractionValues[i] = String.format(".%d\u2103", i);
		}
		int fractionPartIndex = getFractionPartIndex(mCurrentTemp);
		applyNumberPickerEditTextStyle(mFractionPicker, outFractionValues[fractionPartIndex]);
		mFractionPicker.setDisplayedValues(outFractionValues);
		mFractionPicker.setMaxValue(TEMP_FRACTION_COUNT-1);
		mFractionPicker.setMinValue(0);
		mFractionPicker.setValue(fractionPartIndex);
	
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		mBuilder
		.setView(view)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int id) {
    			if (mListener != null) {
    				// Uses the two picker indices, not mCurrentTemp, so only the user's final
    				// positions count.
    				double res = combinationIntegralAndFraction(mIntegerPicker.getValue(), mFractionPicker.getValue());
    				mListener.onChanged(res);
    			}		
             	dialog.dismiss();
             }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
		return mBuilder.create();		
	}
	
	/**
	 * Truncates after subtracting 34: 36.5 gives (int) 2.5 = 2, the "36" entry; 43 is first
	 * lowered to 42.9, giving 8.
	 */
	private int getIntegralPartIndex(double num){
		num = (num >= TEMP_MAX_VALUE) ? TEMP_LIMITED_VALUE : num;
		return (int) (num - TEMP_MIN_VALUE);
	}

	/**
	 * Takes the tenths digit by rounding to tenths and keeping the last digit: 36.5 gives
	 * round(365.0) = 365, and 365 % 10 = 5.
	 */
	private int getFractionPartIndex(double num){
		return (int) Math.round(num * TEMP_FRACTION_COUNT) % TEMP_FRACTION_COUNT;
	}
	
	/**
	 * Finds the first EditText child of the picker; if none exists, nothing changes.
	 */
	public static void applyNumberPickerEditTextStyle(NumberPicker picker, String defaultText) {
		int count = picker.getChildCount();
		EditText editText = null;
		for (int i = 0; i < count; ++i) {
			View child = picker.getChildAt(i);
			if (child instanceof EditText) {
				editText = (EditText)child;
				break;
			}
		}

		if (editText != null) {
			// The field cannot take focus, its input filters are cleared and it shows defaultText.
			editText.setFocusable(false);
			editText.setFilters(new InputFilter[]{});
			editText.setText(defaultText);
		}
	}

	/**
	 * Rebuilds tenths and divides by ten: I = 2, F = 5 gives (34 + 2) * 10 + 5 = 365, then 365 /
	 * 10.0 = 36.5.
	 */
	private double combinationIntegralAndFraction(int I, int F) {
		float res = (TEMP_MIN_VALUE+(I))*TEMP_FRACTION_COUNT+F;
		return res/10.0;
	}

	/**
	 * Callback for the value confirmed with OK, in degrees with one decimal place.
	 */
	public interface OnChangedListener {
		void onChanged(double temp);
	}
}
