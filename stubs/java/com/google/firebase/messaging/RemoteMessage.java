/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is not served):
 * a message built from a Bundle; "from" and "google.to" are the addresses, every other string
 * entry is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public String getTo() {
		return bundle.getString("google.to");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			// Unlike Firebase, this keeps "gcm."-prefixed, "message_type" and "collapse_key"
			// entries as data.
			if (value instanceof String && !key.equals("from") && !key.startsWith("google.")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}
}
