/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the retired GCM client library, not served by
 * any registry). It registers nothing with Google: register() asks no server for a token, so
 * getRegistrationId() hands back "" until a test stores one with setRegistrationId(). The
 * registration id and the "registered on server" flag are kept in the app's shared preferences,
 * as the real library does, so the project's push registration path runs unchanged.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * The real check throws when the device lacks Google services; the stand-in accepts any device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The real check verifies the manifest's GCM receiver and permissions; nothing is checked here.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Registers nothing and obtains no token (no Google service is contacted).
	 */
	public static void register(Context context, String... senderIds) {
	}

	public static void unregister(Context context) {
		setRegistrationId(context, "");
	}

	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/**
	 * Stores a registration id, e.g. a token a test sets; returns the previous one.
	 */
	public static String setRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getPreferences(context);
		String old = prefs.getString(PROPERTY_REG_ID, "");
		prefs.edit().putString(PROPERTY_REG_ID, regId).apply();
		return old;
	}

	/**
	 * This flag never expires. The real flag lapses after its on-server lifespan, seven days by
	 * default.
	 */
	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
