/*
 * Sends a push token to the server, or withdraws it, through asynchronous Network.postDataTask
 * calls on the "notification" path. Each request body names the device as "Android:" plus the push
 * service name, along with the token and the device UUID. The BasePush instance holds the stored
 * registration state, which these methods set and read to decide whether to send.
 */
package com.velvivex.itofoo.push;

import android.content.Context;
import android.util.Log;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    /**
     * Register this account/device pair within the server.
     *
     */
    public static boolean register(final Context context, final String regId, final BasePush absPush) {
        // Registration is skipped while the network layer reports no login.
        Log.i(TAG, "registering device (regId = " + regId + "), service = " + absPush.getService());
		if (!Network.getInstance().isLoginOK()) {
			Log.i(TAG, "registering device cancelled for offline application");
			return false;
		}
        final JSONObject regdevice = new JSONObject();
        String deviceUuid = BaseApplication.sharedApplication().getDeviceUuidFactory().getDeviceUuid().toString();
        try {
			regdevice.put("device", "Android:" + absPush.getService());
			regdevice.put("token", regId);
			regdevice.put("identifier", deviceUuid);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
        // The reply arrives later on this callback. Only errorCode 0 marks the token as registered
        // on the BasePush and fires its registered callback with the token.
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.REGISTERDEVICE.getCommand(), "notification", regdevice, (id, url, result, errorCode) -> {
            Log.i(TAG, "Register device with error: " + errorCode + ", service = " + absPush.getService());
            if (errorCode == 0) {
                absPush.setRegisteredOnServer(context, regId, true);
                if (absPush.getOnRegisteredCallback() != null) {
                    absPush.getOnRegisteredCallback().onRegistered(regId, absPush);
                }
            }

            // Runs for every reply, whether success or error.
            PushVerify.verifyDeviceRegister(regdevice, errorCode);
        });
        // Every path returns false, because the server has not answered yet; success shows up only
        // in the callback.
        return false;
    }

    /**
     * Unregister this account/device pair within the server.
     */
    public static void unregister(final Context context, final String regId, final BasePush absPush) {
        Log.i(TAG, "unregistering device (regId = " + regId + "), service = " + absPush.getService());
        // Nothing is sent unless the stored state says registered, so a second call without a new
        // register does nothing.
        if (!absPush.isRegisteredOnServer(context)) {
        	return;
        }
        // The local flag is cleared before the request goes out, so a failed unregister still
        // leaves the device marked as unregistered.
        absPush.setRegisteredOnServer(context, regId, false);
        final JSONObject regdevice = new JSONObject();
        String deviceUuid = BaseApplication.sharedApplication().getDeviceUuidFactory().getDeviceUuid().toString();
        try {
        	// Unlike register, this body also carries the account name.
        	regdevice.put("account", Network.getInstance().getUserName());
        	regdevice.put("device", "Android:" + absPush.getService());
        	regdevice.put("token", regId);
        	regdevice.put("identifier", deviceUuid);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
        // The reply is only logged.
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.UNREGISTERDEVICE.getCommand(), "notification", regdevice, (id, url, result, errorCode) -> Log.i(TAG, "UnRegister device with error: " + errorCode + ", service = " + absPush.getService()));
    }
}
