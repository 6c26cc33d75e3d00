/*
 * Holds one user's profile as read from a server JSON object, with parse filling each field from
 * its key and passing 0 or null as the default.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

public class Keeper {
    public int userId;
    public String userName;
    public String firstName;
    public String sex;
    public String logo;
    public int communityId;
    public String communityName;
    /**
     * parse never reads this field, so parsed keepers keep the int default 0.
     */
    public int departmentId;

    public static Keeper parse(JSONObject jsonObject) {
        Keeper keeper = new Keeper();
        keeper.communityId = Network.parseIntValue(jsonObject, "communityid", 0);
        keeper.communityName = Network.parseStringValue(jsonObject, "communityname", null);
        keeper.userId = Network.parseIntValue(jsonObject, "userid", 0);
        keeper.userName = Network.parseStringValue(jsonObject, "username", null);
        keeper.firstName = Network.parseStringValue(jsonObject, "firstname", null);
        keeper.sex = Network.parseStringValue(jsonObject, "sex", null);
        keeper.logo = Network.parseStringValue(jsonObject, "logo", null);
        return keeper;
    }
}
