/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging is not
 * served). A plain Service with the two callbacks the project overrides; nothing delivers
 * messages to it except code (or a test) that calls the callbacks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public abstract class FirebaseMessagingService extends Service {

	public void onMessageReceived(@NonNull RemoteMessage message) {
	}

	public void onNewToken(@NonNull String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
