package com.velvivex.itofoolibrary.im.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.IStrategy;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.IMPush;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;

import java.io.File;

public class GroupChatMessageBox extends GroupChatFragment.GroupChatModel
        implements AbsListView.RecyclerListener, AdapterView.OnItemLongClickListener, GroupChatMessageData.IGroupChatMessageDelegate,
        UserInfoList.IUserInfoListDelegate, UserIdentityInfoList.IIdentityInfoDelegate {

    private static final String TAG_MENU_REPLY_INTERLOCUTION = "menu_reply_interlocution";

    protected PullToRefreshListView mPullToRefreshListView;
    protected ListView mListView;
    protected GroupChatMessageBoxItems mItems = new GroupChatMessageBoxItems(this);

    private LinearLayout mFloatingLayer;
    private TextView mUnreadTextView;
    protected MessageBoxListAdapter mAdapter;

    private boolean mNeedResumeToastNewMsg;

    public GroupChatMessageBox(GroupChatFragment reference) {
        super(reference);
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
    }

    @Override
    public void onViewCreated(View view, boolean isOrientationChange, boolean hasSavedStatus) {
        mPullToRefreshListView = view.findViewById(R.id.message_box);
        mListView = mPullToRefreshListView.getRefreshableView();
        mFloatingLayer = view.findViewById(R.id.chat_floating_layer);
        mUnreadTextView = view.findViewById(R.id.chat_unread_text);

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

        mItems.onMessageListChanged(true);

        mAdapter = new MessageBoxListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setRecyclerListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("checkUnReadMsgViewed", "onScroll first=" + firstVisibleItem + ",visible=" + visibleItemCount + ", total=" + totalItemCount);
                if (mListView == null)
                    return;

                checkUnReadMsgViewed();
            }
        });

        mFloatingLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMsgData().getUnreadMessages();
            }
        });

        if (!isOrientationChange) {
            mListView.setSelection(mListView.getCount() - 1);
        }

        if (!getMsgData().isUpdated()) {
            refreshOnLayout();
        } else {
            if (!isOrientationChange) {
                getMsgData().getNewMessages();
            }
        }

        refreshUnReadUI();
    }

    private void refreshOnLayout() {
        mPullToRefreshListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                v.removeOnLayoutChangeListener(this);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPullToRefreshListView == null)
                            return;

                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        mPullToRefreshListView.setRefreshing(true);
                    }
                }, 150);
            }
        });
    }

    private void refreshUnReadUI() {
        String text = null;
        if (!getMsgData().isUnReadEmpty()) {
            int count = getMsgData().getUnReadMsgCount();
            if (count > 0) {
                text = mUnreadTextView.getContext().getString(R.string.chat_unread_format, count);
            }
        }

        if (text == null) {
            mFloatingLayer.setVisibility(View.GONE);
            mUnreadTextView.setText(text);
            return;
        }

        mUnreadTextView.setText(text);
        mFloatingLayer.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDestroyView() {
        hideDeleteEventMenu();
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
        mPullToRefreshListView = null;
        mListView.setOnScrollListener(null);
        mListView = null;
        mAdapter = null;
        mFloatingLayer = null;
        mUnreadTextView = null;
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

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        if (userInfo == null)
            return;

        if (mItems.getQueryedList().contains(userInfo.userId))
            return;

        mItems.getQueryedList().add(userInfo.userId);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo info) {
        if (info == null)
            return;

        if (mItems.getQueryedList().contains(info.userId))
            return;

        mItems.getQueryedList().add(info.userId);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onIdentityListChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListView == null)
            return false;

        int lastIndex = position - mListView.getHeaderViewsCount();
        GroupChatMessageBoxItems.MessageBoxItem item = mItems.getItem(lastIndex);
        if (item != null) {
            TextView textView = item.getItemView().findViewById(R.id.item_content);
            textView.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());

            WebImageView imageView = item.getItemView().findViewById(R.id.item_image);

            showMsgMenu(item.mData, imageView);
            return true;
        }

        return false;
    }

    public PullToRefreshListView getListView() {
        return mPullToRefreshListView;
    }

    private void toastDeleteMessageError(int errorCode) {
        Context context = getReference().getActionBarBaseActivity();
        if (errorCode != 403) {
            Toast.makeText(context, String.format(context.getString(R.string.chat_delete_msg_error), errorCode), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.event_modify_1076, Toast.LENGTH_LONG).show();
        }
    }

    private void enableSendButton(boolean enabled) {
        mReference.get().mInputBox.getSendButton().setEnabled(enabled);
    }

    protected String getShowNameByData(Context context, ChatMessage data) {
        GroupChatMessageData groupChatMessageData = getMsgData();
        if (groupChatMessageData._dataExtra.isUserInTeacher(data.from)) {
            return groupChatMessageData._dataExtra.getTeacherShowName(context, data.from);
        } else if (groupChatMessageData._dataExtra.isUserInGuardian(data.from)) {
            return groupChatMessageData._dataExtra.getGuardianShowName(context, data.from);
        } else if (data.from_extra != null) {
            GroupChatDataExtra dataExtra = new GroupChatDataExtra(data.from_extra);
            if (dataExtra.isUserInTeacher(data.from)) {
                return dataExtra.getTeacherShowName(context, data.from);
            } else if (dataExtra.isUserInGuardian(data.from)) {
                return dataExtra.getGuardianShowName(context, data.from);
            }
        }

        return "";
    }

    private void scrollToBottomInside(boolean shouldAnimate) {
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    private void scrollToUnReadMsg(String unreadMsgId) {
        scrollToMessage(unreadMsgId);
    }

    private void scrollToMessage(String unreadMsgId) {
        int index = mItems.getItemIndexById(unreadMsgId);
        if (index == -1)
            return;

        mListView.setSelection(index);
    }

    private void checkUnReadMsgViewed() {
        if (getMsgData().isUnReadEmpty())
            return;

        String unreadMsgId = getMsgData().getUnReadMsgId();
        int firstVisibleItem = mListView.getFirstVisiblePosition();
        int lastVisibleItem = mListView.getLastVisiblePosition();
        for (int cur = firstVisibleItem; cur < lastVisibleItem;) {

            if (cur < 0 || cur >= mItems._msgItems.size()) {
                break;
            }

            if (mItems._msgItems.get(cur).mData.id.equals(unreadMsgId)) {
                Log.d("checkUnReadMsgViewed", "visited first=" + firstVisibleItem + ",last=" + lastVisibleItem + ",unReadMsgId=" + unreadMsgId);
                getMsgData().clearUnReadInfo();
                refreshUnReadUI();
                break;
            }

            cur++;
        }
    }

    public void showMsgMenu(final ChatMessage msg, final WebImageView imageView) {
        if (msg.isdeleted()) {
            return;
        }

        FragmentManager fm = getReference().getFragmentManager();

        String contentType = msg.getContentType();
        final IStrategy strategy = BaseApplication.sharedApplication().getStrategy();
        final boolean needLongMenu = strategy != null && (strategy.canDelGroupInterlocution(msg) && !"vehicle/*".equals(contentType));
        final int communityId = getReference().getCommunityIdByGroupExtra(getReference().getJsonGroupWithExtra());
        final boolean isOpen = getReference().isOpen(getReference().getJsonGroupWithExtra());
        final boolean over10Minute = EventOperation.checkOver10Minute(msg.time);
        final boolean isShowOver10MinuteDlg = communityId > 0 && over10Minute;
        final boolean isHasRecall = needLongMenu && isOpen && (communityId > 0 || !over10Minute);
        final boolean isTextContent = Mime.isMimePlainText(contentType);
        final boolean isImageContent = Mime.isMimeImage(contentType);
        Uri readImgUri = null;
        if (isImageContent) {
            readImgUri = getImageUriByMessage(msg, imageView);
        }
        final Uri imgUri = readImgUri;
        if (imgUri != null)
        {
            Log.d("showMsgMenu","Image Uri: " + imgUri.toString());
        }

        boolean isHasShare = imgUri != null;
        boolean isHasReplyAt = !msg.isLocal() && getReference().canMessageQuoteReply(msg);
        boolean isHasSaveToLocal = !msg.isLocal() && imgUri != null;
        boolean canForwardMsg = getReference().canForwardMsg(msg);

        if (!isHasRecall && !isTextContent && !isHasShare && !isHasReplyAt && !isHasSaveToLocal && !canForwardMsg) {
            return;
        }

        int buttonCount = 0;
        if (isHasRecall) {
            buttonCount++;
        }
        if (isTextContent) {
            buttonCount++;
        }
        if (isHasShare) {
            buttonCount++;
        }
        if (isHasReplyAt) {
            buttonCount++;
        }

        if(isHasSaveToLocal) {
            buttonCount++;
        }

        if(canForwardMsg){
            buttonCount++;
        }

        final int[] itemIds = new int[buttonCount];
        int[] itemTitle = new int[buttonCount];

        int itemIndex = 0;
        if(isHasRecall){
            itemTitle[itemIndex] = R.string.recall;
            itemIds[itemIndex] = 0;
            itemIndex++;
        }

        if(isTextContent){
            itemTitle[itemIndex] = R.string.copy;
            itemIds[itemIndex] = 1;
            itemIndex++;
        }

        if(isHasShare){
            itemTitle[itemIndex] = R.string.share;
            itemIds[itemIndex] = 2;
            itemIndex++;
        }

        if(isHasReplyAt){
            itemTitle[itemIndex] = R.string.reply;
            itemIds[itemIndex] = 3;
            itemIndex++;
        }

        if(isHasSaveToLocal){
            itemTitle[itemIndex] = R.string.save;
            itemIds[itemIndex] = 4;
            itemIndex++;
        }

        if(canForwardMsg){
            itemTitle[itemIndex] = R.string.forward;
            itemIds[itemIndex] = 5;
        }

        ZDialogFragment.MenuDialogFragment menuDf = ZDialogFragment.MenuDialogFragment.newInstance(0,
                itemTitle, new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        final int action = itemIds[which];
                        switch (action) {
                            default:
                                break;
                            case 0:
                                if (isShowOver10MinuteDlg) {
                                    getReference().showOver10MinuteDialog(msg, communityId);
                                } else {
                                    getMsgData().deleteMessage(msg);
                                }
                                break;
                            case 1:
                                copyText(msg);
                                break;
                            case 2:
                                shareImage(msg, imgUri);
                                break;
                            case 3:
                                replyAtMsg(msg);
                                break;
                            case 4:
                                getReference().requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        saveImage(msg, imgUri);
                                    }
                                });
                                break;
                            case 5:
                                getReference().forwardMessage(msg);
                                break;
                        }
                    }
                });

        menuDf.show(fm, TAG_MENU_REPLY_INTERLOCUTION);
    }

    private void hideDeleteEventMenu() {
        ZDialogFragment.MenuDialogFragment f = (ZDialogFragment.MenuDialogFragment) mReference.get().getFragmentManager().findFragmentByTag(TAG_MENU_REPLY_INTERLOCUTION);
        if (f != null) {
            f.dismiss();
        }
    }

    private void copyText(ChatMessage msg) {
        ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        String contentType = msg.getContentType();
        if (Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(contentType)) {
            ClipData clip = ClipData.newPlainText("Itofoo Message", msg.getContent());
            clipboard.setPrimaryClip(clip);
        } else if (Mime.MIME_IMAGE.getMimeType().equalsIgnoreCase(contentType)) {

        }
    }

    private Uri getImageUriByMessage(ChatMessage msg, WebImageView imageView) {
        if (msg.isLocal() && msg.isMediaLocal()) {
            Uri uri = Uri.parse(msg.getMediaUrl());
            return uri;
        }

        String url = BabyUtility.formatPhotoUrl(msg.getMediaUrl());
        File image = imageView.getCacheFile(url);
        if (image == null) {
            return null;
        }

        ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
        File destFile = ImageUtility.copyCachePhoto(activity, imageView.getImageLoader(),
                url);
        if (destFile == null) {
            return null;
        }
        Uri destUri = FileProviderUtility.fixUri(activity, destFile, null);

        return destUri;
    }

    private void shareImage(ChatMessage msg, Uri imgUri) {
        String contentType = msg.getContentType();
        if (Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(contentType)) {
        } else if (Mime.MIME_IMAGE.getMimeType().equalsIgnoreCase(contentType)) {
            ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
            ImageUtility.shareImageUri(activity, imgUri, contentType);
        }
    }

    private void saveImage(ChatMessage msg, Uri imgUri) {
        String contentType = msg.getContentType();
        if (Mime.MIME_PLAN_TEXT.getMimeType().equalsIgnoreCase(contentType)) {
        } else if (Mime.MIME_IMAGE.getMimeType().equalsIgnoreCase(contentType)) {
            ActionBarBaseActivity activity = getReference().getActionBarBaseActivity();
            boolean ret = ImageUtility.saveLocalPhoto(activity, imgUri, ImageUtility.getFileNameByUrl(msg.getMediaUrl()));
            if (ret) {
                Toast.makeText(activity, activity.getString(R.string.saved), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void replyAtMsg(ChatMessage msg) {
        mReference.get().mMessageQuote.setQuoteReply(msg);
    }

    public void jumpToQuote(ChatMessage msg) {
        if (mPullToRefreshListView == null) {
            return;
        }
        scrollToMessage(msg.id);
    }

    @Override
    public void onMessageListChanged(boolean isSet) {
        if (!isSet)
            return;

        mItems.onMessageListChanged(isSet);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUnReadInfoChanged(int unreadCount, String mUnReadMsgId) {
        if (getMsgData().isUnReadEmpty()) {
            getMsgData().updateUnRead(unreadCount, mUnReadMsgId);
            refreshUnReadUI();
        }
    }

    @Override
    public void onJumpUnreadMessage(int code) {
        if (code == 0) {
            scrollToUnReadMsg(getMsgData().getUnReadMsgId());
            getMsgData().clearUnReadInfo();
            refreshUnReadUI();
        }
    }

    @Override
    public void onSyncComplete(int errorCode, int addedCount, boolean isHistory) {
        if (!isHistory) {
            scrollToBottomInside(true);
        }

        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mListView == null)
                    return;

                Log.d("checkUnReadMsgViewed", "onSyncComplete");
                checkUnReadMsgViewed();
            }
        }, 150);

        setRefreshComplete(errorCode, addedCount, isHistory);
        if (errorCode == 403) {
            getReference().showAlertGroupClose();
        }
    }

    @Override
    public void onMessageAdded(ChatMessage msg, boolean fromLocal) {
        mItems.onMessageAdded(msg);
        mAdapter.notifyDataSetChanged();
        if (fromLocal) {
            scrollToBottomInside(true);
        }
    }

    @Override
    public void onMessageRemoved(ChatMessage msg, int errorCode) {
        mItems.onMessageRemoved(msg, errorCode);
        if (errorCode == 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageResponse(ChatMessage msg, int errorCode) {
        mItems.onMessageResponse(msg);
    }

    @Override
    public void onMessageReceived(final ChatMessage msg) {
        boolean isAtBottom = WidgetUtility.isListViewLastItemVisible(mListView);
        mItems.onMessageAdded(msg);
        mAdapter.notifyDataSetChanged();

        if (isAtBottom) {
            scrollToBottomInside(true);
        } else if (getReference().isResumed()) {
            toastNewMessage();
        } else {
            if (!mNeedResumeToastNewMsg) {
                mNeedResumeToastNewMsg = true;
                getReference().runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        mNeedResumeToastNewMsg = false;
                        toastNewMessage();
                    }
                });
            }
        }

        if (getReference().isResumed()) {
            if (GroupList.sInstance.checkRemoveGroupPushMsgById(getMsgData().getGroupId(), msg.getId())) {
                GroupList.sInstance.notifyGroupPush(getMsgData().getGroupId(), null);
            }
        }

        getReference().runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMsgData().setGroupMessageRead();
                        getMsgData().resetUnRead();
                    }
                }, 300);
            }
        });
    }

    @Override
    public void onMessagePush(final IMPush imPush) {
        if (imPush == null || !getMsgData().existMsg(imPush._messageId)) {
            return;
        }

        BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupList.sInstance.removeGroupPushMsg(getMsgData().getGroupId(), imPush);
                GroupList.sInstance.notifyGroupPush(getMsgData().getGroupId(), null);
            }
        });
    }

    @Override
    public void onMessageReadChanged(ChatMessage msg) {
        mAdapter.notifyDataSetChanged();
    }

    private void toastNewMessage() {
        Toast.makeText(mListView.getContext(), R.string.event_vehicle_group_chat_new_message_tip, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onToddlercareListChanged(int requestId) {
        if (requestId == 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setRefreshComplete(int errorCode, int addedCount, boolean isHistory) {
        getReference().getString(R.string.chat_refreshend);
        String label = null;
        if (errorCode == 0) {
            if (addedCount == 0) {
                if (isHistory) {
                    label = getReference().getString(R.string.chat_lasthistoryzero);
                } else {
                    label = getReference().getString(R.string.chat_lastupdatezero);
                }
            } else {
                label = String.format(getReference().getString(R.string.chat_lastupdatecount), addedCount);
            }
        } else {
            label = getReference().getString(R.string.chat_refresh_failed);
        }

        if (isHistory) {
            mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(label);
        } else {
            mPullToRefreshListView.getLoadingLayoutProxy(false, true).setImmediateLabel(label);
        }

        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView != null) {
                    mPullToRefreshListView.onRefreshComplete();
                    if (mPullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                }
            }
        }, 800);
    }

    public void onImeStateChanged(boolean show) {
        if (!show)
            return;

        mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);

                ListView listView = (ListView)v;
                listView.smoothScrollToPosition(listView.getCount() - 1);
            }
        });
    }

    public class MessageBoxListAdapter extends BaseAdapter {

        protected MessageBoxListAdapter() {

        }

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

        public int getItemViewType(int position) {
            return mItems.getItemViewType(position);
        }

        public int getViewTypeCount() {
            return mItems.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupChatMessageBoxItems.MessageBoxItem item = mItems.getItem(position);
            convertView = item.getItemView(position, convertView, parent);

            return convertView;
        }
    }
}
