package com.velvivex.guardiancare.common;

import android.os.Bundle;
import android.view.View;

import com.velvivex.guardiancare.R;

public class ZFragment extends BaseFragment {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Hides the keyboard and restores the title bar before the base class tears the view down.
	 */
	@Override
	public void onDestroyView() {
		hideSoftInput();
		restoreCustomTitleBar();
		super.onDestroyView();
	}

	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}



	public void setBackButton() {
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelfFragment();
			}
			
		});
	}

	public void pushZFragment(ZFragment frag) {
		pushBaseFragment(R.id.framelayout_fragment, frag);
	}

	protected void onSelfViewPushback() {
	}

	
	/**
	 * Children are told they are shown on every resume and hidden on every pause, so they follow
	 * this fragment's visibility.
	 */
	@Override
	public void onResume() {
		super.onResume();
		notifyChildrenShown();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		notifyChildrenHidden();
	}
	
}
