/*
 * Hosts the photo-preview screen under the gallery theme. It installs the base title bar and, on a
 * fresh start, adds one fragment built from the intent's "args" bundle.
 */
package com.velvivex.guardiancare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvivex.guardiancare.common.ActionBarBaseActivity;
import com.velvivex.guardiancare.event.PreviewPhotoFragment;

public class PreviewPhotoActivity extends ActionBarBaseActivity {
	private static final String TAG_FRAG_PREVIEWPHOTO = "PreviewPhotoFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must come before super.onCreate, because the base onCreate already creates views
		// under the current theme.
		super.setTheme(R.style.GalleryActivity);
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_main);
		// The check is skipped on recreation, because the fragment manager brings the fragment
		// back itself.
		if(savedInstanceState == null) {
			showFragment(getIntent().getBundleExtra("args"));
		}		

	}
	
	public void showFragment(Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.framelayout_fragment, PreviewPhotoFragment.newInstance(args), TAG_FRAG_PREVIEWPHOTO);
		ft.commit();
	}
}
