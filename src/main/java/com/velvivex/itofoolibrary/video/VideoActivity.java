package com.velvivex.itofoolibrary.video;

import android.os.Bundle;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

/**
 * Host for the video screens: subclasses choose the fragment shown for the "args" bundle of the
 * launching intent.
 */
public abstract class VideoActivity extends ActionBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the superclass form, so an override of setContentView in a subclass is not used.
		super.setContentView(R.layout.activity_main);
		// After recreation the fragment manager restores the fragment, so it is added only once.
		if (savedInstanceState == null) {
			// Args are null when the intent carries no "args" bundle, so showFragment must accept
			// null.
			showFragment(getIntent().getBundleExtra("args"));
		}
	}

	public abstract void showFragment(Bundle args);
}
