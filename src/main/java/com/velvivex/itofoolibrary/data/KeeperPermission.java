package com.velvivex.itofoolibrary.data;

import android.util.SparseArray;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataKeeperPermission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one keeper's permission lists. Each list is also indexed by category into rule lists, so
 * the checks below can look a category up directly.
 */
public class KeeperPermission {

    /**
     * 用户ID
     */
    public int userId;

    /**
     * 被禁止的三级权限的数组
     */
    public JSONArray forbidden;

    /**
     * 社区无效的园长拥有的权限的数组
     */
    public JSONArray communityInvalid;

    /**
     * 开通过的三级权限的数组
     */
    public JSONArray permit;

    /**
     * 被禁止的三级权限的数组
     */
    private SparseArray<ArrayList<Rule>> forbiddenCategoryArr = new SparseArray<>();

    /**
     * 社区无效的园长拥有的权限的数组
     */
    private SparseArray<ArrayList<Rule>> invalidCategoryArr = new SparseArray<>();

    /**
     * 开通过的三级权限的数组
     */
    private SparseArray<ArrayList<Rule>> permitCategoryArr = new SparseArray<>();

    /**
     * Builds from the stored record. A null stored field leaves that JSONArray null and its
     * category map empty, so every check on it returns its default.
     */
    public KeeperPermission(CoreDataKeeperPermission coreDataKeeperPermission) {
        // userId is taken from the record's _babyId field.
        userId = coreDataKeeperPermission._babyId;
        if (coreDataKeeperPermission._forbidden != null) {
            forbidden = Network.parseJSONArray(coreDataKeeperPermission._forbidden);
        }
        if (coreDataKeeperPermission._communityInvalid != null) {
            communityInvalid = Network.parseJSONArray(coreDataKeeperPermission._communityInvalid);
        }
        if (coreDataKeeperPermission._permit != null) {
            permit = Network.parseJSONArray(coreDataKeeperPermission._permit);
        }
        // Parsing must come after the assignments above, because it reads the fields just set.
        parseCategory(forbidden, forbiddenCategoryArr);
        parseCategory(communityInvalid, invalidCategoryArr);
        parseCategory(permit, permitCategoryArr);
    }

    /**
     * Builds from a response body. userId is 0 when "userid" is absent.
     */
    public KeeperPermission(JSONObject body) {
        userId = Network.parseIntValue(body, "userid", 0);
        forbidden = Network.parseJSONArrayValue(body, "forbidden");
        communityInvalid = Network.parseJSONArrayValue(body, "communityinvalid");
        permit = Network.parseJSONArrayValue(body, "permit");

        parseCategory(forbidden, forbiddenCategoryArr);
        parseCategory(communityInvalid, invalidCategoryArr);
        parseCategory(permit, permitCategoryArr);
    }

    /**
     * Fills arr from items shaped like the example below. Items that are not objects, that have
     * category 0, or that have no or empty rules are skipped, so callers cannot tell an absent
     * category from an empty one. A repeated category replaces the earlier entry, and a rule value
     * that is not an int becomes type 0.
     */
    private static void parseCategory(JSONArray jsonArray, SparseArray<ArrayList<Rule>> arr) {
        if (jsonArray == null) {
            return;
        }

        int length = jsonArray.length();
        if (length == 0) {
            return;
        }

        // [{"category":1,"rules":[10000,20000,30000]},
        //  {"category":2,"rules":[]}, ...]
        for (int i = 0; i < length; i++) {
            JSONObject itemObject = jsonArray.optJSONObject(i);
            if (itemObject == null) {
                continue;
            }
            int category = itemObject.optInt("category");
            JSONArray rulesJsonArray = itemObject.optJSONArray("rules");
            if (category == 0 || rulesJsonArray == null || rulesJsonArray.length() <= 0) {
                continue;
            }
            ArrayList<Rule> rules = new ArrayList<>();
            for (int j = 0; j < rulesJsonArray.length(); j++) {
                rules.add(new Rule(rulesJsonArray.optInt(j)));
            }
            arr.put(category, rules);
        }
    }

