/*
 * Calls View.postOnAnimation, an API level 16 method, through a static helper.
 */
package com.velvivex.itofoolibrary.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}

}
