/*
 * Keeps the ordered list of chat rows behind a message list view, with one row per message: a
 * normal bubble, or a placeholder when the message is flagged deleted. onMessageListChanged
 * rebuilds every row from the owning box's server and local messages, sorted by id. It also queues
 * user-info lookups for authors shown without a logo and points each quote at the loaded message
 * with the same id. The other callbacks (added, reply success or error, deleted) change single
 * rows or redraw a row's detail line, and the adapter-style getters expose the list by position.
 * Each row caches its own view until it is recycled, and rows reach the owning box through the
 * same weak reference.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.BaseReflectActivity.ReflectData;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.viewphoto.ChatViewPhotoFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.interlocution.reply.ReplyMessageList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class ChatMessageBoxItems {
    /**
     * Every use calls get() with no null check, so the owning box must still be reachable whenever
     * any method here runs.
     */
    private WeakReference<ChatMessageBox> mChatMessageBox;
    /**
     * List order is display order: positions passed to getItem and getItemViewType index straight
     * into this list.
     */
    public final ArrayList<MessageBoxItem> _msgItems = new ArrayList<>();

    /**
     * These view-type codes run from 0 to MSG_BOX_ITEM_TYPE_TOTAL - 1, and getViewTypeCount
     * returns that total.
     */
    protected static final int MSG_BOX_ITEM_TYPE_BASE_ITEM = 0;
    protected static final int MSG_BOX_ITEM_TYPE_DELETE_ITEM = 1;
    private static final int MSG_BOX_ITEM_TYPE_TOTAL = 2;


    /**
     * User ids that queryUserInfo skips; callers can reach the same list through getQueryedList.
     */
    ArrayList<Integer> mQueryedList = new ArrayList<>();

    public ChatMessageBoxItems(ChatMessageBox chatMessageBox) {
        mChatMessageBox = new WeakReference<>(chatMessageBox);
    }

    /**
     * Clears and rebuilds every row; notifyChanged is not read here. Local messages are appended
     * to the list returned by getMessages before sorting, so both kinds end up interleaved by the
     * comparator's id order.
     */
    public void onMessageListChanged(boolean notifyChanged) {
        _msgItems.clear();
        ArrayList<Integer> userIds = new ArrayList<>();
        ChatMessageData msgData = mChatMessageBox.get().getMsgData();
        ArrayList<ReplyInterlocution> msg = msgData.getMessages();
        ArrayList<ReplyInterlocution> msgLocal = msgData.getLocalMessages();
        if (!msgLocal.isEmpty()) {
            msg.addAll(msgLocal);
        }
        Collections.sort(msg, ReplyInterlocution.sSortByIdAscend);
        for(ReplyInterlocution item : msg) {
            // Deleted messages get a placeholder row and never add a user id to the lookup.
            if (item.deleted) {
                _msgItems.add(new MessageBoxDeleteItem(item));
            } else {
                _msgItems.add(new MessageBoxBaseItem(item));
                // A user id is collected only when the message has no logo, the id is not already
                // collected, and it is not the signed-in user. Example: authors 5, 5 and 7 without
                // logos, signed in as 7, gives userIds = [5].
                if (!TextUtils.isEmpty(item.userLogo)) {
                    continue;
                }
                if (userIds.contains(item.user)) {
                    continue;
                }
                if (item.user == Network.getInstance().getUserId()) {
                    continue;
                }
                userIds.add(item.user);
            }
        }
        queryUserInfo(userIds);

        // link quoted messages to the loaded instances with the same id
        SparseArray<ReplyInterlocution> tempMsg = new SparseArray<>();
        ArrayList<ReplyInterlocution> quote = new ArrayList<>();
        for(ReplyInterlocution item : msg) {
            // If two messages share an id, the later one in sorted order replaces the earlier in
            // the map.
            tempMsg.put(item.id, item);
            if (item.quote != null) {
                quote.add(item);
            }
        }
        // Each quote is swapped for the loaded instance, so its fields (such as deleted) match the
        // row list. A quote whose id is not loaded keeps its own object.
        for(ReplyInterlocution item : quote) {
            ReplyInterlocution temp = tempMsg.get(item.quote.id);
            if (temp != null) {
                item.quote = temp;
            }
        }
    }

    /**
     * Appends at the end with no re-sort and no user-info lookup, so the caller decides where in
     * id order the new message falls.
     */
    public void onMessageAdded(ReplyInterlocution message) {
        if (message.deleted) {
            _msgItems.add(new MessageBoxDeleteItem(message));
        } else {
            _msgItems.add(new MessageBoxBaseItem(message));
        }
    }

    /**
     * topicId is not used; the row is found by replyId. refreshState redraws the detail line for
     * bubbles and does nothing for placeholders.
     */
    public void onReplySuccess(int topicId, int replyId) {
        MessageBoxItem item = getItemById(replyId);
        if (item != null) {
            item.refreshState();
        }
    }

    /**
     * The error code is stored on the message data first, so the redraw that follows shows the
     * failed state and its retry link.
     */
    public void onReplyError(int id, int errorCode) {
        MessageBoxItem item = getItemById(id);
        if (item != null) {
            item.mData.setStateSendErr(errorCode);
            item.refreshState();
        }
    }

    /**
     * Acts only when nextId is 0. The row is removed, then put back as a placeholder at the same
     * index only if deleteId is positive and the data is flagged deleted. Example: id 42 at index
     * 3 with deleted true leaves a MessageBoxDeleteItem at index 3. A non-positive id is simply
     * removed.
     */
    public void onMessageDeleted(int deleteId, int nextId) {
        if (nextId == 0) {
            MessageBoxItem item = getItemById(deleteId);
            if (item != null) {
                int idx = _msgItems.indexOf(item);
                _msgItems.remove(item);
                if (deleteId > 0 && item.mData.deleted) {
                    _msgItems.add(idx, new MessageBoxDeleteItem(item.mData));
                }
            }
        }
    }

    /**
     * Linear scan that returns the first row whose message id matches, or null if there is none.
     */
    private MessageBoxItem getItemById(int id) {
        for (MessageBoxItem item : _msgItems) {
            if (item.mData.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same first-match scan as getItemById, but returns the position, or -1 when no row has that
     * id.
     */
    public int getItemIndexById(int id) {
        for (int i = 0; i < _msgItems.size(); ++i) {
            if (_msgItems.get(i).mData.id == id) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<Integer> getQueryedList() {
        return mQueryedList;
    }

    /**
     * Null or empty input returns at once. removeAll drops ids already in mQueryedList before a
     * lookup is issued for each id left.
     */
    private void queryUserInfo(ArrayList<Integer> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        ids.removeAll(mQueryedList);
        if (!ids.isEmpty()) {
            for (int id : ids) {
                if (!mQueryedList.contains(id)) {
                    UserInfoList.queryUserInfo(id);
                }
            }

        }
    }

    public int getCount() {
        return _msgItems.size();
    }

    public MessageBoxItem getItem(int position) {
        return _msgItems.get(position);
    }

    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    /**
     * Matches by reference against each row's cached view, so a view that was recycled (cached
     * view cleared) finds no row.
     */
    public MessageBoxItem findItemByView(View view) {
        for (MessageBoxItem item : _msgItems) {
            if (item.getItemView() == view) {
                return item;
            }
        }
        return null;
    }

    /**
     * Clearing the row's cached view makes the next getItemView call build and bind a view again.
     */
    public void recycleView(View view) {
        MessageBoxItem item = findItemByView(view);
        if (item != null) {
            item.onRecycle();
        }
    }

    /**
     * Reaches the activity through the owning box; layout inflation and starting the gallery both
     * depend on it.
     */
    public ActionBarBaseActivity getActivity() {
        return mChatMessageBox.get().getReference().getActionBarBaseActivity();
    }

    /**
     * The position is used as the id, so ids shift whenever rows are inserted or removed before
     * it.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return MSG_BOX_ITEM_TYPE_TOTAL;
    }

    /**
     * Base row: holds one message, its view-type code and the view built for it. Subclasses supply
     * view creation and state refresh.
     */
    public abstract class MessageBoxItem {
        protected View mItemView;
        protected ReplyInterlocution mData;
        protected int mItemType;

        public MessageBoxItem(ReplyInterlocution data, int type) {
            mData = data;
            mItemType = type;
        }

        public ReplyInterlocution getReplyInterlocution() {
            return mData;
        }


        public int getItemType() {
            return mItemType;
        }

        public View getItemView() {
            return mItemView;
        }

        /**
         * A view is built only while none is cached. Later calls return the cached view and ignore
         * position, convertView and parent until onRecycle clears it.
         */
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (mItemView == null) {
                mItemView =  createItemView(position, convertView, parent);
            }
            return mItemView;
        }

        public void onRecycle() {
            mItemView = null;
        }

        public abstract View createItemView(int position, View convertView, ViewGroup parent);
        public abstract void refreshState();
    }

    /**
     * Placeholder row for a deleted message; it shows who removed it and has no later state
     * changes.
     */
    public class MessageBoxDeleteItem extends MessageBoxItem {
        protected DeleteViewHolder mViewHolder;

        public MessageBoxDeleteItem(ReplyInterlocution data) {
            super(data, MSG_BOX_ITEM_TYPE_DELETE_ITEM);
        }

        /**
         * A reused convertView's tag is cast to DeleteViewHolder, so the view passed in must come
         * from this same view type.
         */
        public View createItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item_recall,
                        null);
                DeleteViewHolder viewHolder = new DeleteViewHolder();
                viewHolder.content = (TextView)convertView.findViewById(R.id.item_content);
                convertView.setTag(viewHolder);
            }
            mViewHolder = (DeleteViewHolder)convertView.getTag();
            String showName;
            // Own messages use the "yourself" string; anyone else is named through getShowName.
            if (mData.user == Network.getInstance().getUserId()) {
                showName = convertView.getContext().getString(R.string.chat_recall_yourself);
            } else {
                showName = getShowName(convertView.getContext());
            }
            mViewHolder.content.setText(convertView.getContext().getString(R.string.chat_delete_text, showName));

            return convertView;
        }

        /**
         * Placeholders show no sending or failed state, so there is nothing to refresh.
         */
        public void refreshState() {

        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mViewHolder = null;
        }

        /**
         * When identity is 1, the result combines the baby name with the relationship using the
         * chat_relationship_format string; for any other identity it is the relationship alone.
         */
        protected String getShowName(Context context) {
            String zhName = BabyUtility.getBabyNameNotNull(mData.babyid);
            String relationship = BabyUtility.getRelationShipNotNull(context, mData.user, mData.relationship, mData.identity);
            String showName;
            if (mData.identity != 1) {
                showName = relationship;
            } else {
                showName = String.format(context.getString(R.string.chat_relationship_format), zhName, relationship);
            }
            return showName;
        }

        public final class DeleteViewHolder {
            public TextView content;
        }
    }

    /**
     * Normal message bubble: avatar, optional quote, text or image, and a detail line with time
     * and send state. It handles taps and long-presses on its views.
     */
    public class MessageBoxBaseItem extends MessageBoxItem
            implements View.OnClickListener, View.OnLongClickListener {
        private ViewHolder mViewHolder;

        public MessageBoxBaseItem(ReplyInterlocution data) {
            super(data, MSG_BOX_ITEM_TYPE_BASE_ITEM);
        }

        public View createItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_message_box_item,
                        null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.head = (WebImageView)convertView.findViewById(R.id.item_head);
                viewHolder.container = (LinearLayout)convertView.findViewById(R.id.item_msg_container);
                viewHolder.quoteFrame = (FrameLayout)convertView.findViewById(R.id.item_quote_frame);
                viewHolder.content = (TextView)convertView.findViewById(R.id.item_content);
                viewHolder.imageFrame = (FrameLayout)convertView.findViewById(R.id.item_image_frame);
                viewHolder.image = (WebImageView)convertView.findViewById(R.id.item_image);
                viewHolder.detail = (TextView)convertView.findViewById(R.id.item_detail);
                convertView.setTag(viewHolder);
            }
            // A reused convertView's tag is cast to ViewHolder, so it must come from this view
            // type.
            mViewHolder = (ViewHolder)convertView.getTag();

            // Listeners are set on every bind because a reused convertView may still carry the
            // previous row's listeners.
            mViewHolder.quoteFrame.setOnClickListener(this);
            mViewHolder.image.setOnClickListener(this);
            mViewHolder.image.setOnLongClickListener(this);
            // The whole bubble container gets TextUtility's DoubleClickListener, built around the
            // content text view.
            mViewHolder.container.setOnClickListener(new TextUtility.DoubleClickListener(mViewHolder.content,
                    0));

            setViewHolder(mViewHolder, position, convertView);

            return convertView;
        }

        @Override
        public void onRecycle() {
            super.onRecycle();

            // Detaches the quote and image click listeners so the reused view stops sending taps
            // to this row.
            mViewHolder.quoteFrame.setOnClickListener(null);
            mViewHolder.image.setOnClickListener(null);
            mViewHolder = null;
        }

        /**
         * Does nothing until a view is bound, which makes it harmless to call from send callbacks
         * for rows that are off screen.
         */
        public void refreshState() {
            if (mItemView != null && mViewHolder != null) {
                mViewHolder.detail.setText(formatDetail(mItemView.getContext()));
                mViewHolder.detail.invalidate();
            }
        }

        /**
         * A null holder means the row was recycled, so taps are ignored.
         */
        public void onClick(View view) {
            if (mViewHolder == null) {
                return;
            }
            if (mViewHolder.image == view) {
                onClickImageView(mViewHolder.image);
            } else if (mViewHolder.quoteFrame == view) {
                onClickQuoteFrame();
            }
        }

        /**
         * Does nothing until the image has finished loading. It then hands a snapshot of every
         * row's message to ReplyMessageList under this topic and opens the gallery on
         * ChatViewPhotoFragment at this message's id.
         */
        private void onClickImageView(WebImageView view) {
            if (!view.isLoadingCompleted()) {
                return;
            }
            ArrayList<ReplyInterlocution> list = new ArrayList<>();
            for (MessageBoxItem item : _msgItems) {
                list.add(item.mData);
            }
            ReplyMessageList.sInstance.setUsingChatDataWithTopicId(mData.replyTo, list);

            ReflectData reflectData = ReflectData.createGalleryActivity();
            reflectData.args = ChatViewPhotoFragment.createArguments(mData.replyTo, mData.id);
            reflectData.clz = ChatViewPhotoFragment.class;
            reflectData.tag = reflectData.clz.getName();
            BaseReflectActivity.startReflectActivity(getActivity(),reflectData);
        }

        /**
         * A quote that is missing or flagged deleted cannot be jumped to.
         */
        private void onClickQuoteFrame() {
            if (mData.quote != null && !mData.quote.deleted) {
                mChatMessageBox.get().jumpToQuote(mData.quote);
            }
        }

        /**
         * Asks the message data to resend this message, the same call the retry span makes.
         */
        private void onClickRetrySend(TextView view) {
            mChatMessageBox.get().getMsgData().retrySend(mData);
        }

        /**
         * Returns true to consume the long-press only when it lands on the image, which opens the
         * message menu.
         */
        public boolean onLongClick(View view) {
            if (mViewHolder == null) {
                return false;
            }
            if (mViewHolder.image == view) {
                mChatMessageBox.get().showMsgMenu(mData, mViewHolder.image);
                return true;
            }
            return false;
        }

        /**
         * Binds the head icon, background, quote, body and detail line, in that order.
         */
        protected void setViewHolder(ViewHolder viewHolder, int position, View convertView) {
            setHeadIcon(viewHolder, position, convertView);
            if (mData.identity != 1) {
                viewHolder.container.setBackgroundResource(R.drawable.chat_msg_bg_toddler);
            } else {
                viewHolder.container.setBackgroundResource(R.drawable.chat_msg_bg);
            }
            // The banned check runs after the identity choice, so the banned background wins.
            if (UserInfoList.getInstance().isBannedUser(mData.user)) {
                viewHolder.container.setBackgroundResource(R.drawable.chat_msg_bg_no_rule);
            }
            setQuoteReply(viewHolder, position, convertView);
            Mime mime = Mime.getMimeByType(mData.mime);
            if (mime.equals(Mime.MIME_PLAN_TEXT)) {
                viewHolder.content.setText(mData.content);
                viewHolder.content.setVisibility(View.VISIBLE);
                viewHolder.imageFrame.setVisibility(View.GONE);
            } else if (mime.equals(Mime.MIME_IMAGE)) {
                viewHolder.content.setText("");
                viewHolder.content.setVisibility(View.GONE);
                // Positive ids go through displayPhotoImage; other ids go through
                // displayPhotoFile, with the same content string in both cases.
                if (mData.id > 0) {
                    BabyUtility.displayPhotoImage(mData.content, viewHolder.image);
                } else {
                    BabyUtility.displayPhotoFile(mData.content, viewHolder.image);
                }
                viewHolder.imageFrame.setVisibility(View.VISIBLE);

            } else if (mime.equals(Mime.MIME_DUPLICATE_IMAGE)) {
                viewHolder.content.setText("");
                viewHolder.content.setVisibility(View.GONE);
                BabyUtility.displayPhotoImage(mData.content, viewHolder.image);
                viewHolder.imageFrame.setVisibility(View.VISIBLE);
            } else {
                viewHolder.content.setText("");
                viewHolder.content.setVisibility(View.VISIBLE);
                viewHolder.imageFrame.setVisibility(View.GONE);
            }

            viewHolder.detail.setText(formatDetail(convertView.getContext()));
            // LinkMovementMethod lets the detail line's ClickableSpan (the retry link) receive
            // taps.
            viewHolder.detail.setMovementMethod(new LinkMovementMethod());
            viewHolder.content.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
        }

        /**
         * Default avatar priority: banned user first, then identity (1 shows the guardian image,
         * anything else the toddler image). The same image is passed as both fallback arguments.
         */
        protected void setHeadIcon(ViewHolder viewHolder, int position, View convertView) {
            int defaultImage;
            if (UserInfoList.getInstance().isBannedUser(mData.user)) {
                defaultImage = R.drawable.no_rule;
            } else if (mData.identity != 1) {
                defaultImage = R.drawable.toddler;
            } else {
                defaultImage = R.drawable.guardian;
            }

            viewHolder.head.setRound(true);
            viewHolder.head.setImageURL(BabyUtility.formatPhotoUrl(mData.userLogo),
                    defaultImage, defaultImage);
        }

        /**
         * The quote frame is shown only when a quote exists and setQuoteFrameView returns true for
         * it.
         */
        protected void setQuoteReply(ViewHolder viewHolder, int position, View convertView) {
            boolean show = mData.quote != null;
            if (show) {
                show = ChatMessageQuote.setQuoteFrameView(convertView.getContext(), mData.quote,
                        new QuoteFrameView(viewHolder.quoteFrame));
            }
            viewHolder.quoteFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // state 1: sending, state 2: send failed
        private SpannableStringBuilder formatDetail(Context context) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            String timeStr = mData.formatCreatedDateTimeString(context);
            // Positive ids get the full detail string. Other ids show the bare time only when they
            // are neither sending nor failed, so a failed local message yields " " followed by the
            // retry text.
            if (mData.id > 0) {
                stringBuilder.append(BabyUtility.getReplyInterlocutionDetailString(context,
                        timeStr, mData.babyid, mData.user, mData.relationship, mData.identity));
            } else if (mData.state != 2
                    && mData.state != 1) {
                stringBuilder.append(timeStr);
            }
            // The state suffix is preceded by a space and styled over exactly its own text range,
            // start to end.
            if (mData.state == 1) {
                stringBuilder.append(" ");
                int start = stringBuilder.length();
                stringBuilder.append(context.getString(R.string.chat_msg_sending));
                int end = stringBuilder.length();
                stringBuilder.setSpan(new TextAppearanceSpan(context,
                                R.style.chat_message_sending_TextAppearance),
                        start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (mData.state == 2) {
                stringBuilder.append(" ");
                int start = stringBuilder.length();
                stringBuilder.append(context.getString(R.string.chat_msg_send_retry));
                int end = stringBuilder.length();
                stringBuilder.setSpan(new TextAppearanceSpan(context,
                                R.style.chat_message_retry_TextAppearance),
                        start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The clickable span covers the same range as the retry style, so tapping the
                // retry text calls retrySend for this message.
                final ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mChatMessageBox.get().getMsgData().retrySend(mData);
                    }
                };
                stringBuilder.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            return stringBuilder;
        }

        /**
         * Holds the row's child views, found once when a view is inflated and kept as the view's
         * tag for reuse.
         */
        public final class ViewHolder {
            WebImageView head;
            LinearLayout container;
            FrameLayout quoteFrame;
            TextView content;
            FrameLayout imageFrame;
            WebImageView image;
            TextView detail;

        }

    }

}
