/*
 * Hosts MedicineEditPhotoFragment in the main layout under the running theme, passing the intent's
 * "args" bundle on as the fragment's arguments and tagging it with its class name.
 */
package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.MedicineEditPhotoFragment;

public class MedicineEditPhotoActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.RunningActivity);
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
		ZFragment f = MedicineEditPhotoFragment.newInstance(extra);
		String tag = MedicineEditPhotoFragment.class.getName();
		showZFragment(f, tag);
	}
}
