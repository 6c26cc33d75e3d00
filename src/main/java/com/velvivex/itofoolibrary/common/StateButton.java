package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button used as a state label (e.g. the "read by" line of a report); its look per state comes
 * from the layout's background and text color state lists.
 */
public class StateButton extends Button {

    /**
     * Adds no behaviour to Button; every state look comes from the layout's state lists.
     */
    public StateButton(Context context) {
        super(context);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
