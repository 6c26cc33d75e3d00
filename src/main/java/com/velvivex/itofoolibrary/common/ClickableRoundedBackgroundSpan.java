/*
 * RoundedBackgroundSpan whose onClick does nothing, so ClickableMovementMethod taps on it have no
 * effect.
 */
package com.velvivex.itofoolibrary.common;

import android.view.View;

public class ClickableRoundedBackgroundSpan extends RoundedBackgroundSpan {
    public ClickableRoundedBackgroundSpan(int height, int colorID) {
        super(height, colorID);
    }

    @Override
    public void onClick(View view) {
    }

}
