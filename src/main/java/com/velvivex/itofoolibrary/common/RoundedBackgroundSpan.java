/*
 * Draws a range of text inside a filled rounded rectangle with its own text colour, in place of
 * the range's normal rendering. getSize reserves the measured text width plus 30 pixels. draw
 * fills that same width, inset by one pixel at the top and bottom, and draws the text 15 pixels
 * in, so the padding is even on both sides. Subclasses must supply onClick.
 */
package com.velvivex.itofoolibrary.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;
import android.view.View;

public abstract class RoundedBackgroundSpan extends ReplacementSpan {
    private static int CORNER_RADIUS = 10;
    private int backgroundColor;
    private int textColor;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        return (int) paint.measureText(text, start, end) + 30;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        // The Paint is shared with the rest of the text, so its colour is saved here and restored
        // after drawing to keep later text in its own colour.
        int oldColor = paint.getColor();

        paint.setColor(backgroundColor);
        RectF rect = new RectF(x, top + 1, (int) paint.measureText(text, start, end) + 30 + x, bottom - 1);
        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + 15, y, paint);

        paint.setColor(oldColor);
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    public abstract void onClick(View widget);
}
