package com.velvivex.itofoolibrary.util;

import android.os.SystemClock;

/**
 * Drops repeated taps: isFastClick() is true for a click that counts, false for one that comes
 * within MIN_CLICK_DELAY_TIME of the last counted click.
 */
public class FastClickUtility {

	private static final long MIN_CLICK_DELAY_TIME = 1000;

	/**
	 * Starts one delay before zero, so the first click counts even when elapsedRealtime is still
	 * below 1000.
	 */
	private static long sLastClickTime = -MIN_CLICK_DELAY_TIME;

	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		// elapsedRealtime ignores wall clock changes. Only a counted click restarts the window:
		// counted at 5000, a click at 5999 is dropped and one at 6000 counts.
		if (now - sLastClickTime >= MIN_CLICK_DELAY_TIME) {
			sLastClickTime = now;
			return true;
		}
		return false;
	}
}
