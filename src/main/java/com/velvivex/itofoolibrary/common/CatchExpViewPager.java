package com.velvivex.itofoolibrary.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages: multi-touch on a page can leave the pager with a pointer index it
 * no longer has, and ViewPager then throws IllegalArgumentException. The event is dropped instead.
 */
public class CatchExpViewPager extends ViewPager {
    private static final String TAG = "CatchExpViewPager";

    public CatchExpViewPager(Context context) {
        super(context);
    }

    public CatchExpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only IllegalArgumentException is caught; anything else still propagates.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onInterceptTouchEvent", e);
            // Not intercepting leaves the event to the child view.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onTouchEvent", e);
            // Reported as not handled, so the event is dropped rather than crashing the app.
            return false;
        }
    }
}
