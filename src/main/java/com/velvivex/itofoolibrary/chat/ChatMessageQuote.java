/*
 * Manages a chat screen's reply-quote box: setQuoteReply fills a QuoteFrameView from a
 * ReplyInterlocution and shows the box, and resetQuote hides the box and forgets the message. The
 * quoted reply is kept in mQuoteMsg across view recreation; onViewCreated applies it to the new
 * views and onDestroy clears it. setQuoteFrameView renders a reply into any QuoteFrameView it is
 * given.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.util.BabyUtility;

public class ChatMessageQuote extends ChatFragment.ChatModel {

    /**
     * Reply currently quoted; null while the box is hidden.
     */
    ReplyInterlocution mQuoteMsg;

    View mQuoteBox;

    QuoteFrameView mQuoteFrameView;

    ChatMessageQuote(ChatFragment chatFragment) {
        super(chatFragment);
    }

    @Override
    public void onViewCreated(View view, boolean savedInstanceState1, boolean isResumed1) {
        mQuoteBox = view.findViewById(R.id.quote_box);
        mQuoteFrameView = new QuoteFrameView((FrameLayout) mQuoteBox.findViewById(R.id.item_quote_frame));
        ImageButton clearButton = (ImageButton) mQuoteBox.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClear();
            }
        });
        // Saved aside because resetQuote nulls mQuoteMsg. The box starts hidden and is shown again
        // only if setQuoteReply accepts the saved reply.
        ReplyInterlocution quoteMsg = mQuoteMsg;
        resetQuote();
        if (quoteMsg != null) {
            setQuoteReply(quoteMsg);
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

    private void onClickClear() {
        resetQuote();
    }

    public void resetQuote() {
        mQuoteMsg = null;
        mQuoteBox.setVisibility(View.GONE);
    }

    /**
     * Only non-deleted plain-text and image replies are shown, with mime types compared ignoring
     * case. Any other reply returns early and leaves the previous quote and the box's visibility
     * as they were.
     */
    public void setQuoteReply(ReplyInterlocution replyMsg) {
        if (replyMsg.deleted) {
            return;
        } else if (replyMsg.mime.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
            String title = BabyUtility.getReplyInterlocutionQuoteString(getReference().getContext(),
                    replyMsg.babyid, replyMsg.user, replyMsg.relationship, replyMsg.identity,
                    replyMsg.content);

            mQuoteFrameView.setQuoteText(title);
        } else if (replyMsg.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
            // Image quotes use an empty text in the title and pass content on to setQuoteImage.
            String title = BabyUtility.getReplyInterlocutionQuoteString(getReference().getContext(),
                    replyMsg.babyid, replyMsg.user, replyMsg.relationship, replyMsg.identity,
                    "");
            mQuoteFrameView.setQuoteImage(title, replyMsg.content);
        } else {
            return;
        }

        mQuoteMsg = replyMsg;
        mQuoteBox.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike setQuoteReply, a deleted reply shows a placeholder string and returns true. It
     * returns false only for an unsupported mime type.
     */
    public static boolean setQuoteFrameView(Context context, ReplyInterlocution replyMsg, QuoteFrameView quoteFrameView) {
        if (replyMsg.deleted) {
            quoteFrameView.setQuoteText(context.getString(R.string.chat_msg_quote_deleted));
        } else if (replyMsg.mime.equalsIgnoreCase(Mime.MIME_PLAN_TEXT.getMimeType())) {
            String title = BabyUtility.getReplyInterlocutionQuoteString(context,
                    replyMsg.babyid, replyMsg.user, replyMsg.relationship, replyMsg.identity,
                    replyMsg.content);
            quoteFrameView.setQuoteText(title);
        } else if (replyMsg.mime.equalsIgnoreCase(Mime.MIME_IMAGE.getMimeType())) {
            String title = BabyUtility.getReplyInterlocutionQuoteString(context,
                    replyMsg.babyid, replyMsg.user, replyMsg.relationship, replyMsg.identity,
                    "");
            quoteFrameView.setQuoteImage(title, replyMsg.content);
        } else {
            return false;
        }

        return true;
    }

}
