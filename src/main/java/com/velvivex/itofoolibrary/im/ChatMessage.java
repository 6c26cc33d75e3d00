/*
 * Holds one chat message: sender id and extra sender data, time, content with its content type, an
 * optional quoted message, the per-receiver acknowledgement list and the send state. Messages are
 * either built on the device, with a random UUID id and local set true, or rebuilt from server
 * data by msgFromGroup and msgFromQuery. A quote is parsed recursively through IMMessage back into
 * msgFromQuery, and msgToJson writes the same keys back out. After a send starts,
 * startTimeOutCheck arms a 30-second Handler callback that reports the message to GroupList if it
 * is still STATE_SENDING; removeTimeOutCheck only has an effect after startTimeOutCheck has run.
 */
package com.velvivex.itofoolibrary.im;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;

import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * Send lifecycle values; the setState methods reset errCode to 0 except setStateSendErr, which
     * stores the error.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_SEND_ERR = 2;

    /**
     * Parsed messages never call setStateNormal, so this stays at its default 0, which equals
     * STATE_NORMAL.
     */
    public int state;
    public int errCode;

    public JSONObject from_extra;
    /**
     * Array of objects with "receiver" and "if_ack" keys, read by isSelfUnread.
     */
    public JSONArray ackmsgs;
    public String id;
    /**
     * Only the value 1 counts as deleted in isdeleted; any other value counts as not deleted.
     */
    public int deleted;
    public int from;
    public GregorianCalendar time;
    public String contentType;
    public String content;
    public ChatMessage quote;
    /**
     * True only for messages made by the public constructors; the parsing factories leave it
     * false.
     */
    public boolean local;
    /**
     * Null until startTimeOutCheck runs, which is why removeTimeOutCheck checks it.
     */
    Handler mHandler;

    public void setStateNormal() {
        state = STATE_NORMAL;
        errCode = 0;
    }

    public void setStateSending() {
        state = STATE_SENDING;
        errCode = 0;
    }

    public void setStateSendErr(int err) {
        state = STATE_SEND_ERR;
        errCode = err;
    }

    /**
     * Used only by the factories, which fill id, content and the other fields themselves; time
     * starts at now and is then overwritten.
     */
    private ChatMessage() {
        from = 0;
        time = new GregorianCalendar();
        local = false;
    }

    public ChatMessage(int aFrom, String aContent, String contentType) {
        this.from = aFrom;
        this.time = new GregorianCalendar();
        // The timeout check reports this id to GroupList, so it must stay unchanged while the
        // message is sending.
        this.id = UUID.randomUUID().toString();
        this.content = aContent;
        this.contentType = contentType;
        this.local = true;
        setStateNormal();
    }

    public ChatMessage(int aFrom, String aContent, String contentType, JSONObject fromExtra, ChatMessage mQuoteMsg) {
        this(aFrom, aContent, contentType);
        from_extra = fromExtra;
        quote = mQuoteMsg;
    }

    /**
     * Content becomes the encoded JSON {"text": aText, "url": aUrl}, which getMediaUrl later reads
     * back through its "url" key.
     */
    public static ChatMessage msgFromImage(int from, String aText, String aUrl, JSONObject fromExtra) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("text", aText);
            obj.put("url", aUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String content = Network.encodeJSONObject(obj);
        ChatMessage msg = new ChatMessage(from, content, Mime.MIME_IMAGE.getMimeType(), fromExtra, null);
        return msg;
    }

    /**
     * aOrder must be a non-null Integer, because unboxing null throws; aFrom_extra and aQuote must
     * be JSONObject or null, or the casts throw ClassCastException.
     */
    public static ChatMessage msgFromGroup(Object aOrder, Object aFrom_extra, String aId, double msgTime,
                                           String aContent, String aContentType, Object aQuote, JSONArray aAckMsgs) {
        ChatMessage msg = new ChatMessage();
        msg.from = (Integer) aOrder;
        msg.from_extra = (JSONObject) aFrom_extra;
        msg.id = aId;
        // msgTime is in seconds with a fraction, for example 1500000000.25 becomes 1500000000250
        // ms; the cast drops any part below a millisecond.
        msg.time.setTimeInMillis((long) (msgTime * 1000));
        msg.content = aContent;
        msg.contentType = aContentType;
        JSONObject quote = (JSONObject) aQuote;
        if (quote != null)
            msg.quote = msgFromJson(quote);
        msg.ackmsgs = aAckMsgs;
        return msg;
    }

    /**
     * Missing keys fall back to the org.json opt defaults: sender and deleted become 0, content
     * and contenttype become "", and the extra data and ack list become null.
     */
    public static ChatMessage msgFromQuery(IMMessage aMsg) {
        ChatMessage msg = new ChatMessage();
        msg.from = aMsg.jsonItem.optInt("sender");
        msg.from_extra = aMsg.jsonItem.optJSONObject("senderextra");
        msg.ackmsgs = aMsg.jsonItem.optJSONArray("ackmsgs");
        msg.id = aMsg.getMessageId();
        msg.time.setTimeInMillis(aMsg.getMsgTime().getTimeInMillis());
        msg.content = aMsg.jsonItem.optString("content");
        msg.contentType = aMsg.jsonItem.optString("contenttype");
        msg.deleted = aMsg.jsonItem.optInt("deleted");
        // Nested quotes become a chain of ChatMessage objects, because msgFromJson calls back into
        // this method.
        JSONObject quote = aMsg.jsonItem.optJSONObject("quote");
        if (quote != null) {
            msg.quote = msgFromJson(quote);
        }
        return msg;
    }

    private static ChatMessage msgFromJson(JSONObject aJsonItem) {
        IMMessage msg = IMMessage.parseMessage(aJsonItem);
        return msgFromQuery(msg);
    }

    /**
     * Mirrors the keys that msgFromQuery reads, turning time back into seconds, for example
     * 1500000000250 ms gives 1500000000.25. No "quote" key is written, and null values leave their
     * keys out.
     */
    private static JSONObject msgToJson(ChatMessage msg) {
        JSONObject m = new JSONObject();
        try {
            m.put("messageid", msg.id);
            m.put("msgtime", msg.time.getTimeInMillis() / 1000.0);
            m.put("sender", msg.from);
            m.put("senderextra", msg.from_extra);
            m.put("ackmsgs", msg.ackmsgs);
            m.put("content", msg.content);
            m.put("contenttype", msg.contentType);
            m.put("deleted", msg.deleted);
        } catch (JSONException e) {
            // A put failure surfaces as an unchecked exception, so callers never get a partly
            // filled object.
            throw new RuntimeException(e);
        }
        return m;
    }

    /**
     * Orders messages by their millisecond instant, oldest first; two messages with equal time
     * compare as 0.
     */
    static public Comparator<ChatMessage> sSortByTimeAscend = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            return lhs.time.compareTo(rhs.time);
        }
    };

    public String getId() {
        return id;
    }

    public JSONObject getFromExtra() {
        return from_extra;
    }

    public JSONArray getAckmsgs() {
        return ackmsgs;
    }

    public int getUserId() {
        return from;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public boolean isdeleted() {
        return deleted == 1;
    }

    /**
     * Serializes the quoted message with msgToJson; returns null when there is no quote.
     */
    public JSONObject getQuoteJSONObject() {
        if(quote != null)
            return msgToJson(quote);
        return null;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isMediaLocal() {
        return Media.isLocalFile(getMediaUrl());
    }

    /**
     * Returns the "url" value, "" when content is JSON without that key, or null when
     * parseJSONObject returns null.
     */
    public String getMediaUrl() {
        JSONObject contentJson = Network.parseJSONObject(getContent());
        if (contentJson != null) {
            return contentJson.optString("url");
        }
        return null;
    }

    /**
     * Compares the sender with the user id currently held by the Network singleton.
     */
    public boolean isFromSelf() {
        return from == Network.getInstance().getUserId();
    }

    /**
     * True as soon as one entry has the current user as receiver and an if_ack of 0. A missing
     * if_ack also reads as 0, so it counts as unread. For example [{"receiver":5,"if_ack":0}]
     * gives true for user 5, while a null or empty list gives false.
     */
    public boolean isSelfUnread() {
        JSONArray ackmsgs = getAckmsgs();
        if (ackmsgs != null && ackmsgs.length() > 0) {
            for (int i = 0; i < ackmsgs.length(); i++) {
                JSONObject ack = ackmsgs.optJSONObject(i);
                if (ack != null) {
                    int receiver = ack.optInt("receiver");
                    int if_ack = ack.optInt("if_ack");
                    if (receiver == Network.getInstance().getUserId() && if_ack == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSameDay(ChatMessage another) {
        return isSameDay(time, another.time);
    }

    public boolean isToday() {
        return isSameDay(time, new GregorianCalendar());
    }

    /**
     * Return date and time string.
     * Return today's time if the date is today else date and time
     */
    public String formatDateTimeString(Context context) {
        // A message from today shows only its time; an older one shows the medium date, a space,
        // then the time, both in the context's locale formats.
        if (isToday()) {
            return DateFormat.getTimeFormat(context).format(time.getTime());
        } else {
            String result = DateFormat.getMediumDateFormat(context).format(time.getTime());
            result += " ";
            result += DateFormat.getTimeFormat(context).format(time.getTime());
            return result;
        }
    }

    /**
     * Compares year, month and day of month, each read in that calendar's own time zone.
     */
    static public boolean isSameDay(GregorianCalendar time1, GregorianCalendar time2) {
        return time1.get(Calendar.YEAR) == time2.get(Calendar.YEAR)
                && time1.get(Calendar.MONTH) == time2.get(Calendar.MONTH)
                && time1.get(Calendar.DATE) == time2.get(Calendar.DATE);
    }

    public void startTimeOutCheck() {
        // The Handler binds to the calling thread's Looper, so call this on a Looper thread. A
        // second call replaces mHandler, and removeTimeOutCheck then removes only callbacks posted
        // through the newest Handler.
        mHandler = new Handler();
        mHandler.postDelayed(mTimeOutRunnable, 30 * 1000);
    }

    public void removeTimeOutCheck() {
        if(mHandler != null)
            mHandler.removeCallbacks(mTimeOutRunnable);
    }

    Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports only if no response has moved the state on, passing this message's id with
            // the fixed values 0 and -2.
            if(state == STATE_SENDING)
                GroupList.sInstance.notifyGroupResponse(getId(), 0, -2);
        }
    };

}
