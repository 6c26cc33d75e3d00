/*
 * Shows the header of a verified chat: the baby's name as the title, the topic author's avatar,
 * the topic text and a detail line. onViewCreated binds the views, fills all four parts, and then
 * subscribes to UserInfoList and UserIdentityInfoList. onDestroyView unsubscribes and drops the
 * view references, so nothing calls back into views that no longer exist. The topic always comes
 * from getMsgData(), so updateTopic reflects whatever the data holder currently has, including a
 * topic that has since been cleared. Author and identity changes refresh only the detail line, and
 * only when they concern the topic's author.
 */
package com.velvivex.itofoolibrary.interlocution.verified;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.UserIdentityInfoList;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.interlocution.TopicListFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

public class VerifiedChatMessageTopic extends VerifiedChatFragment.VerifiedChatModel implements UserInfoList.IUserInfoListDelegate, UserIdentityInfoList.IIdentityInfoDelegate
{
	TextView	mTopicContent;
    TextView	mTopicDetail;
    WebImageView mTopicHead;
    
    public VerifiedChatMessageTopic(VerifiedChatFragment reference)
	{
		super(reference);
	}

    @Override
	public void onViewCreated(View view, boolean isUserVisible, boolean isExtraVisible)
	{
		mTopicHead = (WebImageView) view.findViewById(R.id.topic_head);
        mTopicContent = (TextView) view.findViewById(R.id.topic_content);
        mTopicContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        mTopicDetail = (TextView) view.findViewById(R.id.topic_detail);
        // The content view scrolls inside its own bounds and gets a double-click listener.
        mTopicContent.setOnClickListener(new TextUtility.DoubleClickListener(mTopicContent, 0));
        
        setTopicTitle();
        setTopicHead();
        setTopicContent();
        setTopicDetail();
        
        UserInfoList.getInstance().addDelegate(this);
        UserIdentityInfoList.sInstance.registerDelegate(this);
	}

    @Override
    public void onDestroy()
    {

    }

	@Override
	public void onDestroyView()
	{
		UserIdentityInfoList.sInstance.unregisterDelegate(this);

		UserInfoList.getInstance().delDelegate(this);
		
		mTopicHead = null;
	    mTopicContent = null;
	    mTopicDetail = null;
	}

	public void setTopicTitle()
	{
        BabyInformation baby = BabyList.getInstance().getBabyById(this.getReference().getBabyId());
        // Falls back to an empty title when the baby is no longer in BabyList.
        if (baby !=null)
        	this.getReference().setCustomTitle(baby._name);
        else
        	this.getReference().setCustomTitle("");
	}
	
	public void setTopicHead()
	{
		InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic != null)
        {
        	// Banned authors get a round placeholder image with an empty URL instead of their
        	// logo; without a topic, the guardian drawable is shown.
        	if (UserInfoList.getInstance().isBannedUser(topic.getUserId()))
        	{
        		mTopicHead.setRound(true);
            	mTopicHead.setImageURL("", R.drawable.no_rule, R.drawable.no_rule);
        	}
        	else
        	{
        		String userLogo = BabyUtility.getUserIdentityLogo(topic.getUserId(), topic.getUserLogo(), topic.getIdentity());
            	BabyUtility.displayIdentityLogoView(userLogo, topic.getIdentity(), mTopicHead);
        	}
        }
        else
        {
        	mTopicHead.setRound(true);
        	mTopicHead.setImageResource(R.drawable.guardian);
        }
	}
	
	public void setTopicContent()
	{
		InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic != null)
        {
        	// Subject, content and tag are combined by the same formatter that the topic list
        	// uses.
        	mTopicContent.setText(TopicListFragment.formatTopicTitle(topic.getSubject(), topic.getContent(), topic.getTag()));
        }
        else
        {
        	mTopicContent.setText("");
        }
	}
	
	public void setTopicDetail()
	{
        // A link movement method is installed so that clickable spans in the formatted detail
        // respond to taps.
        mTopicDetail.setMovementMethod(new LinkMovementMethod());
        InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic != null)
        {
        	mTopicDetail.setText(formatDetail(this.getReference().getActionBarBaseActivity(), topic));
        }
        else
        {
        	mTopicDetail.setText("");
        }
	}
	
	private SpannableStringBuilder formatDetail(Context context, InterlocutionMsg topic)
    {
		SpannableStringBuilder builder = new SpannableStringBuilder();
        String createdTime = topic.formatCreatedDateTimeString(context);
        // Topics with a positive id get the full detail string built from the baby, user, relation
        // and identity; other topics fall back to the creation time alone.
        if (topic.getId() > 0)
        {
        	builder.append(BabyUtility.getReplyInterlocutionDetailString(context, createdTime, topic.getBabyId(), topic.getUserId(), topic.getRelation(),
        			topic.getIdentity()));
        }
        // states 1 and 2 show no detail
        else if (topic.state != 2 && topic.state != 1)
        {
        	builder.append(createdTime);
        }
        
        return builder;
    }

	@Override
	public void onUserInfoChanged(UserInfo user)
	{
		InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic == null)
			return;
        
        // Ignores updates for any user other than the topic's author, because only the detail line
        // depends on that author's info.
        if (user == null || user.userId != topic.getUserId())
        	return;
        
        setTopicDetail();
	}
	
	public void updateTopic()
	{
		setTopicTitle();
        setTopicHead();
        setTopicContent();
        setTopicDetail();
	}

	@Override
	public void onIdentityInfoChanged(UserIdentityInfoList.IdentityInfo identityInfo)
	{
        InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic == null)
			return;
        
        if (identityInfo == null || identityInfo.userId != topic.getUserId())
        	return;
        
        setTopicDetail();
	}

	@Override
	public void onIdentityListChanged()
	{
		InterlocutionMsg topic = this.getMsgData().getTopic();
        if (topic == null)
			return;
        
        // Refreshes only when the changed identity list has an entry for this topic.
        UserIdentityInfoList.IdentityInfo identityInfo = UserIdentityInfoList.sInstance.getIdentityInfoByTopic(topic);
        if (identityInfo == null)
        	return;
        
        setTopicDetail();
	}
}
