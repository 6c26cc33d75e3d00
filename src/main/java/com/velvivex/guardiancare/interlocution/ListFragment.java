package com.velvivex.guardiancare.interlocution;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.BabyProfileFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.interlocution.TopicListItem;
import com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Topic list for one TopicCountType, with the baby type adding group-chat rows above the topics.
 */
public class ListFragment extends TopicListFragment implements GroupList.IGroupListDelegate, GroupList.IGroupPushDelegate, GroupList.IGroupReadChangedDelegate {

    public static final String TOPIC_COUNT_TYPE = "topic_count_type";
    public static final String BABY_ID = "baby_id";

    public static ListFragment newInstance(TopicCountType type, int babyId) {
        Bundle bd = new Bundle();
        bd.putString(TOPIC_COUNT_TYPE, type.name());
        bd.putInt(BABY_ID, babyId);

        ListFragment frag = new ListFragment();
        frag.setArguments(bd);
        return frag;
    }

    private View emptyView;
    private BabyInformation mBabyInfo;

    private ArrayList<TopicListItem.IMGroupChatItem> mIMGroupItems = new ArrayList<>();

    public ListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        if (null != bd) {
            // mType is set by the superclass onCreate, presumably from the TOPIC_COUNT_TYPE
            // argument.
            if (mType == TopicCountType.TOPIC_COUNT_TYPE_BABY) {
                int babyId = bd.getInt(BABY_ID);
                // With no positive baby id no adapter is made, yet registerDataSetObserver below
                // still runs on mAdapter.
                if (babyId > 0) {
                    mBabyInfo = BabyData.getInstance().getBabyById(babyId);
                    mAdapter = new GuardianAdapter(mBabyInfo);
                }
            } else {
                mAdapter = new GuardianAdapter(mType);
            }
            mAdapter.registerDataSetObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        if (getArguments() != null) {
            // Mirrors onCreate: the observer is only registered when arguments exist.
            mAdapter.unregisterDataSetObserver(this);
            mAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       super.setBackButton();
       // The unread type gets no title or empty view here.
       switch (mType) {
            case TOPIC_COUNT_TYPE_ALL:
                setCustomTitle(R.string.interlocution_all);
                emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
                emptyView.setLayoutParams(params);
                ((TextView) emptyView.findViewById(R.id.emptyText)).setText(R.string.interlocution_text_topic_list_empty);
                emptyView.setVisibility(View.GONE);
                ((ViewGroup) mListView.getParent()).addView(emptyView);
                break;
            case TOPIC_COUNT_TYPE_BABY:
                // The title is set only when the baby id was found in onCreate.
                if (mBabyInfo != null) {
                    setCustomTitle(mBabyInfo.getTitle(requireActivity()), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pushZFragment(BabyProfileFragment.newInstance(mBabyInfo._babyid));
                        }
                    });
                }
                emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
                ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(-1, -1);
                emptyView.setLayoutParams(params2);
                ((TextView) emptyView.findViewById(R.id.emptyText)).setText(R.string.interlocution_text_topic_list_empty);
                emptyView.setVisibility(View.GONE);
                ((ViewGroup) mListView.getParent()).addView(emptyView);

                this.setIMGroupList();
                this.reUpdateAllItems();
                break;
        }

        // Removed again in onDestroyView, so group callbacks only arrive while the view exists.
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        GroupList.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    @Override
    protected void refreshData(int dataVersion) {
        // Group list and community permissions are refreshed only for non-negative versions; the
        // unread count always is.
        if (dataVersion >= 0) {
            GroupList.sInstance.refreshGroupList();
            CommunityPermission.getInstance().queryBabysCommunityPermit(BabyData.getInstance().getAllBabies());
        }
        Interlocution.getInstance().queryUnreadMsgCount(0, 0);
        super.refreshData(dataVersion);
    }

    private void setEmptyView() {
        // The empty view is attached only after the first query result, so it does not show before
        // data arrives.
        if (mListView != null && mListView.getEmptyView() == null) {
            mListView.setEmptyView(emptyView);
        }     
    }

