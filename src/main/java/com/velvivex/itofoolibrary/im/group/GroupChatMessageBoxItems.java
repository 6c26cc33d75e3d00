/*
 * Wraps each message of a group conversation in a list item that builds and refreshes its own row
 * view. onMessageListChanged rebuilds the items from the box's message data, requests user info
 * for senders with no known logo, and points each quote at the loaded copy of the quoted message.
 * The add, remove and response callbacks keep the items in step between rebuilds. Deleted messages
 * become recall rows; every other message becomes a base row that draws background, quote, text or
 * image, read state and a detail line. Adapter-style getters read _msgItems by position, and each
 * item caches its view until onRecycle clears it.
 */
package com.velvivex.itofoolibrary.im.group;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.eventparse.MedicineV2;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.QuoteFrameView;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.im.ChatMessage;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.group.viewphoto.GroupChatViewPhotoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GroupChatMessageBoxItems {

    /**
     * View type codes. getViewTypeCount returns MSG_BOX_ITEM_TYPE_TOTAL, so each type must stay in
     * 0..TOTAL-1, and adding a type means raising TOTAL.
     */
    protected static final int MSG_BOX_ITEM_TYPE_BASE_ITEM = 0;
    protected static final int MSG_BOX_ITEM_TYPE_RECALL_ITEM = 1;

    protected static final int MSG_BOX_ITEM_TYPE_TOTAL = 2;
    /**
     * Order follows getMessages() at the last rebuild, followed by any items appended by
     * onMessageAdded.
     */
    public final ArrayList<MessageBoxItem> _msgItems = new ArrayList<MessageBoxItem>();

    protected GroupChatMessageBox mBox;

    /**
     * User ids that queryUserInfo skips; getQueryedList hands out this same list.
     */
    ArrayList<Integer> mQueryedList = new ArrayList<Integer>();

    public GroupChatMessageBoxItems(GroupChatMessageBox box) {
        mBox = box;
    }

    /**
     * isdeleted() alone picks the row kind, so a message whose deleted flag changes needs a new
     * item before its row changes type.
     */
    protected MessageBoxItem createItemByData(ChatMessage data) {
        if (data.isdeleted()) {
            return new MessageBoxRecallItem(data);
        }
        MessageBoxItem item = new MessageBoxBaseItem(data);
        return item;
    }

    /**
     * The first pass creates one item per message and gathers sender ids for user-info queries.
     * The second pass links quotes to loaded messages.
     */
    public void onMessageListChanged(boolean refreshQuote) {
        _msgItems.clear();
        ArrayList<Integer> uids = new ArrayList<Integer>();
        final GroupChatMessageData msgData = mBox.getMsgData();
        for (ChatMessage m : msgData.getMessages()) {
            _msgItems.add(createItemByData(m));
            if (!m.isdeleted()) {
                String uiInfo = "";
                // The first ack entry's sender_logo counts as already-known sender info, and such
                // senders are not queried.
                if (m.ackmsgs != null && m.ackmsgs.length() > 0) {
                    uiInfo = m.ackmsgs.optJSONObject(0).optString("sender_logo");
                }
                if (TextUtils.isEmpty(uiInfo)) {
                    // Skips duplicates, the current user, and anyone already listed as a teacher
                    // or guardian in the extra data.
                    if (!uids.contains(m.from) && m.from != Network.getInstance().getUserId()) {
                        if (!msgData._dataExtra.isUserInTeacher(m.from) && !msgData._dataExtra.isUserInGuardian(m.from)) {
                            uids.add(m.from);
                        }
                    }
                }
            }
        }
        queryUserInfo(uids);
        // If two messages share an id, the later one in the list wins the map slot.
        HashMap<String, ChatMessage> lookup = new HashMap<String, ChatMessage>();
        ArrayList<ChatMessage> quoteMsgList = new ArrayList<ChatMessage>();
        for (ChatMessage m : msgData.getMessages()) {
            lookup.put(m.id, m);
            if (m.quote != null) {
                quoteMsgList.add(m);
            }
        }
        // Replacing the quote with the list's own object lets a quote see later changes to that
        // message, such as deletion. Quotes of messages that are not loaded keep their own object.
        for (ChatMessage m : quoteMsgList) {
            ChatMessage cacheData = lookup.get(m.quote.id);
            if (cacheData != null) {
                m.quote = cacheData;
            }
        }
    }

    public void onMessageAdded(ChatMessage data) {
        MessageBoxItem item = createItemByData(data);
        _msgItems.add(item);
    }

    /**
     * Acts only when idx is 0. In that case it looks the item up by object identity or by id.
     */
    public void onMessageRemoved(ChatMessage data, int idx) {
        if (idx == 0) {
            MessageBoxItem item = getItemByMessage(data);
            if (item != null) {
                _msgItems.remove(item);
            }
        }
    }

    /**
     * Updates the existing row in place (detail text and read icon) instead of rebuilding the
     * list.
     */
    public void onMessageResponse(ChatMessage data) {
        MessageBoxItem item = getItemByMessage(data);
        if (item != null) {
            item.refreshState();
        }
    }

    /**
     * Tries object identity first, then compares ids ignoring case. The first match in list order
     * wins, and null means no item wraps the message.
     */
    protected MessageBoxItem getItemByMessage(ChatMessage data) {
        for (MessageBoxItem i : _msgItems) {
            if (i.mData == data) {
                return i;
            } else if (i.mData.id.equalsIgnoreCase(data.getId())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Unlike getItemByMessage, this compares ids exactly, with case. It returns -1 when no item
     * has the id.
     */
    public int getItemIndexById(String iid) {
        for (int i = 0; i < _msgItems.size(); i++) {
            boolean test = _msgItems.get(i).mData.id.equals(iid);
            if (test) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<Integer> getQueryedList() {
        return mQueryedList;
    }

    /**
     * removeAll drops ids already in mQueryedList before querying. For example, uids [5, 7] with
     * mQueryedList [7] queries only 5. Null or empty input does nothing.
     */
    private void queryUserInfo(ArrayList<Integer> uids) {
        if (uids != null && uids.size() != 0) {
            uids.removeAll(mQueryedList);
            if (!uids.isEmpty()) {
                for (int id : uids) {
                    if (!mQueryedList.contains(id)) {
                        UserInfoList.queryUserInfo(id);
                    }
                }
            }
        }
    }

    public int getCount() {
        return _msgItems.size();
    }

    public MessageBoxItem getItem(int idx) {
        MessageBoxItem item = _msgItems.get(idx);
        return item;
    }

    public int getItemViewType(int position) {
        MessageBoxItem item = getItem(position);
        return item.getItemType();
    }

    /**
     * Matches by identity against each item's cached view. It returns null when no item currently
     * holds v.
     */
    public MessageBoxItem findItemByView(View v) {
        for (MessageBoxItem i : _msgItems) {
            if (i.getItemView() == v) {
                return i;
            }
        }
        return null;
    }

    /**
     * Lets the owning item drop its cached view and holder when the list reuses v for another row.
     */
    public void recycleView(View v) {
        MessageBoxItem item = findItemByView(v);
        if (item != null) {
            item.onRecycle();
        }
    }

    public ActionBarBaseActivity getActivity() {
        return mBox.getReference().getActionBarBaseActivity();
    }

    /**
     * The position serves as the id, so ids shift whenever items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return MSG_BOX_ITEM_TYPE_TOTAL;
    }

    /**
     * Pairs one message with its row type and the view built for it. mItemView stays null until
     * the first getItemView call and again after onRecycle.
     */
    public abstract class MessageBoxItem {

        protected ChatMessage mData;
        protected int mItemType;
        protected View mItemView;

        public MessageBoxItem(ChatMessage data, int itemType) {
            mData = data;
            mItemType = itemType;
        }

        public ChatMessage getMessageData() {
            return mData;
        }

        public int getItemType() {
            return mItemType;
        }

        public View getItemView() {
            return mItemView;
        }

        /**
         * Builds the view only once. A later call returns the cached view and ignores v and parent
         * until onRecycle clears the cache.
         */
        public View getItemView(int idx, View v, ViewGroup parent) {
            if (mItemView == null) {
                mItemView = createItemView(idx, v, parent);
            }
            return mItemView;
        }

        public abstract View createItemView(int idx, View v, ViewGroup parent);

        public void onRecycle() {
            mItemView = null;
        }

        public abstract void refreshState();
    }

    public class MessageBoxRecallItem extends MessageBoxItem {

        public MessageBoxRecallItem(ChatMessage data) {
            super(data, MSG_BOX_ITEM_TYPE_RECALL_ITEM);
        }

        public final class RecallViewHolder {

            public TextView content;
        }

        protected RecallViewHolder mViewHolder;

        /**
         * Reuses v when given and takes its holder from the tag. The cast relies on v having been
         * inflated by this same method, since the list separates views by item type.
         */
        @Override
        public View createItemView(int idx, View v, ViewGroup parent) {
            RecallViewHolder holder = null;
            if (v == null) {
                LayoutInflater lif = getActivity().getLayoutInflater();
                v = lif.inflate(R.layout.chat_message_box_item_recall, null);
                holder = new RecallViewHolder();
                holder.content = (TextView) v.findViewById(R.id.item_content);
                v.setTag(holder);
            } else {
                holder = (RecallViewHolder) v.getTag();
            }
            mViewHolder = holder;
            Context ctx = v.getContext();
            String name = getShowName(ctx);
            holder.content.setText(ctx.getString(R.string.chat_recall_text, name));
            return v;
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mViewHolder = null;
        }

        /**
         * The current user's own recalls use a fixed string. Other senders' names come from the
         * box.
         */
        protected String getShowName(Context ctx) {
            String ret;
            if (mData.from == Network.getInstance().getUserId()) {
                ret = ctx.getString(R.string.chat_recall_yourself);
            } else {
                ret = GroupChatMessageBoxItems.this.mBox.getShowNameByData(ctx, mData);
            }
            return ret;
        }

        /**
         * Recall rows have no send or read state to update.
         */
        @Override
        public void refreshState() {
        }
    }

    /**
     * Row for a live message. It handles taps on the image and quote frame, and long presses on
     * the image.
     */
    public class MessageBoxBaseItem extends MessageBoxItem implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Filled once from the inflated layout and stored as the view's tag, so a reused view
         * skips the findViewById lookups.
         */
        public final class ViewHolder {

            public WebImageView head;
            public LinearLayout container;
            FrameLayout quoteFrame;
            public TextView content;
            public FrameLayout imageFrame;
            public WebImageView image;
            public TextView detail;
            public ImageView read;
        }

        protected ViewHolder mViewHolder;

        public MessageBoxBaseItem(ChatMessage data) {
            super(data, MSG_BOX_ITEM_TYPE_BASE_ITEM);
        }

        @Override
        public View createItemView(int idx, View v, ViewGroup parent) {
            ViewHolder holder = null;
            if (v == null) {
                LayoutInflater lif = getActivity().getLayoutInflater();
                v = lif.inflate(R.layout.chat_message_box_item, null);
                holder = new ViewHolder();
                holder.head = (WebImageView) v.findViewById(R.id.item_head);
                holder.container = (LinearLayout) v.findViewById(R.id.item_msg_container);
                holder.quoteFrame = (FrameLayout) v.findViewById(R.id.item_quote_frame);
                holder.content = (TextView) v.findViewById(R.id.item_content);
                holder.imageFrame = (FrameLayout) v.findViewById(R.id.item_image_frame);
                holder.image = (WebImageView) v.findViewById(R.id.item_image);
                holder.detail = (TextView) v.findViewById(R.id.item_detail);
                holder.read = (ImageView) v.findViewById(R.id.item_read);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // Listeners are bound on every creation, because a reused view's holder may still
            // point at the previous item's handlers.
            mViewHolder = holder;
            holder.quoteFrame.setOnClickListener(this);
            mViewHolder.image.setOnClickListener(this);
            mViewHolder.image.setOnLongClickListener(this);
            mViewHolder.container.setOnClickListener(new TextUtility.DoubleClickListener(holder.content, 0));
            setViewHolder(holder, idx, v);
            return v;
        }

        /**
         * Detaches the tap listeners so that a reused view no longer calls back into this item.
         */
        @Override
        public void onRecycle() {
            super.onRecycle();
            mViewHolder.quoteFrame.setOnClickListener(null);
            mViewHolder.image.setOnClickListener(null);
            mViewHolder = null;
        }

        /**
         * Does nothing while no view is bound. The next createItemView then draws the current
         * state through setViewHolder.
         */
        @Override
        public void refreshState() {
            if (mItemView != null && mViewHolder != null) {
                mViewHolder.detail.setText(formatDetail(mItemView.getContext(), GroupChatMessageBoxItems.MessageBoxBaseItem.this.getShowName(mItemView.getContext())));
                mViewHolder.detail.invalidate();
                displayReadState(mViewHolder);
            }
        }

        /**
         * Tells the targets apart by identity against this item's holder. The check on mViewHolder
         * ignores taps after recycling.
         */
        @Override
        public void onClick(View v) {
            if (mViewHolder != null) {
                if (mViewHolder.image == v) {
                    onClickImageView(mViewHolder.image);
                } else if (mViewHolder.quoteFrame == v) {
                    onClickQuoteFrame();
                }
            }
        }

        protected String getShowName(Context ctx) {
            String ret = mBox.getShowNameByData(ctx, mData);
            return ret;
        }

        /**
         * Ignores taps until the image has finished loading.
         */
        protected void onClickImageView(WebImageView v) {
            if (!v.isLoadingCompleted()) {
                return;
            }
            MedicineV2 dr = new MedicineV2();
            dr.mPhotos = new ArrayList<>();
            int pos = 0;
            for (MessageBoxItem imageItem : _msgItems) {
                if (imageItem.getItemType() != MSG_BOX_ITEM_TYPE_BASE_ITEM) {
                    continue;
                }
                Mime imageMime = Mime.getMimeByType(imageItem.mData.getContentType());
                if (imageMime == null) {
                    continue;
                }
                if (Mime.MIME_IMAGE.equals(imageMime) || Media.isMimeImage(imageMime)) {
                    if (imageItem.mData.isLocal() && imageItem.mData.isMediaLocal()) {
                        continue;
                    }
                    if (imageItem.mData.equals(mData)) {
                        pos = dr.mPhotos.size();
                    }
                    String murl = imageItem.mData.getMediaUrl();
                    dr.mPhotos.add(murl);
                } else if (Mime.MIME_DUPLICATE_IMAGE.equals(imageMime)) {
                    if (imageItem.mData.equals(mData)) {
                        pos = dr.mPhotos.size();
                    }
                    String murl = imageItem.mData.getContent();
                    dr.mPhotos.add(murl);
                }
            }
            // Registers this group's message data with GroupList before the photo screen opens.
            // The screen then gets only the group id and the message id as arguments.
            GroupList.sInstance.setUsingChatDataWithGroupId(mBox.getMsgData().getGroupId(), mBox.getMsgData());
            BaseReflectActivity.ReflectData rd = BaseReflectActivity.ReflectData.createGalleryActivity();
            rd.args = GroupChatViewPhotoFragment.createArguments(mBox.getMsgData().getGroupId(), mData.id);
            rd.clz = GroupChatViewPhotoFragment.class;
            rd.tag = rd.clz.getName();
            BaseReflectActivity.startReflectActivity(getActivity(), rd);
        }

        /**
         * Jumps only when a quote exists and the quoted message has not been deleted.
         */
        private void onClickQuoteFrame() {
            if (mData.quote != null && !mData.quote.isdeleted()) {
                mBox.jumpToQuote(mData.quote);
            }
        }

        /**
         * Retries through the message data, the same path the clickable retry text in formatDetail
         * uses.
         */
        protected void onClickRetrySend(TextView v) {
            GroupChatMessageData msgData = mBox.getMsgData();
            msgData.retrySend(mData);
        }

        /**
         * Consumes the long press only on the image and only while the box's fragment is resumed.
         * Otherwise it returns false so other long-press handling can run.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mViewHolder != null && mBox.getReference().isResumed()) {
                if (mViewHolder.image == v) {
                    mBox.showMsgMenu(mData, mViewHolder.image);
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        protected void displayHeaderIcon(ViewHolder holder) {
            holder.container.setBackgroundResource(R.drawable.chat_msg_bg);
        }

        /**
         * The box's reference must be a GroupChatFragment for the cast. The frame shows only when
         * setQuoteFrameView returns true, and it is gone when there is no quote.
         */
        protected void displayQuoteReply(Context ctx, ViewHolder holder) {
            boolean displayed = false;
            if (mData.quote != null) {
                GroupChatFragment gc = (GroupChatFragment) mBox.getReference();
                displayed = gc.mMessageQuote.setQuoteFrameView(ctx, mData.quote, new QuoteFrameView(holder.quoteFrame));
            }
            holder.quoteFrame.setVisibility(displayed ? View.VISIBLE : View.GONE);
        }

        /**
         * Every branch sets both the text and the image frame visibility, so a reused view never
         * keeps the previous row's layout. Unknown types show an empty, visible text.
         */
        protected void displayMimeContent(ViewHolder holder) {
            Mime m = Mime.getMimeByType(mData.getContentType());
            if (Mime.MIME_PLAN_TEXT.equals(m)) {
                String msg = mData.getContent();
                holder.content.setText(msg);
                holder.content.setVisibility(View.VISIBLE);
                holder.imageFrame.setVisibility(View.GONE);
                return;
            } else if (Mime.MIME_IMAGE.equals(m) || Media.isMimeImage(m)) {
                // Media that is both local and stored locally is shown through displayPhotoUrl.
                // All other media goes through displayPhotoImage.
                boolean cache = mData.isLocal() && mData.isMediaLocal();
                String murl = mData.getMediaUrl();
                holder.content.setText("");
                holder.content.setVisibility(View.GONE);
                if (!cache) {
                    BabyUtility.displayPhotoImage(murl, holder.image);
                } else {
                    BabyUtility.displayPhotoUrl(murl, holder.image);
                }
                holder.imageFrame.setVisibility(View.VISIBLE);
                return;
            } else if (Mime.MIME_DUPLICATE_IMAGE.equals(m)) {
                // Duplicate images keep their URL in the content, not the media URL.
                String murl = mData.getContent();
                holder.content.setText("");
                holder.content.setVisibility(View.GONE);
                BabyUtility.displayPhotoImage(murl, holder.image);
                holder.imageFrame.setVisibility(View.VISIBLE);
                return;
            }
            holder.content.setText("");
            holder.content.setVisibility(View.VISIBLE);
            holder.imageFrame.setVisibility(View.GONE);
        }

        /**
         * Builds the ack list on first use, then counts receivers without an ack who are teachers
         * or guardians. For example, acks {teacher, unacked}, {stranger, unacked} and {guardian,
         * acked} give a count of 1, which shows the enabled sent icon. A count of 0 shows the
         * disabled all-read icon.
         */
        protected void displayReadState(ViewHolder holder) {

            if (mData.getAckmsgs() == null) {
                mBox.getMsgData().generateAckmsgs(mData);
            }
            if (mData.getAckmsgs() != null && mData.getAckmsgs().length() > 0) {
                int unReadCount = 0;
                for (int j = 0; j < mData.getAckmsgs().length(); j++) {
                    JSONObject jo = mData.getAckmsgs().optJSONObject(j);
                    boolean ifAck = Network.parseBooleanExValue(jo, "if_ack", false);
                    int receiver = jo.optInt("receiver");
                    if (!ifAck) {
                        if (mBox.getMsgData()._dataExtra.mArrTeachers.contains(receiver)
                                || mBox.getMsgData()._dataExtra.mArrGuardians.contains(receiver)) {
                            unReadCount++;
                        }
                    }
                }
                if (unReadCount > 0) {
                    holder.read.setImageResource(R.drawable.ic_msg_successed);
                    holder.read.setEnabled(true);
                } else {
                    holder.read.setImageResource(R.drawable.ic_all_read);
                    holder.read.setEnabled(false);
                }
            } else {
                holder.read.setImageResource(R.drawable.ic_all_read);
                holder.read.setEnabled(false);
            }

            // The read icon is hidden for the CN region and for local messages. It is shown only
            // for remote messages elsewhere.
            if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                holder.read.setVisibility(View.GONE);
            } else {
                if (!mData.isLocal()) {
                    holder.read.setVisibility(View.VISIBLE);
                } else {
                    holder.read.setVisibility(View.GONE);
                }
            }
            holder.read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ack list is read when the tap happens, so the screen reflects acks that
                    // arrived after binding.
                    mBox.getReference().pushZFragment(GroupUnReadMembersFragment.newInstance(mBox.getReference(), 
                            mData.getAckmsgs()));
                }
            });
        }

        /**
         * The background, quote, content and read icon are drawn first, then the detail line. The
         * detail needs LinkMovementMethod so that the retry span in formatDetail can be tapped.
         */
        protected void setViewHolder(ViewHolder holder, int idx, View itemView) {
            Context ctx = itemView.getContext();
            displayHeaderIcon(holder);
            displayQuoteReply(ctx, holder);
            displayMimeContent(holder);
            displayReadState(holder);
            holder.detail.setText(formatDetail(itemView.getContext(), getShowName(ctx)));
            holder.detail.setMovementMethod(new LinkMovementMethod());
            holder.content.setMovementMethod(TextUtility.CustomLinkMovementMethod.getInstance());
        }

        /**
         * Returns true for the first row, or when the previous item's message falls on a different
         * day.
         */
        protected boolean canShowMessageDate(int idx) {
            if (idx == 0) {
                return true;
            } else {
                MessageBoxItem prev = getItem(idx - 1);
                return !mData.isSameDay(prev.getMessageData());
            }
        }

        /**
         * Remote messages show "time + sender" in the string resource's format. Local messages
         * show only the time, and only when they are neither sending nor failed. State 1 appends a
         * styled "sending" text and returns. State 2 appends a styled retry text that also works
         * as a link. For example, a failed local message yields " " followed by the retry text,
         * and tapping it calls retrySend.
         */
        protected SpannableStringBuilder formatDetail(Context ctx, String showName) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String algt = mData.formatDateTimeString(ctx);
            if (!mData.isLocal()) {
                builder.append(String.format(ctx.getString(R.string.chat_msg_sender_format),
                        algt,
                        showName
                ));
            } else {
                // state 2: sending failed, state 1: sending
                boolean failed = mData.state == 2;
                boolean sending = mData.state == 1;
                if (!failed && !sending) {
                    builder.append(algt);
                }
            }
            if (mData.state == 1) {
                builder.append(" ");
                int s0 = builder.length();
                builder.append(ctx.getString(R.string.chat_msg_sending));
                int s1 = builder.length();
                builder.setSpan(new TextAppearanceSpan(ctx,
                        R.style.chat_message_sending_TextAppearance),
                        s0, s1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                return builder;
            }
            if (mData.state == 2) {
                builder.append(" ");
                int s0 = builder.length();
                builder.append(ctx.getString(R.string.chat_msg_send_retry));
                int s1 = builder.length();
                builder.setSpan(new TextAppearanceSpan(ctx,
                        R.style.chat_message_retry_TextAppearance),
                        s0, s1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mBox.getMsgData().retrySend(mData);
                    }
                }, s0, s1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            return builder;
        }
    }
}
