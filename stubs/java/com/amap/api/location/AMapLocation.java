/*
 * Stand-in for com.amap.api.location.AMapLocation of the AMap (Gaode) location SDK, which no
 * registry serves: an android.location.Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}
}
