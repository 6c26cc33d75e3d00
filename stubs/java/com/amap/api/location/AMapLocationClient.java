/*
 * Stand-in for com.amap.api.location.AMapLocationClient of the AMap (Gaode) location SDK, which
 * no registry serves. It keeps the option and listener and starts/stops, but reports no fixes:
 * nothing calls the listener unless code (or a test) does.
 */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {

	private final Context mContext;
	private AMapLocationClientOption mOption;
	private AMapLocationListener mListener;
	private boolean mStarted;

	public AMapLocationClient(Context context) {
		mContext = context;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		mOption = option;
	}

	public void setLocationListener(AMapLocationListener listener) {
		mListener = listener;
	}

	public void unRegisterLocationListener(AMapLocationListener listener) {
		if (mListener == listener) {
			mListener = null;
		}
	}

	public void startLocation() {
		mStarted = true;
	}

	public void stopLocation() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void onDestroy() {
		mStarted = false;
		mListener = null;
	}
}
