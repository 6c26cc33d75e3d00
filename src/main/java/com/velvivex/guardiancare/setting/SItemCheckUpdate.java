/*
 * Adapts the library's update-check row, so that its badge refresh goes to the settings tab of the
 * app's SettingFragment.
 */
package com.velvivex.guardiancare.setting;

import com.velvivex.itofoolibrary.common.BaseFragment;

public class SItemCheckUpdate extends com.velvivex.itofoolibrary.setting.SItemCheckUpdate {
	public SItemCheckUpdate(BaseFragment fragment) {
		super(fragment);
	}

	@Override
	public void setBageSettingTab(){
		// Requires the owning fragment to be a SettingFragment; the cast fails for any other
		// fragment.
		SettingFragment settingFragment=(SettingFragment)mFragment;
		settingFragment.getOnlineFragment().refreshSettingTab();
	}
}
