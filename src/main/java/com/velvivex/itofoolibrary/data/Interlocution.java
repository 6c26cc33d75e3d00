package com.velvivex.itofoolibrary.data;

import android.text.TextUtils;
import android.util.SparseArray;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataTopicList;
import com.velvivex.itofoolibrary.storage.CoreDataTopicListCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Q&A topics (interlocutions) of the user's children: the cached topics per child, the topic
 * and unread counts, and the commands on interlocution/service that start, query, read and delete
 * topics. Topics started offline get negative local ids until the server answers.
 */
public class Interlocution {

    private static final String SERVICE = "interlocution/service";

    public static Interlocution sInstance = new Interlocution();

    public static Interlocution getInstance() {
        return sInstance;
    }

    // all topics by id (local topics have negative ids)
    private final SparseArray<InterlocutionMsg> mTopics = new SparseArray<>();
    // the loaded ranges: all children (key 0) and per child
    private final SparseArray<TopicList> mTopicLists = new SparseArray<>();
    // counts from COUNTTOTALINTERLOCUTION / COUNTUNREADINTERLOCUTION
    private final SparseArray<BabyTopicCount> mBabyTopicCounts = new SparseArray<>();
    private final SparseArray<BabyTopicCount> mBabyUnreadCounts = new SparseArray<>();
    private int mUnreadTotal;
    private boolean mLoaded;
    private int mNextLocalId = -1;

    private final ArrayList<QueryUnreadMsgCountObserver> mUnreadObservers = new ArrayList<>();
    private final ArrayList<QueryTopicCountObserver> mTopicCountObservers = new ArrayList<>();
    private final ArrayList<DeleteTopicObserver> mDeleteObservers = new ArrayList<>();
    private final ArrayList<StartTopicObserver> mStartObservers = new ArrayList<>();
    private final ArrayList<QueryTopicIdsObserver> mTopicIdsObservers = new ArrayList<>();
    private final ArrayList<QueryTopicListObserver> mTopicListObservers = new ArrayList<>();

    private Interlocution() {
    }

    // ---- observers ----

    public interface QueryUnreadMsgCountObserver {
        void onQueryUnreadMsgCountRes(int type, int subType, int count, ArrayList<BabyTopicCount> babyCounts, int errorCode);
    }

    public interface QueryTopicCountObserver {
        void onQueryTopicCountRes(int type, int subType, ArrayList<BabyTopicCount> babyCounts, int count, int errorCode);
    }

    public interface DeleteTopicObserver {
        void onDeleteTopicRes(InterlocutionMsg topic, int errorCode);
    }

    public interface StartTopicObserver {
        void onStartTopicRes(int localId, InterlocutionMsg topic, int errorCode);
    }

    public interface QueryTopicIdsObserver {
        void onQueryTopicIdsRes(ArrayList<InterlocutionMsg> topics, int errorCode);
    }

    public interface QueryTopicListObserver {
        void onQueryTopicListRes(long requestId, ArrayList<InterlocutionMsg> topics, int errorCode);
    }

    public void registerQueryUnreadMsgCountObserver(QueryUnreadMsgCountObserver o) {
        if (!mUnreadObservers.contains(o)) mUnreadObservers.add(o);
    }

    public void unregisterQueryUnreadMsgCountObserver(QueryUnreadMsgCountObserver o) {
        mUnreadObservers.remove(o);
    }

    public void registerQueryTopicCountObserver(QueryTopicCountObserver o) {
        if (!mTopicCountObservers.contains(o)) mTopicCountObservers.add(o);
    }

    public void unregisterQueryTopicCountObserver(QueryTopicCountObserver o) {
        mTopicCountObservers.remove(o);
    }

    public void registerDeleteTopicObserver(DeleteTopicObserver o) {
        if (!mDeleteObservers.contains(o)) mDeleteObservers.add(o);
    }

    public void unregisterDeleteTopicObserver(DeleteTopicObserver o) {
        mDeleteObservers.remove(o);
    }

    public void registerStartTopicObserver(StartTopicObserver o) {
        if (!mStartObservers.contains(o)) mStartObservers.add(o);
    }

    public void unregisterStartTopicObserver(StartTopicObserver o) {
        mStartObservers.remove(o);
    }

