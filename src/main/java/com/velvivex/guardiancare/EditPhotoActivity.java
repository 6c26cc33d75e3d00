/*
 * Hosts the photo-editing screen. It follows the same steps as the other photo activities: set the
 * theme, install the base title bar, then add one fragment that receives the intent's "args"
 * bundle unchanged.
 */
package com.velvivex.guardiancare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvivex.guardiancare.common.ActionBarBaseActivity;
import com.velvivex.guardiancare.event.EditPhotoFragment;

public class EditPhotoActivity extends ActionBarBaseActivity {
	private static final String TAG_FRAG_EDITPHOTO = "EditPhotoFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.RunningActivity);
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_main);
		// Runs only on a fresh start; a restored activity already holds the fragment, and adding
		// it again would duplicate it.
		if(savedInstanceState == null) {
			showFragment(getIntent().getBundleExtra("args"));
		}		

	}
	
	public void showFragment(Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The tag lets code find this fragment later with findFragmentByTag.
		ft.add(R.id.framelayout_fragment, EditPhotoFragment.newInstance(args), TAG_FRAG_EDITPHOTO);
		ft.commit();
	}
}
