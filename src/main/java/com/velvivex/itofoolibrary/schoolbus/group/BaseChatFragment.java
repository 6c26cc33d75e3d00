/*
 * Base fragment for school-bus group chats that keeps vehicle, trip and group state in an
 * SBArgumentTemplate built in the constructor around this fragment, and forwards the SBIArgument
 * getters to it. The static factories build the argument Bundle through the template and add the
 * group id under "arg_key_group_id". In onCreate the vehicle group is passed through
 * updateSelfGroupData, which refreshes the template only when the group is not null.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

import android.os.Bundle;

import com.velvivex.itofoolibrary.im.IMGroup;
import com.velvivex.itofoolibrary.schoolbus.fragment.SBArgumentTemplate;
import com.velvivex.itofoolibrary.schoolbus.fragment.SBIArgument;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseChatFragment extends com.velvivex.itofoolibrary.im.group.GroupChatFragment implements SBIArgument {

    protected SBArgumentTemplate<BaseChatFragment> _delegateTemplate;

    public BaseChatFragment() {
        _delegateTemplate = new SBArgumentTemplate<>(this);
    }

    /**
     * 共同的部分
     */
    public static Bundle createArgumentWithExtra(String groupId, JSONObject vehicleTripInfo){

        // The template builds the rest of the Bundle from the trip JSON; only the group id key is
        // added here.
        Bundle bundle = SBArgumentTemplate.createArgumentWithExtra(vehicleTripInfo);
        bundle.putString("arg_key_group_id", groupId);

        return bundle;
    }

    public static Bundle createArgument(int keeperId, int type, String eventKey, JSONObject vehicleInfo, JSONObject vehicleGroup){


        Bundle bundle = SBArgumentTemplate.createArgument(keeperId, type, eventKey, vehicleInfo, vehicleGroup);
        // The group id is read from the same vehicle group JSON that is handed to the template.
        bundle.putString("arg_key_group_id", IMGroup.getGroupId(vehicleGroup));
        return bundle;
    }

    /**
     * Bundle.getBoolean gives false when the key is absent, so a fragment built without this key
     * acts as not opened from the map or an event.
     */
    public final boolean isFromMapOrEvent(){ return getArguments().getBoolean("arg_key_from_map_or_event");}


    public final boolean isVehicleRunning(){

        return getArguments().getBoolean("arg_key_is_vehicle_running");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the vehicle group from the template through updateSelfGroupData, so subclass
        // overrides such as GroupChatFragment's also run here.
        updateSelfGroupData(getVehicleGroup());
    }

    @Override
    protected void updateSelfGroupData(JSONObject group) {
        super.updateSelfGroupData(group);

        // A null group still reaches the superclass but leaves the template's group data
        // unchanged.
        if (group != null){
            _delegateTemplate.updateGroupData(group);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getKeeperId() {
        return _delegateTemplate.getKeeperId();
    }

    @Override
    public int getDirection() {
        return _delegateTemplate.getDirection();
    }

    @Override
    public String getEventKey(){ return _delegateTemplate.getEventKey();}

    @Override
    public JSONObject getVehicle() {
        return _delegateTemplate.getVehicle();
    }

    @Override
    public JSONObject getVehicleGroup() {
        return _delegateTemplate.getVehicleGroup();
    }

    @Override
    public JSONArray getVehicleChildren() {
        return _delegateTemplate.getVehicleChildren();
    }

    public JSONArray getVehicleTeachers(){

        return _delegateTemplate.getVehicleTeachers();
    }
}
