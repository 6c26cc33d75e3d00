/*
 * Answers whether an app feature is enabled by looking up an app id string. The lookup uses either
 * one baby's applications or the account-wide valid applications held by BabyList.
 * Applications.isValidApp does the matching in both cases.
 */
package com.velvivex.itofoolibrary.data;

import org.json.JSONArray;

public class Permission {
	public final static String APP_ID_PICKUP_REMIND = "pickupremind";
	public final static String APP_ID_COMMENT = "evaluation";
	public final static String APP_ID_WEB_APP_EVOLUTION = "webappevolution";
	public final static String APP_ID_WEB_APP_CHILDRENINFO = "webappchildreninfo";
	public final static String APP_ID_WEB_APP_DOCUMENT = "webappdocument";
	public final static String APP_ID_WEB_APP_PHOTO = "webappphoto";
	public final static String APP_ID_WEB_APP_SELF_DELETE = "webapptodeletedlist";
	
	public static boolean canPickupRemind(BabyInformation babyInfo) {
		return hasPermission(babyInfo, APP_ID_PICKUP_REMIND);
	}

	public static boolean canComment(BabyInformation babyInfo) {
		return hasPermission(babyInfo, APP_ID_COMMENT);
	}

	public static boolean canWebAppEvolution(BabyInformation babyInfo) {
		return hasPermission(babyInfo, APP_ID_WEB_APP_EVOLUTION);
	}

	public static boolean canWebAppChildrenInfo(BabyInformation babyInfo) {
		return hasPermission(babyInfo, APP_ID_WEB_APP_CHILDRENINFO);
	}
	
	/**
	 * A null baby yields false instead of an exception.
	 */
	public static boolean hasPermission(BabyInformation babyInfo, String appId) {
        return babyInfo != null && 
                Applications.isValidApp(babyInfo._applications, appId);
	}

	public static boolean canValidWebAppEvolution() {
		return isValidApp(APP_ID_WEB_APP_EVOLUTION);
	}

	public static boolean canValidWebAppChildrenInfo() {
		return isValidApp(APP_ID_WEB_APP_CHILDRENINFO);
	}

	public static boolean canValidWebAppSelfDelete() {
		return isValidApp(APP_ID_WEB_APP_SELF_DELETE);
	}

	/**
	 * Reads the valid applications BabyList holds at call time. While that list is null, every app
	 * counts as unavailable.
	 */
	public static boolean isValidApp(String appId) {
		JSONArray apps = BabyList.getInstance().getValidApplications();
		if (apps != null) {
            return Applications.isValidApp(apps, appId);
		}
		return false;
	}

}
