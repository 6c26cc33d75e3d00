/*
 * Shows one baby's growth records as a grouped list in which each record is a section header (date
 * and age) followed by one row per non-zero measurement: height, weight or head perimeter. The
 * inner adapter keeps its own sorted copy of the records from GrowthHistory, and the fragment
 * registers as a GrowthHistory delegate so onGrowthDataChanged can refresh that copy. Tapping a
 * row opens GrowthDataFragment for that measurement, and a header's delete button asks for
 * confirmation before deleting through GrowthHistory.deleteGrowthData with a progress dialog. The
 * graph and info header buttons pass control back to the parent GrowthTabFragment.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.util.TCUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class GrowthListFragment extends GrowthBaseFragment implements AdapterView.OnItemClickListener, GrowthHistory.IGrowthHistoryDelegate {
	private static final String TAG_DELETE_PROGRESS = "delete_growth_progress";
	private static final String TAG_DELETE_ALERT = "delete_growth_alert";

	/**
	 * Both arrays are indexed by the row type that getRowTypeByGrowthRow returns (0 height, 1
	 * weight, 2 head perimeter), so their order must match that method.
	 */
	static int [] sGrowthTypeTitleRes = { R.string.event_babyfile_height, R.string.event_babyfile_weight, R.string.event_babyfile_headpermeter };
	static int [] sGrowthTypeUnitRes = { R.string.event_babyfile_unit_cm, R.string.event_babyfile_unit_kg, R.string.event_babyfile_unit_cm };
	
	ListView mListView;
	GrowthListAdapter mAdapter;
	private AddMenuHandleListener mAddMenuHandle;

	public static GrowthListFragment newInstance(Bundle args) {
		GrowthListFragment fragment = new GrowthListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.baby_growth_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setCustomTitle(R.string.event_babyfile_growthlist);
		super.setRightLLView(R.layout.growth_actionbar_switch);
		
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside GrowthTabFragment, back pops the whole tab container rather than only
				// this child, so the user does not land on an empty tab.
				if (getParentFragment() != null && getParentFragment() instanceof GrowthTabFragment) {
					((GrowthTabFragment)getParentFragment()).popSelfFragment();
				} else {
					popSelfFragment();
				}
			}
		});
		
		final ImageButton btnList = (ImageButton)super.getRightLLView().findViewById(R.id.mode_list);
		btnList.setImageResource(R.drawable.list_selected);
		// This screen is already the list mode, so only the graph button is left visible for
		// switching.
		btnList.setVisibility(View.GONE);
		final ImageButton btnGraph = (ImageButton)super.getRightLLView().findViewById(R.id.mode_graph);
		btnGraph.setImageResource(R.drawable.curve_selected);
		
		btnGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener needs a GrowthTabFragment parent. Passing this fragment's
				// arguments lets the graph open for the same baby.
				GrowthTabFragment parent = (GrowthTabFragment)getParentFragment();
				parent.switchMode(GrowthTabFragment.MODE_GRAPH, getArguments());
			}
		});
		
		final ImageButton btnInfo = (ImageButton)super.getRightLLView().findViewById(R.id.info);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GrowthTabFragment parent = (GrowthTabFragment)getParentFragment();
				parent.onClickInfo();
			}
		});
		
		mListView = (ListView)view.findViewById(R.id.list);
		mAdapter = new GrowthListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mAddMenuHandle = new AddMenuHandleListener();
		// Registering before asking for the update lets a change notification caused by that
		// update reach onGrowthDataChanged.
		GrowthHistory.sInstance.addDelegate(this);
		final int baby = mBabyId;
		GrowthHistory.updateGrowthHistory(baby);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // The floating add handle is only shown in the guardian-care app, and onPause hides it
        // again.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            showFloatHandle(mAddMenuHandle);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideFloatHandle();
	}
	
	@Override
	public void onDestroyView() {
		// Matches the addDelegate call in onViewCreated, so the shared GrowthHistory instance
		// stops calling this fragment once its view is gone.
		GrowthHistory.sInstance.delDelegate(this);
		mAddMenuHandle = null;
		super.onDestroyView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    // Outside the guardian-care app, an expired auth shows the auth dialog and drops the tap.
	    // The delete button and the add handle use the same check.
	    if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
            AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
            return;
        }
        GroupIndex index = mAdapter.getGroupIndexByIndex(pos);
        // A null GroupIndex or an index of -1 means the tap did not hit a measurement row, so
        // nothing opens.
        if (index != null && index.index != -1) {
            CoreDataGrowthHistory growth = mAdapter.arrayGrowth.get(index.header);
            // In the guardian-care app, a record with a non-zero _userid and _isguardian of 0 is
            // treated as read-only. Taps on it are ignored, which matches the hidden arrow in
            // setViewHolderRow and the community icon in setViewHolderSection.
            if (BaseApplication.sharedApplication().isApplicationGuardianCare() && growth._userid != 0 &&
                    growth._isguardian == 0) {
                return;
            }
			// Turns the row position inside the section into a measurement type. For example, in a
			// record with only weight and head perimeter, row 0 becomes type 1.
			int type = mAdapter.getRowTypeByGrowthRow(growth, index.index);
			if(type != -1){
                GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(growth._date);
				pushZFragment(GrowthDataFragment.newInstance(mBabyId, type, cal, growth._growthId));
			}
		}
	}
	
	private void deleteGrowthHistory(CoreDataGrowthHistory growth) {
		// The returned request id decides whether a progress dialog is shown. The callback hides
		// that dialog by tag and maps status: 0 reloads the list, below -10 shows a network
		// failure alert, and any other value shows a generic failure alert.
		final long id = GrowthHistory.deleteGrowthData(growth, new Network.OnOpResult(){
			@Override
			public void onOpResult(long id, String data, JSONObject json,
					final int status) {
				// The result handling is wrapped in a job so the same steps can run at once or be
				// queued with addDoItOnResumeJob.
				BaseFragment.DoItOnResume job = new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_DELETE_PROGRESS);
						if(status == 0) {
							// The view may be gone by the time the delete result arrives, so the
							// adapter is checked before it is reloaded.
							if (mAdapter != null) {
								mAdapter.reloadGrowthData();
								mAdapter.notifyDataSetChanged();
							}
						} else if(status < -10) {
							showAlert(R.string.delete_fail_network);
						}else {
							showAlert(R.string.delete_fail);
						}
					}
				};
				// run now when visible, otherwise defer until the fragment is resumed
				if (!isResumed()) {
					addDoItOnResumeJob(job);
				} else {
					job.doIt();
				}
			}});
		if(id > 0) {
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_DELETE_PROGRESS, false);
		}
	}
	
	private void showAlert(int titleRes) {
		ZDialogFragment.ZAlertViewFragment alert = ZDialogFragment.ZAlertViewFragment.newInstance(titleRes);
		alert.show(getFragmentManager(), TAG_DELETE_ALERT);
	} 
	
	@Override
	public void onGrowthDataChanged(int babyId) {
		// Reloads only for this fragment's baby and only while the fragment is resumed.
		if(mBabyId == babyId && isResumed()) {
			if (mAdapter != null) {
				mAdapter.reloadGrowthData();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each record in arrayGrowth is one section, indexed by section number, and its non-zero
	 * measurements are the rows.
	 */
	class GrowthListAdapter extends GroupListAdapter {
		ArrayList<CoreDataGrowthHistory> arrayGrowth;

		GrowthListAdapter() {
			super();
			reloadGrowthData();
		}

		public void reloadGrowthData() {
			GrowthHistory.BabyGrowthHistory growth = GrowthHistory.getBabyGrowthHistory(mBabyId);
			// A single record with no non-zero measurement gives an empty list, so no header is
			// drawn for a record that has no rows.
			if (growth._arrGrowth.size() == 1) {
				int rows = getRowsByGrowth(growth._arrGrowth.get(0));
				if (rows == 0) {
					arrayGrowth = new ArrayList<CoreDataGrowthHistory>();
					return;
				}
			}
			// The records are copied before sorting, so sCompareDesc reorders only this adapter's
			// list and not the list held by GrowthHistory.
			arrayGrowth = new ArrayList<CoreDataGrowthHistory>(growth._arrGrowth);
			Collections.sort(arrayGrowth, GrowthHistory.BabyGrowthHistory.sCompareDesc);
		}

		@Override
		public int numOfSections() {
			return arrayGrowth.size();
		}

		@Override
		public int numOfRowsInSection(int section) {
			// Guards against a call on an empty list, where arrayGrowth.get would throw.
			if (!arrayGrowth.isEmpty()) {
				return getRowsByGrowth(arrayGrowth.get(section));
			}
			return 0;
		}

		@Override
		public View getSectionView(final int section, View convertView,
				ViewGroup parent) {
			ViewHolderSection holder = null;
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				convertView = layoutInflater.inflate(R.layout.growth_listitem_header, null);
				holder = new ViewHolderSection();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.detail = (TextView)convertView.findViewById(R.id.detail);
				holder.imageButton = (ImageButton)convertView.findViewById(R.id.imageButton);
                holder.imageCommunity = (ImageButton)convertView.findViewById(R.id.imageCommunity);
				// The listener is attached once per inflated view. It reads its section from the
				// view's tag, which is set again on every bind, because a recycled header can show
				// a different record.
				holder.imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
		                    AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
		                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
		                    return;
		                }
                        Integer section = (Integer) v.getTag();
						// A missing tag, or a section that is out of range after a reload, is
						// ignored instead of indexing past arrayGrowth.
						if (section == null || (section < 0 || section >= numOfSections())) {
							return;
						}
						// The record is captured before the dialog opens, so confirming deletes
						// the record that was tapped even if the list reloads while the dialog is
						// open.
						final CoreDataGrowthHistory growth = arrayGrowth.get(section);
						ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_babyfile_sure_delete, new ZDialogFragment.OnDialogButtonClickListener() {
							@Override
							public void doPositiveClick() {
								deleteGrowthHistory(growth);
							}
							@Override
							public void doNegativeClick() {}}).show(getFragmentManager(), "delete_growth_history_alert");
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderSection)convertView.getTag();
			}
            // This listener is set on every bind, and it only shows a toast.
            holder.imageCommunity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getActivity(), R.string.event_babyfile_community_record, Toast.LENGTH_SHORT).show();
                }
            });
			setViewHolderSection(holder, arrayGrowth.get(section));
			holder.imageButton.setTag(section);
			return convertView;
		}

		@Override
		public View getSectionRowView(GroupIndex index, View convertView,
				ViewGroup parent) {
			ViewHolderRow holder = null;
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				convertView = layoutInflater.inflate(R.layout.growth_listitem_item, null);
				holder = new ViewHolderRow();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.info = (TextView)convertView.findViewById(R.id.info);
				holder.detail = (TextView)convertView.findViewById(R.id.detail);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderRow)convertView.getTag();
			}
			setViewHolderRow(holder, arrayGrowth.get(index.header), index.index);
			return convertView;
		}

		private void setViewHolderSection(ViewHolderSection holder, CoreDataGrowthHistory growth) {
            if (BaseApplication.sharedApplication().isApplicationGuardianCare() && growth._userid != 0 &&
                    growth._isguardian == 0) {
                holder.imageButton.setVisibility(View.GONE);
                holder.imageCommunity.setVisibility(View.VISIBLE);
            } else {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageCommunity.setVisibility(View.GONE);
            }
			BabyList list = BabyList.getInstance();
			BabyInformation info = list.getBabyById(mBabyId);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(growth._date);
			// The limit is the birth date plus three years. A premature baby measured before that
			// limit gets a corrected age from getAgePrematureBirth, and everyone else gets the
			// plain age.
			Calendar limitCal = (Calendar)info._born.clone();
			limitCal.add(Calendar.YEAR, 3);
			if(cal.before(limitCal) && info.isPrematureBirth()){
				holder.title.setText(DateFormat.getDateInstance(DateFormat.LONG).format(growth._date));
				holder.detail.setText(getAgePrematureBirth(getResources(), info, cal));
			}else{
				holder.title.setText(DateFormat.getDateInstance(DateFormat.LONG).format(growth._date));
				holder.detail.setText(info.getAgeByTime(getResources(), cal));
			}
		}

		private void setViewHolderRow(ViewHolderRow holder, CoreDataGrowthHistory growth, int row) {
			BabyList list = BabyList.getInstance();
			BabyInformation info = list.getBabyById(mBabyId);
			int type = getRowTypeByGrowthRow(growth, row);
			if(type == -1){
				return;
			}

			if (BaseApplication.sharedApplication().isApplicationGuardianCare() && growth._userid != 0 &&
                    growth._isguardian == 0) {
                holder.arrow.setVisibility(View.INVISIBLE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
            }
			
			holder.title.setText(sGrowthTypeTitleRes[type]);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(growth._date);
			// For a premature baby measured before the expected birth date, the reference range
			// text is left blank.
			if(info.isPrematureBirth()
					&& info._expectedborn.after(cal) ){
				holder.info.setText("");
			}else{
				holder.info.setText(getRangeByGrowthRowType(growth, type));
			}
			
			if(type == 1){
				// Weight is stored in kilograms. If the value in grams is not a multiple of 100,
				// it is shown in whole grams. For example, 3.25 kg gives 3250 % 100 = 50, so the
				// text is "3250 g", while 3.2 kg gives 0 and falls through to "3.2 kg".
				if(Math.round(growth._weight*1000.0)%100 > 0){
					holder.detail.setText(String.format("%d %s", Math.round(growth._weight * 1000.0), getString(R.string.event_babyfile_unit_g)));
					return;
				}
			}
			holder.detail.setText(String.format("%.1f %s", getValueByGrowthRowType(growth,  type), getString(sGrowthTypeUnitRes[type])));
		}

		/**
		 * Counts the non-zero measurements in the same way as getRowTypeByGrowthRow, so the row
		 * count and the row-to-type mapping stay in step.
		 */
		private int getRowsByGrowth(CoreDataGrowthHistory growth) {
			int rows = 0;
			if (growth._tall != 0.0)
				rows++;
			if (growth._weight != 0.0)
				rows++;
			if (growth._headPerimeter != 0.0)
				rows++;
			return rows;
		}

		// maps a visible row position to its type (0 height, 1 weight, 2 head), skipping empty values
		private int getRowTypeByGrowthRow(CoreDataGrowthHistory growth, int row) {
			// For example, with no height, weight 3.2 and head 34, data is {0,1,1}. For row 1, the
			// running sum reaches 2 at i=2, so type 2 is returned. A row past the last non-zero
			// value returns -1.
			int[] data = new int[] { 0, 0, 0 };
			if (growth._tall != 0.0)
				data[0] = 1;
			if (growth._weight != 0.0)
				data[1] = 1;
			if (growth._headPerimeter != 0.0)
				data[2] = 1;

			int index = 0;
			for (int i = 0; i < data.length; i++) {
				index += data[i];
				if (index == row + 1)
					return i;
			}
			return -1;
		}

		private double getValueByGrowthRowType(CoreDataGrowthHistory growth, int type) {
			switch (type) {
			case 0:
				return growth._tall;
			case 1:
				return growth._weight;
			case 2:
				return growth._headPerimeter;
			}
			return 0.0;
		}
		
		private float getAgeMonths(BabyInformation info, GregorianCalendar cal){
			
			// A date on or before birth counts as 0 months.
			if(info._born.compareTo(cal) >= 0){
				return 0.0f;
			}
			
			float months = TCUtility.getMonthBetween(info._born, cal);
			GregorianCalendar limitCal = (GregorianCalendar)info._born.clone();
			limitCal.add(Calendar.YEAR, 3);
			
			// Within the first three years, a premature baby's age is counted from the expected
			// birth date, and a date on or before that expected date gives 0.
			if(info.isPrematureBirth() && cal.before(limitCal)){
				if(info._expectedborn.compareTo(cal) >= 0){
					return 0.0f;
				}
				months = TCUtility.getMonthBetween(info._expectedborn, cal);
			}
			
			return months;
		}
		
		private String getRangeByGrowthRowType(CoreDataGrowthHistory growth, int type) {
			BabyList babyList = BabyList.getInstance();
			BabyInformation baby = babyList.getBabyById(mBabyId);

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(growth._date);
			float month = getAgeMonths(baby, cal);

			switch (type) {
			case 0: {
				// isBoy gives 0 and otherwise 1 is passed. If TCUtility returns no range, the case
				// breaks and the method returns null.
				double[] range = TCUtility.getHeightRange(getResources(), baby.isBoy() ? 0 : 1, month, growth._tall);
				if (range != null)
                    return getResources().getString(R.string.event_babyfile_middescript, range[0], range[1]);
			}
				break;
			case 1: {
				double[] range = TCUtility.getWeightRange(getResources(), baby.isBoy() ? 0 : 1, month, growth._weight);
				if (range != null)
					return getResources().getString(R.string.event_babyfile_middescript, range[0], range[1]);
			}
				break;
			case 2: {
				double[] range = TCUtility.getHeadRange(getResources(), baby.isBoy() ? 0 : 1, month, growth._headPerimeter);
				if (range != null)
					return getResources().getString(R.string.event_babyfile_middescript, range[0], range[1]);
			}
				break;
			}
			return null;
		}
		
		public String getAgePrematureBirth(Resources res, BabyInformation baby, GregorianCalendar cal){
			if (cal.getTimeInMillis() < baby._expectedborn.getTimeInMillis()) {
				// The time left until the expected date is rounded up to whole weeks and formatted
				// as 40 minus that number. For example, 15 days gives ceil(2.14) = 3, so the text
				// uses 37.
				int weeks = (int) Math.ceil((baby._expectedborn.getTimeInMillis() - cal.getTimeInMillis()) / (24.0 * 7.0 * 3600.0 * 1000.0));
				return "（" + res.getString(R.string.correction_age) + " " + res.getString(R.string.correction_age_born_before, 40-weeks) + "）";
			} else {
				// On or after the expected date, the corrected age is the calendar difference. The
				// long format with years is used only when years > 0.
				TCUtility.BetweenDate between = TCUtility.calcBetweenDate(baby._expectedborn, cal);
				int years = between.year;
				int months = between.month;
				int days = between.day;
				if (years > 0) {
					return "（" + res.getString(R.string.correction_age) + " " + res.getString(R.string.health_exam_ages_long, years, months, days) + "）";
				} else {
					return "（" + res.getString(R.string.correction_age) + " " + res.getString(R.string.health_exam_ages_short, months, days) + "）";
				}
			}
		}
		
		/**
		 * Taps are resolved through getGroupIndexByIndex and arrayGrowth, not through getItem or
		 * getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public final class ViewHolderSection {
			TextView title;
			TextView detail;
			ImageButton imageButton;
            ImageButton imageCommunity;
		}

		public final class ViewHolderRow {
			TextView title;
			TextView info;
			TextView detail;
			ImageView arrow;
		}
	}
	
	private class AddMenuHandleListener implements FloatHandle.FloatHandleListener{
		@Override
		public void onClick() {
			// The sound plays before the auth check, so it also plays when an expired auth blocks
			// the add.
			SoundPlayManager.sInstance.playSound(2);
            if (!BaseApplication.sharedApplication().isApplicationGuardianCare() &&
                    AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                return;
            }
			pushZFragment(GrowthDataFragment.newInstance(mBabyId, 0));
		}
	}
}
