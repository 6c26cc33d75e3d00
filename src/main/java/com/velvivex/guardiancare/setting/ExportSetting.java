/*
 * Lets the user export a child's event data over a chosen date range and lists the earlier export
 * requests. A segment picks a preset range (indices 0–2) or a custom one (index 3); the custom
 * range shows a second date picker for the end date. The export button passes the segment indices
 * and both dates to ExportHelper, which does the download. The mBroadcasting flag stops the date
 * picker and the days segment from undoing each other's programmatic changes. Once per fragment
 * instance the server's download records are fetched and split into finished and unfinished lists.
 * Each list is shown as a tappable count that opens a menu of date ranges.
 */
package com.velvivex.guardiancare.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.setting.ExportHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportSetting extends ZFragment {
	public static final String ARG_KEY_BABYID = "babyId";
	int mBabyId;
	ExportHelper mHelper;
	SegmentControl mSegmentDays;
	SegmentControl mSegmentType;
	DatePicker mDatePicker;
	DatePicker mDatePickerMore;
	TextView mTVExportRecord;
	TextView mTVExportUnFinished;
	JSONArray mJSONRecords;
	JSONArray mJSONUnFinished;
	/**
	 * Set in onCreate and cleared on the first onViewCreated, so the record query runs once per
	 * fragment instance even when its view is rebuilt.
	 */
	boolean mNeedsQueryMore;
	/**
	 * True while this code is itself changing the date picker or the segment; the change listeners
	 * return early then, so they don't react to those updates.
	 */
	boolean mBroadcasting;
	GregorianCalendar mToday;

	public static ExportSetting newInstance(int babyId) {
		Bundle args = new Bundle();
		args.putInt(ARG_KEY_BABYID, babyId);

		ExportSetting fragment = new ExportSetting();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		mBabyId = args.getInt(ARG_KEY_BABYID);
		mHelper = new ExportHelper(this, mBabyId);
		// A null localUrl shows only the success alert for a longer-range request, and nothing if
		// the helper is already destroyed. Any other URL goes to the default handling.
		mHelper.setOnExportDelegate(mHelper.new ExportSendFileDelegate() {
			@Override
			public void onExportFileSuccess(String localUrl) {
				if (localUrl == null) {
					if (mHelper.isDestroyed())
						return;
					mHelper.showAlert(R.string.export_more_record_success);
				} else {
					super.onExportFileSuccess(localUrl);
				}
			}
		});
		mNeedsQueryMore = true;
	}

	@Override
	public void onDestroy() {
		mHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.export_setting, container,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(R.string.export_setting);
		super.setRightTextButton(R.string.export, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickExport();
			}
		});

		mSegmentDays = (SegmentControl) view.findViewById(R.id.days);
		mSegmentType = (SegmentControl) view.findViewById(R.id.export_type);
		mDatePicker = (DatePicker) view.findViewById(R.id.select_date);
		mDatePickerMore = (DatePicker) view.findViewById(R.id.select_date_more);
		mTVExportRecord = (TextView) view.findViewById(R.id.export_record);
		mTVExportUnFinished = (TextView) view.findViewById(R.id.export_unfinished);

		mToday = new GregorianCalendar();

		// Raised while the first picker is initialised so its listener ignores any change during
		// setup. It is lowered before the second picker, whose listener doesn't check it.
		mBroadcasting = true;
		mDatePicker.init(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH),
				mToday.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker v, int year,
							int monthOfYear, int dayOfMonth) {
						int daysIndex = getSegmentCheckedIdIndex(mSegmentDays);
						// With a preset range, a manual date change no longer matches the preset,
						// so the segment is unchecked. The flag is raised around clearCheck so the
						// segment listener doesn't reset the date. With the custom range only the
						// button state is rechecked.
						switch (daysIndex) {
						case 0:
						case 1:
						case 2:
							if (mBroadcasting)
								return;
							mBroadcasting = true;
							mSegmentDays.clearCheck();
							mBroadcasting = false;
							break;
						case 3:
							// needs update export more button enable/disable
							updateExportMoreButtonStatus();
							break;
						}
					}
				});
		// Both pickers share this cap, so neither can select a later day.
		GregorianCalendar maxDay = BabyEvent.getIntDate(mToday, true);
		mDatePicker.setMaxDate(maxDay.getTimeInMillis());

		mBroadcasting = false;
		mDatePickerMore.init(mToday.get(Calendar.YEAR),
				mToday.get(Calendar.MONTH), mToday.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						updateExportMoreButtonStatus();
					}
				});
		mDatePickerMore.setMaxDate(maxDay.getTimeInMillis());

		mSegmentDays
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int daysIndex = EventBaseFragment.getSegmentCheckedIdIndex(group,
								checkedId);
						// Index 0 also moves the first picker back to today, under the flag so its
						// listener doesn't clear the segment again. Indices 1 and 2 keep the
						// chosen date, and 3 reveals the end picker.
						switch (daysIndex) {
						case 0:
							hideMoreDaysUI();
							if (mBroadcasting)
								return;
							mBroadcasting = true;
							mDatePicker.updateDate(mToday.get(Calendar.YEAR),
									mToday.get(Calendar.MONTH),
									mToday.get(Calendar.DAY_OF_MONTH));
							mBroadcasting = false;
							break;
						case 1:
						case 2:
							hideMoreDaysUI();
							break;
						case 3:
							showMoreDaysUI();
							break;
						}
					}
				});

		mTVExportRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<JSONObject> jsonRecords = new ArrayList<JSONObject>();
				// The finished records are copied into a list so the menu callback can look up the
				// chosen row by index. With none, the tap does nothing.
				if (mJSONRecords != null && mJSONRecords.length() > 0) {
					for (int i = 0; i < mJSONRecords.length(); ++i) {
						jsonRecords.add(mJSONRecords.optJSONObject(i));
					}
				}
				if (jsonRecords.isEmpty())
					return;

				int count = jsonRecords.size();
				CharSequence[] menuTitles = new CharSequence[count];
				for (int i = 0; i < count; i++) {
					JSONObject jsonObj = jsonRecords.get(i);
					GregorianCalendar calStart = BabyEvent
							.parseDateTimeValue(Network.parseJSONObjectValue(
									jsonObj, "starttime"));
					GregorianCalendar calEnd = BabyEvent
							.parseDateTimeValue(Network.parseJSONObjectValue(
									jsonObj, "endtime"));
					// Each row shows the record's start and end dates in the medium date format,
					// so menu row i maps back to jsonRecords.get(i).
					menuTitles[i] = DateFormat.getMediumDateFormat(
							getActivity()).format(calStart.getTime())
							+ " - "
							+ DateFormat.getMediumDateFormat(getActivity())
									.format(calEnd.getTime());
				}
				ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment
						.newInstance(0, menuTitles,
								new ZDialogFragment.OnMenuClickListener() {
									@Override
									public void onClickItem(DialogInterface d,
											int which) {
										if (which >= 0
												&& which <= jsonRecords.size()) {
											JSONObject jsonObj = jsonRecords
													.get(which);
											GregorianCalendar calStart = BabyEvent
													.parseDateTimeValue(Network
															.parseJSONObjectValue(
																	jsonObj,
																	"starttime"));
											GregorianCalendar calEnd = BabyEvent
													.parseDateTimeValue(Network
															.parseJSONObjectValue(
																	jsonObj,
																	"endtime"));
											String url = jsonObj
													.optString("url");
											int mediaType = jsonObj
													.optInt("mediatype");
											
											// The record's url is a path under the SSL domain. The
											// range is built with index 3, the custom-range case,
											// from the record's own start and end times.
											mHelper.downLoadFileWithTypeUrl(Network.getInstance().getDomainSSL() 
													+ "/" + url, mediaType,
													ExportHelper.getDateRangeBySelectDate(3,
															calStart, calEnd));
										}
									}
								});
				menuFragment.show(getFragmentManager(),
						"menu_export_records");
			}
		});

		mTVExportUnFinished.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<JSONObject> jsonUnFinished = new ArrayList<JSONObject>();
				if (mJSONUnFinished != null && mJSONUnFinished.length() > 0) {
					for (int i = 0; i < mJSONUnFinished.length(); ++i) {
						jsonUnFinished.add(mJSONUnFinished.optJSONObject(i));
					}
				}
				if (jsonUnFinished.isEmpty())
					return;

				int count = jsonUnFinished.size();
				CharSequence[] menuTitles = new CharSequence[count];
				for (int i = 0; i < count; i++) {
					JSONObject jsonObj = jsonUnFinished.get(i);
					GregorianCalendar calStart = BabyEvent
							.parseDateTimeValue(Network.parseJSONObjectValue(
									jsonObj, "starttime"));
					GregorianCalendar calEnd = BabyEvent
							.parseDateTimeValue(Network.parseJSONObjectValue(
									jsonObj, "endtime"));
					menuTitles[i] = DateFormat.getMediumDateFormat(
							getActivity()).format(calStart.getTime())
							+ " - "
							+ DateFormat.getMediumDateFormat(getActivity())
									.format(calEnd.getTime());
				}
				ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment
						.newInstance(0, menuTitles,
								new ZDialogFragment.OnMenuClickListener() {
									@Override
									public void onClickItem(DialogInterface d,
											int which) {
										// Any row in the unfinished list only shows an alert;
										// nothing is downloaded.
										ZDialogFragment
												.showAlert(
														ExportSetting.this,
														R.string.export_alert_record_unfinished,
														"alert_export_unfinished");
									}
								});
				menuFragment.show(getFragmentManager(),
						"menu_export_records");
			}
		});

		// The downloadrecord request is keyed by the child's bid. When error is 0 the lists are
		// rebuilt, and the update is handed to runOnResume rather than touching views straight
		// from the callback.
		if (mNeedsQueryMore) {
			mNeedsQueryMore = false;
			ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
			params.add(new Pair<String, Object>("bid", Integer.valueOf(mBabyId)));
			Network.getInstance().jsonMethodGet(
					Network.getInstance().getDomainSSLService()
							+ "/v1/event/stat/downloadrecord/", params,
					new Network.OnJsonResult() {
						@Override
						public void onJsonResult(long callbackTag,
								final String json, final int error) {
							ExportSetting.this.runOnResume(new BaseFragment.DoItOnResume() {
								@Override
								public void doIt() {
									if (error == 0) {
										refreshExportDownloadRecords(json);
									}
								}
							});
						}
					});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Maps the segment's checked button ID to its position through EventBaseFragment; callers
	 * treat 0–2 as preset ranges and 3 as the custom range.
	 */
	public static int getSegmentCheckedIdIndex(SegmentControl segments) {
		return EventBaseFragment.getSegmentCheckedIdIndex(segments,
				segments.getCheckedRadioButtonId());
	}

	/**
	 * Builds a calendar at midnight of the picker's date. Both sides use zero-based months, so the
	 * month passes through unchanged.
	 */
	public static GregorianCalendar getDatePickerCalendar(DatePicker v) {
		return new GregorianCalendar(v.getYear(), v.getMonth(),
				v.getDayOfMonth());
	}

	private void onClickExport() {
		int daysIndex = getSegmentCheckedIdIndex(mSegmentDays);
		int dataTypeIndex = getSegmentCheckedIdIndex(mSegmentType);
		GregorianCalendar calStart = getDatePickerCalendar(mDatePicker);
		// The end picker is read even when it is hidden; getDateRangeBySelectDate receives both
		// dates together with the index.
		GregorianCalendar calEnd = getDatePickerCalendar(mDatePickerMore);
		// A custom range longer than seven days, counting both ends, first shows a tip dialog, and
		// only its positive button exports. For example, start day 1 and end day 8 gives start+6 =
		// day 7, which is before day 8, so the dialog shows; end day 7 exports at once.
		if (daysIndex == 3) { // export more
			GregorianCalendar calTemp = (GregorianCalendar) calStart.clone();
			calTemp.add(Calendar.DAY_OF_MONTH, 6);
			if (calTemp.before(calEnd)) {
				ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment
						.newInstance(
								R.string.export_more_record_tip,
								new ZDialogFragment.OnDialogButtonClickListener() {
									@Override
									public void doPositiveClick() {
										mHelper.downLoadFileWithType(dataTypeIndex, 
												ExportHelper.getDateRangeBySelectDate(daysIndex,
														calStart, calEnd));
									}

									@Override
									public void doNegativeClick() {
									}
								});
				dialog.show(getFragmentManager(), "export_more_record_alert");
				return;
			}
		}
		mHelper.downLoadFileWithType(dataTypeIndex, 
				ExportHelper.getDateRangeBySelectDate(daysIndex, calStart, calEnd));
	}

	private void hideMoreDaysUI() {
		mDatePickerMore.setVisibility(View.GONE);
		// The button is re-enabled when leaving the custom range, since
		// updateExportMoreButtonStatus may have disabled it.
		enableRightTextButton(true);
	}

	private void showMoreDaysUI() {
		GregorianCalendar calStart = getDatePickerCalendar(mDatePicker);
		// The end picker starts at the chosen start date, giving a one-day range.
		mDatePickerMore.updateDate(calStart.get(Calendar.YEAR),
				calStart.get(Calendar.MONTH),
				calStart.get(Calendar.DAY_OF_MONTH));

		mDatePickerMore.setVisibility(View.VISIBLE);
		enableRightTextButton(true);
	}

	private void updateExportMoreButtonStatus() {
		GregorianCalendar calStart = getDatePickerCalendar(mDatePicker);
		GregorianCalendar calEnd = getDatePickerCalendar(mDatePickerMore);
		// The button is enabled only when the end is not before the start and the gap is at most
		// 30 days in ms (2592000000). For example, day 1 to day 31 is exactly 30 days and passes,
		// while day 1 to day 32 does not.
		enableRightTextButton(calStart.getTimeInMillis() <= calEnd
				.getTimeInMillis()
				&& (calEnd.getTimeInMillis() - calStart.getTimeInMillis() <= 1000L * 60 * 60 * 24 * 30));
	}

	private void refreshExportDownloadRecords(String json) {
		// Both lists are replaced, so a null or unparsable reply leaves them empty and both labels
		// hidden.
		mJSONRecords = new JSONArray();
		mJSONUnFinished = new JSONArray();
		JSONObject jsonRoot = null;
		if (json != null)
			jsonRoot = Network.parseJSONObject(json);
		if (jsonRoot != null) {
			JSONArray jsonRecords = Network.parseJSONArrayValue(jsonRoot,
					"records");
			if (jsonRecords != null && jsonRecords.length() > 0) {
				for (int i = 0; i < jsonRecords.length(); ++i) {
					JSONObject jsonRecord = jsonRecords.optJSONObject(i);
					// Records missing either time, or whose times don't parse, are dropped. The
					// rest are split by whether url is non-empty.
					if (jsonRecord != null
							&& jsonRecord.has("starttime")
							&& jsonRecord.has("endtime")) {
						GregorianCalendar calStart = BabyEvent
								.parseDateTimeValue(Network
										.parseJSONObjectValue(jsonRecord,
												"starttime"));
						GregorianCalendar calEnd = BabyEvent
								.parseDateTimeValue(Network
										.parseJSONObjectValue(jsonRecord,
												"endtime"));
						if (calStart == null || calEnd == null)
							continue;
						String url = jsonRecord.optString("url");
						if (!TextUtils.isEmpty(url)) {	// 完成导出
							mJSONRecords.put(jsonRecord);
						} else {
							mJSONUnFinished.put(jsonRecord);
						}
					}
				}
			}
		}

		int recordCount = mJSONRecords.length();
		int unfinishedCount = mJSONUnFinished.length();
		// The count is appended after the title and is the only part coloured. With a 5-character
		// title and 12 records, the span covers characters 5 to 7, end exclusive.
		if (recordCount > 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
	        String titleString = getString(R.string.export_download_record);
			String countString = String.valueOf(recordCount);
			builder.append(titleString).append(countString);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btn_text_blue)),
	        		titleString.length(),
	        		titleString.length() + countString.length(),
	        		Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mTVExportRecord.setText(builder);
			mTVExportRecord.setVisibility(View.VISIBLE);
		} else {
			mTVExportRecord.setVisibility(View.GONE);
			// The hidden label still gets text with a zero count, so it never keeps an old number.
			mTVExportRecord.setText(getString(R.string.export_download_record) + String.valueOf(0));
		}
		
		// Same layout as the finished label, with the count in red.
		if (unfinishedCount > 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
	        String titleString = getString(R.string.export_download_record_unfinished);
			String countString = String.valueOf(unfinishedCount);
			builder.append(titleString).append(countString);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),
	        		titleString.length(),
	        		titleString.length() + countString.length(),
	        		Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mTVExportUnFinished.setText(builder);
			mTVExportUnFinished.setVisibility(View.VISIBLE);
		} else {
			mTVExportUnFinished.setVisibility(View.GONE);
			mTVExportUnFinished.setText(getString(R.string.export_download_record_unfinished) + String.valueOf(0));
		}
	}
}
