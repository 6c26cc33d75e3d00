/*
 * Lets the user write a comment or a reply on an event and send it. onCreate reads the baby id and
 * the EventInformation from the arguments. The Send button stays disabled until the text is not
 * blank; when tapped, it checks connectivity, disables itself and posts through the
 * PhotoCommentData singleton. On success the event's comments are queried again, and the result
 * handler then hides the progress dialog and pops this fragment. On failure the dialog is hidden,
 * Send is enabled again and a toast is shown. The title and hint say "reply" unless the target
 * fragment is a ViewPhotoFragment.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.PhotoCommentData;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import org.json.JSONObject;

public class PhotoCommentFragment extends ZFragment
{
	// update comment data in PhotoCommentData after commit.

	public static final String ARG_KEY_BABYID = "babyid";
	public static final String ARG_KEY_EVENT_INFO = "event_info";
	
	
	int mBabyId;
	EventInformation mEventInfo;
	private	EditText et_commemt;
	
	/**
	 * Also returns true when no target fragment is set.
	 */
	boolean isFromReportFragment()
	{
		// any target other than ViewPhotoFragment counts as a report
		Fragment parent = getTargetFragment();
		if(!(parent instanceof ViewPhotoFragment))	return true;
		return false;
	}
	

	/**
	 * The arguments should hold ARG_KEY_BABYID and ARG_KEY_EVENT_INFO, which onCreate reads.
	 */
	public static PhotoCommentFragment newInstance(Bundle args, Fragment targetFragment)
	{
		PhotoCommentFragment f = new PhotoCommentFragment();
		f.setArguments(args);
		f.setTargetFragment(targetFragment, 0);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mBabyId = getArguments().getInt(ARG_KEY_BABYID);
		mEventInfo = getArguments().getParcelable(ARG_KEY_EVENT_INFO);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.photo_commemt, container, false);
		return v;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setRightTextButton(R.string.send, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!Network.isNetworkConnected())
				{
					Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Disabled before the request so a second tap can't send twice; it is only enabled
				// again on failure.
				enableRightTextButton(false);

				// The text is sent as typed; trimming is used only to decide whether Send is
				// enabled.
				PhotoCommentFragment.this.addComment(mEventInfo._eventId, "text/plain", et_commemt.getText().toString());
			}
		});
		// Send starts disabled, and CommentTextWatcher enables it once there is text.
		super.enableRightTextButton(false);
		
		et_commemt = (EditText)view.findViewById(R.id.et_commemt);
		et_commemt.addTextChangedListener( new CommentTextWatcher());
		
		if(isFromReportFragment())
		{
			super.setCustomTitle(R.string.reply);
			et_commemt.setHint(R.string.reply);
		}
		else
		{
			super.setCustomTitle(R.string.comment);
			et_commemt.setHint(R.string.comment);
		}
		
		TextUtility.applyTextSizeSetting(et_commemt);

	}
	
	private class CommentTextWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Text made only of whitespace keeps Send disabled.
			String str = et_commemt.getText().toString().trim();
			boolean enable = !TextUtils.isEmpty(str);
			PhotoCommentFragment.this.enableRightTextButton(enable);
		}

		@Override public void afterTextChanged(Editable s){}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	};
	
	
	private	void addComment(int eventId, String contentType, String content)
	{
		// The progress dialog is registered under the tag "addComment_dialog" with a 1000 ms
		// delay, and both result paths hide it by that same tag.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "addComment_dialog", false, 1000L);
		
		PhotoCommentData.getInstance().addComment(eventId, contentType, content, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long reqId, String opId, JSONObject json, int ret)
			{
				// A result of 0 means the comment was added.
				if(ret==0)
				{
					// query all comment and likes after "ADD COMMENT" done
					queryComment(eventId);
				}
				else
				{
					ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "addComment_dialog");
					// Send is enabled again only if the fragment is still attached to an activity.
					if (getActivity() != null)
						enableRightTextButton(true);
					// Code 1093 picks the no-permission toast, worded for a reply or a comment;
					// any other nonzero code shows the general failure toast.
					if (ret == 1093)
					{
						if (isFromReportFragment())
							Toast.makeText(BaseApplication.sharedApplication(), R.string.like_reply_nopermission,
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(BaseApplication.sharedApplication(), R.string.like_comment_nopermission,
									Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(BaseApplication.sharedApplication(), R.string.comment_conversation_submitfail, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
	}
	
	private	void	queryComment(int eventId)
	{
		PhotoCommentData.getInstance().queryComment(eventId, new Network.OnOpResult()
		{
			@Override
			public void onOpResult(long reqId, String opId, JSONObject json, int ret)
			{
				// The result code is not checked here, so the dialog is hidden and the fragment
				// popped whether or not the query succeeded.
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "addComment_dialog");
						
						// KEY STEP: update comment data before popSelfFragment.
						popSelfFragment();
					}
				});
			}
		});
	}


}
