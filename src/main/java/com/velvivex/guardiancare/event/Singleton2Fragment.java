/*
 * Edits an event made of a date and a checkable list whose choices come from shared option data.
 * The checked values are stored in the event's JSON under a key chosen by the event type. Every
 * reset builds a fresh UIAggregate and runs it through parse, initWidget, flush and
 * updateRelationShip between lock and unlock, so the widgets mirror mEventInfo. The option
 * listener is registered when the view is created and unregistered when it is destroyed, and any
 * option update triggers a full reset. writeTo turns the widget state back into the event's time
 * and JSON.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.network.Network;
import com.velvivex.guardiancare.regular.BabyEvent;
import com.velvivex.guardiancare.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Singleton2Fragment extends EventModelTemplate {

	/**
	 * Source of the list options. Its update callback rebuilds the whole UI.
	 */
	MySingleton2 mSingleton2 = new MySingleton2();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_singleton, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The right button starts disabled, and updateRelationShip later enables it according to
		// mEventEditable.
		super.enableRightTextButton(false);

		resetUI();

		mSingleton2.getEventOptions().registerOptionEvent();

		mSingleton2.updateContent(true, true);
	}

	@Override
	public void onDestroyView() {
		// Unregistering before teardown stops option updates from resetting a UI whose view is
		// gone, since resetUI reads getView().
		mSingleton2.getEventOptions().unregisterOptionEvent();
		super.onDestroyView();
	}

	@Override
	protected void resetUI() {

		mCurrentData = new UIAggregate();
		mCurrentData.lock();
		mCurrentData.parse(mEventInfo);
		mCurrentData.initWidget(getView());
		mCurrentData.flush();
		mCurrentData.updateRelationShip();
		mCurrentData.unlock();

	}

	private class MySingleton2 extends EventOptionsWithSingleton {

		@Override
		public void onEventUpdatedWithOptions(
				ArrayList<CoreDataOption> options) {
			Singleton2Fragment.this.resetUI();
		}

	}

	public class UIAggregate extends UIData {

		Unit_ChoiceDateView unitChoiceDateView = new Unit_ChoiceDateView() {
			// Changes arriving while mReseting is set are ignored, so filling the widget from
			// stored data does not overwrite the held date.
			void modifyDateTime(GregorianCalendar newVal) {
				if (!mReseting)
					unitChoiceDateView.dateTime = newVal;
			};
		};

		MultiCheckedElseListView unitListView = new MultiCheckedElseListView();

		/**
		 * With no event information, both units keep their default data.
		 */
		void parse(BabyEvent.EventInformation info) { 
			if (info != null) { 
				unitChoiceDateView.initDateFromInformation();
				unitListView.initDataFromInformation();
			}  
		}

		void initWidget(View view) {
			unitChoiceDateView.initWidget(view, R.id.choiceDateView);
			unitListView.initWidget(view, R.id.listView);
		}

		void flush() {
			unitChoiceDateView.flush();
			unitListView.flush();
		}

		void updateRelationShip() {
			if (mEventEditable) {
				enableRightTextButton(true);
			} else {
				// For read-only events, the date button stops taking clicks and the right button
				// stays disabled.
				unitChoiceDateView.choiceDateView.getImageButton()
						.setClickable(false);
				enableRightTextButton(false);
			}
		}

		void writeTo(BabyEvent.EventInformation info) {
			// The date goes into info._time. The JSON always gets "type", plus the checked values
			// under "content", "emtion" or "action" for NEEDS, EMOTION or ACTIVITY; NEEDS also
			// stores the free text under "else". These keys must match the ones read in
			// initDataFromInformation.
			ChoiceDateView.setCalendarWithDate(info._time,
					unitChoiceDateView.dateTime);
			JSONObject obj = new JSONObject();

			try {
				obj.put("type", mEventType.getEvent());
				switch (mEventType) {
				case NEEDS:
					obj.put("content", new JSONArray(unitListView.arrChecked));
					obj.put("else", unitListView.unitListItemElse.strText);
					break;
				case EMOTION:
					obj.put("emtion", new JSONArray(unitListView.arrChecked));
					break;
				case ACTIVITY:
					obj.put("action", new JSONArray(unitListView.arrChecked));
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				// A JSON failure is only logged, and the partly filled object is still stored.
				e.printStackTrace();
			}

			info._event = obj;
		} 

		public void innerUpdateEvent(
				ArrayList<CoreDataOption> options) {
			unitListView.updateEvent(options);

		}

		public class MultiCheckedElseListView extends
				Unit_MultiCheckedListView {

			Unit_ListItemElse unitListItemElse = new Unit_ListItemElse() {

				@Override
				void initDataFromInformation() {
					// A missing "else" value reads as an empty string.
					strText = Network.parseStringValue(mEventInfo._event,
							"else", "");
				}

				@Override
				void modifyText(String text) {
					strText = text;
					MultiCheckedElseListView.this.notifyChanged();
				}
			};

			/**
			 * Values the stored event had checked. They are kept so they stay listed even when
			 * they are no longer among the options.
			 */
			ArrayList<String> arrSub = new ArrayList<String>();

			@Override
			void initDataFromInformation() {
				unitListItemElse.initDataFromInformation();

				switch (mEventType) {

				case NEEDS:
					arrSub = Singleton2Fragment.this
							.parseStringArrayValue(mEventInfo._event, "content");
					break;
				case EMOTION:

					arrSub = Singleton2Fragment.this
							.parseStringArrayValue(mEventInfo._event, "emtion");
					break;
				case ACTIVITY:

					arrSub = Singleton2Fragment.this
							.parseStringArrayValue(mEventInfo._event, "action");
					break;
				default:
					break;

				}

				// Stored values start out checked.
				arrChecked.addAll(arrSub);

			}

			@Override
			void initAdapter() {

				// Only NEEDS gets the adapter with the extra free-text row. EMOTION and ACTIVITY
				// use the parent's adapter, and other types leave mAdapter unchanged.
				switch (mEventType) {
				case NEEDS:
					mAdapter = new MultiCheckedElseAdapter();
					break;

				case EMOTION:

				case ACTIVITY:
					super.initAdapter();
					break;
				default:
					break;

				}

			}

			@Override
			void flush() {
				super.flush(); 
				// Refills the list from the current options after the parent's flush.
				updateEvent(mSingleton2.getEventOptions().getOptions());

			}

			// Lists the available options followed by any checked values not among them.
			void updateEvent(ArrayList<CoreDataOption> options) {
				// For example, options A and B with stored values B and C give the list A, B, C,
				// because B is not added twice.
				arrList.clear();
				if (options != null && !options.isEmpty()) {
					for (CoreDataOption o : options) {
						arrList.add(o.getName());
					}
				}
				
				if(arrSub!=null && !arrSub.isEmpty()){
					for (String o : arrSub) {
						if (!arrList.contains(o))
							arrList.add(o);
					}
				}

				notifyChanged();

			}

			// Adds a trailing free-text "else" row after the checkable items.
			public class MultiCheckedElseAdapter extends MultiCheckedAdapter {

				public int getCount() {
					// One row past the list holds the free-text entry, so with 3 items the count
					// is 4 and position 3 is the "else" row.
					return arrList.size() + 1;
				}

				public int getItemViewType(int position) {
					return position == getCount() - 1 ? 1 : 0;
				}

				public int getViewTypeCount() {
					// Two view types keep a recycled row of one kind from being handed to the
					// other.
					return 2;
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					return position == getCount() - 1 ? unitListItemElse
							.getView(convertView) : super.getView(position,
							convertView, parent);
				}
			}

		}
	}

}
