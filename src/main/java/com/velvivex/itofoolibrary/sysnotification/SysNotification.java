package com.velvivex.itofoolibrary.sysnotification;

import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * System notifications of the signed-in user: the list (LISTSYSNOTIFICATION) and each
 * notification's content (QUERYSYSNOTIFICATION), both on the "notification" service, and the
 * unread state shown as the Settings tab badge.
 */
public class SysNotification {
    /**
     * A single shared instance; every screen sees the same list and delegates.
     */
    public static final SysNotification sInstance = new SysNotification();

    private static final String SUB_URL = "notification";

    public interface ISysNotificationDelegate {
        /**
         * status 0: the list was refreshed.
         */
        void onUpdateResult(int status);

        /**
         * status 0: message holds the notification with its content.
         */
        void onUpdateMessageResult(SysMessage message, int status);
    }

    public interface IUnReadDelegate {
        void onUnReadChanged();
    }

    private final ArrayList<SysMessage> mMessages = new ArrayList<SysMessage>();
    private final ArrayList<ISysNotificationDelegate> mDelegates = new ArrayList<ISysNotificationDelegate>();
    private final ArrayList<IUnReadDelegate> mUnReadDelegates = new ArrayList<IUnReadDelegate>();
    /**
     * Task of the list request in flight, 0 when none.
     */
    private long mListTask = 0;

    private SysNotification() {
    }

    public void addDelegate(ISysNotificationDelegate delegate) {
        // Duplicates are ignored, so each delegate is told once per result.
        if (!mDelegates.contains(delegate)) {
            mDelegates.add(delegate);
        }
    }

    public void delDelegate(ISysNotificationDelegate delegate) {
        mDelegates.remove(delegate);
    }

    public void addUnReadDelegate(IUnReadDelegate delegate) {
        if (!mUnReadDelegates.contains(delegate)) {
            mUnReadDelegates.add(delegate);
        }
    }

    public void delUnReadDelegate(IUnReadDelegate delegate) {
        mUnReadDelegates.remove(delegate);
    }

    public int getMessageCount() {
        return mMessages.size();
    }

    public SysMessage getMessageByIndex(int index) {
        if (index < 0 || index >= mMessages.size()) {
            return null;
        }
        return mMessages.get(index);
    }

    public SysMessage getMessageById(int id) {
        for (SysMessage message : mMessages) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    public boolean hasUnRead() {
        for (SysMessage message : mMessages) {
            if (message.unRead) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the list again. A background refresh (quiet) is skipped while another list request
     * is running. Returns the request's task number, or 0 when none was started.
     */
    public long updateList(boolean quiet) {
        // When not logged in, nothing is sent and no delegate is told.
        if (!Network.getInstance().isLoginOK()) {
            return 0;
        }
        // A non-quiet refresh always starts a new request, even while one runs; mListTask then
        // tracks the newest.
        if (quiet && mListTask > 0) {
            return 0;
        }
        // The task number exists only once postDataTask returns, so the callback reads it through
        // this array.
        final long[] task = new long[1];
        task[0] = Network.getInstance().postDataTask(RequestCommand.LISTSYSNOTIFICATION.getCommand(), SUB_URL, new JSONObject(), new Network.OnOpResult() {
            @Override
            public void onOpResult(long id, String cmd, JSONObject json, int error) {
                // Cleared only when this answer belongs to the tracked request, so an older
                // request finishing does not clear a newer one.
                if (mListTask == id || mListTask == task[0]) {
                    mListTask = 0;
                }
                if (error == 0 && json != null) {
                    // Taken before the list is replaced, so listeners are told only when the
                    // unread state really changes.
                    boolean unread = hasUnRead();
                    JSONArray array = Network.parseJSONArrayValue(json, "notifications");
                    // A successful answer without "notifications" empties the list.
                    mMessages.clear();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            SysMessage message = SysMessage.parse(array.optJSONObject(i));
                            // Entries that are not objects are dropped.
                            if (message != null) {
                                mMessages.add(message);
                            }
                        }
                    }
                    if (unread != hasUnRead()) {
                        notifyUnReadChanged();
                    }
                }
                // Iterates over a copy so a delegate may remove itself in the callback. Delegates
                // are told on failure too, with the error code.
                for (ISysNotificationDelegate delegate : new ArrayList<ISysNotificationDelegate>(mDelegates)) {
                    delegate.onUpdateResult(error);
                }
            }
        });
        // The in-flight task is recorded only after postDataTask returns its number.
        mListTask = task[0];
        return task[0];
    }

    /**
     * Fetches one notification with its content; the server then counts it as read, and so does
     * the list here. Returns the request's task number, or 0 when none was started.
     */
    public long updateMessage(final SysMessage message) {
        if (message == null || !Network.getInstance().isLoginOK()) {
            return 0;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("id", message.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Network.getInstance().postDataTask(RequestCommand.QUERYSYSNOTIFICATION.getCommand(), SUB_URL, request, new Network.OnOpResult() {
            @Override
            public void onOpResult(long id, String cmd, JSONObject json, int error) {
                // On failure, or when nothing can be parsed, delegates get the message that was
                // passed in, unchanged.
                SysMessage result = message;
                if (error == 0 && json != null) {
                    JSONObject obj = Network.parseJSONObjectValue(json, "notification");
                    // The notification may come nested under "notification" or as the answer
                    // itself.
                    SysMessage parsed = SysMessage.parse(obj != null ? obj : json);
                    if (parsed != null) {
                        // Fields the answer leaves out are taken from the message that was passed
                        // in.
                        if (parsed.id == 0) {
                            parsed.id = message.id;
                        }
                        if (parsed.subject == null) {
                            parsed.subject = message.subject;
                        }
                        if (parsed.date == null) {
                            parsed.date = message.date;
                        }
                        // Once queried, the notification counts as read.
                        parsed.unRead = false;
                        result = parsed;
                    }
                    boolean unread = hasUnRead();
                    // Every list entry with this id is replaced. A message that is not in the list
                    // is not added.
                    for (int i = 0; i < mMessages.size(); i++) {
                        if (mMessages.get(i).id == result.id) {
                            mMessages.set(i, result);
                        }
                    }
                    if (unread != hasUnRead()) {
                        notifyUnReadChanged();
                    }
                }
                for (ISysNotificationDelegate delegate : new ArrayList<ISysNotificationDelegate>(mDelegates)) {
                    delegate.onUpdateMessageResult(result, error);
                }
            }
        });
    }

    /**
     * A system notification was pushed: the list is fetched again for its unread badge.
     */
    public void onPushNotification() {
        // Quiet, so a push that arrives while a list request runs starts no second request.
        updateList(true);
    }

    /**
     * Empties the list so the next user starts without it. The delegates stay registered.
     */
    public void onLogout() {
        boolean unread = hasUnRead();
        mMessages.clear();
        // Lets the next quiet refresh start a request.
        mListTask = 0;
        // Badge listeners are told only if something was unread.
        if (unread) {
            notifyUnReadChanged();
        }
    }

    private void notifyUnReadChanged() {
        for (IUnReadDelegate delegate : new ArrayList<IUnReadDelegate>(mUnReadDelegates)) {
            delegate.onUnReadChanged();
        }
    }
}
