/*
 * Hosts MedicineViewPhotoFragment in the main layout under the gallery theme, passing the intent's
 * "args" bundle on as the fragment's arguments and tagging it with its class name.
 */
package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.MedicineViewPhotoFragment;

public class MedicineViewPhotoActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.GalleryActivity);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);

		// The fragment is added only on first creation, since the fragment manager restores it
		// after recreation.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extra = intent.getBundleExtra("args");
			showFragment(extra);
		}
	}

	public void showFragment(Bundle extra) {
		ZFragment f = MedicineViewPhotoFragment.newInstance(extra);
		String tag = MedicineViewPhotoFragment.class.getName();
		showZFragment(f, tag);
	}
}
