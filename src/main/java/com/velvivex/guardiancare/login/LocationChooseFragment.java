/*
 * Lets the user pick a service region, either for the login screen or at the start of
 * registration. The current choice lives in mCurrentCountry, which is taken from Network on first
 * creation and from the saved state after recreation. Each change redraws the region label, the
 * data-center image and the tip text from that one field. On confirm, a target fragment, when one
 * is set, receives the region through ILocationChoose. With no target, the region is saved and the
 * registration step for that region is pushed.
 */
package com.velvivex.guardiancare.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class LocationChooseFragment extends ZFragment {
	/**
	 * Saved-state key for mCurrentCountry, so a choice the user has not yet confirmed survives
	 * recreation.
	 */
	private static final String ARG_KEY_COUNTRY = "arg_key_country";

	private static final String ARG_KEY_NAME = "name";
	private static final String ARG_KEY_PWD = "password";
	private static final String ARG_KEY_IS_REGISTER = "arg_key_is_register";

	Button mBtnChooseRegion;
	ImageView mImageDataCenter;
	TextView mTVTips;

	/**
	 * Region code the three views are drawn from; onClickLocation replaces it and onClickSave
	 * reads it.
	 */
	String mCurrentCountry;

	/**
	 * Login-screen mode: the arguments are empty and the target fragment is set, so onClickSave
	 * hands the region back instead of starting registration.
	 */
	public static LocationChooseFragment newInstance(final Fragment targetFragment) {
		final Bundle args = new Bundle();

		final LocationChooseFragment fragment = new LocationChooseFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 0);
		return fragment;
	}

	/**
	 * Registration mode: there is no target fragment, so onClickSave saves the region and forwards
	 * these credentials to the next step.
	 */
	public static LocationChooseFragment newInstance(final String userName, final String password) {
		final Bundle args = new Bundle();
		args.putString(ARG_KEY_NAME, userName);
		args.putString(ARG_KEY_PWD, password);
		args.putBoolean(ARG_KEY_IS_REGISTER, true);

		final LocationChooseFragment fragment = new LocationChooseFragment();
		fragment.setArguments(args);
		return fragment;
	}
	private final String getName() {
		return getArguments().getString(ARG_KEY_NAME);
	}
	private final String getPwd() {
		return getArguments().getString(ARG_KEY_PWD);
	}
	private final Boolean isRegister() {
		return getArguments().getBoolean(ARG_KEY_IS_REGISTER,false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// Fresh start: show the region Network currently holds.
			mCurrentCountry = Network.getInstance().getCountry();
		} else {
			mCurrentCountry = savedInstanceState.getString(ARG_KEY_COUNTRY);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_KEY_COUNTRY, mCurrentCountry);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.location_choose, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomTitle(R.string.choose_location_title);
		setBackButton();
		setRightTextButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickSave();
			}
		});

		mBtnChooseRegion = (Button)view.findViewById(R.id.btn_choose_region);
		// The label must be set here because onCreate only set the field, not the view.
		mBtnChooseRegion.setText(getRegionText());
		mBtnChooseRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showChooseMenu();
			}
		});

		mImageDataCenter = (ImageView)view.findViewById(R.id.image_datacenter);
		mImageDataCenter.setImageResource(getDataCenterImage());

		mTVTips = (TextView)view.findViewById(R.id.tv_tips);
		mTVTips.setText(getTipText());
	}

	public static boolean isGooglePlayStoreApp() {
		return "googleplay".equalsIgnoreCase("googleplay");
	}

	/**
	 * Matching is case-insensitive, and HK and MO are compared as literal codes. Any other value,
	 * including null, gets the generic earth text.
	 */
	private String getRegionText() {

		String text = "";
		if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_cn);
		} else if (Network.DOMAIN_REGION_TW.equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_tw);
		} else if ("HK".equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_hk);
		} else if ("MO".equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_mo);
		} else if (Network.DOMAIN_REGION_JP.equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_jp);
		} else if (Network.DOMAIN_REGION_KR.equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_kr);
		} else {
			text = getString(R.string.choose_location_earth);
		}

		return text;
	}

	/**
	 * Static so LoginFragment can draw its region icon without this fragment; only the CN region
	 * has its own icon.
	 */
	public static int getLocationIcon(final String country) {
		if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(country)){
			return R.drawable.region_cn;
		}else{
			return R.drawable.region_earth;
		}
	}
	private int getDataCenterImage() {

		int iconId = R.drawable.itofoocloud;
		if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(mCurrentCountry)) {
			iconId = R.drawable.itofoocloud_cn;
		}

		return iconId;
	}

	private String getTipText() {

		String text = getString(R.string.choose_location_tip_gcloud);
		if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(mCurrentCountry)) {
			text = getString(R.string.choose_location_tip_ali);
		}

		return text;
	}
	/**
	 * The menu array and the branch in the click handler are both chosen from the same flag. This
	 * keeps each array's item order paired with the region table of the same order.
	 */
	private void showChooseMenu() {
		final boolean isGooglePlayStore = isGooglePlayStoreApp();
		ZDialogFragment.MenuDialogFragment.newInstance("", isGooglePlayStore ? R.array.menu_choose_region
						: R.array.menu_choose_region_cn, new ZDialogFragment.OnMenuClickListener() {
					@Override
					public void onClickItem(final DialogInterface dialog, final int which) {

						if (isGooglePlayStore) {
							onChooseRegion(which);
						} else {
							onChooseRegionCN(which);
						}
					}
				}).show(requireFragmentManager(), "menu_choose_region");
	}

	/**
	 * Index order must match the menu_choose_region_cn array; here item 0 is CN.
	 */
	private void onChooseRegionCN(final int which) {
		final String[] regions = new String[]{
				Network.DOMAIN_REGION_CN,
				Network.DOMAIN_REGION_TW,
				"HK",
				"MO",
				Network.DOMAIN_REGION_JP,
				Network.DOMAIN_REGION_KR,
				Network.DOMAIN_REGION_EARTH};
		onClickLocation(regions[which], null);

	}

	/**
	 * Index order must match menu_choose_region; here CN is item 3, so which = 3 selects
	 * DOMAIN_REGION_CN.
	 */
	private void onChooseRegion(final int which) {
		final String[] regions = new String[]{
				Network.DOMAIN_REGION_TW,
				"HK",
				"MO",
				Network.DOMAIN_REGION_CN,
				Network.DOMAIN_REGION_JP,
				Network.DOMAIN_REGION_KR,
				Network.DOMAIN_REGION_EARTH};
		onClickLocation(regions[which], null);
	}

	/**
	 * Only updates the screen; nothing is saved until the OK button runs onClickSave.
	 */
	private void onClickLocation(final String region, final String ps) {
		mCurrentCountry = region;
		mBtnChooseRegion.setText(getRegionText());
		mImageDataCenter.setImageResource(getDataCenterImage());
		mTVTips.setText(getTipText());
	}

	/**
	 * Takes one of two paths, depending on whether the fragment was built with a target fragment.
	 */
	private void onClickSave() {
		final String country = mCurrentCountry;

		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			// A target that does not implement ILocationChoose is left unnotified, but this
			// fragment is still popped.
			if (targetFragment instanceof ILocationChoose) {
				((ILocationChoose) targetFragment).onRegionChoose(country, null);
			}
			popSelfFragment();
		} else {
			popSelfFragment();
			// Saves the region before the next step is pushed, so that step works against the
			// chosen region.
			Network.getInstance().saveRegion(mCurrentCountry, null);

			// CN registration goes through mobile verification; every other region goes to the
			// plain register form. Both receive the name and password from the arguments, which
			// are null when started from the login screen's register button.
			if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(mCurrentCountry)){
				pushZFragment(MobileVerifyFragment.newInstance(getName(), getPwd()));
			}else {
				pushZFragment(RegisterFragment.newInstance(getName(), getPwd()));
			}
		}
	}


	/**
	 * Callback used by the target fragment; LocationChooseFragment always passes null for ps.
	 */
	public interface ILocationChoose {
		void onRegionChoose(String region, String ps);
	}

}
