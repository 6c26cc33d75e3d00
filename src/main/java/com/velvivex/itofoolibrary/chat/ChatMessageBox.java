package com.velvivex.itofoolibrary.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.ReplyInterlocutionList;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoo.event.EventOperation;

/**
 * The list of replies of a Q&A chat: pull down for history, pull up for newer replies, the
 * long-press menu of a reply, and the scroll to a quoted reply.
 */
public class ChatMessageBox extends ChatFragment.ChatModel
        implements AbsListView.RecyclerListener, AdapterView.OnItemLongClickListener, ReplyInterlocutionList.IReplyInterlocutionListContextDelegate,
        ChatMessageData.IPushMessageChangedDelegate, UserInfoList.IUserInfoListDelegate,
        UserIdentityInfoList.IIdentityInfoDelegate {
    private static final String TAG_MENU_REPLY_INTERLOCUTION = "menu_reply_interlocution";

    private boolean mNeedCheckPushMessage = false;

    final ChatMessageBoxItems mItems = new ChatMessageBoxItems(this);
    PullToRefreshListView mPullToRefreshListView;
    ListView mListView;
    MessageBoxListAdapter mAdapter;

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
            return mItems.getItem(position).getItemView(position, view, parent);
        }
    }

    public ChatMessageBox(ChatFragment reference) {
        super(reference);
        // paired with onDestroy
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
    }

    public ChatMessageBoxItems getChatMsgItems() {
        return mItems;
    }

    @Override
    public void onViewCreated(View view, boolean restore, boolean initedBefore) {
        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.message_box);
        mListView = mPullToRefreshListView.getRefreshableView();

        ILoadingLayout startLabels = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getReference().getString(R.string.chat_dragforupdating));
        startLabels.setReleaseLabel(getReference().getString(R.string.chat_droptoloading));
        startLabels.setRefreshingLabel(getReference().getString(R.string.chat_loading_history));

        ILoadingLayout endLabels = mPullToRefreshListView.getLoadingLayoutProxy(false, true);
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

        // the items are rebuilt from the data before the adapter is attached
        mItems.onMessageListChanged(true);

        mAdapter = new MessageBoxListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setRecyclerListener(this);
        mListView.setOnItemLongClickListener(this);

        // a fresh view, or one with nothing to show, fetches the newest replies
        if (!restore || mItems._msgItems.isEmpty()) {
            refreshOnLayout();
        } else {
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            scrollToBottomInside();
        }
    }

    private void refreshOnLayout() {
        mPullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPullToRefreshListView == null) {
                            return;
                        }
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mPullToRefreshListView.setRefreshing(true);
                    }
                }, 150);
            }
        });
    }

    public void onResume() {
        if (mPullToRefreshListView != null) {
            checkPushMessage();
        }
    }

    @Override
    public void onDestroyView() {
        hideMsgMenu();
        if (mPullToRefreshListView != null) {
            mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
            mListView.setOnItemLongClickListener(null);
        }
        mPullToRefreshListView = null;
        mListView = null;
        mAdapter = null;
    }

    @Override
    public void onDestroy() {
        UserIdentityInfoList.sInstance.unregisterDelegate(this);
        UserInfoList.getInstance().delDelegate(this);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        mItems.recycleView(view);
    }

    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void scrollToBottomInside() {
        if (mListView != null && mAdapter != null) {
            mListView.setSelection(mAdapter.getCount() - 1);
        }
    }

    /**
     * Long press on a reply row (text or image) opens its menu; an image also opens it from its own
     * long-click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView == null) {
            return false;
        }
        int index = position - mListView.getHeaderViewsCount();
        if (index < 0 || index >= mItems.getCount()) {
            return false;
        }
        ChatMessageBoxItems.MessageBoxItem item = mItems.getItem(index);
        View itemView = item.getItemView();
        showMsgMenu(item.getReplyInterlocution(), itemView != null ? (WebImageView) itemView.findViewById(R.id.item_image) : null);
        return true;
    }

    // ---- push ----

    @Override
    public void onPushMessageChanged() {
        if (mPullToRefreshListView == null) {
            return;
        }
        checkPushMessage();
    }

    /**
     * A pending push for this topic fetches the newer replies; a running refresh defers it.
     */
    public void checkPushMessage() {
        if (!getMsgData().hasPushMessage()) {
            return;
        }
        if (mPullToRefreshListView.isRefreshing()) {
            mNeedCheckPushMessage = true;
            return;
        }
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mPullToRefreshListView.setRefreshing(true);
    }

    // ---- user info ----

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        if (userInfo != null && !mItems.getQueryedList().contains(userInfo.userId)) {
            mItems.getQueryedList().add(userInfo.userId);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onIdentityListChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo identityInfo) {
        notifyDataSetChanged();
    }

    // ---- reply list events ----

    @Override
    public void onListChanged(int interlocutionId, boolean updateLastTimeTag) {
        if (mPullToRefreshListView == null) {
            return;
        }
        mItems.onMessageListChanged(true);
        notifyDataSetChanged();
    }

    @Override
    public void onUnReadInfoChanged(int interlocutionId, int unReadCount, int unReadId) {
        ReplyInterlocutionList.updateReplyUnread(interlocutionId, unReadCount, unReadId);
    }

    @Override
    public void onSyncReplyInterlocution(int interlocutionId, int errorCode, int addedSize,
                                         boolean withScroll, boolean jumpUnRead, int unReadMsgID) {
        if (mPullToRefreshListView == null) {
            return;
        }
        boolean isHistory = !withScroll;
        if (jumpUnRead && unReadMsgID != 0) {
            jumpToMessage(unReadMsgID);
        } else if (withScroll) {
            scrollToBottomInside();
        }
        if (errorCode == 0) {
            ReplyInterlocutionList.clearReplyUnread(interlocutionId);
        }
        setRefreshComplete(errorCode, addedSize, isHistory);
    }

    @Override
    public void onReplyInterlocutionSuccess(int parentInterlocutionId, int oldInterlocutionId, int newInterlocutionId) {
        if (mPullToRefreshListView == null) {
            return;
        }
        mItems.onMessageListChanged(true);
        notifyDataSetChanged();
        scrollToBottomInside();
    }

    @Override
    public void onReplyInterlocutionError(int parentInterlocutionId, int interlocutionId, int errorCode) {
        if (mPullToRefreshListView == null) {
            return;
        }
        mItems.onReplyError(interlocutionId, errorCode);
        notifyDataSetChanged();
    }

    @Override
    public void onDeleteInterlocution(int parentInterlocutionId, int currentInterlocutionId, int errorCode) {
        if (mPullToRefreshListView == null) {
            return;
        }
        if (errorCode == 0) {
            mItems.onMessageDeleted(currentInterlocutionId, 0);
            notifyDataSetChanged();
        } else {
            Context context = getReference().getActionBarBaseActivity();
            Toast.makeText(context, String.format(context.getString(R.string.chat_delete_msg_error), errorCode), Toast.LENGTH_LONG).show();
        }
    }

    private void setRefreshComplete(int result, int count, boolean isHistory) {
        String immediateLabel;
        if (result == 0) {
            if (count == 0) {
                immediateLabel = getReference().getString(isHistory ? R.string.chat_lasthistoryzero : R.string.chat_lastupdatezero);
            } else {
                immediateLabel = String.format(getReference().getString(R.string.chat_lastupdatecount), count);
            }
        } else {
            immediateLabel = getReference().getString(R.string.chat_refresh_failed);
        }
        mPullToRefreshListView.getLoadingLayoutProxy(isHistory, !isHistory).setImmediateLabel(immediateLabel);

        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView != null) {
                    mPullToRefreshListView.onRefreshComplete();
                    if (mPullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    if (mNeedCheckPushMessage) {
                        mNeedCheckPushMessage = false;
                        checkPushMessage();
                    }
                }
            }
        }, 800);
    }

    // ---- quote ----

    private void jumpToMessage(int id) {
        if (mListView == null) {
            return;
        }
        int index = mItems.getItemIndexById(id);
        if (index >= 0) {
            mListView.setSelection(index + mListView.getHeaderViewsCount());
        }
    }

    public void jumpToQuote(ReplyInterlocution quote) {
        jumpToMessage(quote.id);
    }

    // ---- menu ----

    /**
     * Long press on a reply: copy (text), quote and delete (when the strategy allows it; after 10
     * minutes in a community the fragment asks for a delete application instead).
     */
    public void showMsgMenu(final ReplyInterlocution msg, final WebImageView imageView) {
        if (msg.deleted) {
            return;
        }
        final boolean isText = Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(msg.mime);
        final boolean canQuote = msg.id > 0 && getReference().canMessageQuoteReply(msg);
        IStrategy strategy = BaseApplication.sharedApplication().getStrategy();
        final boolean canDelete = msg.id > 0 && strategy != null && strategy.canDelReplyInterlocution(msg);
        if (!isText && !canQuote && !canDelete) {
            return;
        }

        int count = (isText ? 1 : 0) + (canQuote ? 1 : 0) + (canDelete ? 1 : 0);
        final int[] itemIds = new int[count];
        int[] itemTitles = new int[count];
        int index = 0;
        if (canDelete) {
            itemTitles[index] = R.string.recall;
            itemIds[index++] = 0;
        }
        if (isText) {
            itemTitles[index] = R.string.copy;
            itemIds[index++] = 1;
        }
        if (canQuote) {
            itemTitles[index] = R.string.reply;
            itemIds[index] = 2;
        }

        ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(0,
                itemTitles, new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (itemIds[which]) {
                            case 0:
                                deleteMessage(msg);
                                break;
                            case 1:
                                copyText(msg);
                                break;
                            case 2:
                                getReference().mMessageQuote.setQuoteReply(msg);
                                break;
                            default:
                                break;
                        }
                    }
                });
        menu.show(getReference().getFragmentManager(), TAG_MENU_REPLY_INTERLOCUTION);
    }

    private void hideMsgMenu() {
        ChatFragment fragment = getReference();
        if (fragment == null || fragment.getFragmentManager() == null) {
            return;
        }
        ZDialogFragment.MenuDialogFragment f = (ZDialogFragment.MenuDialogFragment)
                fragment.getFragmentManager().findFragmentByTag(TAG_MENU_REPLY_INTERLOCUTION);
        if (f != null) {
            f.dismissAllowingStateLoss();
        }
    }

    private void deleteMessage(ReplyInterlocution msg) {
        InterlocutionMsg topic = Interlocution.getInstance().getTopicByIdUnLoadDB(msg.replyTo);
        boolean inCommunity = topic != null && topic.isBelongToCommunity();
        if (inCommunity && EventOperation.checkOver10Minute(msg.getCreated())) {
            getReference().showOver10MinuteDialog(msg, topic);
        } else {
            ReplyInterlocutionList.deleteMessage(msg.replyTo, msg.id);
        }
    }

    private void copyText(ReplyInterlocution msg) {
        ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Itofoo Message", msg.content));
    }

    // ---- keyboard ----

    public void onImeStateChanged(boolean show) {
        if (show && mListView != null) {
            mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    ListView lv = (ListView) v;
                    lv.smoothScrollToPosition(lv.getCount() - 1);
                }
            });
        }
    }
}
