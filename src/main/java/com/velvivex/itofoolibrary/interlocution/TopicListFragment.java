/*
 * Shows conversation topics in a pull-to-refresh list and keeps them in step with query results,
 * pushes, deletions and pin changes. Topics are held three ways: the sortable mTopicItems, the
 * id-keyed mMapTopicItems and the user-keyed mMapUserIdTopics. After each sort they are copied
 * into mAllItems, the list the ZListView draws. Pull gestures call refreshData, which sets
 * mRefreshType and asks mAdapter for topics; onQueryTopicListRes merges the reply through
 * setUpdateList, then onQueryRefresh closes the indicator and replays any refresh queued
 * meanwhile. Sorting puts pinned topics first, in the order held by UserProfile, where pinning
 * applies, and otherwise orders by newest modified time. Long-press opens a pin/unpin and delete
 * menu; observers are registered in onViewCreated and removed in onDestroyView, and the push
 * delegate follows onResume/onPause.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @说明: 主题列表
 */
public class TopicListFragment extends ZFragment implements Adapter.DataObserver, Interlocution.StartTopicObserver, Interlocution.DeleteTopicObserver, Interlocution.QueryTopicIdsObserver, BabyPushMessage.ToddlerCarePushDelegate,
        UserInfoList.IUserInfoListDelegate, UserIdentityInfoList.IIdentityInfoDelegate {

    // TODO 刷新类型
    public enum RefreshType {
        /**
         * Tracks which refresh is running; it stays INIT only until the first refresh starts and
         * is set to FINISHED whenever a query ends, which onDeleteTopicRes checks before touching
         * local items.
         */
        REFRESH_TYPE_INIT,          // 初始值
        REFRESH_TYPE_HISTORY,       // 历史
        REFRESH_TYPE_LATEST,        // 最新
        REFRESH_TYPE_FINISHED,      // 结束
    }

    // TODO 常量定义
    public static final String  TOPIC_COUNT_TYPE = "topic_count_type";                          // 主题数量类型参数名
    /**
     * Tag for the delete progress dialog; showing it in the long-press menu and hiding it in
     * onDeleteTopicRes both use this tag, so they must match.
     */
    protected static final String PROGRESS_TAG = "deleteTopic";                                 // 进度显示Tag
    /**
     * Tag used both to show the long-press menu and to find it again in closeMenu.
     */
    protected static final String TAG_MENU_DELETE = "guardianItemMenu";                         // 删除菜单
    protected static final int ItemViewType_TipItem = 20;                                       // TIP 条目视图类型
    protected static final int ItemViewType_BabyTopicItem = 21;                                 // 宝宝主题条目视图类型
    protected static final int ItemViewType_BabyTalkItem = 22;                                  // 谈一谈
    /**
     * Derived as the largest type id plus one (22 + 1 = 23), so each of the type ids 20, 21 and 22
     * is below the count handed to ZListView.
     */
    protected static final int ItemViewCount = ItemViewType_BabyTalkItem + 1;                   // 视图类型总数
    protected static final String ARG_KEY_DELETE_TOPIC_ID = "delete_topic_id";                  // 删除主题Id

    // TODO 属性定义
    // 主题列表控件
    protected PullToRefreshListView mPullToRefreshListView;         // 可刷新列表控件
    protected ListView mListView;                                   // 列表控件
    protected ZListView mZListView;                                 // ListView 对象
    protected Adapter mAdapter;                                     // 数据 Adapter
    // 数据属性
    protected TopicCountType mType;                                 // none 类型不使用, 外部可手动调整显示
    /**
     * Master order of the topics: sort() reorders this list and reUpdateAllItems copies it into
     * mAllItems, so it must be changed only together with the two maps below.
     */
    protected ArrayList<BabyTopicItem> mTopicItems = new ArrayList<>();    // 主题列表,用于给排序使用不需要加ZListItem进行二次包装
    /**
     * The same list instance is handed to ZListView in onViewCreated, so it is always refilled in
     * place (clear/addAll) and never replaced.
     */
    protected ArrayList<ZListView.ZListItem> mAllItems = new ArrayList<>();      // 展示时使用的主题列表
    /**
     * Topic id to item, used for lookups while merging and deleting; addTopicItem and
     * removeTopicItem keep it in step with mTopicItems.
     */
    protected SparseArray<BabyTopicItem> mMapTopicItems = new SparseArray<>();
    /**
     * User id to that user's topics; it lets the user and identity callbacks skip a redraw when no
     * shown topic belongs to the changed user, and empty lists are removed.
     */
    protected SparseArray<ArrayList<BabyTopicItem>> mMapUserIdTopics = new SparseArray<>();
    protected RefreshType mRefreshType = RefreshType.REFRESH_TYPE_INIT;   // 刷新类型
    private boolean isFirstRefresh = true;                          // 首次刷新
    protected boolean mEnableTopmost = false;                       // 是否启用置顶功能 (排序会根据该值启动置顶排序)
    /**
     * Set by doRefreshInMainThread while the timer runs; onQueryRefresh consumes it and
     * stopRefreshTimer clears it.
     */
    private boolean mRefreshPending = false;                        // 是否处于等待刷新状态 (在收到一次新数据时,已有数据在拉取,会置为等待刷新状态)
    // 刷新定时器
    private boolean mIsRefreshTimerStarted = false;                 // 是否开启刷新倒计时
    /**
     * Created lazily in startRefreshTimer and discarded in stopRefreshTimer, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer mRefreshTimer;                                    // 倒计时定时器
    // 删除条目
    protected int deletingTopicId = 0;                              // 正在删除记录ID

    // 基础参数
    protected int getRefreshHistoryCount() {
        // Only the sign matters to refreshData: a negative value selects the history branch.
        // Subclasses may override both counts.
        return -100;
    }

    protected int getRefreshLatestCount() {
        // Zero or positive selects the latest branch in refreshData.
        return 100;
    }

    protected int getItemTypeCount() {
        // Overridable so a subclass with more item view types can raise the count passed to
        // ZListView.
        return ItemViewCount;
    }

    // TODO 方法定义
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从参数中获取类型
        Bundle bundle = this.getArguments();
        if (null != bundle) {
            // The argument must hold the exact name of a TopicCountType constant; Enum.valueOf
            // throws for any other string, and also when the key is missing and the string is
            // null.
            mType = TopicCountType.valueOf(bundle.getString(TOPIC_COUNT_TYPE));
        }
        // Guardian 版本,启用置顶功能
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            // Guardian builds always pin; other builds pin only for the baby type. The value also
            // gates BabyTopicItem.isTopicTopmost and is passed on to ChatFragment.
            mEnableTopmost = true;
        } else {
            // Toddler 版本类型为宝宝,启用置顶
            mEnableTopmost = mType == TopicCountType.TOPIC_COUNT_TYPE_BABY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.pulltorefreshlistview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化列表控件
        mPullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
        // getRefreshableView returns the inner ListView; the long-press listener and
        // setSelection(0) work on it.
        mListView = mPullToRefreshListView.getRefreshableView();
        // 初始化为 ZListView
        mZListView = new ZListView(mListView, mAllItems, getItemTypeCount());
        // Setup Refresh & LoadMore MoreTipView
        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
        startLabels.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
        startLabels.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));
        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
        endLabels.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
        endLabels.setRefreshingLabel(getString(R.string.pull_to_refresh_loading_history));
        // Pulling down requests the latest topics and pulling up requests history; both paths go
        // through refreshData and finish in onQueryTopicListRes.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 刷新操作,拉取最新主题
                refreshData(getRefreshLatestCount());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 获取历史记录
                refreshData(getRefreshHistoryCount());
            }
        });
        mPullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(mPullToRefreshListView.getContext()));
        // 模式
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // 更新数据
        updateTopics(mAdapter.getTopicList());
        // 如果是初始状态的刷新,则启动倒计时刷新
        if (mRefreshType == RefreshType.REFRESH_TYPE_INIT) {
            startRefreshTimer();
        }
        // 添加长按监听
        mListView.setOnItemLongClickListener(new OnLongClickTopicProc());
        // 设置监听
        Interlocution.getInstance().registerDeleteTopicObserver(this);
        Interlocution.getInstance().registerStartTopicObserver(this);
        // 注册查询置顶主题观察者
        Interlocution.getInstance().registerQueryTopicIdsObserver(this);
        // 注册用户信息更新代理
        UserInfoList.getInstance().addDelegate(this);
        // Identity delegate
        UserIdentityInfoList.sInstance.registerDelegate(this);
    }

    /**
     * Delegates and observers are removed before mPullToRefreshListView and mZListView are set to
     * null, because several of their callbacks dereference those fields.
     */
    @Override
    public void onDestroyView() {
        // 注销用户身份信息更新代理
        UserIdentityInfoList.sInstance.unregisterDelegate(this);
        // 注销用户信息更新代理
        UserInfoList.getInstance().delDelegate(this);
        // 关闭菜单
        closeMenu();
        // 移除长按监听
        mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(null);
        // 注销查询置顶主题观察者
        Interlocution.getInstance().unregisterQueryTopicIdsObserver(this);
        // 取消监听
        Interlocution.getInstance().unregisterDeleteTopicObserver(this);
        Interlocution.getInstance().unregisterStartTopicObserver(this);
        // 移除下拉刷新监听
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        // Nulling the field is what the delayed runnables in refresh() and onRefreshComplete
        // check, so they return instead of touching a destroyed view.
        mPullToRefreshListView = null;
        // 清空使用的列表
        mZListView.clear();
        mZListView = null;
        super.onDestroyView();
    }

    // UserInfoList.IUserInfoListDelegate
    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        // Redraws only when a shown topic belongs to the changed user; changes for users with no
        // listed topic cost nothing.
        if (null != userInfo) {
            // 如果有当前用户 ID 的条目进行刷新
            ArrayList<BabyTopicItem> userIdTopics = mMapUserIdTopics.get(userInfo.userId);
            if (null != userIdTopics && !userIdTopics.isEmpty()) {
                mZListView.notifyDataSetChanged();
            }
        }
    }

    // UserIdentityInfoList.IIdentityInfoDelegate
    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo identityInfo) {
        if (null != identityInfo) {
            // 如果有当前用户 ID 的条目进行刷新
            ArrayList<BabyTopicItem> userIdTopics = mMapUserIdTopics.get(identityInfo.userId);
            if (null != userIdTopics && !userIdTopics.isEmpty()) {
                mZListView.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onIdentityListChanged() {
        // Any listed topic may depend on the identity list, so the whole list is redrawn without a
        // check.
        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 注册推送消息代理
        BabyPushMessage.sIntance.addDelegate(this);

        // Type 1 is the push type that onPushMessageChanged treats as a topic push. It is cleared
        // only when the list is visible, and cleared again on pause so pushes that arrived while
        // it was on screen are dropped too.
        if (isAdded() && !isHidden()) {
            // 清空主题推送
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 注销推送消息代理
        BabyPushMessage.sIntance.delDelegate(this);

        if (isAdded() && !isHidden()) {
            // 清空主题推送
            BabyPushMessage.sIntance.clearPushMessage(1);
        }
    }

    // TODO 主题刷新
    /**
     * 刷新主题记录
     *
     * @param countsDelta: >= 0 - 最新记录; < 0 - 历史纪录
     */
    protected void refreshData(int countsDelta) {
        // For example, 100 sets LATEST and -100 sets HISTORY. Only a latest refresh also reloads
        // the user profile when pinning applies, and that callback re-sorts and fetches missing
        // pinned topics; both branches then query the adapter, whose reply reaches
        // onQueryTopicListRes.
        if (countsDelta >= 0) {
            // 设置刷新类型为最新
            mRefreshType = RefreshType.REFRESH_TYPE_LATEST;
            // 启用置顶功能,或者是查询全部类型,这两种情况要刷新置顶数据
            if (mEnableTopmost || mType == TopicCountType.TOPIC_COUNT_TYPE_ALL) {
                // 更新用户档案
                UserProfile.sInstance.queryUserProfile(mUserProfileCallback);
            }
        } else {
            // 设置历史刷新
            mRefreshType = RefreshType.REFRESH_TYPE_HISTORY;
        }
        // 刷新记录
        mAdapter.queryTopicList(countsDelta);
    }

    /**
     * 刷新主题列表
     */
    protected void refresh() {
        // 刷新控件是否存在
        if (mPullToRefreshListView == null) {
            // Nothing to refresh once onDestroyView has cleared the control.
            return;
        }

        // 延迟500ms取刷新并将模式设置为最新
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView == null) {
                    return;
                }
                // 设置模式为最新
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                // 开始刷新
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * 刷新完成
     *
     * @param hasMoreData: 刷新到的数据条数
     */
    private void onRefreshComplete(int errorCode, int hasMoreData) {
        // 提示
        String msg = getString(R.string.pull_to_refresh_loading);
        // 执行结果成功
        if (errorCode == 0) {
            // 首次刷新完成
            if (isFirstRefresh) {
                // The first successful refresh always shows the completed label, whatever the
                // count; later ones report how many topics changed.
                isFirstRefresh = false;
                msg = getString(R.string.pull_to_refresh_completed);
            } else {
                // 判断是否是有效刷新
                if (hasMoreData == 0) {
                    // 根据刷新类型判断提示
                    if (mRefreshType == RefreshType.REFRESH_TYPE_LATEST) {
                        // A zero count picks its label by direction: latest gets the
                        // no-new-updates text, any other type gets the no-more-history text.
                        msg = getString(R.string.pull_to_refresh_lastupdatemsgzero);
                    } else {
                        msg = getString(R.string.pull_to_refresh_lasthistorymsgzero);
                    }
                } else {
                    // hasMoreData is the count from setUpdateList, not a flag; for example 3 is
                    // formatted into the count string.
                    msg = String.format(getString(
                            R.string.pull_to_refresh_lastupdatemsgcount),
                            hasMoreData);
                }
            }
        } else {
            // 执行失败,刷新失败
            msg = getString(R.string.pull_to_refresh_refresh_failed);
        }
        Log.d("TopicListFragment", msg);
        // The label goes to the header after a latest refresh and to the footer otherwise, which
        // also covers INIT and FINISHED.
        if (mRefreshType == RefreshType.REFRESH_TYPE_LATEST) {
            mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(msg);
        } else {
            mPullToRefreshListView.getLoadingLayoutProxy(false, true).setImmediateLabel(msg);
        }
        // 延时进行刷新完成
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView == null) {
                    return;
                }
                // 刷新结束
                mPullToRefreshListView.onRefreshComplete();
                // 模式改为双向
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
        }, 800);
        // 并且改为刷新完结
        mRefreshType = RefreshType.REFRESH_TYPE_FINISHED;
    }

    // TODO 主题列表操作
    /**
     * 重新更新整体对象
     */
    protected void reUpdateAllItems() {
        // Must run after every sort, add or remove so the drawn list matches mTopicItems; it
        // changes no data and does not notify the view.
        mAllItems.clear();
        mAllItems.addAll(mTopicItems);
    }

    /**
     * 更新主题列表
     *
     * @param topics : 新主题列表
     * @return 新增主题个数
     */
    protected int updateTopics(ArrayList<InterlocutionMsg> topics) {
        // Full rebuild: all three structures are cleared first. The return counts the kept topics,
        // so 5 topics with one lacking baby info return 4.
        int newTopicsCount = 0;

        // 清空旧数据
        mTopicItems.clear();
        mMapTopicItems.clear();
        mMapUserIdTopics.clear();

        // 遍历主题数据
        for (InterlocutionMsg topic : topics) {
            // 宝宝信息不存在,数据错误不显示
            if (topic.getBabyInfo() == null) {
                continue;
            }
            // 追加到列表中
            addTopicItem(createTopicItem(topic));
            // 计数+1
            newTopicsCount++;
        }

        // The order matters: sort first, then copy into mAllItems, then notify, so the view sees
        // the sorted order.
        sort();

        reUpdateAllItems();

        // 更新UI
        if (null != mZListView) {
            // mZListView is null before onViewCreated and after onDestroyView; the data is still
            // rebuilt then so the next view shows it.
            mZListView.notifyDataSetChanged();
        }

        return newTopicsCount;
    }

    /**
     * 根据Item状态创建新的 Item 对象(所有主题类型都需要重写)
     *
     * @param data: Item 绑定数据对象
     * @return 返回创建的 Item 对象
     */
    protected BabyTopicItem createTopicItem(InterlocutionMsg data) {
        // Both updateTopics and setUpdateList build items only through this hook, so an override
        // changes every item type created.
        return new BabyTopicItem(data);
    }

    /**
     * 添加主题到列表(添加到主题列表,以及 UserId 映射)
     *
     * @param topicItem : 添加的主题
     */
    protected void addTopicItem(BabyTopicItem topicItem) {
        // 添加到列表
        mTopicItems.add(topicItem);

        // 添加到 ID 映射表
        mMapTopicItems.put(topicItem.getId(), topicItem);

        // 添加到 UserID 映射表
        ArrayList<BabyTopicItem> userIdTopics = mMapUserIdTopics.get(topicItem.getUserId());
        // The per-user list is created on first use; the id map's put simply replaces any entry
        // already under the same id.
        if (null == userIdTopics) {
            userIdTopics = new ArrayList<BabyTopicItem>();
            mMapUserIdTopics.put(topicItem.getUserId(), userIdTopics);
        }
        userIdTopics.add(topicItem);
    }

    /**
     * 移除主题数据
     *
     * @param topicItem: 需要移除的主题 Item
     */
    protected void removeTopicItem(BabyTopicItem topicItem) {
        // 从列表移除
        mTopicItems.remove(topicItem);

        // 从 ID 映射中移除
        mMapTopicItems.remove(topicItem.getId());

        // 从 UserId 映射中移除
        ArrayList<BabyTopicItem> userIdTopics = mMapUserIdTopics.get(topicItem.getUserId());
        // Removes the item from all three structures; a user entry is dropped once its list is
        // empty, so user lookups never see empty lists.
        if (null != userIdTopics) {
            userIdTopics.remove(topicItem);
            // 如果列表被清空,则将映射关系移除
            if (userIdTopics.isEmpty()) {
                mMapUserIdTopics.remove(topicItem.getUserId());
            }
        }
    }

    /**
     * 给当前的主题列表增加新的主题列表
     *
     * @param topics: 需要更新列表
     * @return 更新的数量
     */
    protected int setUpdateList(ArrayList<InterlocutionMsg> topics) {
        // Merge without clearing. A known id gets its data replaced; it counts +1 only if its
        // modified time changed, since the continue skips the final increment. An unknown id is
        // added (+1). A deleted topic found locally is removed and counts twice, in its branch and
        // at the end. So new A, unchanged B and deleted C give 3; null input returns 0 without
        // sorting or redrawing.
        int totalUpdateCount = 0;
        if (topics != null) {
            // 标识数组修改
            for (InterlocutionMsg topic : topics) {
                // 宝宝信息不存在,数据错误不显示
                if (topic.getBabyInfo() == null) {
                    continue;
                }

                // 加入更新列表
                if (topic.isDeleted()) {
                    // 如果移除成功,才进行数据刷新
                    if (deleteTopicItem(topic.getId())) {
                        // 有数据删除,也可以视为更新了
                        totalUpdateCount++;
                    } else {
                        // 否则继续进行自后的操作
                        continue;
                    }
                } else {
                    // 尝试根据 Id 找到本地原本数据
                    BabyTopicItem originTopicItem = findTopicItem(topic.getId());
                    if (null != originTopicItem) {
                        // 判断时间是否是原来的时间,如果是不同,则可能是更新操作
                        if (originTopicItem.getModified().getTimeInMillis() != topic.getModified().getTimeInMillis()) {
                            totalUpdateCount++;
                        }
                        // The data is replaced in place, so the same item object keeps its entries
                        // in both maps.
                        originTopicItem.setTopicItem(topic);
                        continue;
                    } else {
                        // 添加新的主题
                        addTopicItem(createTopicItem(topic));
                    }
                }

                // 主题有效更新计数+1
                totalUpdateCount++;
            }

            sort();

            reUpdateAllItems();

            if (null != mZListView) {
                mZListView.notifyDataSetChanged();
            }
        }
        return totalUpdateCount;
    }

    /**
     * ----------代理方法-----------
     * 查询主题列表回调
     *
     * @param topics:    主题数据
     * @param errorCode: 错误码
     */
    @Override
    public void onQueryTopicListRes(ArrayList<InterlocutionMsg> topics, int errorCode) {
        // 是否有更新数据
        int hasNewTopics = 0;
        // On error the merge is skipped and the count stays 0, but onQueryRefresh still runs so
        // the indicator closes with the failed label.
        if (errorCode == 0) {
            // 获取更新条目数
            hasNewTopics = setUpdateList(topics);
        }
        // 刷新完成
        onQueryRefresh(hasNewTopics, errorCode);
    }

    /**
     * 主题列表刷新结束
     *
     * @param hasMoreData
     */
    protected void onQueryRefresh(int hasMoreData, int errorCode) {
        // The label is shown only while the view exists, but the state becomes FINISHED either way
        // so onDeleteTopicRes can apply deletions again.
        if (mPullToRefreshListView != null) {
            onRefreshComplete(errorCode, hasMoreData);
        }

        // 设置刷新状态为已完成
        mRefreshType = RefreshType.REFRESH_TYPE_FINISHED;

        // 如果有待处理的刷新任务,再次执行刷新
        if (mRefreshPending) {
            // Replays a refresh requested while the timer was running; the pending flag is
            // consumed right after.
            doRefreshInMainThread();
            mRefreshPending = false;
        }
    }

    /**
     * -------------------------
     * 排序操作
     */
    protected void sort() {
        // 排序
        Collections.sort(mTopicItems, new Comparator<ZListView.ZListItem>() {
            // The comparator is picked on every comparison: Guardian builds and the Toddler baby
            // type sort pinned topics first, and every other Toddler type sorts by modified time
            // only, ignoring pins.
            @Override
            public int compare(ZListView.ZListItem a1, ZListView.ZListItem a2) {
                BabyTopicItem babyTopicItem1 = (BabyTopicItem) a1;
                BabyTopicItem babyTopicItem2 = (BabyTopicItem) a2;
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    // Guardian 使用置顶排序
                    return sCmpTopmost.compare(babyTopicItem1, babyTopicItem2);
                } else {
                    // Toddler 根据类型排序
                    switch (mType) {
                        case TOPIC_COUNT_TYPE_BABY:
                            return sCmpTopmost.compare(babyTopicItem1, babyTopicItem2);
                        default:
                            return sCmpModified.compare(babyTopicItem1, babyTopicItem2);
                    }
                }
            }
        });
    }

    /**
     * 查找主题 Item
     *
     * @param topicId: 主题 ID
     * @return 返回查找到的主题出
     */
    protected BabyTopicItem findTopicItem(int topicId) {
        // SparseArray looks up by binary search over the keys and returns null for an unknown id.
        return mMapTopicItems.get(topicId);
    }

    /**
     * 删除主题 Item
     *
     * @param topicId:
     * @return true - 删除成功主题存在; false - 删除失败,主题不存在
     */
    protected boolean deleteTopicItem(int topicId) {
        // Returns true only when the id is present. It rebuilds mAllItems but does not notify;
        // onDeleteTopicRes notifies itself, and setUpdateList notifies after its own sort.
        BabyTopicItem topicItem = mMapTopicItems.get(topicId);
        if (null != topicItem) {
            // 主题存在,则删除主题
            removeTopicItem(topicItem);

            // 更新整体数据
            reUpdateAllItems();

            return true;
        } else {
            return false;
        }
    }

    /**
     * 系统推送消息变化代理方法
     */
    @Override
    public void onPushMessageChanged(int pushType, int appTag, int newPushValue, int oldPushValue) {
        // 主题推送且有新推送时刷新
        if (pushType == 1 && newPushValue > 0) {
            // 在主线程刷新主题列表
            runOnResume(new DoItOnResume() {
                // The refresh is deferred through runOnResume, as are the other callbacks here
                // that touch views.
                @Override
                public void doIt() {
                    // 刷新列表
                    refresh();
                }
            });
        }
    }

    /**
     * 在主线程刷新列表
     */
    public void doRefreshInMainThread() {
        // Coalesces bursts: the first call starts the one-second timer, and calls made while it
        // runs only set the pending flag, which onQueryRefresh replays once a query ends.
        if (!mIsRefreshTimerStarted) {
            startRefreshTimer();
        } else {
            mRefreshPending = true;
        }
    }

    /**
     * 开启倒计时
     */
    private void startRefreshTimer() {
        Log.d("TopicListFragment", "Start refresh timer......");
        // Only one timer task can be outstanding; a second start while one runs does nothing.
        if (mIsRefreshTimerStarted) {
            return;
        }
        mIsRefreshTimerStarted = true;
        // 创建 Timer
        if (null == mRefreshTimer) {
            // A daemon Timer, so its thread does not keep the process alive.
            mRefreshTimer = new Timer(true);
        }
        // 开启1秒倒计时进行数据刷新
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the refresh is posted to the
                // main-thread handler; the timer is stopped even when the fragment is detached and
                // the refresh is skipped, which resets the flags.
                BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            refresh();
                        }
                        // Stopping discards the Timer; the next startRefreshTimer creates a new
                        // one.
                        stopRefreshTimer();
                    }
                });
            }
        }, 1000);
    }

    /**
     * 停止倒计时
     */
    private void stopRefreshTimer() {
        Log.d("TopicListFragment", "Stop refresh timer......");
        mIsRefreshTimerStarted = false;
        // Clears the pending flag too, so a stop also drops any refresh queued during the
        // countdown.
        mRefreshPending = false;
        // 停止 timer
        if (null == mRefreshTimer) {
            return;
        }
        mRefreshTimer.cancel();
        mRefreshTimer.purge();
        mRefreshTimer = null;
    }

    // TODO 主题点击
    /**
     * 点击主题回调
     *
     * @param topic: 点击主题
     */
    protected void onClickTopic(InterlocutionMsg topic) {
        // 设置已读
        Interlocution.getInstance().setTopicRead(topic);
        // 打开主题
        ChatFragment chatFragment = ChatFragment.newInstance(topic.getBabyId(), topic.getId(), mEnableTopmost);
        // The topic is marked read before the chat opens; the chat receives the baby id, the topic
        // id and whether pinning is enabled.
        pushZFragment(chatFragment);
    }

    /**
     * 发起主题结果回调
     *
     * @param oldTopicId: 原主题 ID
     * @param topic:      主题
     * @param errorCode:  错误码
     */
    @Override
    public void onStartTopicRes(int oldTopicId, InterlocutionMsg topic, int errorCode) {
        // After a locally started topic is sent, its item takes the new data and is re-keyed from
        // the old id to the server id. The user map holds the same object and needs no change, and
        // the view is notified even on error.
        if (errorCode == 0) {
            // 更新主题数据,并以新 ID 重新映射
            BabyTopicItem topicItem = mMapTopicItems.get(oldTopicId);
            if (null != topicItem) {
                topicItem.setTopicItem(topic);
                mMapTopicItems.remove(oldTopicId);
                mMapTopicItems.put(topic.getId(), topicItem);
            }
        }
        mZListView.notifyDataSetChanged();
    }

    /**
     * 删除主题结果回调
     *
     * @param topic: 主题
     * @param state: 错误码
     */
    @Override
    public void onDeleteTopicRes(InterlocutionMsg topic, int state) {
        // 隐藏删除进度显示
        runOnResume(new DoItOnResume() {
            @Override
            public void doIt() {
                // Hidden with PROGRESS_TAG, the same tag the long-press menu shows it under.
                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), PROGRESS_TAG);
            }
        });
        // 只有没有刷新时进行刷新并且状态正常
        if (mRefreshType == RefreshType.REFRESH_TYPE_FINISHED && state == 0) {
            // The local item is removed only when no query is in flight (FINISHED) and the delete
            // succeeded; in INIT, LATEST or HISTORY it is left as is.
            if (deleteTopicItem(topic.getId())) {
                // 刷新展示数据
                mZListView.notifyDataSetChanged();
            }
        }
    }

    // TODO 主题删除
    /**
     * 超过 72 小时无法直接删除,弹出申请删除对话框
     */
    private void showOver72HourDialog(final InterlocutionMsg topicMsg) {
        // The message is picked by app variant; the rest of the dialog is the same for both.
        int messId;
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            messId = R.string.delete_over_72_hour_for_toddler;
        } else {
            messId = R.string.delete_over_72_hour_for_guardian;
        }
        final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
                messId,
                R.string.delete_apply,
                R.string.cancel,
                null);
        // Confirming sends the delete request and dismisses; cancelling only dismisses.
        dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                // 发送删除申请
                sendDeleteApply(topicMsg);
                // 关闭对话框
                dlg.dismiss();
            }

            @Override
            public void doNegativeClick() {
                // 取消操作,只关闭对话框
                dlg.dismiss();
            }
        });
        dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
    }

    /**
     * 发送删除申请(超过 72 小时,发送删除申请)
     */
    private void sendDeleteApply(InterlocutionMsg topicMsg) {
        // 判断网络是否联通
        if (!Network.isNetworkConnected()) {
            // 如果网络没有联通,则提示用户网络链接错误
            Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
            // With no connection only a toast is shown and no request is made.
            return;
        }
        // 显示转圈对话框
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000);
        // 确定社区ID,进行提交

        int communityId = 0;
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            if (!topicMsg.isCommunityUnknown()) {
                communityId = topicMsg.getCommunityId();
            }
        } else {
            communityId = BabyList.getInstance().getCommunityId();

        }
        // The result goes through runOnResume, which hides the spinner, combines the JSON body and
        // the transport error into one code, and shows the matching alert.
        NegotiationUtils.addSubjectType(communityId, topicMsg.getBabyId(), topicMsg, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long flags, String jsonContent, int errorCode) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        // 隐藏转圈对话框
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
                        // 获取错误码
                        int resultCode = NegotiationUtils.getErrorCode(jsonContent, errorCode);
                        // 显示提示信息
                        NegotiationUtils.showErrorAlert(TopicListFragment.this, resultCode);
                    }
                });
            }
        });
    }

    // TODO 用户档案更新
    protected Network.OnOpResult mUserProfileCallback = new Network.OnOpResult() {
        @Override
        public void onOpResult(long flags, String jsonContent, JSONObject jsonObject, int errCode) {
            // The profile holds the pinned order that sCmpTopmost reads, so a successful reload
            // re-sorts and redraws at once; then pinned topics not yet cached are fetched.
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    // 更新主题档案结果
                    if (errCode == 0) {
                        // 执行排序操作
                        sort();

                        // 重新构建整体数据
                        reUpdateAllItems();

                        // 刷新ZListView,立即反馈排序结果,不需要异步,避免刷新前页面更改不一致
                        if (null != mZListView) {
                            mZListView.notifyDataSetChanged();
                        }

                        // 如果启动了置顶功能,或者类型是ALL,则拉取置顶主题
                        if (mEnableTopmost || mType == TopicCountType.TOPIC_COUNT_TYPE_ALL) {
                            // 更新置顶条目,根据置顶操作,重新拉取置顶主题条目
                            queryTopmostTopics();
                        }
                    }
                }
            });
        }
    };

    /**
     * 拆分关闭菜单
     */
    protected void closeMenu() {
        // dismissAllowingStateLoss does not throw after the instance state is saved, which can
        // already be the case when onDestroyView calls this.
        ZDialogFragment.MenuDialogFragment fragment = (ZDialogFragment.MenuDialogFragment) getFragmentManager().findFragmentByTag(TAG_MENU_DELETE);
        // 关闭菜单
        if (null != fragment) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * 格式化主题标题
     *
     * @param type   :主题类型
     * @param title  :主题名称
     * @param fromId :为 -10002 时标记为私聊
     * @return 最终展示的主题名称
     */
    public static String formatTopicTitle(String type, String title, int fromId) {
        // For example, fromId -10002 with title "A" returns the private-chat string formatted with
        // "A"; any other fromId returns the title unchanged.
        if (fromId == -10002) {
            return BaseApplication.sharedApplication().getApplicationContext().getString(R.string.interlocution_chat_talk_private, title);
        }
        return title;
    }

    // TODO 置顶功能
    /**
     * Topmost topic operation
     */
    private void topmostTopic(int topicId, boolean topmost) {
        // 获取初始置顶列表
        ArrayList<Integer> originTopmostList = UserProfile.sInstance.getTopicTopmostArray();

        // 移除现有主题,去重操作
        if (null != originTopmostList) {
            // The cast selects remove(Object) instead of remove(int index), so the topic id is
            // removed by value and not used as a position.
            originTopmostList.remove((Integer) topicId);
        } else {
            originTopmostList = new ArrayList<Integer>();
        }
        // 如果是置顶操作,则将主题添加到首部前
        if (topmost) {
            // Pinning puts the id first; unpinning only removes it. For example [7, 3]: pin 3
            // gives [3, 7], and unpinning 7 from that gives [3].
            originTopmostList.add(0, topicId);
        }
        // 构建修改后的置顶列表
        JSONArray profileContent = Network.encodeArrayListInteger(originTopmostList);

        // 显示进度
        ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), "topic_topmost_progress", false);
        // 提交置顶操作
        UserProfile.submitUserProfile("conversationids", profileContent, new Network.OnOpResult() {
            @Override
            public void onOpResult(long flags, String jsonContent, JSONObject jsonObject, int errCode) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        // 隐藏进度显示
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "topic_topmost_progress");

                        if (errCode == 0) {
                            // 执行排序操作
                            sort();

                            // 重新构建全局数组
                            reUpdateAllItems();

                            // 更新列表显示
                            if (null != mZListView) {
                                mZListView.notifyDataSetChanged();
                            }

                            // 重置列表位置
                            if (null != mListView) {
                                // Scrolls to the top so a topic just pinned first can be seen.
                                mListView.setSelection(0);
                            }
                        } else {
                            // 提示操作失败
                            showAlert(R.string.comment_conversation_submitfail, "topic_topmost_fail");
                        }
                    }
                });
            }
        });
    }

    /**
     * 提示框
     *
     * @param messId:  提示信息 ID
     * @param diagTag: 提示 Tag
     */
    private void showAlert(int messId, String diagTag) {
        ZDialogFragment.ZAlertViewFragment.newInstance(messId).show(getFragmentManager(), diagTag);
    }

    /**
     * 查询顶置主题
     */
    protected void queryTopmostTopics() {
        // Nothing is pinned, so nothing needs fetching.
        ArrayList<Integer> topicTopmostArray = UserProfile.sInstance.getTopicTopmostArray();
        if (null == topicTopmostArray || topicTopmostArray.isEmpty()) {
            return;
        }

        // 遍历置顶主题是否缓存到本地
        ArrayList<Integer> needUpdateIds = new ArrayList<Integer>();
        // Only pinned ids not cached by Interlocution are requested, at most 100; with 150
        // uncached pinned ids the first 100 are asked for and the loop stops.
        for (int topicId : topicTopmostArray) {
            InterlocutionMsg msg = Interlocution.getInstance().getTopicById(topicId);
            // 存在本地,不查询
            if (null != msg) {
                continue;
            }
            // 如果需要更新的主题ID超过100,则不再添加
            if (needUpdateIds.size() >= 100) {
                break;
            } else {
                needUpdateIds.add(topicId);
            }
        }

        // 如果本地已经包含所有置顶数据,则不需要请求服务器
        if (needUpdateIds.isEmpty()) {
            return;
        }

        // 更新置顶主题数据
        Interlocution.getInstance().queryTopicIds(needUpdateIds);
    }

    /**
     * 查询置顶主题回调
     *
     * @param topicArray 主题数据
     * @param errCode    错误码
     */
    @Override
    public void onQueryTopicIdsRes(final ArrayList<InterlocutionMsg> topicArray, final int errCode) {
        // 在 MainLoop 线程执行主题更新
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {

                // 更新置顶数据成功
                if (errCode == 0) {
                    // 判断类型
                    if (mEnableTopmost || mType == TopicCountType.TOPIC_COUNT_TYPE_ALL) {
                        // The reply is used only where pinning applies; updateTopmostTopics does
                        // nothing in this class and takes effect in subclasses.
                        updateTopmostTopics(topicArray);
                    }
                }

            }
        });
    }

    /**
     * 更新置顶主题,存在于子类实现
     *
     * @param topicArray: 置顶主题
     */
    protected void updateTopmostTopics(ArrayList<InterlocutionMsg> topicArray) {
    }

    // TODO 菜单监听
    // Menu长按监听
    private class OnLongClickTopicProc implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // 剔除顶部 Header 的偏移量
            int listItemIdx = position - ((ListView) parent).getHeaderViewsCount();

            // Returning false leaves the press unhandled, so a click on a header or footer row
            // falls through.
            if (listItemIdx < 0 || listItemIdx >= mAllItems.size()) {
                return false;
            }
            // 获取条目数据
            ZListView.ZListItem zListItem = mAllItems.get(listItemIdx);
            if (!(zListItem instanceof BabyTopicItem)) {
                return false;
            }
            // 获取宝宝主题并检查参数
            BabyTopicItem topicItem = (BabyTopicItem) zListItem;
            if (null == topicItem.getData()) {
                return false;
            }
            // 获取当前策略
            final IStrategy strategy = BaseApplication.sharedApplication().getStrategy();
            // Without a strategy the delete permission cannot be checked, so no menu is shown.
            if (strategy == null) {
                return false;
            }
            // 查询当前主题是否是置顶主题
            boolean isTopmostTopic = UserProfile.sInstance.isTopicTopmost(topicItem.getId());

            // 菜单
            ArrayList<Integer> delArray = new ArrayList<Integer>();
            // 添加置顶菜单
            if (mType == TopicCountType.TOPIC_COUNT_TYPE_BABY || BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                // The entry is the opposite of the current state: unpin for a pinned topic, pin
                // otherwise.
                delArray.add(isTopmostTopic ? R.string.untopmost : R.string.topmost);
            }
            // 添加删除健
            // 判断在当前角色下是否有删除健
            boolean canDelInterlocution = strategy.canDelInterlocution(topicItem.mData);
            // 删除主题分 2 个方面
            // 1. 判断角色
            //      a. Toddler
            //          直接可以删除主题
            //      b. Guardian
            //          1) 是否属于所在社区
            //          2) 宝宝是否已毕业
            // 2. 判断可删除时间
            //      1) 判断主题是否已超过 72 小时
            //      2) 弹出提示框
            // 可删除性
            boolean canDel = false;
            // 72 小时外
            boolean over72Hour = false;

            // 判断主题是否已超过 72 小时
            if (EventOperation.checkOver72Hour(topicItem.mData.getCreated())) {
                over72Hour = true;
            }

            // 是否是未知共用组
            boolean nullCommunity = topicItem.mData.isCommunityUnknown();
            // 是否是该用户所在社区组
            boolean isUserCommunity = topicItem.mData.isBelongToCommunity();
            // 是否有删除权限
            if (canDelInterlocution) {
                // Example: a Guardian build with permission and a topic 80 hours old gives canDel
                // false in another or unknown community, and canDel true in the user's own
                // community if the baby has not graduated, which then needs the apply dialog. A
                // Toddler build with permission always gets canDel true.
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    // 未知社区或其他社区的主题,仅 72 小时内可删除
                    if (nullCommunity || !isUserCommunity) {
                        canDel = !over72Hour;
                    } else {
                        // 如果宝宝毕业了,不允许删除
                        if (!topicItem.getData().isGraduated()) {
                            canDel = true;
                        }
                    }
                } else {
                    // Toddler 可以直接删除
                    canDel = true;
                }
            }

            // 符合可删除主题条件且是 72 小时外,需要提示用户申请删除主题
            boolean alert72Hour = canDel && over72Hour;

            // 可删除时才提供删除选项
            if (canDel) {
                delArray.add(R.string.delete);
            }

            if (delArray.isEmpty()) {
                // With no entries the press is still consumed, but no menu appears.
                return true;
            }

            // A final copy so the anonymous click listener can capture it.
            final boolean finalAlert72Hour = alert72Hour;
            // 构建菜单
            final int[] menuIds = new int[delArray.size()];
            // The menu factory takes an int array of string ids; its row order matches delArray.
            for (int idx = 0; idx < delArray.size(); idx++) {
                menuIds[idx] = delArray.get(idx);
            }

            ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(0, menuIds, new ZDialogFragment.OnMenuClickListener() {
                @Override
                public void onClickItem(DialogInterface dialog, int which) {
                    // The row index maps back to the string id, which decides the action.
                    int menuId = menuIds[which];

                    // 置顶选项,直接进行置顶即可
                    if (menuId == R.string.untopmost || menuId == R.string.topmost) {
                        // 置顶操作
                        topmostTopic(topicItem.getId(), menuId != R.string.topmost ? false : true);
                    } else if (menuId == R.string.delete) {
                        // 删除操作
                        // 超过 72 小时,需申请删除
                        if (finalAlert72Hour) {
                            // 申请删除对话框
                            showOver72HourDialog(topicItem.mData);
                        } else {
                            // 直接删除主题
                            deletingTopicId = topicItem.getId();
                            // The progress dialog is shown only when the delete call returns a
                            // positive value; onDeleteTopicRes hides it by PROGRESS_TAG.
                            long flags = Interlocution.getInstance().deleteTopicById(deletingTopicId);
                            if (flags > 0) {
                                ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(), PROGRESS_TAG, true);
                            }
                        }
                    }
                }
            });

            // Shown under TAG_MENU_DELETE so closeMenu can find and dismiss it.
            menuFragment.show(requireFragmentManager(), TAG_MENU_DELETE);
            return true;
        }
    }

    // TODO 比较器
    private static final Comparator<BabyTopicItem> sCmpModified = new Comparator<BabyTopicItem>() {
        @Override
        public int compare(BabyTopicItem lhs, BabyTopicItem rhs) {
            // Newer first: lhs at 2000 ms and rhs at 1000 ms give delta -1000, so -1 and lhs comes
            // first. Comparing the sign avoids narrowing the long difference to int.
            long delta = rhs.getModified().getTimeInMillis() - lhs.getModified().getTimeInMillis();
            if (delta < 0) {
                return -1;
            } else if (delta > 0) {
                return +1;
            } else {
                return 0;
            }
        }
    };
    // 置顶比较
    private static final Comparator<BabyTopicItem> sCmpTopmost = new Comparator<BabyTopicItem>() {
        @Override
        public int compare(BabyTopicItem t1, BabyTopicItem t2) {
            // 查询两个条目在列表中的位置 (-1 表示未置顶)
            int index1 = UserProfile.sInstance.getTopicTopmostIndex(t1.getId());
            int index2 = UserProfile.sInstance.getTopicTopmostIndex(t2.getId());
            if (index1 == -1 && index2 == -1) {
                // 按时间排序
                return sCmpModified.compare(t1, t2);
            } else if (index1 == -1) {
                // 只有 t2 置顶, t1 后标记
                return 1;
            } else if (index2 == -1) {
                // 只有 t1 置顶, t1 先标记
                return -1;
            } else {
                // 置顶都标记,按照列表顺序标记
                return index1 - index2;
            }
        }
    };

    // TODO 数据绑定
    public class BabyTopicItem extends TopicListItem.AbsSubjectItem {
        /**
         * An inner class, so items can reach this fragment's state such as mEnableTopmost and
         * mZListView.
         */
        public BabyTopicItem(InterlocutionMsg data) {
            super(data);
        }

        @Override
        public void onClick() {
            // Clicks are ignored unless the fragment is resumed, so no chat is pushed from a
            // paused fragment.
            if (!isResumed())
                return;
            onClickTopic(getData());
        }

        @Override
        public void resendTopic() {
            super.resendTopic();

            // 刷新
            if (null != mZListView) {
                // The list is redrawn after a resend so the item shows its new state.
                mZListView.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isTopicTopmost() {
            // 如果未开启置顶功能,该类型都不为置顶
            if (!mEnableTopmost) {
                return false;
            }
            return super.isTopicTopmost();
        }

        @Override
        public int getItemViewType() {
            // Uses type 21, one of the ids counted by ItemViewCount.
            return ItemViewType_BabyTopicItem;
        }
    }
}
