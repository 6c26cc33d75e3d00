/*
 * Static lookups for the per-country and per-subdivision HTTPS site, service, API and verify-URL
 * domains, plus the logging switch, each delegating on every call to the shared BaseApplication
 * instance, so values reflect that instance at call time.
 */
package com.velvivex.itofoo.config;

import com.velvivex.itofoolibrary.BaseApplication;

public class Config {
	public static String getHttpsWebsite(String country, String subDivision) {
		return BaseApplication.sharedApplication().getHttpsWebsite(country, subDivision);
	}
	
	public static String getHttpsServiceWebsite(String country, String subDivision) {
		return BaseApplication.sharedApplication().getHttpsServiceWebsite(country, subDivision);
	}
	
	public static String getHttpsAPIWebsite(String country, String subDivision) {
		return BaseApplication.sharedApplication().getHttpsAPIWebsite(country, subDivision);
	}
	
	public static String getVerifyUrlDomain(String country, String subDivision) {
		return BaseApplication.sharedApplication().getVerifyUrlDomain(country, subDivision);
	}
	
	/**
	 * Read fresh on each call rather than cached, so a change in the application's setting takes
	 * effect immediately.
	 */
	public static boolean getEnableLog() {
		return BaseApplication.sharedApplication().getEnableLog();
	}
}
