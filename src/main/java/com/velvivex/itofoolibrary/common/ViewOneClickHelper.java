/*
 * Abstract click listener that accepts one click and then disables both the clicked view and a
 * reference view until setEnable(true) is called. Register the wrapper from getOneClickListener;
 * it records the clicked view, drops clicks on disabled views, and disables the view before
 * calling the subclass's onClick.
 */
package com.velvivex.itofoolibrary.common;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ViewOneClickHelper implements View.OnClickListener {

    /**
     * Weak references keep the helper from holding views alive.
     */
    private final WeakReference<View> mReferenceView;
    /**
     * Records the first view clicked through the wrapper, so setEnable can re-enable it later.
     */
    private WeakReference<View> mClickView;

    public ViewOneClickHelper(View view) {
        mReferenceView = new WeakReference<View>(view);
    }

    /**
     * Each call returns a new wrapper, but all wrappers share mClickView.
     */
    public View.OnClickListener getOneClickListener() {
        return new InnerOnClickListener();
    }

    /**
     * Call this with true once the click's work is done, so the next click is accepted.
     */
    public void setEnable(boolean enable) {
        View view = mReferenceView.get();
        if(view != null) {
            view.setEnabled(enable);
        }
        if(mClickView != null) {
            view = mClickView.get();
            if(view != null) {
                view.setEnabled(enable);
            }
        }
    }

    private class InnerOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the first clicked view is recorded; clicks on other views through the same
            // helper are not tracked.
            if(mClickView == null) {
                mClickView = new WeakReference<View>(v);
            }
            if(v.isEnabled() == false) {
                return;
            }
            // The view is disabled before delegating, so further taps return early at the check
            // above.
            v.setEnabled(false);
            ViewOneClickHelper.this.onClick(v);
        }
    }
}
