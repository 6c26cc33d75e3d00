/*
 * Writes a school-bus screen's parameters into a fragment's arguments bundle and reads them back.
 * Static builders make the bundle either from explicit values or from a group's extra object.
 * updateGroupData rewrites an existing bundle the same way. JSON values are stored as encoded
 * strings and parsed again by each getter, so every read reflects the bundle's current contents.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SBArgumentTemplate<T extends ZFragment>
{

    public static final String ARG_KEY_KEEPER_ID = "arg_key_keeper_id";
    /**
     * This key holds the direction value.
     */
    public static final String ARG_KEY_TYPE = "arg_key_type";
    /**
     * Set to true by createArgument and to false by createArgumentWithExtra; updateGroupData
     * leaves it unchanged.
     */
    public static final String ARG_KEY_FROM_MAP_OR_EVENT = "arg_key_from_map_or_event";
    public static final String ARG_KEY_EVENT_KEY = "arg_key_event_key";
    public static final String ARG_KEY_VEHICLE = "arg_key_vehicle";
    public static final String ARG_KEY_GROUP = "arg_key_group";
    /**
     * Written only by createArgumentWithExtra and updateGroupData, from whether extra's code
     * equals 1080.
     */
    public static final String ARG_KEY_IS_VEHICLE_RUNNING = "arg_key_is_vehicle_running";

    protected final T _fragment;

    public SBArgumentTemplate(T fragment) {
        _fragment = fragment;
    }

    public T getFragment() {
        return _fragment;
    }

    public Bundle getArguments() {
        return getFragment().getArguments();
    }

    public Activity getActivity() {
        return getFragment().getActivity();
    }

    public void popSelfFragment() {
        getFragment().popSelfFragment();
    }

    public final FragmentManager getFragmentManager() {
        return getFragment().getFragmentManager();
    }

    /**
     * Expects group to carry an extra object, because its fields are read without a null check.
     * Missing fields fall back to the opt defaults: keeper id and direction become 0, the event
     * key becomes empty and the running flag becomes false.
     */
    public static Bundle createArgumentWithExtra(JSONObject group) {
        JSONObject extra = group.optJSONObject("extra");
        JSONObject vehicle = extra.optJSONObject("vehicle");
        int code = extra.optInt("code");
        int keeperId = extra.optInt("keeperid");
        int direction = extra.optInt("direction");
        String eventKey = extra.optString("eventkey");
        Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(vehicle));
        bundle.putString(ARG_KEY_GROUP, Network.encodeJSONObject(group));
        bundle.putBoolean(ARG_KEY_FROM_MAP_OR_EVENT, false);
        bundle.putBoolean(ARG_KEY_IS_VEHICLE_RUNNING, code == 1080);
        bundle.putInt(ARG_KEY_KEEPER_ID, keeperId);
        bundle.putInt(ARG_KEY_TYPE, direction);
        bundle.putString(ARG_KEY_EVENT_KEY, eventKey);
        return bundle;
    }

    /**
     * Takes explicit values and never writes the running flag, so reading that flag gives false.
     */
    public static Bundle createArgument(int keeperId, int direction, String eventKey, JSONObject vehicle,
                                        JSONObject group) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_KEY_KEEPER_ID, keeperId);
        bundle.putInt(ARG_KEY_TYPE, direction);
        bundle.putString(ARG_KEY_EVENT_KEY, eventKey);
        bundle.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(vehicle));
        if (group != null) {
            // When a vehicle is given and group has no extra, the caller's own group object is
            // changed. For example, {"id":..} becomes {"id":.., "extra":{"vehicle":..}}. An
            // existing extra is left as it is.
            if (vehicle != null && !group.has("extra")) {
                try {
                    JSONObject extra = new JSONObject();
                    extra.put("vehicle", vehicle);
                    group.put("extra", extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        bundle.putString(ARG_KEY_GROUP, Network.encodeJSONObject(group));
        bundle.putBoolean(ARG_KEY_FROM_MAP_OR_EVENT, true);
        return bundle;
    }

    /**
     * Needs the fragment to already have arguments. With an extra, every value is replaced from
     * it, as createArgumentWithExtra does. Without one, only the group string changes and the
     * earlier vehicle, keeper id, direction and event key stay.
     */
    public void updateGroupData(JSONObject group) {
        if (group.has("extra")) {
            JSONObject extra = group.optJSONObject("extra");
            JSONObject vehicle = extra.optJSONObject("vehicle");
            int code = extra.optInt("code");
            int keeperId = extra.optInt("keeperid");
            int direction = extra.optInt("direction");
            String eventKey = extra.optString("eventkey");
            Bundle bundle = getArguments();
            bundle.putString(ARG_KEY_VEHICLE, Network.encodeJSONObject(vehicle));
            bundle.putString(ARG_KEY_GROUP, Network.encodeJSONObject(group));
            bundle.putBoolean(ARG_KEY_IS_VEHICLE_RUNNING, code == 1080);
            bundle.putInt(ARG_KEY_KEEPER_ID, keeperId);
            bundle.putInt(ARG_KEY_TYPE, direction);
            bundle.putString(ARG_KEY_EVENT_KEY, eventKey);
        } else {
            Bundle bundle = getArguments();
            bundle.putString(ARG_KEY_GROUP, Network.encodeJSONObject(group));
        }
    }

    public final boolean isFromMapOrEvent() {
        return getArguments().getBoolean(ARG_KEY_FROM_MAP_OR_EVENT);
    }

    /**
     * A missing key reads as Bundle's default, here 0.
     */
    public final int getKeeperId() {
        return getArguments().getInt(ARG_KEY_KEEPER_ID);
    }

    public final int getDirection() {
        return getArguments().getInt(ARG_KEY_TYPE);
    }

    public final String getEventKey() {
        return getArguments().getString(ARG_KEY_EVENT_KEY);
    }

    public final JSONObject getVehicle() {
        return Network.parseJSONObject(getArguments().getString(ARG_KEY_VEHICLE));
    }

    public final JSONObject getVehicleGroup() {
        return Network.parseJSONObject(getArguments().getString(ARG_KEY_GROUP));
    }

    /**
     * Both vehicle lists come from a vehicle that is parsed afresh on each call.
     */
    public final JSONArray getVehicleChildren() {
        return SchoolBus.getVehicleChildren(getVehicle());
    }

    public final JSONArray getVehicleTeachers() {
        return SchoolBus.getVehicleTeachers(getVehicle());
    }

}
