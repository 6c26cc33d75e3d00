package com.velvivex.itofoolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseWebViewFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * Shows a web page in BaseWebViewFragment; the bundle holds "title", "url" and "app_type".
 */
public class WebViewActivity extends ActionBarBaseActivity {

	public static final String EXTRA_ARGS = "args";

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK when context is not an activity.
	 */
	public static void startWebViewActivity(Context context, Bundle args) {
		Intent intent = new Intent();
		intent.setClass(context, WebViewActivity.class);
		intent.putExtra(EXTRA_ARGS, args);
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);

		// Skipped on recreation, because the fragment manager has already restored the fragment.
		if (savedInstanceState == null) {
			Bundle extra = getIntent().getBundleExtra(EXTRA_ARGS);
			ZFragment f = BaseWebViewFragment.newInstance(extra);
			showZFragment(f, BaseWebViewFragment.class.getName());
		}
	}
}
