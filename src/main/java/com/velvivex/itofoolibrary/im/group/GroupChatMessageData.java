/*
 * Group chat message data on top of ChatData. It adds a load-once guard, group extra data with
 * teacher and guardian lists, and a delegate for group events. registerObserver subscribes it to
 * group and keeper-list events. Group events are matched against this chat's group id ignoring
 * case before they reach _groupDelegate, and a member removal also prunes the extra lists and
 * triggers a message-list refresh.
 */
package com.velvivex.itofoolibrary.im.group;

import com.velvivex.itofoolibrary.data.KeeperList;
import com.velvivex.itofoolibrary.im.ChatData;
import com.velvivex.itofoolibrary.im.GroupList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatMessageData extends ChatData implements KeeperList.ToddlerCareListDelegate, GroupList.IGroupCloseDelegate,
        GroupList.IGroupMemberDelegate,GroupList.IGroupListDelegate {

    public interface IGroupChatMessageDelegate extends ChatData.IChatDataDelegate {

        void onToddlercareListChanged(int count);
    }

    public interface IGroupDelegate {

        void onGroupClose();

        void onGroupListChange();

        void onGroupKickSelf();
    }
 
    /**
     * Set by checkLoadData and cleared by clear(). It makes loading happen only once per clear.
     */
    protected boolean mIsLoaded;
    protected IGroupDelegate _groupDelegate;
    public GroupChatDataExtra _dataExtra = new GroupChatDataExtra();

    public void setGroupDelegate(IGroupDelegate groupDelegate) {
        _groupDelegate = groupDelegate;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Returns true only on the first call since the last clear. It loads the messages, then the
     * unread info.
     */
    public boolean checkLoadData() {
        if (mIsLoaded) {
            return false;
        }
        mIsLoaded = true;
        loadData();
        loadUnReadInfo();
        return true;
    }

    @Override
    public void clear() {
        // Reset first so that the next checkLoadData loads again after the base data is cleared.
        mIsLoaded = false;
        super.clear();
    }

    /**
     * Pairs with unRegisterObserver. Both the group and keeper-list subscriptions are added and
     * removed together.
     */
    public void registerObserver() {
        registerGroupDelegate();
        KeeperList keeperList = KeeperList.getInstance();
        keeperList.addDelegate(this);
    }

    public void unRegisterObserver() {
        unregisterGroupDelegate();
        KeeperList keeperList = KeeperList.getInstance();
        keeperList.delDelegate(this);
    }

    /**
     * A keeper-list error code is passed on as the count argument of onToddlercareListChanged.
     */
    @Override
    public void onEndWithError(int error) {
        notifyToddlercareListChanged(error);
    }

    protected void notifyToddlercareListChanged(int error) {
        // Only a delegate that implements IGroupChatMessageDelegate hears about keeper-list
        // changes. The instanceof check is false for null as well.
        boolean accept = _delegate != null && _delegate instanceof IGroupChatMessageDelegate;
        if (accept) {
            ((IGroupChatMessageDelegate) _delegate).onToddlercareListChanged(error);
        }
    }

    @Override
    public void onGroupClose(String groupId) {
        if (_groupId.equalsIgnoreCase(groupId)) {
            if (_groupDelegate != null) {
                _groupDelegate.onGroupClose();
            }
        }
    }

    @Override
    public void onGroupAddMember(String groupId, JSONArray uids) {
        if (_groupId.equalsIgnoreCase(groupId)) {
        }
    }

    @Override
    public void onGroupRemoveMember(String groupId, JSONArray uids) {
        if (!_groupId.equalsIgnoreCase(groupId)) {
            return;
        }
        for (int i = 0; i < uids.length(); i++) {
            int uid = uids.optInt(i);
            // Integer.valueOf makes remove(Object) drop the uid value. A plain int would call
            // remove(int) and drop by index instead.
            _dataExtra.mArrTeachers.remove(Integer.valueOf(uid));
            _dataExtra.mArrGuardians.remove(Integer.valueOf(uid));
        }
        notifyMessageListChanged(true);
    }

    @Override
    public void onGroupKickSelf(String groupId) {
        if (_groupId.equalsIgnoreCase(groupId)) {
            if (_groupDelegate != null) {
                _groupDelegate.onGroupKickSelf();
            }
        }
    }

    @Override
    public void onGroupJoinSelf(String groupId, JSONArray uids) {
        if (_groupId.equalsIgnoreCase(groupId)) {
        }
    }

    @Override
    public void onGroupListSync(int count) {
    }

    /**
     * Unlike the other group events, this one is not filtered by group id.
     */
    @Override
    public void onGroupListChanged() {
        if (_groupDelegate != null) {
            _groupDelegate.onGroupListChange();
        }
    }



    /**
     * Hands the shared extra object to ChatData, so both sides read the same teacher and guardian
     * lists.
     */
    @Override
    protected GroupChatDataExtra getDataExtra() {
        return _dataExtra;
    }

    @Override
    protected JSONObject getSelfExtra() {
        return _dataExtra.getSelfExtra();
    }
 }
