/*
 * Hosts the all-photos screen. It applies its theme, lets the base class install the custom title
 * bar, and on a fresh start adds one fragment built from the launching intent's "args" bundle.
 */
package com.velvivex.guardiancare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvivex.guardiancare.common.ActionBarBaseActivity;
import com.velvivex.guardiancare.event.AllPhotosFragment;

public class AllPhotosActivity extends ActionBarBaseActivity {
	private static final String TAG_FRAG_ALLPHOTOS = "AllPhotosFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the base class builds its title bar under
		// it.
		super.setTheme(R.style.RunningActivity);
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragment by itself, so adding it here
		// again would stack a second copy.
		if(savedInstanceState == null) {
			showFragment(getIntent().getBundleExtra("args"));
		}		

	}
	
	public void showFragment(Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.framelayout_fragment, AllPhotosFragment.newInstance(args), TAG_FRAG_ALLPHOTOS);
		ft.commit();
	}
}
