/*
 * Opens a full-screen signature screen and passes the caller's options to it. Each starter packs
 * the image URI, note and flags into Intent extras and starts the activity with request code 4001.
 * On first creation, onCreate reads those extras back in showFragment and builds a
 * SignatureFragment from them. The fragment later finishes this activity with the signed result.
 */
package com.velvivex.itofoolibrary.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZFragment;

/**
 * Thin host activity whose only job is to carry launch extras into a SignatureFragment.
 */
public class SignatureActivity extends ActionBarBaseActivity{

	/**
	 * 启动Activity,请在Activity.onActivityResult检查requestCode是否匹配.
	 * 签名信息会随着Intent上回.
	 * @param caller
	 */
	public static void startForResult(Activity caller) {
		
		// Sends no extras, so showFragment falls back to a null URI, a null note and both flags
		// false.
		Intent intent = new Intent();
		intent.setClass(caller, SignatureActivity.class);
		
		// All three starters share request code 4001, so callers cannot tell them apart by
		// requestCode alone.
		caller.startActivityForResult(intent, 4001);
	}
	
	/**
	 * 启动Activity,请在Activity.onActivityResult检查requestCode是否匹配.
	 * 签名信息会随着Intent上回.
	 * @param caller
	 */
	public static void startForResult(ZFragment caller, Uri uri, boolean enablePreSign) {
		
		Intent intent = new Intent();
		intent.setClass(caller.getActivity(), SignatureActivity.class);
		
		// The keys are SignatureFragment's argument keys, so the same names serve both as Intent
		// extras and as fragment arguments.
		intent.putExtra(SignatureFragment.ARG_KEY_URI, uri);
		intent.putExtra(SignatureFragment.ARG_KEY_ENABLE_PRE_SIGN, enablePreSign);
		
		caller.startActivityForResult(intent, 4001);
	}
	
	/**
	 * 启动Activity,请在Activity.onActivityResult检查requestCode是否匹配.
	 * 签名信息会随着Intent上回.
	 * @param caller
	 */
	public static void startForResultWithUri(ZFragment caller, Uri uri, String note, boolean enableNote, boolean enablePreSign) {
		
		Intent intent = new Intent();
		intent.setClass(caller.getActivity(), SignatureActivity.class);
		
		intent.putExtra(SignatureFragment.ARG_KEY_URI, uri);
		intent.putExtra(SignatureFragment.ARG_KEY_NOTE, note);
		intent.putExtra(SignatureFragment.ARG_KEY_ENABLE_NOTE, enableNote);
		intent.putExtra(SignatureFragment.ARG_KEY_ENABLE_PRE_SIGN, enablePreSign);
		
		caller.startActivityForResult(intent, 4001);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.activity_main);

		// The fragment is built only on first creation; after recreation the saved state is used
		// instead of adding a new one.
		if (null == savedInstanceState) {
			
			showFragment();
		}
	}

	public void showFragment() {

		Intent intent = getIntent();
		
		Uri uri = intent.getParcelableExtra(SignatureFragment.ARG_KEY_URI);
		String note = intent.getStringExtra(SignatureFragment.ARG_KEY_NOTE);
		// Missing boolean extras default to false, which hides the note and pre-sign buttons in
		// the fragment.
		boolean enableNote = intent.getBooleanExtra(SignatureFragment.ARG_KEY_ENABLE_NOTE, false);
		boolean enablePreSign = intent.getBooleanExtra(SignatureFragment.ARG_KEY_ENABLE_PRE_SIGN, false);
		
		// The fragment's class name is passed to showZFragment as its tag.
		showZFragment(
				SignatureFragment.newInstance(uri, note, enableNote, enablePreSign), 
				SignatureFragment.class.getName());
	}
		
}
