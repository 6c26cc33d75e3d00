package com.velvivex.itofoolibrary.im;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location helpers for the "application/location" group messages sent by school-bus keepers.
 */
public class IMUtility {
    private static final String TAG = "IMUtility";

    public static void traceLocation(String prefix, Location location) {
        if (location == null) {
            Log.d(TAG, prefix + ": null");
            return;
        }
        Log.d(TAG, prefix + ": " + location.getProvider() + " " + location.getLatitude() + "," + location.getLongitude()
                + " accuracy=" + location.getAccuracy() + " time=" + location.getTime());
    }

    /**
     * The message content: a JSON object with the provider, coordinates, accuracy, speed, bearing
     * and the fix time in milliseconds.
     */
    public static String formatLocation(Location location) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("provider", location.getProvider());
            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());
            obj.put("accuracy", location.getAccuracy());
            obj.put("speed", location.getSpeed());
            obj.put("bearing", location.getBearing());
            obj.put("time", location.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Network.encodeJSONObject(obj);
    }

    /**
     * Inverse of formatLocation; null when the content is not such an object.
     */
    public static Location parseLocation(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject obj = Network.parseJSONObject(content);
        if (obj == null || !obj.has("latitude") || !obj.has("longitude")) {
            return null;
        }
        Location location = new Location(obj.optString("provider", "network"));
        location.setLatitude(obj.optDouble("latitude"));
        location.setLongitude(obj.optDouble("longitude"));
        location.setAccuracy((float) obj.optDouble("accuracy", 0));
        location.setSpeed((float) obj.optDouble("speed", 0));
        location.setBearing((float) obj.optDouble("bearing", 0));
        location.setTime(obj.optLong("time", System.currentTimeMillis()));
        return location;
    }
}
