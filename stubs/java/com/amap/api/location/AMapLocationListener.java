/*
 * Stand-in for com.amap.api.location.AMapLocationListener of the AMap (Gaode) location SDK, which
 * no registry serves.
 */
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
