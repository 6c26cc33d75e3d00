package com.velvivex.guardiancare;

import android.os.Bundle;

import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

/**
 * Hosts a child's profile outside the main screen (Strategy.showBabyProfile), with the profile's
 * arguments in the "args" extra.
 */
public class BabyProfileActivity extends ActionBarBaseActivity {

	/**
	 * The theme is set before super.onCreate so that it applies to the window and to the views
	 * inflated from the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.setTheme(R.style.RunningActivity);
	    super.onCreate(savedInstanceState);
	    super.setContentView(R.layout.activity_main);
	    // After recreation the system restores the fragment itself.
	    if(savedInstanceState == null) {
	        Bundle args = getIntent().getBundleExtra("args");
	        showFragment(args);
	    }
	};
	
    /**
     * The class name is used as the fragment tag, which GuardianCareServiceImpl.jump2BabyProfile
     * looks up with findFragmentByTag.
     */
    public void showFragment(Bundle arg) {
    	BabyProfileFragment frag = BabyProfileFragment.newInstance(arg);
    	showZFragment(frag, BabyProfileFragment.class.getName());
    }
}