    @Override
    protected void reUpdateAllItems() {
        // Row order is group-chat items, then topmost topics, then the rest, each keeping its
        // order from mTopicItems.
        mAllItems.clear();
        mAllItems.addAll(mIMGroupItems);
        ArrayList<BabyTopicItem> first = new ArrayList<BabyTopicItem>();
        ArrayList<BabyTopicItem> last = new ArrayList<>();
        for (BabyTopicItem item : mTopicItems) {
            if (UserProfile.sInstance.isTopicTopmost(item.getId())) {
                first.add(item);
            } else {
                last.add(item);
            }
        }
        mAllItems.addAll(first);
        mAllItems.addAll(last);
    }

    //将IMGroup中与绑定的宝贝有关的添加入topmost中
    protected void setIMGroupList() {
        mIMGroupItems.clear();
        ArrayList<JSONObject> list = GroupList.sInstance.getIMGroupListByTag("community.personal.group.chat");
        ArrayList<JSONObject> list2 = GroupList.sInstance.getIMGroupListByTag("personal.group.chat");
        HashMap<Integer, JSONObject> babyTalk = new HashMap<>();
        // Only open community chats (isopen == 1) are kept, keyed by basicinfo id; a later entry
        // with the same id replaces an earlier one.
        if (!list.isEmpty()) {
            for (JSONObject json : list) {
                if (json != null) {
                    JSONObject extra = json.optJSONObject("extra");
                    JSONObject basicInfo = extra != null ? extra.optJSONObject("basicinfo") : null;
                    if (basicInfo != null) {
                        int id = basicInfo.optInt("id");
                        int isOpen = basicInfo.optInt("isopen");
                        if (isOpen == 1){
                            babyTalk.put(id, json);
                        }
                    }
                }
            }
        }
        // Personal chats are kept regardless of isopen.
        HashMap<Integer, JSONObject> babyTalkPersonal = new HashMap<>();
        if (!list2.isEmpty()) {
            for (JSONObject json2 : list2) {
                if (json2 != null) {
                    JSONObject extra = json2.optJSONObject("extra");
                    JSONObject basicInfo = extra != null ? extra.optJSONObject("basicinfo") : null;
                    if (basicInfo != null) {
                        int id = basicInfo.optInt("id");
                        babyTalkPersonal.put(id, json2);
                    }
                }
            }
        }
        // Only the baby-specific list has a baby to show group chats for
        BabyInformation tmp = mBabyInfo != null ? BabyData.getInstance().getBabyById(mBabyInfo._babyid) : null;
        // The baby is re-read from BabyData so the forbidden flag and community id are current.
        if (tmp != null) {
            if (!tmp.isForbiddenCommunityPersonalChat()) {
                JSONObject json = babyTalk.get(tmp._babyid);
                // With no open community chat, a type 3 row with null json is still shown when the
                // baby has a community, letting a tap create the group.
                if (json == null) {
                    if (tmp._communityId != 0) {
                        mIMGroupItems.add(new BabyTalkItem(tmp, json, 3));
                    }
                } else {
                    mIMGroupItems.add(new BabyTalkItem(tmp, json, 3));
                }
            }
            JSONObject json2 = babyTalkPersonal.get(tmp._babyid);
            // The type 4 guardian row is always added, with null json when no personal chat
            // exists.
            mIMGroupItems.add(new BabyTalkItem(tmp, json2, 4));
        }
    }

    @Override
    public void onQueryTopicListRes(ArrayList<InterlocutionMsg> list, int errorCode) {
        super.onQueryTopicListRes(list, errorCode);
        setEmptyView();
        reUpdateAllItems();
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteTopicRes(InterlocutionMsg topic, int errorCode) {
        // Only results for the topic this fragment is deleting are handled; deletingTopicId is
        // reset to 0 after.
        if (deletingTopicId == topic.getId()) {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "deleteTopic");
            if (errorCode == 0) {
                Toast.makeText(getActivity(), R.string.interlocution_delete_topic_successful, Toast.LENGTH_LONG).show();
                if (deleteTopicItem(topic.getId())) {
                    mZListView.notifyDataSetChanged();
                }
            } else {
                // Code 1076 has its own message; other errors get the generic one.
                if (errorCode == 1076) {
                    Toast.makeText(getActivity(), R.string.event_modify_1076, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.interlocution_delete_topic_error, Toast.LENGTH_LONG).show();
                }
            }
            deletingTopicId = 0;
        }
    }

