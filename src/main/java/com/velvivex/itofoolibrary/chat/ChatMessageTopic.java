/*
 * Shows the header of a chat thread: the topic author's avatar, the topic text, and a detail line
 * with date, author info and send status, all taken from the message data's current topic.
 * onViewCreated binds the three views and fills title, head, content and detail in that order. It
 * then registers for user-info and identity-info changes; onDestroyView unregisters both and drops
 * the views, so redraws are only expected between those two calls. Topic, user and identity
 * callbacks mostly lead to setTopicDetail, and updateTopic redraws everything. A failed send shows
 * a clickable retry span that resends and redraws.
 */
package com.velvivex.itofoolibrary.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.ReplyInterlocution;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

/**
 * Serves as the chat fragment's topic model and also listens for topic, user-info and identity
 * events.
 */
public class ChatMessageTopic extends ChatFragment.ChatModel implements
        ChatMessageData.IChatTopicDelegate, UserInfoList.IUserInfoListDelegate, UserIdentityInfoList.IIdentityInfoDelegate {

    /**
     * These views are null outside the span from onViewCreated to onDestroyView.
     */
    WebImageView mTopicHead;
    TextView mTopicContent;
    TextView mTopicDetail;

    public ChatMessageTopic(ChatFragment reference) {
        super(reference);
    }

    @Override
    public void onViewCreated(View view, boolean restart, boolean activityRecreated) {
        mTopicHead = (WebImageView) view.findViewById(R.id.topic_head);
        mTopicContent = (TextView) view.findViewById(R.id.topic_content);
        // Lets topic text that is longer than the view scroll inside it.
        mTopicContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTopicDetail = (TextView) view.findViewById(R.id.topic_detail);
        mTopicContent.setOnClickListener(new TextUtility.DoubleClickListener(mTopicContent, 0));
        setTopicTitle();
        setTopicHead();
        setTopicContent();
        setTopicDetail();

        // Registration comes after the views are bound and filled, because the callbacks redraw
        // mTopicDetail.
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
    }

    @Override
    public void onDestroyView() {
        // Both delegates are removed before the views are nulled, so a late callback cannot reach
        // setTopicDetail with a null view.
        UserIdentityInfoList.sInstance.unregisterDelegate(this);
        UserInfoList.getInstance().delDelegate(this);

        mTopicHead = null;
        mTopicContent = null;
        mTopicDetail = null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onTopicAdded(ReplyInterlocution topic, boolean sending) {

    }

    @Override
    public void onTopicDeleted(ReplyInterlocution succeedTopic) {
        // Deletion is handled by the fragment; this model only forwards it.
        getReference().onTopicDeleted();
    }

    @Override
    public void onTopicStateChanged(ReplyInterlocution failedTopic) {

    }

    @Override
    public void onStartTopicSuccess(int order, ReplyInterlocution succeedTopic) {
        // The topic's id becomes the fragment's reply target, and the detail is redrawn so its
        // status matches the topic before the fragment is told the topic started.
        getReference().setReplyToId(succeedTopic.id);
        setTopicDetail();
        getReference().onStartTopic();
    }

    @Override
    public void onStartTopicError(int order, int errorCode) {
        // Redraws so the detail reflects whatever state the topic now holds.
        setTopicDetail();
    }

    public void setTopicTitle(){
        // A baby id with no entry in BabyList gives an empty title, which also clears any earlier
        // one.
        BabyInformation babyInformation = BabyList.getInstance().getBabyById(getReference().getBabyId());
        if (babyInformation!= null) {
            getReference().setCustomTitle(babyInformation._name);
        }else {
            getReference().setCustomTitle("");
        }
    }

    public void setTopicHead(){
        //head
        ReplyInterlocution topic = getMsgData().getTopic();
        if (topic != null) {
            // Banned authors get a round placeholder instead of their identity logo: an empty URL
            // with no_rule for both drawable arguments.
            if (UserInfoList.getInstance().isBannedUser(topic.user)){
                mTopicHead.setRound(true);
                mTopicHead.setImageURL("", R.drawable.no_rule, R.drawable.no_rule);
            }else {
                BabyUtility.displayIdentityLogoView(BabyUtility.getUserIdentityLogo(topic.user, topic.userLogo, topic.identity), topic.identity, mTopicHead);
            }
        }else {
            // With no topic, the round guardian drawable is shown.
            mTopicHead.setRound(true);
            mTopicHead.setImageResource(R.drawable.guardian);
        }
    }
    public void setTopicContent(){
        ReplyInterlocution topic = getMsgData().getTopic();
        if (topic != null) {
            // Uses the same subject, content and tag formatting as TopicListFragment.
            mTopicContent.setText(TopicListFragment.formatTopicTitle(topic.subject, topic.content, topic.tag));
        }else {
            mTopicContent.setText("");
        }
    }
    public void setTopicDetail(){
        // Set on every call because the retry ClickableSpan from formatDetail only receives taps
        // under a LinkMovementMethod.
        mTopicDetail.setMovementMethod(new LinkMovementMethod());
        ReplyInterlocution topic = getMsgData().getTopic();
        if (topic != null) {
            // private topic
            if (topic.tag == -10002){
                Drawable drawable = mTopicDetail.getResources().getDrawable(R.drawable.ic_lock);
                // setCompoundDrawables draws nothing unless bounds are set, so the lock icon is
                // sized to its minimum width and height.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mTopicDetail.setCompoundDrawables(drawable,null,null,null);
                mTopicDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mTopicDetail.getContext(), R.string.interlocution_chat_private_tip, Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                // Clears the lock and its toast listener because the same view is redrawn on every
                // call and may have shown a private topic before.
                mTopicDetail.setCompoundDrawables(null,null,null,null);
                mTopicDetail.setOnClickListener(null);
            }
            mTopicDetail.setText(formatDetail(getReference().getActionBarBaseActivity(), topic));
        }else {
            mTopicDetail.setCompoundDrawables(null,null,null,null);
            mTopicDetail.setOnClickListener(null);
            mTopicDetail.setText("");
        }
    }

    // state 1: sending, state 2: send failed, retry
    private SpannableStringBuilder formatDetail(Context context, ReplyInterlocution topic) {
        // Topics with a positive id get the full detail string. Others show only the date, unless
        // they are sending or failed, in which case no date is shown. Example: id 0 and state 2
        // give " " followed by the retry text, styled and clickable; id 5 and state 0 give just
        // the detail string.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String dateTime = topic.formatCreatedDateTimeString(context);
        if (topic.id > 0) {
            sb.append(BabyUtility.getReplyInterlocutionDetailString(context, dateTime,topic.babyid, topic.user, topic.relationship, topic.identity));
        } else if (topic.state != 2
                && topic.state != 1) {
            sb.append(dateTime);
        }
        if (topic.state == 1) {
            sb.append(" ");
            int start = sb.length();
            sb.append(context.getString(R.string.chat_msg_sending));
            int end = sb.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the style from spreading onto text added later at
            // either edge.
            sb.setSpan(new TextAppearanceSpan(context,
                            R.style.chat_message_sending_TextAppearance),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (topic.state == 2) {
            sb.append(" ");
            int start = sb.length();
            sb.append(context.getString(R.string.chat_msg_send_retry));
            int end = sb.length();
            sb.setSpan(new TextAppearanceSpan(context,
                            R.style.chat_message_retry_TextAppearance),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The click span covers the same range as the retry style; retrySendTopic runs first
            // so the redraw sees the topic's updated state.
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    getMsgData().retrySendTopic();
                    setTopicDetail();
                }
            },
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        ReplyInterlocution topic = getMsgData().getTopic();
        // Only a change to the topic author's info matters, because the detail line is built from
        // topic.user.
        if (topic != null && userInfo != null && userInfo.userId == topic.user){
            setTopicDetail();
        }
    }

    public void updateTopic(){
        setTopicTitle();
        setTopicHead();
        setTopicContent();
        setTopicDetail();
    }

    @Override
    public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo userInfo) {
        ReplyInterlocution topic = getMsgData().getTopic();
        if (topic != null && userInfo != null && userInfo.userId == topic.user){
            setTopicDetail();
        }
    }

    @Override
    public void onIdentityListChanged() {
        ReplyInterlocution topic = getMsgData().getTopic();
        // Redraws only when the refreshed list holds an identity entry for this topic.
        if (topic != null && UserIdentityInfoList.sInstance.getIdentityInfoByReply(topic) != null){
            setTopicDetail();
        }
    }
}
