package com.velvivex.itofoolibrary.data;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * 包括宝贝事件+问讲记录的推送消息
 */

public class BabyPushMessage {
    public final static int MESSAGE_TYPE_EVENT = 0;
    public final static int MESSAGE_TYPE_INTERLOCUTION = 1;

    public static final BabyPushMessage sIntance = new BabyPushMessage();
    public boolean isHasDelegateEvent;
    public static class PushMsg {
        public int getMsgCount() {
            return mMsgCount;
        }
        public int addMsgCount(int count) {
            mMsgCount += count;
            return mMsgCount;
        }
        public int delMsgCount(int count) {
            mMsgCount -= count;
            return mMsgCount;
        }
        public void clearMsgCount() {
            mMsgCount = 0;
        }
        protected int mMsgCount = 0;
    }
    public static class PushEventMsg extends PushMsg {
        public int addEvent(int eventid) {
            ++mMsgCount;
            Integer count = mEventIds.get(eventid);
            if (count == null) {
                mEventIds.put(eventid, 1);
            } else {
                mEventIds.put(eventid, count+1);
            }
            return mMsgCount;
        }
        public int delEvent(int eventid) {
            Integer count = mEventIds.get(eventid);
            if (count != null) {
                --mMsgCount;
                if (count > 1) {
                    mEventIds.put(eventid, count-1);
                } else {
                    mEventIds.remove(eventid);
                }
            }
            return mMsgCount;
        }
        public boolean hasEvent(int eventid) {
            return mEventIds.get(eventid) != null;
        }
        private final SparseArray<Integer> mEventIds = new SparseArray<>();
    }
    public static class PushInterlocutionMsg extends PushMsg {
        public int addTopic(int topicid) {
            ++mMsgCount;
            Integer count = mTopicIds.get(topicid);
            if (count == null) {
                mTopicIds.put(topicid, 1);
            } else {
                mTopicIds.put(topicid, count+1);
            }
            return mMsgCount;
        }
        public int delTopic(int topicid) {
            Integer count = mTopicIds.get(topicid);
            if (count != null) {
                --mMsgCount;
                if (count > 1) {
                    mTopicIds.put(topicid, count-1);
                } else {
                    mTopicIds.remove(topicid);
                }
            }
            return mMsgCount;
        }
        public boolean hasTopic(int topicid) {
            return mTopicIds.get(topicid) != null;
        }

        private final SparseArray<Integer> mTopicIds = new SparseArray<>();
    }

    public BabyPushMessage() {
        for (int i = 0; i <= MESSAGE_TYPE_INTERLOCUTION; ++i) {
            mPushMessages.add(new SparseArray<PushMsg>());
        }
    }

    private SparseArray<PushMsg> getMessagesByType(int type) {
        if (type >= MESSAGE_TYPE_EVENT && type <= MESSAGE_TYPE_INTERLOCUTION) {
            return mPushMessages.get(type);
        }
        return null;
    }

