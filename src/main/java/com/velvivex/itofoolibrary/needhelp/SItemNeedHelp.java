/*
 * Settings list row titled with the need-help string; clicking it pushes a fresh NeedHelpFragment
 * through the owning fragment.
 */
package com.velvivex.itofoolibrary.needhelp;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;

public class SItemNeedHelp extends ZListView.ZListSingleLineItem {
	ZFragment mFragment;

	public SItemNeedHelp(ZFragment fragment) {
		mFragment = fragment;
		mTitleId = R.string.setting_need_help;
	}
	@Override
	public void onClick() {
		mFragment.pushZFragment(NeedHelpFragment.newInstance());
	}	
}
