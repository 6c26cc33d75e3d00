/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.GSYVideoManager: knows the player that is
 * in full screen, so the back key can leave full screen first.
 */
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

public class GSYVideoManager {

    private static GSYVideoPlayer sFullscreenPlayer;

    public static void setFullscreenPlayer(GSYVideoPlayer player) {
        sFullscreenPlayer = player;
    }

    /**
     * Leaves full screen if a player of this context is in it; true when it did.
     */
    public static boolean backFromWindowFull(Context context) {
        GSYVideoPlayer player = sFullscreenPlayer;
        if (player != null && player.getContext() == context) {
            player.exitFullscreen();
            return true;
        }
        return false;
    }
}
