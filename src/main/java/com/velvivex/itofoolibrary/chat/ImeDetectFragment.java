/*
 * Tracks whether the soft keyboard is open and tells registered observers when that state flips.
 * It compares the usable height reported by the layout against the screen height minus any showing
 * action bar. The layout calls onDisplayHeightChanged on each height change, and onActivityCreated
 * must run first so that the stored screen height is set.
 */
package com.velvivex.itofoolibrary.chat;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.HashSet;
import java.util.Set;

public class ImeDetectFragment extends ZFragment implements ImeUtil.ImeStateHost{

    private static final String TAG = "ImeDetectFragment";
    private int mLastScreenHeight;
    private boolean mImeOpen;
    /**
     * A HashSet ignores duplicate registrations, and the order in which observers are notified is
     * unspecified.
     */
    private final Set<ImeUtil.ImeStateObserver> mImeStateObservers = new HashSet<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Remember the screen height so later height changes can be told apart
        // from orientation changes.
        mLastScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Log.d(TAG, "onActivityCreated, mLastScreenHeight = " + mLastScreenHeight);
    }

    private boolean mDestroyed;
    @Override
    public void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
    }

    public boolean getIsDestroyed(){
        return mDestroyed;
    }

    @Override
    public void onDisplayHeightChanged(int usableHeight) {
        // If the display height is changing that strongly implies an orientation change. Skip it.
        //必须在前一刀调用，在后面的代码中mLastScreenHeight已经用新的高度做了更新
        float density = getResources().getDisplayMetrics().density;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // A change in the screen height itself is taken as a rotation: the new height is stored
        // and this call returns early, leaving mImeOpen unchanged until the next height change.
        if (screenHeight != mLastScreenHeight) {
            mLastScreenHeight = screenHeight;
            Log.d(TAG, "onDisplayHeightChanged  screenHeight: " + screenHeight + " lastScreenHeight: " + mLastScreenHeight+" Skipped, appears to be orientation change.");
            return;
        }

        // Subtract the action bar height when it is showing.
        int availableHeight = screenHeight;

        ActionBar ab = getActionBarBaseActivity().getActionBar();
        if (null != ab && ab.isShowing()) {
            int abHeight = ab.getHeight();
            availableHeight -= abHeight;
        }

        // usableHeight arrives as a MeasureSpec, so only its size part is used.
        int usableHeightSansStatus = View.MeasureSpec.getSize(usableHeight);
        boolean wasOpen = mImeOpen;
        // The keyboard counts as open when more than 100dp of height is missing. Example: at
        // density 2 the threshold is 200px; an available height of 1800 and a usable height of
        // 1100 leave 700, so the keyboard is open.
        mImeOpen = availableHeight - usableHeightSansStatus > (int) (density * 100.0F);
        Log.d(TAG, "onDisplayHeightChanged imeWasOpen: " + wasOpen + " mImeOpen: " + mImeOpen
                + " screenHeight: " + availableHeight + " height: " + usableHeightSansStatus);
        // Observers hear only transitions, not every measure pass.
        if (wasOpen != mImeOpen) {
            for (ImeUtil.ImeStateObserver observer : mImeStateObservers) {
                observer.onImeStateChanged(mImeOpen);
            }
        }
    }

    @Override
    public void registerImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.add(observer);
    }

    @Override
    public void unregisterImeStateObserver(ImeUtil.ImeStateObserver observer) {
        mImeStateObservers.remove(observer);
    }

    @Override
    public boolean isImeOpen() {
        return mImeOpen;
    }
}
