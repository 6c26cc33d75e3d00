package com.velvivex.guardiancare;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvivex.guardiancare.common.ActionBarBaseActivity;
import com.velvivex.guardiancare.event.ViewPhotoFragment;

public class ViewPhotoActivity extends ActionBarBaseActivity {
	private static final String TAG_FRAG_VIEWPHOTO = "ViewPhotoFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.GalleryActivity);
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_main);
		if(savedInstanceState == null) {
			showFragment(getIntent().getBundleExtra("args"));
		}		

	}
	
	public void showFragment(Bundle args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.framelayout_fragment, ViewPhotoFragment.newInstance(args), TAG_FRAG_VIEWPHOTO);
		ft.commit();
	}
}
