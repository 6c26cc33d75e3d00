/*
 * Video player screen, with an optional fullscreen mode, built on GSYVideoPlayer. A caller starts
 * it with a URL and a title as intent extras; onCreate builds a StandardGSYVideoPlayer with the
 * session cookies attached and starts playback. OrientationUtils stays disabled until the video is
 * prepared, then follows the player's system-rotation setting, and it is turned off while the
 * fullscreen lock is on. Lifecycle callbacks pass pause, resume and release to whichever player is
 * current: the fullscreen window player if one is open, else the inline one.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.velvivex.itofoolibrary.network.Network;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerActivity extends AppCompatActivity {

    StandardGSYVideoPlayer videoPlayer;

    OrientationUtils orientationUtils;

    /**
     * Set once the player reports the video is prepared; together with isPause it decides whether
     * configuration changes are passed on.
     */
    private boolean isPlay;
    private boolean isPause;

    /**
     * Puts the URL and title into the intent and starts the activity; the activity the system
     * shows reads them back in onCreate.
     */
    public static VideoPlayerActivity startVideoPlayerActivity(Context context, String videourl, String videoname) {
        VideoPlayerActivity activity = new VideoPlayerActivity();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("videourl", videourl);
        intent.putExtra("videoname", videoname);
        context.startActivity(intent);

        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String videourl = getIntent().getStringExtra("videourl");
        String videoname = getIntent().getStringExtra("videoname");

        // Selects the platform media player engine in the library's static factory before the
        // player is built.
        PlayerFactory.setPlayManager(SystemPlayerManager.class);

        videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.video_player);

        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        orientationUtils = new OrientationUtils(this, videoPlayer);
        // Rotation stays off until onPrepared, so turning the device before the video loads does
        // nothing.
        orientationUtils.setEnable(false);

        Map<String, String> header = new HashMap<>();
        header.put("allowCrossProtocolRedirects", "true");
        // Sends the csrftoken and sessionid cookies stored for the network layer's cookie URI with
        // the video request, so the stream is fetched in the same session as the app's other
        // calls.
        header.put("Cookie", "csrftoken=" + Network.getInstance().getToken(Network.getInstance().getCookieUri(), "csrftoken") +
                "; sessionid=" + Network.getInstance().getToken(Network.getInstance().getCookieUri(), "sessionid"));

        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        // Auto-rotation and size-based fullscreen are off, so fullscreen opens only through the
        // button wired below. setNeedLockFull adds a lock control, whose listener is set further
        // down.
        gsyVideoOption.setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(videourl)
                .setMapHeadData(header)
                .setCacheWithPlay(false)
                .setVideoTitle(videoname)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);

                        // Orientation handling turns on only now, and only if the player is set to
                        // rotate with the system.
                        orientationUtils.setEnable(videoPlayer.isRotateWithSystem());
                        isPlay = true;
                    }

                    @Override
                    public void onEnterFullscreen(String url, Object... objects) {
                        super.onEnterFullscreen(url, objects);
                    }

                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        super.onAutoComplete(url, objects);
                    }

                    @Override
                    public void onClickStartError(String url, Object... objects) {
                        super.onClickStartError(url, objects);
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        if (orientationUtils != null) {
                            // Returns the screen to portrait after leaving fullscreen.
                            orientationUtils.backToProtVideo();
                        }
                    }
                })
                .setLockClickListener(new LockClickListener() {
                    @Override
                    public void onClick(View view, boolean lock) {
                        if (orientationUtils != null) {
                            // While the lock is on, orientation changes are ignored; unlocking
                            // turns them back on.
                            orientationUtils.setEnable(!lock);
                        }
                    }
                })
                .setGSYVideoProgressListener(new GSYVideoProgressListener() {
                    @Override
                    public void onProgress(int progress, int secProgress, int currentPosition, int duration) {
                    }
                })
                .build(videoPlayer);

        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the player's back button through onBackPressed, so fullscreen is left
                // before the activity closes.
                onBackPressed();
            }
        });

        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates the screen first, then opens the separate full-window player, which
                // getCurPlay returns while it is shown.
                orientationUtils.resolveByClick();
                videoPlayer.startWindowFullscreen(VideoPlayerActivity.this, false, true);
            }
        });

        if (!isPlay) {
            videoPlayer.startPlayLogic();
        }
    }

    @Override
    public void onBackPressed() {
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        // backFromWindowFull returns true when it closed a fullscreen window. The first back press
        // therefore only leaves fullscreen, and a later one finishes the activity.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Pauses the fullscreen player if one is open, otherwise the inline one.
        getCurPlay().onVideoPause();
        super.onPause();
        isPause = true;
    }

    @Override
    protected void onResume() {
        // isPause is cleared after resuming, so configuration changes are passed on again.
        getCurPlay().onVideoResume(false);
        super.onResume();
        isPause = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released even before the player reported it was prepared, since loading has begun.
        getCurPlay().release();

        // Detaches orientation listening so it does not outlive the activity.
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes reach the player only while a prepared video is not paused.
        if (isPlay && !isPause) {
            videoPlayer.onConfigurationChanged(this, newConfig, orientationUtils, true, true);
        }
    }

    /**
     * Prefers the fullscreen window player, so lifecycle calls reach that window whenever it is
     * open.
     */
    private GSYVideoPlayer getCurPlay() {
        if (videoPlayer.getFullWindowPlayer() != null) {
            return videoPlayer.getFullWindowPlayer();
        }
        return videoPlayer;
    }
}
