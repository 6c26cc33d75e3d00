/*
 * Builds the IM group REST requests: listing groups, reading one group, querying and deleting
 * messages, marking messages or whole groups read, reading the read list, and creating an
 * interlocution group. Each method joins a Network domain, a path with {group} or {entityid}
 * replaced, and query parameters as Pair lists. It then hands the request to Network and returns
 * the task id that Network gives back; createIMGroup and setGroupReaded return nothing. Small
 * helpers read id, tag and name fields from a group's JSON item.
 */
package com.velvivex.itofoolibrary.im;

import android.text.TextUtils;
import android.util.Pair;

import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMGroup {

    protected static final String PROTOCOL_IM = "/im";

    /**
     * Replaced by the raw group id, with no encoding.
     */
    protected static final String GROUP_Variable = "{group}";

    protected static final String IM_GROUP_GET = "/group/{group}/";
    protected static final String IM_GROUP_ROOT = "/group/v2";
    /**
     * The same path serves the message query (GET) and message deletion (DELETE).
     */
    protected static final String IM_GROUP_MESSAGE = "/group/{group}/messagev2/";
    protected static final String IM_GROUP_MESSAGE_READ = "/group/{group}/ack/message/";
    protected static final String IM_GROUP_MESSAGE_READ_LIST = "/group/{group}/ack/message/list/";

    protected static final String IM_GROUP_SET_READED = "/group/ack/message/";
    /**
     * Values for the status parameter of queryGroupList.
     */
    public static final int GROUP_STATUS_NORMAL = 0;

    public static final int GROUP_STATUS_CLOSED = 1;

    /**
     * Values for the tag filter of queryGroupList.
     */
    public static final String GROUP_TAG_COMMUNITY = "community.group.chat";
    public static final String GROUP_TAG_DEPARTMENT = "department.group.chat";
    public static final String GROUP_TAG_PERSONAL = "personal.group.chat";
    public static final String GROUP_TAG_VEHICLE = "vehicle.map";
    public static final String GROUP_TAG_COMMUNITY_PERSONAL = "community.personal.group.chat";

    public static final String GROUP_OWNER_COMMUNITY = "community.%d";

    /**
     * For example communityId 12 gives "community.12".
     */
    public static String formatCommunityOwner(int communityId) {
        return String.format(GROUP_OWNER_COMMUNITY, communityId);
    }

    /**
     * Returns null only for a null item; a missing "groupid" key gives "". getGroupTag and
     * getGroupName follow the same rule.
     */
    public static String getGroupId(JSONObject itemObj) {
        String groupId = null;
        if (itemObj != null) {
            groupId = itemObj.optString("groupid");
        }
        return groupId;
    }

    public static String getGroupTag(JSONObject itemObj) {
        String tag = null;
        if (itemObj != null) {
            tag = itemObj.optString("tag");
        }
        return tag;
    }

    public static String getGroupName(JSONObject itemObj) {
        String name = null;
        if (itemObj != null) {
            name = itemObj.optString("name");
        }
        return name;
    }

    /**
     * A null owner or tag leaves that parameter out, but status is always sent. For example
     * formatCommunityOwner(3), GROUP_TAG_COMMUNITY and GROUP_STATUS_NORMAL send owner=community.3,
     * tag=community.group.chat and status=0.
     */
    public static long queryGroupList(final String aOwner, final String aTag, final int status, final Network.OnJsonResult aCallback) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);
        sb.append(IM_GROUP_ROOT);
        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        if (aOwner != null)
            params.add(new Pair<String, Object>("owner", aOwner));
        if (aTag != null)
            params.add(new Pair<String, Object>("tag", aTag));
        params.add(new Pair<String, Object>("status", status));
        long taskID = Network.getInstance().jsonMethodGet(sb.toString(), params, aCallback);
        return taskID;
    }

    public static long queryGroupInfo(final String aGroup, final Network.OnJsonResult aCallback) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);

        String strURL = IM_GROUP_GET;
        strURL = strURL.replace(GROUP_Variable, aGroup);
        sb.append(strURL);

        // No query parameters are sent; the group id is carried only in the path.
        long taskID = Network.getInstance().jsonMethodGet(sb.toString(), null, aCallback);
        return taskID;
    }

    /**
     * Both calendars must be non-null. The time range is sent in fractional seconds, an empty or
     * null type filter is left out, and excludedel is always 0. The all and query_unread flags are
     * sent as "1" only when true, and unreadmsgid only when it is non-null.
     */
    public static long queryGroupMessage(final String aGroup, final GregorianCalendar aAfter, final GregorianCalendar aBefore, final String aTypeFilter, final int aMaxCount, final boolean aAll, final String aUnReadMsgId,final boolean aQueryUnRead, final Network.OnJsonResult aCallback) {

        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);
        String strURL = IM_GROUP_MESSAGE;
        strURL = strURL.replace(GROUP_Variable, aGroup);
        sb.append(strURL);
        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        // For example 1500000000500 ms is sent as 1500000000.5.
        params.add(new Pair<String, Object>("after", aAfter.getTimeInMillis() / 1000.0));
        params.add(new Pair<String, Object>("before", aBefore.getTimeInMillis() / 1000.0));

        if (!TextUtils.isEmpty(aTypeFilter))
            params.add(new Pair<String, Object>("contenttype", aTypeFilter));

        params.add(new Pair<String, Object>("maxcount", String.valueOf(aMaxCount)));
        params.add(new Pair<String, Object>("excludedel", 0));
        if (aAll)
            params.add(new Pair<String, Object>("all", String.valueOf(1)));
        if (aUnReadMsgId != null)
            params.add(new Pair<String, Object>("unreadmsgid", aUnReadMsgId));

        if (aQueryUnRead) {
            params.add(new Pair<String, Object>("query_unread", String.valueOf(1)));
        }

        long taskID = Network.getInstance().jsonMethodGet(sb.toString(), params, aCallback);
        return taskID;
    }

    /**
     * aGuid goes into "ids" exactly as given, and the group id appears both in the path and as a
     * parameter.
     */
    public static long deleteGroupMessage(final String aGuid,final String aGroupId, final Network.OnJsonResult aCallBack) {


        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);
        String strURL = IM_GROUP_MESSAGE;
        strURL = strURL.replace(GROUP_Variable, aGroupId);
        sb.append(strURL);
        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();

        params.add(new Pair<String, Object>("ids", aGuid));
        params.add(new Pair<String, Object>("group", aGroupId));

        long taskID = Network.getInstance().jsonMethodDelete(sb.toString(), params, null, aCallBack);

        return taskID;
    }

    /**
     * Sends a PUT whose body marks the given message ids with if_ack 1, the same field that
     * ChatMessage.isSelfUnread checks for 0. The group is sent in the path, the query and the
     * body.
     */
    public static long setGroupMessageRead(final String aGroup, final JSONArray aMsgIds, final Network.OnJsonResult aCallback) {
        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);
        String strURL = IM_GROUP_MESSAGE_READ;
        strURL = strURL.replace(GROUP_Variable, aGroup);
        sb.append(strURL);

        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("group", aGroup));
        final JSONObject objContent = new JSONObject();
        try {
            objContent.put("group", aGroup);
            objContent.put("msgids", aMsgIds);
            objContent.put("if_ack", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long taskID = Network.getInstance().jsonCommunityAppPut(0, null, sb.toString(), params, objContent, aCallback);
        return taskID;
    }

    /**
     * Sends the same time range and optional type filter as queryGroupMessage, plus the group as a
     * parameter.
     */
    public static long queryReadList(final String aGroup, final GregorianCalendar aAfter, final GregorianCalendar aBefore, final String aTypeFilter, final Network.OnJsonResult aCallback) {

        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);
        String strURL = IM_GROUP_MESSAGE_READ_LIST;
        strURL = strURL.replace(GROUP_Variable, aGroup);
        sb.append(strURL);
        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("after", aAfter.getTimeInMillis() / 1000.0));
        params.add(new Pair<String, Object>("before", aBefore.getTimeInMillis() / 1000.0));
        if (!TextUtils.isEmpty(aTypeFilter))
            params.add(new Pair<String, Object>("contenttype", aTypeFilter));

        params.add(new Pair<String, Object>("group", aGroup));

        long taskID = Network.getInstance().jsonMethodGet(sb.toString(), params, aCallback);
        return taskID;
    }

    //interlocution
    public static void createIMGroup(final int entityId,final int cid,final int type,final Network.OnJsonResult aCallBack) {
        // Uses the service domain rather than the IM gateway, giving
        // /v1/interlocution/group/{entityid}/. cid is passed both as a parameter and as the first
        // Network argument, and the POST's task id is discarded.
        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLService());
        sb.append("/v1");

        String strURL = "/interlocution/group/{entityid}/";
        strURL = strURL.replace("{entityid}", String.valueOf(entityId));
        sb.append(strURL);

        final ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
        params.add(new Pair<String, Object>("entityid", entityId));

        params.add(new Pair<String, Object>("cid", cid));
        params.add(new Pair<String, Object>("type", type));


        Network.getInstance().jsonCommunityAppPost(cid, null, sb.toString(), params, null, aCallBack);
    }

    /**
     * aGroupIds must be non-null because it is iterated; an empty list sends {"groups":[]}.
     * aUserId is passed as the first Network argument, and a JSON failure is rethrown unchecked.
     */
    public static void setGroupReaded(final int aUserId, final ArrayList<String> aGroupIds, final Network.OnJsonResult aCallback) {

        final StringBuilder sb = new StringBuilder();
        sb.append(Network.getInstance().getDomainSSLGateway());
        sb.append(PROTOCOL_IM);

        sb.append(IM_GROUP_SET_READED);

        final JSONObject objContent = new JSONObject();
        try {
            final JSONArray groups = new JSONArray();
            for (String itemGroup : aGroupIds) {
                groups.put(itemGroup);
            }
            objContent.put("groups", groups);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Network.getInstance().jsonCommunityAppPut(aUserId, null, sb.toString(), null, objContent, aCallback);
    }

}
