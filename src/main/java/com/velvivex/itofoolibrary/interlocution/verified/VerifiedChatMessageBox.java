/*
 * Drives the message list of a verified-chat screen. It binds a pull-to-refresh list to a
 * VerifiedChatMessageBoxItems collection: pulling from the top asks the message data for older
 * messages, and pulling from the bottom asks for newer ones. The list is redrawn when user or
 * identity info changes, when sync replies arrive, and when reply, delete or confirm results come
 * back. View fields are set in onViewCreated and cleared in onDestroyView, so most callbacks first
 * check the list view for null. A push message that arrives during a refresh is held back by a
 * flag and checked again once that refresh completes.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.ReplyVerified;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.util.TextUtility;

public class VerifiedChatMessageBox extends VerifiedChatFragment.VerifiedChatModel
                                    implements AbsListView.RecyclerListener, AdapterView.OnItemLongClickListener,
                                               UserInfoList.IUserInfoListDelegate,UserIdentityInfoList.IIdentityInfoDelegate,
                                               VerifiedChatMessageData.IChatDelegate{
    /**
     * Set by checkPushMessage when a push message is found while a refresh is still running. The
     * delayed runnable in setRefreshComplete clears it and repeats the check, so the push is
     * handled after the current refresh rather than lost.
     */
    private boolean mNeedCheckPushMessage = false;

    VerifiedChatMessageBoxItems mItems = new VerifiedChatMessageBoxItems(this);
    PullToRefreshListView mPullToRefreshListView;
    ListView mListView;
    MessageBoxListAdapter mAdapter;

    /**
     * A thin adapter whose every call goes to mItems, so counts, ids and view types always come
     * from the same collection that the refresh callbacks rebuild.
     */
    class MessageBoxListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mItems.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mItems.getViewTypeCount();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Each item builds or rebinds its own row from the recycled view. View types also come
            // from mItems, so ListView only hands an item a recycled view of its own type.
            return mItems.getItem(position).getItemView(position, view, parent);
        }
    };

    /**
     * Registers with two shared info lists. onDestroy must be called to remove these
     * registrations, or the shared lists keep notifying this object.
     */
    public VerifiedChatMessageBox(VerifiedChatFragment parent) {
        super(parent);
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
    }

    public void onDestroy() {
        UserIdentityInfoList.sInstance.unregisterDelegate(this);
        UserInfoList.getInstance().delDelegate(this);
    }

    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo identityInfo){
        // A user id goes into the queried list only the first time it is seen, so a later change
        // for the same user does not redraw. The adapter is null before onViewCreated and after
        // onDestroyView, hence the check.
        if(identityInfo !=null&&!mItems.getQueryedList().contains(identityInfo.userId)){
           mItems.getQueryedList().add(identityInfo.userId);
            if(mAdapter !=null){
               mAdapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onIdentityListChanged(){
        if(mAdapter !=null){
           mAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onUserInfoChanged(UserInfo userInfo){
        if(userInfo !=null&&!mItems.getQueryedList().contains(userInfo.userId)){
            mItems.getQueryedList().add(userInfo.userId);
            if(mAdapter !=null) {
               mAdapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onPushMessageChanged() {
        // Push changes are ignored while no view exists, because checkPushMessage uses the list
        // view without a null check.
        if(mPullToRefreshListView == null) {
            return;
        }
        checkPushMessage();
    }

    public void onViewCreated(View view, boolean restore, boolean initedBefore) {
        mPullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.message_box);
        mListView = mPullToRefreshListView.getRefreshableView();

        // The (true, false) proxy is the start, or top, layout used for loading history. The
        // (false, true) proxy below is the end, or bottom, layout used for loading new messages.
        ILoadingLayout startLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
        startLabels.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
        startLabels.setRefreshingLabel(getReference().getString(R.string.chat_loading_history));

        ILoadingLayout endLabels = mPullToRefreshListView
                .getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
        endLabels.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
        endLabels.setRefreshingLabel(getReference().getString(R.string.chat_loading));

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getMsgData().getOldMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getMsgData().getNewMessages();
            }
        });

        // When the screen was set up before, the items are rebuilt from the current message data
        // before the adapter is attached.
        if (initedBefore) {
            mItems.onMessageListChanged(true);
        }

        mAdapter = new MessageBoxListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setRecyclerListener(this);

        // A fresh screen, or a restored one with no items, starts an automatic refresh from the
        // bottom. A restored screen that already has items just enables pulling in both
        // directions.
        if (restore == false || mItems._msgItems.isEmpty()) {
           refreshOnLayout();
        } else {
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            if (restore == false) {
                mListView.setSelection(mListView.getCount()-1);
            }
        }
    }

    // Starts a refresh from the end once the list has been laid out.
    private void refreshOnLayout() {
        mPullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so only the first layout after setup starts a
                // refresh. The null check inside the delayed run covers a view destroyed during
                // the 150 ms wait.
                v.removeOnLayoutChangeListener(this);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPullToRefreshListView == null) {
                            return;
                        }
                        // The mode is switched to PULL_FROM_END before setRefreshing. This makes
                        // the refresh run from the bottom, which is wired to getNewMessages.
                        // setRefreshComplete later restores BOTH.
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mPullToRefreshListView.setRefreshing(true);
                    }
                }, 150);
            }
        });
    }

    public void onDestroyView() {
        // After this, mPullToRefreshListView is null, and the callbacks that check it return early
        // instead of touching a dead view.
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
        mPullToRefreshListView = null;
        mListView = null;
        mAdapter = null;
    }

    public void checkPushMessage() {
        if (getMsgData().hasPushMessage()) {
            // The check is deferred instead of starting a second refresh on top of the running
            // one.
            if (mPullToRefreshListView.isRefreshing()) {
                mNeedCheckPushMessage = true;
                return;
            }
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            mPullToRefreshListView.setRefreshing(true);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        mItems.recycleView(view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(mListView == null) {
            return false;
        }

        // The listener's position counts header rows, while mItems does not. For example, with one
        // header, tapped position 3 maps to item 2.
        position = position - mListView.getHeaderViewsCount();
        VerifiedChatMessageBoxItems.MessageBoxItem item = mItems.getItem(position);
        if(item != null) {
            TextView tv = (TextView)item.getItemView().findViewById(R.id.item_content);
            // Installs the custom link movement method on the long-pressed message text. Returning
            // true consumes the long click.
            tv.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
            return true;
        }
        return false;
    }

    public PullToRefreshListView getListView() {
        return mPullToRefreshListView;
    }

    @Override
    public void onListChanged(int notifyType, boolean res) {
        if(mPullToRefreshListView == null) {
            return;
        }
        // The list is rebuilt only on a true result; notifyType is not used here.
        if(res) {
            mItems.onMessageListChanged(res);
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onSyncReplyInterlocution(int type, int resultCode, int message_count,
                                         boolean isHistory, boolean isFirst, int errorCode) {
        // Like onSyncReply, this path checks for a destroyed view before scrolling and
        // completing the refresh.
        if(mPullToRefreshListView == null) {
            return;
        }
        // Newer messages jump the list to the bottom, while loaded history keeps the current
        // scroll position.
        if(!isHistory) {
            scrollToBottomInside(true);
        }
        setRefreshComplete(resultCode, message_count, isHistory);
    }

    @Override
    public void onSyncReply(int resultCode, int message_count, boolean isHistory) {
        if(mPullToRefreshListView == null) {
            return;
        }
        if(!isHistory) {
            scrollToBottomInside(true);
        }
        setRefreshComplete(resultCode, message_count, isHistory);
    }

    protected void scrollToBottomInside(boolean animate) {
        // Selects the last row. With 10 rows, position 9 is selected.
        mListView.setSelection(mAdapter.getCount()-1);
    }

    public void onReplyVerifiedResponse(int requestId, ReplyVerified verified, int resultCode) {
        // A result code of 0 means success here. The fragment is notified whatever the result.
        if(resultCode == 0) {
            mItems.onMessageAdd(verified);
            mAdapter.notifyDataSetChanged();
            scrollToBottomInside(true);
        }
        getReference().onResponseVerified(verified,resultCode);
    }

    public void onVerifiedMessageDelete(int requestId, ReplyVerified verified,
                                        int resultCode) {
        if(resultCode == 0) {
            mItems.onMessageRemove(verified);
            mAdapter.notifyDataSetChanged();
        }
        getReference().onVerifiedMessageDelete(verified, resultCode);
    }

    public void onVerifiedMessageConfirm(int requestId,ReplyVerified verified,int resultCode){
        if(resultCode == 0) {
            // The old entry is removed before the updated one is added, so the confirmed message
            // is not listed twice.
            mItems.onMessageRemove(verified);
            mItems.onMessageAdd(verified);
            mAdapter.notifyDataSetChanged();
            scrollToBottomInside(true);
        }
        getReference().onVerifiedMessageConfirm(verified, resultCode);
    }

    @Override
    public void onTopicDeleted(InterlocutionMsg im) {
        getReference().onTopicDeleted();
    }

    /**
     * Picks the label shown as the refresh ends. For example, result 0 with count 5 formats
     * chat_lastupdatecount with 5. Result 0 with count 0 shows the history-zero or update-zero
     * text, and any nonzero result shows chat_refresh_failed. The label goes on the top layout for
     * history and the bottom layout otherwise.
     */
    private void setRefreshComplete(int result, int count, boolean isHistory) {
        String refreshingLabel = getReference().getString(R.string.chat_refreshend);
        String immediateLabel = null;
        if(result == 0) {
            if(count == 0) {
                if(isHistory) {
                    immediateLabel = getReference().getString(R.string.chat_lasthistoryzero);
                } else {
                    immediateLabel = getReference().getString(R.string.chat_lastupdatezero);
                }
            } else {
                immediateLabel = String.format(getReference().getString(R.string.chat_lastupdatecount), count);
            }
        } else {
            immediateLabel = getReference().getString(R.string.chat_refresh_failed);
        }

        if(isHistory) {
            mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(immediateLabel);
        } else {
            mPullToRefreshListView.getLoadingLayoutProxy(false, true).setImmediateLabel(immediateLabel);
        }

        // The refresh is completed 800 ms later so the label stays visible. That runnable also
        // restores BOTH mode after refreshOnLayout or checkPushMessage set PULL_FROM_END, and
        // reruns a deferred push check.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mPullToRefreshListView != null) {
                    mPullToRefreshListView.onRefreshComplete();
                    if(mPullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH){
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    if(mNeedCheckPushMessage) {
                        mNeedCheckPushMessage = false;
                        checkPushMessage();
                    }
                }
            }
        }, 800);
    }

    /**
     * When the keyboard opens, the scroll waits for the next layout, after the list has been
     * resized, and then smoothly moves to the last row. A closing keyboard does nothing.
     */
    public void onImeStateChanged(boolean show) {
        if(show) {
            mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    ListView lv = (ListView) v;
                    lv.smoothScrollToPosition(lv.getCount() - 1);
                }
            });
        }
    }
}
