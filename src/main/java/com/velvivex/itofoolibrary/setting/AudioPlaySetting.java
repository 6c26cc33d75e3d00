/*
 * A settings-list switch that turns audio playback on or off. It stores the boolean SOUND_PLAY
 * under the ALL_AUDIO_SOUND key of the shared Setting, where an unset value counts as on.
 */
package com.velvivex.itofoolibrary.setting;

import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.Setting;

public class AudioPlaySetting extends ZListView.ZListSwitchItem{

	public AudioPlaySetting(int title) {
		super(title);
		// Starts the switch from the stored value, so it matches what isSoundPlay reports
		// elsewhere.
		setSwitchInitValue(isSoundPlay());
	}
		
	@Override
	public void onSwitchChange(boolean isChecked) {
		Setting.sInstance.setBooleanSettingByKeyJSONObject("ALL_AUDIO_SOUND", "SOUND_PLAY", isChecked);
	}
	
	public static boolean isSoundPlay(){
		return Setting.sInstance.getBooleanSettingByKeyJSONObject("ALL_AUDIO_SOUND", "SOUND_PLAY", true);
	}
}
