package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Button that stays checked or unchecked, toggling on each click; its look follows the checked
 * state through the background's state list.
 */
public class CheckButton extends CompoundButton {

    /**
     * Null attrs still go through the button style below.
     */
    public CheckButton(Context context) {
        this(context, null);
    }

    // The button style makes it clickable and look like a button, as Button does.
    public CheckButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // Clicks toggle the checked state, as CompoundButton does; listeners set with
        // setOnCheckedChangeListener hear each change.
        super(context, attrs, defStyleAttr);
    }
}