    public void registerQueryTopicIdsObserver(QueryTopicIdsObserver o) {
        if (!mTopicIdsObservers.contains(o)) mTopicIdsObservers.add(o);
    }

    public void unregisterQueryTopicIdsObserver(QueryTopicIdsObserver o) {
        mTopicIdsObservers.remove(o);
    }

    public void registerTopicListObserver(QueryTopicListObserver o) {
        if (!mTopicListObservers.contains(o)) mTopicListObservers.add(o);
    }

    public void unregisterTopicListObserver(QueryTopicListObserver o) {
        mTopicListObservers.remove(o);
    }

    // ---- nested data ----

    /**
     * A count of topics for one child.
     */
    public static class BabyTopicCount {
        public int babyId;
        public int count;

        public BabyTopicCount(int babyId, int count) {
            this.babyId = babyId;
            this.count = count;
        }
    }

    /**
     * The ids of the topics loaded for one list, with the oldest and newest modified times used
     * as anchors for the next history or latest query.
     */
    public static class TopicList {
        public final TreeSet<Integer> topicIds = new TreeSet<>();
        public GregorianCalendar oldestTimeTag;
        public GregorianCalendar latestTimeTag;

        public void reset() {
            topicIds.clear();
            oldestTimeTag = null;
            latestTimeTag = null;
        }
    }

    /**
     * Collects the starters of a batch of topics (the newest topic per user) so their user
     * information and identities are fetched once.
     */
    public static class UserTopicList {
        final SparseArray<InterlocutionMsg> userList = new SparseArray<>();
        final TreeSet<Integer> idsSet = new TreeSet<>();

        public void addTopic(InterlocutionMsg msg) {
            if (msg == null) {
                return;
            }
            InterlocutionMsg topic = userList.get(msg.getUserId());
            // Keeps the highest id per user, so any server topic (positive id) replaces a local
            // one (negative id).
            if (topic == null || topic.getId() < msg.getId()) {
                userList.put(msg.getUserId(), msg);
            }
        }

        public void updateUsers(boolean isSync) {
            for (int index = 0; index < userList.size(); index++) {
                InterlocutionMsg topic = userList.valueAt(index);
                // Only server ids are sent to the identity query, because local ids are not known
                // to the server.
                if (topic.getId() > 0) {
                    idsSet.add(topic.getId());
                }
                UserIdentityInfoList.sInstance.addIdentityByTopic(topic);
            }
            // With isSync false, or when no user has a server topic, only the local identities are
            // added and no request is made.
            if (isSync && !idsSet.isEmpty()) {
                UserIdentityInfoList.queryUserIdentityByMsgIds(idsSet);
            }
        }
    }

    // ---- parsing ----

