/*
 * A dialog fragment that lets the user give each teacher a star rating and write one shared
 * comment, then submits them together. newInstance packs the ids, any earlier comment and the
 * teacher list into the argument bundle. onCreate restores them and merges each teacher's earlier
 * evaluation into that teacher's JSON entry. The list adapter reads those entries for display and
 * writes new ratings back into them. OK checks that every teacher has nonzero points, submits a
 * copy of the entries and, on success, passes the new comment data to the target chat fragment and
 * stores it. Once checkOver72Hour reports the earlier comment's create time, the dialog becomes
 * read-only.
 */
package com.velvivex.itofoolibrary.comment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.BaseDialogFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.CommentList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentInterlocutionDialog extends BaseDialogFragment {

	private static final String ARG_KEY_BABY_ID = "ARG_KEY_BABY_ID";
	private static final String ARG_KEY_TOPIC_ID = "ARG_KEY_TOPIC_ID";
	private static final String ARG_KEY_EVALUATION_ID = "ARG_KEY_EVALUATION_ID";
	private static final String ARG_KEY_EVALUATION_DATA = "ARG_KEY_EVALUATION_DATA";
	private static final String ARG_KEY_TEACHER_LIST = "ARG_KEY_TEACHER_LIST";
	private static final String ARG_KEY_COMMENT_TITLE = "ARG_KEY_COMMENT_TITLE";
	private static final String ARG_KEY_COMMENT_CONTENT = "ARG_KEY_COMMENT_CONTENT";
	private static final String ARG_KEY_COMMENT_HINT = "ARG_KEY_COMMENT_HINT";
	
	private static final String TAG_SUBMIT_PROGRESS = "chat_comment_submit";
	private static final String TAG_SUBMIT_FAILED = "chat_comment_submit_failed";
	
	/**
	 * One JSON object per teacher, read by "userid", with optional "relation" and "content"
	 * (holding "points"). The adapter, the validity check and the submit copy all share and mutate
	 * it.
	 */
	JSONArray mTeacherList;
	CommentList.CommentData mCommentData;
	/**
	 * Computed once in onCreate. It gates the button row, the rating bars and whether rating
	 * changes are written back.
	 */
	boolean mEditable;
    /**
     * The comment data and teacher list are stored as encoded strings; a null leaves its key
     * absent, so the matching field stays null in onCreate. The target fragment is set because the
     * success path casts getTargetFragment() to ChatFragment.
     */
    public static CommentInterlocutionDialog newInstance(ChatFragment context, int babyId, int topicId, int evaluationId, CommentList.CommentData data, JSONArray teacherList) {
    	Bundle args = new Bundle();
    	args.putInt(ARG_KEY_BABY_ID, babyId);
    	args.putInt(ARG_KEY_TOPIC_ID, topicId);
    	args.putInt(ARG_KEY_EVALUATION_ID, evaluationId);
    	if (data != null)
    		args.putString(ARG_KEY_EVALUATION_DATA, data.encodeToString());
    	if (teacherList != null)
    		args.putString(ARG_KEY_TEACHER_LIST, Network.encodeJSONArray(teacherList));
    	
    	CommentInterlocutionDialog fragment = new CommentInterlocutionDialog();
    	fragment.setArguments(args);
    	fragment.setTargetFragment(context, 0);
    	return fragment;
    }
    
    private int getBabyId() {
    	return getArguments().getInt(ARG_KEY_BABY_ID);
    }
    
    private int getTopicId() {
    	return getArguments().getInt(ARG_KEY_TOPIC_ID);
    }

	/**
	 * These setters write into the arguments bundle, so they only take effect if called before
	 * onCreateDialog reads the bundle.
	 */
	public void setCommentTitle(String title) {
		getArguments().putString(ARG_KEY_COMMENT_TITLE, title);
	}
    
	public void setCommentContent(String content) {
		getArguments().putString(ARG_KEY_COMMENT_CONTENT, content);
	}

	public void setContentHint(int msgId) {
		getArguments().putInt(ARG_KEY_COMMENT_HINT, msgId);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Bundle args = getArguments();
    	
    	String str = args.getString(ARG_KEY_EVALUATION_DATA);
    	if (str != null) 
    		mCommentData = CommentList.CommentData.parse(Network.parseJSONObject(str));

    	str = args.getString(ARG_KEY_TEACHER_LIST);
    	if (str != null)
    		mTeacherList = Network.parseJSONArray(str);
    	
    	// copy each teacher's existing evaluation into the teacher entry
    	if (mTeacherList != null) {
    		// For each teacher, the first evaluation whose userId matches has its content encoded
    		// into the teacher object, so ratings show and validate as already given. An entry
    		// without "userid" throws and is skipped.
    		for (int i=0; i<mTeacherList.length(); i++) {
    			try {
					JSONObject teacher = mTeacherList.getJSONObject(i);
					int teacherId = teacher.getInt("userid");
					if (mCommentData != null && mCommentData.evaluations != null) {
						for (CommentList.Evaluation evaluation : mCommentData.evaluations) {
							if (evaluation.userId == teacherId) {
								if (evaluation.content != null)
									evaluation.content.encodeTo(teacher);
								break;
							}
						}
    				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		
    	}
    	// Editable when there is no earlier comment, it has no create time, or checkOver72Hour
    	// reports false for it.
    	mEditable = (mCommentData == null || mCommentData.createtime == null || !EventOperation.checkOver72Hour(mCommentData.createtime));
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View view = inflater.inflate(R.layout.dialog_comment_interlocution, null);
    	TextView commentTitle = (TextView)view.findViewById(R.id.commentTitle);
    	final LinearLayout listContainer = (LinearLayout)view.findViewById(R.id.listContainer);
    	final ListView commentList = (ListView)view.findViewById(R.id.commentList);
    	final EditText commentContent = (EditText)view.findViewById(R.id.commentContent);
    	LinearLayout btnLayer = (LinearLayout)view.findViewById(R.id.btnLayer);
    	Button btnCancel = (Button)view.findViewById(R.id.cancel);
    	Button btnOk = (Button)view.findViewById(R.id.ok);
    	
    	Bundle args = getArguments();
    	commentTitle.setText(args.getString(ARG_KEY_COMMENT_TITLE));
    	commentContent.setText(args.getString(ARG_KEY_COMMENT_CONTENT));
    	final TeacherAdapter adapter = new TeacherAdapter();
    	commentList.setAdapter(adapter);
    	// The adapter also listens for recycled rows so it can detach its rating listener from
    	// views moved to the scrap heap.
    	commentList.setRecyclerListener(adapter);
    	
    	// Hiding the button row in read-only mode also removes the only way to reach onClickOk.
    	if (!mEditable) {
    		EventBaseFragment.applyEditTextReadOnly(commentContent, 0);
    		btnLayer.setVisibility(View.GONE);
    	}
    	else {
	    	commentContent.setHint(args.getInt(ARG_KEY_COMMENT_HINT));
    	}
    	
    	// size the list container to fit at most the first few items
    	commentList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
                // Runs only once the list has a nonzero size. The container is then sized to the
                // summed height of up to four rows.
                if (right - left > 0 && bottom - top > 0) {
                    int count = commentList.getCount();
                    if (count > 0) {
                    	final int maxCount = 4;
                    	int height = 0;
                    	View cacheView = null;
                    	// Laid-out children give their own heights; every missing row reuses one
                    	// freshly inflated and measured view. For example, six teachers with two
                    	// visible 50px rows and a 60px cached row give 50+50+60+60 = 220.
                    	for (int i=0; i<count && i < maxCount; i++) {
                    		View itemView = commentList.getChildAt(i);
                    		if (itemView == null) {
                    			if (cacheView == null) {
                    				cacheView = commentList.getAdapter().getView(i, null, null);
                    				cacheView.measure(commentList.getMeasuredWidth(), 0);
                    			}
                    			itemView = cacheView;
                    		}
                    		height += itemView.getMeasuredHeight();
                    	}
                    	
                    	if (height > 0) {
                            ViewGroup.LayoutParams params = listContainer.getLayoutParams();
                            params.height = height;
                            listContainer.setLayoutParams(params);
                    	}
                    }
                }
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    	
    	btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickOk(commentContent.getText().toString());
			}
		});
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setView(view);
    	return builder.create();
    }
    
    /**
     * Submission is blocked unless every teacher has nonzero points. The text and array sent are
     * kept in the callback so the success path can rebuild the comment from them.
     */
    protected void onClickOk(String content) {
    	if (hasInvalidatePoints()) {
    		showAlert(R.string.comment_conversation_needgrade);
    		return;
    	}
    	
    	JSONArray teacherEvaluations = getTeacherEvaluations();
    	ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
        CommentList.submitEvaluation(getBabyId(), getTopicId(), 2, content, teacherEvaluations, new EvaluationResult(content, teacherEvaluations));
    }
    
    /**
     * Carries the submitted text and teacher array, so the stored comment is built from what was
     * sent rather than from the response body.
     */
    private class EvaluationResult implements Network.OnOpResult {
    	final String _text;
    	final JSONArray _teacherEvaluations;

    	EvaluationResult(String text, JSONArray teacherEvaluations) {
    		_text = text;
    		_teacherEvaluations = teacherEvaluations;
    	}
    	
		@Override
		public void onOpResult(final long requestId, final String responseStr, final JSONObject jsonObj, final int responseCode) {
			
            // The handler hides the progress dialog, dismisses the dialog and shows alerts through
            // the fragment manager. While the fragment is not resumed, that work is queued with
            // addDoItOnResumeJob instead of run now.
            if (!isResumed()) {
            	
            	addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
    				
    				@Override
    				public void doIt() {
    		        	onEvaluationResponse(jsonObj, responseCode, _text, _teacherEvaluations);
    				}
    			});
            	
            	return;
            }
            
        	onEvaluationResponse(jsonObj, responseCode, _text, _teacherEvaluations);
		}
    }
    
    /**
     * The progress dialog is hidden first in every outcome; a response code of 0 counts as
     * success.
     */
    private void onEvaluationResponse(JSONObject jsonObj, int responseCode, String commentText, JSONArray teacherEvaluations) {
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
        if (responseCode == 0) {
        	mCommentData = CommentList.CommentData.generateData(commentText, teacherEvaluations);
        	// The create time is taken from "evaluationcreated" so the 72-hour read-only rule can
        	// apply to this comment later.
        	mCommentData.createtime = BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(jsonObj, "evaluationcreated"));
        	int evaluationId = Network.parseIntValue(jsonObj, "evaluationid", 0);
        	// The target fragment and the database are updated only for a positive evaluation id,
        	// but a successful response always dismisses the dialog.
        	if (evaluationId > 0) {
            	final ChatFragment target = (ChatFragment)getTargetFragment();
            	if (target != null) {
            		target.setEvaluationId(evaluationId);
            		target.setCommentData(mCommentData);
            	}
            	
            	CommentList.saveCommentToDb(evaluationId, mCommentData, getTopicId(), 2);
        	}
        	
            dismiss();
        }
        else {
			// On failure the dialog stays open so the user can retry. Code 403 and code 1076 get
			// their own messages; any other code shows the generic submit failure.
			if (responseCode == 403) {
	    		showAlert(R.string.comment_unvalid);
	    	}
			else if (responseCode == 1076) {
				showAlert(R.string.event_modify_1076);
			}
			else
				showAlert(R.string.comment_conversation_submitfail);
			
        }
    }
    
    /**
     * Returns true when the teacher list is null, or any entry lacks "content", has zero or
     * missing points, or cannot be read. An empty list returns false. For example, ratings of 3
     * and 0 stars give points 60 and 0, so the result is true.
     */
    private boolean hasInvalidatePoints() {
    	if (mTeacherList != null) {
    		JSONObject data;
    		for (int i=0; i<mTeacherList.length(); i++) {
    			try {
    				data = mTeacherList.getJSONObject(i);
					if (data.has("content")) {
						if (Network.parseNumberValue(data.getJSONObject("content"), "points", 0).floatValue() == 0) {
							return true;
						}
					}
					else {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return true;
				}
    		}
    	}
    	else {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Each entry is copied by encoding and re-parsing, so removing "relation" leaves the list data
     * shown in the dialog intact. Entries that fail to copy are dropped.
     */
    private JSONArray getTeacherEvaluations() {
    	if (mTeacherList != null) {
        	JSONArray teacherEvaluations = new JSONArray();
        	for (int i=0; i<mTeacherList.length(); i++) {
        		try {
					JSONObject result = Network.parseJSONObject(Network.encodeJSONObject(mTeacherList.getJSONObject(i)));
					result.remove("relation");
					teacherEvaluations.put(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	
        	return teacherEvaluations;
    	}
    	
    	return null;
    }

/**
 * Rows are addressed only by position into mTeacherList, and the rating bar's tag carries that
 * position.
 */
private class TeacherAdapter extends BaseAdapter implements RatingBar.OnRatingBarChangeListener, AbsListView.RecyclerListener {
		
		@Override
		public int getCount() {
			if (mTeacherList != null)
				return mTeacherList.length();
			
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_comment, null);
				holder = new ViewHolder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.ratingBar = (RatingBar)convertView.findViewById(R.id.ratingBar);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			
			// The listener is cleared while the recycled bar is filled, so loading a rating does
			// not write it into whichever teacher the bar showed before. The tag is then set to
			// the new position.
			holder.ratingBar.setOnRatingBarChangeListener(null);
			setViewHolder(position, holder);
			holder.ratingBar.setOnRatingBarChangeListener(this);
			holder.ratingBar.setTag(Integer.valueOf(position));
			holder.ratingBar.setEnabled(mEditable);
			return convertView;
		}
		
		private void setViewHolder(int position, ViewHolder holder) {
			JSONObject teacherInfo = null;
			if (mTeacherList != null) {
				teacherInfo = mTeacherList.optJSONObject(position);
				if (teacherInfo != null) {
					holder.title.setText(formatTeacherName(teacherInfo.optString("relation")));
					holder.ratingBar.setRating(getTeacherPoints(teacherInfo.optJSONObject("content")));
					return;
				}
			}
			
			holder.title.setText(null);
			holder.ratingBar.setRating(0);
		}

		/**
		 * A non-empty relation is shown as is; an empty one falls back to a formatted resource
		 * string.
		 */
		private String formatTeacherName(String relation) {
			if (!TextUtils.isEmpty(relation))
				return relation;
			
			return String.format(getString(R.string.comment_conversation_relation), relation);
		}
		
		// points are stored as 20 per rating star
		private float getTeacherPoints(JSONObject content) {
			if (content != null) {
				// For example, 80 stored points become 4 stars.
				return Network.parseNumberValue(content, "points", 0).floatValue() / 20;
			}
			
			return 0;
		}
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			if (mEditable) {
				Object tag = ratingBar.getTag();
				if (tag != null && tag instanceof Integer) {
					final int position = ((Integer)tag).intValue();
					// Ignores stale or foreign tags whose position lies outside the current list.
					if (position >= 0 && position < getCount()) {
						try {
							JSONObject result = mTeacherList.getJSONObject(position);
							JSONObject content = new JSONObject();
							// Stored as stars times 20, so 3.5 stars becomes 70 points. The whole
							// "content" object is replaced, which drops any other fields merged in
							// from an earlier evaluation.
							content.put("points", rating * 20);
							result.put("content", content);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
		}
		
		@Override
		public void onMovedToScrapHeap(View view) {
			// Detaches the listener from a scrapped row so a later rating change on it cannot
			// write to its old position.
			if (view != null) {
				ViewHolder holder = (ViewHolder)view.getTag();
				if (holder != null)
					holder.ratingBar.setOnRatingBarChangeListener(null);
			}
		}
		
		public final class ViewHolder {
			public TextView title;
			public RatingBar ratingBar;
		}
	}

	/**
	 * All alerts share one tag, whatever their message.
	 */
	private void showAlert(int msgResId) {
    	ZDialogFragment.ZAlertViewFragment.newInstance(msgResId).show(getFragmentManager(), TAG_SUBMIT_FAILED);
	}

}
