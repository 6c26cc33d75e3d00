/*
 * Connects the push layer to Google Cloud Messaging through GCMRegistrar: onCreate checks the
 * device and manifest, then either starts registration when no ID is stored or reports an existing
 * ID to the server through ServerUtilities. The registrar's registered-on-server flag gates
 * registerPush and unRegisterPush, so each contacts the server only when that flag differs from
 * the wanted state and a non-empty ID exists.
 */
package com.velvivex.itofoogcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.velvivex.itofoo.push.BasePush;
import com.velvivex.itofoo.push.ServerUtilities;

public class GCMPush extends BasePush{
	/**
	 * Single shared instance; the private constructor tags it with the service name "GCM".
	 */
	public static final GCMPush sInstance = new GCMPush();

	private GCMPush() {
		setService("GCM");
	}

	@Override
	public void onCreate(Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			final String regId = GCMRegistrar.getRegistrationId(context);
			// An empty ID means registration has not completed yet, so registration is started and
			// the server report is skipped here.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			} else {
				if (!GCMRegistrar.isRegisteredOnServer(context)) {
					ServerUtilities.register(context, regId, this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy(Context context) {
		try {
			GCMRegistrar.onDestroy(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean isRegisteredOnServer(Context context) {
		return GCMRegistrar.isRegisteredOnServer(context);
	}
	@Override
	public void setRegisteredOnServer(Context context, String regId, boolean flag) {
		GCMRegistrar.setRegisteredOnServer(context, flag);
	}
	
	@Override
	public String getRegistrationId(Context context) {
		return GCMRegistrar.getRegistrationId(context);
	}
	@Override
	public void registerPush(Context context) {
		if(!GCMRegistrar.isRegisteredOnServer(context)) {
			String regId = GCMRegistrar.getRegistrationId(context);
			if(!regId.equals("")) {
				ServerUtilities.register(context, regId, this);
			}
		}
	}
	@Override
	public void unRegisterPush(Context context) {
		if(GCMRegistrar.isRegisteredOnServer(context)) {
			String regId = GCMRegistrar.getRegistrationId(context);
			if(!regId.equals("")) {
				ServerUtilities.unregister(context, regId, this);
			}
		}
	}
}
