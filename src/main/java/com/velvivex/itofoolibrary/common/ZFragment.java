package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.R;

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
		pushBaseFragment(R.id.framelayout_fragment, frag, true);
	}

	protected void onSelfViewPushback() {
	}

	/**
	 * Called by the host activity when back is pressed; true means the fragment handled it.
	 */
	public boolean onBackPressed() {
		return false;
	}

	
}
