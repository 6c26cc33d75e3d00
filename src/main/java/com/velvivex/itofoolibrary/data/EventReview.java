/*
 * Sends review (audit) requests for a kindergarten's events and fetches the event-timer feature.
 * queryFeatureEventtimer stores the parsed timer in the static mEventtimer only when the request
 * succeeds. reviewEventsInDate posts either a list of event ids or a one-day range. On success it
 * updates the given EventInformation objects and reports them to BabyEvent.onReviewEvents before
 * relaying the result to the caller.
 */
package com.velvivex.itofoolibrary.data;

import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReview {
    public static final String FEATURE_EVENTTIMER = "com.itofoo.feature.eventtimer";

    /**
     * Null until queryFeatureEventtimer succeeds. Each successful response overwrites it with
     * whatever parseDateTimeValue returns.
     */
    public static GregorianCalendar mEventtimer;

    public static final String kBaseUrlVersion = "/v1";
    public static final String kSubKindergartenReview = "/kindergarten/{kindergarten}/event/audit/";
    public static final String URL_KINDERGARTEN_REPLACE_HOLDER = "{kindergarten}";
    public static final String URL_PARAMETER_KEY_events = "events";

    public static final String kSubKindergartenFeature = "/kindergarten/{kindergarten}/feature/";
    /**
     * Uses the community id currently held by BabyList and reads the timer from the response path
     * value.timer.
     */
    public static void queryFeatureEventtimer() {
        int kindergartenId = BabyList.getInstance().getCommunityId();
        String url = Network.getInstance().getDomainSSLService() + kBaseUrlVersion + kSubKindergartenFeature.replace(URL_KINDERGARTEN_REPLACE_HOLDER, String.valueOf(kindergartenId));
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("feature", FEATURE_EVENTTIMER));
        Network.getInstance().jsonCommunityAppGet(kindergartenId, url, params, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                // rawCode 0 is treated as success; any other code leaves mEventtimer as it was.
                if (rawCode == 0) {
                    JSONObject jsonObject = Network.parseJSONObject(result);
                    jsonObject = Network.parseJSONObjectValue(jsonObject, "value");
                    jsonObject = Network.parseJSONObjectValue(jsonObject, "timer");
                    mEventtimer = BabyEvent.parseDateTimeValue(jsonObject);
                }
            }
        });
    }

    /**
     * isDaily selects the body. When true, it sends {"parameters":{"events":[ids]}} built from
     * array and ignores date. When false, it sends {"parameters":{"range":{"date1","date2"}}}
     * built from getIntDate(date, true) and getIntDate(date, false). In both cases array is
     * updated on success.
     */
    public static void reviewEventsInDate(int kindergartenId, final int groupId, final ArrayList<EventInformation> array, GregorianCalendar date, boolean isDaily, final Network.OnJsonResult callback) {
        String url = Network.getInstance().getDomainSSLService() + kBaseUrlVersion + kSubKindergartenReview.replace(URL_KINDERGARTEN_REPLACE_HOLDER, String.valueOf(kindergartenId));
        JSONObject rootObject = new JSONObject();
        JSONObject paramObject = new JSONObject();
        try {
            if (isDaily) {
                JSONArray eventsArray = new JSONArray();
                for (EventInformation eventInformation : array) {
                    eventsArray.put(eventInformation._eventId);
                }
                paramObject.put(URL_PARAMETER_KEY_events, eventsArray);
            } else {
                JSONObject rangeObject = new JSONObject();
                rangeObject.put("date1", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, true)));
                rangeObject.put("date2", BabyEvent.createJSONObject(BabyEvent.getIntDate(date, false)));
                paramObject.put("range", rangeObject);
            }
            rootObject.put("parameters", paramObject);
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        Network.getInstance().jsonCommunityAppPost(kindergartenId
                , null
                , url
                , null
                , rootObject
                , new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long methodId, String result, int rawCode) {
                if (rawCode == 0) {
                    JSONObject jsonObject = Network.parseJSONObject(result);
                    GregorianCalendar time = null;
                    if (jsonObject != null) {
                        // modifytime may be absent, in which case time stays null and the entries
                        // keep their modify times.
                        time = BabyEvent.parseDateTimeValue(jsonObject.optJSONObject("modifytime"));
                    }
                    if (!array.isEmpty()) {
                        for (EventInformation eventInfo : array) {
                            // Only tag -2 is changed, to -1; other tags are left as they are.
                            if (eventInfo._tag == -2) {
                                eventInfo._tag = -1;
                            }
                            if (time != null) {
                                // Each entry gets its own clone, so entries never share one
                                // mutable calendar.
                                eventInfo._modifyTime = (GregorianCalendar) time.clone();
                            }
                        }
                        // Runs only when array is non-empty.
                        BabyEvent.onReviewEvents(groupId, array);
                    }
                }

                // The caller is told on every outcome, and after the local updates.
                if (callback != null)
                    callback.onJsonResult(methodId, result, rawCode);
            }
        });
    }
}
