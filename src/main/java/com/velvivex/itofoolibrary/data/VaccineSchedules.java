/*
 * Holds one vaccine program for a country and region, with its list of VaccineSchedule entries. It
 * is built either from a server object, where update replaces the header fields and the whole
 * list, or from stored header fields with an empty list that loadFromDB fills through addSchedule.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineSchedules {

    /**
     * Public fields; vaccineId is the key VaccineSchedulesList stores this object under.
     */
    public int        vaccineId;
    public String     countryCode;
	public String     countryCodeDesc;
	public String     regionCode;
	public String     regionCodeDesc;
	private ArrayList<VaccineSchedule> vaccineSchedules;
    
    public VaccineSchedules(JSONObject json) {
        update(json);
    }

    /**
     * Starts with an empty list; callers add entries later with addSchedule.
     */
    public VaccineSchedules(int vaccineId, String countryCode, String countryCodeDesc, String regionCode, String regionCodeDesc) {
        this.vaccineId = vaccineId;
        this.countryCode = countryCode;
        this.countryCodeDesc = countryCodeDesc;
        this.regionCode = regionCode;
        this.regionCodeDesc = regionCodeDesc;
        vaccineSchedules = new ArrayList<VaccineSchedule>();
    }

    public void update(JSONObject obj) {
        this.vaccineId = Network.parseIntValue(obj, "vaccineid", 0);
        this.countryCode = Network.parseStringValue(obj, "countrycode", null);
        this.countryCodeDesc = Network.parseStringValue(obj, "countrycodedesc", null);
        this.regionCode = Network.parseStringValue(obj, "regioncode", null);
        this.regionCodeDesc = Network.parseStringValue(obj, "regioncodedesc", null);
        // A new list is made on each update, so earlier entries are dropped. An iterator taken
        // before the update still walks the old list.
        vaccineSchedules = new ArrayList<VaccineSchedule>();
        vaccineSchedules.clear();
        // A missing "contents" array leaves the list empty.
        JSONArray array = Network.parseJSONArrayValue(obj, "contents");
        try {
            // A non-object element throws, and the loop stops there; entries already added stay in
            // the list.
            for(int i = 0; array != null && i < array.length(); ++i) {
                JSONObject scheduleJson = array.getJSONObject(i);
                // Each entry gets this program's vaccineId so stored rows can be regrouped on
                // load.
                vaccineSchedules.add(new VaccineSchedule(this.vaccineId, scheduleJson));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Iterator<VaccineSchedule> getSchedulesIterator() {
        return vaccineSchedules.iterator();
    }

    public void addSchedule(VaccineSchedule schedule) {
        vaccineSchedules.add(schedule);
    }

    /**
     * A linear search that returns the first entry with the matching content id, or null if there
     * is none.
     */
    public VaccineSchedule getVaccineScheduleById(int vaccineContentId) {
        Iterator<VaccineSchedule> iter = vaccineSchedules.iterator();
        while(iter.hasNext()) {
            VaccineSchedule schedule = iter.next();
            if(schedule.getVaccineContentId() == vaccineContentId) {
                return schedule;
            }
        }
        return null;
    }

}