    /**
     * Builds a topic from a server message; "releation" is the key as the server spells it, and a
     * missing community id marks the community as unknown.
     */
    public static InterlocutionMsg JSONObjToInterlocution(JSONObject obj) {
        CoreDataInterlocution core = new CoreDataInterlocution();
        core.id = Network.parseIntValue(obj, "id", 0);
        core.babyId = Network.parseIntValue(obj, "babyid", 0);
        core.user = Network.parseIntValue(obj, "user", 0);
        core.userlogo = Network.parseStringValue(obj, "userlogo", null);
        // The misspelt key is read first; "relation" is used only when "releation" is absent.
        core.relation = Network.parseStringValue(obj, "releation", Network.parseStringValue(obj, "relation", null));
        core.identity = Network.parseIntValue(obj, "identity", 0);
        core.subject = Network.parseStringValue(obj, "subject", null);
        core.mime = Network.parseStringValue(obj, "mime", null);
        core.content = Network.parseStringValue(obj, "content", null);
        core.tag = Network.parseIntValue(obj, "tag", 0);
        // "unread" wins over "unread_count"; a topic with neither reads as having 0 unread
        // replies.
        core.unread = Network.parseIntValue(obj, "unread", Network.parseIntValue(obj, "unread_count", 0));
        core.deleted = Network.parseBooleanValue(obj, "deleted", false);
        core.graduated = Network.parseIntValue(obj, "graduated", 0);
        core.verified = Network.parseIntValue(obj, "verified", 0);
        core.communityid = Network.parseIntValue(obj, "communityid", InterlocutionMsg.COMMUNITY_UNKNOWN);
        core.uuid = Network.parseStringValue(obj, "uuid", null);
        // Without an explicit "read" flag, a topic counts as read exactly when it has no unread
        // replies.
        core.isRead = Network.parseBooleanValue(obj, "read", core.unread == 0);

        GregorianCalendar created = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "created"));
        GregorianCalendar modified = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "modified"));
        // Both times must end up non-null because getTime() is called on them below. A missing
        // modified time falls back to created, and to the current time if both are missing. A
        // missing created time then copies modified.
        if (modified == null) {
            modified = (created != null) ? created : new GregorianCalendar();
        }
        if (created == null) {
            created = modified;
        }
        core.created = created.getTime();
        core.modified = modified.getTime();

        InterlocutionMsg msg = new InterlocutionMsg(core);
        msg.setStateNormal();
        GregorianCalendar verifiedMaxTime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(obj, "verifiedmaxtime"));
        // Without "verifiedmaxtime" the modified time stands in, as it does for topics loaded from
        // the database.
        msg.setVerifiedMaxTime(verifiedMaxTime != null ? verifiedMaxTime : modified);
        return msg;
    }

    /**
     * The topics of a query answer; their starters' user information is fetched once for all.
     */
    private static ArrayList<InterlocutionMsg> parseTopics(JSONObject resObj) {
        ArrayList<InterlocutionMsg> topics = new ArrayList<>();
        UserTopicList users = new UserTopicList();
        JSONArray messages = Network.parseJSONArrayValue(resObj, "message");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                InterlocutionMsg msg = JSONObjToInterlocution(item);
                topics.add(msg);
                users.addTopic(msg);
            }
        }
        // Called even when "message" is missing or empty; the isSync check then sends nothing
        // because the id set is empty.
        users.updateUsers(true);
        return topics;
    }

    // ---- database ----

    private static RuntimeExceptionDao<CoreDataInterlocution, Integer> getTopicDao() throws Exception {
        return BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataInterlocution.class);
    }

    private static void saveToDb(InterlocutionMsg msg) {
        try {
            getTopicDao().createOrUpdate(msg.getCoreData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void removeFromDb(int topicId) {
        try {
            getTopicDao().deleteById(topicId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveTopicListToDb(int babyId, TopicList list) {
        try {
            RuntimeExceptionDao<CoreDataTopicList, Integer> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataTopicList.class);
            CoreDataTopicList core = new CoreDataTopicList();
            core.babyId = babyId;
            core.oldestTimeTag = (list.oldestTimeTag != null) ? list.oldestTimeTag.getTime() : null;
            core.latestTimeTag = (list.latestTimeTag != null) ? list.latestTimeTag.getTime() : null;
            dao.createOrUpdate(core);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveTopicCountToDb(BabyTopicCount count) {
        try {
            RuntimeExceptionDao<CoreDataTopicListCount, Integer> dao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataTopicListCount.class);
            CoreDataTopicListCount core = new CoreDataTopicListCount();
            core.babyId = count.babyId;
            core.count = count.count;
            dao.createOrUpdate(core);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored topics, list anchors and counts once per login.
     */
    public void loadFromDB() {
        if (mLoaded) {
            return;
        }
        // Set before the load is tried, so a failed load is not tried again until onLogout clears
        // the flag.
        mLoaded = true;
        try {
            List<CoreDataInterlocution> cores = getTopicDao().queryForAll();
            for (CoreDataInterlocution core : cores) {
                InterlocutionMsg msg = new InterlocutionMsg(core);
                // Stored negative ids are topics whose start never succeeded; they come back in
                // the send-error state so resendTopic accepts them.
                if (msg.getId() < 0) {
                    // a topic that never reached the server: it can be sent again
                    msg.setStateSendErr(-1);
                    // New local ids must not collide with stored ones. For example, with stored
                    // ids -1 and -3 the next local id becomes -4.
                    mNextLocalId = Math.min(mNextLocalId, msg.getId() - 1);
                } else {
                    msg.setStateNormal();
                }
                msg.setVerifiedMaxTime(msg.getModified());
                putTopic(msg);
            }

            RuntimeExceptionDao<CoreDataTopicList, Integer> listDao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataTopicList.class);
            for (CoreDataTopicList core : listDao.queryForAll()) {
                // Creates the list for every stored babyId, including 0 for all children.
                TopicList list = getTopicList(core.babyId);
                list.oldestTimeTag = toCalendar(core.oldestTimeTag);
                list.latestTimeTag = toCalendar(core.latestTimeTag);
            }

            RuntimeExceptionDao<CoreDataTopicListCount, Integer> countDao = BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataTopicListCount.class);
            for (CoreDataTopicListCount core : countDao.queryForAll()) {
                mBabyTopicCounts.put(core.babyId, new BabyTopicCount(core.babyId, core.count));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static GregorianCalendar toCalendar(Date date) {
        if (date == null) {
            return null;
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    /**
     * Memory only; the stored topics stay for the next login of the same account. Observers stay
     * registered: their screens unregister themselves.
     */
    public void onLogout() {
        mTopics.clear();
        mTopicLists.clear();
        mBabyTopicCounts.clear();
        mBabyUnreadCounts.clear();
        mUnreadTotal = 0;
        // The next getter or query reloads the stored topics, anchors and counts.
        mLoaded = false;
        mNextLocalId = -1;
    }

    /**
     * Forgets every loaded topic list (memory and database), e.g. after the children changed.
     */
    public void clearTopicAllList() {
        // Only topics and anchors are cleared; the per-child counts and their stored rows are
        // kept.
        mTopicLists.clear();
        mTopics.clear();
        try {
            getTopicDao().deleteBuilder().delete();
            BaseDBHelper.getInstance().getRuntimeExceptionDao(CoreDataTopicList.class).deleteBuilder().delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- topic access ----

    private TopicList getTopicList(int babyId) {
        TopicList list = mTopicLists.get(babyId);
        if (list == null) {
            list = new TopicList();
            mTopicLists.put(babyId, list);
        }
        return list;
    }

    private void putTopic(InterlocutionMsg msg) {
        mTopics.put(msg.getId(), msg);
        // Every topic goes into the all-children list (key 0) and its child's list. A topic with
        // babyId 0 lands in the same set twice, which the TreeSet ignores.
        getTopicList(0).topicIds.add(msg.getId());
        getTopicList(msg.getBabyId()).topicIds.add(msg.getId());
    }

    private void removeTopic(int topicId) {
        // The topic is looked up before it is removed, because its babyId is needed to find its
        // child list. Without a cached copy, only list 0 loses the id.
        InterlocutionMsg msg = mTopics.get(topicId);
        mTopics.remove(topicId);
        getTopicList(0).topicIds.remove(topicId);
        if (msg != null) {
            getTopicList(msg.getBabyId()).topicIds.remove(topicId);
        }
    }

    public InterlocutionMsg getTopicById(int id) {
        // Unlike getTopicByIdUnLoadDB, this loads the database on first use.
        loadFromDB();
        return mTopics.get(id);
    }

    public InterlocutionMsg getTopicByIdUnLoadDB(int id) {
        return mTopics.get(id);
    }

    /**
     * All topics not deleted, newest first.
     */
    public Collection<InterlocutionMsg> getAllTopicList() {
        loadFromDB();
        return collectTopics(getTopicList(0));
    }

    public ArrayList<InterlocutionMsg> getBabyTopicList(int babyId) {
        loadFromDB();
        return collectTopics(getTopicList(babyId));
    }

    private ArrayList<InterlocutionMsg> collectTopics(TopicList list) {
        ArrayList<InterlocutionMsg> result = new ArrayList<>();
        // The TreeSet gives ascending ids; the sort below replaces that with newest modified
        // first. Ids with no cached topic are skipped.
        for (Integer id : list.topicIds) {
            InterlocutionMsg msg = mTopics.get(id);
            if (msg != null && !msg.isDeleted()) {
                result.add(msg);
            }
        }
        Collections.sort(result, sCmpModified);
        return result;
    }

    private static final Comparator<InterlocutionMsg> sCmpModified = new Comparator<InterlocutionMsg>() {
        @Override
        public int compare(InterlocutionMsg lhs, InterlocutionMsg rhs) {
            // The arguments are swapped to sort descending, so the newest modified time comes
            // first.
            return rhs.getModified().compareTo(lhs.getModified());
        }
    };

    /**
     * Replaces the cached copy of a topic (keeping a local read mark and local modified time) and
     * stores it.
     */
    public void updateTopic(InterlocutionMsg msg) {
        if (msg == null) {
            return;
        }
        InterlocutionMsg old = mTopics.get(msg.getId());
        if (old != null && old != msg) {
            // A read mark set locally survives a server copy that reports no unread replies. If
            // the server reports unread replies, its read state wins.
            if (old.isRead() && msg.getUnreadCount() == 0) {
                msg.getCoreData().isRead = true;
            }
        }
        // A server copy flagged deleted is dropped from the cache and the database instead of
        // being stored.
        if (msg.isDeleted()) {
            removeTopic(msg.getId());
            removeFromDb(msg.getId());
            return;
        }
        putTopic(msg);
        saveToDb(msg);
    }

    /**
     * A reply changed the topic: its list position follows the newest reply.
     */
    public void updateLocalModifiedTime(int topicId, GregorianCalendar modified) {
        InterlocutionMsg msg = mTopics.get(topicId);
        if (msg != null && modified != null) {
            msg.setLocalModified(modified);
        }
    }

    /**
     * The server reported the topic as deleted (code 1060).
     */
    public void topicDeleted(int topicId) {
        // A topic that is not cached is ignored, including its database row, and no observer is
        // told.
        InterlocutionMsg msg = mTopics.get(topicId);
        if (msg == null) {
            return;
        }
        msg.setDeleted(true);
        removeTopic(topicId);
        removeFromDb(topicId);
        notifyDeleteTopicRes(msg, 0);
    }

    // ---- counts ----

    public int getUnreadTopicCount() {
        return mUnreadTotal;
    }

    public int getBabyUnreadTopicCount(int babyId) {
        BabyTopicCount count = mBabyUnreadCounts.get(babyId);
        return (count != null) ? count.count : 0;
    }

    public int getBabyTopicCount(int babyId) {
        BabyTopicCount count = mBabyTopicCounts.get(babyId);
        return (count != null) ? count.count : 0;
    }

    /**
     * Fills counts, and babyCounts in place of what it held, with the per-child counts of a count
     * answer; returns the total: the answer's "count", else the children's sum.
     */
    private static int parseBabyCounts(JSONObject resObj, ArrayList<BabyTopicCount> counts, SparseArray<BabyTopicCount> babyCounts) {
        // Children missing from the answer now read as 0 through the getters.
        babyCounts.clear();
        int sum = 0;
        JSONArray array = Network.parseJSONArrayValue(resObj, "babies");
        if (array == null) {
            array = Network.parseJSONArrayValue(resObj, "counts");
        }
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                int babyId = Network.parseIntValue(item, "babyid", Network.parseIntValue(item, "baby", 0));
                BabyTopicCount count = new BabyTopicCount(babyId, Network.parseIntValue(item, "count", 0));
                counts.add(count);
                babyCounts.put(babyId, count);
                sum += count.count;
            }
        }
        // The server's "count" wins over the sum. For example, children with 2 and 3 and no
        // "count" give 5.
        return Network.parseIntValue(resObj, "count", sum);
    }

    private static JSONObject createCountRequest(int type, int subType) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("subtype", subType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Unread topics in total and per child.
     */
    public long queryUnreadMsgCount(final int type, final int subType) {
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.COUNTUNREADINTERLOCUTION.getCommand(),
                SERVICE, createCountRequest(type, subType), new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        ArrayList<BabyTopicCount> counts = new ArrayList<>();
                        int total = 0;
                        if (errorCode == 0) {
                            // The cached counts change only on success. On an error the observers
                            // get total 0 and an empty list, while the getters keep the old
                            // values.
                            total = parseBabyCounts(resObj, counts, mBabyUnreadCounts);
                            mUnreadTotal = total;
                        }
                        // Observers are called on a copy, so they may unregister themselves during
                        // the callback.
                        for (QueryUnreadMsgCountObserver o : new ArrayList<>(mUnreadObservers)) {
                            o.onQueryUnreadMsgCountRes(type, subType, total, counts, errorCode);
                        }
                    }
                });
    }

    /**
     * Number of topics per child.
     */
    public long queryTopicCount(final int type, final int subType) {
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.COUNTTOTALINTERLOCUTION.getCommand(),
                SERVICE, createCountRequest(type, subType), new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        ArrayList<BabyTopicCount> counts = new ArrayList<>();
                        int total = 0;
                        if (errorCode == 0) {
                            total = parseBabyCounts(resObj, counts, mBabyTopicCounts);
                            // Only the children present in the answer are written; other stored
                            // rows are left as they are.
                            for (BabyTopicCount count : counts) {
                                saveTopicCountToDb(count);
                            }
                        }
                        for (QueryTopicCountObserver o : new ArrayList<>(mTopicCountObservers)) {
                            o.onQueryTopicCountRes(type, subType, counts, total, errorCode);
                        }
                    }
                });
    }

    // ---- queries ----

    /**
     * count >= 0 asks for topics newer than the list's latest anchor, count < 0 for history older
     * than its oldest anchor; babyId 0 means all children.
     */
    public long queryTopics(final int babyId, final int communityId, final int count, final boolean unreadOnly) {
        loadFromDB();
        final TopicList list = getTopicList(babyId);
        // The sign of count picks the anchor. The count itself is sent unchanged, so a history
        // request sends a negative count.
        final boolean isHistory = count < 0;
        JSONObject params = new JSONObject();
        try {
            if (babyId != 0) {
                params.put("babyid", babyId);
            }
            params.put("count", count);
            if (isHistory) {
                // Without an anchor, no timetag is sent, as on the first load of a list.
                if (list.oldestTimeTag != null) {
                    params.put("timetag", BabyEvent.createJSONObject(list.oldestTimeTag));
                }
            } else if (list.latestTimeTag != null) {
                params.put("timetag", BabyEvent.createJSONObject(list.latestTimeTag));
            }
            if (unreadOnly) {
                params.put("unread", 1);
            }
            params.put("order", "-modified");
        } catch (JSONException e) {
            // Unlike the other request builders, which log and send what they have, a failure here
            // is thrown unchecked.
            throw new RuntimeException(e);
        }

        Network.OnOpResult handler = new Network.OnOpResult() {
            @Override
            public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                ArrayList<InterlocutionMsg> topics = new ArrayList<>();
                if (errorCode == 0) {
                    topics = parseTopics(resObj);
                    for (InterlocutionMsg topic : topics) {
                        GregorianCalendar modified = topic.getModified();
                        // The anchors widen to cover every returned topic, including ones flagged
                        // deleted that updateTopic drops.
                        if (list.oldestTimeTag == null || modified.before(list.oldestTimeTag)) {
                            list.oldestTimeTag = modified;
                        }
                        if (list.latestTimeTag == null || modified.after(list.latestTimeTag)) {
                            list.latestTimeTag = modified;
                        }
                        updateTopic(topic);
                    }
                    JSONArray deleted = Network.parseJSONArrayValue(resObj, "deleted");
                    if (deleted != null) {
                        for (int i = 0; i < deleted.length(); i++) {
                            // optInt gives 0 for entries that are not numbers; removing id 0
                            // touches only list 0.
                            int id = deleted.optInt(i);
                            removeTopic(id);
                            removeFromDb(id);
                        }
                    }
                    GregorianCalendar timeTag = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(resObj, "timetag"));
                    // A server timetag replaces the latest anchor only on a newer query, so paging
                    // through history never moves it.
                    if (timeTag != null && !isHistory) {
                        list.latestTimeTag = timeTag;
                    }
                    // The anchors are stored even when the answer held no topics.
                    saveTopicListToDb(babyId, list);
                }
                // On an error the observers get an empty list and the anchors stay unchanged.
                notifyQueryTopicListRes(requestId, topics, errorCode);
            }
        };
        // A nonzero communityId sends the same command as a community task.
        if (communityId != 0) {
            return Network.getInstance().postCommunityTask(ItofooProtocol.RequestCommand.SYNCINTERLOCUTION.getCommand(),
                    SERVICE, params, communityId, handler);
        }
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.SYNCINTERLOCUTION.getCommand(),
                SERVICE, params, handler);
    }

    private void notifyQueryTopicListRes(long requestId, ArrayList<InterlocutionMsg> topics, int errorCode) {
        for (QueryTopicListObserver o : new ArrayList<>(mTopicListObservers)) {
            o.onQueryTopicListRes(requestId, topics, errorCode);
        }
    }

    /**
     * Fetches the given topics (e.g. pinned ones that are not cached yet).
     */
    public long queryTopicIds(ArrayList<Integer> ids) {
        JSONObject params = new JSONObject();
        JSONArray array = new JSONArray();
        for (Integer id : ids) {
            array.put(id);
        }
        try {
            params.put("ids", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYINTERLOCUTIONV2.getCommand(),
                SERVICE, params, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        ArrayList<InterlocutionMsg> topics = new ArrayList<>();
                        if (errorCode == 0) {
                            topics = parseTopics(resObj);
                            for (InterlocutionMsg topic : topics) {
                                updateTopic(topic);
                            }
                        }
                        for (QueryTopicIdsObserver o : new ArrayList<>(mTopicIdsObservers)) {
                            o.onQueryTopicIdsRes(topics, errorCode);
                        }
                    }
                });
    }

    // ---- read ----

    /**
     * Marks the topic read locally and on the server, then refreshes the unread counts.
     */
    public void setTopicRead(InterlocutionMsg msg) {
        if (msg == null) {
            return;
        }
        // Either the read flag or a positive unread count makes the topic count as unread.
        boolean wasUnread = !msg.isRead() || msg.getUnreadCount() > 0;
        msg.setRead(true);
        msg.getCoreData().unread = 0;
        // Local topics are only marked in memory: they are not stored and nothing is sent.
        if (msg.getId() <= 0) {
            return;
        }
        saveToDb(msg);
        // An already read topic changes no count and sends no request.
        if (!wasUnread) {
            return;
        }
        BabyTopicCount count = mBabyUnreadCounts.get(msg.getBabyId());
        // The optimistic decrement needs a positive cached count for the child; the total is
        // clamped at 0.
        if (count != null && count.count > 0) {
            count.count--;
            mUnreadTotal = Math.max(0, mUnreadTotal - 1);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("id", msg.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.READINTERLOCUTION.getCommand(),
                SERVICE, params, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        if (errorCode == 0) {
                            // After a successful read, the server counts replace the optimistic
                            // decrement.
                            queryUnreadMsgCount(0, 0);
                        }
                    }
                });
    }

    // ---- start ----

    /**
     * Adds a local topic (negative id, sending state) at once and posts it; returns the local id.
     * The observers and ReplyInterlocutionList learn the server id from onStartTopicRes.
     */
    public int startTopics(int babyId, String subject, String mime, String content) {
        loadFromDB();
        CoreDataInterlocution core = new CoreDataInterlocution();
        // Post-decrement: the first local topic gets -1, the next -2, and so on.
        core.id = mNextLocalId--;
        core.babyId = babyId;
        core.user = Network.getInstance().getUserId();
        core.subject = subject;
        core.mime = mime;
        core.content = content;
        core.identity = ReplyInterlocution.IDENTITY_GUARDIAN;
        BabyInformation baby = BabyList.getInstance().getBabyById(babyId);
        core.communityid = (baby != null) ? baby._communityId : InterlocutionMsg.COMMUNITY_UNKNOWN;
        core.uuid = UUID.randomUUID().toString();
        // The user's own new topic starts as read.
        core.isRead = true;
        Date now = new Date();
        core.created = now;
        core.modified = now;

        InterlocutionMsg msg = new InterlocutionMsg(core);
        msg.setVerifiedMaxTime(msg.getModified());
        putTopic(msg);
        saveToDb(msg);
        postStartTopic(msg);
        return core.id;
    }

    /**
     * Sends a topic whose start failed once more.
     */
    public void resendTopic(InterlocutionMsg msg) {
        // Only local topics that are not already in flight are sent again; this keeps the same
        // topic from being posted twice.
        if (msg == null || msg.getId() >= 0 || msg.state == InterlocutionMsg.STATE_SENDING) {
            return;
        }
        postStartTopic(msg);
    }

    private void postStartTopic(final InterlocutionMsg msg) {
        final int localId = msg.getId();
        // The state is set before posting so resendTopic rejects calls while this request is
        // pending.
        msg.setStateSending();
        JSONObject params = new JSONObject();
        try {
            params.put("babyid", msg.getBabyId());
            params.put("subject", msg.getSubject() != null ? msg.getSubject() : "");
            params.put("mime", msg.getMime());
            params.put("content", msg.getContent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> extraHeader = null;
        // The uuid is stored with the topic, so every resend carries the same value in this
        // header.
        if (!TextUtils.isEmpty(msg.getUUID())) {
            extraHeader = new HashMap<>();
            extraHeader.put("eventuuid", msg.getUUID());
        }
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.STARTINTERLOCUTION.getCommand(),
                SERVICE, params, extraHeader, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        InterlocutionMsg result = msg;
                        if (errorCode == 0) {
                            InterlocutionMsg serverMsg = null;
                            // The answer may hold "message" as an object or as an array; from an
                            // array only the first element is used.
                            JSONObject message = Network.parseJSONObjectValue(resObj, "message");
                            if (message == null) {
                                JSONArray messages = Network.parseJSONArrayValue(resObj, "message");
                                message = (messages != null && messages.length() > 0) ? messages.optJSONObject(0) : null;
                            }
                            if (message != null) {
                                serverMsg = JSONObjToInterlocution(message);
                            }
                            // The local id is removed in both branches before the topic is stored
                            // under its new id.
                            removeTopic(localId);
                            removeFromDb(localId);
                            if (serverMsg != null && serverMsg.getId() > 0) {
                                result = serverMsg;
                            } else {
                                // Without a usable server copy, the local object is kept and
                                // renumbered with the answer's "id" (0 when missing).
                                msg.setId(Network.parseIntValue(resObj, "id", 0));
                                GregorianCalendar modified = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(resObj, "modified"));
                                if (modified != null) {
                                    msg.setModified(modified);
                                }
                            }
                            // This applies to whichever object ends up cached, server copy or
                            // renumbered local one.
                            result.setStateNormal();
                            result.getCoreData().isRead = true;
                            putTopic(result);
                            saveToDb(result);
                        } else {
                            // On failure the topic keeps its local id in the cache and the
                            // database, so resendTopic can send it again.
                            msg.setStateSendErr(errorCode);
                        }
                        // ReplyInterlocutionList is told before the observers. Both get the local
                        // id and the result, which on failure is the unsent local topic.
                        ReplyInterlocutionList.getInstance().onStartTopic(localId, result, errorCode);
                        for (StartTopicObserver o : new ArrayList<>(mStartObservers)) {
                            o.onStartTopicRes(localId, result, errorCode);
                        }
                    }
                });
    }

    // ---- delete ----

    /**
     * A local (never sent) topic is removed at once and 0 is returned; otherwise the delete is
     * posted and its request id (> 0) returned, the result arriving in onDeleteTopicRes.
     */
    public long deleteTopicById(final int topicId) {
        // Taken before any removal, so the topic can still be handed to observers afterwards.
        final InterlocutionMsg msg = mTopics.get(topicId);
        // A negative id never reached the server, so it is deleted locally without a request. Its
        // database row and replies go even when the topic is not cached.
        if (topicId < 0) {
            removeTopic(topicId);
            removeFromDb(topicId);
            ReplyInterlocutionList.deleteAllReplyByTopic(topicId);
            if (msg != null) {
                msg.setDeleted(true);
                notifyDeleteTopicRes(msg, 0);
            }
            return 0;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("id", topicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.DELETEINTERLOCUTION.getCommand(),
                SERVICE, params, new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestId, String cmd, JSONObject resObj, int errorCode) {
                        // Falls back to the cache at answer time, then to a placeholder that holds
                        // only the id, so observers never get null.
                        InterlocutionMsg topic = (msg != null) ? msg : mTopics.get(topicId);
                        if (topic == null) {
                            CoreDataInterlocution core = new CoreDataInterlocution();
                            core.id = topicId;
                            topic = new InterlocutionMsg(core);
                        }
                        if (errorCode == 0) {
                            topic.setDeleted(true);
                            removeTopic(topicId);
                            removeFromDb(topicId);
                            ReplyInterlocutionList.deleteAllReplyByTopic(topicId);
                        }
                        // Observers are told on failure too; the topic then stays cached and is
                        // not flagged deleted.
                        notifyDeleteTopicRes(topic, errorCode);
                    }
                });
    }

    private void notifyDeleteTopicRes(InterlocutionMsg topic, int errorCode) {
        for (DeleteTopicObserver o : new ArrayList<>(mDeleteObservers)) {
            o.onDeleteTopicRes(topic, errorCode);
        }
    }
}
