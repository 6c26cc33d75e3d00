/*
 * Stand-in for com.amap.api.maps.CoordinateConverter of the AMap (Gaode) SDK, which no registry
 * serves. Converts GPS (WGS-84) coordinates to the GCJ-02 system AMap uses, with the published
 * WGS-84 to GCJ-02 formula; points outside mainland China and other source types are returned
 * unchanged.
 */
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {

	public enum CoordType {
		BAIDU, MAPBAR, MAPABC, SOSOMAP, ALIYUN, GOOGLE, GPS
	}

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private CoordType mFrom = CoordType.GPS;
	private LatLng mCoord;

	public CoordinateConverter(Context context) {
	}

	public CoordinateConverter from(CoordType type) {
		mFrom = type;
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		mCoord = latLng;
		return this;
	}

	public LatLng convert() {
		if (mCoord == null) {
			return null;
		}
		// Only GPS input inside the box is shifted; the AMap SDK also converts BAIDU and the other
		// listed source types to its own coordinates, while this stub returns them unconverted.
		if (mFrom != CoordType.GPS || outOfChina(mCoord.latitude, mCoord.longitude)) {
			return mCoord;
		}
		double lat = mCoord.latitude;
		double lon = mCoord.longitude;
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new LatLng(lat + dLat, lon + dLon);
	}

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
