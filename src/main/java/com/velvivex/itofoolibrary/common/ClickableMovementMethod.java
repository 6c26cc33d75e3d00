/*
 * Turns touches on RoundedBackgroundSpan text into clicks. On down it selects the span under the
 * finger, on up it calls that span's onClick, and a down or up elsewhere clears the selection.
 * getInstance hands out one shared instance.
 */
package com.velvivex.itofoolibrary.common;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends LinkMovementMethod {
    private static ClickableMovementMethod sInstance;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static ClickableMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new ClickableMovementMethod();

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch from view to layout coordinates by removing padding and adding
            // scroll. For example, a tap at x=50 with left padding 10 and scrollX 5 lands at
            // layout x=45.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Finds spans covering the character offset under the touch; only the first one found
            // is acted on.
            RoundedBackgroundSpan[] link = buffer.getSpans(off, off, RoundedBackgroundSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        // Other actions such as move or cancel, and misses, return false without passing to
        // LinkMovementMethod's handling.
        return false;
    }
}
