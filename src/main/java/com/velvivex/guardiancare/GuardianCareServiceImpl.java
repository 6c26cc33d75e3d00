/*
 * Supplies the library's child-care screens with this app's fragments. It builds the app's
 * development-process screen for a child id. It reaches a child's profile either by popping back
 * to an existing profile for the same child or by pushing a new one.
 */
package com.velvivex.guardiancare;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.router.GuardianCareService;

/**
 * This app's answer to the library's GuardianCareService, registered with AppRouter by
 * ItofooApplication.
 */
public class GuardianCareServiceImpl implements GuardianCareService {

	@Override
	public DevelopmentProcessFragment createDevelopmentProcessFragment(int babyId) {
		return com.velvivex.guardiancare.ui.regular.DevelopmentProcessFragment.newInstance(babyId);
	}

	/**
	 * Returns to the child's profile when it is already in the back stack, otherwise pushes it.
	 */
	@Override
	public void jump2BabyProfile(ZFragment fragment, int babyId) {
		if (fragment == null) return;

		FragmentManager fm = fragment.getFragmentManager();
		if (fm != null) {
			String tag = BabyProfileFragment.class.getName();
			Fragment profile = fm.findFragmentByTag(tag);
			if (profile != null && profile.getArguments() != null
					&& profile.getArguments().getInt("baby_id") == babyId) {
				// Pops every back-stack entry added after the one named with this tag; flag 0
				// leaves that named entry in place, so the existing profile becomes the top
				// screen.
				fm.popBackStackImmediate(tag, 0);
				return;
			}
		}
		fragment.pushZFragment(BabyProfileFragment.newInstance(babyId));
	}
}
