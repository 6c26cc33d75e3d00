/*
 * Shows a list of survey responses, one row per JSON record passed in through the fragment
 * arguments. The factories turn each JSONObject into a string inside a Bundle. onCreate parses the
 * strings back and, for some row types, parses each record's "event" object into Survey lists.
 * onViewCreated sets a title that includes the record count and attaches the adapter. The adapter
 * builds each row from both the raw record and the Survey at the same position, and tapping a
 * row's note button opens a dialog showing that note.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Must be created through one of the newInstance factories, because onCreate reads getArguments()
 * without a null check.
 */
public class SurveyDetailFragment extends ZFragment {

	/**
	 * Bundle keys shared by the factories and onCreate; a key that no factory sets comes back as
	 * null for strings or 0 for ints.
	 */
	private static final String ARG_KEY_TITLE = "arg_key_title";
	private static final String ARG_KEY_TITLE_ID = "arg_key_titleId";
	private static final String ARG_KEY_TYPE = "arg_key_type";
	private static final String ARG_KEY_DATA = "arg_key_data";
	private static final String ARG_KEY_KEY = "arg_key_key";
	
	/**
	 * Row types: Join and Agree use the join layout, while Reject and Ignore use the plain layout.
	 * Ignore rows never fill a note, so their note button is always hidden.
	 */
	public static final int SDType_Join = 0;
	public static final int SDType_Reject = 1;
	public static final int SDType_Ignore = 2;
	public static final int SDType_Agree = 3;

	/**
	 * When non-empty, picks the entry in a customized intention's messages object that supplies an
	 * Agree row's note.
	 */
	String mKey;
	String mDetailTitle;
	/**
	 * 0 means no title resource was given, which is what getInt returns when the key is absent.
	 */
	int mDetailTitleId;
	/**
	 * Raw records; their count drives both the title number and the adapter's row count.
	 */
	ArrayList<JSONObject> mArrayDetail;
	/**
	 * Filled only for Join and Agree and read by row position, so it matches mArrayDetail only
	 * when every record carries an "event" object.
	 */
	ArrayList<Survey> mArrayJoin;
	ArrayList<Survey> mArrayReject;
	
	int mType;

	ListView mListView;

	/**
	 * Takes a title resource id and leaves the key and string title unset. Records are stored as
	 * strings because a Bundle holds no JSONObject, and a null list is stored as an empty one.
	 */
	public static final SurveyDetailFragment newInstance(int titleId, int type,
			ArrayList<JSONObject> detailArray) {
		ArrayList<String> detailStringArray = new ArrayList<String>();
		if (detailArray != null) {	
			for (JSONObject obj : detailArray) {
				detailStringArray.add(obj.toString());
			}
		}
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_TITLE_ID, titleId);
		args.putInt(ARG_KEY_TYPE, type);
		args.putStringArrayList(ARG_KEY_DATA, detailStringArray);

