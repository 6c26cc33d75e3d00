package com.velvivex.guardiancare.home;

import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.itofoolibrary.common.BaseTabItemFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * Base for the fragments shown inside the home tabs; reaches the online fragment through the
 * hosting MainActivity, which the cast requires.
 */
public abstract class TabItemFragment extends BaseTabItemFragment {
	
	public TabItemFragment() {
		super();
	}
	
	public OnlineFragment getOnlineFragment() {
		MainActivity activity = (MainActivity) getActionBarBaseActivity();
		if (activity != null) {
			OnlineFragment fragment = activity.getOnlineFragment();
			if(fragment != null){
				return fragment;
			}
		}
		return null;
	}

	public void pushZFragment(ZFragment fragment) {
		// Pushing is dropped silently when there is no online fragment, e.g. before the activity
		// is attached.
		if(getOnlineFragment() == null){
			return;
		}
		getOnlineFragment().pushZFragment(fragment);
	}

	// 判断它的上级TabsFragment中的当前Tab是不是它。
	public final boolean isSelected() {
		// Unlike the other methods, this does not check getOnlineFragment for null and throws if
		// it is missing.
		TabsFragment parent = (TabsFragment) getOnlineFragment().getHomeTabs();
		if (parent != null) {
			TabItemFragment omFragment = (TabItemFragment) parent
					.getCurrentFragment();
			if (omFragment == this) {
				return true;
			}
		}
		return false;
	}

}
