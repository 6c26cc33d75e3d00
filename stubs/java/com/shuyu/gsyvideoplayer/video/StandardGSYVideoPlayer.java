/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer: the
 * VideoView player of GSYVideoPlayer with a top bar (back button, title), a full-screen button and,
 * in full screen, a lock button that hides the controls and reports to the LockClickListener.
 */
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.util.Map;

public class StandardGSYVideoPlayer extends GSYVideoPlayer {

    private final LinearLayout mTopBar;
    private final ImageView mBackButton;
    private final TextView mTitleTextView;
    private final ImageView mFullscreenButton;
    private final ImageView mLockButton;
    private LockClickListener mLockClickListener;
    private boolean mNeedLockFull;
    private boolean mLocked;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTopBar = new LinearLayout(context);
        mTopBar.setOrientation(LinearLayout.HORIZONTAL);
        mTopBar.setGravity(Gravity.CENTER_VERTICAL);
        mTopBar.setBackgroundColor(0x80000000);
        mBackButton = new ImageView(context);
        mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
        mTopBar.addView(mBackButton);
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setVisibility(View.GONE);
        mTopBar.addView(mTitleTextView);
        addView(mTopBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        mLockButton = new ImageView(context);
        mLockButton.setImageResource(android.R.drawable.ic_lock_lock);
        mLockButton.setVisibility(View.GONE);
        mLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocked = !mLocked;
                int controls = mLocked ? View.GONE : View.VISIBLE;
                mTopBar.setVisibility(controls);
                mFullscreenButton.setVisibility(controls);
                if (mLockClickListener != null) {
                    mLockClickListener.onClick(v, mLocked);
                }
            }
        });
        addView(mLockButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
    }

    /**
     * Filled in by GSYVideoOptionBuilder.build.
     */
    public void setUp(String url, Map<String, String> mapHeadData, String title,
                      GSYSampleCallBack videoAllCallBack, GSYVideoProgressListener progressListener,
                      LockClickListener lockClickListener, boolean needLockFull) {
        setUp(url, mapHeadData, title, videoAllCallBack, progressListener);
        mTitleTextView.setText(title);
        mLockClickListener = lockClickListener;
        mNeedLockFull = needLockFull;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public View getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /**
     * Whether OrientationUtils may rotate the screen with the device.
     */
    public boolean isRotateWithSystem() {
        // Fixed at true in this stub, whereas the library returns a field that setRotateWithSystem
        // changes, true by default.
        return true;
    }

    /**
     * Landscape enters full screen and portrait leaves it.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startWindowFullscreen(activity, hideActionBar, hideStatusBar);
        } else {
            exitFullscreen();
        }
    }

    @Override
    protected void onFullscreenChanged(boolean fullscreen) {
        if (!fullscreen && mLocked) {
            mLocked = false;
            mTopBar.setVisibility(View.VISIBLE);
            mFullscreenButton.setVisibility(View.VISIBLE);
        }
        mLockButton.setVisibility(fullscreen && mNeedLockFull ? View.VISIBLE : View.GONE);
    }
}
