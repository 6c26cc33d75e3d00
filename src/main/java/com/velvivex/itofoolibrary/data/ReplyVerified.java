/*
 * Wraps a ReplyInterlocution with a flag that records its source. The flag is true when the reply
 * came from a pending record keyed by verifiedid, and false when it came from a regular record
 * keyed by id. parseReplyVerified picks the kind from the JSON, sSortMessageList orders a mixed
 * list, and clone deep-copies the wrapped reply.
 */
package com.velvivex.itofoolibrary.data;

import com.velvivex.itofoolibrary.network.Network;

import java.util.Comparator;

import org.json.JSONObject;

public class ReplyVerified implements Cloneable {
    public boolean isVerified;                  // 是未确认的回复消息
    public ReplyInterlocution data;             // 回复消息数据

    static Comparator<ReplyVerified> sSortByCreatedAscend = new Comparator<ReplyVerified>() {
        @Override
        public int compare(ReplyVerified lhs, ReplyVerified rhs) {
            return lhs.data.getCreated().compareTo(rhs.data.getCreated());
        }
    };
    /**
     * Sorts by creation time first. When times are equal, a regular reply comes before a pending
     * one, and two replies of the same kind are ordered by id. Example: equal times, pending id 9
     * against regular id 4, gives 1, so the regular reply sorts first.
     */
    public static Comparator<ReplyVerified> sSortMessageList = new Comparator<ReplyVerified>() {
        @Override
        public int compare(ReplyVerified lhs, ReplyVerified rhs) {
            int res = sSortByCreatedAscend.compare(lhs, rhs);
            if (res != 0) {
                return res;
            }
            if (lhs.isVerified == rhs.isVerified) {
                return Integer.compare(lhs.data.id, rhs.data.id);
            }
            return lhs.isVerified ? 1 : -1;
        }
    };

    public static ReplyVerified parseReplyVerified(JSONObject jsonReplyVerified) {
        ReplyVerified rv = new ReplyVerified();

        // A positive id wins even if verifiedid is also set. A pending record stores its
        // verifiedid in data.id. Input with neither value positive returns null.
        if (Network.parseIntValue(jsonReplyVerified, "id", 0) > 0) {
            rv.isVerified = false;
            rv.data = ReplyInterlocution.parseReplyInterlocution(jsonReplyVerified);
            return rv;
        }

        int verifiedid = Network.parseIntValue(jsonReplyVerified, "verifiedid", 0);
        if (verifiedid > 0)  {
            rv.isVerified = true;
            rv.data = ReplyInterlocution.parseReplyInterlocution(jsonReplyVerified);
            rv.data.id = verifiedid;
            return rv;
        }

        return null;
    }

    @Override
    public Object clone() {
        try {
            ReplyVerified r = (ReplyVerified) super.clone();

            r.data = this.data.clone();
            r.isVerified = this.isVerified;

            return r;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
