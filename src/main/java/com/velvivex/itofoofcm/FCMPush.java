/*
 * Keeps the device's FCM token and a server-registration flag in SPUtility preferences, and drives
 * registration through ServerUtilities as one shared instance. registerPush does nothing when the
 * flag is set. Otherwise it registers the stored token, or, when none is stored, asks Firebase for
 * the current token through checkRegister, which feeds onNewToken. onNewToken moves to the
 * main-thread handler and registers only a token that differs from the stored one.
 * setRegisteredOnServer writes the token only when it is called with registered true.
 */
package com.velvivex.itofoofcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velvivex.itofoo.push.BasePush;
import com.velvivex.itofoo.push.ServerUtilities;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.util.SPUtility;

public class FCMPush extends BasePush {

    /**
     * The constructor is private, so FCMMessageService and every other caller reach the push logic
     * through this single field.
     */
    public static final FCMPush sInstance = new FCMPush();

    protected static final String SP_ITOFOO_KEY_FCM_PUSH_TOKEN = "fcm_push_token";
    protected static final String SP_ITOFOO_KEY_FCM_PUSH_REGISTER = "fcm_push_register";

    private FCMPush() {
        setService("FCM");
    }

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public void onDestroy(Context context) {
    }

    @Override
    public boolean isRegisteredOnServer(Context context) {
        // Registration is judged by the stored boolean, so a saved false counts as not registered.
        return SPUtility.contains(SP_ITOFOO_KEY_FCM_PUSH_REGISTER)
                && SPUtility.getBoolean(SP_ITOFOO_KEY_FCM_PUSH_REGISTER, false);
    }

    @Override
    public void setRegisteredOnServer(Context context, String regId, boolean registered) {
        // The token is saved only when registration succeeded; on false only the flag changes and
        // the previously stored token stays.
        if (registered) {
            setRegistrationId(context, regId);
        }
        SPUtility.putBoolean(SP_ITOFOO_KEY_FCM_PUSH_REGISTER, registered);
    }

    @Override
    public String getRegistrationId(Context context) {
        return SPUtility.getString(SP_ITOFOO_KEY_FCM_PUSH_TOKEN);
    }

    public final void setRegistrationId(Context context, String value) {
        SPUtility.putString(SP_ITOFOO_KEY_FCM_PUSH_TOKEN, value);
    }

    @Override
    public void registerPush(Context context) {
        if (isRegisteredOnServer(context)) {
            Log.d("FCMPush", "registerPush isRegisteredOnServer == true");
        } else {
            String regId = getRegistrationId(context);
            // An empty stored token means none is saved yet, so a fresh one is fetched from
            // Firebase instead of registering.
            if (!regId.equals("")) {
                ServerUtilities.register(context, regId, this);
            } else {
                Log.d("FCMPush", "registerPush regId empty, so need checkRegister");
                checkRegister();
            }
        }
    }

    @Override
    public void unRegisterPush(Context context) {
        // Unregistration is attempted only when the flag says registered and a token is stored;
        // otherwise the method does nothing.
        if (isRegisteredOnServer(context)) {
            String regId = getRegistrationId(context);
            if (!regId.equals("")) {
                ServerUtilities.unregister(context, regId, this);
            }
        }
    }

    public void onNewToken(final String token) {
        final Context context = BaseApplication.sharedApplication().getApplicationContext();
        // Posting to the main-thread handler runs the comparison and ServerUtilities.register on
        // the main thread, whichever thread delivered the token; that handler exists only after
        // BaseApplication.onCreate ran in the main process.
        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String regId = getRegistrationId(context);
                // A token equal to the stored one is not sent again, so a repeated callback causes
                // no duplicate registration.
                if (regId.equals(token)) {
                    Log.d("FCMPush", "onNewToken equals regId!!!");
                } else {
                    ServerUtilities.register(context, token, FCMPush.this);
                }
            }
        });
    }

    public void checkRegister() {
        // The fetch is asynchronous: success routes the token into onNewToken, while failure is
        // only logged and nothing here retries it.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Log.d("FCMPush", "newToken = " + newToken);
                        onNewToken(newToken);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FCMPush", "Exception = " + e.toString());
                    }
                });
    }
}
