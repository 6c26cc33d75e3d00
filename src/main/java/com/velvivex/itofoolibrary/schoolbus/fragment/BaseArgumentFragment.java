/*
 * ZFragment that answers every SBIArgument query by delegating to an SBArgumentTemplate that wraps
 * the fragment itself, so the values come from its own arguments bundle. The static createArgument
 * builds a bundle in the layout those getters read.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import android.os.Bundle;

import com.velvivex.itofoolibrary.common.ZFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseArgumentFragment extends ZFragment implements SBIArgument {

    /**
     * This is built in the field initializer, before any arguments exist. That works because the
     * template calls getArguments() again on every read, so arguments set later are still seen.
     */
    protected SBArgumentTemplate<BaseArgumentFragment> _argumentTemplate
            = new SBArgumentTemplate<BaseArgumentFragment>(this);

    public static Bundle createArgument(int keeperId, int direction, String eventKey, JSONObject vehicle,
                                        JSONObject group) {
        return SBArgumentTemplate.createArgument(keeperId, direction, eventKey, vehicle, group);
    }

    @Override
    public int getKeeperId() {
        return _argumentTemplate.getKeeperId();
    }

    @Override
    public int getDirection() {
        return _argumentTemplate.getDirection();
    }

    @Override
    public String getEventKey() {
        return _argumentTemplate.getEventKey();
    }

    @Override
    public JSONObject getVehicle() {
        return _argumentTemplate.getVehicle();
    }

    @Override
    public JSONObject getVehicleGroup() {
        return _argumentTemplate.getVehicleGroup();
    }

    @Override
    public JSONArray getVehicleChildren() {
        return _argumentTemplate.getVehicleChildren();
    }

}
