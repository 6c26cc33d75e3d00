/*
 * A plain helper, not a fragment, that binds a SegmentControl found in a given view. It mirrors
 * the selected segment's position in index and reports it through an optional callback. initWidget
 * must run before flush or setEditable, which use segment.
 */
package com.velvivex.itofoolibrary.event.model;

import android.view.View;
import android.widget.RadioGroup;

import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.event.EventBaseFragment;

public class SegmentControlModel {

    public interface ISegmentCheckedChanged {
        void onCheckedChanged(int index);
    }

    public SegmentControl segment;
    public int index;

    public SegmentControlModel() {
    }

    public void initWidget(View view, int resId, final ISegmentCheckedChanged callback) {
        segment = (SegmentControl) view.findViewById(resId);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked radio id is converted to a position by EventBaseFragment before it
                // is stored and reported.
                index = EventBaseFragment.getSegmentCheckedIdIndex(group, checkedId);
                if (callback != null) {
                    callback.onCheckedChanged(index);
                }
            }
        });
    }

    public void flush() {
        // Reselects the segment at the stored index, for example after index was set directly.
        EventBaseFragment.segmentSelectItem(segment, index);
    }

    public void setEditable(boolean editable) {
        segment.setEnabled(editable);
    }

}
