package com.velvivex.itofoolibrary.im.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.QuoteFrameView;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.im.ChatMessage;

/**
 * Holds the group message being quoted in the message being composed, and shows its preview box
 * above the input; also fills the quote previews of the messages in the list.
 */
public class GroupChatMessageQuote extends GroupChatFragment.GroupChatModel {

    public ChatMessage mQuoteMsg;

    View mQuoteBox;

    QuoteFrameView mQuoteFrameView;

    public GroupChatMessageQuote(GroupChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onViewCreated(View view, boolean restart, boolean activityRecreated) {
        mQuoteBox = view.findViewById(R.id.quote_box);
        mQuoteFrameView = new QuoteFrameView((FrameLayout) mQuoteBox.findViewById(R.id.item_quote_frame));
        ImageButton clearButton = (ImageButton) mQuoteBox.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetQuote();
            }
        });
        if (mQuoteMsg != null) {
            setQuoteFrameView(view.getContext(), mQuoteMsg, mQuoteFrameView);
            mQuoteBox.setVisibility(View.VISIBLE);
        } else {
            mQuoteBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        mQuoteBox = null;
    }

    @Override
    public void onDestroy() {
        mQuoteMsg = null;
    }

    /**
     * Must only be called while the view exists.
     */
    public void resetQuote() {
        mQuoteMsg = null;
        if (mQuoteBox != null) {
            mQuoteBox.setVisibility(View.GONE);
        }
    }

    /**
     * Only text and image messages that are not deleted can be quoted; others leave the current
     * quote as it is.
     */
    public void setQuoteReply(ChatMessage msg) {
        if (msg.isdeleted()) {
            return;
        }
        if (!setQuoteFrameView(getReference().getContext(), msg, mQuoteFrameView)) {
            return;
        }
        mQuoteMsg = msg;
        mQuoteBox.setVisibility(View.VISIBLE);
    }

    /**
     * Fills a preview for a message: the sender and the text, or the sender and the image. A
     * deleted message shows a placeholder; false for other content types.
     */
    public boolean setQuoteFrameView(Context context, ChatMessage msg, QuoteFrameView quoteFrameView) {
        if (msg.isdeleted()) {
            quoteFrameView.setQuoteText(context.getString(R.string.chat_msg_quote_deleted));
        } else if (msg.getContentType().equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
            quoteFrameView.setQuoteText(formatSender(context, msg) + msg.getContent());
        } else if (msg.getContentType().equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
            quoteFrameView.setQuoteImage(formatSender(context, msg), msg.getMediaUrl());
        } else {
            return false;
        }
        return true;
    }

    private String formatSender(Context context, ChatMessage msg) {
        String name = getShowName(context, msg);
        return TextUtils.isEmpty(name) ? "" : name + ": ";
    }

    /**
     * The name of the sender in this group, from the group roster or from the sender's own extra.
     */
    private String getShowName(Context context, ChatMessage msg) {
        GroupChatFragment fragment = getReference();
        GroupChatMessageData data = (fragment != null) ? fragment.mMsgData : null;
        if (data != null) {
            if (data._dataExtra.isUserInTeacher(msg.from)) {
                return data._dataExtra.getTeacherShowName(context, msg.from);
            } else if (data._dataExtra.isUserInGuardian(msg.from)) {
                return data._dataExtra.getGuardianShowName(context, msg.from);
            }
        }
        if (msg.from_extra != null) {
            GroupChatDataExtra extra = new GroupChatDataExtra(msg.from_extra);
            if (extra.isUserInTeacher(msg.from)) {
                return extra.getTeacherShowName(context, msg.from);
            } else if (extra.isUserInGuardian(msg.from)) {
                return extra.getGuardianShowName(context, msg.from);
            }
        }
        return "";
    }
}