    @Override
    public void onGroupListChanged() {
        mIMGroupItems.clear();
        this.setIMGroupList();
        this.reUpdateAllItems();
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupListSync(int total) {

    }

    @Override
    public void onGroupPushMsg(String groupId, IMPush push) {
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupReadChanged(String groupId) {
        if (mZListView != null) {
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * Group-chat row for one baby; type 3 is the toddler chat and type 4 the guardian chat,
     * choosing the title string and the group to create.
     */
    private class BabyTalkItem extends TopicListItem.IMGroupChatItem {
        BabyInformation mBaby;
        int mTalkType = 3;

        public BabyTalkItem(BabyInformation baby, JSONObject json, int type) {
            super(json);
            if (baby != null) {
                mBaby = baby;
                mTitle = baby._name;
                mUrlPhoto = baby._photo;
            }
            this.mTalkType = type;
        }

        @Override
        public int getItemViewType() {
            // Fixed view type 22 keeps these rows from reusing topic-row views.
            return 22;
        }

        @Override
        public void refillView(View rootView) {
            ZListView.ZListWebImageDetailItem.ViewHolder holder = (ZListView.ZListWebImageDetailItem.ViewHolder) rootView.getTag();
            if (mTitle != null) {
                if (mTalkType == 3) {
                    holder.title.setText(String.format(getString(R.string.interlocution_chat_talk_toddler), mTitle));
                } else {
                    holder.title.setText(String.format(getString(R.string.interlocution_chat_talk_guardian), mTitle));
                }
            } else {
                holder.title.setText("");
            }
            if (mDetail != null) {
                holder.detail.setText(mDetail);
            } else {
                holder.detail.setText("");
            }
            holder.iv_topmost.setVisibility(View.VISIBLE);

            holder.arrow.setVisibility(this.isArrowShown() ? View.VISIBLE : View.GONE);
            // mBaby is only set when a non-null baby was given; setIMGroupList always passes one.
            BabyUtility.displayBabyImageView(mBaby, holder.photo);
            this.updateUnread(holder);  
            this.updateDraft(holder);
        }

        @Override
        public void onClick() {
            // An existing group id opens the chat; otherwise a group is created first.
            if (!TextUtils.isEmpty(this.mGroupId)) {
                jump2GroupChat(this.mGroupId);
                return;
            }
            createAndOpenGroup(mBaby._babyid, mBaby._communityId, mTalkType);
        }
    }

    private void jump2GroupChat(String groupId) {
        GroupChatFragment groupChatFragment = new GroupChatFragment();
        groupChatFragment.setArguments(GroupChatFragment.createArgument(groupId));
        pushZFragment(groupChatFragment);
    }

    private void createAndOpenGroup(final int babyId, final int communityId, final int type) {
        // Progress shows only if creation takes over 1000 ms.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "dialog_create_group", true, 1000);
        GroupList.sInstance.createGroup(babyId, communityId, type, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, final String json, final int error) {
                // The callback is deferred until resume so fragment transactions are not run while
                // paused.
                ListFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "dialog_create_group");
                        if (error == 0) {
                            JSONObject obj = Network.parseJSONObject(json);
                            JSONObject group = obj != null ? obj.optJSONObject("group") : null;
                            if (group != null) {
                                String tmpGroupId = group.optString("groupid");
                                ListFragment.this.jump2GroupChat(tmpGroupId);
                            } else if ((obj != null ? obj.optInt("code") : 0) == 1075) {
                                // Assumes the host is MainActivity and still attached when this
                                // runs.
                                MainActivity activity = ((MainActivity) getActivity());
                                OnlineFragment fragment = activity.getOnlineFragment();
                                if (fragment != null) {
                                    fragment.onNotification("ToddlerAuthenticationError", null);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onClickTopic(InterlocutionMsg topic) {
        if (mType == TopicCountType.TOPIC_COUNT_TYPE_UNREAD){
            InterlocutionTab parent = (InterlocutionTab) getParentFragment();
        }
        super.onClickTopic(topic);
    }

}
