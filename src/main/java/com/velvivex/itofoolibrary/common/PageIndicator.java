/*
 * Draws one dot per page of a bound ViewPager and highlights the current one. setViewPager
 * registers this view as the pager's page change listener; onPageSelected then moves the highlight
 * and redraws, and every pager callback is forwarded to the optional outside listener. The dot
 * count is read from the pager's adapter on each measure and draw, so the view keeps no count of
 * its own; with no pager or no adapter nothing is drawn.
 */
package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page of a ViewPager, centred in the view; the current page's circle
 * uses the fill color, the others the page color. Page changes of the pager are passed on to the
 * listener set with setOnPageChangeListener.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 3 dp by default.
     */
    private float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Index of the highlighted dot, set by setViewPager and onPageSelected; it is not checked
     * against the count, so an index outside 0 to count minus 1 highlights no dot.
     */
    private int mCurrentPage;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(Color.LTGRAY);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.WHITE);
        // 3 dp in pixels, e.g. 6 px at density 2.
        mRadius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setPageColor(int pageColor) {
        mPaintPage.setColor(pageColor);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    /**
     * In pixels. Changes the height the view asks for, so callers request a layout afterwards.
     */
    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Binds to the pager (dropping an earlier one) and moves it to initialPosition.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        // Unregistering the old pager stops it from still moving the highlight after a switch.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            mViewPager.setCurrentItem(initialPosition);
        }
        // Set even when view is null, so the index is always the caller's initialPosition.
        mCurrentPage = initialPosition;
        invalidate();
    }

    private int getCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Circles are one diameter apart, edge to edge.
        float step = mRadius * 4;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the row: with radius 3, step 12, 5 pages and 100 px of content width, (100 - 48)
        // / 2 gives 26, so centres fall at 26, 38, 50, 62 and 74 past the left padding.
        float startX = getPaddingLeft() + (width - step * (count - 1)) / 2f;
        // Vertical centre of the padded area.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Count diameters plus one diameter between neighbours, plus 1 for truncation: 5 pages at
        // radius 3 give 30 + 24 + 1 = 55 px before padding, matching the 4-radius step used in
        // onDraw.
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * 2 * mRadius + 1);
        // Fits one diameter; resolveSize lets the parent's specs cap or override both sizes.
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The highlight follows the selected page before the outside listener is told.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
