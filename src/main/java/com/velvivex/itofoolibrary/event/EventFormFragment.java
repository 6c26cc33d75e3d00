package com.velvivex.itofoolibrary.event;

import android.view.View;
import android.widget.RadioGroup;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.SegmentControl;

import java.util.GregorianCalendar;

/**
 * Base of the event forms Defecate2Fragment, PottyTrainingFragment and HealthFragment: the time
 * picker and the segments whose buttons stand for the indexes of a table. Their listeners write
 * the user's choices into the form's fields, but not while resetUI fills the widgets.
 */
abstract class EventFormFragment extends EventBaseFragment {

    NumberTimePicker mNumberTimePicker;
    /**
     * The picker's latest time, or the value resetUI set; kept as the object the picker passes,
     * not a copy.
     */
    GregorianCalendar mCurrentDateTime;

    /**
     * While true, the widget listeners do not act, so resetUI can fill the widgets.
     */
    boolean mReseting;

    /**
     * The time the user picks becomes mCurrentDateTime.
     */
    void initNumberTimePicker(View root) {
        mNumberTimePicker = (NumberTimePicker) root.findViewById(R.id.numberTimePicker);
        mNumberTimePicker.setOnValueChangeListener(new NumberTimePicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberTimePicker picker, GregorianCalendar time) {
                if (!mReseting) {
                    mCurrentDateTime = time;
                }
            }
        });
    }

    /**
     * The index of the button the user checks goes to onSegmentIndex (-1 for an id not in table).
     */
    RadioGroup initSegment(View root, int resId, final SegmentControl.ID_Index[] table) {
        RadioGroup segment = (RadioGroup) root.findViewById(resId);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!mReseting) {
                    // A group cleared with check(-1) also calls here with checkedId -1, which goes
                    // through the table like any other id.
                    onSegmentIndex(group, SegmentControl.ID2Index(table, checkedId));
                }
            }
        });
        return segment;
    }

    /**
     * Forms with segments override this; the base ignores the index.
     */
    void onSegmentIndex(RadioGroup segment, int index) {
    }
}
