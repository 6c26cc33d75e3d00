/*
 * Stores and reads app settings as static calls over SharedPreferences. init keeps a Context, and
 * each call opens a preferences file by name through getSP in private mode. Calls without spName
 * use the file named by SP_NAME_DEFAULT. Writes go through apply(), so they change memory at once
 * and reach disk later.
 */
package com.velvivex.itofoolibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper: the forms without a file name use the app's default preferences file,
 * the forms with one use that named file. init() must run before any other call.
 */
public class SPUtility {

	private static final String SP_NAME_DEFAULT = "sp_name_default";

	private static Context sContext;

	public static void init(Context context) {
		// Keeps the application context, so the static field does not hold an Activity; any call
		// before init fails on a null sContext.
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences getSP(String spName) {
		return sContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	public static boolean contains(String key) {
		return getSP(SP_NAME_DEFAULT).contains(key);
	}

	public static void remove(String key) {
		// After apply() returns, a later get in this process already sees the change, even before
		// the disk write ends.
		getSP(SP_NAME_DEFAULT).edit().remove(key).apply();
	}

	public static String getString(String key) {
		// A missing key reads as "", the same as a stored empty string; contains tells the two
		// apart.
		return getSP(SP_NAME_DEFAULT).getString(key, "");
	}

	public static void putString(String key, String value) {
		getSP(SP_NAME_DEFAULT).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getBoolean(SP_NAME_DEFAULT, key, defValue);
	}

	public static boolean getBoolean(String spName, String key, boolean defValue) {
		return getSP(spName).getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		putBoolean(SP_NAME_DEFAULT, key, value);
	}

	public static void putBoolean(String spName, String key, boolean value) {
		getSP(spName).edit().putBoolean(key, value).apply();
	}

	public static int getInt(String key, int defValue) {
		return getInt(SP_NAME_DEFAULT, key, defValue);
	}

	public static int getInt(String spName, String key, int defValue) {
		// A value stored under this key with another type, for example a String, makes getInt
		// throw ClassCastException rather than return defValue.
		return getSP(spName).getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		putInt(SP_NAME_DEFAULT, key, value);
	}

	public static void putInt(String spName, String key, int value) {
		getSP(spName).edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defValue) {
		return getSP(SP_NAME_DEFAULT).getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		getSP(SP_NAME_DEFAULT).edit().putLong(key, value).apply();
	}
}
