/*
 * Backs an event editor and viewer for five event types (ACTIVITY, COURSE, LEARNINGZONE, NEEDS,
 * EMOTION), each built from a date or date-time picker plus a multi-choice list with a trailing
 * free-text "else" row. UIAggregate.parse loads the saved event JSON into the pickers and the
 * checked list, initWidget binds them to the inflated layout, updateRelationShip toggles the
 * confirm button or locks the screen, and writeTo rebuilds the event JSON from the checked items.
 * For ACTIVITY, COURSE and LEARNINGZONE, each list item can also carry text and photos, kept in
 * mActionContents. That shared map is read by the list rows and click handlers, filled from the
 * event JSON and the edit fragment, and written back by writeTo.
 */
package com.velvivex.itofoolibrary.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.common.OnItemSingleClickListener;
import com.velvivex.itofoolibrary.common.RoundCornerImageView;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AENEventFragment extends EventModelTemplate
{
	/**
	 * Keyed by the list item's text; created in onCreate only for ACTIVITY, COURSE and
	 * LEARNINGZONE, so it stays null for NEEDS and EMOTION.
	 */
	private HashMap<String,ActivityContent> mActionContents;	//活动内容
	
	/**
	 * Detail text and photo paths attached to one list item, identified by key, which is the
	 * item's display text.
	 */
	public class ActivityContent {
		String key;
		String text;
		/**
		 * Local file paths; the list row shows the first of these in preference to any URL photo.
		 */
		ArrayList<String> localPhotos;
		ArrayList<String> urlPhotos;
		
		public ActivityContent(String key, String text, ArrayList<String> localPhotos, ArrayList<String>urlPhotos) {
			this.key = key;
			this.text = text;
			this.localPhotos = localPhotos;
			this.urlPhotos = urlPhotos;
		}
		
		/**
		 * Builds the content from one saved entry: "detail" becomes the text, and each "media"
		 * element may add a "mediaurl", a "medialocalpath", or both. A JSONException ends the loop
		 * but keeps the photos already collected.
		 */
		public ActivityContent(String key, JSONObject jsonObject)
		{
			this.key = key;
			text = Network.parseStringValue(jsonObject, "detail", null);
			localPhotos = new ArrayList<String>();
			urlPhotos = new ArrayList<String>();
			
			JSONArray jsonMedia = Network.parseJSONArrayValue(jsonObject, "media");
			if (jsonMedia != null) {
				if (jsonMedia.length() > 0) {
					try {
						for (int i=0; i<jsonMedia.length(); i++)
						{
							JSONObject jsonPhoto = jsonMedia.getJSONObject(i);
							
							if (jsonPhoto.has("mediaurl"))
								urlPhotos.add(jsonPhoto.getString("mediaurl"));
							
							if (jsonPhoto.has("medialocalpath"))
								localPhotos.add(jsonPhoto.getString("medialocalpath"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Writes the key under keyName ("action" or "item" in writeTo), so the same class serves
		 * both event shapes. URL photos are written before local ones, each with an empty
		 * "content". The "media" array is added only when there is at least one photo. Returns
		 * null if a JSONException occurs.
		 */
		public JSONObject serialize(String keyName)
		{
			try {
				JSONObject jsonObject = new JSONObject();
				
				JSONArray jsonMedia = new JSONArray();
				for (String u : urlPhotos) {
					JSONObject jsonPhoto = new JSONObject();
					jsonPhoto.put("mediaurl", u);
					jsonPhoto.put("content", "");
					jsonMedia.put(jsonPhoto);
				}
				for (String u : localPhotos) {
					JSONObject jsonPhoto = new JSONObject();
					jsonPhoto.put("medialocalpath", u);
					jsonPhoto.put("content", "");
					jsonMedia.put(jsonPhoto);
				}
				
				jsonObject.put(keyName, key);
				if (jsonMedia.length() > 0)
					jsonObject.put("media", jsonMedia);
				jsonObject.put("detail", text);
				
				return jsonObject;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * True when either photo list is non-null and non-empty; the viewer-mode click handler
		 * uses this to choose the photo viewer over the text view.
		 */
		public boolean hasPhoto()
		{
			if (localPhotos == null || localPhotos.isEmpty()) {
				if (urlPhotos == null || urlPhotos.isEmpty())
					return false;
			}
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// NEEDS uses the date-only layout, whose R.id.choiceDateView is what the NEEDS branches of
		// initWidget bind; every other type gets the date-time layout.
		switch (mEventType) {
		case NEEDS:
			return inflater.inflate(R.layout.event_singleton, null);
			
		default:
			return inflater.inflate(R.layout.event_singleton2, null);
		}
	}
	
	public class UIAggregate extends EventModelBaseTemplate.UIData
	{
		public class Unit_ChoiceDateTimeView_inner extends Unit_ChoiceDateTimeView
		{
			public Unit_ChoiceDateTimeView_inner() {
				// The date is seeded here from mEventDate, and initDateFromEventDate below is left
				// empty, so a parse with no information keeps this constructed value.
				dateTime = generateCalendarByEventDate(mEventDate);
			}
			
			@Override
			public void initDateFromEventDate()
			{
				
			}
			
			@Override
			public void modifyDateTime(GregorianCalendar c) {
				// Changes reported while a reset is in progress are ignored, so the stored
				// dateTime is not overwritten by the reset itself.
				if (mReseting)
					return;

				ChoiceDateTimeView.isSameCalendar(unitChoiceDateTimeView.dateTime, c);
				unitChoiceDateTimeView.dateTime = c;
			}
		}
		
		public Unit_ChoiceDateView unitChoiceDateView = new Unit_ChoiceDateView() {
			@Override
			public void modifyDateTime(GregorianCalendar c) {
				if (mReseting)
					return;

				ChoiceDateView.isSameCalendar(unitChoiceDateView.dateTime, c);
				unitChoiceDateView.dateTime = c;
			}
		};
		
		public Unit_ChoiceDateTimeView unitChoiceDateTimeView = new Unit_ChoiceDateTimeView_inner();
		
		/**
		 * Opens ActivityContentFragment with the item's current text and photos, or all nulls when
		 * the key has no content yet. The listener writes the results back into mActionContents:
		 * it updates an existing entry in place, or, for a new entry, also marks the key checked.
		 * It then redraws the list so the row's thumbnail updates.
		 */
		private void openActivityContent(final String key, final boolean editable)
		{
			String text = null;
			ArrayList<String> localPhotos = null;
			ArrayList<String> urlPhotos = null;
			ActivityContent content = mActionContents.get(key);
			if (content != null) {
				text = content.text;
				localPhotos = content.localPhotos;
				urlPhotos = content.urlPhotos;
			}
			
			ActivityContentFragment.OnEditFinishListener listener= new ActivityContentFragment.OnEditFinishListener() {
				@Override
				public void onEditFinish(String key, String text, ArrayList<String> localPhotos, ArrayList<String>urlPhotos)
				{
					ActivityContent content = mActionContents.get(key);
					if (content != null) {
						content.text = text;
						content.localPhotos = localPhotos;
						content.urlPhotos = urlPhotos;
					}
					else {
						mActionContents.put(key, new ActivityContent(key, text, localPhotos, urlPhotos));
						if (!unitListView.arrChecked.contains(key))
							unitListView.arrChecked.add(key);
					}
					unitListView.mAdapter.notifyDataSetChanged();
				}
			};
			
			pushZFragment(ActivityContentFragment.newInstance(mEventType.getEvent(), key, text, localPhotos, urlPhotos,
					listener, editable));
		}
		
		public class InnerMultiCheckedElseListView extends MultiCheckedElseListView
		{
			@Override
			public void onCheckedChanged()
			{
				updateRelationShip();
			}

			@Override
			public void onElseTextChanged()
			{
				updateRelationShip();
			}
			
			@Override
			public void initAdapter()
			{
				mAdapter = new InnerMultiCheckedElseAdapter();
			}

			/**
			 * Guards the one-time load of per-item contents from the saved event, so that later
			 * re-initialisations don't overwrite edits already made in mActionContents.
			 */
			private boolean mInitialized = false;
			@Override
			public void initArraySubFromInformation(EventInformation information)
			{
				int i;
				switch (mEventType) {
				case ACTIVITY:
					arrSub = parseStringArrayValue(mEventInfo._event, "action");
					if (!mInitialized) {
						mInitialized = true;
						if (mEventInfo._event.has("activities")) {
							JSONArray jsonArray = Network.parseJSONArrayValue(mEventInfo._event, "activities");
							if (jsonArray != null) {
								try {
									for (i=0; i<jsonArray.length(); i++)
									{
										JSONObject jsonAction = jsonArray.getJSONObject(i);
										String key = jsonAction.getString("action");
										mActionContents.put(key, new ActivityContent(key, jsonAction));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
				case COURSE:
				case LEARNINGZONE:
					arrSub = parseStringArrayValue(mEventInfo._event, "itemstr");
					if (!mInitialized) {
						mInitialized = true;
						if (mEventInfo._event.has("items")) {
							JSONArray jsonArray = Network.parseJSONArrayValue(mEventInfo._event, "items");
							if (jsonArray != null) {
								try {
									for (i=0; i<jsonArray.length(); i++)
									{
										JSONObject jsonItem = jsonArray.getJSONObject(i);
										String key = jsonItem.getString("item");
										mActionContents.put(key, new ActivityContent(key, jsonItem));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
				case NEEDS:
					arrSub = parseStringArrayValue(mEventInfo._event, "content");
					break;
				case EMOTION:
					arrSub = parseStringArrayValue(mEventInfo._event, "emtion");
					break;
				}
			}

			@Override
			public void initWidget(View v, int listId)
			{
				super.initWidget(v, listId);
				switch (mEventType) {
				case ACTIVITY:
				case COURSE:
				case LEARNINGZONE:

					listView.setOnItemClickListener(new OnItemSingleClickListener() {
						@Override
						public void onItemSingleClick(AdapterView<?> a, View v, int i, long id) {
							// Out-of-range positions include the trailing "else" row at index
							// arrList.size(), so clicks on it never reach the content handlers.
							if (i<0 || i>=arrList.size())
								return;
							String key = arrList.get(i);
							// In edit mode every item opens the editor. In view mode a click only
							// opens something when the item has content: photos go to the photo
							// viewer, text alone goes to the read-only editor, and an item with
							// neither does nothing.
							if (editable) {
								openActivityContent(key, true);
							} else {
								if (key == null)
									return;
								ActivityContent content = mActionContents.get(key);
								if (content != null) {
									if (content.hasPhoto()) {
										showActivityContent(key);
									}
									else if (!TextUtils.isEmpty(content.text)) {
										openActivityContent(key, false);
									}
								}
							}
						}
					});
					break;
				default:
					break;
				}
			}
			
			@Override
			public void initDataFromInformation(EventInformation information)
			{
				// The else row is filled first, then arrSub is read from the saved event.
				unitListItemElse.initDataFromInformation(information);
				
				initArraySubFromInformation(information);

				// When nothing is checked yet, every saved item starts checked. For example, a
				// saved "action" of ["walk","read"] yields arrChecked ["walk","read"].
				if (arrChecked.isEmpty()) {
					arrChecked.addAll(arrSub);
				}
			}
			
			public class InnerMultiCheckedElseAdapter extends MultiCheckedElseAdapter
			{
				public InnerMultiCheckedElseAdapter() {
					super();
				}
				
				@Override
				public Object getItem(int position) {
					return arrList.get(position);
				}
		
				@Override
				public int getCount() {
					// One extra row beyond the items, for the "else" text input; getItem must not
					// be called with that last position.
					return arrList.size() + 1;
				}
		
				@Override
				public int getViewTypeCount() {
					return 2;
				}
				
				@Override
				public int getItemViewType(int position)
				{
					// the last row is the "else" input row
					if (position == getCount() - 1)
						return 1;
					return 0;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					switch (mEventType) {
					// Only the three content-carrying types use the custom row with a thumbnail;
					// NEEDS and EMOTION fall back to the base adapter's rows.
					case LEARNINGZONE:
					case ACTIVITY:
					case COURSE:
						return getActivityItemView(position, convertView, parent);
					}
					return super.getView(position, convertView, parent);
				}

				private View getActivityItemView(int position, View convertView, ViewGroup parent)
				{
					if (position == getCount() - 1)
						return unitListItemElse.getView(convertView);
					else {
						ActivityItemViewHolder holder;
						if (convertView == null) {
							convertView = getLayoutInflater().inflate(R.layout.event_activity_item, null);
							holder = new ActivityItemViewHolder();
							holder.checkBox = (CheckedTextView) convertView.findViewById(R.id.checkbox);
							// The click listener is attached once per inflated view and finds its
							// item through the checkbox tag, which is reset on each bind, so
							// recycled rows toggle the correct key.
							holder.checkBox.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v)
								{
									final CheckedTextView checkedTextView = (CheckedTextView) v;
									String key = (String) checkedTextView.getTag();
									if (checkedTextView.isChecked()) {
										checkedTextView.setChecked(false);
										// arrChecked is kept free of duplicates, and
										// onCheckedChanged then re-evaluates whether the confirm
										// button is enabled.
										if (arrChecked.contains(key))
											arrChecked.remove(key);
									}
									else {
										checkedTextView.setChecked(true);
										if (!arrChecked.contains(key))
											arrChecked.add(key);
									}
									onCheckedChanged();
								}
							});
							
							holder.title = (TextView) convertView.findViewById(R.id.title);
							holder.photo = (RoundCornerImageView) convertView.findViewById(R.id.photo);
							convertView.setTag(holder);
						}
						else {
							holder = (ActivityItemViewHolder) convertView.getTag();
						}
						
						String key = arrList.get(position);
						// The enabled state, tag, title and checked state are set on every bind,
						// because convertView may still hold another item's values.
						holder.checkBox.setEnabled(editable);
						holder.checkBox.setTag(key);
						holder.title.setText(key);
						holder.checkBox.setChecked(arrChecked.contains(arrList.get(position)));
						
						ActivityContent actionContent = (mActionContents==null) ? null : mActionContents.get(key);
						if (actionContent != null) {
							holder.photo.setVisibility(View.VISIBLE);
							// Thumbnail priority is the first local photo, then the first URL
							// photo, then a generic marker for text-only content. The image is
							// hidden entirely when the key has no content or the map is null.
							if (actionContent.localPhotos != null && !actionContent.localPhotos.isEmpty()) 
								BabyUtility.displayPhotoFile(actionContent.localPhotos.get(0), holder.photo);
							else if (actionContent.urlPhotos != null && !actionContent.urlPhotos.isEmpty()) 
								BabyUtility.displayPhotoImage(actionContent.urlPhotos.get(0), holder.photo);
							else if (!TextUtils.isEmpty(actionContent.text))
								holder.photo.setImageResource(R.drawable.activity_more);
						}
						else
							holder.photo.setVisibility(View.GONE);
						
						return convertView;
					}
				}
				
				public final class ActivityItemViewHolder {
					public CheckedTextView checkBox;
					public TextView title;
					public RoundCornerImageView photo;
				}
			}
		};
		
		public MultiCheckedElseListView unitListView = new InnerMultiCheckedElseListView();
		
		@Override
		public void parse(EventInformation information)
		{
			// With no saved information only the date is initialised, from the event date, and the
			// list keeps its defaults. With information, both the date and the list are loaded
			// from it.
			if (information == null) {
				switch (mEventType) {
				case ACTIVITY:
				case COURSE:
				case LEARNINGZONE:
				case EMOTION:
					unitChoiceDateTimeView.initDateFromEventDate();
					break;
				case NEEDS:
					unitChoiceDateView.initDateFromEventDate();
					break;
				}
			} else {
				switch (mEventType) {
				case ACTIVITY:
				case COURSE:
				case LEARNINGZONE:
				case EMOTION:
					unitChoiceDateTimeView.initDateFromInformation(information);
					break;
				case NEEDS:
					unitChoiceDateView.initDateFromInformation(information);
					break;
				}
				
				unitListView.initDataFromInformation(information);
			}
		}
		
		@Override
		public void initWidget(View v)
		{
			// Only one picker is bound per type, matching the layout chosen in onCreateView; the
			// list is bound for all types.
			switch (mEventType) {
			case ACTIVITY:
			case COURSE:
			case LEARNINGZONE:
			case EMOTION:
				unitChoiceDateTimeView.initWidget(v, R.id.choiceDateTimeView);
				break;
			case NEEDS:
				unitChoiceDateView.initWidget(v, R.id.choiceDateView);
				break;
			}
			
			unitListView.initWidget(v, R.id.listView);
		}
		
		@Override
		public void flush()
		{
			switch (mEventType) {
			case ACTIVITY:
			case COURSE:
			case LEARNINGZONE:
			case EMOTION:
				unitChoiceDateTimeView.flush();
				break;
			case NEEDS:
				unitChoiceDateView.flush();
				break;
			}
			
			unitListView.flush();
		}
		
		@Override
		public void updateRelationShip()
		{
			// In edit mode, saving requires at least one checked item or some "else" text. In view
			// mode the date button is hidden, the list is made read-only and saving is disabled.
			if (mEventEditable) {
				switch (mEventType) {
				case ACTIVITY:
				case COURSE:
				case LEARNINGZONE:
				case NEEDS:
				case EMOTION:
					enableRightTextButton((!unitListView.arrChecked.isEmpty()) || !TextUtils.isEmpty(unitListView.unitListItemElse.strText));
					break;
					
				}
			} else {
				switch (mEventType) {
				case ACTIVITY:
				case COURSE:
				case LEARNINGZONE:
				case EMOTION:
					unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setEnabled(false);
					unitChoiceDateTimeView.choiceDateTimeView.getImageButton().setVisibility(View.INVISIBLE);
					break;
					
				case NEEDS:
					unitChoiceDateView.choiceDateView.getImageButton().setEnabled(false);
					unitChoiceDateView.choiceDateView.getImageButton().setVisibility(View.INVISIBLE);
					break;
				}
				unitListView.setEditable(false);
				
				enableRightTextButton(false);
			}
		}
		
		@Override
		public void writeTo(EventInformation information)
		{
			switch (mEventType) {
			case ACTIVITY:
			case COURSE:
			case LEARNINGZONE:
			case EMOTION:
				// The picked date is copied into information._time before the event body is
				// rebuilt.
				ChoiceDateTimeView.setCalendarWithDate(information._time, unitChoiceDateTimeView.dateTime);
				break;
			case NEEDS:
				ChoiceDateView.setCalendarWithDate(information._time, unitChoiceDateView.dateTime);
				break;
			}

			// The event JSON is built fresh, so anything in the old _event that isn't written here
			// is dropped, including content of items that are no longer checked.
			JSONObject jsonEvent = new JSONObject();
			try {
				jsonEvent.put("type", mEventType.getEvent());
				switch (mEventType) {
				case ACTIVITY:
				{
					JSONArray jsonArray = new JSONArray();
					JSONArray jsonContentArray = new JSONArray();
					// Items are written in arrChecked order, and each checked key adds one element
					// to the contents array: its serialized content, or just {"action": key} when
					// it has none. For example, checking only "walk" with no content gives
					// "action":["walk"] and "activities":[{"action":"walk"}].
					for (String key : unitListView.arrChecked) {
						jsonArray.put(key);
						ActivityContent item = mActionContents.get(key);
						if (item != null)
							jsonContentArray.put(item.serialize("action"));
						else {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", key);
							jsonContentArray.put(jsonObject);
						}
					}
					jsonEvent.put("action", jsonArray);
					if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText))
						jsonEvent.put("else", unitListView.unitListItemElse.strText);
					if (jsonContentArray.length() > 0)
						jsonEvent.put("activities", jsonContentArray);
					break;
				}
				case COURSE:
				case LEARNINGZONE:
				{
					JSONArray jsonArray = new JSONArray();
					JSONArray jsonContentArray = new JSONArray();
					for (String key : unitListView.arrChecked) {
						jsonArray.put(key);
						ActivityContent item = mActionContents.get(key);
						if (item != null) {
							jsonContentArray.put(item.serialize("item"));
						} else {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("item", key);
							jsonContentArray.put(jsonObject);
						}
					}
					jsonEvent.put("itemstr", jsonArray);
					if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText))
						jsonEvent.put("else", unitListView.unitListItemElse.strText);
					if (jsonContentArray.length() > 0)
						jsonEvent.put("items", jsonContentArray);
					break;
				}
				case NEEDS:
				{
					JSONArray jsonArray = new JSONArray();
					for (String content : unitListView.arrChecked)
						jsonArray.put(content);
					jsonEvent.put("content", jsonArray);
					if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText))
						jsonEvent.put("else", unitListView.unitListItemElse.strText);
					break;
				}
				case EMOTION:
				{
					JSONArray jsonArray = new JSONArray();
					for (String content : unitListView.arrChecked)
						jsonArray.put(content);
					// The field name "emtion" must match the key read in
					// initArraySubFromInformation.
					jsonEvent.put("emtion", jsonArray);
					if (!TextUtils.isEmpty(unitListView.unitListItemElse.strText))
						jsonEvent.put("else", unitListView.unitListItemElse.strText);
					break;
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Assigned even after a JSONException, so a partly built event still replaces the old
			// one.
			information._event = jsonEvent;
		}
	}

	/**
	 * Opens ViewPhotoActivity for one item, passing the baby id, the whole event and the item key
	 * in a single "args" extra built by ViewPhotoFragment.createArguments.
	 */
	protected void showActivityContent(String key)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewPhotoActivity.class);
		intent.putExtra("args", ViewPhotoFragment.createArguments(mBabyId, mEventInfo, key, isSearchResult()));
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The content map exists only for the list types whose items can carry text and photos;
		// the other types never look it up except through a null check.
		switch (mEventType) {
		case ACTIVITY:
		case COURSE:
		case LEARNINGZONE:
			mActionContents = new HashMap<String,ActivityContent>();
			break;
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
}
