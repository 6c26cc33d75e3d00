/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.PlayerFactory: records the chosen
 * player kind; the stand-in always plays with the system player (android.widget.VideoView).
 */
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class sPlayManager = SystemPlayerManager.class;

    public static void setPlayManager(Class playManager) {
        sPlayManager = playManager;
    }
}
