/*
 * Stores the user's chosen language code in a private SharedPreferences file, maps it to a Locale,
 * and applies it across the process. A locale is applied by moving it to the front of the default
 * LocaleList and writing it into a Resources configuration. language_locale records the locale
 * last applied, and default_locale holds the system locale used when the stored code is empty.
 * checkContextLocale acts only when the stored locale differs from language_locale, while
 * attachContext applies it unconditionally and returns a context built from the updated
 * configuration. changeCurrentLanguage saves the code, applies it, then restarts the process so
 * every component comes back under the new locale.
 */
package com.velvivex.itofoolibrary.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.velvivex.itofoolibrary.BaseApplication;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageConfig {
	public static final String LANGUAGE_EN = "en";
	public static final String LANGUAGE_JA = "ja";
	public static final String LANGUAGE_ZH_CN = "zh-CN";
	public static final String LANGUAGE_ZH_TW = "zh-TW";
	public static final String LANGUAGE_KO = "ko";
	public static final String LANGUAGE_DEFAULT = "";

	protected static final String PREFS_FILE = "app_language.xml";
	protected static final String PREFS_LANGUAGE = "language";

	protected static Locale language_locale;
	protected static Locale default_locale;

	static
	{
		// Both start at the JVM default captured at class load, so checkContextLocale sees no
		// change until a different language is stored.
		default_locale = language_locale = Locale.getDefault();
	}

	public static String getCurrentLanguage(Context context) {
		SharedPreferences sp =
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Returns an empty string when nothing has been saved yet, which equals LANGUAGE_DEFAULT
		// and so means follow the system locale.
		String lang = sp.getString(PREFS_LANGUAGE, "");
		return lang;
	}

	private static void setCurrentLanguage(Context context, String lang) {
		SharedPreferences sp =
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the value is on disk before changeCurrentLanguage
		// restarts the process; apply() is asynchronous and could still be pending when the
		// process dies.
		sp.edit().putString(PREFS_LANGUAGE, lang).commit();
	}

	public static void changeCurrentLanguage(Context context, String lang) {
		setCurrentLanguage(context, lang);
		checkContextLocale(context);

		// ProcessPhoenix relaunches the app in a fresh process, so all activities are recreated
		// with the locale just saved.
		ProcessPhoenix.triggerRebirth(context);
	}

	/**
	 * With withMainActivity, the main activity is started in a new, cleared task before the
	 * current process is killed.
	 */
	public static void restartApp(Context context, boolean withMainActivity) {
		if (withMainActivity) {
			Intent restartIntent = new Intent(context, BaseApplication.sharedApplication().getMainActivityClass());
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(restartIntent);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static boolean checkContextLocale(Context context) {
		Locale setLocale = getLocale(context);
		// Null means the stored code matched none of the known constants, so nothing is changed.
		if (setLocale == null)
			return false;
		// Example: stored "ja" while language_locale is en_US gives Locale.JAPANESE, which
		// differs, so it is applied and true is returned.
		if (language_locale.equals(setLocale) == false) {
			setLocale(setLocale);
			updateContextLocale(context, setLocale);
			return true;
		}
		return false;
	}

	public static Locale getLanguageLocale() {
		return language_locale;
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		// Only default_locale is refreshed here, so a new system language takes effect on the next
		// getLocale call while the stored code is empty.
		default_locale = newConfig.locale;
	}

	private static Locale getLocale(Context context) {
		String lang = getCurrentLanguage(context);
		// Codes are compared exactly, so a value such as "zh-cn" in a different case falls through
		// to null.
		if (LANGUAGE_DEFAULT.equals(lang)) {
			return default_locale;
		} else if (LANGUAGE_ZH_CN.equals(lang)) {
			return Locale.SIMPLIFIED_CHINESE;
		} else if (LANGUAGE_EN.equals(lang)) {
			return Locale.ENGLISH;
		} else if (LANGUAGE_ZH_TW.equals(lang)) {
			return Locale.TRADITIONAL_CHINESE;
		} else if (LANGUAGE_KO.equals(lang)) {
			return Locale.KOREAN;
		} else if (LANGUAGE_JA.equals(lang)) {
			return Locale.JAPANESE;
		}
		return null;
	}

	private static void setLocale(Locale loc) {
		// put the chosen locale first, keeping the rest of the system list after it
		LocaleList localeList = LocaleList.getDefault();
		ArrayList<Locale> arrayList = new ArrayList<Locale>();
		arrayList.add(loc);
		// Example: a system list [fr_FR, ja] with loc = ja becomes [ja, fr_FR]. Only entries equal
		// to loc are dropped, so ja_JP would stay after ja.
		for (int i = 0; i < localeList.size(); i++) {
			Locale _loc = localeList.get(i);
			if (!_loc.equals(loc)) {
				arrayList.add(_loc);
			}
		}
		localeList = new LocaleList(arrayList.toArray(new Locale[0]));
		LocaleList.setDefault(localeList);
		language_locale = loc;
	}
	private static Context updateContextLocale(Context context, Locale setLocale) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The locale goes both into a new context via createConfigurationContext and into the
		// existing Resources via updateConfiguration. The returned context and the passed one
		// therefore both resolve resources in the new locale.
		conf.setLocale(setLocale);
		context = context.createConfigurationContext(conf);
		res.updateConfiguration(conf, dm);
		return context;
	}
	public static Context attachContext(Context context) {
		Locale setLocale = getLocale(context);
		if (setLocale == null)
			return context;
		setLocale(setLocale);
		context = updateContextLocale(context, setLocale);
		return context;
	}
	/**
	 * Reapplies language_locale without reading preferences, so it uses whatever locale was last
	 * applied, or the class-load default.
	 */
	public static void updateResources(Resources resources) {
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration();
		conf.setLocale(language_locale);
		resources.updateConfiguration(conf, dm);
	}
}
