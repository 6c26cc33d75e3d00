package com.velvivex.guardiancare.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * An event entry button (icon and title) in the layout of InterfaceFragment. The buttons are
 * dragged by the touch listener of their parent, so they take no touches themselves.
 */
public class EventButton extends AppCompatButton {

	public EventButton(Context context) {
		this(context, null);
	}

	public EventButton(Context context, AttributeSet attrs) {
		// Chains with the platform button style, so inflated buttons keep the normal button look.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public EventButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Neither clickable nor focusable, so taps and key focus go to the parent.
		setClickable(false);
		setFocusable(false);
	}
}
