/*
 * Hooks called after push events and device registration; both bodies are empty, so calls have no
 * effect.
 */
package com.velvivex.itofoo.push;

import org.json.JSONObject;

public class PushVerify {
	public static void verifyPushEvent(int from, int event, int badge, int num_unread) {
	}
	
	public static void verifyDeviceRegister(JSONObject json, int errorCode) {
	}
}