		SurveyDetailFragment f = new SurveyDetailFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Takes a key and a string title; the title id is left unset, so it reads back as 0.
	 */
	public static final SurveyDetailFragment newInstance(String key, String title, int type,
			ArrayList<JSONObject> detailArray) {
		ArrayList<String> detailStringArray = new ArrayList<String>();
		if (detailArray != null) {	
			for (JSONObject obj : detailArray) {
				detailStringArray.add(obj.toString());
			}
		}
		Bundle args = new Bundle();
		args.putString(ARG_KEY_KEY, key);
		args.putString(ARG_KEY_TITLE, title);
		args.putInt(ARG_KEY_TYPE, type);
		args.putStringArrayList(ARG_KEY_DATA, detailStringArray);

		SurveyDetailFragment f = new SurveyDetailFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arg = getArguments();
		mKey = arg.getString(ARG_KEY_KEY);
		mDetailTitle = arg.getString(ARG_KEY_TITLE);
		mDetailTitleId = arg.getInt(ARG_KEY_TITLE_ID);
		mType = arg.getInt(ARG_KEY_TYPE);
		ArrayList<String> detailStringArray = arg.getStringArrayList(ARG_KEY_DATA);
		mArrayDetail = new ArrayList<JSONObject>();
		mArrayJoin = new ArrayList<Survey>();
		mArrayReject = new ArrayList<Survey>();
		// Each record is kept in mArrayDetail whatever the type, and only the Survey lists depend
		// on mType.
		if (detailStringArray != null && !detailStringArray.isEmpty()) {
			for(String detail : detailStringArray){
				JSONObject obj = Network.parseJSONObject(detail);
				mArrayDetail.add(obj);
				// Ignore matches neither branch, so no Survey objects are built for it.
				if(mType == SDType_Join || mType == SDType_Agree){
					JSONObject events = obj.optJSONObject("event");
					if(events != null){
						mArrayJoin.add(Survey.parse(events));
					}
				}else if(mType == SDType_Reject){
					JSONObject events = obj.optJSONObject("event");
					if(events != null){
						mArrayReject.add(Survey.parse(events));
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.listview, null);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();

		// A string title takes precedence over a resource id, and the family-count format is the
		// fallback. For example, a string title "Q1" with 3 records becomes the detail title
		// format applied to "Q1" and 3.
		if (mDetailTitle != null) {
			super.setCustomTitle(String.format(
					getString(R.string.event_survey_detail_title_format),
					mDetailTitle, mArrayDetail.size()));
		} else if (mDetailTitleId != 0) {
			// The parent-message resource gets its own format string; any other id uses the
			// generic detail format.
			if (mDetailTitleId == R.string.event_survey_parent_message) {
				super.setCustomTitle(String.format(
						getString(R.string.event_survey_detail_title_msg_format),
						getString(mDetailTitleId), mArrayDetail.size()));
			} else {
				super.setCustomTitle(String.format(
						getString(R.string.event_survey_detail_title_format),
						getString(mDetailTitleId), mArrayDetail.size()));
			}
		} else {
			super.setCustomTitle(String.format(
					getString(R.string.event_survey_join_family_num),
					mArrayDetail.size()));
		}

		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setAdapter(new DetailAdapter());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private class DetailAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			// Counts raw records, not parsed surveys.
			return mArrayDetail.size();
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
			// Reusing convertView is safe for the holder cast, since one fragment has a single
			// mType and therefore inflates a single layout kind.
			View view = convertView;
			final JSONObject obj = mArrayDetail.get(position);
			obj.optInt("babyid");
			final String babyName = obj.optString("babyname");
			String note = null;
			if (mType == SDType_Join || mType == SDType_Agree) {
				ViewHolderJoin holder = null;
				if (view == null) {
					view = getActionBarBaseActivity().getLayoutInflater().inflate(
							R.layout.survey_detail_item_join, null);
					holder = new ViewHolderJoin();
					holder.title = (TextView) view.findViewById(R.id.title);
					holder.join = (TextView) view.findViewById(R.id.join);
					holder.detail = (TextView) view.findViewById(R.id.detail);
					holder.note = (ImageButton) view.findViewById(R.id.ib_note);
					view.setTag(holder);
				} else {
					holder = (ViewHolderJoin) view.getTag();
				}
				// Join rows default to 0 adults, 0 babies and the current time when the survey has
				// no ActivityModel intention.
				if (mType == SDType_Join) {
					int adultNum = 0; 
					int babyNum = 0;
					GregorianCalendar cal = new GregorianCalendar();
					Survey survey = mArrayJoin.get(position);
					if(survey!=null && survey.qModel != null && survey.qModel instanceof Questionnaire.ActivityModel){
						Questionnaire.ActivityModel activity = (Questionnaire.ActivityModel) survey.qModel;
						if(activity.intention != null){
							cal = activity.intention.voteTime;
							adultNum = activity.intention.adultNums;
							babyNum = activity.intention.babyNums;
							note = activity.intention.note;
						}
					}
					holder.title.setText(String.format(
							getString(R.string.event_survey_detail_title), babyName));
					holder.join.setText(String
							.format(getString(R.string.event_survey_detail_info),
									adultNum, babyNum));
					// Shows the medium date and the time from the device's locale settings, joined
					// by a space.
					holder.detail.setText(DateFormat.getMediumDateFormat(getActivity()).format(cal.getTime()) + " " + 
							DateFormat.getTimeFormat(getActivity()).format(cal.getTime()));
					holder.note.setVisibility(!TextUtils.isEmpty(note) ? View.VISIBLE : View.GONE);
				} else {
					// Agree rows start with no time, and their detail text is cleared when neither
					// a YesOrNo nor a Customized intention supplies one.
					GregorianCalendar cal = null;
					Survey survey = mArrayJoin.get(position);
					if(survey!=null && survey.qModel != null && survey.qModel instanceof Questionnaire.YesOrNoModel){
						Questionnaire.YesOrNoModel yesOrNo = (Questionnaire.YesOrNoModel) survey.qModel;
						if(yesOrNo.intention != null){
							cal = yesOrNo.intention.voteTime;
							note = yesOrNo.intention.note;
						}
					}else if(survey!=null && survey.qModel != null && survey.qModel instanceof Questionnaire.CustomizedModel){
						Questionnaire.CustomizedModel customized = (Questionnaire.CustomizedModel) survey.qModel;
						if(customized.intention != null){
							cal = customized.intention.voteTime;
							// With no key the plain note is used. Otherwise the note is looked up
							// by key in the messages object, and optString returns "" for a
							// missing key, which hides the button.
							if (TextUtils.isEmpty(mKey)) {
								note = customized.intention.note;
							} else {
								JSONObject n = customized.intention.messages;
								if (n != null)
									note = n.optString(mKey);
							}
						}
					}
					holder.title.setText(String.format(
							getString(R.string.event_survey_detail_title), babyName));
					// Agree rows have no attendance counts, so the count view is hidden.
					holder.join.setVisibility(View.GONE);
					if (cal != null) {
						holder.detail.setText(DateFormat.getMediumDateFormat(getActivity()).format(cal.getTime()) + " " + 
								DateFormat.getTimeFormat(getActivity()).format(cal.getTime()));
					} else {
						holder.detail.setText(null);
					}
					holder.note.setVisibility(!TextUtils.isEmpty(note) ? View.VISIBLE : View.GONE);
				}
				// The listener reads the note from the button's tag rather than capturing it. The
				// tag is reset on every bind, so a recycled row always opens its current note.
				holder.note.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickNote((String) v.getTag());
					}
				});
				holder.note.setTag(note);
			} else {
				ViewHolder holder = null;
				if (view == null) {
					view = getActionBarBaseActivity().getLayoutInflater().inflate(
							R.layout.survey_detail_item_other, null);
					holder = new ViewHolder();
					holder.title = (TextView) view.findViewById(R.id.title);
					holder.note = (ImageButton) view.findViewById(R.id.ib_note);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				// Reject rows read intention.note directly for whichever of the three model types
				// the survey holds; other types leave the note null.
				if (mType == SDType_Reject) {
					Survey survey = mArrayReject.get(position);
					if(survey!=null && survey.qModel != null){
						if(survey.qModel instanceof Questionnaire.ActivityModel)
							note = ((Questionnaire.ActivityModel) survey.qModel).intention.note;
						else if(survey.qModel instanceof Questionnaire.YesOrNoModel)
							note = ((Questionnaire.YesOrNoModel) survey.qModel).intention.note;
						else if(survey.qModel instanceof Questionnaire.CustomizedModel)
							note = ((Questionnaire.CustomizedModel) survey.qModel).intention.note;
					}					
				}
				holder.title.setText(String.format(
						getString(R.string.event_survey_detail_title), babyName));
				holder.note.setVisibility(!TextUtils.isEmpty(note) ? View.VISIBLE : View.GONE);
				holder.note.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickNote((String) v.getTag());
					}
				});
				holder.note.setTag(note);
			}
			return view;
		}
		
		/**
		 * Opens a ZDialogFragment.ZAlertCopyFragment titled with the event_survey_note string and
		 * showing the note text, under the tag "alert_survey_note".
		 */
		private void onClickNote(String note){
			ZDialogFragment.ZAlertCopyFragment.newInstance(
					SurveyDetailFragment.this.getString(R.string.event_survey_note), note)
					.show(SurveyDetailFragment.this.getFragmentManager(),
					"alert_survey_note");
		}

		/**
		 * Views of a plain-layout row, cached in the row's tag.
		 */
		private final class ViewHolder {
			public TextView title;
			public ImageButton note;
		}
		/**
		 * Views of a join-layout row, cached in the row's tag and shared by Join and Agree.
		 */
		private final class ViewHolderJoin {
			public TextView title;
			public TextView join;
			public TextView detail;
			public ImageButton note;
		}
	}

}
