/*
 * Sends this device's push token to the server and withdraws it again. Both methods build a JSON
 * body with the platform, the token and the hardware serial, then post it under "notification"
 * through the shared Network singleton, which answers asynchronously. The GCMRegistrar
 * registered-on-server flag links the two: register sets it only when the callback reports error
 * 0, and unregister acts only while the flag is set.
 */
package com.velvivex.guardiancare;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.itofoo.protocol.ItofooProtocol;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerUtilities {

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    private static final String TAG = "ServerUtilities";

    /**
     * Register this account/device pair within the server.
     *
     */
    static boolean register(final Context context, final String regId) {
        Log.i(TAG, "registering device (regId = " + regId + ")");
        // Without a logged-in session nothing is sent, and the registered flag stays as it was.
        if(!Network.getInstance().isLoginOK()) {
        	Log.i(TAG, "registering device cancelled for offline application");
            return false;
        }
        assert(!regId.equals(""));
        
        JSONObject regdevice = new JSONObject();
        try {        	      
        	// The server receives the hardware serial as "identifier" alongside the token.
        	String devicesn = Build.SERIAL;
        	if(devicesn.equals("")) {
        		/* Fallback serial when the device reports none */
        		devicesn = "SerialSN:1234567890";
        	}
        	regdevice.put("device", "Android");
        	regdevice.put("token", regId);
        	regdevice.put("identifier", devicesn);
        } catch(JSONException je) {
        	je.printStackTrace();
        	return false;
        }
        
        // The post is asynchronous, so this method returns before the callback runs. Callers learn
        // the outcome only through the registrar flag, not through the return value.
        Network
        	.getInstance()
        	.postDataTask(ItofooProtocol.RequestCommand.REGISTERDEVICE.getCommand(),
        				"notification",
        				regdevice,
        				new Network.OnOpResult() {
        					@Override
        					public void onOpResult(String protocol, JSONObject jsonObj, int error) {
        						Log.i(TAG, "Register device with error: " + error);
        						// Any nonzero error leaves the flag unset, so a later register
        						// call will send the token again.
        						if(error == 0) {
        							GCMRegistrar.setRegisteredOnServer(context, true);
        						}
        					}
        				});      
        
        return false;
    }


    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, final String regId) {
        Log.i(TAG, "unregistering device (regId = " + regId + ")");
        if(GCMRegistrar.isRegisteredOnServer(context)) {
        	// The flag is cleared before the request goes out, so it reads unregistered even if
        	// the server call then fails.
        	GCMRegistrar.setRegisteredOnServer(context, false);
            JSONObject regdevice = new JSONObject();
            String devicesn = Build.SERIAL;
            
        	if(devicesn.equals("")) {
        		/* Fallback serial when the device reports none */
        		devicesn = "SerialSN:1234567890";
        	}
            try {
	        	// Unlike register, this body also names the logged-in account.
	        	regdevice.put("account", Network.getInstance().getUserName());
	        	regdevice.put("device", "Android");
	        	regdevice.put("token", regId);
	        	regdevice.put("identifier", devicesn);
            } catch(JSONException je) {
            	je.printStackTrace();
            	return;
            }
            
            Network
            	.getInstance()
            	.postDataTask(ItofooProtocol.RequestCommand.UNREGISTERDEVICE.getCommand(),
            				"notification",
            				regdevice,
            				new Network.OnOpResult() {
            					@Override
            					public void onOpResult(String protocol, JSONObject jsonObj, int error) {
            						Log.i(TAG, "UnRegister device with error: " + error);
            					}
            				});
        }
    }

}
