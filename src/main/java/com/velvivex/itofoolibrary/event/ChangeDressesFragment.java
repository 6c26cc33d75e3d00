/*
 * Records a clothes-change event: the reason keys, by index, match the string resources that label
 * them, and `UIAggregate` holds the date/time unit and a multi-check reason list with free "else"
 * and "note" text. When the view is created, a `MultiImageSelector` child fragment holding up to
 * three images is attached or reused. A new selector is filled from the event's "photo" URLs and
 * its local attachments. Any change to the reason list calls `updateRelationShip`, which enables
 * the right-hand button only while some reason is checked or the else text is non-blank. `writeTo`
 * builds a new event JSON from the widgets and the selector and puts it into the
 * `EventInformation`.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiImageSelector;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDressesFragment extends EventModelTemplate {
	/**
	 * Indexes line up with `sReasonResources`: key i is labelled by resource i, so both arrays
	 * must keep the same length and order.
	 */
	public static final String[] sReasonKeys = new String[] {
		"emesis",
		"spill",
		"Vomit milk",
		"pee",
		"wet",
		"defecate",
		"swimming",
		"weather",
		"bath"
	};
	
	public static final int[] sReasonResources = new int[] {
		R.string.event_chclothes_reason_emesis,
		R.string.event_chclothes_reason_spill,
		R.string.event_chclothes_reason_vomitmilk,
		R.string.event_chclothes_reason_pee,
		R.string.event_chclothes_reason_wet,
		R.string.event_chclothes_reason_defecate,
		R.string.event_chclothes_reason_swimming,
		R.string.event_chclothes_reason_weather,
		R.string.event_chclothes_reason_bath
	};
	
	/**
	 * Builds a new map on every call by pairing the two arrays index by index; a repeated key
	 * would keep the resource of its last index.
	 */
	public static final Map<String, Integer> getReasonMapResources() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < sReasonKeys.length; i++) {
			map.put(sReasonKeys[i], sReasonResources[i]);
		}
		return map;
	}
	
	/**
	 * Returns 0 when the key is not one of `sReasonKeys`, and callers treat 0 as "no label".
	 * `formatCheckedTextViewString`, for example, then shows the raw key.
	 */
	public static final int getReasonResourceByKey(String key) {
		Integer resource = getReasonMapResources().get(key);
		return resource != null ? resource : 0;
	}
	
	/**
	 * Reverse lookup: compares the given text, ignoring case, with each localized label and
	 * returns the matching key, or null if none matches. The text must not be null.
	 */
	public static final String getReasonKeyByResource(Context context, String resource) {
		for (int i = 0; i < sReasonResources.length; i++) {
			if (resource.equalsIgnoreCase(context.getString(sReasonResources[i]))) {
				return sReasonKeys[i];
			}
		}
		return null;
	}
	
	MultiImageSelector mMultiImageSelector;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_change_dresses, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCurrentData = new UIAggregate();
		super.resetUI();
		FragmentManager fm = getChildFragmentManager();
		// After recreation the tagged child fragment already exists and is reused, so only a newly
		// created selector is filled from the event below.
		mMultiImageSelector = (MultiImageSelector) getChildFragmentManager().findFragmentByTag("MultiMediaSelector");
		if (mMultiImageSelector == null) {
			mMultiImageSelector = new MultiImageSelector();
			mMultiImageSelector.setMaxNumberOfImage(3);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.multi_image_selector, mMultiImageSelector, "MultiMediaSelector");
			transaction.commit();
			// Runs the add at once instead of leaving it queued, before the selector is given
			// image data.
			fm.executePendingTransactions();
			if (mEventInfo != null && mEventInfo._event != null) {
				// Remote images come from the event's "photo" array, and local file paths come
				// separately from the attachments.
				JSONArray jImages = Network.parseJSONArrayValue(mEventInfo._event, "photo");
				if (jImages != null && jImages.length() > 0) {
					ArrayList<String> images = new ArrayList<String>();
					for (int i = 0; i < jImages.length(); i++) {
						images.add(jImages.optString(i));
					}
					mMultiImageSelector.setImageUrls(images);
				}
				if (mEventInfo._attachments != null && mEventInfo._attachments.length() > 0) {
					ArrayList<String> paths = mEventInfo.getAttachments();
					if (paths != null && !paths.isEmpty()) {
						mMultiImageSelector.setImageLocalPaths(paths);
					}
				}
			}
		}
		// Editability is applied to both a new and a reused selector.
		if (mMultiImageSelector != null) {
			mMultiImageSelector.setEditable(mEventEditable);
		}
	}
	
	@Override
	protected void resetUI() {
		// Keeps the selector's editability in step with `mEventEditable` before the base reset
		// runs.
		if (mMultiImageSelector != null) {
			mMultiImageSelector.setEditable(mEventEditable);
		}
		super.resetUI();
	}
	
	public class UIAggregate extends UIData {
		public Unit_ChoiceDateTimeView unitChoiceDateTimeView;
		public MultiCheckedElseNoteListView unitListView;
		
		public class InnerMultiCheckedElseNoteListView extends MultiCheckedElseNoteListView {

			@Override
			public void initArraySubFromInformation(EventInformation info) {
				// Reads the previously saved reason keys from the event's "reason" array.
				arrSub = parseStringArrayValue(info._event, "reason"); 
			}

			@Override
			public void onElseTextChanged() {
				UIAggregate.this.updateRelationShip();
			}

			@Override
			public void onCheckedChanged() {
				UIAggregate.this.updateRelationShip();
			}

			@Override
			public void onNoteTextChanged() {
				UIAggregate.this.updateRelationShip();
			}

			@Override
			public String formatCheckedTextViewString(String key) {
				// Entries that are not known keys, such as free text, are shown unchanged.
				int resource = getReasonResourceByKey(key);
				return resource != 0 ? getString(resource) : key;
			}	
			
			/**
			 * The list always starts with every key in `sReasonKeys` order.
			 */
			public InnerMultiCheckedElseNoteListView() {
				super();
				// 预载所有可选项
				arrList.clear();
				for (int i = 0; i < sReasonKeys.length; i++) {
					arrList.add(sReasonKeys[i]);
				}
			}
		}
		
		public UIAggregate() {
			super();
			unitChoiceDateTimeView = new Unit_ChoiceDateTimeView() {

				@Override
				public void modifyDateTime(GregorianCalendar dateTime) {
					// Date changes made while the aggregate is resetting are ignored, so a reset
					// does not overwrite `dateTime`.
					if (UIAggregate.this.mReseting) {
						return;
					}
					this.dateTime = dateTime;
				}
				
			};
			unitListView = new InnerMultiCheckedElseNoteListView();
		}

		@Override
		public void parse(EventInformation info) {
			// With no event info, only the date is set, taken from the event date; the list keeps
			// its defaults.
			if (info == null) {
				unitChoiceDateTimeView.initDateFromEventDate();
				return;
			}
			unitChoiceDateTimeView.initDateFromInformation(info);
			unitListView.initDataFromInformation(info);
		}

		@Override
		public void initWidget(View view) {
			unitChoiceDateTimeView.initWidget(view, R.id.choiceDateTimeView);
			unitListView.initWidget(view, R.id.listView);
		}

		@Override
		public void flush() {
			unitChoiceDateTimeView.flush();
			unitListView.flush();
		}

		@Override
		public void updateRelationShip() {
			if (mEventEditable) {
				// The else text is trimmed, so whitespace alone does not count: with nothing
				// checked and else "  " the button stays disabled.
				String else_string = unitListView.unitListItemElse.strText != null ? unitListView.unitListItemElse.strText.trim() : null;
				enableRightTextButton(!unitListView.arrChecked.isEmpty() || !TextUtils.isEmpty(else_string));
			} else {
				// Read-only mode hides and disables the date button, locks the list and disables
				// the right-hand button.
				unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setEnabled(false);
				unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
				unitListView.setEditable(false);
				enableRightTextButton(false);
			}
		}

		@Override
		public void writeTo(EventInformation info) {
			ChoiceDateTimeView.setCalendarWithDate(info._time, unitChoiceDateTimeView.dateTime);
			
			// A new object replaces the whole previous event JSON, so any field not written here
			// is dropped from `info._event`.
			JSONObject jEvent = new JSONObject();
			try {
				jEvent.put("type", mEventType.getEvent());
				JSONArray jReason = new JSONArray();
				for (String str : unitListView.arrChecked) {
					jReason.put(str);
				}
				jEvent.put("reason", jReason);
				if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText)) {
					jEvent.put("else", unitListView.unitListItemElse.strText);
				}
				if (!TextUtils.isEmpty(unitListView.unitListItemNote.strText)) {
					jEvent.put("note", unitListView.unitListItemNote.strText);
				}
				
				jEvent.remove("photo");
				if (mMultiImageSelector != null) {
					ArrayList<String> images = mMultiImageSelector.getImageUrls();
					ArrayList<String> paths = mMultiImageSelector.getImageLocalPaths();
					// "photo" is written only when at least one URL exists.
					if (images != null && !images.isEmpty()) {
						jEvent.put("photo", new JSONArray(images));
					}
					if (paths != null && !paths.isEmpty()) {
						// Local paths go into the attachments, not the JSON; an empty list leaves
						// the existing attachments as they were.
						info.setAttachments(paths);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a JSONException, so whatever fields were already put are kept.
			info._event = jEvent;
		}
	}
}
