/*
 * Child fragment meant to sit in a ZTabFragment's child manager; it reaches the action bar
 * activity and its own back stack through that parent and offers empty hooks the parent calls on
 * show, hide and pushback.
 */
package com.velvivex.guardiancare.common;

import android.support.v4.app.FragmentManager;
import android.util.Log;

public class CFragment extends BaseFragment {

	@Override
	protected ActionBarBaseActivity getActionBarBaseActivity() {
		Log.d("CFragment", "getMainActivity: " + this);
		ZTabFragment tabFragment = (ZTabFragment)getParentFragment();
		return tabFragment.getActionBarBaseActivity();
	}
	
	protected void popSelf() {
		FragmentManager fm = getParentFragment().getChildFragmentManager();
		fm.popBackStackImmediate();
	}

	protected void onViewPushback() {}
	protected void onViewShown() {}
	protected void onViewHidden() {}

    
}
