/*
 * Builds the data behind a daily "featured" summary and turns each featured item into an Android
 * view showing that day's baby events. `generate` walks every item of a private `Featured` set,
 * collects the day's events for each item's filter types, and wraps each item in a `DataItem`.
 * `generatePhotos` then pulls photo URLs out of the photo item's event JSON and keeps the first
 * three. Each `DataItem` is an inner class that reads `selectedPhotos` from its enclosing object,
 * so `generatePhotos` must run before any `canShowItem` or `getView` call on a photo item.
 * `getView` inflates a shared frame and then dispatches on the item type to a builder that formats
 * events into text, counts, grids or photos.
 */
package com.velvivex.itofoolibrary.summary.featured;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.WrapContentGridView;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Utility;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedData {
	/**
	 * Source of the featured items; `generate` and `generatePhotos` both read this same instance,
	 * so the events that `generate` attaches are the ones `generatePhotos` later scans.
	 */
	private final Featured mFeatured = new Featured();
	
	/**
	 * One `DataItem` per featured item, in the order of `mFeatured.allItems`; filled only by
	 * `generate`.
	 */
	public final ArrayList<DataItem> itemArray = new ArrayList<DataItem>();
	
	/**
	 * Every photo URL found by `generatePhotos`, in event order and then in array order within
	 * each event; duplicates are kept.
	 */
	public final ArrayList<String> allPhotos = new ArrayList<String>();
	/**
	 * Up to the first three entries of `allPhotos`; this list alone drives the photo grid and the
	 * photo item's visibility.
	 */
	public final ArrayList<String> selectedPhotos = new ArrayList<String>();
	
	/**
	 * Appends without clearing `itemArray`, so a second call adds another `DataItem` for each
	 * featured item.
	 */
	public void generate(EventList eventList, GregorianCalendar calendar) {
		// Read once, before the loop, so every item in one call uses the same event source.
		boolean isGuardianCare = BaseApplication.sharedApplication().isApplicationGuardianCare();
		
		for ( Featured.FeaturedItem featuredItem : mFeatured.allItems ) {
			ItofooProtocol.BabyEvent[] eventTypes = featuredItem.getFilterTypes();
			
			// Items with no filter types skip event collection but are still wrapped and added
			// below.
			if (eventTypes != null && eventTypes.length > 0) {
				
				for (ItofooProtocol.BabyEvent eventType : eventTypes) {
					// The guardian-care app takes the day's own events; any other build asks the
					// list for the community's events of the day. A null result adds nothing for
					// that type.
					if (isGuardianCare) {
						ArrayList<EventInformation> events = eventList.getEventsOfDay(calendar, eventType.getEvent());
						if (events != null) {
							featuredItem.addEventTypeList(eventType, events);
						}
					} else {
						ArrayList<EventInformation> events = eventList.getEventsOfDayInCommunity(calendar, eventType.getEvent());
						if (events != null) {
							featuredItem.addEventTypeList(eventType, events);
						}
					}
				}
				// Sorting runs once per item, after every type's events have been added.
				featuredItem.sortEvents();
			}
			
			// Reached for every featured item, even one with no events; `canShowItem` decides
			// later whether it is displayed.
			itemArray.add(new DataItem(featuredItem));
		}
	}
	
	/**
	 * Each event type keeps its URLs in a different JSON shape, so each branch knows its own keys.
	 * An event whose type matches no branch adds nothing.
	 */
	public void generatePhotos() {
		// With no photo events, both photo lists stay as they are and nothing is selected.
		if ( !mFeatured.fbiPhoto.hasEvents() )
			return;
		
		// `_type` is compared against the protocol's numeric event codes, and `_event` holds the
		// event's JSON body.
		for ( EventInformation eventInfo : mFeatured.fbiPhoto.getEvents() ) {
			if ( eventInfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent() ) {
				// A PHOTO event keeps its URLs as a flat string array under "photo".
				JSONArray array = Network.parseJSONArrayValue(eventInfo._event, "photo");
				if ( array != null && array.length() > 0 ) {
					for ( int i = 0 ; i < array.length() ; i++ ) {
						String photo = array.optString(i);
						allPhotos.add(photo);
					}
				}
			} else if ( eventInfo._type == ItofooProtocol.BabyEvent.ACTIVITY.getEvent() ) {
				// An ACTIVITY event nests URLs as activities[i].media[j].mediaurl. A null activity
				// or media entry is skipped, so one malformed element does not stop the rest.
				JSONArray activityArray = Network.parseJSONArrayValue(eventInfo._event, "activities");
				if ( activityArray != null && activityArray.length() > 0 ) {
					for ( int i = 0 ; i < activityArray.length() ; i++ ) {
						JSONObject jsonActivity = activityArray.optJSONObject(i);
						if ( jsonActivity == null )
							continue;
						
						// `optJSONArray` returns null when the key is missing or is not an array,
						// and the loop then moves on to the next activity.
						JSONArray mediaArray = jsonActivity.optJSONArray("media");
						if ( mediaArray == null )
							continue;
						
						for ( int j = 0; j <  mediaArray.length() ; j++ ) {
							JSONObject jsonMedia = mediaArray.optJSONObject(j);
							if ( jsonMedia == null )
								continue;
							
							String photo = jsonMedia.optString("mediaurl");
							allPhotos.add(photo);
						}
					}
				}
			} else if ( eventInfo._type == ItofooProtocol.BabyEvent.COURSE.getEvent() || eventInfo._type == ItofooProtocol.BabyEvent.LEARNINGZONE.getEvent() ) {
				// COURSE and LEARNINGZONE share one shape: items[i].media[j].mediaurl.
				JSONArray itemsArray = Network.parseJSONArrayValue(eventInfo._event, "items");
				if ( itemsArray != null && itemsArray.length() > 0 ) {
					for ( int i = 0; i < itemsArray.length() ; i++ ) {
						JSONObject jsonItem = itemsArray.optJSONObject(i);
						if ( jsonItem == null )
							continue;
						JSONArray mediaArray = jsonItem.optJSONArray("media");
						if ( mediaArray == null )
							continue;
						
						for ( int j = 0; j <  mediaArray.length() ; j++ ) {
							JSONObject jsonMedia = mediaArray.optJSONObject(j);
							if ( jsonMedia == null )
								continue;
							
							String photo = jsonMedia.optString("mediaurl");
							allPhotos.add(photo);
						}
					}
				}
			} else if ( eventInfo._type == ItofooProtocol.BabyEvent.REPORT.getEvent() ) {
				// For a REPORT event, an attachment is added only when its "thumb" is empty and
				// its "src" is not. For example, {thumb:"", src:"a.jpg"} adds "a.jpg", while
				// {thumb:"t.jpg", src:"b.jpg"} adds nothing.
				JSONArray attachmentArray = Network.parseJSONArrayValue(eventInfo._event, "attachments");
				if ( attachmentArray != null && attachmentArray.length() > 0 ) {
					for ( int i = 0 ; i < attachmentArray.length() ; i++ )  {
						JSONObject attachment = attachmentArray.optJSONObject(i);
						if ( attachment == null )
							continue;
						
						// `optString` yields "" for a missing key, so a missing thumb counts as
						// empty and the attachment goes on to the src check.
						String thumb = attachment.optString("thumb");
						if ( thumb.length() != 0 )
							continue;
						
						String src = attachment.optString("src");
						if ( src.length() <= 0 )
							continue;
						
						allPhotos.add(src);
					}
				}
			} else if ( eventInfo._type == ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT.getEvent() ) {
				// photos are only taken when the event has no video
				if ( eventInfo._event.opt("video") == null ) {
					JSONArray photoArr = eventInfo._event.optJSONArray("photo");
					if ( photoArr != null && photoArr.length() > 0 ) {
						for ( int i = 0; i < photoArr.length() ; i++ ) {
							String photoInfo = photoArr.optString(i);
							allPhotos.add(photoInfo);
						}
					}
				}
			}
		}
		
		// Copies at most three URLs in order. With five photos only indexes 0–2 are kept, and with
		// two photos both are kept.
		for ( int i = 0 ; i < allPhotos.size() ; i++ ) {
			if ( i >= 3 )
				break;
			selectedPhotos.add(allPhotos.get(i));
		}
	}
	
	/**
	 * Non-static on purpose: its photo checks and the photo grid read the enclosing object's
	 * `selectedPhotos`.
	 */
	public class DataItem {
		final public Featured.FeaturedItem featuredItem;
		
		public DataItem(Featured.FeaturedItem item) {
			featuredItem = item;
		}
		
		/**
		 * A photo item shows only when `selectedPhotos` is non-empty, which depends on
		 * `generatePhotos` having run. Every other type shows when its featured item has events.
		 */
		public boolean canShowItem() {
			if ( featuredItem.getType() == Featured.Featured_Type.Photo )
				return selectedPhotos.isEmpty() == false;
			
			return featuredItem.hasEvents();
		}
		
		/**
		 * Inflated without a parent, so the caller must add the returned view to a container. The
		 * content area is filled in place by `createContentView`.
		 */
		public View getView(final LayoutInflater inflater) {
			View view = inflater.inflate(R.layout.summary_featured_item, null);
			
			((ImageView)view.findViewById(R.id.icon)).setImageResource(featuredItem.getIcon());
			((TextView)view.findViewById(R.id.title)).setText(featuredItem.getTitle());
			
			LinearLayout contentLayout = (LinearLayout)view.findViewById(R.id.item_content);
			createContentView(inflater, contentLayout);
			
			return view;
		}
		
		/**
		 * Each case appends zero or more child views to `contentLayout`. Activity, Learning and
		 * Course share one text builder and differ only in the event type passed. A type with no
		 * case adds no content.
		 */
		protected void createContentView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			switch ( featuredItem.getType() ) {
			case Temperature:
				createTemperatureView(inflater, contentLayout);
				break;
			case FoodDrink:
				createFoodDrinkView(inflater, contentLayout);
				break;
			case Diaper:
				createDiaperView(inflater, contentLayout);
				break;
			case Activity:
				createActivityView(inflater, contentLayout, ItofooProtocol.BabyEvent.ACTIVITY);
				break;
			case Learning:
				createActivityView(inflater, contentLayout, ItofooProtocol.BabyEvent.LEARNINGZONE);
				break;
			case Course:
				createActivityView(inflater, contentLayout, ItofooProtocol.BabyEvent.COURSE);
				break;
			case Photo:
				createPhotoView(inflater, contentLayout);
				break;
			case Development:
				createDevelopmentView(inflater, contentLayout);
				break;
			case Report:
				createReportView(inflater, contentLayout);
				break;
			}
		}

		/**
		 * The layout has exactly three fixed slots, so at most the first three events are shown.
		 */
		protected void createTemperatureView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			int maxCount = 3;
			int size = featuredItem.getEvents().size();
			
			View rootView = inflater.inflate(R.layout.summary_featured_item_temp, null);
			
			LinearLayout[] tempLayouts = new LinearLayout[] {
					(LinearLayout)rootView.findViewById(R.id.temp0),
					(LinearLayout)rootView.findViewById(R.id.temp1),
					(LinearLayout)rootView.findViewById(R.id.temp2),
					};
			
			// The loop bound is the slot count, not the event count. With one event, slot 0 is
			// filled and slots 1 and 2 are hidden.
			for ( int i = 0 ; i < maxCount ; i++ ) {
				LinearLayout tempLayout = tempLayouts[i];
				
				if ( i < size ) {
					EventInformation eventInfo = featuredItem.getEvents().get(i);
					setTemperatureDetailView(tempLayout, eventInfo);
				} else {
					// `INVISIBLE` rather than `GONE`, so empty slots keep their space and the
					// filled ones stay in place.
					tempLayout.setVisibility(View.INVISIBLE);
				}
			}
			
			contentLayout.addView(rootView);
		}
		
		/**
		 * Shows the event time and its "temp" value; a missing temp falls back to 0 and is printed
		 * as "0.0℃".
		 */
		private void setTemperatureDetailView(LinearLayout tempLayout, EventInformation eventInfo) {
			TextView textViewTime = (TextView)tempLayout.findViewById(R.id.time);
			TextView textViewTemp = (TextView)tempLayout.findViewById(R.id.temperature);
			
			textViewTime.setText(Utility.getNormalTimeFormatString(eventInfo._time));
			// Rounded to one decimal for display, so 37.46 shows as "37.5℃".
			double temp = Network.parseDoubleValue(eventInfo._event, "temp", 0);
			textViewTemp.setText(String.format("%.1f℃", temp));
		}
		
		/**
		 * Rows are appended in a fixed order: the appetite grid, one row per meal type that has
		 * events, drinks, then nursing. Each helper returns early when it has no events.
		 */
		protected void createFoodDrinkView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			setAppetiteDetailView(inflater, contentLayout);
			
			// This array sets both the meal order on screen and which meal types are looked up.
			ItofooProtocol.BabyEvent[] dinnerEventArr = new ItofooProtocol.BabyEvent[] {
					ItofooProtocol.BabyEvent.BREAKFAST,
					ItofooProtocol.BabyEvent.LUNCH,
					ItofooProtocol.BabyEvent.SUPPER,
					ItofooProtocol.BabyEvent.EXTRAMEAL,
					ItofooProtocol.BabyEvent.SNACK,
					ItofooProtocol.BabyEvent.SUBFOOD,
				};
			for ( ItofooProtocol.BabyEvent type : dinnerEventArr ) {
				setDinnerDetailView(inflater, contentLayout, type);
			}
			
			setDrinkDetailView(inflater, contentLayout);
			setBreastDetailView(inflater, contentLayout);
		}
		
		/**
		 * The grid shows a number of cells derived from each event's appetite "index": index 1
		 * counts 3, index 2 counts 1, and any other value (including a missing one, which parses
		 * as 0) counts 2. For example, two events with index 1 and 0 give 3 + 2 = 5 cells.
		 */
		private void setAppetiteDetailView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			final ArrayList<EventInformation> events = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.APPETITE);
			if ( events == null || events.isEmpty() ) 
				return;
			
			int imageCount = 0;
			for ( EventInformation eventInfo : events ) {
				// A missing or unparsable index falls back to 0, which takes the default count of
				// 2.
				int appetiteIndex = Network.parseIntValue(eventInfo._event, "index", 0);
				int count = 2;
				switch (appetiteIndex) {
					case 1:
						count = 3;
						break;
					case 2:
						count = 1;
						break;
				}
				imageCount += count;
			}
			// Copied to a final local so the anonymous adapter can capture it.
			final int count = imageCount;
			
			View view = inflater.inflate(R.layout.summary_featured_item_food_appetite, null);
			final WrapContentGridView gridView = (WrapContentGridView)view.findViewById(R.id.gridView);
			// A minimal adapter whose only data is the cell count. Observers are ignored, because
			// the count never changes after the adapter is built.
			gridView.setAdapter(new ListAdapter(){

				@Override
				public boolean areAllItemsEnabled() {
					return true;
				}

				@Override
				public boolean isEnabled(int position) {
					return true;
				}

				@Override
				public void registerDataSetObserver(DataSetObserver observer) {
					
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
					
				}

				@Override
				public int getCount() {
					// Returns the captured total, so a later change to the events does not resize
					// an existing grid.
					return count;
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
				public boolean hasStableIds() {
					return false;
				}

				// Reuses `convertView` when the grid offers one, and inflates a new cell only when
				// it is null.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View imageView;
					if (convertView == null) {
						imageView = inflater.inflate(R.layout.summary_featured_item_appetite_detail, null);
						
						ViewHolder holder = new ViewHolder();
						holder.image = (ImageView) imageView.findViewById(R.id.image);
						imageView.setTag(holder);
					} else {
						imageView = convertView;
						convertView.getTag();
					}
					
					return imageView;
				}

				@Override
				public int getItemViewType(int position) {
					return 0;
				}

				@Override
				public int getViewTypeCount() {
					return 1;
				}

				@Override
				public boolean isEmpty() {
					return false;
				}

				final class ViewHolder {
					ImageView image;
				}
			});
			
			contentLayout.addView(view);
		}

		/**
		 * Adds one titled row for a single meal type, listing the food text of all its events;
		 * returns early when that type has no events.
		 */
		private void setDinnerDetailView(final LayoutInflater inflater, final LinearLayout contentLayout, final ItofooProtocol.BabyEvent type) {
			final ArrayList<EventInformation> events = featuredItem.getEventsByType(type);
			if ( events == null || events.isEmpty() ) 
				return;
			
			View view = inflater.inflate(R.layout.summary_featured_item_text_detail, null);
			TextView textViewTitle = (TextView)view.findViewById(R.id.title);
			TextView textViewDetial = (TextView)view.findViewById(R.id.detail);
			
			// Only the six meal types passed by `createFoodDrinkView` have a title; any other type
			// leaves the layout's default title.
			switch ( type ) {
			case BREAKFAST:
				textViewTitle.setText(R.string.event_title_breakfast);
				break;
			case LUNCH:
				textViewTitle.setText(R.string.event_title_lunch);
				break;
			case SUPPER:
				textViewTitle.setText(R.string.event_title_supper);
				break;
			case EXTRAMEAL:
				textViewTitle.setText(R.string.event_title_extrameal);
				break;
			case SNACK:
				textViewTitle.setText(R.string.event_title_snack);
				break;
			case SUBFOOD:
				textViewTitle.setText(R.string.event_list_subfood);
				break;
			}
			
			String detailString = getAllFoodDetailString(events);
			textViewDetial.setText(detailString);
			
			contentLayout.addView(view);
		}
		
		/**
		 * Joins the per-event strings with ", " and skips events whose text is empty, so no
		 * separator is doubled between events.
		 */
		private String getAllFoodDetailString(final ArrayList<EventInformation> events) {
			String string = "";
			
			for ( EventInformation eventInfo : events ) {
				String foodEventDetailString = getFoodEventDetailString(eventInfo);
				if ( foodEventDetailString.isEmpty() )
					continue;
				
				if ( string.length() > 0 )
					string += ", ";
					
				string += (foodEventDetailString);
			}
			
			return string;
		}
		
		/**
		 * Builds one meal event's text: the "content" strings, then the "else" note after
		 * processing by `Event.getShowString`. For example, content ["rice","soup"] with no note
		 * gives "rice, soup".
		 */
		public String getFoodEventDetailString(final EventInformation eventInfo) {
			JSONArray contentArr = Network.parseJSONArrayValue(eventInfo._event, "content");
			
			String content = "";
			if ( contentArr != null && contentArr.length() > 0 ) {
				for ( int i = 0 ; i < contentArr.length() ; i++ ) {
					String contents = null;
					try {
						contents = contentArr.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					
					if ( contents != null && contents.length() > 0 )
						content += contents;
					
					// The separator follows every element except the last, based only on position.
					if ( i < contentArr.length() - 1 )
						content += ", ";
				}
			} 
			
			// A missing "else" key yields null, which is passed on to `Event.getShowString`; only
			// a non-null, non-empty result is appended.
			String notes = Network.parseStringValue(eventInfo._event, "else", null);
			String actionString = Event.getShowString(notes);
			if ( actionString != null && actionString.length() > 0 ) {
				if ( content.length() > 0 )
					content += ", ";
				
				content += actionString;
			}
			
			return content;
		}
		
		/**
		 * Chooses the layout by which drink types have events: water only or milk only uses a
		 * single text row; both use the combined layout and fill its two sub-rows. Neither adds
		 * nothing.
		 */
		private void setDrinkDetailView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			final ArrayList<EventInformation> waterEvents = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.DRINKWATER);
			final ArrayList<EventInformation> milkEvents = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.DRINKMILK);
			
			boolean isWaterEventEmpty = (waterEvents == null || waterEvents.isEmpty()); 
			boolean isMilkEventEmpty = (milkEvents == null || milkEvents.isEmpty());
			
			if ( isWaterEventEmpty && isMilkEventEmpty )
				return;
			
			View view;
			
			// In the single-type cases the whole inflated view is passed, so the helper finds
			// title and detail directly inside it.
			if ( isMilkEventEmpty ) {
				view = inflater.inflate(R.layout.summary_featured_item_text_detail, null);
				
				setDrinkWaterView(view, waterEvents);
				
				contentLayout.addView(view);
			} else if ( isWaterEventEmpty ) {
				view = inflater.inflate(R.layout.summary_featured_item_text_detail, null);
				
				setDrinkMilkView(view, milkEvents);
				
				contentLayout.addView(view);
			} else {
				// The combined layout nests its title/detail pairs under drinkWater and drinkMilk,
				// so each helper gets its own sub-view.
				view = inflater.inflate(R.layout.summary_featured_item_food_drink, null);
				LinearLayout drinkWaterView = (LinearLayout)view.findViewById(R.id.drinkWater);
				LinearLayout drinkMilkView = (LinearLayout)view.findViewById(R.id.drinkMilk);
				
				setDrinkWaterView(drinkWaterView, waterEvents);
				setDrinkMilkView(drinkMilkView, milkEvents);
				
				contentLayout.addView(view);
			}
		}
		
		/**
		 * Sums nursing time over every BREAST event and shows it as one duration. Events without a
		 * "duration" object are skipped.
		 */
		private void setBreastDetailView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			final ArrayList<EventInformation> events = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.BREAST);
			if ( events == null || events.isEmpty() )
				return;
			
			View view = inflater.inflate(R.layout.summary_featured_item_text_detail, null);
			Context context = view.getContext();
			int totalNurseMinutes = 0;
			
			for ( EventInformation eventInfo : events ) {
				JSONObject durationObj = eventInfo._event.optJSONObject("duration");
				if ( durationObj == null )
					continue;
				
				int leftVal = durationObj.optInt("left");
				int rightVal = durationObj.optInt("right");
				// Left and right values are added and divided by 60 per event with integer
				// division. For example, left 90 plus right 20 is 110, which gives 1 minute.
				totalNurseMinutes += (leftVal + rightVal) / 60;
			}
			
			String title = context.getString(R.string.event_nurse);
			// The minute total is formatted with the sleep fragment's duration formatter.
			String detail = SleepFragment.getSleepDurationString(context, totalNurseMinutes);
			setItemTextDetailView(view, title, detail);
				
			contentLayout.addView(view);
		}
		
		private void setDrinkWaterView(View view, final ArrayList<EventInformation> waterEvents) {
			Context context = view.getContext();
			String title = context.getString(R.string.event_list_water);
			String detail = getDrinkWaterDetailString(context, waterEvents);
			setItemTextDetailView(view, title, detail);
		}
		
		private void setDrinkMilkView(View view, final ArrayList<EventInformation> milkEvents) {
			Context context = view.getContext();
			String detail = getDrinkMilkDetailString(context, milkEvents);
			String title = context.getString(R.string.event_list_milk);
			setItemTextDetailView(view, title, detail);
		}
		
		private void setItemTextDetailView(View view, String title, String detail) {
			TextView textViewTitle = (TextView)view.findViewById(R.id.title);
			TextView textViewDetial = (TextView)view.findViewById(R.id.detail);
			
			textViewTitle.setText(title);
			
			textViewDetial.setText(detail);
		}
		
		/**
		 * Water events are split by "unit": "drink_pot" and "drink_cup" (case-insensitive) add
		 * their "quantity", and any other unit, including a missing one, adds "vol" as
		 * millilitres. Each bucket is printed only if at least one event fell into it.
		 */
		private String getDrinkWaterDetailString(final Context context, final ArrayList<EventInformation> waterEvents) {
			boolean hasDrink = false;
			boolean hasPot = false;
			boolean hasCup = false;
			double totalDrink = 0;
			double totalPot = 0;
			double totalCup = 0;
			
			for ( EventInformation eventInfo : waterEvents ) {
				// The default "" makes a missing unit fall into the millilitre branch instead of
				// failing.
				String unit = Network.parseStringValue(eventInfo._event, "unit", "");
				if ( unit.equalsIgnoreCase("drink_pot") ) {
					totalPot += Network.parseDoubleValue(eventInfo._event, "quantity", 0);
					hasPot = true;
				} else if ( unit.equalsIgnoreCase("drink_cup") ) {
					totalCup += Network.parseDoubleValue(eventInfo._event, "quantity", 0);
					hasCup = true;
				} else {
					totalDrink += Network.parseDoubleValue(eventInfo._event, "vol", 0);
					hasDrink = true;
				}
			}
			
			// Parts are joined with ", " in the fixed order ml, pot, cup. For example, pots of 1.5
			// and 1.0 and no other units give only the pot text, with "2+1/2".
			StringBuilder builder = new StringBuilder();
			if (hasDrink) {
				String format = context.getString(R.string.event_summary_featured_drink_ml_total);
				String string = String.format(format, totalDrink);
				builder.append(string);
			}
			if (hasPot) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				String format = context.getString(R.string.event_summary_featured_drink_pot_total);
				String totalString = getQuantityStringByQuantity(totalPot);
				String string = String.format(format, totalString);
				builder.append(string);
			}
			if (hasCup) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				String format = context.getString(R.string.event_summary_featured_drink_cup_total);
				String totalString = getQuantityStringByQuantity(totalCup);
				String string = String.format(format, totalString);
				builder.append(string);
			}
			
			return builder.toString();
		}
		
		/**
		 * Turns a quantity into whole units plus a quarter fraction. 2.75 gives "2+3/4", 0.5 gives
		 * "1/2", 3.0 gives "3", and 0 gives "".
		 */
		public String getQuantityStringByQuantity(double quantity) {
			int integerPart = (int)quantity;
			double decimalPart = quantity - integerPart;

			// Truncates down to whole quarters, so 0.3 becomes 1 quarter and 0.2 becomes 0. A
			// quantity below 0.25 therefore yields "".
			int decPart = (int)( decimalPart * 4 );
			StringBuilder builder = new StringBuilder();
			
			if (integerPart > 0) {
				builder.append(String.valueOf(integerPart));
			}

			// "+" is added only when a whole part was written before it, so 0.75 gives "3/4" and
			// not "+3/4".
			if (decPart > 0) {
				if (builder.length() > 0) {
					builder.append("+");
				}
				switch (decPart) {
					case 1 :
						builder.append("1/4");
						break;
					case 2 :
						builder.append("1/2");
						break;
					case 3 :
						builder.append("3/4");
						break;
				}
			}
			
			return builder.toString();
		}

		/**
		 * Adds every milk event's "vol" (0 when missing) and formats the total with the same ml
		 * string that water uses.
		 */
		private String getDrinkMilkDetailString(final Context context, final ArrayList<EventInformation> milkEvents) {
			double totalMl = 0;
			
			for ( EventInformation eventInfo : milkEvents ) {
				totalMl += Network.parseDoubleValue(eventInfo._event, "vol", 0);
			}
			
			String format = context.getString(R.string.event_summary_featured_drink_ml_total);
			String string = String.format(format, totalMl);
			
			return string;
		}
		
		/**
		 * Sleep comes first, then the toilet counts; each part is skipped independently when it
		 * has no events.
		 */
		protected void createDiaperView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			setSleepDetailView(inflater, contentLayout);
			setDiaperDetailView(inflater, contentLayout);
		}
		
		/**
		 * Adds one "sleep" row whose detail comes from `getSleepDetailString`; returns early when
		 * there are no SLEEP events.
		 */
		private void setSleepDetailView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			final ArrayList<EventInformation> events = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.SLEEP);
			if ( events == null || events.isEmpty() ) 
				return;
			
			View view = inflater.inflate(R.layout.summary_featured_item_text_detail, null);
			TextView textViewTitle = (TextView)view.findViewById(R.id.title);
			TextView textViewDetial = (TextView)view.findViewById(R.id.detail);
			
			textViewTitle.setText(R.string.event_title_sleep);
			
			String detailString = getSleepDetailString(inflater.getContext(), events);
			textViewDetial.setText(detailString);
			
			contentLayout.addView(view);
		}
		
		/**
		 * Joins each event's sleep description with ", ". Only events whose "showtime" is true add
		 * the minutes between "time1" and "time2" to the total.
		 */
		private String getSleepDetailString(Context context, final ArrayList<EventInformation> events) {
			String string = "";
			
			long totalMinute = 0;
			
			for ( EventInformation eventInfo : events ) {
				if ( !string.isEmpty() )
					string += ", ";
				
				String foodEventDetailString = getSleepEventContent(context, eventInfo);
				string += foodEventDetailString;
				
				// sum up the sleep time of events that show their time
				boolean showtime = Network.parseBooleanExValue(eventInfo._event, "showtime", false);
				if ( showtime == true) {
					long sleepMinutes = SleepFragment.getSleepMinutesBetween(
							BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(eventInfo._event, "time1")),
							BabyEvent.parseDateTimeValue(Network.parseJSONObjectValue(eventInfo._event, "time2")));
					
					totalMinute += sleepMinutes; 
				}
			}
			
			// With no counted minutes the duration prefix is left out; otherwise the result is the
			// formatted duration, a space, and the descriptions.
			if (totalMinute == 0) {
				return string;
			}
			return SleepFragment.getSleepDurationString(context, totalMinute) + " " + string;
		}
		
		/**
		 * Maps the "index" field to a text: 0, 1 and 3 are fixed strings, and 2 adds the processed
		 * "detail" note after ", " when it is non-empty. Any other index, or a missing one that
		 * parses as 0, is handled by the switch, and an index outside 0–3 returns "".
		 */
		public String getSleepEventContent(Context context, EventInformation eventInfo) {
			int index = Network.parseIntValue(eventInfo._event, "index", 0);
			switch ( index ) {
			case 0:
				return context.getString(R.string.event_sleep_normal);
			case 1:
				return context.getString(R.string.event_sleep_peace);
			case 2:
			{
				String action = context.getString(R.string.event_sleep_unease);
				String notes = Network.parseStringValue(eventInfo._event, "detail", null);
				String actionString = Event.getShowString(notes);
				if ( !TextUtils.isEmpty(actionString) )
					action += ", "+ actionString;
				return action;
			}
			case 3:
				return context.getString(R.string.event_sleep_no_afternoon_sleep);
			}
			return "";
		}
		
		/**
		 * Counts potty, defecation and diaper events, treating a null list as 0; returns without
		 * adding a view when all three counts are zero.
		 */
		private void setDiaperDetailView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			final ArrayList<EventInformation> pottyEvents = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.POTTYTRAINING);
			final ArrayList<EventInformation> defecateEvents = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.DEFECATEV2);
			final ArrayList<EventInformation> diaperEvents = featuredItem.getEventsByType(ItofooProtocol.BabyEvent.DIAPER);
			
			int pottyCount = (pottyEvents != null) ? pottyEvents.size() : 0;
			int defecateCount = (defecateEvents != null) ? defecateEvents.size() : 0;
			int diaperCount = (diaperEvents != null) ? diaperEvents.size() : 0;
			
			if ( pottyCount == 0 &&defecateCount == 0 &&  diaperCount == 0 )
				return;
			
			View rootView = inflater.inflate(R.layout.summary_featured_item_diaper, null);
			LinearLayout [] layouts = new LinearLayout[] {
					(LinearLayout)rootView.findViewById(R.id.potty),
					(LinearLayout)rootView.findViewById(R.id.defecate),
					(LinearLayout)rootView.findViewById(R.id.diaper),
					};
			
			// Parallel arrays: the same index ties a count to its title.
			int[] counts = new int[] { pottyCount, defecateCount, diaperCount };
			int[] titles = new int[] { R.string.event_pottytraining, R.string.event_list_defecate, R.string.event_list_diaper };
			
			int index = 0;
			
			// Non-zero counts are packed into the first layout slots in order, whatever slot they
			// are named after. For example, counts {0, 2, 1} put the defecate text in the first
			// slot and the diaper text in the second.
			for ( int i = 0 ; i < counts.length ; i++ ) {
				int count = counts[i];
				if ( count != 0 ) {
					LinearLayout layout = layouts[index];
					int title = titles[i];
					
					setDiaperCountDetailView(layout, title, count);
					
					index++;
				}
			}
			
			// Slots left over after packing are set to `GONE`, so no empty rows take up space.
			for ( ; index < layouts.length ; index++ ) {
				LinearLayout layout = layouts[index];
				layout.setVisibility(View.GONE);
			}
			
			contentLayout.addView(rootView);
		}
		
		/**
		 * Sets the title resource and formats the count into the diaper-total pattern.
		 */
		private void setDiaperCountDetailView(View view, int title, int count) {
			TextView textViewTitle = (TextView)view.findViewById(R.id.title);
			TextView textViewDetial = (TextView)view.findViewById(R.id.detail);
			
			textViewTitle.setText(title);
			String pattern = view.getContext().getString(R.string.event_summary_featured_diaper_total);
			String detail = String.format(pattern, count);
			textViewDetial.setText(detail);
		}
		
		/**
		 * Activity, Learning and Course all go through the shared text builder, keyed by the event
		 * type passed in.
		 */
		protected void createActivityView(final LayoutInflater inflater, final LinearLayout contentLayout, ItofooProtocol.BabyEvent babyEvent) {
			createItemTextViewWithTitleType(inflater, contentLayout, babyEvent);
		}

		/**
		 * Adds nothing when `selectedPhotos` is empty, so at most three photos are ever shown.
		 */
		protected void createPhotoView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			if ( selectedPhotos.isEmpty() )
				return;
			
			View view = inflater.inflate(R.layout.summary_featured_item_photo, null);
			final WrapContentGridView gridView = (WrapContentGridView)view.findViewById(R.id.gridView);
			// The adapter reads `selectedPhotos` live on each call, while the observer methods do
			// nothing, so the grid is not told about later list changes.
			gridView.setAdapter(new ListAdapter() {
				@Override
				public boolean areAllItemsEnabled() {
					return true;
				}
				@Override
				public boolean isEnabled(int position) {
					return true;
				}
				@Override
				public void registerDataSetObserver(DataSetObserver observer) {
				}
				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {
				}
				@Override
				public int getCount() {
					return selectedPhotos.size();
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
				public boolean hasStableIds() {
					return false;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View imageLayout;
					final ViewHolderPhoto holder;
					// A new cell inflates the photo item, hides its multi-select marker and stores
					// a holder in the tag; a recycled cell takes the holder back from the tag.
					if (convertView == null) {
						imageLayout = inflater.inflate(R.layout.choose_photo_item_image, null);
						
						holder = new ViewHolderPhoto();
						holder.imageView = (WebImageView) imageLayout.findViewById(R.id.image);
						holder.imgQueueMultiSelected = (ImageView) imageLayout.findViewById(R.id.imgQueueMultiSelected);
						holder.imgQueueMultiSelected.setVisibility(View.INVISIBLE);
						imageLayout.setTag(holder);
						
					} else {
						imageLayout = convertView;
						holder = (ViewHolderPhoto) convertView.getTag();
					}
					
					// The image is loaded on every bind, including reused cells, so a recycled
					// cell shows the URL for its new position. The position is stored on the image
					// view's tag.
					final String url = selectedPhotos.get(position);
					Media.displayToWebImageView(url, holder.imageView);
					holder.imageView.setTag(position);
					
					return imageLayout;
				}
				@Override
				public int getItemViewType(int position) {
					return 0;
				}
				@Override
				public int getViewTypeCount() {
					return 1;
				}
				@Override
				public boolean isEmpty() {
					return false;
				}
				final class ViewHolderPhoto {
					WebImageView imageView;
					ImageView imgQueueMultiSelected;
				}
			});
			
			contentLayout.addView(view);
		}
		
		protected void createDevelopmentView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			createItemTextViewWithTitleType(inflater, contentLayout, ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT);
		}

		protected void createReportView(final LayoutInflater inflater, final LinearLayout contentLayout) {
			createItemTextViewWithTitleType(inflater, contentLayout, ItofooProtocol.BabyEvent.REPORT);
		}
		
		/**
		 * Adds one text view whose title field holds every event's text for `babyEvent`; returns
		 * early when there are no events of that type.
		 */
		public void createItemTextViewWithTitleType(final LayoutInflater inflater, final LinearLayout contentLayout, ItofooProtocol.BabyEvent babyEvent) {
			final ArrayList<EventInformation> events = featuredItem.getEventsByType(babyEvent);
			if ( events == null || events.isEmpty() ) 
				return;
			
			View view = inflater.inflate(R.layout.summary_featured_item_text, null);
			TextView textViewDetial = (TextView)view.findViewById(R.id.title);
			
			String detailString = getAllEventStringByArr(inflater.getContext(), babyEvent, events);
			textViewDetial.setText(detailString);
			
			contentLayout.addView(view);
		}
		
		/**
		 * Only ACTIVITY, COURSE, LEARNINGZONE, INDIVIDUAL_DEVELOPMENT and REPORT are handled; any
		 * other type returns null.
		 */
		public String getAllEventStringByArr(Context context, ItofooProtocol.BabyEvent babyEvent, final ArrayList<EventInformation> events) {
			String string = null;
			
			switch ( babyEvent ) {
			case ACTIVITY:
				string = getAllActivityActions(context, events, "action", "activities", "action");
				break;
			case COURSE:
			case LEARNINGZONE:
				string = getAllActivityActions(context, events, "itemstr", "items", "item");
				break;
			case INDIVIDUAL_DEVELOPMENT:
				string = getAllDevelopmentString(context, events);
				break;
			case REPORT:
				string = getAllReportString(context, events);
				break;
			}
			
			return string;
		}
		
		/**
		 * Builds one line per event from the string array under `actionKey` plus the "else" note,
		 * joined with ", ". Lines are joined with "\n", and an event that yields no text adds no
		 * line.
		 */
		private String getAllActivityActions(Context context, final ArrayList<EventInformation> events, 
				String actionKey, String arrayKey, String objectActionKey) {
			
			StringBuilder string = new StringBuilder();
			
			for ( EventInformation eventInfo : events ) {
				StringBuilder actionString = new StringBuilder();
				
				// A missing array is passed over and only the note is used; an element that is not
				// a string is skipped.
				JSONArray actionArr = Network.parseJSONArrayValue(eventInfo._event, actionKey);
				if ( actionArr != null && actionArr.length() > 0 ) {
					for ( int i = 0 ; i < actionArr.length() ; i++ ) {
						String action;
						try {
							action = actionArr.getString(i);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						if ( action == null || action.length() <= 0 )
							continue;

						if ( actionString.length() > 0 )
							actionString.append(", ");
						actionString.append(action);
					}
				}
				
				// Unlike the meal text, the note is appended as-is, without passing through
				// `Event.getShowString`.
				String notes = Network.parseStringValue(eventInfo._event, "else", null);
				if ( notes != null && notes.length() > 0 ) {
					if ( actionString.length() > 0 )
						actionString.append(", ");
					actionString.append(notes);
				}
				
				// This check keeps empty events from leaving blank lines between the others.
				if (actionString.length() > 0) {
					if (string.length() > 0) {
						string.append("\n");
					}
					string.append(actionString);
				}
			}
			
			return string.toString();
		}
		
		/**
		 * Gives one line per event that has a non-empty "content", passed through
		 * `Event.getShowString`; events without content add nothing.
		 */
		private String getAllDevelopmentString(Context context, final ArrayList<EventInformation> events) {
			StringBuilder string = new StringBuilder();
			
			for ( EventInformation eventInfo : events ) {
				String content = Network.parseStringValue(eventInfo._event, "content", null);
				if ( content != null && content.length() > 0 ) {
					if ( string.length() > 0 ) {
						string.append("\n");
					}
					String showContent = Event.getShowString(content);
					string.append(showContent);
				}
			}
			
			return string.toString();
		}
		
		/**
		 * Gives one line per event that has a non-empty "note", passed through
		 * `Event.getShowString`; the newline is added before every line after the first.
		 */
		private String getAllReportString(Context context, final ArrayList<EventInformation> events) {
			StringBuilder string = new StringBuilder();
			
			for ( EventInformation eventInfo : events ) {
				String report = Network.parseStringValue(eventInfo._event, "note", null);
				if ( report != null && report.length() > 0 ) {
					if ( string.length() > 0 ) {
						string.append("\n");
					}
					report = Event.getShowString(report);
					string.append(report);
				}
			}
			
			return string.toString();
		}
	}
}
