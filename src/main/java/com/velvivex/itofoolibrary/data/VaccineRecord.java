/*
 * Keeps one vaccination record for a baby and moves it between server JSON, a stored
 * CoreDataVaccineRecord row and edits made through the setters. A record comes from a server
 * object, from a stored row, or is started fresh with recordId 0, the current time and the current
 * user's identity. serialize builds the upload body and registers each pending local photo as a
 * form stream keyed by the JSON path where the server reply will name it. updated is then given
 * that reply: it stores the new record id and fields, reads each path to get the uploaded photo's
 * name, copies the stream to that photo URL, and drops the pending state.
 */
package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineRecord;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineRecord {

    /**
     * The single backing object; every getter and setter reads or writes it directly, so anyone
     * holding getCoreData() sees the same changes.
     */
    CoreDataVaccineRecord mCoreData;
    /**
     * Pending photo uploads keyed by JSON path such as "$.record.photo[0]". serialize creates it
     * and updated consumes it and sets it back to null.
     */
    Map<String, Network.FormInputStreamObject> _mapFormInputStreamObject;

    /**
     * babyId is set before update because update and updateRecord never write babyId.
     */
    public VaccineRecord(int babyId, JSONObject json) {
        mCoreData = new CoreDataVaccineRecord();
        mCoreData.babyId =  babyId;
        update(json);
    }

    /**
     * Wraps the given object as is, so later edits through this record change that same object.
     */
    public VaccineRecord(CoreDataVaccineRecord coreData) {
        mCoreData = coreData;
    }

    // Create a new record
    public VaccineRecord(int babyId) {
        mCoreData = new CoreDataVaccineRecord();
        mCoreData.recordId = 0;
        mCoreData.babyId = babyId;
        mCoreData.vaccinateTime = GregorianCalendar.getInstance().getTime();
        mCoreData.userid = Network.getInstance().getUserId();
        mCoreData.identity = UserInfoList.getInstance().getSelfIdentity();
        // The relation is copied only when the baby is found in BabyList; otherwise releation
        // keeps the value it has after construction.
        BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
        if(baby != null) {
            mCoreData.releation = baby._relation;
        }
    }

    /**
     * Absent ids parse as 0. vaccineContentId is changed only when a "vaccinecontent" object is
     * present. A missing "record" object passes null, which updateRecord ignores.
     */
    public void update(JSONObject json) {
        mCoreData.recordId = Network.parseIntValue(json, "recordid", 0);
        mCoreData.vaccineId = Network.parseIntValue(json, "vaccineid", 0);
        JSONObject vaccinecontent = Network.parseJSONObjectValue(json, "vaccinecontent");
        if(vaccinecontent != null) {
            mCoreData.vaccineContentId = Network.parseIntValue(vaccinecontent, "vaccinecontentid", 0);
        }
        updateRecord(Network.parseJSONObjectValue(json, "record"));
    }
    
    public void updateRecord(JSONObject recordObj) {
        if(recordObj != null) {
            JSONObject timeObj = Network.parseJSONObjectValue(recordObj, "time");
            GregorianCalendar time = BabyEvent.parseDateTimeValue(timeObj);
            mCoreData.vaccinateTime = time.getTime();
            mCoreData.address = Network.parseStringValue(recordObj,  "address", null);
            mCoreData.note = Network.parseStringValue(recordObj,  "note", null);
            mCoreData.userid = Network.parseIntValue(recordObj,  "userid", 0);
            mCoreData.identity = Network.parseIntValue(recordObj,  "identity", 0);
            mCoreData.releation = Network.parseStringValue(recordObj,  "releation", null);
            JSONArray photo = Network.parseJSONArrayValue(recordObj, "photo");
            // An empty or missing photo array is stored as null, so getPhoto returns null instead
            // of an empty array.
            if(photo != null && photo.length() > 0) {
                mCoreData.photo = photo.toString();
            }
            else {
                mCoreData.photo = null;
            }
        }
    }

    /**
     * Order matters: the record id and fields are taken from the reply before the photo paths
     * registered by the last serialize call are looked up in that same reply.
     */
    public void updated(JSONObject json) {
        if(json == null) {
            return;
        }
        setRecordId(Network.parseIntValue(json, "recordid", 0));
        updateRecord(Network.parseJSONObjectValue(json, "record"));

        if(_mapFormInputStreamObject != null) {
            for(String k : _mapFormInputStreamObject.keySet()) {
                String value;
                try {
                    // For key "$.record.photo[0]", this reads the first entry of the reply's
                    // record.photo array, which is the server's name for the first local photo
                    // sent.
                    value = JsonPath.parse(json.toString()).read(k);
                } catch (PathNotFoundException e) {
                    value = null;
                }
                Network.FormInputStreamObject formStream = _mapFormInputStreamObject.get(k);
                // A path that is missing from the reply or gives an empty value is skipped, so
                // that stream is not copied.
                if(formStream != null && !TextUtils.isEmpty(value)) {
                    formStream.copyTo(BabyUtility.formatPhotoUrl(value));
                }
            }
            // Cleared so that a second updated call does not copy the same streams again.
            _mapFormInputStreamObject = null;
        }
        // The local photo list is dropped after every non-null reply, whether or not each copy
        // succeeded.
        setLocalPhoto(null);
    }
    
    /**
     * Photos go into the array with local placeholders first and existing server names after.
     * Example: two local paths and a stored photo ["a"] give
     * ["VACCINEPHOTO0","VACCINEPHOTO1","a"], and mapContainer gets keys "$.record.photo[0]" and
     * "$.record.photo[1]". Each call replaces the pending map, so updated only resolves the photos
     * from the latest call.
     */
    public JSONObject serialize(Map<String, Object> mapContainer) {
        _mapFormInputStreamObject = new HashMap<>();
        JSONObject json = new JSONObject();
        GregorianCalendar date = new GregorianCalendar();
        // vaccinateTime must be non-null here; every constructor path shown sets it.
        date.setTimeInMillis(mCoreData.vaccinateTime.getTime());

        try {
            json.put("time", BabyEvent.createJSONObject(date));
            json.put("address", mCoreData.address);
            json.put("note", mCoreData.note);
            json.put("userid", mCoreData.userid);
            json.put("identity", mCoreData.identity);
            json.put("releation", mCoreData.releation);
            JSONArray array = new JSONArray();
            if(mCoreData.localPhoto != null && !mCoreData.localPhoto.isEmpty()) {
                JSONArray children = new JSONArray(mCoreData.localPhoto);
                for(int i=0; i<children.length(); ++i) {
                    final String key = String.format("VACCINEPHOTO%d", i);
                    final String jsonPathPhoto = String.format("$.record.photo[%d]", i);
                    // The form object is built from the local path at index i. Its name is the
                    // JSON path, which links the upload part to the entry it fills.
                    Network.FormInputStreamObject item = new Network.FormPhotoObject(children.optString(i)) {

                        @Override
                        public String getName() {
                            return jsonPathPhoto;
                        }

                        @Override
                        public String getFileName() {
                            return key + ".jpg";
                        }

                        @Override
                        public String getMimeType() {
                            return Mime.MIME_IMAGE_JPEG.getMimeType();
                        }
                    };
                    // The placeholder is added at index i, the same index the JSON path names,
                    // because local photos come before server photos in the array.
                    array.put(key);
                    mapContainer.put(jsonPathPhoto, item);
                    _mapFormInputStreamObject.put(jsonPathPhoto, item);
                }
            }
            if(mCoreData.photo != null && !mCoreData.photo.isEmpty()) {
                JSONArray children = new JSONArray(mCoreData.photo);
                for(int i=0; i<children.length(); ++i) {
                    array.put(children.optString(i));
                }
            }
            json.put("photo", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public VaccineRecord clone() {
        CoreDataVaccineRecord coreData = new CoreDataVaccineRecord();
        coreData.recordId = mCoreData.recordId;
        coreData.babyId = mCoreData.babyId;
        coreData.vaccineId = mCoreData.vaccineId;
        coreData.vaccineContentId = mCoreData.vaccineContentId;
        coreData.vaccinateTime = new Date();
        coreData.vaccinateTime.setTime(mCoreData.vaccinateTime.getTime());
        if(mCoreData.address != null) coreData.address = new String(mCoreData.address);
        else coreData.address = null;
        if(mCoreData.note != null) coreData.note = new String(mCoreData.note);
        else coreData.note = null;
        coreData.userid = mCoreData.userid;
        coreData.identity = mCoreData.identity;
        if(mCoreData.releation != null) coreData.releation = new String(mCoreData.releation);
        else coreData.releation = null;
        if(mCoreData.photo != null) coreData.photo = new String(mCoreData.photo);
        else coreData.photo = null;
        if(mCoreData.localPhoto != null) coreData.localPhoto = new String(mCoreData.localPhoto);
        else coreData.localPhoto = null;
        return new VaccineRecord(coreData);
    }
    
    public CoreDataVaccineRecord getCoreData() {
        return mCoreData;
    }

    public int getRecordId() {
        return mCoreData.recordId;
    }
    
    public void setRecordId(int recordId) {
        mCoreData.recordId = recordId;
    }
    
    public int getBabyId() {
        return mCoreData.babyId;
    }
    
    public void setBabyId(int babyId) {
        mCoreData.babyId = babyId;
    }
    
    public int getVaccineId() {
        return mCoreData.vaccineId;
    }
    
    public void setVaccineId(int vaccineId) {
        mCoreData.vaccineId = vaccineId;
    }
    
    public int getVaccineContentId() {
        return mCoreData.vaccineContentId;
    }
    
    public void setVaccineContentId(int vaccineContentId) {
        mCoreData.vaccineContentId = vaccineContentId;
    }
    
    /**
     * Returns a new calendar each call, so changing it does not change the record until
     * setVaccinateTime is called.
     */
    public GregorianCalendar getVaccinateTime() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(mCoreData.vaccinateTime.getTime());
        return calendar;
    }
    
    public void setVaccinateTime(GregorianCalendar time) {
        mCoreData.vaccinateTime = time.getTime();
    }
    
    public String getAddress() {
        return mCoreData.address;
    }
    
    public void setAddress(String address) {
        mCoreData.address = address;
    }
    
    public String getNote() {
        return mCoreData.note;
    }
    
    public void setNote(String note) {
        mCoreData.note = note;
    }
    
    public int getUserId() {
        return mCoreData.userid;
    }
    
    public void setUserId(int userId) {
        mCoreData.userid = userId;
    }
    
    /**
     * Parses the stored JSON text on every call. It returns null when the text is empty or cannot
     * be parsed.
     */
    public JSONArray getPhoto() {
        try {
            if(!TextUtils.isEmpty(mCoreData.photo)) {
                return new JSONArray(mCoreData.photo);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Stored as JSON text; null clears it, so getPhoto then returns null.
     */
    public void setPhoto(JSONArray array) {
        if(array == null) {
            mCoreData.photo = null;
        }
        else {
            mCoreData.photo = array.toString();
        }
    }
    
    public JSONArray getLocalPhoto() {
        try {
            if(!TextUtils.isEmpty(mCoreData.localPhoto)) {
                return new JSONArray(mCoreData.localPhoto);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * serialize reads this text and turns each entry into an upload part.
     */
    public void setLocalPhoto(JSONArray array) {
        if(array == null) {
            mCoreData.localPhoto = null;
        }
        else {
            mCoreData.localPhoto = array.toString();
        }
    }

    public int getIdentity() {
        return mCoreData.identity;
    }
    
    public void setIdentity(int identity) {
        mCoreData.identity = identity;
    }
    
    public String getRelation() {
        return mCoreData.releation;
    }
    
    public void setRelation(String relation) {
        mCoreData.releation = relation;
    }
    
    /**
     * Always true for every record.
     */
    public boolean isEditable() {
        return true;
    }

}