    /**
     * Uses forbidden category 1. A type is disabled only when it is listed there; no rules means
     * every type is enabled.
     */
    public boolean isEventTypeEnable(int type) {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(1);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        for (Rule rule : rules) {
            if (rule.type == type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as isEventTypeEnable, but reads forbidden category 15.
     */
    public boolean isEventSeeEnable(int type) {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(15);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        for (Rule rule : rules) {
            if (rule.type == type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses forbidden category 2 and only its first rule. Returns true when there are no rules or
     * the first type is 20000 or 30000. Any other first type, for example 10000, disables it.
     */
    public boolean isInterlocutionEnable() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(2);
        if (rules == null || rules.isEmpty()) {
            return true;
        }

        // 只看第一条规则的类型
        Rule rule = rules.get(0);
        return rule.type == 20000 || rule.type == 30000;
    }

    /**
     * Reply is allowed only when the first type is none of 10000, 20000 or 30000. With 20000,
     * interlocution is enabled but reply is not.
     */
    public boolean canInterlocutionReply() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(2);
        if (rules == null || rules.isEmpty()) {
            return true;
        }

        // 只看第一条规则的类型
        Rule rule = rules.get(0);
        return rule.type != 10000 && rule.type != 20000 && rule.type != 30000;
    }

    /**
     * True only when the first type is 30000. No rules means no audit is needed.
     */
    public boolean isInterlocutionReplyNeedsAudit() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(2);
        if (rules == null || rules.isEmpty()) {
            return false;
        }

        // 只看第一条规则的类型
        Rule rule = rules.get(0);
        return rule.type == 30000;
    }

    /**
     * Any rule in forbidden category 20 disables this, whatever its type.
     */
    public boolean isBabyBasicInfoEnable() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(20);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        // 对于编辑宝宝基本信息,不区分type
        return false;
    }

    /**
     * Any rule in forbidden category 4 disables this.
     */
    public boolean isContactGuardianEnable() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(4);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Any rule in forbidden category 23 disables this.
     */
    public boolean isContactInfoEnable() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(23);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }


    /**
     * Any rule in forbidden category 13 disables this.
     */
    public boolean isGuestManagerEnable() {
        ArrayList<Rule> rules = forbiddenCategoryArr.get(13);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Any rule in forbidden category 12 disables this.
     */
    public boolean isEditCalendarEnable(){
        ArrayList<Rule> rules = forbiddenCategoryArr.get(12);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否有个人班群权限
     * 默认有
     */
    public boolean isCommunityPersonalChatGroupEnable(){
        // Reads the community-invalid map, not the forbidden one.
        ArrayList<Rule> rules = invalidCategoryArr.get(24);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否有助手考勤权限
     * 默认有
     */
    public boolean isAssistantAttendanceEnable() {
        // Reads community-invalid category 22. Any rule there disables this.
        ArrayList<Rule> rules = invalidCategoryArr.get(22);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否有各类型的家园互动消息录入权限
     */
    public boolean isEventEntryEnable(int typedId){
        // Reads community-invalid category 1. Only the listed types are disabled.
        ArrayList<Rule> rules = invalidCategoryArr.get(1);
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        for(Rule rule : rules){
            if(rule.type == typedId){
                return false;
            }
        }
        return true;
    }
    /**
     * Reads the permit map, so the default is reversed: false unless category 31 has at least one
     * rule.
     */
    public boolean isMedicineNoFeedEnable() {
        ArrayList<Rule> rules = permitCategoryArr.get(31);
        if (rules == null || rules.isEmpty()) {
            return false;
        }
        return true;
    }

    public static class Rule {
        /**
         * 三级权限下的规则项
         */
        public int type;

        public Rule(int type) {
            this.type = type;
        }
    }
}
