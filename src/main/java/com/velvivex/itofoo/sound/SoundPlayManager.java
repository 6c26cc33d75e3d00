/*
 * Loads five raw sound resources into one SoundPool and plays them by the same constants 1 to 5,
 * unless sound is turned off in AudioPlaySetting. initialize must be called on the shared instance
 * before playSound, because the map and the pool are null until then.
 */
package com.velvivex.itofoo.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseArray;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.setting.AudioPlaySetting;

public class SoundPlayManager {
	public static final int SOUND_Flower_Click = 1;
    public static final int SOUND_Flower_Show = 2;
	public static final int SOUND_Notification = 3;
    public static final int SOUND_Refresh_pull = 4;
    public static final int SOUND_Refresh_release = 5;

	/**
	 * Created eagerly; the private constructor means no other instance can be made.
	 */
	public final static SoundPlayManager sInstance = new SoundPlayManager();

    private SoundPool mSoundPool;
    private SparseArray<Integer> mMapSounds;

	private SoundPlayManager() {
    }

    public void initialize(Context context) {
        mMapSounds = new SparseArray<>();
        mMapSounds.put(SOUND_Flower_Click, R.raw.flower_click);
        mMapSounds.put(SOUND_Flower_Show, R.raw.flower_show);
        mMapSounds.put(SOUND_Notification, R.raw.notification);
        mMapSounds.put(SOUND_Refresh_pull, R.raw.refresh_pull);
        mMapSounds.put(SOUND_Refresh_release, R.raw.refresh_release);

        // One stream per sound, so all five can play at once.
        SoundPool.Builder builder = new SoundPool.Builder()
                .setMaxStreams(mMapSounds.size());
        builder.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        mSoundPool = builder.build();

        // Walks keys 1 to size, which works only because the constants run 1 to 5 without gaps; a
        // new sound must take the next number.
        for (int i= 0; i < mMapSounds.size(); i++) {
            // The last argument, i+1, is the load priority. playSound passes the constant itself
            // to play, not a value returned from load.
            mSoundPool.load(context, mMapSounds.get(i+1), i+1);
        }
	}
	
	public void playSound(int sound) {
		// A sound number with no map entry is ignored; playback uses volume 0.8 on both channels,
		// no loop and normal rate.
		if(AudioPlaySetting.isSoundPlay() && mMapSounds.get(sound) != null) {
		    mSoundPool.play(sound, 0.8f, 0.8f, 0, 0, 1);
		}
	}
}
