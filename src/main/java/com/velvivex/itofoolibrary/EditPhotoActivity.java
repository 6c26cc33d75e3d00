/*
 * Hosts EditPhotoFragment in the main layout under the running theme, using the intent's "args"
 * bundle as the fragment's arguments.
 */
package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;

public class EditPhotoActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.RunningActivity);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);

		// This runs only on first creation; after recreation the fragment manager brings back the
		// existing fragment.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle extra = intent.getBundleExtra("args");
			showFragment(extra);
		}
	}

	public void showFragment(Bundle extra) {
		ZFragment f = EditPhotoFragment.newInstance(extra);
		String tag = EditPhotoFragment.class.getName();
		showZFragment(f, tag);
	}
}
