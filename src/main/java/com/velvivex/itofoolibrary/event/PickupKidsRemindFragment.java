/*
 * Lets the user choose how many minutes until arrival for a pickup reminder, then builds that
 * choice into event JSON and submits it. onCreate takes mMinutesArrive from an existing event's
 * "minutesarrive" value. onViewCreated fills a NumberPicker with the presets 5, 10 and 15, plus
 * the current value if it is not a preset, and a last "Other" entry that opens an integer-entry
 * dialog. onClickSave calls getEventInformation, which turns the minutes into a pickup time
 * counted from now, and submits the event. The static queryMamiCall fetches today's newest
 * reminder of this type, and queryBabyMamiCall uses it to warn when that reminder's time is no
 * earlier than one hour ago.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupKidsRemindFragment extends EventBaseFragment {
	private static final String TAG_SUBMIT_PROGRESS = "pickup_remind_submit";
	private static final String TAG_SUBMIT_SUCCESS = "pickup_remind_submit_success";
	private static final String TAG_SUBMIT_FAILED = "pickup_remind_submit_failed";
	/**
	 * These bounds only choose which out-of-range toast to show; chooseOther passes the same 1 and
	 * 60 to the edit dialog as literals, so change both places together.
	 */
	private static final int MINUTE_ARRIVE_MAX = 60;
	private static final int MINUTE_ARRIVE_MIN = 1;
	
	NumberPicker mTimePicker;
	/**
	 * The minute count currently chosen; getEventInformation reads it when building the event.
	 */
	int mMinutesArrive;
	/**
	 * mTimeArray holds the minute value for each picker index, and mDisplayArray holds the
	 * matching labels plus one extra "Other" label at the end, so the two lists stay aligned index
	 * for index.
	 */
	ArrayList<Integer> mTimeArray = new ArrayList<Integer>();
	ArrayList<String> mDisplayArray = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An existing event supplies its stored minutes, falling back to 10 when the key is
		// absent; a new event starts at 10.
		if (mEventInfo != null) {
			JSONObject event = mEventInfo._event;
			mMinutesArrive = Network.parseIntValue(event, "minutesarrive", 10);
		} else {
			mMinutesArrive = 10;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.event_pickup_kids_remind, null);
		
		return contentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mTimePicker = (NumberPicker) view.findViewById(R.id.timePicker);
		mTimeArray.clear();
		mTimeArray.add(5);
		mTimeArray.add(10);
		mTimeArray.add(15);
		// add the current value if it is not one of the presets
		if (mTimeArray.contains(mMinutesArrive) == false) {
			mTimeArray.add(mMinutesArrive);
		}
		
		// The value is always present at this point because it was just added if missing; for 20
		// the array is [5,10,15,20] and selectIndex is 3.
		int selectIndex = mTimeArray.indexOf(mMinutesArrive);
		
		// One extra slot holds the "Other" label, so with four values the picker has five entries
		// and "Other" sits at index 4.
		int size = mTimeArray.size() + 1;
		String[] numbersStr = new String[size];
		for (int i = 0; i < mTimeArray.size(); i++) {
			numbersStr[i] = getOptionString((int)mTimeArray.get(i));
		}
		
		numbersStr[mTimeArray.size()] = getString(R.string.Other); 		//add Other
		
		// The labels are kept in a list so that chooseOther can insert new options before "Other"
		// later on.
		mDisplayArray.clear();
		for (int i = 0; i < size; i++) {
			mDisplayArray.add(numbersStr[i]);
		}
		
		// style the picker's edit text with the selected option
		applyNumberPickerEditTextStyle(mTimePicker, numbersStr[selectIndex]);
		
		mTimePicker.setDisplayedValues(numbersStr);
		
		// The range 0..size-1 matches the label array, so every picker value is a direct index
		// into mTimeArray except the last one.
		mTimePicker.setMaxValue(size - 1);
		mTimePicker.setMinValue(0);
		mTimePicker.setValue(selectIndex);
		
		mTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The last index is "Other"; any other index maps to the minutes stored at the
				// same position.
				if (newVal == mDisplayArray.size() - 1) {		// choose "Other" option
					chooseOther();
				} else {
					mMinutesArrive = mTimeArray.get(newVal);
				}
			}
		});
		
		// A new reminder can be edited and saved, while an existing one is shown read-only with
		// the save button disabled.
		if (mEventInfo == null) {
			mTimePicker.setEnabled(true);
			super.enableRightTextButton(true);
		} else {
			mTimePicker.setEnabled(false);
			super.enableRightTextButton(false);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

	/**
	 * Looks up today's reminder and, only on a zero error code with an event found, checks whether
	 * to warn; the check is wrapped in runOnResume so the dialog work goes through the base
	 * fragment's resume handling instead of running inside the network callback.
	 */
	protected void queryBabyMamiCall(final BabyInformation baby) {
		queryMamiCall(baby, new IOnQueryEventCallback() {
			@Override
			public void onQueryEventResponse(final BabyInformation queriedBaby, final EventInformation ev, final int errCode) {
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						if (errCode == 0) {
							if (ev != null) {
								checkMamiCallTimeAlert(ev);
							}
						}
					}
				});
			}
		});
	}
	
	private void checkMamiCallTimeAlert(final EventInformation foundReminder) {
		boolean needAlert = false;
		
		//alert only if the reminder time is not earlier than one hour ago
		GregorianCalendar oneHourAgo = new GregorianCalendar();
		oneHourAgo.add(GregorianCalendar.HOUR_OF_DAY, -1);
		// Example: at 15:00 the cutoff is 14:00, so a reminder at 14:30 (or any later time) alerts
		// and one at 13:50 does not; a null time never alerts.
		if (foundReminder._time != null && oneHourAgo.compareTo(foundReminder._time) <= 0) {
			needAlert = true;
		}
		
		if (needAlert) {
			showMamiCallTimeAlert();
		}
	}

	private void showMamiCallTimeAlert() {
		String tag_mamicall_time = "mamicall_time_alert";
		
		final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
				R.string.app_name, 
				R.string.mamicall_time_alert, 
				R.string.ok, 
				R.string.cancel, 
				null);
		
		// OK only closes the dialog and keeps the user on this screen; Cancel also pops this
		// fragment.
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				dlg.dismiss();
			}

			@Override
			public void doNegativeClick() {
				dlg.dismiss();
				PickupKidsRemindFragment.this.popSelfFragment();
			}
		});
		
		dlg.show(requireFragmentManager(), tag_mamicall_time);
	}

	/**
	 * Query today's latest pickup remind event of the baby from server.
	 * @param baby The {@link BabyInformation}.
	 * @param callback The {@link IOnQueryEventCallback}.
	 */
	public static void queryMamiCall(final BabyInformation baby, final IOnQueryEventCallback callback) {
		//Query today's pickup remind events from server, newest first.
		int requestType = ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND.getEvent();
		GregorianCalendar today = new GregorianCalendar();
		int year = today.get(GregorianCalendar.YEAR);
		int month = today.get(GregorianCalendar.MONTH);
		int date = today.get(GregorianCalendar.DAY_OF_MONTH);
		// The window runs from 00:00:00 to 23:59:59 local time. MONTH is zero-based, but it is
		// passed straight back into the constructor, so the date stays consistent.
		GregorianCalendar startDate = new GregorianCalendar(year, month, date, 0, 0, 0);
		GregorianCalendar endDate = new GregorianCalendar(year, month, date, 23, 59, 59);
		JSONObject postBody = new JSONObject();
		JSONObject range = new JSONObject();
		try {
			postBody.put("babyid", baby._babyid);
			postBody.put("type", requestType);
			range.put("date1", BabyEvent.createJSONObject(startDate));
			range.put("date2", BabyEvent.createJSONObject(endDate));
			postBody.put("range", range);
			// Only element 0 of the result is read, so this ordering decides which event is
			// returned.
			postBody.put("order", "-time");
		} catch (JSONException e) {
			// A JSON error here is only printed, and the request is still sent with whatever
			// fields were put.
			e.printStackTrace();
		}

		Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.QUERYBABYEVENT.getCommand(), "kidsrun/service", postBody, null, new Network.OnOpResult() {
			@Override
			public void onOpResult(long targetTime, String targetResult, JSONObject reulstObject, int errCode) {
				// ev stays null on a nonzero error code or an empty or missing "events" array, so
				// the callback must check both ev and errCode.
				EventInformation ev = null;
				if (errCode == 0) {
					JSONArray eventArray = Network.parseJSONArrayValue(reulstObject, "events");

					if (eventArray != null && eventArray.length() > 0) {
						if (eventArray.length() > 0) {
							JSONObject ev_json = eventArray.optJSONObject(0);
							ev = new EventInformation();
							// The event id is read separately, defaulting to 0, and updateData
							// then fills the other fields from the same JSON.
							ev._eventId = Network.parseIntValue(ev_json, "eventid", 0);
							ev.updateData(ev_json);
						} else {
							ev = null;
						}
					}
				}

				if (callback != null) {
					callback.onQueryEventResponse(baby, ev, errCode);
				}
			}
		});
	}

	@Override
	public void onClickSave() {
		// Nothing happens when login is not OK or no event info is produced. The progress dialog
		// shown next is hidden only inside the callback.
		if (Network.getInstance().isLoginOK()) {
			EventInformation eventInfo = getEventInformation();
			if (eventInfo != null) {
				ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS, false);
				BabyEvent.sInstance.submitAddEvent(mBabyId, eventInfo, new Network.OnOpResult() {
					@Override
					public void onOpResult(long targetTime, String targetResult, JSONObject reulstObject, final int error) {
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SUBMIT_PROGRESS);
								// Either button of the success dialog closes this screen.
								if (error == 0) {
									ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(
											R.string.event_pickremind_submit_ok, 
											new ZDialogFragment.OnDialogButtonClickListener() {

												@Override
												public void doNegativeClick() {
													popSelfFragment();
												}
												
												@Override
												public void doPositiveClick() {
													popSelfFragment();
												}
											});
									alert.show(getFragmentManager(), TAG_SUBMIT_SUCCESS);
								} else {
									// A 403 result shows the no-permission message; any other
									// nonzero code shows the generic submit-failure message.
									if (error == 403) {
										PickupKidsRemindFragment.this.showAlert(R.string.event_nopermission);
									} else {
										PickupKidsRemindFragment.this.showAlert(R.string.comment_conversation_submitfail);
									}
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	public EventInformation getEventInformation() {
		// Starts from the base event info and replaces its _event payload with this reminder's
		// fields.
		EventInformation eventInfo = super.getEventInformation();
		
		GregorianCalendar gc = new GregorianCalendar();
		// The pickup time is now plus the chosen minutes; at 17:40 with 15 minutes it becomes
		// 17:55.
		gc.add(GregorianCalendar.MINUTE, mMinutesArrive);
		BabyInformation baby = BabyList.getInstance().getBabyById(mBabyId);
		
		JSONObject eventJSON = new JSONObject();
		try {
			eventJSON.put("type", mEventType.getEvent());
			eventJSON.put("pickuptime", BabyEvent.createJSONObject(gc));
			eventJSON.put("minutesarrive", mMinutesArrive);
			// "guardianrelation" is left out when the baby id is not found in BabyList.
			if (baby != null) {
				eventJSON.put("guardianrelation", baby.getRelation());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		eventInfo._event = eventJSON;
		
		return eventInfo;
	}
	
	private String getOptionString(int minutes) {
		// Puts the minute count into the localized option label; the same labels fill the picker
		// and mDisplayArray.
		return String.format(getString(R.string.event_pickremind_option), minutes);
	}
	
	private final String TAG_EDIT_DIALOG = "pickup_remind_other";
	
	private void chooseOther() {
		// An existing dialog is found by its tag and reused, and its listeners are attached only
		// when it is created here.
		ZDialogFragment.ZEditIntegerDialogFragment limitDialog = (ZDialogFragment.ZEditIntegerDialogFragment) getFragmentManager().findFragmentByTag(TAG_EDIT_DIALOG);
		if (limitDialog == null) {
			EventBaseFragment.OnOutLimitListener outLimitListener = new EventBaseFragment.OnOutLimitListener() {
				@Override
				public void onOutLimit(int invalidData) {
					if (invalidData < MINUTE_ARRIVE_MIN) {
						Toast.makeText(BaseApplication.sharedApplication(), R.string.event_pickremind_limit_min, Toast.LENGTH_SHORT).show();
					} else if (invalidData > MINUTE_ARRIVE_MAX) {
						Toast.makeText(BaseApplication.sharedApplication(), R.string.event_pickremind_limit_max, Toast.LENGTH_SHORT).show();
					}
				}
			};

			// The dialog limits input to 1..60 and reports values outside that range through
			// outLimitListener.
			limitDialog = ZDialogFragment.ZEditIntegerDialogFragment.newInstance(R.string.event_pickremind_time_placeholder, 0, true, 1, 60, outLimitListener);
			
			ZDialogFragment.OnTextDialogButtonClickListener editDialogListener = new ZDialogFragment.OnTextDialogButtonClickListener() {
				@Override
				public void doPositiveClick(String text) {
					int defaultOption = 10;
					int selected;
					// Text that does not parse as a number falls back to 10.
					try {
						selected = Integer.valueOf(text);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						selected = defaultOption;
					}
					
					int oldIndex = mTimeArray.indexOf(selected);
					
					// A new value is appended to mTimeArray and inserted just before "Other" in
					// mDisplayArray, which keeps the indexes aligned. For example, [5,10,15] plus
					// 25 gives the labels [5,10,15,25,Other], and the picker moves to index 3, the
					// new entry.
					if (oldIndex == -1) {
						mMinutesArrive = selected;
						mTimeArray.add(selected);
						
						mDisplayArray.add(mDisplayArray.size() - 1, getOptionString(selected));
						mTimePicker.setDisplayedValues(mDisplayArray.toArray(new String[mDisplayArray.size()]));
						mTimePicker.setMaxValue(mDisplayArray.size() - 1);
						mTimePicker.setMinValue(0);
						mTimePicker.setValue(mDisplayArray.size() - 2);
					} else {
						mMinutesArrive = selected;
						// A value already listed only moves the picker to its existing index.
						mTimePicker.setValue(oldIndex);
					}
				}

				@Override
				public void doNegativeClick() {
					// Cancel resets the choice to 10; 10 is always one of the presets, so indexOf
					// finds it and the picker leaves "Other".
					int defaultOption = 10;
					mMinutesArrive = defaultOption;
					int oldIndex = mTimeArray.indexOf(mMinutesArrive);
					mTimePicker.setValue(oldIndex);
				}
			};
			
			limitDialog.setListener(editDialogListener);
		}
		
		if (!limitDialog.isAdded()) {
			limitDialog.show(getFragmentManager(), TAG_EDIT_DIALOG);
		}
	}
	
	private void showAlert(int resId) {
		// Both failure messages share TAG_SUBMIT_FAILED.
		ZDialogFragment.ZAlertViewFragment alert = ZDialogFragment.ZAlertViewFragment.newInstance(resId);
		alert.show(getFragmentManager(), TAG_SUBMIT_FAILED);
	}

	/**
	 * Interface definition for a callback to be invoked when request event execute completed.
	 */
	public interface IOnQueryEventCallback {
		/**
		 * Called when the request execute completed.
		 * @param baby The {@link BabyInformation} sent with the query.
		 * @param ev The {@link EventInformation} is query from server.
		 * @param errCode The error code from server. 0 is OK.
		 */
		public void onQueryEventResponse(BabyInformation baby, EventInformation ev, int errCode);
	}
}
