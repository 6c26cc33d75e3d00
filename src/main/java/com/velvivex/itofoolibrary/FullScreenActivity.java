/*
 * Shows LargeFontViewFragment under the full-screen theme. getShowLargeFontIntent packs the text
 * and id into a bundle under EXTRA_ARGS, and on first creation onCreate hands that bundle to the
 * fragment as its arguments.
 */
package com.velvivex.itofoolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;

public class FullScreenActivity extends ActionBarBaseActivity {

	public static final String EXTRA_ARGS = "args";
	
	/**
	 * Only builds the intent; the caller decides how to launch it.
	 */
	public static Intent getShowLargeFontIntent(Context context, String text, int babyId) {
		
		Intent intent = new Intent();
		intent.setClass(context, FullScreenActivity.class);

		Bundle extra = LargeFontViewFragment.createArguments(text, babyId);
		intent.putExtra(EXTRA_ARGS, extra);
		
		return intent;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTheme(R.style.FullScreenActivity);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
			Intent intent = getIntent();
			// A missing extra yields null arguments, which the fragment tolerates by leaving its
			// text null and its id zero.
			Bundle extra = intent.getBundleExtra(EXTRA_ARGS);
			showLargeFontViewFragment(extra);
        }
    }

    public void showLargeFontViewFragment(Bundle extra) {
		ZFragment f = LargeFontViewFragment.newInstance(extra);
		String tag = LargeFontViewFragment.class.getName();
		showZFragment(f, tag);
	}
}
