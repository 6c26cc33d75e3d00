/*
 * Passes topic-list query results from the Interlocution singleton on to any number of
 * DataObservers. The adapter subscribes itself to Interlocution only while it has at least one
 * observer. Each result it receives through notifyQueryTopicListRes goes to every registered
 * observer. Subclasses supply the query and the current list.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.database.Observable;

import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;

import java.util.ArrayList;

public abstract class Adapter implements Interlocution.QueryTopicListObserver {
    final DataObservable mDataSetObservable = new DataObservable();

    /**
     * The emptiness check runs before the add, so only the first observer starts the Interlocution
     * subscription.
     */
    public void registerDataSetObserver(DataObserver observer) {
        if (mDataSetObservable.isEmpty()) {
            Interlocution.getInstance().registerTopicListObserver(this);
        }
        mDataSetObservable.registerObserver(observer);
    }

    /**
     * Removing first means that removing the last observer ends the Interlocution subscription.
     */
    public void unregisterDataSetObserver(DataObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
        if (mDataSetObservable.isEmpty()) {
            Interlocution.getInstance().unregisterTopicListObserver(this);
        }
    }

    public void notifyQueryTopicListRes(ArrayList<InterlocutionMsg> topics, int errorCode) {
        mDataSetObservable.notifyQueryTopicListRes(topics, errorCode);
    }

    public abstract void queryTopicList(int babyId);

    public abstract ArrayList<InterlocutionMsg> getTopicList();

    public interface DataObserver {
        void onQueryTopicListRes(ArrayList<InterlocutionMsg> topics, int errorCode);
    }

    static class DataObservable extends Observable<DataObserver> {

        public void notifyQueryTopicListRes(ArrayList<InterlocutionMsg> topics, int errorCode) {
            synchronized (mObservers) {
                // Walks from the end, so an observer that unregisters itself during its callback
                // does not shift an unvisited one.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onQueryTopicListRes(topics, errorCode);
                }
            }
        }

        public boolean isEmpty() {
            synchronized (mObservers) {
                return mObservers.isEmpty();
            }
        }
    }
}
