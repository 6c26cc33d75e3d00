package com.velvivex.itofoolibrary.data;

import android.os.Handler;
import android.util.Log;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.util.SPUtility;

import java.util.ArrayList;

/**
 * Singleton that keeps the unread flag in preferences and tells registered delegates on the main
 * thread.
 */
public class MamiCallPushMessage {
    public static final MamiCallPushMessage sIntance = new MamiCallPushMessage();

    private Object mLockDelegate = new Object();
    private ArrayList<MamiCallPushDelegate> mDelegates = new ArrayList<>();
    public static final String MAMICALL_UNREAD_NOTIFY = "mamicall_unread_notify";

    /**
     * The flag is written before notifying, so delegates that read it see the new value. The type
     * is always 0, and clientId and targetId reach delegates as babyId and communityId.
     */
    public synchronized void addMamiCallPushMessage(int clientId, int targetId) {
        SPUtility.putBoolean(MAMICALL_UNREAD_NOTIFY, true);
        sIntance.notifyDelegate(0, clientId, targetId);
    }

    /**
     * Sends the same type 0 as addMamiCallPushMessage, so delegates must read the flag to tell set
     * from clear.
     */
    public synchronized void clearMamiCallMessage(int babyId, int communityId) {
        SPUtility.putBoolean(MAMICALL_UNREAD_NOTIFY, false);
        sIntance.notifyDelegate(0, babyId, communityId);
    }

    /**
     * Adding the same delegate twice has no effect.
     */
    public void addDelegate(MamiCallPushDelegate delegate) {
        synchronized (mLockDelegate) {
            if (!mDelegates.contains(delegate)) {
                mDelegates.add(delegate);
            }
        }

    }

    public void delDelegate(MamiCallPushDelegate delegate) {
        synchronized (mLockDelegate) {
            if (mDelegates.contains(delegate)) {
                mDelegates.remove(delegate);
            }
        }
    }

    /**
     * Delegates are called on a copy taken under the lock. This lets a delegate add or remove
     * delegates while being notified, and the lock is not held during the callbacks.
     */
    private ArrayList<MamiCallPushDelegate> getCopy() {
        synchronized (mLockDelegate) {
            ArrayList<MamiCallPushDelegate> objs = (ArrayList<MamiCallPushDelegate>) mDelegates.clone();
            return objs;
        }
    }

    /**
     * On the main thread, delegates run before this returns. From any other thread they run later,
     * after the post.
     */
    private void notifyDelegate(final int type, final int babyId, final int communityId) {
        Handler handler = BaseApplication.sharedApplication().getMainThreadHandler();
        // 主线程已不存活时直接丢弃此次通知
        if (!handler.getLooper().getThread().isAlive()) {
            Log.w("BabyPushMessage", "notifyDelegate handler getLooper getThread isAlive == false!!!");
            return;
        }
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            this.notifyDelegate_OnMainThread(type, babyId, communityId);
        } else {
            handler.post(new ToddlerCarePushRunnable(type, babyId, communityId) {
                @Override
                public void run() {
                    MamiCallPushMessage.this.notifyDelegate_OnMainThread(getType(), getBabyId(), getTopicId());
                }
            });
        }
    }

    private void notifyDelegate_OnMainThread(int type, int babyId, int communityId) {
        for (final MamiCallPushDelegate delegate : getCopy()) {
            delegate.onPushMamiCallMessageChanged(type, babyId, communityId);
        }
    }

    public interface MamiCallPushDelegate {

        public void onPushMamiCallMessageChanged(int type, int babyId, int communityId);

    }
    /**
     * 用于 handler 的抽象类
     */
    private static abstract class ToddlerCarePushRunnable implements Runnable {
        final int mType;
        final int mBabyId;
        final int mTopicId;

        public ToddlerCarePushRunnable(int type, int babyId, int topicId) {
            this.mType = type;
            this.mBabyId = babyId;
            this.mTopicId = topicId;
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
    }
}
