/*
 * Plays a sound through SoundPlayManager when a pull-to-refresh view reaches certain states: the
 * pull sound on PULL_TO_REFRESH and the release sound on REFRESHING. The constructor fills the
 * state-to-sound map, and clearSounds empties it, after which no event plays anything.
 */
package com.velvivex.itofoo.sound;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;

import java.util.HashMap;

public class SoundPullEventListenerEx<V extends View> implements OnPullEventListener<V> {
    private final Context mContext;

    private final HashMap<State, Integer> mSoundMap;

    public SoundPullEventListenerEx(Context context) {
        mContext = context;
        mSoundMap = new HashMap<>();

        addSoundEvent(State.PULL_TO_REFRESH, SoundPlayManager.SOUND_Refresh_pull);
        addSoundEvent(State.REFRESHING, SoundPlayManager.SOUND_Refresh_release);
    }

    /**
     * Final, so subclasses cannot change the lookup; states with no mapped sound play nothing, and
     * the direction is ignored.
     */
    @Override
    public final void onPullEvent(final PullToRefreshBase<V> refreshView, State event, Mode direction) {
        Log.d("SoundPullEventListenerEx", "onPullEvent, event = " + event);
        Integer sound = mSoundMap.get(event);
        if (sound != null) {
            playSound(sound);
        }
    }

    private void addSoundEvent(State event, int sound) {
        mSoundMap.put(event, sound);
    }

    public void clearSounds() {
        mSoundMap.clear();
    }

    /**
     * Playback still depends on the global sound setting checked in SoundPlayManager.
     */
    private void playSound(int sound) {
        SoundPlayManager.sInstance.playSound(sound);
    }

}
