/*
 * Keeps a process-wide cache of verified interlocution topics and pages it from the server.
 * queryTopics builds a request whose time tag comes from the bounds held in mAllTopicList. Its
 * network callback parses the returned messages and passes each to Interlocution.sInstance and a
 * user list. It then merges those messages and the deleted ids into mAllTopicList and mTopics
 * through updateTopicList, and reports the result to registered observers. getAllTopics reads the
 * merged ids back out. onLogout empties both the map and the bounds, so the next query is sent
 * without a time tag.
 */
package com.velvivex.itofoolibrary.data;

import android.database.Observable;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterlocutionVerifiedList {

    /**
     * Single shared instance; the constructor is private, so all callers share this map and list.
     */
    public static final InterlocutionVerifiedList sInstance = new InterlocutionVerifiedList();

    /**
     * Topic id to the newest accepted message; an entry is removed whenever its id is dropped from
     * mAllTopicList.
     */
    private HashMap<Integer, InterlocutionMsg> mTopics = new HashMap<Integer, InterlocutionMsg>();

    private final TopicList mAllTopicList = new TopicList();

    private final QueryVerifiedListObservable mQueryVerifiedListObservable = new QueryVerifiedListObservable();

    private InterlocutionVerifiedList() {

    }

    public void onLogout() {
        mTopics.clear();
        mAllTopicList.reset();
    }

    public ArrayList<InterlocutionMsg> getAllTopics() {
        ArrayList<InterlocutionMsg> topics = new ArrayList<InterlocutionMsg>();
        // The ids sit in a HashSet, so the returned list has no defined order and is not sorted by
        // time.
        if (!mAllTopicList.topicIds.isEmpty()) {
            for (Integer id : mAllTopicList.topicIds) {
                InterlocutionMsg tmp = mTopics.get(id);
                // Ids are kept even when skipped here; an entry without baby info or verification
                // is simply left out of the result.
                if (tmp != null && tmp.getBabyInfo() != null && tmp.hasVerified()) {
                    topics.add(tmp);
                }
            }
        }
        return topics;
    }

    public InterlocutionMsg getTopicById(int id) {
        return mTopics.get(id);
    }

    /**
     * The sign of count picks the direction: positive asks for topics newer than latestTimeTag,
     * negative for topics older than oldestTimeTag, and zero sends no time tag and counts as not
     * history. The returned request id is the one later passed to observers.
     */
    public long queryTopics(int communityId, int count) {
        JSONObject jsonObject = new JSONObject();
        boolean isHistory = false;
        try {
            jsonObject.put("communityid", communityId);
            jsonObject.put("count", count);
            if (count > 0) {// newer
                if (mAllTopicList.latestTimeTag != null) {
                    jsonObject.put("timetag",
                            BabyEvent.createJSONObject(mAllTopicList.latestTimeTag));
                }
            } else if (count < 0) {// history
                isHistory = true;
                if (mAllTopicList.oldestTimeTag != null) {
                    jsonObject.put("timetag",
                            BabyEvent.createJSONObject(mAllTopicList.oldestTimeTag));
                }
            }
            jsonObject.put("order", "-modified");
        } catch (JSONException e) {
            // put only fails on values JSON cannot hold, so the checked exception is rethrown
            // unchecked rather than returned.
            throw new RuntimeException(e);
        }

        // The anonymous callback can only capture effectively final locals, hence the copy.
        final boolean isHistoryCpy = isHistory;
        final long reqId =
                Network.getInstance().postCommunityTask(
                        ItofooProtocol.RequestCommand.SYNCVERIFIEDINTERLOCUTION.getCommand(),
                        "interlocution/service", jsonObject, communityId,
                        new Network.OnOpResult() {

                            @Override
                            public void onOpResult(long reqId, String reqCmd, JSONObject resObj,
                                    int resFlag) {
                                ArrayList<InterlocutionMsg> retTopics =
                                        new ArrayList<InterlocutionMsg>();
                                ArrayList<Integer> deletedIds = new ArrayList<Integer>();
                                int totalCount = 0;
                                // On a nonzero resFlag nothing is parsed or merged, but observers
                                // are still notified with empty lists and count 0.
                                if (resFlag == 0) {
                                    Interlocution.UserTopicList uList =
                                            new Interlocution.UserTopicList();
                                    try {
                                        JSONArray jsArray = resObj.getJSONArray("message");
                                        for (int i = 0; i < jsArray.length(); ++i) {
                                            InterlocutionMsg msg =
                                                    Interlocution.JSONObjToInterlocution(jsArray
                                                            .getJSONObject(i));
                                            Interlocution.sInstance.updateTopic(msg);
                                            retTopics.add(msg);
                                            uList.addTopic(msg);
                                        }

                                        final JSONArray jsDeleteds =
                                                Network.parseJSONArrayValue(resObj, "deleted");
                                        if (jsDeleteds != null && jsDeleteds.length() > 0) {
                                            for (int i = 0; i < jsDeleteds.length(); ++i) {
                                                deletedIds.add(jsDeleteds.optInt(i));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A bad element ends the loop there, yet the messages
                                        // collected before it are still merged and reported below.
                                        e.printStackTrace();
                                    }
                                    // Runs after the loop so the user list covers every message
                                    // that parsed.
                                    uList.updateUsers(true);
                                    totalCount =
                                            updateTopicList(mAllTopicList, retTopics, deletedIds,
                                                    isHistoryCpy);
                                }

                                notifyQueryTopicListRes(reqId, retTopics, deletedIds, isHistoryCpy,
                                        totalCount, resFlag);
                            }

                        });
        return reqId;
    }

    /**
     * Returns how many changes were applied. Example: ids {1,2}, deletedIds [2,5], topics [3 live,
     * 1 live but older than the cached 1]: removing 2 counts 1, 5 is absent, adding 3 counts 2,
     * and 1 is skipped, so the result is 2.
     */
    private int updateTopicList(TopicList targetList, ArrayList<InterlocutionMsg> topics,
            ArrayList<Integer> deletedIds, boolean isHistory) {
        int count = 0;
        for (Integer deletedId : deletedIds) {
            if (targetList.topicIds.contains(deletedId)) {
                targetList.topicIds.remove(deletedId);
                mTopics.remove(deletedId);// remove inactive topic
                ++count;
            }
        }
        for (InterlocutionMsg topic : topics) {
            // Bounds are widened by every incoming topic, including deleted and skipped ones; a
            // topic with no verified time leaves a bound that is already set unchanged.
            if (targetList.oldestTimeTag == null
                    || (topic.getVerifiedMaxTime() != null && topic.getVerifiedMaxTime()
                            .getTimeInMillis() < targetList.oldestTimeTag.getTimeInMillis())) {
                targetList.oldestTimeTag = topic.getVerifiedMaxTime();// update oldest tag
            }

            if (targetList.latestTimeTag == null
                    || (topic.getVerifiedMaxTime() != null && topic.getVerifiedMaxTime()
                            .getTimeInMillis() > targetList.latestTimeTag.getTimeInMillis())) {
                targetList.latestTimeTag = topic.getVerifiedMaxTime();// update latest tag
            }

            // A deleted topic that was never in the list is skipped and not counted.
            if (topic.isDeleted()) {
                if (targetList.topicIds.contains(topic.getId())) {
                    targetList.topicIds.remove(topic.getId());
                    mTopics.remove(topic.getId());// remove inactive topic
                } else
                    continue;
            } else {
                if (targetList.topicIds.contains(topic.getId())) {
                    InterlocutionMsg olTopic = mTopics.get(topic.getId());
                    // Equal times also skip. If either time is null, the incoming topic replaces
                    // the cached one.
                    if (olTopic != null && olTopic.getVerifiedMaxTime() != null
                            && topic.getVerifiedMaxTime() != null
                            && olTopic.getVerifiedMaxTime().getTimeInMillis() >= topic
                                    .getVerifiedMaxTime().getTimeInMillis())
                        continue;// old topic is newer than incoming topic
                }
                targetList.topicIds.add(topic.getId());
                mTopics.put(topic.getId(), topic);// ensure newest topic in global list
            }
            ++count;
        }
        return count;
    }

    /**
     * android.database.Observable throws on a null or already registered observer, and unregister
     * throws for one that is not registered.
     */
    public void registerTopicListObserver(QueryVerifiedListObserver watcher) {
        mQueryVerifiedListObservable.registerObserver(watcher);
    }

    public void unregisterTopicListObserver(QueryVerifiedListObserver watcher) {
        mQueryVerifiedListObservable.unregisterObserver(watcher);
    }

    protected void notifyQueryTopicListRes(long reqId, ArrayList<InterlocutionMsg> newAdded,
            ArrayList<Integer> deleted, boolean isHistory, int count, int resFlag) {
        mQueryVerifiedListObservable.onQueryTopicListRes(reqId, newAdded, deleted, isHistory, count,
                resFlag);
    }

    /**
     * Bounds are verified max times of merged topics; null means no topic has been seen since
     * creation or reset.
     */
    public static class TopicList {
        public GregorianCalendar latestTimeTag = null;
        public GregorianCalendar oldestTimeTag = null;
        public final Set<Integer> topicIds = new HashSet<Integer>();

        public void reset() {
            latestTimeTag = null;
            oldestTimeTag = null;
            topicIds.clear();
        }
    }

    /**
     * newAdded holds every parsed topic, including ones the merge skipped. count is the number of
     * changes the merge applied.
     */
    public static interface QueryVerifiedListObserver {
        public void onQueryVerifiedListRes(long reqId, ArrayList<InterlocutionMsg> newAdded,
                ArrayList<Integer> deleted, boolean isHistory, int count, int resFlag);
    }

    private class QueryVerifiedListObservable extends Observable<QueryVerifiedListObserver> {
        public void onQueryTopicListRes(long reqId, ArrayList<InterlocutionMsg> newAdded,
                ArrayList<Integer> deleted, boolean isHistory, int count, int resFlag) {
            synchronized (mObservers) {
                // Walking backward lets an observer unregister itself inside its callback without
                // the next one being skipped; later registrants are called first.
                for (int i = mObservers.size() - 1; i >= 0; --i) {
                    mObservers.get(i).onQueryVerifiedListRes(reqId, newAdded, deleted, isHistory,
                            count, resFlag);
                }
            }
        }
    }
}
