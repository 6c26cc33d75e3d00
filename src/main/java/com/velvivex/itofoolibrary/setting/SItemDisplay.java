/*
 * Settings list row titled with the display-settings string; tapping it pushes a new
 * DisplaySettingFragment through the owning fragment.
 */
package com.velvivex.itofoolibrary.setting;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.ui.setting.DisplaySettingFragment;

public class SItemDisplay extends ZListView.ZListSingleLineItem {
	ZFragment mFragment;
	
	public SItemDisplay(ZFragment fragment) {
		mTitleId = R.string.setting_display;
		mFragment = fragment;
	}
	
	@Override
	public void onClick() {
		mFragment.pushZFragment(new DisplaySettingFragment());
	}
}
