/*
 * Clips the inherited drawing to a rounded rectangle fitted to the padded area, with a fixed
 * corner radius of 6 dp. The path and rectangle fields are reused on every draw instead of being
 * allocated each time.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * WebImageView whose picture is drawn with rounded corners.
 */
public class RoundCornerImageView extends WebImageView {
    /**
     * Converted to pixels once in init, using the density at construction.
     */
    private static final float CORNER_RADIUS_DIPS = 6;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private float mCornerRadius;

    public RoundCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mCornerRadius = CORNER_RADIUS_DIPS * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on each draw so changes of size or padding are followed; the padding lies
        // outside the clip.
        mRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        // Saving and restoring limits the clip to the inherited drawing, so anything drawn later
        // on the same canvas is not clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
