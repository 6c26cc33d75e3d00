package com.velvivex.guardiancare;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.children.DevelopmentProcessFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.router.GuardianCareService;

import java.util.Objects;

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
			if (profile != null && sameArguments(profile.getArguments(),
					BabyProfileFragment.newInstance(babyId).getArguments())) {
				fm.popBackStackImmediate(tag, 0);
				return;
			}
		}
		fragment.pushZFragment(BabyProfileFragment.newInstance(babyId));
	}

	private static boolean sameArguments(Bundle a, Bundle b) {
		if (a == null || b == null) return false;
		if (!a.keySet().equals(b.keySet())) return false;
		for (String key : a.keySet()) {
			if (!Objects.equals(a.get(key), b.get(key))) return false;
		}
		return true;
	}
}
