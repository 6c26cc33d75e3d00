package com.velvivex.itofoolibrary;

import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreEventTimetag;

import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread flags of the children's event timelines (red dots on the child tiles and the Regular
 * tab). Each child's timeline keeps the server time tag of its last event query (saved in
 * CoreEventTimetag); a child is unread when the server reports events changed after that tag.
 */
public class EventUnRead {
    public static final EventUnRead INSTANCE = new EventUnRead();

    /**
     * Time tags by baby id; a baby loaded from the table without a row holds null.
     */
    private final SparseArray<GregorianCalendar> mTimetags = new SparseArray<GregorianCalendar>();
    private final SparseArray<Boolean> mUnReads = new SparseArray<Boolean>();

    private EventUnRead() {
    }

    public synchronized boolean hasUnRead() {
        for (int i = 0; i < mUnReads.size(); i++) {
            if (mUnReads.valueAt(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasUnRead, but the given baby (whose timeline is on screen) does not count.
     */
    public synchronized boolean hasUnReadExcept(int babyId) {
        for (int i = 0; i < mUnReads.size(); i++) {
            if (mUnReads.keyAt(i) != babyId && mUnReads.valueAt(i)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasUnReadEvent(int babyId) {
        Boolean unread = mUnReads.get(babyId);
        return unread != null && unread;
    }

    /**
     * Callers that show the change notify the delegates themselves.
     */
    public synchronized void setRead(int babyId) {
        mUnReads.delete(babyId);
    }

    /**
     * Called after each timeline query of the baby: everything up to this tag has been fetched,
     * so the baby is read.
     */
    public synchronized void saveTimetag(int babyId, GregorianCalendar timetag) {
        mUnReads.delete(babyId);
        if (timetag == null) {
            return;
        }
        mTimetags.put(babyId, timetag);
        CoreEventTimetag.DaoImpl dao = CoreEventTimetag.newDaoImpl();
        if (dao == null) {
            return;
        }
        CoreEventTimetag row = new CoreEventTimetag();
        row.babyId = babyId;
        row.timetag = timetag.getTimeInMillis();
        try {
            dao.createOrUpdate(row);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved time tag of the baby's timeline, or null when it was never queried.
     */
    public synchronized GregorianCalendar getTimetag(int babyId) {
        if (mTimetags.indexOfKey(babyId) >= 0) {
            return mTimetags.get(babyId);
        }
        GregorianCalendar timetag = null;
        CoreEventTimetag.DaoImpl dao = CoreEventTimetag.newDaoImpl();
        if (dao != null) {
            try {
                CoreEventTimetag row = dao.queryForId(babyId);
                if (row != null && row.timetag > 0) {
                    timetag = new GregorianCalendar();
                    timetag.setTimeInMillis(row.timetag);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        mTimetags.put(babyId, timetag);
        return timetag;
    }

    /**
     * Asks the server, per baby with a saved time tag, for timeline events changed after it
     * (QUERYBABYEVENTV2 with that tag, from 7 days back onward). Any changed or deleted event makes
     * the baby unread; listeners hear it as an event push message change of that baby. Babies
     * whose timeline was never opened have no tag and are not asked about.
     */
    public void queryLastBabyEvent(int communityId, int[] babyIds) {
        if (babyIds == null || !Network.getInstance().isLoginOK()) {
            return;
        }
        for (final int babyId : babyIds) {
            GregorianCalendar timetag = getTimetag(babyId);
            if (timetag == null) {
                continue;
            }
            BabyEvent.RangeDate range = BabyEvent.RangeDate.makeNewest(BabyEvent.RangeDate.make7Days());
            JSONObject request = BabyEvent.getQueryBabyEventV2Request(babyId, range, timetag, false, null);
            Network.getInstance().postCommunityTask(RequestCommand.QUERYBABYEVENTV2.getCommand(), "kidsrun/service", request, communityId, new Network.OnOpResult() {
                @Override
                public void onOpResult(long id, String cmd, JSONObject json, int code) {
                    if (code != 0 || json == null) {
                        return;
                    }
                    JSONArray events = Network.parseJSONArrayValue(json, "events");
                    JSONArray deleted = Network.parseJSONArrayValue(json, "deleted");
                    boolean unread = (events != null && events.length() > 0) || (deleted != null && deleted.length() > 0);
                    if (setUnRead(babyId, unread)) {
                        BabyPushMessage.sIntance.notifyDelegate(BabyPushMessage.MESSAGE_TYPE_EVENT, babyId, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Returns true when the flag changed.
     */
    private synchronized boolean setUnRead(int babyId, boolean unread) {
        boolean old = hasUnReadEvent(babyId);
        if (unread) {
            mUnReads.put(babyId, true);
        } else {
            mUnReads.delete(babyId);
        }
        return old != unread;
    }

    public synchronized void onLogout() {
        mTimetags.clear();
        mUnReads.clear();
    }
}
