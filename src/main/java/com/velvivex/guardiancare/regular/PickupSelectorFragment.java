/*
 * Baby selector that behaves like BabySelectorFragment but resolves baby ids through PickupMinder.
 * newInstance builds its arguments with createArguments and sets the caller as target fragment.
 */
package com.velvivex.guardiancare.regular;

import android.os.Bundle;

import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.itofoolibrary.babyselector.BabySelectorFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;

import java.util.ArrayList;

public class PickupSelectorFragment extends BabySelectorFragment {
	
	public static PickupSelectorFragment newInstance(int mode, ArrayList<Integer> data, ArrayList<Integer> disabled, BaseFragment callback) {
		Bundle args = createArguments(mode, data, disabled);

		PickupSelectorFragment fragment = new PickupSelectorFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(callback, 0);

		return fragment;
	}
	
	/**
	 * Lookups go to PickupMinder rather than the base selector's own source.
	 */
	@Override
	public BabyInformation getBabyInformationById(int babyId) {
		return PickupMinder.getInstance().getBabyById(babyId);
	}

}
