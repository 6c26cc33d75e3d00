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
		if (holdsFrame(this)) {
			restoreCustomTitleBar();
		}
		super.onDestroyView();
	}

	/**
	 * AndroidX fragments destroy a replaced fragment's view only after the fragment that replaced
	 * it has set up the title bar, so a fragment restores the bar only while no other fragment
	 * holds the activity's frame, nor its own container or that of a fragment it sits in.
	 */
	public static boolean holdsFrame(BaseFragment fragment) {
		if (fragment.getActivity() == null) {
			return false;
		}
		androidx.fragment.app.Fragment top = fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
		for (androidx.fragment.app.Fragment f = fragment; f != null; f = f.getParentFragment()) {
			if (f == top) {
				return true;
			}
			for (androidx.fragment.app.Fragment other : f.getParentFragmentManager().getFragments()) {
				if (other != f && other.getId() == f.getId()) {
					return false;
				}
			}
		}
		return top == null;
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
