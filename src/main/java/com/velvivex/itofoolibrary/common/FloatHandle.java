/*
 * Implements a FrameLayout handle that the user drags by touch and that snaps to the left or right
 * screen edge on release. A touch that never leaves a small radius counts as a click and goes to
 * FloatHandleListener. onTouchEvent records the finger-to-view offset on down and moves the view
 * on each move, using setX/setY under a FrameLayout parent or left/top margins under a
 * RelativeLayout or LinearLayout parent. On up it computes the edge position and animates there
 * through moveTo only in the FrameLayout case. show, hide and moveTo share the mIsShown and
 * mIsAnimating flags, which timers set after each animation's length; the layout needs an
 * ImageView with id handle_image.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.velvivex.itofoolibrary.R;

public class FloatHandle extends FrameLayout {
    /**
     * Length of the moveTo slide in milliseconds (300 ms), also the delay before mIsAnimating is
     * cleared.
     */
    private static final int DOCK_DURATION = 3 * 100;
    /**
     * Length of the show and hide fades (500 ms); mIsShown and mIsAnimating change only after this
     * delay.
     */
    private static final int HIDE_SHOW_DURATION = 5 * 100;

    private static final String LOG_TAG = "FloatHandle";

    private boolean mIsShown = true;
    private boolean mIsAnimating = false;
    private boolean mDragEnabled = true;

    private FloatHandleListener mListener;
    /**
     * Pixel height of the system status bar, read once at construction; 0 when the host window is
     * fullscreen or the platform dimension is absent.
     */
    private int mStatusBarHeight = 0;

    public FloatHandle(Context context) {
        super(context);
        init();
    }

    public FloatHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FloatHandle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // initialize
    private void init() {

        // get status bar height
        mStatusBarHeight = getStatusBarHeight();
        Log.i(LOG_TAG, "FloatHandle init(), status-bar height: "
                + mStatusBarHeight);
    }

    public void setHandleListener(FloatHandleListener listener) {
        mListener = listener;
    }

    /**
     * Toggle
     */
    public void toggle() {
        // Decides on mIsShown, which flips only when the previous show or hide timer fires, so a
        // second toggle within 500 ms repeats the same action.
        if (mIsShown)
            hide();
        else
            show();
    }

    /**
     * @return true if the FloatHandle is currently shown, false otherwise
     */
    public boolean isShown() {
        // Overrides View.isShown, so callers get this flag rather than the view's visibility up
        // the parent chain.
        return mIsShown;
    }
    public void setIsShown(boolean isShown) {
         mIsShown = isShown;
    }

    /**
     * @return true if the FloatHandle is currently animating, false otherwise
     */
    public boolean isAnimating() {
        return mIsAnimating;
    }

    /**
     * Enables/disables dragging the button
     */
    public void setDragEnabled(boolean enabled) {
        // When false, onTouchEvent hands every event to the default FrameLayout handling, so
        // neither dragging nor the onClick callback happens.
        mDragEnabled = enabled;
    }

    /**
     * @return Whether dragging the button is enabled
     */
    public boolean isDraggable() {
        return mDragEnabled;
    }

    /**
     * Animates the appearance of the button into view
     */
    public void show() {
        // cancel any current animation
        if (mIsAnimating)
            this.animate().cancel();

        // Set now and cleared by the timer below after 500 ms, not by an animation callback.
        mIsAnimating = true;

        // fade in
        setVisibility(View.VISIBLE);
        // Fades to full opacity; alpha(1) sets the end value. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the UI thread.
        this.animate().setDuration(HIDE_SHOW_DURATION).alphaBy(0).alpha(1)
                .start();

        // what we need to do after the animation finishes
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsShown = true;
                mIsAnimating = false;
                setVisibility(View.VISIBLE);
            }
        }, HIDE_SHOW_DURATION);
    }

    /**
     * Animates the disappearance of the button
     */
    public void hide() {
        if (mIsAnimating)
            this.animate().cancel();

        // The view stays VISIBLE while fading to alpha 0 and switches to GONE only when the timer
        // fires.
        mIsAnimating = true;
        // play the animation
        this.animate().setDuration(HIDE_SHOW_DURATION).alpha(0).start();

        // what we need to do after the animation ends
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsShown = false;
                mIsAnimating = false;
                setVisibility(View.GONE);
            }
        }, HIDE_SHOW_DURATION);
    }

    /**
     * Animates the movement of the dock button to the given position
     *
     * @param x
     *            The x position to move to
     * @param y
     *            The y position to move to
     */
    public void moveTo(float x, float y) {
        // cancel any current animation
        if (mIsAnimating)
            this.animate().cancel();
        mIsAnimating = true;

        // move to the given spot
        invalidate();
        // withLayer, which draws through a hardware layer during the animation, is used only from
        // API 16; API 12 to 15 animate without it, and below API 12 nothing moves, though the flag
        // is still set and cleared.
        if (Utils.supportsAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
            // Both calls target the same ViewPropertyAnimator, so x and y slide together over 300
            // ms; it starts by itself on the next frame without start().
            this.animate().y(y).setDuration(DOCK_DURATION).withLayer();
            this.animate().x(x).setDuration(DOCK_DURATION).withLayer();
        } else if (Utils.supportsAPILevel(Build.VERSION_CODES.HONEYCOMB_MR1)) {
            this.animate().y(y).setDuration(DOCK_DURATION);
            this.animate().x(x).setDuration(DOCK_DURATION);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // what we need to to after the animation ends
                mIsAnimating = false;
            }
        }, DOCK_DURATION);

    }

    /**
     * Returns 0 for fullscreen windows; otherwise looks up the platform's status_bar_height
     * dimension by name, and a 0 id from getIdentifier leaves the result at 0.
     */
    private int getStatusBarHeight() {
        // if we're in a fullscreen application, we don't have a status bar
        if (isFullScreen())
            return 0;

        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isFullScreen() {
        // Unwraps the context to reach the Activity; without one the view is treated as not
        // fullscreen.
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        if (!(context instanceof Activity))
            return false;
        return (((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Interface containing methods to be called when certain dock button
     * actions occur
     */
    public interface FloatHandleListener {
        /**
         * The method fired when the dock button is clicked
         */
        void onClick();

    }

    private static class Utils {
        /**
         * @return The API level of the device
         */
        public static int getAPILevel() {
            return android.os.Build.VERSION.SDK_INT;
        }

        /**
         * @param apiLevel
         *            The API level to check for "greater than or equal to"
         * @return Whether or not this device is above or equal to the given API
         *         level
         */
        public static boolean supportsAPILevel(int apiLevel) {
            return getAPILevel() >= apiLevel;
        }
    }

    public void setText(String text) {

    }

    /**
     * Raw screen position of the finger at ACTION_DOWN, used to measure the tap radius.
     */
    private float startX = 0;
    private float startY = 0;
    /**
     * Distance from the view's origin (its x/y, or its left/top margins) to the finger at
     * ACTION_DOWN, so the view keeps the same grip under the finger while dragged.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;

    private int mState = 0; // 0:Down 1:Move 2:Up

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!mDragEnabled) return super.onTouchEvent(ev);
        int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                mState = 0;
                ((ImageView) findViewById(R.id.handle_image)).setImageResource(R.drawable.draggable_handle_pressed);
                // With any other layout-param type the offsets keep their values from the previous
                // touch, and the move and up branches below change nothing.
                if(getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    mOffsetX = ev.getRawX() - getX();
                    mOffsetY = ev.getRawY() - getY();
                }
                else if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    mOffsetX = ev.getRawX() - params.leftMargin;
                    mOffsetY = ev.getRawY() - params.topMargin;
                }
                else if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                    mOffsetX = ev.getRawX() - params.leftMargin;
                    mOffsetY = ev.getRawY() - params.topMargin;
                }
                startX = ev.getRawX();
                startY = ev.getRawY();
                return true;
            case (MotionEvent.ACTION_MOVE):
                if(mState == 0) {
                    // Until the finger leaves a box of 8 dp each way around the down point, moves
                    // are swallowed so a shaky tap still counts as a click; at density 3.0 that is
                    // 24 px.
                    int mDotRadius = 8;
                    float mTouchRadius = mDotRadius * getResources().getDisplayMetrics().density;
                    if (Math.abs(ev.getRawX() - startX) < mTouchRadius && Math.abs(ev.getRawY() - startY) < mTouchRadius) {
                        return true;
                    }
                }

                // FrameLayout children move by setX/setY; the other parents get new left/top
                // margins and a relayout, with right and bottom margins forced to 0.
                if(getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    setX(ev.getRawX() - mOffsetX);
                    setY(ev.getRawY() - mOffsetY);
                }
                else if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.setMargins((int) (ev.getRawX() - mOffsetX), (int) (ev.getRawY() - mOffsetY), 0, 0);
                    setLayoutParams(params);
                }
                else if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                    params.setMargins((int) (ev.getRawX() - mOffsetX), (int) (ev.getRawY() - mOffsetY), 0, 0);
                    setLayoutParams(params);
                }
                // Once set, later small moves are no longer filtered and ACTION_UP will not report
                // a click.
                mState = 1;
                return true;
            case (MotionEvent.ACTION_UP) :
                if(mState == 0) {
                    if(mListener != null) mListener.onClick();
                }
                else {
                    int[] locations = new int[] {0, 0};
                    getLocationOnScreen(locations);

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int width = getWidth();
                    int height = getHeight();

                    // x minus mOffsetX ends up as 0 or widthPixels - width, the left or right
                    // screen edge. E.g. screen 1080 px, width 120, offset 30: release at raw x 400
                    // gives 430 < 540, target 0; at 800, target 960.
                    float x = ev.getRawX() + mOffsetX < metrics.widthPixels / 2 ? mOffsetX : (metrics.widthPixels - width + mOffsetX);
                    // Finger's distance below the view's on-screen top.
                    float y = ev.getRawY() - locations[1];
                    // If the finger minus the offset is above the screen top the target is 0; if
                    // the view's bottom passes heightPixels, height 120, offset 30 and screen 1920
                    // give 1920 + 30 - 120 - 30 = 1800; otherwise the view stays where dragged.
                    y = ev.getRawY() - mOffsetY < 0 ? mOffsetY : (ev.getRawY() - y + height > metrics.heightPixels ? (metrics.heightPixels + y - height) : (ev.getRawY()));
                    // Only the FrameLayout case animates through moveTo; the margin cases jump
                    // straight to the target.
                    if(getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        moveTo(x - mOffsetX, y - mOffsetY);
                    }
                    else if(getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                        params.setMargins((int) (x - mOffsetX), (int) (y - mOffsetY), 0, 0);
                        setLayoutParams(params);
                    }
                    else if(getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
                        params.setMargins((int) (x - mOffsetX), (int) (y - mOffsetY), 0, 0);
                        setLayoutParams(params);
                    }
                }
                mState = 2;
                ((ImageView) findViewById(R.id.handle_image)).setImageResource(R.drawable.draggable_handle_normal);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
}
