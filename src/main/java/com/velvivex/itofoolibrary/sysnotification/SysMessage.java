package com.velvivex.itofoolibrary.sysnotification;

import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One system notification (announcement from the service): subject and date in the list, content
 * and images once the notification itself has been queried.
 */
public class SysMessage {
    public int id;
    public String subject;
    public GregorianCalendar date;
    public String content;
    /**
     * Image URLs; null when the notification has none.
     */
    public JSONArray img;
    public boolean unRead;

    public SysMessage(int id, String subject) {
        this.id = id;
        this.subject = subject;
    }

    /**
     * Builds a message from a server notification object {id, subject, date, content, img, read};
     * a notification that does not say it was read counts as unread.
     */
    public static SysMessage parse(JSONObject obj) {
        // A null object gives null; both callers skip it or fall back to the message they had.
        if (obj == null) {
            return null;
        }
        // A missing id becomes 0 and a missing subject null. updateMessage treats those as absent
        // and keeps the list's values.
        SysMessage message = new SysMessage(Network.parseIntValue(obj, "id", 0), Network.parseStringValue(obj, "subject", null));
        // The date is read from a nested JSON object, not a string.
        message.date = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "date"));
        message.content = Network.parseStringValue(obj, "content", null);
        message.img = Network.parseJSONArrayValue(obj, "img");
        // A missing "read" counts as false, so the message is unread.
        message.unRead = !Network.parseBooleanValue(obj, "read", false);
        return message;
    }
}
