/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.utils.OrientationUtils: turns the
 * activity between portrait and landscape, by the full-screen button or, while enabled, by the
 * device's orientation sensor.
 */
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public class OrientationUtils {

    private final Activity mActivity;
    private final GSYVideoPlayer mVideoPlayer;
    private final OrientationEventListener mOrientationEventListener;
    private boolean mLandscape;

    public OrientationUtils(Activity activity, GSYVideoPlayer videoPlayer) {
        mActivity = activity;
        mVideoPlayer = videoPlayer;
        mOrientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Turns follow the sensor even when the system auto-rotate setting is off, and
                // mVideoPlayer is never asked; the library's OrientationUtils skips sensor turns
                // while auto-rotate is off if the player's isRotateWithSystem() is true.
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean landscape = (rotation > 60 && rotation < 120) || (rotation > 240 && rotation < 300);
                boolean portrait = rotation < 30 || rotation > 330;
                if (landscape && !mLandscape) {
                    setLandscape(true);
                } else if (portrait && mLandscape) {
                    setLandscape(false);
                }
            }
        };
        setEnable(true);
    }

    private void setLandscape(boolean landscape) {
        mLandscape = landscape;
        mActivity.setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Follows the orientation sensor while enabled.
     */
    public void setEnable(boolean enable) {
        if (enable && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        } else {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Toggles between portrait and landscape.
     */
    public void resolveByClick() {
        setLandscape(!mLandscape);
    }

    /**
     * Back to portrait; returns 0.
     */
    public int backToProtVideo() {
        if (mLandscape) {
            setLandscape(false);
        }
        return 0;
    }

    public void releaseListener() {
        mOrientationEventListener.disable();
    }
}
