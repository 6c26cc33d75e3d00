package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The app's page in the app store, and the kind of network the device is on.
 */
public class PackageUtility {

	/**
	 * Opens this app's details page in an app store (to rate or update it). marketPkg picks the
	 * store app; null lets the system choose. Works with an application context too.
	 */
	public static void launchAppDetail(Context context, String marketPkg) {
		try {
			// Any app that handles the market scheme can open it.
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Null or empty leaves the choice of store app to the system.
			if (!TextUtils.isEmpty(marketPkg)) {
				intent.setPackage(marketPkg);
			}
			// Needed when the context is not an Activity, such as an application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// No store app installed.
			e.printStackTrace();
		}
	}

	/**
	 * "WIFI", "ETHERNET", "2G", "3G", "4G", "5G" or "MOBILE" for the active network, "NONE"
	 * without one.
	 */
	public static String getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, or no capabilities for it, gives "NONE".
		NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (caps == null) {
			return "NONE";
		}
		// Wi-Fi, then Ethernet, win over cellular. Any transport that is neither these nor
		// cellular also reports "MOBILE".
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
			return "WIFI";
		}
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
			return "ETHERNET";
		}
		if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return "MOBILE";
		}

		int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			type = tm.getDataNetworkType();
		} catch (SecurityException e) {
			// Needs READ_PHONE_STATE; the generation stays unknown without it.
		}
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			// IWLAN is counted as 4G.
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			// Unknown types, including when the permission is missing, report "MOBILE".
			default:
				return "MOBILE";
		}
	}
}
