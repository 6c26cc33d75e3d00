/*
 * Builds one pull-to-refresh list that mixes IM group chat rows (vehicle, community, department
 * and per-child talk rows) with interlocution topic rows. When four or more children are present,
 * the list instead shows the group rows plus one topic-count row per child. Data arrives through
 * singleton observers that are registered in onViewCreated and removed in onDestroyView. Each
 * callback updates the backing collections and indexes, then rebuilds mItems, the list ZListView
 * renders, and notifies it. Pull gestures call refreshData, whose query responses end in
 * onQueryRefresh, which labels and closes the indicator. Long-pressing a topic offers pinning and
 * deletion, with deletion gated by strategy, community and age rules.
 */
package com.velvivex.guardiancare.interlocution;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.guardiancare.MapFavorConfig;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.interlocution.Adapter;
import com.velvivex.itofoolibrary.interlocution.CreateTopic;
import com.velvivex.itofoolibrary.interlocution.HistoryListFragment;
import com.velvivex.itofoolibrary.interlocution.TopicCountType;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.interlocution.TopicListItem;
import com.velvivex.itofoolibrary.interlocution.group.GroupChatFragment;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterlocutionTab extends TabItemFragment
        implements ZChooseChildMenu.IChooseChildCallback,
        Interlocution.QueryUnreadMsgCountObserver,
        Interlocution.QueryTopicCountObserver,
        Interlocution.DeleteTopicObserver,
        Interlocution.StartTopicObserver,
        Interlocution.QueryTopicIdsObserver,
        GroupList.IGroupListDelegate,
        GroupList.IGroupPushDelegate,
        GroupList.IGroupReadChangedDelegate,
        NetWorkStateListener,
        BabyData.ToddlerCareContextDelegate,
        BabyPushMessage.ToddlerCarePushDelegate,
        Adapter.DataObserver,
        UserInfoList.IUserInfoListDelegate,
        UserIdentityInfoList.IIdentityInfoDelegate {
    /**
     * Passed to ZListView as its number of view types. The row type constants below run from 20 to
     * 26, so each one fits under this count of 27.
     */
    static final int ItemViewCount = 27;
    static final int ItemViewType_TipItem = 20;
    static final int ItemViewType_VehicleItem = 21;
    static final int ItemViewType_CommunityItem = 22;
    static final int ItemViewType_DepartmentItem = 23;
    static final int ItemViewType_BabyTalkItem = 24;
    static final int ItemViewType_BabyTopicItem = 25;
    static final int ItemViewType_BabyTopicCountItem = 26;

    /**
     * Flat row list handed by reference to mZListView in onViewCreated. It is always cleared and
     * refilled in place, never reassigned, so the reference ZListView holds keeps pointing at the
     * current rows.
     */
    final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    /**
     * Snapshot of BabyData's children. rebuildItems reads its size to choose between topic-list
     * mode and per-child mode, so it must be refreshed before rebuildItems runs.
     */
    final ArrayList<BabyInformation> mBabiesList = new ArrayList<>();

    /**
     * Group chat rows in display order: vehicle favourites, community, sorted department groups,
     * toddler talk rows, then guardian talk rows. Rebuilt wholesale by setIMGroupList.
     */
    final ArrayList<TopicListItem.IMGroupChatItem> mIMGroupItems = new ArrayList<>();
    /**
     * Maps a child id to that child's talk rows (toddler and guardian). It is filled only through
     * addBabyTalkItem, so it stays in step with mIMGroupItems. It is read for per-child counts and
     * unread state.
     */
    final SparseArray<ArrayList<BabyTalkItem>> mMapBabyTalkGroups = new SparseArray<>();

    /**
     * Topic rows kept sorted by sort(): pinned topics first, then newest modified first.
     */
    final ArrayList<BabyTopicItem> mTopicItems = new ArrayList<>();
    /**
     * Index from topic id to its row. addTopicItem and removeTopicItem keep it in step with
     * mTopicItems. onStartTopicRes re-keys an entry when a locally created topic receives its
     * server id.
     */
    final SparseArray<BabyTopicItem> mMapTopicItems = new SparseArray<>();
    /**
     * Index from author user id to that user's topic rows. The user-info and identity callbacks
     * use it to skip redraws for users who wrote no listed topic.
     */
    final SparseArray<ArrayList<BabyTopicItem>> mMapUserIdTopics = new SparseArray<>();

    final ArrayList<BabyTopicCountItem> mBabyTopicCountItems = new ArrayList<>();
    /**
     * Index from child id to that child's count row, rebuilt together with mBabyTopicCountItems.
     */
    final SparseArray<BabyTopicCountItem> mMapBabyTopicCountItems = new SparseArray<>();

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ZListView mZListView;
    private View headerView;
    private NetWorkStateReceiver mNetWorkStateReceiver;
    private TextView tv_network_error;
    /**
     * Loads the topic list for all topic types. This fragment registers as its data observer, so
     * page results come back through onQueryTopicListRes.
     */
    GuardianAdapter mAdapter = new GuardianAdapter(TopicCountType.TOPIC_COUNT_TYPE_ALL);
    AddMenuHandleListener mAddHandleListener;
    /**
     * Closed personal groups collected by setIMGroupList, which replaces this array on every call.
     * The history button's listener reads the field at click time, so it always opens the latest
     * array.
     */
    JSONArray mHistoryJSONArray;
    /**
     * Set by refreshData from the sign of the offset and reset to FINISHED after each completion.
     * It chooses which loading layout receives the result label and which "nothing new" text is
     * shown.
     */
    TopicListFragment.RefreshType mRefreshType = TopicListFragment.RefreshType.REFRESH_TYPE_INIT;
    /**
     * The first successful completion shows the plain "completed" label instead of a new-topic
     * count.
     */
    boolean isFirstRefresh = true;
    /**
     * Set by rebuildItems when there are four or more children. It switches the row layout, the
     * query refreshData sends, and the pull modes offered.
     */
    boolean mIsBabyFilterGroup = false;

    @Override
    public int getTitleId() {
        return R.string.interlocution;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            // One listener per fragment instance, handed to showFloatHandle on every onResume.
            mAddHandleListener = new AddMenuHandleListener();
        }
    }

    @Override
    public void onDestroy() {
        {
            mAddHandleListener = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain R.id.pullToRefreshListView, which onViewCreated looks up.
        View view = inflater.inflate(R.layout.pulltorefreshlistview, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.restoreBarLeft();
        // Every delegate and observer added in this method is removed again in onDestroyView, so
        // the singletons stop calling into a destroyed view.
        GroupList.sInstance.addDelegate(this);
        if (null == mNetWorkStateReceiver) {
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        // The receiver object survives view recreation but is registered again for each new view
        // and unregistered in onDestroyView.
        mNetWorkStateReceiver.registerReceiver(requireActivity(), this);
        mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
        // The library wraps a plain ListView. Headers, long-click listeners and the ZListView
        // adapter are attached to that inner view.
        mListView = mPullToRefreshListView.getRefreshableView();
        // 初始化ZListView
        mZListView = new ZListView(mListView, mItems, ItemViewCount);

        ILoadingLayout headerProxy = null;
        ILoadingLayout footerProxy = null;
        // The arguments (true, false) select only the header layout, used for pull-down "latest"
        // refreshes. The (false, true) proxy further down selects only the footer, used for
        // pull-up history loads.
        headerProxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        headerProxy.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
        headerProxy.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
        headerProxy.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));

        footerProxy = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        footerProxy.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
        footerProxy.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
        footerProxy.setRefreshingLabel(getString(R.string.pull_to_refresh_loading_history));
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A positive count means load newer topics. refreshData turns it into
                        // REFRESH_TYPE_LATEST.
                        refreshData(getRefreshLatestCount());
                    }

                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A negative count means load older topics. refreshData turns it into
                        // REFRESH_TYPE_HISTORY.
                        refreshData(getRefreshHistoryCount());
                    }
                });
        mPullToRefreshListView
                .setOnPullEventListener(new SoundPullEventListenerEx<ListView>(
                        mPullToRefreshListView.getContext()));
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        /*-------------> Added the header view for show no network tip <----------*/
        RelativeLayout footer = new RelativeLayout(getActivity());
        // The network tip is wrapped in a RelativeLayout that becomes the list header. Hiding
        // headerView collapses the tip while the header slot stays, so list positions are always
        // offset by the header count, as the long-click handler accounts for.
        headerView = View.inflate(this.getActivity(), R.layout.layout_network_error, null);
        tv_network_error = headerView.findViewById(R.id.tv_network_error);
        headerView.setLayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.WRAP_CONTENT));
        footer.addView(headerView);

        mListView.addHeaderView(footer);

        // Closed group-list flags take priority over device connectivity. With the device online
        // but the socket closed, the tip still shows, and showNoNetworkTips picks the
        // service-error text.
        if (GroupList.sInstance.isNetWorkClose
                || GroupList.sInstance.isWebSocketClose) {
            this.showNoNetworkTips();
        } else if (Network.isNetworkConnected()) {
            this.dismissNoNetworkTips();
        } else {
            this.showNoNetworkTips();
        }

        Interlocution.getInstance().registerQueryUnreadMsgCountObserver(this);
        Interlocution.getInstance().registerQueryTopicCountObserver(this);
        Interlocution.getInstance().registerDeleteTopicObserver(this);
        Interlocution.getInstance().registerStartTopicObserver(this);
        Interlocution.getInstance().registerQueryTopicIdsObserver(this);
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
        BabyData.getInstance().addDelegate(this);
        mAdapter.registerDataSetObserver(this);
        // The order matters. The children list must be current before rebuildItems chooses the
        // mode. Group rows must exist before setBabyTopicCountList, which adds each child's
        // talk-row count from mMapBabyTalkGroups.
        setBabiesList();
        setIMGroupList();
        setBabyTopicCountList();
        setTopicList(mAdapter.getTopicList());
        rebuildItems();
        mZListView.notifyDataSetChanged();
        // mIsBabyFilterGroup was just set by rebuildItems, so per-child mode drops pull-up history
        // loading.
        if (mIsBabyFilterGroup) {
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        // 初始化长按监听
        {
            mListView.setOnItemLongClickListener(new OnLongClickTopicProc());
        }
        // Starts the initial load by simulating a pull-down. In this library, setRefreshing
        // triggers the refresh listener, so data flows through refreshData.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registrations made in onViewCreated, so no callback reaches mZListView or the
        // list after the view is gone.
        mAdapter.unregisterDataSetObserver(this);
        BabyData.getInstance().delDelegate(this);
        UserIdentityInfoList.sInstance.unregisterDelegate(this);
        UserInfoList.getInstance().delDelegate(this);
        Interlocution.getInstance().unregisterQueryTopicIdsObserver(this);
        Interlocution.getInstance().unregisterStartTopicObserver(this);
        Interlocution.getInstance().unregisterDeleteTopicObserver(this);
        Interlocution.getInstance().unregisterQueryTopicCountObserver(this);
        Interlocution.getInstance().unregisterQueryUnreadMsgCountObserver(this);
        GroupList.sInstance.delDelegate(this);

        if (null != mNetWorkStateReceiver) {
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
        }
        BabyData.getInstance().delDelegate(this);

        // Dismisses the long-press menu, if one is showing, before the view is torn down.
        closeMenu();
        // Restores the add button's default click behaviour in the base tab, since this tab is
        // leaving.
        restoreAddButtonClickListener();
        super.onDestroyView();
    }

    /**
     * Magnitude passed to the topic query for newer topics. The sign selects the direction, and
     * subclasses may override the size.
     */
    protected int getRefreshLatestCount() {
        return 100;
    }

    /**
     * Negative, so refreshData treats it as a history load and mAdapter pages backwards.
     */
    protected int getRefreshHistoryCount() {
        return -100;
    }

    /**
     * Only a latest refresh (offset > 0) also reloads the user profile (which carries the pin
     * list), the group list and community permissions. Zero leaves mRefreshType unchanged. The
     * mode decides whether per-child counts or a topic page is requested, and both answers end in
     * onQueryRefresh.
     */
    protected void refreshData(int offsetIndex) {
        // refresh visible list
        if (offsetIndex > 0) {
            mRefreshType = TopicListFragment.RefreshType.REFRESH_TYPE_LATEST;
        } else if (offsetIndex < 0) {
            mRefreshType = TopicListFragment.RefreshType.REFRESH_TYPE_HISTORY;
        }

        // refresh more
        if (offsetIndex > 0) {
            UserProfile.sInstance.queryUserProfile(mUserProfileCallback);
            GroupList.sInstance.refreshGroupList();
            CommunityPermission.getInstance()
                    .queryBabysCommunityPermit(BabyData.getInstance().getAllBabies());
        }
        // Its response handler in this class is empty. The call only asks the shared Interlocution
        // state to update its unread totals.
        Interlocution.getInstance().queryUnreadMsgCount(0, 0); // 获取讯息总数量
        if (mIsBabyFilterGroup) {
            Interlocution.getInstance().queryTopicCount(0, 0); // 获取各个儿童的主题数量
        } else {
            mAdapter.queryTopicList(offsetIndex); // 获取主题列表
        }
    }

    protected void refresh() {
        // Skips when no view exists or a refresh is already running. The same test is repeated
        // inside the delayed runnable, because either may change during the 500 ms delay.
        if (null == mPullToRefreshListView || mPullToRefreshListView.isRefreshing()) {
            return;
        }
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null == mPullToRefreshListView || mPullToRefreshListView.isRefreshing()) {
                    return;
                }
                // Forces pull-from-start so setRefreshing shows the header indicator and fires the
                // pull-down callback. The runnable in onRefreshComplete later restores BOTH or
                // PULL_FROM_START.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Picks the result label. Any nonzero queryResq gives "failed". On success, the first refresh
     * and every per-child refresh give "completed", and zero new topics gives a latest or history
     * "nothing new" text. For example, a later LATEST refresh with newTopics 3 gives the count
     * format filled with 3.
     */
    private void onRefreshComplete(int queryResq, int newTopics) {
        String label = getString(R.string.pull_to_refresh_loading);
        if (queryResq == 0) {
            if (isFirstRefresh) {
                isFirstRefresh = false;
                label = getString(R.string.pull_to_refresh_completed);
            } else if (mIsBabyFilterGroup) {
                label = getString(R.string.pull_to_refresh_completed);
            } else if (newTopics == 0) {
                if (mRefreshType == TopicListFragment.RefreshType.REFRESH_TYPE_LATEST) {
                    label = getString(R.string.pull_to_refresh_lastupdatemsgzero);
                } else {
                    label = getString(R.string.pull_to_refresh_lasthistorymsgzero);
                }
            } else {
                label = String.format(getString(R.string.pull_to_refresh_lastupdatemsgcount),
                        newTopics);
            }
        } else {
            label = getString(R.string.pull_to_refresh_refresh_failed);
        }
        Log.d("Guardiancare.InterlocutionTab", label);
        // Only LATEST writes to the header layout. HISTORY, and also FINISHED or INIT when a
        // response arrives outside a user pull, write to the footer layout.
        if (mRefreshType == TopicListFragment.RefreshType.REFRESH_TYPE_LATEST) {
            ILoadingLayout loadingLayoutProxy = mPullToRefreshListView
                    .getLoadingLayoutProxy(true, false);
            loadingLayoutProxy.setImmediateLabel(label);
        } else {
            ILoadingLayout loadingLayoutProxy = mPullToRefreshListView
                    .getLoadingLayoutProxy(false, true);
            loadingLayoutProxy.setImmediateLabel(label);
        }
        // Call onRefreshComplete when the list has been refreshed.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null == mPullToRefreshListView) {
                    return;
                }
                mPullToRefreshListView.onRefreshComplete();
                if (mIsBabyFilterGroup) {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        }, 800);

        // Marks the cycle done, so a later unrelated response does not reuse this direction.
        mRefreshType = TopicListFragment.RefreshType.REFRESH_TYPE_FINISHED;
    }

    /**
     * Replaces the snapshot wholesale, because rebuildItems decides the mode from its size.
     */
    void setBabiesList() {
        mBabiesList.clear();
        ArrayList<BabyInformation> babies = BabyData.getInstance().getBabies();
        mBabiesList.addAll(babies);
    }

    /**
     * Rebuilds every group row and the history array from GroupList and BabyData. Each call starts
     * from empty collections, so it can be repeated after any group or child change. Afterwards
     * the left bar shows the history button when closed groups exist, or its default otherwise.
     */
    void setIMGroupList() {
        mHistoryJSONArray = new JSONArray();
        mIMGroupItems.clear();
        mMapBabyTalkGroups.clear();
        // add favor group
        if (MapFavorConfig.sInstance.isMapFavorEnabled()) {
            ArrayList<JSONObject> listFavors = GroupList.sInstance
                    .getIMGroupListByTag("vehicle.map");
            if (!listFavors.isEmpty()) {
                for (JSONObject group : listFavors) {
                    mIMGroupItems.add(new VehicleChatItem(group));
                }
            }
        }

        // add community group
        ArrayList<JSONObject> communityGroups = GroupList.sInstance
                .getIMGroupListByTag("community.group.chat");
        if (!communityGroups.isEmpty()) {
            for (JSONObject info : communityGroups) {
                mIMGroupItems.add(new CommunityChatItem(info));
            }
        }

        // add department group
        ArrayList<JSONObject> departmentGroups = GroupList.sInstance
                .getIMGroupListByTag("department.group.chat");
        if (!departmentGroups.isEmpty()) {
            ArrayList<DepartmentChatItem> item_list_sort = new ArrayList<>();
            for (JSONObject info : departmentGroups) {
                DepartmentChatItem item = new DepartmentChatItem(info);
                item_list_sort.add(item);
            }
            // Only department groups are sorted, by group name with BabyUtility._comparatorName.
            // Other categories keep GroupList's order.
            item_list_sort.sort(new Comparator<DepartmentChatItem>() {
                @Override
                public int compare(DepartmentChatItem o1, DepartmentChatItem o2) {
                    return BabyUtility._comparatorName.compare(o1.getGroupName(),
                                                               o2.getGroupName());
                }
            });
            mIMGroupItems.addAll(item_list_sort);
        }

        ArrayList<JSONObject> personalGroups = GroupList.sInstance
                .getIMGroupListByTag("community.personal.group.chat");
        ArrayList<JSONObject> normalGroups = GroupList.sInstance
                .getIMGroupListByTag("personal.group.chat");
        // Keyed by basicinfo id, which is matched against each child's _babyid below. When two
        // groups share an id, the later one overwrites the earlier.
        Map<Integer, JSONObject> mapToddlerGroups = new HashMap<>();
        if (!personalGroups.isEmpty()) {
            for (JSONObject info : personalGroups) {
                if (null == info) {
                    continue;
                }
                JSONObject extra = info.optJSONObject("extra");
                JSONObject basicInfo = (null != extra) ? extra.optJSONObject("basicinfo") : null;
                if (null == basicInfo) {
                    continue;
                }
                int id = basicInfo.optInt("id");
                // optInt gives 0 for a missing key, so only an explicit isopen of 1 counts as
                // open, and anything else counts as closed.
                int isOpen = basicInfo.optInt("isopen");
                if (isOpen == 1) {
                    mapToddlerGroups.put(id, info);
                } else {
                    // closed personal groups go to the history list
                    // 判断是否禁言了，禁言的就不显示
                    BabyInformation babyById = BabyData.getInstance().getBabyById(id);
                    // Children barred from community personal chat get neither a history entry
                    // here nor a toddler row below.
                    if (null != babyById && babyById.isForbiddenCommunityPersonalChat()) {
                        continue;
                    }
                    mHistoryJSONArray.put(info);
                }
            }
        }
        Map<Integer, JSONObject> mapGuardianGroups = new HashMap<>();
        if (!normalGroups.isEmpty()) {
            for (JSONObject info : normalGroups) {
                if (null == info) {
                    continue;
                }
                JSONObject extra = info.optJSONObject("extra");
                JSONObject basicInfo = (null != extra) ? extra.optJSONObject("basicinfo") : null;
                if (null == basicInfo) {
                    continue;
                }
                mapGuardianGroups.put(basicInfo.optInt("id"), info);
            }
        }

        // add baby chat
        ArrayList<BabyInformation> babyList = BabyData.getInstance().getBabies();
        // All toddler rows are added before any guardian row, so mIMGroupItems lists every child's
        // toddler row ahead of the guardian rows.
        if (null != babyList && !babyList.isEmpty()) {
            for (BabyInformation baby : babyList) {
                // baby chat item
                if (baby.isForbiddenCommunityPersonalChat()) {
                    continue;
                }
                JSONObject toddlerGroup = mapToddlerGroups.get(baby._babyid);
                // With no open group, a toddler row is still shown when the child has a community,
                // but with a null group. Clicking it then creates the group with talk type 3. A
                // child with community id 0 and no open group gets no toddler row.
                if (null == toddlerGroup) {
                    if (baby._communityId != 0) {
                        BabyTalkToddler item = new BabyTalkToddler(baby, toddlerGroup);
                        addBabyTalkItem(item);
                    }
                } else {
                    BabyTalkToddler item = new BabyTalkToddler(baby, toddlerGroup);
                    addBabyTalkItem(item);
                }
            }
            for (BabyInformation baby : babyList) {
                // Every child gets a guardian row, with a null group when none exists, which
                // clicking creates with talk type 4.
                JSONObject guardianGroup = mapGuardianGroups.get(baby._babyid);
                BabyTalkGuardian item = new BabyTalkGuardian(baby, guardianGroup);
                addBabyTalkItem(item);
            }
        }

        // The history button is installed only when closed groups exist, and its click passes the
        // current array to HistoryListFragment.
        if (mHistoryJSONArray.length() > 0) {
            super.setLeftLLView(R.layout.btn_history);
            View history = super.getLeftLLView().findViewById(R.id.history);
            history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushZFragment(HistoryListFragment.newInstance(mHistoryJSONArray));
                }
            });
        } else {
            super.restoreBarLeft();
        }
    }

    /**
     * Adds the row to the display list and to the per-child index together, so the two never
     * diverge.
     */
    void addBabyTalkItem(BabyTalkItem item) {
        mIMGroupItems.add(item);

        ArrayList<BabyTalkItem> items = mMapBabyTalkGroups.get(item.mBabyInfo._babyid);
        if (null == items) {
            items = new ArrayList<>();
            mMapBabyTalkGroups.put(item.mBabyInfo._babyid, items);
        }
        items.add(item);
    }

    /**
     * Each child's count is its topic count from Interlocution plus its number of talk rows. For
     * example, 5 topics plus a toddler row and a guardian row gives 7. setIMGroupList must run
     * first, or the talk-row part reads stale or empty data.
     */
    void setBabyTopicCountList() {
        mBabyTopicCountItems.clear();
        mMapBabyTopicCountItems.clear();
        for (int i = 0; i < BabyData.getInstance().getBabyCount(); i++) {
            BabyInformation baby = BabyData.getInstance().getBabyByIndex(i);
            int count = Interlocution.getInstance().getBabyTopicCount(baby._babyid);
            ArrayList<BabyTalkItem> babyTalkItems = mMapBabyTalkGroups.get(baby._babyid);
            int size = (babyTalkItems != null ? babyTalkItems.size() : 0);
            BabyTopicCountItem item = new BabyTopicCountItem(baby);
            item.setCount(count + size);
            mBabyTopicCountItems.add(item);
            mMapBabyTopicCountItems.put(baby._babyid, item);
        }
    }

    /**
     * Registers the row in all three topic indexes. Any removal must go through removeTopicItem to
     * keep them consistent.
     */
    void addTopicItem(BabyTopicItem item) {
        mTopicItems.add(item);
        mMapTopicItems.put(item.getId(), item);
        ArrayList<BabyTopicItem> items = mMapUserIdTopics.get(item.getUserId());
        if (null == items) {
            items = new ArrayList<>();
            mMapUserIdTopics.put(item.getUserId(), items);
        }
        items.add(item);
    }

    void removeTopicItem(BabyTopicItem item) {
        mTopicItems.remove(item);
        mMapTopicItems.remove(item.getId());
        ArrayList<BabyTopicItem> items = mMapUserIdTopics.get(item.getUserId());
        if (null != items) {
            items.remove(item);
            if (items.isEmpty()) {
                // Empty per-user lists are dropped, so a lookup returns null, which the user-info
                // callbacks treat as "no redraw needed".
                mMapUserIdTopics.remove(item.getUserId());
            }
        }
    }

    BabyTopicItem findTopicItem(int topic_id) {
        return mMapTopicItems.get(topic_id);
    }

    boolean deleteTopicItem(int topic_id) {
        BabyTopicItem item = mMapTopicItems.get(topic_id);
        if (item != null) {
            removeTopicItem(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Orders topics newest-modified first. For o1 at 1000 ms and o2 at 2000 ms, d is 1000,
     * positive, so it returns 1 and o2 comes first. Returning the sign rather than casting the
     * long difference to int avoids truncation.
     */
    static final Comparator<BabyTopicItem> sCmpModified = new Comparator<BabyTopicItem>() {
        @Override
        public int compare(BabyTopicItem o1, BabyTopicItem o2) {
            long d = o2.getModified().getTimeInMillis() - o1.getModified().getTimeInMillis();
            if (d < 0) {
                return -1;
            } else if (d > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Pinned topics, those with a topmost index other than -1, come first, ordered by index, so
     * index 0 leads. For indexes 2 and 0 it returns 2, so the second topic goes first. Unpinned
     * topics follow, newest modified first.
     */
    void sort() {
        mTopicItems.sort(new Comparator<BabyTopicItem>() {
            @Override
            public int compare(BabyTopicItem o1, BabyTopicItem o2) {
                int index1 = UserProfile.sInstance.getTopicTopmostIndex(o1.getId());
                int index2 = UserProfile.sInstance.getTopicTopmostIndex(o2.getId());
                if (index1 == -1 && index2 == -1) {
                    return sCmpModified.compare(o1, o2);
                } else if (index1 == -1) {
                    return 1;
                } else if (index2 == -1) {
                    return -1;
                } else {
                    return index1 - index2;
                }
            }
        });
    }

    /**
     * Full replacement from a topic list. Deleted topics and topics without child info are
     * skipped, and the result is re-sorted.
     */
    void setTopicList(ArrayList<InterlocutionMsg> topics) {
        mTopicItems.clear();
        mMapTopicItems.clear();
        mMapUserIdTopics.clear();

        for (InterlocutionMsg topic : topics) {
            if (topic.isDeleted()) {
                continue;
            }
            BabyInformation baby = topic.getBabyInfo();
            if (null == baby) {
                continue;
            }
            addTopicItem(new BabyTopicItem(topic));
        }
        sort();
    }

    /**
     * Merges incremental results and returns how many rows changed, which becomes the "new topics"
     * label count. A deletion counts only if the row existed. An update counts only if its
     * modified time differs, though its data is refreshed either way. A new row always counts.
     * Topics without child info are skipped, even deletions. A null list returns 0 without
     * sorting.
     */
    int setUpdateTopics(ArrayList<InterlocutionMsg> topics) {
        int changed = 0;

        if (null != topics) {
            for (InterlocutionMsg topic : topics) {
                BabyInformation baby = topic.getBabyInfo();
                if (null == baby) {
                    continue;
                }
                if (topic.isDeleted()) {
                    if (deleteTopicItem(topic.getId())) {
                        changed++;
                    }
                } else {
                    BabyTopicItem item = findTopicItem(topic.getId());
                    if (null != item) {
                        if (item.getModified().getTimeInMillis()
                                != topic.getModified().getTimeInMillis()) {
                            changed++;
                        }
                        item.setTopicItem(topic);
                    } else {
                        addTopicItem(new BabyTopicItem(topic));
                        changed++;
                    }
                }
            }
            sort();
        }
        return changed;
    }

    /**
     * restoreBarRight clears the right bar first, so the info button exists only when at least one
     * child exists. With no children, the list holds just the tip row. Otherwise, for example,
     * three children give topic-list mode and four give per-child mode.
     */
    private void rebuildItems() {
        super.restoreBarRight();
        if (mBabiesList.isEmpty()) {
            // clear group
            mItems.clear();
            TipItem item = new TipItem();
            mItems.add(item);
            return;
        }
        setActionbarInfoButton();

        mIsBabyFilterGroup = (mBabiesList.size() >= 4);
        if (mIsBabyFilterGroup) {
            rebuildFilterGroupListModeItems();
        } else {
            rebuildTopicListModeItems();
        }
    }

    /**
     * Placeholder row with no backing data, shown when there are no children or no rows. It is
     * disabled, so its empty onClick never runs.
     */
    class TipItem extends ZListView.ZListItem {
        public class ViewHolder {
            public TextView tv_title;
            public TextView tv_msg0;
            public TextView tv_msg1;
            public TextView tv_msg2;
            public TextView tv_msg3;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_TipItem;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.interlocution_tip, null);
            ViewHolder holder = new ViewHolder();
            holder.tv_title = view.findViewById(R.id.tv_title);
            holder.tv_msg0 = view.findViewById(R.id.tv_msg0);
            holder.tv_msg1 = view.findViewById(R.id.tv_msg1);
            holder.tv_msg2 = view.findViewById(R.id.tv_msg2);
            holder.tv_msg3 = view.findViewById(R.id.tv_msg3);
            view.setTag(holder);
            return view;
        }

        @Override
        public void refillView(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.tv_msg0.setVisibility(View.VISIBLE);
            if (BabyData.getInstance().getBabies().isEmpty()) {
                // The last tip line is only shown while BabyData reports no children at all.
                holder.tv_msg3.setVisibility(View.VISIBLE);
            } else {
                holder.tv_msg3.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void onClick() {
        }
    }

    /**
     * Opens the school-bus group chat, passing both the group id and the full group JSON with
     * extra data.
     */
    class VehicleChatItem extends TopicListItem.IMVehicleChatItem {
        VehicleChatItem(JSONObject info) {
            super(info);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_VehicleItem;
        }

        @Override
        public void onClick() {
            com.velvivex.guardiancare.schoolbus.group.GroupChatFragment fragment
                    = new com.velvivex.guardiancare.schoolbus.group.GroupChatFragment();
            Bundle args = com.velvivex.guardiancare.schoolbus.group.GroupChatFragment
                    .createArgumentWithExtra(mGroupId, mJsonGroupWithExtra);
            fragment.setArguments(args);
            pushZFragment(fragment);
        }
    }

    class CommunityChatItem extends TopicListItem.IMCommunityChatItem {
        CommunityChatItem(JSONObject info) {
            super(info);
            // Wraps the group name in the shared chat title format, as department rows do.
            mTitle = String.format(
                    getString(R.string.interlocution_chat_format), mGroupName);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_CommunityItem;
        }

        @Override
        public void onClick() {
            // An existing group id opens the chat directly. Without one, the group is created from
            // the basicinfo id, community id and type, then opened.
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else if (null != mJsonGroupWithExtra) {
                JSONObject extra = mJsonGroupWithExtra.optJSONObject("extra");
                JSONObject basicInfo = extra.optJSONObject("basicinfo");
                int id = basicInfo.optInt("id");
                int community_id = basicInfo.optInt("communityid");
                int type = basicInfo.optInt("type");
                createAndOpenGroup(id, community_id, type);
            }
        }
    }

    class DepartmentChatItem extends TopicListItem.IMDepartmentChatItem {
        DepartmentChatItem(JSONObject info) {
            super(info);
            mTitle = String.format(
                    getString(R.string.interlocution_chat_format), mGroupName);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_DepartmentItem;
        }

        @Override
        public void onClick() {
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else if (null != mJsonGroupWithExtra) {
                JSONObject extra = mJsonGroupWithExtra.optJSONObject("extra");
                JSONObject basicInfo = extra.optJSONObject("basicinfo");
                int id = basicInfo.optInt("id");
                int community_id = basicInfo.optInt("communityid");
                int type = basicInfo.optInt("type");
                createAndOpenGroup(id, community_id, type);
            }
        }
    }

    /**
     * mTalkType is the group type passed to createAndOpenGroup when the child has no group yet: 3
     * for toddler rows and 4 for guardian rows.
     */
    abstract class BabyTalkItem extends TopicListItem.BabyBaseTalkItem {
        int mTalkType;

        public BabyTalkItem(BabyInformation info, JSONObject group, int talkType) {
            super(info, group);
            mTalkType = talkType;
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_BabyTalkItem;
        }

        @Override
        public void onClick() {
            if (!TextUtils.isEmpty(mGroupId)) {
                jump2GroupChat(mGroupId);
            } else {
                createAndOpenGroup(mBabyInfo._babyid, mBabyInfo._communityId, mTalkType);
            }
        }
    }

    class BabyTalkGuardian extends BabyTalkItem {
        public BabyTalkGuardian(BabyInformation info, JSONObject group) {
            super(info, group, 4);
            // The title from the base constructor is wrapped in the guardian-talk format.
            mTitle = String.format(getString(R.string.interlocution_chat_talk_guardian), mTitle);
        }
    }

    class BabyTalkToddler extends BabyTalkItem {
        public BabyTalkToddler(BabyInformation info, JSONObject group) {
            super(info, group, 3);
            // Same wrapping as the guardian row, using the toddler-talk format.
            mTitle = String.format(getString(R.string.interlocution_chat_talk_toddler), mTitle);
        }
    }

    /**
     * Per-child summary row used in per-child mode. Clicking it opens a ListFragment filtered to
     * that child's topics.
     */
    class BabyTopicCountItem extends GuardianListItem.AbsBabyTopicCountItem {

        public BabyTopicCountItem(BabyInformation baby) {
            super(baby);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_BabyTopicCountItem;
        }

        @Override
        public void onClick() {
            pushZFragment(ListFragment.newInstance(TopicCountType.TOPIC_COUNT_TYPE_BABY,
                    getBaby()._babyid));
        }

        @Override
        public boolean hasUnRead() {
            // A row is marked unread when the child has unread topics, a push message, or any
            // unread talk row.
            return isBabyHasTopicUnread() || hasPushMsg() || isBabyTalkUnRead();
        }

        public boolean isBabyHasTopicUnread() {
            int count = Interlocution.getInstance().getBabyUnreadTopicCount(getBaby()._babyid);
            return count > 0;
        }

        public boolean isBabyTalkUnRead() {
            ArrayList<BabyTalkItem> babyTalkItems =
                    mMapBabyTalkGroups.get(getBaby()._babyid);
            // A child with no talk rows, for example one whose community chat is forbidden and who
            // has no guardian entry, has no talk unread state.
            if (babyTalkItems == null || babyTalkItems.isEmpty()) {
                return false;
            }
            for (BabyTalkItem item : babyTalkItems) {
                if (item.hasUnRead()) {
                    return true;
                }
            }
            return false;
        }
    }

    class BabyTopicItem extends TopicListItem.AbsSubjectItem {

        public BabyTopicItem(InterlocutionMsg subjectInfo) {
            super(subjectInfo);
        }

        @Override
        public int getItemViewType() {
            return ItemViewType_BabyTopicItem;
        }

        @Override
        public void onClick() {
            // Clicks while the fragment is not resumed are ignored, so no chat screen is pushed
            // from a paused tab.
            if (!isResumed()) {
                return;
            }
            onClickTopic(getData());
        }

        @Override
        public void resendTopic() {
            super.resendTopic();
            // Redraws so the row reflects its new sending state after a resend.
            if (mZListView != null) {
                mZListView.notifyDataSetChanged();
            }
        }
    }

    private void onClickTopic(InterlocutionMsg msg) {
        // The topic is marked read before the chat opens, so returning to this list shows it as
        // read.
        Interlocution.getInstance().setTopicRead(msg);
        pushZFragment(ChatFragment.newInstance(msg.getBabyId(), msg.getId(), true));
    }

    /**
     * Handles the floating add button. Community permissions are re-queried first. Then one child
     * opens topic creation directly, several open the child chooser, and none shows a toast.
     */
    class AddMenuHandleListener implements FloatHandle.FloatHandleListener {

        @Override
        public void onClick() {
            SoundPlayManager.sInstance.playSound(2);

            CommunityPermission.getInstance().queryBabysCommunityPermit(BabyData.
                    getInstance().getAllBabies());
            int babyCount = BabyData.getInstance().getBabyCount();
            if (babyCount == 1) {
                BabyInformation baby = BabyData.getInstance().getBabyByIndex(0);
                enterCreateTopic(baby._babyid);
            } else if (babyCount > 1) {
                InterlocutionTab.this.showMyChildrenMenu();
            } else if (babyCount == 0) {
                Toast.makeText(getActivity(), R.string.no_child,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showMyChildrenMenu() {
        ArrayList<BabyInformation> babyList = BabyData.getInstance().getAllBabies();
        if (null == babyList || babyList.isEmpty()) {
            return;
        }
        // Ids follow getAllBabies order, and the chooser reports the pick through onChildChoose.
        int[] babyIds = new int[babyList.size()];
        for (int index = 0; index < babyList.size(); ++index) {
            babyIds[index] = babyList.get(index)._babyid;
        }
        ZChooseChildMenu.newInstance(babyIds, this)
                .show(getFragmentManager(), "choose_child_menu");
    }

    @Override
    public void onChildChoose(int nBabyId) {
        SoundPlayManager.sInstance.playSound(1);
        enterCreateTopic(nBabyId);
    }

    private void enterCreateTopic(int nBabyId) {
        // Does nothing unless the float handle is showing. The handle is hidden below before the
        // creation screen is pushed.
        if (!isFloatShown()) {
            return;
        }
        BabyInformation baby = BabyData.getInstance().getBabyById(nBabyId);
        // Only children in a community (id > 0) need the create permission. A community id of 0
        // skips the check.
        if (baby._communityId > 0
                && !CommunityPermission.getInstance().isCreateInterlocution(baby._communityId)) {
            ZDialogFragment.showAlert(this, R.string.interlocution_create_permission_tips,
                    "interlocution_create_permission_tips");
            return;
        }

        hideFloatHandle();
        pushZFragment(CreateTopic.newInstance(nBabyId, true));
    }

    private void jump2GroupChat(String groupId) {
        GroupChatFragment fragment = new GroupChatFragment();
        Bundle bundle = GroupChatFragment.createArgument(groupId);
        fragment.setArguments(bundle);
        pushZFragment(fragment);
    }

    /**
     * The progress dialog appears only if the request takes longer than 1000 ms. The result is
     * handled once the fragment is resumed. Success with a "group" object opens that chat. A
     * missing group with code 1075 notifies the online fragment of a toddler authentication error.
     * Any other outcome just hides the progress.
     */
    private void createAndOpenGroup(int id, int communityId, int type) {
        final String progressTag = "dialog_create_group";
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, progressTag,
                                                                  true, 1000);
        GroupList.sInstance.createGroup(id, communityId, type, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String jsonText, int error) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
                                InterlocutionTab.this.getFragmentManager(), progressTag);

                        if (error == 0) {
                            JSONObject jsonObj = Network.parseJSONObject(jsonText);
                            JSONObject mineGroup = (null != jsonObj)
                                    ? jsonObj.optJSONObject("group") : null;
                            if (null != mineGroup) {
                                String groupId = mineGroup.optString("groupid");
                                InterlocutionTab.this.jump2GroupChat(groupId);
                            } else {
                                int code = (null != jsonObj) ? jsonObj.optInt("code") : 0;
                                if (code == 1075) {
                                    OnlineFragment onlineFragment = getOnlineFragment();
                                    if (onlineFragment != null) {
                                        onlineFragment.onNotification("ToddlerAuthenticationError", null);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Installs the info button in the right bar, which shows the tip dialog built from the
     * interlocution_tip layout.
     */
    private void setActionbarInfoButton() {
        super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getResources().getString(R.string.interlocution_tip_title)
                        + "\n" + getResources().getString(R.string.interlocution_tip_msg1);
                msg += "\n" + getResources().getString(R.string.interlocution_tip_msg2);
                ZTipDialogFragment.newInstance().show(requireFragmentManager(), "interlocution_tip");
            }
        });
    }

    /**
     * Alert using the same tip layout as TipItem, titled with the app name. OK simply closes it.
     */
    public static class ZTipDialogFragment extends DialogFragment {
        public static ZTipDialogFragment newInstance() {
            ZTipDialogFragment dialog = new ZTipDialogFragment();
            Bundle arg = new Bundle();
            dialog.setArguments(arg);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arg = getArguments();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View checkView = inflater.inflate(R.layout.interlocution_tip, null);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setView(checkView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * With the device offline, the text reads "not connected". With the device online, a visible
     * tip means the group service is down, so the service-error text is used.
     */
    private void showNoNetworkTips() {
        if (this.headerView != null) {
            this.headerView.setVisibility(View.VISIBLE);
            if (!Network.isNetworkConnected()) {
                this.tv_network_error.setText(R.string.network_error_not_connected);
            } else {
                this.tv_network_error.setText(R.string.service_error_not_connected);
            }
        }
    }

    private void dismissNoNetworkTips() {
        if (this.headerView != null) {
            this.headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetWorkOpen() {
        // A network return alone does not clear the tip while the socket is still closed.
        if (GroupList.sInstance.isWebSocketClose) {
            return;
        }
        this.dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        this.showNoNetworkTips();
    }

    @Override
    public void onGroupListSync(int syncType) {
    }

    @Override
    public void onQueryUnreadMsgCountRes(
            int type,
            int subType,
            int count,
            ArrayList<Interlocution.BabyTopicCount> babyTopic,
            int resq) {

    }

    /**
     * Topics are merged in both modes, but rows are rebuilt only in topic-list mode.
     * onQueryRefresh runs even on failure, so the indicator always closes.
     */
    @Override
    public void onQueryTopicListRes(
            ArrayList<InterlocutionMsg> topics, int queryResq) {
        int changeCount = 0;
        if (queryResq == 0) {
            changeCount = setUpdateTopics(topics);
            if (!mIsBabyFilterGroup) {
                rebuildTopicListModeItems();
                mZListView.notifyDataSetChanged();
            }
        }
        onQueryRefresh(changeCount, queryResq);
    }

    /**
     * On success, per-child counts are recomputed and, in per-child mode, the rows are rebuilt. A
     * change count of 0 is passed, which gives the "completed" label in per-child mode.
     */
    @Override
    public void onQueryTopicCountRes(
            int type,
            int subType,
            ArrayList<Interlocution.BabyTopicCount> babyTopics,
            int count,
            int queryResq) {
        if (queryResq == 0) {
            setBabyTopicCountList();
            if (mIsBabyFilterGroup) {
                rebuildFilterGroupListModeItems();
                mZListView.notifyDataSetChanged();
            }
        }
        onQueryRefresh(0, queryResq);
    }

    /**
     * Per-child mode lists every group row except child talk rows, which are folded into each
     * child's count row, followed by one count row per child.
     */
    void rebuildFilterGroupListModeItems() {
        mItems.clear();
        for (TopicListItem.IMGroupChatItem item : mIMGroupItems) {
            if (item instanceof BabyTalkItem) {
                continue;
            }
            mItems.add(item);
        }
        mItems.addAll(mBabyTopicCountItems);
    }

    /**
     * Topic-list mode orders rows as pinned topics, then all group rows, then unpinned topics,
     * keeping sort() order within each part. For example, pinned topic A, groups G1 and G2, and
     * topic B give A, G1, G2, B. An empty result shows the tip row.
     */
    void rebuildTopicListModeItems() {
        mItems.clear();
        ArrayList<BabyTopicItem> topmostItems = new ArrayList<>();
        ArrayList<BabyTopicItem> otherItems = new ArrayList<>();
        for (BabyTopicItem topic : mTopicItems) {
            if (UserProfile.sInstance.isTopicTopmost(topic.getId())) {
                topmostItems.add(topic);
            } else {
                otherItems.add(topic);
            }
        }
        mItems.addAll(topmostItems);
        mItems.addAll(mIMGroupItems);
        mItems.addAll(otherItems);

        if (mItems.isEmpty()) {
            mItems.add(new TipItem());
        }
    }

    /**
     * Completion is skipped when no view exists, but the refresh type is still reset.
     */
    void onQueryRefresh(int changeCount, int queryResq) {
        if (mPullToRefreshListView != null) {
            onRefreshComplete(queryResq, changeCount);
        }
        mRefreshType = TopicListFragment.RefreshType.REFRESH_TYPE_FINISHED;
    }

    /**
     * Runs when BabyData finishes loading. Only nResq 0 refreshes the child list, counts and rows.
     */
    @Override
    public void onEndWithError(int nResq, boolean empty) {
        runOnResume(new DoItOnResume() {
            @Override
            public void doIt() {
                if (nResq == 0) {
                    setBabiesList();
                    // Children that switch the tab to per-child rows came after its talk rows were
                    // built and its refresh asked for the topic list, so both are done again here.
                    boolean turnsPerChild = !mIsBabyFilterGroup && mBabiesList.size() >= 4;
                    if (turnsPerChild) {
                        setIMGroupList();
                    }
                    setBabyTopicCountList();
                    rebuildItems();
                    mZListView.notifyDataSetChanged();
                    if (turnsPerChild) {
                        Interlocution.getInstance().queryTopicCount(0, 0); // 获取各个儿童的主题数量
                    }
                }
            }
        });
    }

    @Override
    public void onGroupListChanged() {
        runOnResume(new DoItOnResume() {
            @Override
            public void doIt() {
                // Group rows are rebuilt before the current mode's rows. Per-child counts are not
                // recomputed here.
                setIMGroupList();
                if (mIsBabyFilterGroup) {
                    rebuildFilterGroupListModeItems();
                } else {
                    rebuildTopicListModeItems();
                }
                mZListView.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onGroupPushMsg(String group, IMPush push) {
        // Unread state is read live by the rows, so a redraw is enough to show new group messages.
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onGroupReadChanged(String groupId) {
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onPushMessageChanged(int pushType, int subType, int count, int total) {
        // Only push type 1 with a positive count starts a pull refresh. This is the same push type
        // cleared in onResume and onPause.
        if (pushType == 1 && count > 0) {
            runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    refresh();
                }
            });
        }
    }

    /**
     * A topic created locally is indexed under pre_id until the server answers. Success moves the
     * row to the server id. The redraw runs on any result so the row shows its final state.
     */
    @Override
    public void onStartTopicRes(int pre_id, InterlocutionMsg topic, int resq) {
        if (resq == 0) {
            BabyTopicItem item = mMapTopicItems.get(pre_id);
            if (null != item) {
                item.setTopicItem(topic);
                mMapTopicItems.remove(pre_id);
                mMapTopicItems.put(topic.getId(), item);
            }
        }
        mZListView.notifyDataSetChanged();
    }

    /**
     * Id of the delete this fragment started, or 0 when none is pending. Delete results for other
     * topics are ignored.
     */
    protected int deletingTopicId = 0;
    protected static final String PROGRESS_TAG = "deleteTopic";

    @Override
    public void onDeleteTopicRes(InterlocutionMsg topic, int error) {
        if (deletingTopicId != topic.getId()) {
            return;
        }
        // The progress dialog is hidden only for this fragment's own delete, matched by
        // deletingTopicId above.
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), PROGRESS_TAG);
        if (error == 0) {
            Toast.makeText(getActivity(), R.string.interlocution_delete_topic_successful,
                    Toast.LENGTH_LONG).show();
            // Rows are rebuilt only in topic-list mode, since per-child mode does not list topic
            // rows.
            if (deleteTopicItem(topic.getId())) {
                if (!mIsBabyFilterGroup) {
                    rebuildTopicListModeItems();
                    mZListView.notifyDataSetChanged();
                } else {
                    mZListView.notifyDataSetChanged();
                }
            }
        } else if (error == 1076) {
            Toast.makeText(getActivity(), R.string.event_modify_1076,
                            Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.interlocution_delete_topic_error,
                    Toast.LENGTH_LONG).show();
        }
        // Cleared on every handled result, so a repeated response for the same topic is ignored.
        deletingTopicId = 0;
    }

    /**
     * Offers a menu on topic rows only. It returns false for other rows so the list handles them
     * normally. It returns true when consuming the press, even if the menu ends up empty.
     */
    private class OnLongClickTopicProc implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(
                AdapterView<?> parent, View view, int position, long id) {
            // List positions include header views such as the network tip wrapper. With one
            // header, position 3 maps to mItems index 2.
            final int real_position = position - ((ListView) parent).getHeaderViewsCount();
            if (real_position < 0 || real_position >= mItems.size()) {
                return false;
            }
            ZListView.ZListItem item = mItems.get(real_position);
            if (!(item instanceof BabyTopicItem)) {
                return false;
            }
            if (((BabyTopicItem) item).getData() == null) {
                return false;
            }

            final BabyTopicItem topicItem = (BabyTopicItem) item;
            IStrategy strategy = BaseApplication.sharedApplication().getStrategy();
            if (null == strategy) {
                return false;
            }

            boolean isTop = UserProfile.sInstance.isTopicTopmost(topicItem.getId());
            ArrayList<Integer> itemNames = new ArrayList<>();
            // Pin and unpin are offered only in the GuardianCare application.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                itemNames.add(isTop ? R.string.untopmost : R.string.topmost);
            }

            boolean deleteEnable = strategy.canDelInterlocution(topicItem.getData());
            boolean isCommunityUnknown = topicItem.getData().isCommunityUnknown();
            boolean isBelongToCommunity = topicItem.getData().isBelongToCommunity();
            boolean isOver72Hour = EventOperation.checkOver72Hour(
                    topicItem.getData().getCreated());
            boolean showOver72HourDlg = false;
            // Deletion needs strategy approval first. In GuardianCare, a topic outside a community
            // follows the 72-hour rule above, while a community topic must not be graduated, and
            // past 72 hours it needs a delete application. In other applications, any approved
            // topic past 72 hours also needs the application.
            if (deleteEnable) {
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    if (isCommunityUnknown || !isBelongToCommunity) {
                        // outside a community, deleting is only offered within 72 hours
                        deleteEnable = !isOver72Hour;
                    } else {
                        deleteEnable = !topicItem.getData().isGraduated();
                        showOver72HourDlg = deleteEnable && isOver72Hour;
                    }
                } else {
                    showOver72HourDlg = isOver72Hour;
                }
            }

            if (deleteEnable) {
                itemNames.add(R.string.delete);
            }
            // With no options, nothing is shown, but the long press is still consumed.
            if (itemNames.isEmpty()) {
                return true;
            }
            final int[] menuIds = new int[itemNames.size()];
            for (int i = 0; i < itemNames.size(); ++i) {
                menuIds[i] = itemNames.get(i);
            }
            // Copied into a final local for use inside the menu listener.
            final boolean isShow72HourDlg = showOver72HourDlg;
            ZDialogFragment.MenuDialogFragment.newInstance(0, menuIds, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(final DialogInterface dialog, int which) {
                    // Menu contents vary, so the clicked index is mapped back through menuIds to
                    // the chosen string id.
                    int id = menuIds[which];
                    if (id == R.string.untopmost || id == R.string.topmost) {
                        boolean isTop = (id == R.string.topmost);
                        topmostTopic(topicItem.getId(), isTop);
                    } else if (id == R.string.delete) {
                        if (isShow72HourDlg) {
                            showOver72HourDialog(topicItem.getData());
                        } else {
                            // The id is recorded before the request, so onDeleteTopicRes can match
                            // the response to this delete.
                            deletingTopicId = topicItem.getId();
                            long opid = Interlocution.getInstance().deleteTopicById(deletingTopicId);
                            // The progress dialog is shown only when the request was issued,
                            // meaning a positive operation id.
                            if (opid > 0) {
                                ZDialogFragment.ZProgressDialogFragment.showProgress(
                                        requireFragmentManager(), PROGRESS_TAG, true);
                            }
                        }
                    }
                }
            }).show(requireFragmentManager(), "guardianItemMenu");

            return true;
        }
    }

    /**
     * Instead of deleting, asks the user to send a delete application. The message text depends on
     * which application is running.
     */
    private void showOver72HourDialog(final InterlocutionMsg topic) {
        final int strId = BaseApplication.sharedApplication().isApplicationGuardianCare()
                ? R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian;
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, strId, R.string.delete_apply, R.string.cancel, null);
        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener(){

            @Override
            public void doPositiveClick() {
                sendDeleteApply(topic);
                dlg.dismiss();
            }

            @Override
            public void doNegativeClick() {
                dlg.dismiss();
            }});
        dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
    }

    /**
     * Without a network connection, a toast is shown and nothing is sent. In GuardianCare, the
     * community id comes from the topic (0 when unknown). Otherwise it comes from BabyList.
     * Whatever the reply, the derived error code is passed to showErrorAlert.
     */
    private void sendDeleteApply(InterlocutionMsg topic) {
        if (!Network.isNetworkConnected()) {
            Toast.makeText(getActivity(),
                    R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this,
                "sendDeleteApply", false, 1000);
        int communityId = 0;
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            communityId = topic.isCommunityUnknown() ? 0: topic.getCommunityId();
        }else{
            communityId = BabyList.getInstance().getCommunityId();
        }
        NegotiationUtils.addSubjectType(
                communityId, topic.getBabyId(), topic, new Network.OnJsonResult() {
                    @Override
                    public void onJsonResult(long resq, String jsonText, int error) {
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(
                                        requireFragmentManager(),
                                        "sendDeleteApply");
                                int errorCode = NegotiationUtils.getErrorCode(jsonText, error);
                                NegotiationUtils.showErrorAlert(InterlocutionTab.this,
                                        errorCode);
                            }
                        });
                    }
                });
    }

    /**
     * Dismisses, allowing state loss, the long-press menu registered under TAG_MENU_DELETE, the
     * same tag the long-click handler shows it with.
     */
    protected void closeMenu() {
        ZDialogFragment.MenuDialogFragment fragmentByTag = (ZDialogFragment.MenuDialogFragment) getFragmentManager()
                .findFragmentByTag(TAG_MENU_DELETE);
        if (fragmentByTag != null) {
            fragmentByTag.dismissAllowingStateLoss();
        }
    }

    protected static final String TAG_MENU_DELETE = "guardianItemMenu";
    protected static final String ARG_KEY_DELETE_TOPIC_ID = "delete_topic_id";

    /**
     * Rewrites the pin list. The id is removed, and then, if pinning, inserted at the front, so
     * the newest pin gets index 0. For example, [7, 3] pinning 5 gives [5, 7, 3], and unpinning 7
     * gives [3]. The whole list is submitted under "conversationids". On success the topics are
     * re-sorted, the rows rebuilt and the list scrolled to the top.
     */
    private void topmostTopic(final int id, boolean isTop) {
        ArrayList<Integer> array = UserProfile.sInstance.getTopicTopmostArray();
        if (null != array) {
            array.remove(Integer.valueOf(id));
        } else {
            array = new ArrayList<>();
        }
        if (isTop) {
            array.add(0, id);
        }
        JSONArray topmostArray = Network.encodeArrayListInteger(array);

        String tag = "topic_topmost_progress";
        ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), tag, false);
        UserProfile.submitUserProfile(
                "conversationids", topmostArray,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long opid, String msg, JSONObject results, int error) {
                        runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), tag);
                                if (error == 0) {
                                    sort();
                                    rebuildTopicListModeItems();
                                    if (null != mZListView) {
                                        mZListView.notifyDataSetChanged();
                                    }
                                    if (null != mListView) {
                                        mListView.setSelection(0);
                                    }
                                } else {
                                    // A failed submit shows an alert and leaves the rows as they
                                    // were.
                                    showAlert(R.string.comment_conversation_submitfail,
                                            "topic_topmost_fail");
                                }
                            }
                        });
                    }
                });
    }

    private void showAlert(int message, String tag) {
        ZDialogFragment.ZAlertViewFragment.newInstance(message)
                .show(requireFragmentManager(), tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The add handle shows only while this tab is resumed and is hidden again in onPause.
        showFloatHandle(mAddHandleListener);
        BabyPushMessage.sIntance.addDelegate(this);
        // Type 1 push messages are cleared while the tab is attached and visible, on both resume
        // and pause.
        if (isAdded() && !isHidden()) {
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideFloatHandle();
        BabyPushMessage.sIntance.delDelegate(this);
        if (isAdded() && !isHidden()) {
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    @Override
    public void onIdentityListChanged() {
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo userIdentityInfo) {
        // Redraws only when the changed identity belongs to the author of a listed topic.
        if (null != userIdentityInfo) {
            ArrayList<BabyTopicItem> userIdItems =
                    mMapUserIdTopics.get(userIdentityInfo.userId);
            if (null != userIdItems && !userIdItems.isEmpty()) {
                mZListView.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        if (null != userInfo) {
            // Same filter as the identity callback: only authors of listed topics trigger a
            // redraw.
            ArrayList<BabyTopicItem> userIdItems = mMapUserIdTopics.get(userInfo.userId);
            if (null != userIdItems && !userIdItems.isEmpty()) {
                mZListView.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the profile reload started by a latest refresh. In topic-list mode it rebuilds the
     * rows, so pin changes show, and then fetches pinned topics not yet loaded.
     */
    Network.OnOpResult mUserProfileCallback = new Network.OnOpResult() {
        @Override
        public void onOpResult(long id, String msg, JSONObject results, int error) {
            runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    if (error == 0 && !mIsBabyFilterGroup) {
                        rebuildTopicListModeItems();
                        mZListView.notifyDataSetChanged();
                        queryTopmostTopics();
                    }
                }
            });
        }
    };

    /**
     * Collects pinned ids in pin order that Interlocution does not yet hold, stopping at 100 ids.
     * For example, 150 unknown pinned ids send only the first 100. Nothing is sent when every
     * pinned topic is already known.
     */
    void queryTopmostTopics() {
        ArrayList<Integer> array = UserProfile.sInstance.getTopicTopmostArray();
        if (null == array || array.isEmpty()) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (Integer id : array) {
            if (Interlocution.getInstance().getTopicById(id) != null) {
                continue;
            }
            if (ids.size() >= 100) {
                break;
            }
            ids.add(id);
        }
        if (ids.isEmpty()) {
            return;
        }
        Interlocution.getInstance().queryTopicIds(ids);
    }

    @Override
    public void onQueryTopicIdsRes(final ArrayList<InterlocutionMsg> topics, final int error) {
        runOnResume(new DoItOnResume() {
            @Override
            public void doIt() {
                // Fetched pinned topics are merged and re-sorted through setUpdateTopics. They are
                // shown only in topic-list mode, and their change count does not affect any
                // refresh label.
                if (error == 0 && !mIsBabyFilterGroup) {
                    setUpdateTopics(topics);
                    rebuildTopicListModeItems();
                    mZListView.notifyDataSetChanged();
                }
            }
        });
    }
}
