/*
 * Models one reply message in a topic thread. parseReplyInterlocution builds it from a server JSON
 * object and recurses into a nested quote. It carries a local send state and error code, which the
 * three setState methods update. It can also wrap its content, on demand, as a cached JPEG form
 * upload part. One comparator orders replies by creation time; the other orders them by id and
 * falls back to time when either id is negative. clone makes a deep copy of the calendars and the
 * quote chain, so the copy can be changed without touching the original.
 */
package com.velvivex.itofoolibrary.data;

import android.content.Context;

import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ChatUtility;

import java.util.Comparator;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ReplyInterlocution implements Cloneable {
    /**
     * Values for state. setStateNormal, setStateSending and setStateSendErr each write one of
     * these, and set errCode at the same time.
     */
    static public final int STATE_NORMAL = 0; // 正常
    static public final int STATE_SENDING = 1; // 正在发送
    static public final int STATE_SEND_ERR = 2; // 发送出错

    /**
     * Values for identity as read from the "identity" key. Only IDENTITY_GUARDIAN is tested here,
     * by isGuardianIdentity.
     */
    static public final int IDENTITY_GUARDIAN = 1; // 看护者类型
    static public final int IDENTITY_TODDLER = 2; // 宝贝类型
    static public final int IDENTITY_UNIT = 3; // 单位类型

    public int id;              // 记录编号
    public GregorianCalendar createTime;       // 创建日期
    public GregorianCalendar modifyTime;       // 修改时间
    public int replyTo;         // 回复
    public boolean deleted;     // 是否删除
    public int babyid;          // 宝贝记录编号
    public int user;              // 用户记录编号
    public String userLogo;       // 用户头像
    public String relationship;   // 看护关系
    public int identity;            // 用户身份
    public String subject;        // 主题
    public int tag;               // 主题标签 (-10002: 私密话题)
    public String mime;             // 内容类型
    public String content;       // 内容
    /**
     * Not set by parseReplyInterlocution. When it is non-empty,
     * ReplyVerifiedList.replyVerifiedMessage sends it as the eventuuid parameter.
     */
    public String _uuid; //唯一标识
    public ReplyInterlocution quote; // 引用回复
    /**
     * Local send status, one of the STATE_ constants. It is not read from JSON, so a parsed reply
     * starts at 0, which is STATE_NORMAL.
     */
    public int state;
    /**
     * Holds a meaningful value only while state is STATE_SEND_ERR. setStateNormal and
     * setStateSending clear it to 0.
     */
    public int errCode;

    public GregorianCalendar getModified() {
        return modifyTime;
    }

    public GregorianCalendar getCreated() {
        // A missing creation time is filled from a copy of modifyTime, so a later change to one
        // calendar does not affect the other. modifyTime must be non-null when this runs.
        if (createTime == null) {
            createTime = (GregorianCalendar)modifyTime.clone();
        }
        return createTime;
    }

    /**
     * Compares the createTime fields directly, so both replies must have a non-null createTime.
     */
    static Comparator<ReplyInterlocution> sSortByTimeAscend = new Comparator<ReplyInterlocution>() {
        @Override
        public int compare(ReplyInterlocution lhs, ReplyInterlocution rhs) {
            return lhs.createTime.compareTo(rhs.createTime);
        }
    };
    /**
     * A reply whose replyTo is 0 goes first, and lhs is checked before rhs. Otherwise replies are
     * ordered by id when both ids are non-negative, and by creation time when either id is
     * negative. Example: ids 5 and 3, both with replyTo 7, give 1, so 3 sorts first; ids -1 and 3
     * fall through to the createTime comparison.
     */
    public static Comparator<ReplyInterlocution> sSortByIdAscend = new Comparator<ReplyInterlocution>() {
        @Override
        public int compare(ReplyInterlocution lhs, ReplyInterlocution rhs) {
            if (lhs.replyTo == 0) return -1;
            if (rhs.replyTo == 0) return 1;

            if (lhs.id >= 0 && rhs.id >= 0) {
                if (lhs.id < rhs.id) return -1;
                else if (lhs.id > rhs.id) return 1;
            } else {
                return sSortByTimeAscend.compare(lhs, rhs);
            }

            return 0;
        }
    };

    /**
     * Through the Network parse helpers, missing integer keys become 0, missing strings null and
     * missing booleans false. The created and modified values are nested JSON objects that
     * BabyEvent.parseDateTimeValue turns into calendars.
     */
    static public ReplyInterlocution parseReplyInterlocution(JSONObject jsonReplyInterlocution) {
        ReplyInterlocution r = new ReplyInterlocution();

        r.id = Network.parseIntValue(jsonReplyInterlocution, "id", 0);
        r.replyTo = Network.parseIntValue(jsonReplyInterlocution, "replyto", 0);
        r.deleted = Network.parseBooleanValue(jsonReplyInterlocution, "deleted", false);
        r.babyid = Network.parseIntValue(jsonReplyInterlocution, "babyid", 0);
        r.user = Network.parseIntValue(jsonReplyInterlocution, "user", 0);
        r.userLogo = Network.parseStringValue(jsonReplyInterlocution, "userlogo", null);
        r.relationship = Network.parseStringValue(jsonReplyInterlocution, "releation", null);
        r.identity = Network.parseIntValue(jsonReplyInterlocution, "identity", 0);
        r.subject = Network.parseStringValue(jsonReplyInterlocution, "subject", null);
        r.mime = Network.parseStringValue(jsonReplyInterlocution, "mime", null);
        r.content = Network.parseStringValue(jsonReplyInterlocution, "content", null);

        r.createTime = (GregorianCalendar)BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonReplyInterlocution, "created"));
        r.modifyTime = (GregorianCalendar)BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonReplyInterlocution, "modified"));

        // A nested quote object is parsed recursively with the same rules, so a quote may carry
        // its own quote. A quote value that is present but is not an object leaves quote null.
        if (jsonReplyInterlocution.has("quote")) {
            JSONObject jsonObject = jsonReplyInterlocution.optJSONObject("quote");
            if (jsonObject != null)
               r.quote = parseReplyInterlocution(jsonObject);
        }

        return r;
    }

    public void setStateNormal() {
        this.state = STATE_NORMAL;
        this.errCode = 0;
    }

    public void setStateSending() {
        this.state = STATE_SENDING;
        this.errCode = 0;
    }

    public void setStateSendErr(int errCode) {
        this.state = STATE_SEND_ERR;
        this.errCode = errCode;
    }

    /**
     * Cached upload part built by createFormPhotoObject. It is kept until releaseFormPhotoObject
     * clears it.
     */
    public Network.FormPhotoObject formPhotoObject;
    public Network.FormPhotoObject createFormPhotoObject(final String name) {

        // The first call builds the part from content and fixes its name. Later calls return the
        // cached part, even if a different name is passed. Example: with name "filename" the part
        // reports the file name filename.jpg and the JPEG MIME type.
        if (formPhotoObject == null) {
            formPhotoObject = new Network.FormPhotoObject(content) {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getFileName() {
                    return name + ".jpg";
                }

                @Override
                public String getMimeType() {
                    return Mime.MIME_IMAGE_JPEG.getMimeType();
                }
            };
        }
        return formPhotoObject;
    }

    public void copyFormPhotoTo(String path) {
        // Does nothing if no upload part has been created yet, or if it has been released.
        if (formPhotoObject != null) {
            formPhotoObject.copyTo(path);
        }
    }

    public void releaseFormPhotoObject() {
        formPhotoObject = null;
    }

    public boolean isGuardianIdentity() {
        return identity == IDENTITY_GUARDIAN;
    }

    public boolean isUserSelf() {
        // Compares against the user id held by the Network singleton, so the answer depends on who
        // is logged in when this is called.
        return user == Network.getInstance().getUserId();
    }

    public String formatModifiedDateTimeString(Context context) {
		return ChatUtility.formatDateTimeString(getModified(), context);
	}

    public String formatCreatedDateTimeString(Context context) {
        // Goes through getCreated, so as a side effect it may fill createTime from modifyTime.
        return ChatUtility.formatDateTimeString(getCreated(), context);
    }

    @Override
    public ReplyInterlocution clone() {
        try {
            // super.clone already makes a shallow copy of every field. The calendars and the quote
            // below are replaced with their own clones. formPhotoObject is not replaced, so the
            // clone refers to the same upload part.
            ReplyInterlocution r = (ReplyInterlocution) super.clone();
            r.id = id;
            if (createTime != null) {
                r.createTime = (GregorianCalendar) createTime.clone();
            }
            if (modifyTime != null) {
                r.modifyTime = (GregorianCalendar) modifyTime.clone();
            }
            r.replyTo = replyTo;
            r.deleted = deleted;
            r.babyid = babyid;
            r.user = user;
            r.userLogo = userLogo;
            r.relationship = relationship;
            r.identity = identity;
            r.subject = subject;
            r.mime = mime;
            r.content = content;
            r._uuid = _uuid;
            // Cloning the quote recurses down the whole quote chain.
            if (quote != null) {
                r.quote = quote.clone();
            }

            r.state = state;
            r.errCode = errCode;
            return r;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable, so it is rethrown as an error
            // instead of being declared.
            throw new AssertionError(e);
        }
    }
}
