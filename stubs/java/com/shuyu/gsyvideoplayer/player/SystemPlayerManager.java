/*
 * Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.player.SystemPlayerManager: names the
 * system media player, which is the only one the stand-in player (android.widget.VideoView) has.
 */
package com.shuyu.gsyvideoplayer.player;

public class SystemPlayerManager {
}
