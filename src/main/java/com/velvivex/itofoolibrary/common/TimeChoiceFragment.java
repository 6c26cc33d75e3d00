/*
 * Lets the user pick a start date and an end date with two DatePickers, seeded from
 * GregorianCalendar arguments. When Done is pressed, each picker's date becomes a new calendar,
 * and both go into a bundle under the same keys used for the arguments. If the fragment sits on a
 * back stack, the result goes to its target fragment through BaseFragment.Callback and the stack
 * is popped. Otherwise the result becomes the host activity's result and the activity finishes.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.R;

import java.util.GregorianCalendar;

public class TimeChoiceFragment extends ZFragment {

    public final static String ARG_KEY_START_TIME = "startTime";
    public final static String ARG_KEY_END_TIME = "endTime";

    DatePicker mPickerStartTime;
    DatePicker mPickerEndTime;

    /**
     * The target fragment and request code set here are what onClickDone reports to when the
     * fragment was pushed onto a back stack.
     */
    public static TimeChoiceFragment newInstance(Fragment targetFragment, int requestCode,
                                                 GregorianCalendar startTime, GregorianCalendar endTime) {
        Bundle bundle = createArguments(startTime, endTime);
        TimeChoiceFragment fragment = new TimeChoiceFragment();
        fragment.setArguments(bundle);
        fragment.setTargetFragment(targetFragment, requestCode);

        return fragment;
    }

    /**
     * Both calendars are stored as Serializable under the public keys, which onClickDone also
     * reuses for the result bundle. Both must be non-null, because onViewCreated reads their
     * fields.
     */
    public static Bundle createArguments(GregorianCalendar startTime, GregorianCalendar endTime) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_KEY_START_TIME, startTime);
        bundle.putSerializable(ARG_KEY_END_TIME, endTime);

        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.time_choice_fragment, null);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adds the back button and a Done text button from ZFragment; Done triggers onClickDone.
        super.setBackButton();
        super.setRightTextButton(R.string.done, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });

        mPickerStartTime = (DatePicker) view.findViewById(R.id.startNumberTimePicker);
        mPickerEndTime = (DatePicker) view.findViewById(R.id.finishNumberTimePicker);

        // Arguments seed the pickers only on first creation; on recreation the pickers restore
        // their own saved state, so the user's edits are not overwritten.
        if(savedInstanceState==null) {
            GregorianCalendar startCal = (GregorianCalendar) getArguments().getSerializable(ARG_KEY_START_TIME);
            GregorianCalendar finishCal = (GregorianCalendar) getArguments().getSerializable(ARG_KEY_END_TIME);
            // Calendar.MONTH and DatePicker both count months from zero, so the value passes
            // through unchanged. The null listener means no callback fires on change.
            mPickerStartTime.init(startCal.get(GregorianCalendar.YEAR), startCal.get(GregorianCalendar.MONTH), startCal.get(GregorianCalendar.DAY_OF_MONTH), null);
            mPickerEndTime.init(finishCal.get(GregorianCalendar.YEAR), finishCal.get(GregorianCalendar.MONTH), finishCal.get(GregorianCalendar.DAY_OF_MONTH), null);
        }
    }

    /**
     * The three-field GregorianCalendar constructor sets the time of day to midnight in the
     * default time zone, so results carry only the date.
     */
    public static GregorianCalendar getCalendarByPicker(DatePicker picker) {
        GregorianCalendar cal = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return cal;
    }

    private void onClickDone() {
        GregorianCalendar startTime = getCalendarByPicker(mPickerStartTime);
        GregorianCalendar endTime = getCalendarByPicker(mPickerEndTime);

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_KEY_START_TIME, startTime);
        bundle.putSerializable(ARG_KEY_END_TIME, endTime);

        Intent intent = new Intent();
        intent.putExtra("args", bundle);

        // A non-empty back stack means the fragment was pushed. The target is told only if it
        // implements BaseFragment.Callback, and the stack is popped either way. Otherwise the
        // fragment is taken to fill its own activity, which returns the bundle in the "args"
        // extra.
        if(getFragmentManager().getBackStackEntryCount()>0) {
            Fragment targetFragment = getTargetFragment();
            if(targetFragment!=null && targetFragment instanceof BaseFragment.Callback)
                ((BaseFragment.Callback)targetFragment).onFragmentResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            getFragmentManager().popBackStack();
        }
        else {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }
}
