/*
 * Stand-in for com.androidadvance.topsnackbar.TSnackbar (the TopSnackbar library is on no
 * registry): a message bar shown at the top of the window's content for a while, then removed.
 * Its text view has the id R.id.snackbar_text, as in the library, so callers can style it.
 */
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

public final class TSnackbar {

    public static final int LENGTH_LONG = 0;

    private static final int LONG_DURATION_MS = 2750;

    /**
     * The bar: a horizontal LinearLayout holding the message TextView.
     */
    public static class SnackbarLayout extends LinearLayout {

        private final TextView mMessageView;

        public SnackbarLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setBackgroundColor(0xff323232);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            setPadding(padding, padding, padding, padding);
            mMessageView = new TextView(context);
            mMessageView.setId(R.id.snackbar_text);
            mMessageView.setTextColor(Color.WHITE);
            addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        TextView getMessageView() {
            return mMessageView;
        }
    }

    private final ViewGroup mTargetParent;
    private final SnackbarLayout mView;
    private int mDuration;

    private TSnackbar(ViewGroup parent) {
        mTargetParent = parent;
        mView = new SnackbarLayout(parent.getContext());
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        TSnackbar snackbar = new TSnackbar(findSuitableParent(view));
        snackbar.mView.getMessageView().setText(text);
        snackbar.mDuration = duration;
        return snackbar;
    }

    public static TSnackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    /**
     * The view itself when it is a FrameLayout (the content or decor view), else the nearest
     * FrameLayout above it.
     */
    private static ViewGroup findSuitableParent(View view) {
        // Takes the nearest FrameLayout. TSnackbar, like Snackbar, climbs on to the content view
        // unless it meets a CoordinatorLayout first.
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                return (ViewGroup) current;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return (ViewGroup) view.getRootView();
    }

    public View getView() {
        return mView;
    }

    public void show() {
        // There is no queue: each show() adds its bar at once. TSnackbar shows one bar at a time.
        if (mView.getParent() == null) {
            mTargetParent.addView(mView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mView.getParent() == mTargetParent) {
                    mTargetParent.removeView(mView);
                }
            }
        }, mDuration == LENGTH_LONG ? LONG_DURATION_MS : mDuration);
    }
}
