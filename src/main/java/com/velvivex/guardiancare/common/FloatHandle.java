/*
 * Draggable floating handle. A tap calls the registered listener, and a drag past a small
 * threshold moves the view with the finger. On release the view docks to the nearer left or right
 * screen edge while staying vertically on screen. Position is applied through setX/setY for
 * FrameLayout parents, or through left and top margins for RelativeLayout and LinearLayout
 * parents. show, hide and moveTo run view property animations and set mIsAnimating, which a
 * delayed runnable clears after the duration, so a running animation is cancelled before the next
 * one starts.
 */
package com.velvivex.guardiancare.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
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

import com.velvivex.guardiancare.R;

public class FloatHandle extends FrameLayout {
	private final static String LOG_TAG = "FloatHandle";

	/**
	 * Milliseconds; the delayed runnables in show and hide wait this same time before updating
	 * state.
	 */
	private static final int HIDE_SHOW_DURATION = 500;
	private static final int DOCK_DURATION = 300;

	/**
	 * Logical shown state, changed only when the show or hide delay ends, so it lags the fade by
	 * up to HIDE_SHOW_DURATION.
	 */
	private boolean mIsShown = true;

	private boolean mIsAnimating = false;

	private boolean mDragEnabled = true;

	/**
	 * Measured once at construction; 0 when the host window is full screen or the system has no
	 * such dimension.
	 */
	private int mStatusBarHeight = 0;

	private static class Utils {
		public static int getAPILevel() {
			return android.os.Build.VERSION.SDK_INT;
		}

		public static boolean supportsAPILevel(int level) {
			return getAPILevel() >= level;
		}
	}

	public interface FloatHandleListener {
		public void onClick();
	}

	private FloatHandleListener mListener;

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

	private void init() {
		// 获取status bar 的高度
		mStatusBarHeight = getStatusBarHeight();
		Log.i(LOG_TAG, "FloatHandle init()" + ", status-bar height: " + mStatusBarHeight);
	}

	public void setText(String string) {
	}

	public void setHandleListener(FloatHandleListener lst) {
		mListener = lst;
	}

	public void toggle() {
		if (mIsShown)
			hide();
		else
			show();
	}

	public boolean isShown() {
		return mIsShown;
	}

