/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library, Chris Banes'
 * Android-PullToRefresh), which no package registry serves. Written from what this app calls.
 */
package com.handmark.pulltorefresh.library.internal;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewCompat {

	public static void setBackground(View view, Drawable background) {
		// Unlike the library, this never falls back to setBackgroundDrawable below API 16.
		view.setBackground(background);
	}
}
