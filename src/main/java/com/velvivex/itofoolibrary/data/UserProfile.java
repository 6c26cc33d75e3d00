/*
 * Keeps the signed-in user's profile as one JSON object in a single shared instance, and reads
 * integer lists out of it. queryUserProfile fetches the whole profile through Network and stores
 * its "profile" member. submitUserProfile sends one field, writes it locally on success, and takes
 * the server's profile when the response carries one. The readers return null whenever no profile
 * is held. The per-baby readers look first under babyrelated, keyed by the baby id as a string,
 * and fall back to the top-level keys. onLogout drops the stored profile.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    /**
     * Only instance, since the constructor is private. The static submitUserProfile writes through
     * it, so static and instance paths share one mProfile.
     */
    public static final UserProfile	sInstance = new UserProfile();
    /**
     * Null until a fetch, updateProfile or updateFiled sets it, and null again after onLogout.
     * Every reader checks for null before touching it.
     */
    private JSONObject mProfile;

    public static final String KEY_SHOW_TIME = "showtime";
    public static final String KEY_TOPIC_TOPMOST = "conversationids";
    public static final String KEY_INTERFACE = "funcadjust";
    public static final String SUB_KEY_INTERFACE_MAIN = "mainevetids";
    public static final String SUB_KEY_INTERFACE_OTHER = "otherevetids";
    public static final String KEY_BATCHADJUST = "batchadjust";

    public static final String KEY_EVENT_ENTRY = "hideneventids";
    public static final String KEY_EVENT_ENTRY2 = "hidenevetids";
    public static final String KEY_BABYRELATED = "babyrelated";
    public static final String KEY_FUNCADJUST = "funcadjust";

    private UserProfile(){

    }

    /**
     * Returns the result of encoding mProfile and parsing it back rather than the field itself.
     * When nothing is loaded it returns a new empty object, so callers never receive null here.
     */
    public JSONObject getProfile(){
        if(null != mProfile){
            return Network.parseJSONObject(Network.encodeJSONObject(mProfile));
        }else{
            return new JSONObject();
        }
    }

    /**
     * Replaces the stored profile wholesale. Passing null leaves the same state as onLogout.
     */
    public void updateProfile(JSONObject profile){
        mProfile = profile;
    }

    /**
     * Creates the object on first use so a field can be set before any fetch. A JSONException from
     * put, for example on a null field name, is only printed, and the caller gets no sign that
     * nothing was stored.
     */
    public void updateFiled(String field, Object value){
        if(null == mProfile){
            mProfile = new JSONObject();
        }
        try {
            mProfile.put(field, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onLogout(){
        mProfile = null;
    }

    /**
     * Posts an empty body with the GETUSERPROFILE command to "auth/service" and returns the
     * operation id from postDataTask. On code 0 it stores the response's "profile" before invoking
     * the callback, so the callback already sees the new data through the getters. The callback is
     * invoked on failure too.
     */
    public long queryUserProfile(final Network.OnOpResult callback){
        JSONObject body = new JSONObject();
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.GETUSERPROFILE.getCommand(), "auth/service", body, new Network.OnOpResult() {
            @Override
            public void onOpResult(long opId, String desc, JSONObject rsp, int code) {
                if(0 == code){
                    mProfile = Network.parseJSONObjectValue(rsp, "profile");
                }
                if(null != callback){
                    callback.onOpResult(opId, desc, rsp, code);
                }
            }
        });
    }

    /**
     * Sends {"profile": {field: value}}. On code 0 the field is written locally first, and then
     * the whole profile is replaced if the response has a "profile" member. The server copy
     * therefore wins. For example, submitting "showtime"=1 with no profile in the reply only adds
     * showtime to the held object.
     */
    public static long submitUserProfile(final String field, final Object value, final Network.OnOpResult callback){
        JSONObject body = getPutUserProfileRequest(field, value);
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.PUTUSERPROFILE.getCommand(),  "auth/service", body, new Network.OnOpResult() {
            @Override
            public void onOpResult(long opId, String desc, JSONObject rsp, int code) {
                if(0 == code){
                    sInstance.updateFiled(field, value);
                    if(null != rsp && rsp.has("profile")){
                        JSONObject profile = Network.parseJSONObjectValue(rsp, "profile");
                        sInstance.updateProfile(profile);
                    }
                }
                if(null != callback){
                    callback.onOpResult(opId, desc, rsp, code);
                }
            }
        });
    }

    /**
     * If a put fails, the exception is printed and req is returned without a "profile" member.
     */
    private static JSONObject getPutUserProfileRequest(String field, Object value) {
        JSONObject req = new JSONObject();
        try {
            JSONObject profile = new JSONObject();
            profile.put(field, value);
            req.put("profile", profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return req;
    }

    /**
     * Reads the array under "conversationids" as a list of Integers.
     */
    public ArrayList<Integer> getTopicTopmostArray(){
        if(null != mProfile){
            JSONArray conversations = Network.parseJSONArrayValue(mProfile, KEY_TOPIC_TOPMOST);
            return Network.parseArrayListIntegerValue(conversations);
        }
        return null;
    }

    /**
     * The int is boxed, so contains compares by value. Returns false when no profile is held.
     */
    public boolean isTopicTopmost(int topicId){
        ArrayList<Integer> array = getTopicTopmostArray();
        if(null != array && array.contains(topicId)){
            return true;
        }
        return false;
    }

    /**
     * Returns the id's position in the stored list, or -1 when it is absent or no profile is held.
     */
    public int getTopicTopmostIndex(int topicId){
        ArrayList<Integer> array = getTopicTopmostArray();
        if(null != array){
            return array.indexOf(topicId);
        }
        return -1;
    }

    /**
     * Prefers the KEY_EVENT_ENTRY spelling over KEY_EVENT_ENTRY2. Returns null for a null profile
     * or when neither key is present.
     */
    private static ArrayList<Integer> getEventEntrySwitchByProfile(JSONObject profile){
        if(null != profile && profile.has(KEY_EVENT_ENTRY)){
            JSONArray jsonArray = Network.parseJSONArrayValue(profile, KEY_EVENT_ENTRY);
            return Network.parseArrayListIntegerValue(jsonArray);
        }else if(profile != null && profile.has(KEY_EVENT_ENTRY2)){
            // fall back to the alternate key spelling
            JSONArray jsonArray = Network.parseJSONArrayValue(profile, KEY_EVENT_ENTRY2);
            return Network.parseArrayListIntegerValue(jsonArray);
        }
        return null;
    }

    /**
     * Walks funcadjust, then mainevetids. It returns null at whichever level is missing.
     */
    private static ArrayList<Integer> getEventEntryPositionMainByProfile(JSONObject profile){
        if(null != profile){
            JSONObject objFunciton = Network.parseJSONObjectValue(profile, KEY_FUNCADJUST);
            if(null != objFunciton){
                JSONArray jsonArray = Network.parseJSONArrayValue(objFunciton, SUB_KEY_INTERFACE_MAIN);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }

    /**
     * Same walk as the main variant, ending at otherevetids.
     */
    private static ArrayList<Integer> getEventEntryPositionOtherByProfile(JSONObject profile){
        if(null != profile){
            JSONObject objFunciton = Network.parseJSONObjectValue(profile, KEY_FUNCADJUST);
            if(null != objFunciton){
                JSONArray jsonArray = Network.parseJSONArrayValue(objFunciton, SUB_KEY_INTERFACE_OTHER);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }

    /**
     * These three wrappers apply the static readers to the top-level profile. The per-baby getters
     * use them as their fallback.
     */
    private ArrayList<Integer> getEventEntrySwitch(){
        return getEventEntrySwitchByProfile(mProfile);
    }

    private ArrayList<Integer> getEventEntryPositionMain(){
        return getEventEntryPositionMainByProfile(mProfile);
    }

    private ArrayList<Integer> getEventEntryPositionOther(){
        return getEventEntryPositionOtherByProfile(mProfile);
    }

    /**
     * Looks under babyrelated for the decimal form of the id, so 42 becomes "42". optJSONObject
     * yields null when that value is not an object.
     */
    private JSONObject getBabyRelatedProfileByBabyId(int babyId){
        if(null != mProfile){
            JSONObject obj = Network.parseJSONObjectValue(mProfile, KEY_BABYRELATED);
            if(null != obj){
                String key = String.valueOf(babyId);
                if(obj.has(key)){
                    return obj.optJSONObject(key);
                }
            }
        }
        return null;
    }

    /**
     * The baby's own list wins; otherwise the top-level list is used. With babyrelated
     * {"42":{"hideneventids":[3]}}, id 42 yields [3], while id 7 falls back to the top-level
     * hideneventids or hidenevetids.
     */
    public ArrayList<Integer> getEventEntrySwitchByBabyId(int babyId){
        ArrayList<Integer> array = getEventEntrySwitchByProfile(getBabyRelatedProfileByBabyId(babyId));
        if(null != array){
            return array;
        }else{
            return getEventEntrySwitch();
        }
    }

    /**
     * Per-baby funcadjust.mainevetids first, otherwise the top-level one.
     */
    public ArrayList<Integer> getEventEntryPositionMainByBabyId(int babyId){
        ArrayList<Integer> array = getEventEntryPositionMainByProfile(getBabyRelatedProfileByBabyId(babyId));
        if(null != array){
            return array;
        }else{
            return getEventEntryPositionMain();
        }
    }

    /**
     * Per-baby funcadjust.otherevetids first, otherwise the top-level one.
     */
    public ArrayList<Integer> getEventEntryPositionOtherByBabyId(int babyId){
        ArrayList<Integer> array = getEventEntryPositionOtherByProfile(getBabyRelatedProfileByBabyId(babyId));
        if(null != array){
            return array;
        }else{
            return getEventEntryPositionOther();
        }
    }

    /**
     * Reads batchadjust.mainevetids from the top level only; there is no per-baby override.
     */
    public ArrayList<Integer> getBatchadjustMain(){
        JSONArray jsonArray = null;
        if(null != mProfile){
            JSONObject objFunciton = Network.parseJSONObjectValue(mProfile, KEY_BATCHADJUST);
            if(null != objFunciton){
                jsonArray = Network.parseJSONArrayValue(objFunciton, SUB_KEY_INTERFACE_MAIN);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }

    /**
     * Reads the array stored under the KEY_EVENT_ENTRY2 spelling inside batchadjust, top level
     * only.
     */
    public ArrayList<Integer> getBatchadjustHiden(){
        JSONArray jsonArray = null;
        if(null != mProfile){
            JSONObject objFunciton = Network.parseJSONObjectValue(mProfile, KEY_BATCHADJUST);
            if(null != objFunciton){
                jsonArray = Network.parseJSONArrayValue(objFunciton, KEY_EVENT_ENTRY2);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }

    /**
     * Reads the same path as getEventEntryPositionMain but is public and ignores babyrelated.
     */
    public ArrayList<Integer> getFuncadjustMain(){
        if(null != mProfile){
            JSONObject objFunciton = Network.parseJSONObjectValue(mProfile, KEY_FUNCADJUST);
            if(null != objFunciton){
                JSONArray jsonArray = Network.parseJSONArrayValue(objFunciton, SUB_KEY_INTERFACE_MAIN);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }

    /**
     * Reads the same path as getEventEntryPositionOther, top level only.
     */
    public ArrayList<Integer> getFuncadjustOther(){
        if(null != mProfile){
            JSONObject objFunciton = Network.parseJSONObjectValue(mProfile, KEY_FUNCADJUST);
            if(null != objFunciton){
                JSONArray jsonArray = Network.parseJSONArrayValue(objFunciton, SUB_KEY_INTERFACE_OTHER);
                if (jsonArray != null){
                    return Network.parseArrayListIntegerValue(jsonArray);
                }
            }
        }
        return null;
    }
}
