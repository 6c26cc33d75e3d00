/*
 * Receives Firebase Cloud Messaging callbacks and passes each one on. A refreshed token goes to
 * the shared FCMPush instance for server registration. For an incoming data message, the "message"
 * entry is parsed as JSON and handed to PushUtility along with the application context. Messages
 * with no data map, no "message" key or content that fails to parse are only logged and then
 * dropped.
 */
package com.velvivex.itofoofcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvivex.itofoo.push.PushUtility;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Map;

import org.json.JSONObject;

public class FCMMessageService extends FirebaseMessagingService {

    private static final String TAG = FCMMessageService.class.getSimpleName();

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        // Keeps the registration logic in one place: FCMPush compares the token with the stored
        // one before registering it again.
        FCMPush.sInstance.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "onMessageReceived from = " + message.getFrom() + ", to = " + message.getTo() + ", msg = " + message.getData());
        Map<String, String> data = message.getData();
        if (data != null) {
            if (data.containsKey("message")) {
                String content = data.get("message");
                JSONObject json = Network.parseJSONObject(content);
                if (json != null) {
                    PushUtility.onReceivePushData(getApplicationContext(), json);
                } else {
                    Log.e(TAG, "onMessageReceived parse message error!!!");
                }
            } else {
                Log.e(TAG, "onMessageReceived getData has no message key");
            }
        } else {
            Log.e(TAG, "onMessageReceived getData return null");
        }
    }
}
