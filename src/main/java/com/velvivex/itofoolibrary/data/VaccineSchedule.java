/*
 * Holds one entry of a vaccine schedule, such as a single dose and its age window, backed by a
 * CoreDataVaccineContent row. It is filled from server JSON under a parent vaccineId or by
 * wrapping a stored row. getOrderId turns the start and end units and values into one number that
 * orders entries by when they fall due.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineContent;

import org.json.JSONObject;

public class VaccineSchedule  {
    
    CoreDataVaccineContent mCoreData;

    /**
     * vaccineId comes from the parent schedule because update does not read it from JSON.
     */
    public VaccineSchedule(int vaccineId, JSONObject json) {
        mCoreData = new CoreDataVaccineContent();
        mCoreData.vaccineId = vaccineId;
        update(json);
    }

    public VaccineSchedule(CoreDataVaccineContent coreData) {
        mCoreData = coreData;
    }

    public void update(JSONObject obj) {
        mCoreData.vaccineContentId = Network.parseIntValue(obj, "vaccinecontentid", 0);
        // The time span defaults to an empty string, while the other text fields default to null.
        mCoreData.vaccinetimespan = Network.parseStringValue(obj, "vaccinetimespan", "");
        mCoreData.start = Network.parseIntValue(obj, "start", 0);
        mCoreData.startUnit = Network.parseStringValue(obj, "startunit", null);
        mCoreData.end = Network.parseIntValue(obj, "end", 0);
        mCoreData.endUnit = Network.parseStringValue(obj, "endunit", null);
        mCoreData.vaccineContent = Network.parseStringValue(obj, "vaccinecontent", null);
        mCoreData.vaccineintro = Network.parseStringValue(obj, "vaccineintro", null);
        mCoreData.vaccineintrourl = Network.parseStringValue(obj, "vaccineintrourl", null);
        mCoreData.note = Network.parseStringValue(obj, "note", null);
    }

    /**
     * The array index is the unit's rank in getOrderId, from "hour" at 0 to "college" at 5.
     */
    private static final String[] timePeriodUnit = new String[] {
            "hour",
            "month",
            "elementary",
            "middle",
            "high", 
            "college",
    };
    
    /**
     * An unknown or null unit maps to 0, the same id as "hour".
     */
    private int getTimeUnitId(String timeunit) {
        int id = 0;
        
        // There is no break, but unit names are distinct, so at most one index matches.
        for(int i=0; i<timePeriodUnit.length; i++) {
            if(timePeriodUnit[i].equals(timeunit)) { 
                id = i;
            }
        }
        return id;
    }
    
    /**
     * Package-private so VaccineSchedulesList can write the row to the database.
     */
    CoreDataVaccineContent getCoreData() {
        return mCoreData;
    }
    
    public long getOrderId() {
        int startType = getTimeUnitId(mCoreData.startUnit);
        int evendType = getTimeUnitId(mCoreData.endUnit);

        // Each unit rank is multiplied by 0xFF (255) and then by 255 again for the start part.
        // Example: start 2 "month" and end 4 "month" give (1*255+2)*255 + (1*255+4) = 65535 + 259
        // = 65794. Keys order by unit before value only while start and end stay below 255. The
        // sum is computed in int before widening to long.
        long order = ((startType * 0xFF + mCoreData.start) * 0xFF) + (evendType * 0xFF + mCoreData.end);
        return order;
    }

    private String getTimeUnitString(String timeunit) {
        // A null unit becomes an empty string, so callers can append it without a null check.
        if(timeunit == null) {
            return "";
        }
        return timeunit;
    }
    
    /**
     * Returns the same field as getVaccinetimespan.
     */
    public String getTimePeriodDescription() {
        return mCoreData.vaccinetimespan;
    }
    
    public int getVaccineId() {
        return mCoreData.vaccineId;
    }
    
    public int getVaccineContentId() {
        return mCoreData.vaccineContentId;
    }
    
    public String getVaccineContent() {
        return mCoreData.vaccineContent;
    }
    
    public String getVaccinetimespan() {
        return mCoreData.vaccinetimespan;
    }
    
    public String getVaccineIntro() {
        return mCoreData.vaccineintro;
    }
    
    public String getVaccineIntroUrl() {
        return mCoreData.vaccineintrourl;
    }
    
    public String getNote() {
        return mCoreData.note;
    }
}
