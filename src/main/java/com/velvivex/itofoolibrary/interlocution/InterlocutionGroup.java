package com.velvivex.itofoolibrary.interlocution;

import com.velvivex.itofoolibrary.im.IMGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Readers for the "extra.basicinfo" part of an interlocution (Q&A talk) group: its teachers, its
 * children with their guardians, and the name shown as chat title.
 */
public class InterlocutionGroup {

    /**
     * Null when there is no basicinfo; GroupChatDataExtra treats null as an empty roster.
     */
    public static JSONArray getInterlocutionGroupTeachers(JSONObject basicInfo) {
        return (basicInfo != null) ? basicInfo.optJSONArray("teachers") : null;
    }

    /**
     * Like the teachers: null when there is no basicinfo or it has no "children" array.
     */
    public static JSONArray getInterlocutionGroupChildren(JSONObject basicInfo) {
        return (basicInfo != null) ? basicInfo.optJSONArray("children") : null;
    }

    /**
     * The basicinfo name when present, otherwise the group's own name; "" for no group.
     */
    public static String getIMGroupName(JSONObject group) {
        if (group == null) {
            return "";
        }
        JSONObject extra = group.optJSONObject("extra");
        JSONObject basicInfo = (extra != null) ? extra.optJSONObject("basicinfo") : null;
        // optString gives "" for a missing name, so a missing and an empty name both fall back to
        // the group's own name.
        String name = (basicInfo != null) ? basicInfo.optString("name") : "";
        if (name.isEmpty()) {
            name = IMGroup.getGroupName(group);
        }
        return name;
    }
}
