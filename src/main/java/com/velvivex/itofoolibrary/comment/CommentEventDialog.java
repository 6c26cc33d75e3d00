/*
 * Lets a user give a star rating and a written comment on one day for one baby, then saves them as
 * a parents-diary-sign event. newInstance puts the baby, day, relationship and permission into the
 * fragment arguments, and pre-fills the points and text from an existing event when one is passed.
 * onCreateDialog builds the view from that bundle, and the OK button passes the text and rating to
 * onClickOk, which builds the event JSON and submits either an add or an edit. The reply waits
 * until the fragment is resumed, then onEventResult hides the progress and either notifies the
 * target fragment and dismisses, or shows an alert.
 */
package com.velvivex.itofoolibrary.comment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseDialogFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentEventDialog extends BaseDialogFragment {

    /**
     * Implemented by the target fragment, which onEventResult notifies only when the submit
     * returns error 0.
     */
    public interface ICommentEventCallback {
        void onCommentEventSuccess();
    }

	/**
	 * The progress tag is used both to show and to hide the same progress dialog, so the two calls
	 * must match. Every alert from this dialog uses the failure tag.
	 */
	private static final String TAG_SUBMIT_PROGRESS = "daily_check_readtoday_submit";
	private static final String TAG_SUBMIT_FAILED = "daily_check_readtoday_submit_failed";

	
	private static final String ARG_KEY_BABY_ID = "ARG_KEY_BABY_ID";
	private static final String ARG_KEY_CALENDAR = "ARG_KEY_CALENDAR";
	private static final String ARG_KEY_RELATIONSHIP = "ARG_KEY_RELATIONSHIP";
	private static final String ARG_KEY_COMMENT_TITLE = "ARG_KEY_COMMENT_TITLE";
	private static final String ARG_KEY_COMMENT_EXPLAIN = "ARG_KEY_COMMENT_EXPLAIN";
	private static final String ARG_KEY_COMMENT_POINTS = "ARG_KEY_COMMENT_POINTS";
	private static final String ARG_KEY_COMMENT_CONTENT = "ARG_KEY_COMMENT_CONTENT";
	private static final String ARG_KEY_COMMENT_HINT = "ARG_KEY_COMMENT_HINT";
	private static final String ARG_KEY_HAS_PERMISSION = "ARG_KEY_HAS_PERMISSION";
	private static final String ARG_KEY_READ_ONLY = "ARG_KEY_READ_ONLY";
	private static final String ARG_KEY_EVENT_ID = "ARG_KEY_EVENT_ID";
	/**
	 * When this is non-null, onClickOk submits an edit carrying its _eventId. When it is null, a
	 * new event is added.
	 */
	EventInformation mDailyReadEvent;

	
	/**
	 * Call the setters below only after this returns, because they write into the arguments bundle
	 * that it creates.
	 */
	public static CommentEventDialog newInstance(int babyId, GregorianCalendar currDay, String relationship, boolean hasPermission, EventInformation evaluationEvent) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABY_ID, babyId);
		args.putSerializable(ARG_KEY_CALENDAR, currDay);
		args.putString(ARG_KEY_RELATIONSHIP, relationship);
		args.putBoolean(ARG_KEY_HAS_PERMISSION, hasPermission);
		CommentEventDialog df = new CommentEventDialog();
		// Kept as a field; its id is also stored in the arguments bundle so that onCreate can
		// restore it after the fragment is recreated and the next submit stays an edit.
		df.mDailyReadEvent = evaluationEvent;
		if(evaluationEvent != null)
			args.putInt(ARG_KEY_EVENT_ID, evaluationEvent._eventId);
		df.setArguments(args);
		
		// Stored points are on a 0–100 scale and default to 100 when the key is missing, so an
		// evaluation without points opens at 5 stars.
		if(evaluationEvent != null && evaluationEvent._event != null) {
			JSONObject jsonEvaluation = Network.parseJSONObjectValue(evaluationEvent._event, "evaluation");
			if(jsonEvaluation != null) {
				df.setCommentPoints(Network.parseNumberValue(jsonEvaluation, "points", 100.0f).floatValue());
				df.setCommentContent(Network.parseStringValue(jsonEvaluation, "content", null));
			}
		}
		return df;
	}
	
	public void setCommentTitle(String title) {
		getArguments().putString(ARG_KEY_COMMENT_TITLE, title);
	}
	
	public void setCommentExplain(int explain) {
		getArguments().putInt(ARG_KEY_COMMENT_EXPLAIN, explain);
	}
	
	/**
	 * Converts a 0–100 score to the RatingBar's star scale, so 100 becomes 5.0 and 70 becomes 3.5.
	 */
	public void setCommentPoints(float percent) {
		getArguments().putFloat(ARG_KEY_COMMENT_POINTS, percent / 20);
	}
	
	public void setCommentContent(String content) {
		getArguments().putString(ARG_KEY_COMMENT_CONTENT, content);
	}
	
	public void setContentHint(int hint) {
		getArguments().putInt(ARG_KEY_COMMENT_HINT, hint);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Runs only when the field is still null, as after the fragment is recreated. Only the id
		// is restored, which is enough because onClickOk reads nothing else from this event.
		if(mDailyReadEvent == null && args != null && args.containsKey(ARG_KEY_EVENT_ID)) {
			mDailyReadEvent = new EventInformation();
			mDailyReadEvent._eventId = args.getInt(ARG_KEY_EVENT_ID);
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View layerCommentEvent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_comment_event, null);
		TextView commentTitle = (TextView)layerCommentEvent.findViewById(R.id.commentTitle);
		View commentLayer = layerCommentEvent.findViewById(R.id.commentLayer);
		final LinearLayout titleImgLayer = (LinearLayout)commentLayer.findViewById(R.id.titleImgLayer);
		final TextView layerTitle = (TextView)commentLayer.findViewById(R.id.title);
		final ImageView rateTipImg = (ImageView)commentLayer.findViewById(R.id.rateTipImg);
		final LinearLayout rateTipLayer = (LinearLayout)commentLayer.findViewById(R.id.rateTipLayer);
		final RatingBar ratingBar = (RatingBar)commentLayer.findViewById(R.id.ratingBar);
		final EditText commentContent = (EditText)layerCommentEvent.findViewById(R.id.commentContent);
		LinearLayout btnLayer = (LinearLayout)layerCommentEvent.findViewById(R.id.btnLayer);
		Button cancel = (Button)layerCommentEvent.findViewById(R.id.cancel);
		Button ok = (Button)layerCommentEvent.findViewById(R.id.ok);
		
		final Bundle args = getArguments();
		commentTitle.setText(args.getString(ARG_KEY_COMMENT_TITLE));
		// The explain value is passed straight to setText as an int, so it has to be a string
		// resource id.
		layerTitle.setText(args.getInt(ARG_KEY_COMMENT_EXPLAIN));
		// With no stored points the bar starts at 5 stars.
		ratingBar.setRating(args.getFloat(ARG_KEY_COMMENT_POINTS, 5));
		// Without permission the rating area is hidden, and onClickOk then skips the zero-star
		// check and sends only the text.
		commentLayer.setVisibility(args.getBoolean(ARG_KEY_HAS_PERMISSION)?View.VISIBLE:View.GONE);
		commentContent.setText(args.getString(ARG_KEY_COMMENT_CONTENT));
		// Read-only mode disables the bar, locks the text and hides both buttons, so nothing in
		// the dialog can reach onClickOk.
		if(args.getBoolean(ARG_KEY_READ_ONLY)) {
			ratingBar.setEnabled(false);
			EventBaseFragment.applyEditTextReadOnly(commentContent, 0);
			btnLayer.setVisibility(View.GONE);
			
		} else {
			commentContent.setHint(args.getInt(ARG_KEY_COMMENT_HINT));
		}
		
		TextUtility.applyTextSizeSetting(commentContent);
		commentLayer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Ignores layout passes in which the layer has no size yet. It only changes the
				// title when the title and the tip image together are wider than their row.
				if (right - left > 0 && bottom - top > 0) {
					if(titleImgLayer.getWidth() < layerTitle.getMeasuredWidth() + rateTipImg.getMeasuredWidth()) {
						// let the title take only the remaining width so the tip image still fits
						ViewGroup.LayoutParams titleLp = layerTitle.getLayoutParams();
						if(titleLp instanceof LinearLayout.LayoutParams) {
							titleLp.width = 0;
							((LinearLayout.LayoutParams)titleLp).weight = 1;
							layerTitle.setLayoutParams(titleLp);
						}
					}
				}
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String content = commentContent.getText().toString(); 
				// Converts stars back to the 0–100 scale, for example 4 stars gives 80.
				final float statedPoints = ratingBar.getRating() * 20;

				onClickOk(content, statedPoints);

			}
		});
		
		rateTipImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int visibility = rateTipLayer.getVisibility();
				rateTipLayer.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		
		
		
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setView(layerCommentEvent);
		return bld.create();
	}
	
	/**
	 * Protected, so a subclass can change what happens on OK. It receives the text and the points
	 * already on the 0–100 scale.
	 */
	protected void onClickOk(String content, float statedPoints) {
		final Bundle args = getArguments();
		final boolean hasPermission = args.getBoolean(ARG_KEY_HAS_PERMISSION);

		// A zero rating is rejected only while the rating area is visible. It shows an alert and
		// leaves the dialog open.
		if(hasPermission && statedPoints == 0) {
			showAlert(R.string.daily_check_readtoday_needgrade);
			return;
		}
		final GregorianCalendar theDay = (GregorianCalendar) args.getSerializable(ARG_KEY_CALENDAR); 
		GregorianCalendar eventTime = BabyEvent.getIntDate(theDay, true);
		// Adds 12 hours to the date that BabyEvent.getIntDate returns for the chosen day, so the
		// event carries that time rather than the bare date.
		eventTime.setTimeInMillis(eventTime.getTimeInMillis() + 12 * DateUtils.HOUR_IN_MILLIS); // noon
		final String relationship = args.getString(ARG_KEY_RELATIONSHIP);
		int babyId = args.getInt(ARG_KEY_BABY_ID);
		
		final EventInformation newEvent = new EventInformation();
		// Id 0 marks a new event. Otherwise the id of the event being edited is used.
		newEvent._eventId = mDailyReadEvent != null ? mDailyReadEvent._eventId : 0;
		newEvent._type = ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent();
		newEvent._time = eventTime;
		newEvent._state = EventInformation.EventState.Local;
		JSONObject eventJSON = new JSONObject();
		try {
			eventJSON.put("type", newEvent._type);
			JSONObject confirmerJSON = new JSONObject();
			confirmerJSON.put("id", Network.getInstance().getUserId());
			// A null or empty relationship falls back to "guardian".
			if(!TextUtils.isEmpty(relationship))
				confirmerJSON.put("replyrelation", relationship);
			else 
				confirmerJSON.put("replyrelation", "guardian");
			eventJSON.put("confirmer", confirmerJSON);
			// With permission, the evaluation always carries content and points, even when the
			// content is empty. Without permission, an evaluation holding only content is added,
			// and only when some text was entered.
			if(hasPermission) {
				JSONObject comment = new JSONObject();
				comment.put("content", content);
				comment.put("points", statedPoints);
				eventJSON.put("evaluation", comment);
			} else if(!TextUtils.isEmpty(content)){
				JSONObject comment = new JSONObject();
				comment.put("content", content);
				eventJSON.put("evaluation", comment);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		newEvent._event = eventJSON;
		

		// The progress dialog stays up until onEventResult hides it under the same tag.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
		
		// The same result handler serves both add and edit, so the two paths end in the same way.
		if(mDailyReadEvent == null) 
			BabyEvent.sInstance.submitAddEvent(babyId, newEvent, new DailyReadEventResult());
		else 
			BabyEvent.sInstance.submitEditEvent(babyId, newEvent, new DailyReadEventResult());
		
	
	}
	
	private class DailyReadEventResult implements Network.OnOpResult {

		@Override
		public void onOpResult(long id, String action, JSONObject result,
				final int error) {
			// When a reply comes in while the fragment is not resumed, it is queued through
			// addDoItOnResumeJob and handled on resume, so the progress hide, the alert or the
			// dismiss happens while the fragment is resumed.
			if(! isResumed()) {
				addDoItOnResumeJob(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						onEventResult(error);
					}
				});
				return;
			}
			onEventResult(error);
		}
		
	}
	
	private void onEventResult(int error) {
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
		// Only error 0 counts as success. The target fragment is told only if it implements the
		// callback, and the dialog is then dismissed through dismissIgnoreState.
		if(error == 0) {
            Fragment targetFragment = getTargetFragment();
            if(targetFragment instanceof ICommentEventCallback) {
                ((ICommentEventCallback)targetFragment).onCommentEventSuccess();
            }
			dismissIgnoreState();
			
		} else if(error == 1075) {
			showAlert(R.string.event_modify_1075);
			
		} else if(error == 1076) {
			showAlert(R.string.event_modify_1076);
			
		} else {
			showAlert(R.string.daily_check_readtoday_submitfail);
		}
	}
	
	/**
	 * All alerts share TAG_SUBMIT_FAILED, including the missing-grade alert shown by onClickOk.
	 */
	private void showAlert(int msgResId) {
		ZDialogFragment.ZAlertViewFragment df = ZDialogFragment.ZAlertViewFragment.newInstance(msgResId);
		df.show(getFragmentManager(), TAG_SUBMIT_FAILED);
	}
	
}
