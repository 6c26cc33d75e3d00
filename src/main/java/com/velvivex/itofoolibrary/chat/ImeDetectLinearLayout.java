/*
 * A FrameLayout that reports changes in its own measured height to an ImeStateHost, which uses
 * them to decide whether the keyboard is open.
 */
package com.velvivex.itofoolibrary.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class ImeDetectLinearLayout extends FrameLayout {
    private ImeUtil.ImeStateHost mHost;

    public ImeDetectLinearLayout(Context context) {
        super(context);
    }

    public ImeDetectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDetectLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImeDetectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int beforeHeight = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("ImeDetectLinearLayout", "onMeasure measuredHeight: " + beforeHeight + " getMeasuredHeight(): " + getMeasuredHeight());
        // The height is compared before and after measuring, so the host hears only real changes,
        // including the first measure from 0; setImeStateHost must therefore be called before the
        // first measure pass.
        if (beforeHeight != getMeasuredHeight()) {
            mHost.onDisplayHeightChanged(heightMeasureSpec);
        }
    }

    public void setImeStateHost(ImeUtil.ImeStateHost host) {
        mHost = host;
    }
}
