/*
 * Lists the vaccine schedules known to VaccineSchedulesList so the user can pick one for a baby,
 * then saves the pick through Vaccine. onCreate starts a schedule query and reads the baby's
 * stored vaccine id. onViewCreated fills the list and registers for the query result, which
 * rebuilds the list when it arrives. mCurrentVaccineId is the selection shared by the rows, the
 * check marks and the save button. Saving shows a progress dialog and waits for
 * onSetBabyVaccineRes, which closes this screen and refreshes or opens the schedules screen on
 * success.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.data.VaccineSchedules;
import com.velvivex.itofoolibrary.data.VaccineSchedulesList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SetBabyVaccine extends ZFragment 
														implements 
														VaccineSchedulesList.QueryVaccineSchedulesListObserver,
														Vaccine.SetBabyVaccineObserver
{
	private static final String TAG_PROGRESS_DLG = "set_baby_vaccine";
	private static final String KEY_BABY_ID = "babyid";

	private ZListView mZListView;
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();

	private int mBabyId;
	private int mCurrentVaccineId;

	public static SetBabyVaccine newInstance(int babyId, VaccineSchedulesFragment fragment)
	{
		Bundle args = new Bundle();
		args.putInt(KEY_BABY_ID, babyId);

		SetBabyVaccine setBabyVaccine = new SetBabyVaccine();
		setBabyVaccine.setArguments(args);
		return setBabyVaccine;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The result comes back through onQueryVaccineSchedulesListRes, but only once the observer
		// is registered in onViewCreated; until then the list is built from what
		// VaccineSchedulesList already holds.
		VaccineSchedulesList.getInstance().queryVaccineSchedulesList(null);

		Bundle args = getArguments();
		if (args != null) 
		{
			mBabyId = args.getInt(KEY_BABY_ID, 0);
			if (mBabyId != 0)
			{
				// A missing or zero baby id leaves mCurrentVaccineId at 0, which keeps the save
				// button disabled.
				mCurrentVaccineId = Vaccine.getInstance().getBabyCurrentVaccine(mBabyId);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomTitle(R.string.vaccine_select_country);
		setBackButton();
		setRightTextButton(R.string.save, new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Looks up the selected id in the schedule list; if it is not found, the click
				// does nothing.
				VaccineSchedules vaccineSchedules = VaccineSchedulesList.getInstance().getVaccineSchedules(mCurrentVaccineId);
				if (vaccineSchedules != null)
				{
					try 
					{
						// Registers only when a save is sent, so onSetBabyVaccineRes is delivered;
						// onDestroyView unregisters.
						Vaccine.getInstance().registerSetBabyVaccineObserver(SetBabyVaccine.this);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					// Both onSetBabyVaccineRes and onDestroyView hide the dialog under this same
					// tag.
					ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_DLG, true);
					Vaccine.getInstance().SetBabyVaccine(mBabyId, vaccineSchedules);
				}

			}
		});

		ListView listView = (ListView)view.findViewById(R.id.list);
		mZListView = new ZListView(listView, mItems, 21);

		// Fills the rows from the sorted list before any query result arrives.
		updateVaccineSchedules(null);
		VaccineSchedulesList.getInstance().registerVaccineSchedulesListObserver(SetBabyVaccine.this);

		updateSaveButton();
	}

	@Override
	public void onDestroyView()
	{
		// Hides the dialog in case the view goes away while a save is still pending.
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_DLG);
		try
		{
			VaccineSchedulesList.getInstance().unregisterVaccineSchedulesListObserver(this);
			Vaccine.getInstance().unregisterSetBabyVaccineObserver(this);
		} 
		catch (Exception e2) {}
		super.onDestroyView();
	}

	@Override
	public void onQueryVaccineSchedulesListRes(int requestId, ArrayList<VaccineSchedules> vaccineSchedulesList, int errorCode) 
	{
		// A null list falls back to the sorted list from VaccineSchedulesList; errorCode is not
		// read here.
		updateVaccineSchedules(vaccineSchedulesList);
	}

	private void updateVaccineSchedules(ArrayList<VaccineSchedules> vaccineSchedulesList)
	{
		// Cleared first so that each call replaces the rows instead of adding to them.
		mItems.clear();
		if (vaccineSchedulesList != null)
		{
			for (VaccineSchedules vaccineSchedules : vaccineSchedulesList)
			{
				mItems.add(new ItemVaccineSchedules(vaccineSchedules));
			}
		}
		else
		{
			ArrayList<VaccineSchedules> vaccineSchedulesList2 = VaccineSchedulesList.getInstance().getVaccineSchedules(null);
			// Moves "CN" entries ahead of the others. Entries of the same group compare equal, so
			// the stable sort keeps their cached order.
			Collections.sort(vaccineSchedulesList2, new Comparator<VaccineSchedules>(){
				@Override
				public int compare(VaccineSchedules lhs, VaccineSchedules rhs) 
				{
					if (lhs.countryCode.equals("CN"))
					{
						return rhs.countryCode.equals("CN") ? 0 : -1;
					}
					else if (rhs.countryCode.equals("CN"))
					{
						return 1;
					}
					else
						return 0;
				}});
			for (VaccineSchedules vaccineSchedules : vaccineSchedulesList2)
			{
				mItems.add(new ItemVaccineSchedules(vaccineSchedules));
			}
		}
		mZListView.notifyDataSetChanged();
	}

	@Override
	public void onSetBabyVaccineRes(int requestId, int errorCode) 
	{
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_DLG);
		
		if (errorCode == 0)
		{
			popSelfFragment();

			// Reads back the stored id rather than using mCurrentVaccineId; if it reads 0, no
			// schedules screen is refreshed or opened.
			int vaccineId = Vaccine.getInstance().getBabyCurrentVaccine(mBabyId);
			if (vaccineId != 0)
			{
				// VaccineHealthTabsFragment adds the schedules fragment to its child manager,
				// tagged with the class name, so the lookup has to go through that child manager.
				VaccineHealthTabsFragment fragV = (VaccineHealthTabsFragment) getFragmentManager().findFragmentByTag(VaccineHealthTabsFragment.class.getName());
				VaccineSchedulesFragment vaccineSchedulesFragment = null;
				if (fragV != null)
					vaccineSchedulesFragment = (VaccineSchedulesFragment)
						fragV.getChildFragmentManager().findFragmentByTag(VaccineSchedulesFragment.class.getName());
				if (vaccineSchedulesFragment != null)
				{
					vaccineSchedulesFragment.resetVaccine(vaccineId);
				}
				else
				{
					VaccineSchedulesFragment f = VaccineSchedulesFragment.newInstance(mBabyId, vaccineId);
					pushZFragment(f);
				}
			}
		}
		// error code 1091 is ignored without a message
		else if (errorCode != 1091)
		{
			Toast.makeText(getActivity(), R.string.vaccine_schedules_set_error, Toast.LENGTH_LONG).show();
		}
	}

	private void updateSaveButton()
	{
		// Enabled only for a nonzero selection that differs from the stored one: with stored id 5,
		// selecting 5 disables the button and selecting 7 enables it.
		enableRightTextButton((mCurrentVaccineId != 0) && (mCurrentVaccineId != Vaccine.getInstance().getBabyCurrentVaccine(mBabyId)));
	}

	/**
	 * Represents one schedule as a row; the row shows a check mark when its vaccineId equals
	 * mCurrentVaccineId, and a tap makes it the selection.
	 */
	private class ItemVaccineSchedules extends ZListView.ZListItem
	{
		final VaccineSchedules mVaccineSchedules;
		public ItemVaccineSchedules(VaccineSchedules vaccineSchedules)
		{
			mVaccineSchedules = vaccineSchedules;
		}
		public void setTitle(String title)
		{
			SetBabyVaccine.this.mTitle = title;
		}
		@Override
		public int getItemViewType() {
			return 20;
		}
		@Override
		public boolean isEnabled() {
			return true;
		}
		@Override
		public View getView(LayoutInflater inflater) 
		{
			// Only inflates the row and attaches its ViewHolder; refillView reads the holder back
			// through getTag and fills it in.
			LinearLayout view = (LinearLayout)inflater.inflate(R.layout.vaccine_schedules_item, null);
			ViewHolder holder = new ViewHolder();
			holder.textView = (TextView)view.findViewById(R.id.textView);
			holder.checkBox = (CheckedTextView)view.findViewById(R.id.checkbox);
			view.setTag(holder);
			return view;
		}
		@Override
		public void refillView(View view) 
		{
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.textView.setText(mVaccineSchedules.regionCodeDesc);
			// Matching rows are shown checked. Other rows have the check mark hidden, not
			// unchecked.
			if (mCurrentVaccineId == mVaccineSchedules.vaccineId)
			{
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(true);
			}
			else
			{
				holder.checkBox.setVisibility(View.GONE);
			}
		}
		@Override
		public void onClick() 
		{
			// Changes only the local selection. All rows are redrawn so the old check mark
			// disappears, and nothing is saved until the save button is pressed.
			mCurrentVaccineId = mVaccineSchedules.vaccineId;
			mZListView.notifyDataSetChanged();
			updateSaveButton();
		}
	}

	private class ViewHolder
	{
		TextView textView;
		CheckedTextView checkBox;
	}
}
