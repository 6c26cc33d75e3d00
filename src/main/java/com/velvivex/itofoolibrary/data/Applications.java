package com.velvivex.itofoolibrary.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up an application ({appid, uri, logo, type, version}) in the application list of a child
 * or of the account.
 */
public class Applications {

    /**
     * The application with that appid, or null when the list is null or lacks it.
     */
    public static JSONObject getAppJSONObject(JSONArray apps, String appId) {
        // A null appId also gives null.
        if (apps == null || appId == null) {
            return null;
        }
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            // optString gives an empty string for a missing key, so entries without an appid never
            // match. Entries that are not objects are skipped, and the first match wins when
            // appids repeat.
            if (app != null && appId.equals(app.optString("appid"))) {
                return app;
            }
        }
        return null;
    }

    public static boolean isValidApp(JSONArray apps, String appId) {
        return getAppJSONObject(apps, appId) != null;
    }
}
