/*
 * Lists the medicine option names configured for the MEDICINE_AUTHORIZATION_V2 event type as
 * checkable rows and returns the checked names to the fragment that opened it. The adapter holds
 * both the names and the checked set, and each toggle calls onCheckedChanged so the OK button is
 * enabled only while something is checked. Pressing OK hands the checked names to the target
 * fragment if it implements ICallbackOptionSelector and then closes this screen.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class MedicineOptionListFragment extends ZFragment {

	ListView mListView;
	MedicineAdapter mAdapter;

	public interface ICallbackOptionSelector {
		public void onOptionSelected(ArrayList<String> arrSelectIDs);
	}

	private final class MedicineAdapter extends BaseAdapter {

		/**
		 * Loaded once when the adapter is built; rows follow the order returned by Options.
		 */
		public ArrayList<String> arrList = MedicineOptionListFragment.getMedicineOptionListArray();
		/**
		 * Holds checked names rather than positions, so two options with the same name share one
		 * check state.
		 */
		public ArrayList<String> arrChecked = new ArrayList<String>();

		@Override
		public int getCount() {
			return arrList.size();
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_checked, null);
				holder = new ViewHolder();
				holder.checkedTextView = (CheckedTextView) convertView;

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rebound on every call, so a recycled view's listener always uses the current row's
			// position.
			holder.checkedTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckedTextView ctv = (CheckedTextView)v;
					String ctvText = arrList.get(position);
					if (ctv.isChecked()) {
						ctv.setChecked(false);
						// Removes only the first matching entry, which is the only one because the
						// add below never adds a duplicate.
						arrChecked.remove(ctvText);
					} else {
						ctv.setChecked(true);
						if (!arrChecked.contains(ctvText)) {
							arrChecked.add(ctvText);
						}
					}
					onCheckedChanged();
				}
			});
			holder.checkedTextView.setText(arrList.get(position));
			// Restored from arrChecked on each bind, because a recycled view still shows the
			// previous row's check state.
			holder.checkedTextView.setChecked(arrChecked.contains(arrList.get(position)) ? true :false);
			return convertView;
		}

		public final class ViewHolder {
			public CheckedTextView checkedTextView;
		}
	}

	public MedicineOptionListFragment() {
		// Required empty public constructor
	}

	/**
	 * The arguments bundle is empty; the target fragment receives the result in onClickOk.
	 */
	public static MedicineOptionListFragment newInstance(ZFragment mealFragment) {
		MedicineOptionListFragment fragment = new MedicineOptionListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		fragment.setTargetFragment(mealFragment, 0);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View result = inflater.inflate(R.layout.listview, null);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton();
		super.setCustomTitle(R.string.event_medicine_option_list_title);
		super.setRightTextButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOk();
			}
		});
		// Stays disabled until onCheckedChanged sees a non-empty selection.
		super.enableRightTextButton(false);

		mListView = (ListView)view.findViewById(R.id.list);
		mAdapter = new MedicineAdapter();
		mListView.setAdapter(mAdapter);		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public static ArrayList<String> getMedicineOptionListArray() {
		ArrayList<String> arrMedicine = new ArrayList<String>();

		ArrayList<CoreDataOption> medicineEvents = Options.getInstance().getEventTypeOptions(ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2);
		// A null or empty option list gives an empty array, so the screen shows no rows.
		if ((medicineEvents != null) && (!medicineEvents.isEmpty())) {
			for (CoreDataOption medicineOption : medicineEvents) {
				arrMedicine.add(medicineOption.getName());
			}			
		}

		return arrMedicine;
	}

	public void onCheckedChanged() {
		boolean hasSelected = !mAdapter.arrChecked.isEmpty();
		enableRightTextButton(hasSelected);
	}

	public void onClickOk() {
		// Hands over the adapter's own list instance, not a copy.
		ArrayList<String> arrChecked = mAdapter.arrChecked;

		ZFragment fragment = (ZFragment)getTargetFragment();
		if (fragment instanceof ICallbackOptionSelector) {
			ICallbackOptionSelector iSelector = (ICallbackOptionSelector)fragment;
			iSelector.onOptionSelected(arrChecked);
		}

		// Closes this screen even when the target does not implement ICallbackOptionSelector.
		popSelfFragment();
	}

}
