/*
 * Lets the user pick babies from a list of ids passed in the arguments, marks babies with absence
 * or leave events, and hands the picked ids back to the target fragment. onCreate turns the
 * argument ids into BabyInformation rows and a starting selection. onViewCreated builds the action
 * bar (back button, done button with a count, all/none segment control), attaches the adapter,
 * prunes the selection and then starts a pull-to-refresh. Each refresh sends two network queries
 * whose replies fill the two SparseArrays and, if everything was preselected, deselect the babies
 * found there. mBabiesSelected is shared by the adapter, segment control, row clicks and save, so
 * each change to it is followed by a label update, a button enable check and a list redraw.
 */
package com.velvivex.itofoolibrary.babyselector;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SegmentControl;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.reference.WeakReferenceBaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BabySelectorFragment extends ZFragment {
	/**
	 * Bundle keys written by createArguments and read back in onCreate.
	 */
	private static final String ARG_KEY_COMMUNITY_ID = "arg_key_community_id";
	private static final String ARG_KEY_BABIES = "arg_key_babies";
	private static final String ARG_KEY_SELECTED = "arg_key_selected";

	/**
	 * Rows shown by the adapter, in argument order, holding only ids that BabyList could resolve.
	 */
	protected final ArrayList<BabyInformation> mBabiesInfo = new ArrayList<BabyInformation>();
	/**
	 * Selected ids as boxed Integers; removing one must go through Integer.valueOf so List.remove
	 * works by value and not by index.
	 */
	protected final ArrayList<Integer> mBabiesSelected = new ArrayList<Integer>();
	/**
	 * Absence event per baby id; if a baby has several, the one with the earliest "time" is kept.
	 */
	protected final SparseArray<JSONObject> mAbsenceArray = new SparseArray<JSONObject>();
	/**
	 * Leave event per baby id, built like mAbsenceArray but skipping events with a canceled id.
	 */
	protected final SparseArray<JSONObject> mAskForLeaveArray = new SparseArray<JSONObject>();
	/**
	 * True when every baby was preselected; this lets selectAllExcept drop absent and on-leave
	 * babies automatically until both query replies have been handled.
	 */
	protected boolean isDefaultAll = false;
	/**
	 * Counts successful query replies; selectAllExcept rebuilds the full selection only once this
	 * reaches 2.
	 */
	protected int isQueryCount = 0;
	protected int mCommunityId;
	protected PullToRefreshListView mPullToRefreshListView;
	protected ListView mListView;
	protected SelectorAdapter mAdapter;
	protected Button mBtnOk;
	/**
	 * Last segment id handled by the listener, so repeated callbacks for the same id are ignored.
	 */
	protected int mCheckedId;
	protected SegmentControl mSegControl;

	protected static Bundle createArguments(int communityId, ArrayList<Integer> babies,
			ArrayList<Integer> selected) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_KEY_COMMUNITY_ID, communityId);
		bundle.putIntegerArrayList(ARG_KEY_BABIES, babies);
		bundle.putIntegerArrayList(ARG_KEY_SELECTED, selected);
		return bundle;
	}
	
	/**
	 * The target fragment receives the result in onClickSave if it implements
	 * OnSelectedBabyListener; the request code is always 0.
	 */
	public static BabySelectorFragment newInstance(int communityId, ArrayList<Integer> babies,
			ArrayList<Integer> selected,
			BaseFragment from) {
		BabySelectorFragment fragment = new BabySelectorFragment();
		Bundle args = createArguments(communityId, babies, selected);
		fragment.setArguments(args);
		fragment.setTargetFragment(from, 0);
		return fragment;
	}

	/**
	 * Binds one row per mBabiesInfo entry. getItem returns null and getItemId returns 0, so rows
	 * are reached only by position into mBabiesInfo.
	 */
	protected class SelectorAdapter extends WeakReferenceBaseAdapter<BabySelectorFragment> {
		public SelectorAdapter(BabySelectorFragment from) {
			super(from);
		}

		@Override
		public int getCount() {
			return mBabiesInfo.size();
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
			ViewHolder holder = null;
			// Inflates a row and caches its child views in a ViewHolder only the first time;
			// recycled rows reuse the cached holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.babylist_item_attendance_select, null);
				holder = new ViewHolder();
				holder.image = (WebImageView) convertView.findViewById(R.id.image);
				holder.absence = (ImageView) convertView.findViewById(R.id.absence);
				holder.selector = (ImageView) convertView.findViewById(R.id.selector);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final BabyInformation info = mBabiesInfo.get(position);
			// The click listener is set on every bind because a recycled row would otherwise
			// toggle the baby it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BabySelectorFragment) SelectorAdapter.this.getReference()).onClickBaby(info);
				}
			});

			// The gender drawable is passed as both fallback resources of setImageURL.
			int managedDefaultResId = info.isGirl() ? R.drawable.girl : R.drawable.boy;
			// The URL stays empty when there is no photo; otherwise it joins the SSL domain and
			// the photo path, e.g. photo "p/1.jpg" gives "<domain>/p/1.jpg".
			String url = "";
			if (info._photo != null && !info._photo.isEmpty()) {
				url = String.format("%s/%s",
						Network.getInstance().getDomainSSL(), info._photo);
			}
			holder.image.setImageURL(url, managedDefaultResId, managedDefaultResId);
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setTag(info._babyid);
			holder.title.setText(info._name);
			// The check mark follows a linear indexOf over the boxed selection list.
			boolean selected = ((BabySelectorFragment) this.getReference()).mBabiesSelected
					.indexOf(info._babyid) > -1;
			holder.selector.setImageResource(selected ? R.drawable.selector_checked
					: R.drawable.selector_unchecked);

			final JSONObject absence = mAbsenceArray.get(info._babyid);
			final JSONObject askforleave = mAskForLeaveArray.get(info._babyid);
			// The marker shows when either map has an entry for this baby.
			if (absence == null && askforleave == null) {
				holder.absence.setVisibility(View.GONE);
			}
			else {
				holder.absence.setVisibility(View.VISIBLE);
				// Both events are passed on; onClickAbsence describes the absence if present and
				// otherwise the leave.
				holder.absence.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickAbsence(absence, askforleave);
					}
				});
			}

			return convertView;
		}

		public final class ViewHolder {
			public WebImageView image;
			public TextView title;
			public ImageView selector;
			public ImageView absence;
		}
	}

	/**
	 * Can return null for an unknown id, which onCreate skips.
	 */
	public BabyInformation getBabyInformationById(int babyid) {
		return BabyList.getInstance().getBabyById(babyid);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the arguments exist, as newInstance and createArguments guarantee.
		this.mCommunityId = getArguments().getInt(ARG_KEY_COMMUNITY_ID);
		ArrayList<Integer> babies = getArguments().getIntegerArrayList(ARG_KEY_BABIES);
		if (babies != null && babies.size() > 0) {
			for (int babyid : babies) {
				BabyInformation info = getBabyInformationById(babyid);
				if (info == null) {
					continue;
				}
				this.mBabiesInfo.add(info);
			}
		}
		ArrayList<Integer> selected = getArguments().getIntegerArrayList(ARG_KEY_SELECTED);
		if (selected != null && selected.size() > 0) {
			this.mBabiesSelected.addAll(selected);
		}
		// Only sizes are compared: 4 resolved babies and 4 selected ids give true, and an empty
		// list with an empty selection also gives 0 == 0, true.
		this.isDefaultAll = mBabiesInfo.size() == mBabiesSelected.size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_babyselector, null);
		return view;
	}

	@SuppressLint("InflateParams")
	protected void setActionBarSelection() {
		// Replaces the activity's action bar view; onDestroyView restores the title view through
		// restoreTitleCustomView.
		getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_selection);
		View customView = getActionBarBaseActivity().getActionBar().getCustomView();
		FrameLayout buttonContainer = (FrameLayout) customView
				.findViewById(R.id.leftContainer);
		// A new back button replaces whatever the left container held, and it pops this fragment
		// without saving.
		ImageButton btnBack = (ImageButton) LayoutInflater.from(getContext()).inflate(
				R.layout.btn_back, null, false);
		if (btnBack != null) {
			buttonContainer.removeAllViews();
			buttonContainer.addView(btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popSelfFragment();
				}
			});
		}

		customView.findViewById(R.id.rightContainer);

		this.mBtnOk = (Button) customView.findViewById(R.id.button);
		// The label is set before any query runs, so it first shows the count from the arguments.
		showSelectedCount();
		this.mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSave();
			}
		});

		this.mSegControl = (SegmentControl) customView.findViewById(R.id.segmentControl);
		// Starts with no segment checked and records the resulting id as the baseline for the
		// listener.
		this.mSegControl.clearCheck();
		this.mCheckedId = this.mSegControl.getCheckedRadioButtonId();
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the two segments changes no selection and only refreshes the
				// label and the button.
				if (mCheckedId == checkedId) {
					return;
				}

				mCheckedId = checkedId;
				if (checkedId == R.id.seg_selection_all) {
					doSelectAll();
				} else if (checkedId == R.id.seg_selection_deselect) {
					doDeselect();
				}
				showSelectedCount();
				mBtnOk.setEnabled(mBabiesSelected.size() > 0);
			}
		};
		this.mSegControl.setOnCheckedChangeListener(listener);
		// Save is disabled while the selection is empty, so the button cannot return an empty
		// list.
		this.mBtnOk.setEnabled(this.mBabiesSelected.size() > 0);
	}

	/**
	 * Does not update the label or the button; callers do this after calling it.
	 */
	public void doDeselect() {
		mBabiesSelected.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the selection in row order with no duplicates, discarding ids that are not in the
	 * rows.
	 */
	public void doSelectAll() {
		mBabiesSelected.clear();
		for (BabyInformation info : mBabiesInfo) {
			mBabiesSelected.add(info._babyid);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void showSelectedCount() {
		if (this.mBtnOk != null) {
			this.mBtnOk.setText(getString(R.string.done)
					+ "(" + this.mBabiesSelected.size() + ")");
		}
	}

	/**
	 * Drops selected ids that have no row. Example: rows [1,2] and selection [2,5] give changed
	 * [5], leaving selection [2] and the label "(1)". If the "all" segment is checked, the
	 * selection is then rebuilt from every row.
	 */
	private void updateChildList() {
		ArrayList<Integer> babies = new ArrayList<Integer>();
		for (BabyInformation info : this.mBabiesInfo) {
			babies.add(info._babyid);
		}

		if (this.mBabiesSelected.size() > 0) {
			// A copy is used so the difference can be computed without changing the live
			// selection.
			ArrayList<Integer> changed = (ArrayList<Integer>) this.mBabiesSelected.clone();
			changed.removeAll(babies);
			if (changed.size() > 0) {
				this.mBabiesSelected.removeAll(changed);
				showSelectedCount();
				this.mBtnOk.setEnabled(mBabiesSelected.size() > 0);
			}
		}

		if (this.mSegControl.getCheckedRadioButtonId() == R.id.seg_selection_all) {
			this.doSelectAll();
			showSelectedCount();
			this.mBtnOk.setEnabled(mBabiesSelected.size() > 0);
		}
	}

	// When everything was selected by default, deselect babies that are absent or on leave today
	private void selectAllExcept() {
		if (this.isDefaultAll) {

			if (this.isQueryCount >= 2) {
				this.isDefaultAll = false;
				this.mBabiesSelected.clear();
				for (BabyInformation info : this.mBabiesInfo) {
					this.mBabiesSelected.add(info._babyid);
				}
			}

			if (this.mAbsenceArray.size() > 0) {
				for (int i = 0; i < this.mAbsenceArray.size(); ++i) {
					int babyid = this.mAbsenceArray.keyAt(i);
					this.mBabiesSelected.remove(Integer.valueOf(babyid));
				}
			}

			if (this.mAskForLeaveArray.size() > 0) {
				for (int i = 0; i < this.mAskForLeaveArray.size(); ++i) {
					int babyid = this.mAskForLeaveArray.keyAt(i);
					this.mBabiesSelected.remove(Integer.valueOf(babyid));
				}
			}

			// Clears the segment, because the selection no longer matches "all".
			this.mSegControl.clearCheck();
			showSelectedCount();
			this.mBtnOk.setEnabled(mBabiesSelected.size() > 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setActionBarSelection();

		this.mPullToRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pullToRefreshListView);
		
		// Refresh is only allowed by pulling down from the top of the list.
		this.mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		// Only the header indicator's labels are set (start true, end false).
		ILoadingLayout indicatorLabels = this.mPullToRefreshListView.getLoadingLayoutProxy(true,
				false);
		indicatorLabels.setPullLabel(this.getString(R.string.main_dragforupdating));
		indicatorLabels.setReleaseLabel(this.getString(R.string.main_droptoloading));
		indicatorLabels.setRefreshingLabel(this.getString(R.string.main_loading));

		this.mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						queryBabies();
					}
				});

		// The adapter is attached before updateChildList so its notifyDataSetChanged calls reach
		// the list.
		this.mListView = this.mPullToRefreshListView.getRefreshableView();
		this.mAdapter = new SelectorAdapter(this);
		this.mListView.setAdapter(mAdapter);
		// Must come after setActionBarSelection, because it uses mSegControl and mBtnOk.
		updateChildList();
		refresh();
	}

	@Override
	public void onDestroyView() {
		// Restores the title view before the base class tears the view down.
		super.restoreTitleCustomView();
		super.onDestroyView();
	}

	private void refresh() {
		// After 500 ms, puts the list into refreshing state, which fires the OnRefreshListener and
		// therefore queryBabies.
		mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}

				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 500);
	}

	public void queryBabies() {
		// A single calendar instance gives both queries the same date range.
		GregorianCalendar calendar = new GregorianCalendar();
		queryAbsence(calendar, mBabiesInfo);
		queryAskforleave(calendar, mBabiesInfo);
	}

	/**
	 * Sends the baby ids, community id and a range whose two ends come from BabyEvent.getIntDate
	 * with true and false. If building the JSON throws, the trace is printed and the request is
	 * still posted with whatever fields were already set.
	 */
	private void queryAbsence(GregorianCalendar calendar, List<BabyInformation> babies) {
		JSONObject param = new JSONObject();
		try {
			JSONArray arrayArgs = new JSONArray();
			for (BabyInformation info : babies) {
				arrayArgs.put(info._babyid);
			}
			param.put("babyid", arrayArgs);
			param.put("communityid", this.mCommunityId);
			JSONObject range = new JSONObject();
			range.put("date1", BabyEvent
					.createJSONObject(BabyEvent.getIntDate(calendar, true)));
			range.put("date2", BabyEvent
					.createJSONObject(BabyEvent.getIntDate(calendar, false)));
			param.put("range", range);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postCommunityTask(
				ItofooProtocol.RequestCommand.QUERYABSENCE.getCommand(),
				"kidsrun/service",
				param,
				this.mCommunityId,
				new Network.OnOpResult() {
					@Override
					public void onOpResult(final long requestCode,
										   final String command,
										   final JSONObject result,
										   final int errorCode) {
						// The reply is applied through runOnResume, never directly inside the
						// network callback.
						BabySelectorFragment.this.runOnResume(new DoItOnResume() {
							@Override
							public void doIt() {
								// On an error the map keeps its previous contents, the count does
								// not grow, and the list is still redrawn.
								if (errorCode == 0) {
									isQueryCount++;
									// Cleared on each successful reply so entries from an earlier
									// refresh do not remain.
									mAbsenceArray.clear();
									JSONArray events = Network.parseJSONArrayValue(
											result, "events");
									if (events != null && events.length() > 0) {
										for (int i = 0; i < events.length(); ++i) {
											JSONObject event = events.optJSONObject(i);
											JSONObject baby = Network
													.parseJSONObjectValue(event, "baby");
											// A missing baby object or id puts the event under key
											// 0.
											int babyid = Network.parseIntValue(baby,
													"babyid", 0);
											JSONObject target = mAbsenceArray.get(babyid);
											if (target == null) {
												mAbsenceArray.put(babyid, event);
											} else {
												GregorianCalendar target_date = BabyEvent
														.parseDateTimeValue(target
																.optJSONObject("time"));
												GregorianCalendar source_date = BabyEvent
														.parseDateTimeValue(event
																.optJSONObject("time"));
												// Keeps the earlier event; for example, events at
												// 09:00 and 14:00 leave the 09:00 one stored.
												if (source_date.before(target_date)) {
													mAbsenceArray.put(babyid, event);
												}
											}
										}
									}
									selectAllExcept();
								}
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	private void queryAskforleave(GregorianCalendar calendar, List<BabyInformation> babies) {
		JSONObject param = new JSONObject();
		try {
			JSONArray arrayArgs = new JSONArray();
			for (BabyInformation info : babies) {
				arrayArgs.put(info._babyid);
			}
			param.put("babyid", arrayArgs);
			param.put("communityid", this.mCommunityId);
			JSONObject range = new JSONObject();
			range.put("date1", BabyEvent
					.createJSONObject(BabyEvent.getIntDate(calendar, true)));
			range.put("date2", BabyEvent
					.createJSONObject(BabyEvent.getIntDate(calendar, false)));
			param.put("range", range);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Network.getInstance().postCommunityTask(
				ItofooProtocol.RequestCommand.QUERYASKFORLEAVE.getCommand(),
				"kidsrun/service",
				param,
				this.mCommunityId,
				new Network.OnOpResult() {
					@Override
					public void onOpResult(final long requestCode,
										   final String command,
										   final JSONObject result,
										   final int errorCode) {
						BabySelectorFragment.this.runOnResume(new DoItOnResume() {
							@Override
							public void doIt() {
								// Only the leave reply ends the refresh indicator, so the
								// indicator can close before the absence reply arrives.
								setRefreshComplete(errorCode);
								if (errorCode == 0) {
									isQueryCount++;
									mAskForLeaveArray.clear();
									JSONArray events = Network.parseJSONArrayValue(
											result, "events");
									if (events != null && events.length() > 0) {
										for (int i = 0; i < events.length(); ++i) {
											JSONObject event = events.optJSONObject(i);
											JSONObject baby = Network
													.parseJSONObjectValue(event, "baby");
											int babyid = Network.parseIntValue(baby,
													"babyid", 0);
											JSONObject eventDetail = Network
													.parseJSONObjectValue(event, "event");
											// Leave events whose "canceled" object has an id are
											// skipped, so they neither mark nor deselect the baby.
											if (eventDetail != null) {
												JSONObject canceled = eventDetail
														.optJSONObject("canceled");
												if (canceled != null
														&& canceled.has("id")) {
													continue;
												}
											}

											JSONObject target = mAskForLeaveArray.get(babyid);
											if (target == null) {
												mAskForLeaveArray.put(babyid, event);
											} else {
												GregorianCalendar targetDate = BabyEvent
														.parseDateTimeValue(target
																.optJSONObject("time"));
												GregorianCalendar sourceDate = BabyEvent
														.parseDateTimeValue(event
																.optJSONObject("time"));
												if (sourceDate.before(targetDate)) {
													mAskForLeaveArray.put(babyid, event);
												}
											}
										}
									}
									selectAllExcept();
								}
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	private void setRefreshComplete(int errorCode) {
		String refresh = null;
		// Error codes 0 and -5 both show the finished label; any other code shows the failure
		// label.
		if (errorCode != 0 && errorCode != -5) {
			refresh = getString(R.string.main_refresh_failed);
		} else {
			refresh = getString(R.string.main_refreshend);
		}
		ILoadingLayout indicatorLabels = this.mPullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		indicatorLabels.setImmediateLabel(refresh);
		// Collapses the indicator after 800 ms so the result label stays visible first.
		this.mPullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mPullToRefreshListView == null) {
					return;
				}

				mPullToRefreshListView.onRefreshComplete();
			}
		}, 800);
	}

	/**
	 * Passes the live selection list itself, then pops this fragment whether or not a listener
	 * received it.
	 */
	private void onClickSave() {
		Fragment from = this.getTargetFragment();
		if (from instanceof OnSelectedBabyListener) {
			((OnSelectedBabyListener) from)
					.onSelectedBabyList(this.mBabiesSelected);
		}
		this.popSelfFragment();
	}

	public interface OnSelectedBabyListener {
		void onSelectedBabyList(ArrayList<Integer> babies);
	}

	/**
	 * Toggles one baby; remove goes through Integer.valueOf so it removes by value. The segment is
	 * cleared because the choice is now manual.
	 */
	public void onClickBaby(BabyInformation info) {
		if (mBabiesSelected.contains(info._babyid)) {
			mBabiesSelected.remove(Integer.valueOf(info._babyid));
		} else {
			mBabiesSelected.add(info._babyid);
		}
		this.mSegControl.clearCheck();
		showSelectedCount();
		this.mBtnOk.setEnabled(mBabiesSelected.size() > 0);
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds "name（dept） : text" for the alert, preferring the absence event. An absence whose
	 * event "time" is not an array of exactly two returns without showing any dialog. A leave uses
	 * the whole-day text or a range from time1 and time2.
	 */
	private void onClickAbsence(final JSONObject absence, final JSONObject askForLeave) {
		String message = "";
		if (absence != null) {
			JSONObject baby = Network.parseJSONObjectValue(absence, "baby");
			message += Network.parseStringValue(baby, "babyname", "");
			String department = Network.parseStringValue(baby, "depname", "");
			if (!TextUtils.isEmpty(department)) {
				message += "（" + department + "）";
			}

			{
				JSONObject event = Network.parseJSONObjectValue(absence, "event");
				JSONArray times = Network.parseJSONArrayValue(event, "time");
				if (times == null || times.length() != 2) {
					return;
				}
				GregorianCalendar date1 = BabyEvent.parseDateTimeValue(times
						.optJSONObject(0));
				GregorianCalendar date2 = BabyEvent.parseDateTimeValue(times
						.optJSONObject(1));
				message += " : "
						+ getString(R.string.absence_today_text,
						getTimeRange(date1, date2));
			}
		} else if (askForLeave != null) {
			JSONObject baby = Network.parseJSONObjectValue(askForLeave, "baby");
			message += Network.parseStringValue(baby, "babyname", "");
			String department = Network.parseStringValue(baby, "depname", "");
			if (!TextUtils.isEmpty(department)) {
				message += "（" + department + "）";
			}

			{
				JSONObject event = Network.parseJSONObjectValue(askForLeave, "event");
				boolean isWhole = Network.parseBooleanExValue(event, "wholeday", false);
				message += " : ";
				if (isWhole) {
					message += getString(R.string.askforleave_today_text,
					getString(R.string.askforleave_wholeday));
				} else {
					JSONObject date1 = Network.parseJSONObjectValue(event, "time1");
					JSONObject date2 = Network.parseJSONObjectValue(event, "time2");
					message += getString(
							R.string.askforleave_today_text,
							getTimeRange(BabyEvent.parseDateTimeValue(date1),
									BabyEvent.parseDateTimeValue(date2)));
				}
			}
		}
		// Both buttons do nothing; the dialog only shows the message.
		ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(
				message,
				new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doNegativeClick() {
					}

					@Override
					public void doPositiveClick() {
					}
				});
		dialog.show(getFragmentManager(), "absence_time_dialog");
	}

	/**
	 * Chooses the format from the fields both times share: the same day gives "HH:mm" (e.g. "08:30
	 * ~ 11:00"), the same year gives "MM-dd HH:mm", and different years give "yyyy-MM-dd HH:mm".
	 */
	public String getTimeRange(GregorianCalendar date1, GregorianCalendar date2) {
		SimpleDateFormat formatter = null;
		if (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)) {
			if (date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH)) {
				if (date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH)) {
					formatter = new SimpleDateFormat("HH:mm");
				} else {
					formatter = new SimpleDateFormat("MM-dd HH:mm");
				}
			} else {
				formatter = new SimpleDateFormat("MM-dd HH:mm");
			}
		} else {
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}
		return formatter.format(date1.getTime()) + " ~ " + formatter.format(date2.getTime());
	}
}
