/*
 * Base for tab pages that get shown and hidden by tab selection rather than by fragment
 * replacement. Selection calls and onResume, when this tab is the selected one, run the
 * overridable onViewShown or onViewHidden and then notify children, but only while the fragment is
 * added. The activity is reached through the target fragment, and pushes go to the main activity's
 * online fragment.
 */
package com.velvivex.guardiancare.common;

import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;

import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.TabsFragment;

public abstract class ZTabFragment extends BaseFragment {
	private boolean mCalledShown = false;
	private boolean mCalledHidden = false;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public OnlineFragment getOnlineFragment() {
		MainActivity mainActivity = (MainActivity) getActionBarBaseActivity();
		if (mainActivity != null) {
			OnlineFragment online = mainActivity.getOnlineFragment();
			if (online != null) {
				return online;
			}
		}
		
		return null;
	}
	
	@Override
	protected ActionBarBaseActivity getActionBarBaseActivity() {
		Log.d("ZTabFragment", "getMainActivity: " + this);
		// Requires a target fragment to be set, since a null target makes this throw.
		return (ActionBarBaseActivity)getTargetFragment().getActivity();
	}
	
	public void pushZFragment(ZFragment fragment) {
		if (getOnlineFragment() != null) {
			getOnlineFragment().pushZFragment(fragment);
		}
	}
	
	public final void onSelected() {
		onTabSelected();
	}
	
	public final void onDeSelected() {
		onTabDeSelected();
	}
	
	public final void onTabDeSelected() {
		innerViewHidden();
	}
	
	public final void onTabSelected() {
		innerViewShown();
	}
	
	public final boolean isSelected() {
		// Assumes the online fragment exists; a null one here throws, also from onResume.
		TabsFragment tabFrag = getOnlineFragment().getHomeTabs();
		return (tabFrag != null) && (tabFrag.getSelected() == this);
	}
	
	public abstract int getTitleId();
	
	protected final void innerViewShown() {
		if (isAdded()) {
			Log.d("ZTabFragment", "innerViewShown onViewShown: " + this);
			performViewShown();
		}
	}
	
	protected final void innerViewHidden() {
		if (isAdded()) {
			Log.d("ZTabFragment", "innerViewHidden onViewHidden: " + this);
			performViewHidden();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (isSelected()) {
			Log.d("ZTabFragment", "onResume onViewShown: " + this);
			performViewShown();
		}
	}
	
	private void performViewShown() {
		// The flag is cleared before the hook and checked after, so an override that skips
		// super.onViewShown throws at once; children are notified only after the hook has run.
		mCalledShown = false;
		onViewShown();
		if (!mCalledShown) {
			throw new AndroidRuntimeException("ZTabFragment " + this
					+ " did not call through to super.onViewShown()");
		}
		notifyChildrenShown();
	}
	
	public void onViewShown() {
		mCalledShown = true;
		
		// Restores the shared title bar and then puts this tab's title on it.
		super.restoreCustomTitleBar();
		super.setCustomTitle(getTitleId());
	}
	
	private void performViewHidden() {
		// Same super-call check as performViewShown, applied to onViewHidden.
		mCalledHidden = false;
		onViewHidden();
		if (!mCalledHidden) {
			throw new AndroidRuntimeException("ZTabFragment " + this
					+ " did not call through to super.onViewHidden()");
		}
		notifyChildrenHidden();
	}
	
	public void onViewHidden() {
		mCalledHidden = true;
	}
	
	public boolean onBackPressed() {
		return false;
	}

	public void showFloatHandle(FloatHandle.FloatHandleListener listener)  {
		ActionBarBaseActivity atyAction = getActionBarBaseActivity();
		if (atyAction != null) {
			atyAction.showFloatHandle(listener);
		}
	}

	public void hideFloatHandle() {
		ActionBarBaseActivity atyAction = getActionBarBaseActivity();
		if (atyAction != null) {
			atyAction.hideFloatHandle();
		}
	}

}
