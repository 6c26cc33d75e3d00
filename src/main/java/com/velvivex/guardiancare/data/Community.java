/*
 * Community is a plain holder filled by parse from one JSON object. Calling parse again overwrites
 * each field, and the phone list is rebuilt.
 */
package com.velvivex.guardiancare.data;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A kindergarten (community) as QUERYDAYCAREINFORMATION returns it in "communities".
 */
public class Community {
    public int _id = 0;
    public String _name = null;
    public String _logo = null;
    public String _address = null;
    /**
     * Phone numbers; the server sends one number as a string or several as an array.
     */
    private final ArrayList<String> _tel = new ArrayList<String>();

    public void parse(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // "communityid" is preferred; "id" is the fallback, then 0.
        _id = Network.parseIntValue(obj, "communityid", Network.parseIntValue(obj, "id", 0));
        _name = Network.parseStringValue(obj, "name", null);
        _logo = Network.parseStringValue(obj, "logo", null);
        _address = Network.parseStringValue(obj, "address", null);
        // The list is cleared first so that a second parse does not add to the old numbers.
        _tel.clear();
        JSONArray tels = obj.optJSONArray("tel");
        if (tels != null) {
            // Empty and non-string entries are skipped.
            for (int i = 0; i < tels.length(); i++) {
                String tel = tels.optString(i, null);
                if (tel != null && tel.length() > 0) {
                    _tel.add(tel);
                }
            }
        } else {
            String tel = Network.parseStringValue(obj, "tel", null);
            if (tel != null && tel.length() > 0) {
                _tel.add(tel);
            }
        }
    }

    /**
     * The live list is returned, not a copy, so a caller's changes show up here.
     */
    public ArrayList<String> getTelArray() {
        return _tel;
    }
}
