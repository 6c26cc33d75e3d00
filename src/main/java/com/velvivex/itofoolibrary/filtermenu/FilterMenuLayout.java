package com.velvivex.itofoolibrary.filtermenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import com.velvivex.itofoolibrary.util.WidgetUtility;

/**
 * Full-size overlay that lays the items of its FilterMenu out on a ring: the first item sits in the
 * centre, the others on the ring of cells along the layout's edges (see onLayout), starting at the
 * top and going clockwise. While collapsed it is GONE; a touch outside every item collapses it.
 */
public class FilterMenuLayout extends FrameLayout {

    /**
     * Used only by the getter and setter; onLayout places items by the cell grid, not by this
     * radius.
     */
    private static final int DEFAULT_EXPANDED_RADIUS_DP = 130;
    private static final long ANIMATION_DURATION = 250;

    private int mExpandedRadius;
    /**
     * 0 collapsed, 1 fully expanded; the items' offsets from the centre are scaled by it while animating.
     */
    private float mProgress;
    private ValueAnimator mAnimator;
    private FilterMenu mMenu;

    public FilterMenuLayout(Context context) {
        super(context);
        init();
    }

    public FilterMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mExpandedRadius = WidgetUtility.dp2px(getContext(), DEFAULT_EXPANDED_RADIUS_DP);
        // Dims whatever is under the overlay to 60 % black (alpha 0x99 of 0xff).
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        setVisibility(GONE);
    }

    public int getExpandedRadius() {
        return mExpandedRadius;
    }

    public void setExpandedRadius(int radius) {
        mExpandedRadius = radius;
        requestLayout();
    }

    void setMenu(FilterMenu menu) {
        mMenu = menu;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes all the room it is offered, also under WRAP_CONTENT, so the ring is centred in the
        // parent.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // UNSPECIFIED lets each item take its natural size, whatever the size of the layout.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cx = (right - left) / 2;
        int cy = (bottom - top) / 2;
        int count = getChildCount();
        // The layout is cut into columns and rows of cells as large as the largest ring item. The
        // items share out the outer ring of cells, evenly, those that don't fit the next ring
        // inward, and so on, leaving out the cells under the centre icon, so none leaves the
        // layout or covers another.
        int cellW = 1;
        int cellH = 1;
        for (int i = 1; i < count; i++) {
            cellW = Math.max(cellW, getChildAt(i).getMeasuredWidth());
            cellH = Math.max(cellH, getChildAt(i).getMeasuredHeight());
        }
        // At least 3 by 3 cells, so the outer ring and a middle always exist. For example, a width
        // of 1080 with 144-wide items gives 7 columns of 154.3 px.
        int cols = Math.max(3, (right - left) / cellW);
        int rows = Math.max(3, (bottom - top) / cellH);
        float stepX = (float) (right - left) / cols;
        float stepY = (float) (bottom - top) / rows;
        // Child 0 is always the centre icon; its box is what the ring cells must not touch.
        View icon = getChildAt(0);
        Rect centre = new Rect(cx - icon.getMeasuredWidth() / 2, cy - icon.getMeasuredHeight() / 2,
                cx + icon.getMeasuredWidth() / 2, cy + icon.getMeasuredHeight() / 2);
        List<PointF> cells = new ArrayList<>();
        // Stops when every item has a cell or the next ring would be narrower or shorter than 2
        // cells.
        for (int ring = 0; cols - 2 * ring >= 2 && rows - 2 * ring >= 2 && cells.size() < count - 1; ring++) {
            // This ring of cells, ringW by ringH, is walked clockwise from its top centre.
            int ringW = cols - 2 * ring;
            int ringH = rows - 2 * ring;
            // Count of border cells. For example, a 7 by 9 ring has 2 * (7 + 9) - 4 = 28.
            int perimeter = 2 * (ringW + ringH) - 4;
            List<PointF> free = new ArrayList<>();
            for (int k = 0; k < perimeter; k++) {
                // The ringW / 2 shift starts the walk at the top centre. q then runs along the top
                // row, down the right column, back along the bottom row and up the left column.
                int q = (ringW / 2 + k) % perimeter;
                int col = q < ringW ? q : q < ringW + ringH - 1 ? ringW - 1 : q < 2 * ringW + ringH - 2 ? 2 * ringW + ringH - 3 - q : 0;
                int row = q < ringW ? 0 : q < ringW + ringH - 1 ? q - ringW + 1 : q < 2 * ringW + ringH - 2 ? ringH - 1 : perimeter - q;
                Rect cell = new Rect((int) ((ring + col) * stepX), (int) ((ring + row) * stepY),
                        (int) ((ring + col + 1) * stepX), (int) ((ring + row + 1) * stepY));
                if (!Rect.intersects(cell, centre)) {
                    free.add(new PointF(cell.exactCenterX(), cell.exactCenterY()));
                }
            }
            // Fewer wanted than free cells picks every (free / wanted)-th cell. For example, 5
            // items on 28 cells take indices 0, 5, 11, 16 and 22. Otherwise every free cell is
            // taken and the rest go inward.
            int wanted = count - 1 - cells.size();
            for (int k = 0; k < Math.min(wanted, free.size()); k++) {
                cells.add(free.get(wanted < free.size() ? k * free.size() / wanted : k));
            }
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int x = cx;
            int y = cy;
            // With no cell at all (the layout is too small), every item stays in the centre and
            // its alpha is left unchanged.
            if (i > 0 && !cells.isEmpty()) {
                // Items beyond the last cell stack on it instead of going out of range.
                PointF cell = cells.get(Math.min(i - 1, cells.size() - 1));
                x += (int) ((cell.x - cx) * mProgress);
                y += (int) ((cell.y - cy) * mProgress);
                child.setAlpha(mProgress);
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Right edge is left + w rather than x + w / 2, so odd widths are not cut by a pixel.
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the layout itself missed every item.
        if (event.getAction() == MotionEvent.ACTION_UP && mMenu != null && !isOnChild(event)) {
            mMenu.collapse(true);
        }
        // Consuming every event, ACTION_DOWN included, is what makes the later ACTION_UP arrive
        // here and keeps touches off the views beneath.
        return true;
    }

    private boolean isOnChild(MotionEvent event) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the ring; onDone runs once it is fully open.
     */
    void expand(boolean animated, final Runnable onDone) {
        setVisibility(VISIBLE);
        animateTo(1f, animated, onDone);
    }

    /**
     * Pulls the items back to the centre and hides the layout; onDone runs when it is hidden.
     */
    void collapse(boolean animated, final Runnable onDone) {
        // GONE only after the items are back in the centre, so the pull-back stays visible.
        animateTo(0f, animated, new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    private void animateTo(float target, boolean animated, final Runnable onDone) {
        // A cancelled run never calls its onDone (see mCanceled). A collapse interrupted by expand
        // therefore never hides the layout.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (!animated) {
            // Without animation, onDone runs before this call returns.
            mProgress = target;
            requestLayout();
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // Starts from the current progress, so a reversed animation continues from where the items
        // are.
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled && onDone != null) {
                    onDone.run();
                }
            }
        });
        mAnimator.start();
    }
}
