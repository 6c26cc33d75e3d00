/*
 * Stand-in for com.amap.api.maps.model.LatLng of the AMap (Gaode) SDK, which no registry serves:
 * an immutable latitude/longitude pair in degrees.
 */
package com.amap.api.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * Values are kept as given; AMap's LatLng clamps latitude and wraps longitude.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