    public synchronized boolean hasPushMessage(final int type) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null) {
            return false;
        }
        return msgs.size() > 0;
    }

    public synchronized boolean isBabyHasPushMessage(final int type, int babyid) {
        return getBabyPushMessageCount(type, babyid) > 0;
    }

    public synchronized int getBabyPushMessageCount(final int type, int babyid) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null) {
            return 0;
        }
        PushMsg msg = msgs.get(babyid);
        return msg != null ? msg.getMsgCount() : 0;
    }

    public synchronized PushMsg getBabyPushMessages(final int type, int babyid) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null) {
            return null;
        }
        return msgs.get(babyid);
    }

    public synchronized void addBabyPushMessage(final int type, int babyid, int topicid, int eventType) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null) {
            return;
        }

        switch (type) {
            case MESSAGE_TYPE_EVENT: {
                if(eventType == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent()
                        || eventType == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent()
                        || eventType == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()
                        || eventType == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent()){
                    isHasDelegateEvent = true;
                    if(!BaseApplication.sharedApplication().isApplicationGuardianCare()
                            && eventType == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent()){
                        AppRouter.get().service(ToddlerCareService.class).queryMedicineEvent();
                    }
                }
                if (eventType == ItofooProtocol.BabyEvent.EVENTS_SCHEDULED.getEvent()){
                    sIntance.notifyDelegate(type, babyid, topicid, eventType);
                    return;
                }
                PushEventMsg pem = (PushEventMsg) msgs.get(babyid);
                if (pem == null) {
                    pem = new PushEventMsg();
                    msgs.put(babyid, pem);
                }
                pem.addEvent(topicid);
            }
            break;
            case MESSAGE_TYPE_INTERLOCUTION: {
                PushInterlocutionMsg pim = (PushInterlocutionMsg) msgs.get(babyid);
                if (pim == null) {
                    pim = new PushInterlocutionMsg();
                    msgs.put(babyid, pim);
                }
                pim.addTopic(topicid);
            }
            break;
        }
        sIntance.notifyDelegate(type, babyid, topicid, eventType);
    }
    public synchronized void clearBabyPushMessage(final int type, int babyid) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null) {
            return;
        }
        msgs.remove(babyid);
        sIntance.notifyDelegate(type, babyid, 0, 0);
    }
    public synchronized void clearPushMessage(final int type) {
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null || msgs.size() == 0) {
            return;
        }
        msgs.clear();
        sIntance.notifyDelegate(type, 0, 0, 0);
    }

    public synchronized void clearEventPushMessage(int babyid, int eventid) {
        final int type = MESSAGE_TYPE_EVENT;
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null || msgs.size() == 0) {
            return;
        }
        PushEventMsg pem = (PushEventMsg)msgs.get(babyid);
        if (pem == null) {
            return;
        }
        if (pem.delEvent(eventid) == 0) {
            msgs.remove(babyid);
        }
        sIntance.notifyDelegate(type, babyid, eventid, 0);
    }
    public synchronized void clearInterlocutionPushMessage(int babyid, int topicid) {
        final int type = MESSAGE_TYPE_INTERLOCUTION;
        SparseArray<PushMsg> msgs = getMessagesByType(type);
        if (msgs == null || msgs.size() == 0) {
            return;
        }
        PushInterlocutionMsg pim = (PushInterlocutionMsg)msgs.get(babyid);
        if (pim == null) {
            return;
        }
        if (pim.delTopic(topicid) == 0) {
            msgs.remove(babyid);
        }
        sIntance.notifyDelegate(type, babyid, topicid, 0);
    }

    public synchronized void clearBabyAllPushMessage(int babyid) {
        for (int i = 0; i < mPushMessages.size(); ++i) {
            SparseArray msgs = mPushMessages.get(i);
            msgs.remove(babyid);
        }
        EventUnRead.INSTANCE.setRead(babyid);
        for (int type = MESSAGE_TYPE_EVENT; type <= MESSAGE_TYPE_INTERLOCUTION; ++type) {
            sIntance.notifyDelegate(type, babyid, 0, 0);
        }
    }

    public synchronized void clearAll() {
        for (int i = 0; i < mPushMessages.size(); ++i) {
            mPushMessages.get(i).clear();
        }
    }

    private final ArrayList<SparseArray<PushMsg>> mPushMessages = new ArrayList<>(2);

    public void addDelegate(ToddlerCarePushDelegate delegate) {
        synchronized (mLockDelegate) {
            if (!mDelegates.contains(delegate)) {
                mDelegates.add(delegate);
            }
        }
    }
    public void delDelegate(ToddlerCarePushDelegate delegate) {
        synchronized (mLockDelegate) {
            if (mDelegates.contains(delegate)) {
                mDelegates.remove(delegate);
            }
        }
    }

    private ArrayList<ToddlerCarePushDelegate> getCopy() {
        synchronized (mLockDelegate) {
            return (ArrayList<ToddlerCarePushDelegate>) mDelegates.clone();
        }
    }
    public void notifyDelegate(final int type, final int babyId, final int topicId, final int eventType) {
        final Handler handler = BaseApplication.sharedApplication().getMainThreadHandler();
        if (!handler.getLooper().getThread().isAlive()) {
            Log.w("BabyPushMessage", "notifyDelegate handler getLooper getThread isAlive == false!!!");
            return;
        }
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            notifyDelegate_OnMainThread(type, babyId, topicId, eventType);
            return;
        }
        handler.post(new ToddlerCarePushRunnable(type, babyId, topicId, eventType) {
            @Override
            public void run() {
                notifyDelegate_OnMainThread(getType(), getBabyId(), getTopicId(), getEventType());
            }
        });
    }

    private void notifyDelegate_OnMainThread(final int type, final int babyId, final int topicId, final int eventType) {
        final ArrayList<ToddlerCarePushDelegate> copy = getCopy();
        for (ToddlerCarePushDelegate delegate : copy) {
            delegate.onPushMessageChanged(type, babyId, topicId, eventType);
        }
    }

    public interface ToddlerCarePushDelegate {
        void onPushMessageChanged(final int type, final int babyId, final int topicId, final int eventType);
    }

    public static ToddlerCareEventDelegate _eventDelegate = new ToddlerCareEventDelegate();

    public static class ToddlerCareEventDelegate implements BabyEvent.BabyEventListContextDelegate {

        @Override
        public void onBabyEventQueryV2(int babyID, BabyEvent.RangeDate range, boolean ready,
                                       boolean hasMore, int nDate,
                                       ArrayList<EventInformation> eventInformations,
                                       int[] date2infoIndex, GregorianCalendar newRangeFrom,
                                       BabyEvent.RangeDate rangeMore) {
            if (nDate == 0 && !ready) {
                BabyPushMessage.sIntance.clearBabyPushMessage(MESSAGE_TYPE_EVENT, babyID);
            }
        }

        @Override
        public void onBabyEventUpdates(int babyID, ArrayList<EventInformation> updates) {

        }

        @Override
        public void onBabyEventDelete(int babyID, int sn, EventInformation eventInfo) {

        }

        @Override
        public void onBabyEventQueryRange(int babyID, GregorianCalendar start,
                                          GregorianCalendar end, int nDate,
                                          ArrayList<EventInformation> eventInformations,
                                          int[] date2infoIndex) {

        }

        @Override
        public void onBabyEventEdit(int babyID, EventInformation oldEvent, EventInformation event) {

        }

        @Override
        public void onBabyEventAdd(int babyID, EventInformation event) {

        }

        @Override
        public void onBabyEventModified(int babyID, EventInformation event) {

        }

        @Override
        public void onBabyEventStateChange(int babyID, EventInformation event, int whichChange) {

        }

        @Override
        public void onBabyEventNewed(int babyID, int sn, EventInformation updateEvent) {

        }

        @Override
        public void onBabyEventDataChanged(int babyID) {

        }
    }

    private static abstract class ToddlerCarePushRunnable implements Runnable {
        public ToddlerCarePushRunnable(final int type, final int babyId, final int topicId, final int eventType) {
            mType = type;
            mBabyId = babyId;
            mTopicId = topicId;
            mEventType = eventType;
        }
        public int getType() {
            return mType;
        }
        public int getBabyId() {
            return mBabyId;
        }
        public int getTopicId() {
            return mTopicId;
        }
        public int getEventType() {
            return mEventType;
        }
        final int mType;
        final int mBabyId;
        final int mTopicId;
        final int mEventType;
    }
    private Object mLockDelegate = new Object();
    private ArrayList<ToddlerCarePushDelegate> mDelegates = new ArrayList<>();

    public void onLogout() {
        clearAll();
    }
}
