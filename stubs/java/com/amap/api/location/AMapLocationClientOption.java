/*
 * Stand-in for com.amap.api.location.AMapLocationClientOption of the AMap (Gaode) location SDK,
 * which no registry serves: holds the options the project sets; only the interval is read by the
 * stand-in client.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	public enum AMapLocationProtocol {
		HTTP, HTTPS
	}

	private static AMapLocationProtocol sProtocol = AMapLocationProtocol.HTTP;

	private AMapLocationMode mLocationMode = AMapLocationMode.Hight_Accuracy;
	private boolean mGpsFirst;
	private long mHttpTimeOut = 30000;
	private long mInterval = 2000;
	private boolean mNeedAddress = true;
	private boolean mOnceLocation;
	private boolean mOnceLocationLatest;
	private boolean mSensorEnable;
	private boolean mWifiScan = true;
	private boolean mLocationCacheEnable = true;

	public static void setLocationProtocol(AMapLocationProtocol protocol) {
		sProtocol = protocol;
	}

	public static AMapLocationProtocol getLocationProtocol() {
		return sProtocol;
	}

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		mLocationMode = mode;
		return this;
	}

	public AMapLocationMode getLocationMode() {
		return mLocationMode;
	}

	public AMapLocationClientOption setGpsFirst(boolean gpsFirst) {
		mGpsFirst = gpsFirst;
		return this;
	}

	public AMapLocationClientOption setHttpTimeOut(long timeout) {
		mHttpTimeOut = timeout;
		return this;
	}

	public AMapLocationClientOption setInterval(long interval) {
		mInterval = interval;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public AMapLocationClientOption setNeedAddress(boolean needAddress) {
		mNeedAddress = needAddress;
		return this;
	}

	public AMapLocationClientOption setOnceLocation(boolean once) {
		mOnceLocation = once;
		return this;
	}

	public boolean isOnceLocation() {
		return mOnceLocation;
	}

	public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
		mOnceLocationLatest = latest;
		return this;
	}

	public AMapLocationClientOption setSensorEnable(boolean enable) {
		mSensorEnable = enable;
		return this;
	}

	public AMapLocationClientOption setWifiScan(boolean scan) {
		mWifiScan = scan;
		return this;
	}

	public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
		mLocationCacheEnable = enable;
		return this;
	}
}
