/*
 * Hosts PreviewPhotoFragment in the main layout under the gallery theme, passing the intent's
 * "args" bundle on as its arguments and tagging it with its class name.
 */
package com.velvivex.itofoolibrary;

import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;

public class PreviewPhotoActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.GalleryActivity);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// A missing "args" extra passes null on to the fragment's newInstance.
			Bundle extra = intent.getBundleExtra("args");
			showFragment(extra);
		}
	}

	public void showFragment(Bundle extra) {
		ZFragment f = PreviewPhotoFragment.newInstance(extra);
		String tag = PreviewPhotoFragment.class.getName();
		showZFragment(f, tag);
	}
}
