package com.velvivex.itofoolibrary.sysnotification;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;

/**
 * Settings row that opens the system notifications; its badge shows while one is unread.
 */
public class SItemSysNotification extends ZListView.ZListSingleLineBadgeDetailItem implements SysNotification.IUnReadDelegate {
	ZFragment mFragment;

	public SItemSysNotification(ZFragment fragment) {
		mTitleId = R.string.setting_sys_notification;
		mFragment = fragment;
		// Set at construction so the badge is right even before onCreateView registers the item.
		setBadge(SysNotification.sInstance.hasUnRead());
	}

	/**
	 * Follows the unread state while the settings list is shown.
	 */
	public void onCreateView() {
		// Must be paired with onDestroyView, or the singleton keeps this item. Duplicate
		// registrations are ignored.
		SysNotification.sInstance.addUnReadDelegate(this);
		// Picks up any change made while the item was not registered.
		onUnReadChanged();
	}

	public void onDestroyView() {
		SysNotification.sInstance.delUnReadDelegate(this);
	}

	@Override
	public void onUnReadChanged() {
		setBadge(SysNotification.sInstance.hasUnRead());
		// The view is refilled only when a row view exists.
		if (getItemView() != null) {
			refillView(getItemView());
		}
	}

	@Override
	public void onClick() {
		mFragment.pushZFragment(SysNotificationListFragment.newInstance());
	}
}
