package com.velvivex.guardiancare.home;

import android.os.Bundle;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.interlocution.InterlocutionTab;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.RegularFragment;
import com.velvivex.guardiancare.setting.SettingFragment;
import com.velvivex.guardiancare.toolbox.ToolboxFragment;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.common.BaseTabsFragment;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.sysnotification.SysNotification;

/**
 * Hosts the four home tabs; the TAB_INDEX constants match the order the tabs are added in
 * onCreate.
 */
public class TabsFragment extends BaseTabsFragment {

	public static final String TAB_TAG_REGULAR = "regular";
	public static final String TAB_TAG_SETTING = "setting";
	public static final String TAB_TAB_INTERLOCUTION = "interlocution";
	public static final String TAB_TAG_TOOLBOX = "toolbox";

	public static final int TAB_INDEX_REGULAR = 0;
	public static final int TAB_INDEX_INTERLOCUTION = 1;
	public static final int TAB_INDEX_TOOLBOX = 2;
	public static final int TAB_INDEX_SETTING = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add order fixes each tab's index, so reordering these lines must be matched by
		// TAB_INDEX_REGULAR through TAB_INDEX_SETTING.
		mTabs.add(new TabItem(TAB_TAG_REGULAR, RegularFragment.class, R.string.main_usual,
				R.drawable.general, R.drawable.general_selected));
		mTabs.add(new TabItem(TAB_TAB_INTERLOCUTION, InterlocutionTab.class, R.string.interlocution,
				R.drawable.interflow, R.drawable.interflow_selected));
		mTabs.add(new TabItem(TAB_TAG_TOOLBOX, ToolboxFragment.class, R.string.toolbox_title,
				R.drawable.box, R.drawable.box_selected));
		mTabs.add(new TabItem(TAB_TAG_SETTING, SettingFragment.class, R.string.setting_title,
				R.drawable.setting, R.drawable.setting_selected));
	}

	@Override
	public TabItemFragment getCurrentFragment() {
		return (TabItemFragment) super.getCurrentFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 刷新未读消息
		String currentTabTag = this.getCurrentTabTag();

		// Each unread count is refreshed only when its own tab is not current, since a visible tab
		// refreshes its own data.
		if (!TAB_TAG_REGULAR.equalsIgnoreCase(currentTabTag)) {
			EventUnRead.INSTANCE.queryLastBabyEvent(0, BabyData.getInstance().getAllBabyIds());
		}
		if (!TAB_TAB_INTERLOCUTION.equalsIgnoreCase(currentTabTag)) {
			Interlocution.getInstance().queryUnreadMsgCount(0, 0);
		}
		if (!TAB_TAG_SETTING.equalsIgnoreCase(currentTabTag)) {
			SysNotification.sInstance.updateList(true);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
	}

}
