/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer (the library is
 * on no registry): a FrameLayout around android.widget.VideoView with its MediaController, playing
 * a URL with request headers and reporting prepare / completion / error / progress / full screen
 * to the callbacks set by GSYVideoOptionBuilder. Full screen is this same view with the window's
 * status bar hidden (no separate full-window player).
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;

import java.util.Map;

public class GSYVideoPlayer extends FrameLayout {

    private static final int PROGRESS_INTERVAL_MS = 1000;

    protected final VideoView mVideoView;
    protected String mUrl;
    protected Map<String, String> mMapHeadData;
    protected String mTitle;
    protected GSYSampleCallBack mVideoAllCallBack;
    protected GSYVideoProgressListener mProgressListener;
    protected boolean mIfCurrentIsFullscreen;
    private boolean mPausedByLifecycle;
    private int mBufferPercent;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mProgressListener != null && mVideoView.isPlaying()) {
                int duration = mVideoView.getDuration();
                int position = mVideoView.getCurrentPosition();
                int percent = duration > 0 ? (int) (position * 100L / duration) : 0;
                mProgressListener.onProgress(percent, mBufferPercent, position, duration);
            }
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideoView.setMediaController(new MediaController(context));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        mBufferPercent = percent;
                    }
                });
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onPrepared(mUrl, mTitle, GSYVideoPlayer.this);
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onAutoComplete(mUrl, mTitle, GSYVideoPlayer.this);
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mVideoAllCallBack != null) {
                    // Playback errors reach onClickStartError here, while the library reports them
                    // through onPlayError, which this stub's GSYSampleCallBack lacks. Returning
                    // false also lets VideoView show its own error dialog and then call the
                    // completion listener, so onAutoComplete fires after an error too.
                    mVideoAllCallBack.onClickStartError(mUrl, mTitle, GSYVideoPlayer.this);
                }
                return false;
            }
        });
    }

    /**
     * Filled in by GSYVideoOptionBuilder.build.
     */
    public void setUp(String url, Map<String, String> mapHeadData, String title,
                      GSYSampleCallBack videoAllCallBack, GSYVideoProgressListener progressListener) {
        mUrl = url;
        mMapHeadData = mapHeadData;
        mTitle = title;
        mVideoAllCallBack = videoAllCallBack;
        mProgressListener = progressListener;
    }

    public void startPlayLogic() {
        if (mUrl == null) {
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onClickStartError(null, mTitle, this);
            }
            return;
        }
        mVideoView.setVideoURI(Uri.parse(mUrl), mMapHeadData);
        mVideoView.start();
        removeCallbacks(mProgressTask);
        post(mProgressTask);
    }

    public void onVideoPause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mPausedByLifecycle = true;
        }
    }

    /**
     * Plays on where onVideoPause stopped; seek is kept for the library's signature, the position
     * is never lost here.
     */
    public void onVideoResume(boolean seek) {
        if (mPausedByLifecycle) {
            mPausedByLifecycle = false;
            mVideoView.start();
        }
    }

    public void release() {
        removeCallbacks(mProgressTask);
        mVideoView.stopPlayback();
        if (mIfCurrentIsFullscreen) {
            GSYVideoManager.setFullscreenPlayer(null);
        }
    }

    /**
     * Always null: full screen is shown by this player itself.
     */
    public GSYVideoPlayer getFullWindowPlayer() {
        return null;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public void startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (mIfCurrentIsFullscreen) {
            return;
        }
        mIfCurrentIsFullscreen = true;
        // The actionBar argument is ignored here; the library hides the action bar when it is
        // true.
        if (statusBar && context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        GSYVideoManager.setFullscreenPlayer(this);
        onFullscreenChanged(true);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mUrl, mTitle, this);
        }
    }

    public void exitFullscreen() {
        if (!mIfCurrentIsFullscreen) {
            return;
        }
        mIfCurrentIsFullscreen = false;
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        GSYVideoManager.setFullscreenPlayer(null);
        onFullscreenChanged(false);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onQuitFullscreen(mUrl, mTitle, this);
        }
    }

    /**
     * For subclasses that show other controls in full screen.
     */
    protected void onFullscreenChanged(boolean fullscreen) {
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProgressTask);
        super.onDetachedFromWindow();
    }
}