	public void setIsShown(boolean shown) {
		mIsShown = shown;
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public boolean isDraggable() {
		return mDragEnabled;
	}

	public void show() {
		// 取消其他动画
		if (mIsAnimating) {
			animate().cancel();
		}
		mIsAnimating = true;
		setVisibility(View.VISIBLE);
		// alpha(1) sets the end value, so the fade runs from the current alpha to fully opaque;
		// the view is made visible first so the fade can be seen.
		animate().setDuration(HIDE_SHOW_DURATION).alphaBy(0).alpha(1).start();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsShown = true;
				mIsAnimating = false;
				setVisibility(View.VISIBLE);
			}
		}, HIDE_SHOW_DURATION);
	}

	public void hide() {

		if (mIsAnimating) {
			animate().cancel();
		}
		mIsAnimating = true;
		animate().setDuration(HIDE_SHOW_DURATION).alpha(0).start();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsShown = false;
				mIsAnimating = false;
				// GONE rather than just transparent, so the hidden handle takes no layout space
				// and gets no touches.
				setVisibility(View.GONE);
			}
		}, HIDE_SHOW_DURATION);
	}

	public void moveTo(float x, float y) {
		if (mIsAnimating) {
			animate().cancel();
		}
		mIsAnimating = true;
		invalidate();
		if (Utils.supportsAPILevel(android.os.Build.VERSION_CODES.JELLY_BEAN)) {
			// The animators start on their own at the next frame; withLayer renders through a
			// hardware layer on API 16 and later. Below API 12 nothing is animated and the view
			// stays put, though mIsAnimating still clears after DOCK_DURATION.
			animate().y(y).setDuration(DOCK_DURATION).withLayer();
			animate().x(x).setDuration(DOCK_DURATION).withLayer();
		} else if (Utils.supportsAPILevel(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)) {
			animate().y(y).setDuration(DOCK_DURATION);
			animate().x(x).setDuration(DOCK_DURATION);
		}
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsAnimating = false;
			}
		}, DOCK_DURATION);
	}

	private int getStatusBarHeight() {
		int height = 0;
		if (!isFullScreen()) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				height = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return height;
	}

	public boolean isFullScreen() {
		// Unwraps the context to reach the Activity; without one the view is treated as not
		// full screen.
		Context context = getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
			context = ((ContextWrapper) context).getBaseContext();
		if (!(context instanceof Activity))
			return false;
		int flg = ((Activity) context).getWindow().getAttributes().flags;
		if ((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
			return true;
		else
			return false;
	}

	private float mOffsetX = 0.0f;
	private float mOffsetY = 0.0f;

	/**
	 * Touch phase: 0 from down until the finger leaves the slop box, 1 while dragging, 2 after
	 * release; ACTION_UP treats 0 as a tap.
	 */
	private int mState = 0;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragEnabled) {
			return super.onTouchEvent(ev);
		}

		final int actionMasked = MotionEventCompat.getActionMasked(ev);
		switch (actionMasked) {
		case MotionEvent.ACTION_DOWN: {
			mState = 0;
			((ImageView) findViewById(R.id.handle_image)).setImageResource(R.drawable.draggable_handle_pressed);
			if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
				// Offset from the view's top-left corner to the finger, so the moving view keeps
				// the same grip point; it is measured against getX/getY for FrameLayout parents
				// and against the margins for the others.
				mOffsetX = ev.getRawX() - getX();
				mOffsetY = ev.getRawY() - getY();
			} else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				mOffsetX = ev.getRawX() - lp.leftMargin;
				mOffsetY = ev.getRawY() - lp.topMargin;
			} else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
				mOffsetX = ev.getRawX() - lp.leftMargin;
				mOffsetY = ev.getRawY() - lp.topMargin;
			}
			startX = ev.getRawX();
			startY = ev.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (mState == 0) {
				float density = getResources().getDisplayMetrics().density;
				// Slop of 8 dp; on a density 2 screen the finger must move 16 px on either axis
				// before dragging starts, so small jitters still count as taps.
				float delta = 8.0f * density;
				if (Math.abs(ev.getRawX() - startX) < delta && Math.abs(ev.getRawY() - startY) < delta) {
					break;
				}
			}
			if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
				setX(ev.getRawX() - mOffsetX);
				setY(ev.getRawY() - mOffsetY);
			} else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				lp.setMargins((int) (ev.getRawX() - mOffsetX), (int) (ev.getRawY() - mOffsetY), 0, 0);
				setLayoutParams(lp);
			} else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
				lp.setMargins((int) (ev.getRawX() - mOffsetX), (int) (ev.getRawY() - mOffsetY), 0, 0);
				setLayoutParams(lp);
			}
			mState = 1;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (mState == 0) {
				// A release without dragging is a click, so the listener must be set before the
				// first tap.
				mListener.onClick();
			} else {
				float destX = 0.0f;
				float destY = 0.0f;

				int[] location = { 0, 0 };
				getLocationOnScreen(location);

				
				DisplayMetrics dm = getResources().getDisplayMetrics();

				float fff = getWidth() / 2;
				
				// X轴位置
				destY = ev.getRawY();
				// Finger distance below the view's on-screen top edge, used to keep the whole view
				// inside the screen height.
				float yyy = ev.getRawY() - location[1];
				// Docks left when the finger plus its offset lies in the left half, otherwise
				// right. Example: a 1080 px wide screen, a 120 px view and a finger offset of 40;
				// left gives x = 40 - 40 = 0, right gives 1080 - 120 + 40 - 40 = 960.
				if (ev.getRawX() + mOffsetX < dm.widthPixels / 2) {
					destX = 0.0f + mOffsetX;
				} else {
					destX = dm.widthPixels - getWidth() + mOffsetX;
				}
				// Keeps the top at or below 0 and the bottom within the screen. Example: screen
				// height 1920, view 120 px tall, yyy 40; destY becomes 1920 + 40 - 120 = 1840, so
				// the on-screen top (destY - yyy) is 1800, flush with the bottom.
				if (destY - mOffsetY < 0) {
					destY = 0.0f + mOffsetY;
				} else if (destY - yyy + getHeight() > dm.heightPixels) {
					destY = dm.heightPixels + yyy - getHeight();
				}

				if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
					// Only the FrameLayout branch animates; margin-based parents jump straight to
					// the docked spot.
					moveTo(destX - mOffsetX, destY - mOffsetY);
				} else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
					lp.setMargins((int) (destX - mOffsetX), (int) (destY - mOffsetY), 0, 0);
					setLayoutParams(lp);
				} else if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
					lp.setMargins((int) (destX - mOffsetX), (int) (destY - mOffsetY), 0, 0);
					setLayoutParams(lp);
				}
			}
			mState = 2;
			((ImageView) findViewById(R.id.handle_image)).setImageResource(R.drawable.draggable_handle_normal);
			break;
		}
		}
		// Consuming every event while dragging is enabled keeps the whole gesture here, so taps
		// reach mListener rather than the view's own click handling.
		return true;
	}

	private float startX = 0.0f;
	private float startY = 0.0f;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
