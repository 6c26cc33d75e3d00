/*
 * A horizontal radio group styled as a segmented control. It installs its own checked-change
 * listener in the base class, which restyles every child whenever the selection changes. It then
 * forwards the event to whatever listener a caller registered through the overridden setter.
 */
package com.velvivex.guardiancare.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velvivex.guardiancare.R;

/**
 * Segment control
 *
 */
public class SegmentControl extends RadioGroup {
    /**
     * Holds the caller's listener, kept apart because the base class slot is taken by the internal
     * styling listener.
     */
    private OnCheckedChangeListener mSegOnCheckedChangeListener;

    public SegmentControl(Context context) {
        super(context);
        init();
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(RadioGroup.HORIZONTAL);
        // Calls super directly so the internal listener fills the base class slot, since calling
        // the overridden setter would only store it in the caller field.
        super.setOnCheckedChangeListener(new ItemOnCheckedChangedListener());
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        mSegOnCheckedChangeListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enabled state to each child so the buttons themselves stop responding, not
        // only the group.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    private class ItemOnCheckedChangedListener implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Here must use index to get a radio button ID
            for (int i = 0; i < getChildCount(); i++) {
                // Casts every child to RadioButton, so only radio buttons may be added as
                // children.
                RadioButton btn = (RadioButton) getChildAt(i);
                if (btn.getId() == checkedId) {
                    btn.setBackgroundResource(R.drawable.segment_btn_bg_checked);
                    btn.setTextColor(getResources().getColor(R.color.segment_background));
                } else {
                    btn.setBackgroundResource(R.drawable.segment_btn_bg_unchecked);
                    btn.setTextColor(getResources().getColor(R.color.segment_foreground));
                }
            }

            if (mSegOnCheckedChangeListener != null) {
                // Reports this control as the group, along with the checked id read back from the
                // group.
                mSegOnCheckedChangeListener.onCheckedChanged(SegmentControl.this,
                        getCheckedRadioButtonId());
            }
        }
    }
}
