/*
 * Lets the user pick one or more medicine reasons from a fixed checklist plus a free-text entry,
 * then hands the chosen list back to the target fragment. newInstance stores the incoming reasons
 * and an editable flag in the arguments, and onCreate sorts each incoming string into either a
 * checked key or the free text. The adapter draws one checked row per key and a final row for the
 * free text. Taps toggle keys or open a text dialog, and each change re-evaluates the save button.
 * Save sends the keys followed by the free text to the target's IMedicineReasonCallback, then pops
 * this fragment.
 */
package com.velvivex.itofoolibrary.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;

public class MedicineReasonFragment extends ZFragment implements AdapterView.OnItemClickListener
{
	ListView mListView;
	ReasonListAdapter mAdapter;
	
	/**
	 * Checked reason keys. The adapter and onItemClick test membership against the keys from
	 * sReasonList, and that test is case-sensitive.
	 */
	ArrayList<String> mCheckedArray;
	/**
	 * Free text for reasons outside the list, with several unmatched inputs joined by commas; null
	 * until one is found or entered.
	 */
	String mReasonElse;
	
	// reason keys, in the same order as sReasonTitles
	private static final String[] sReasonList 	 = new String[] { "cold", "respiratory", "stomach", "oral", "eye", "ear", "skin", "vaccine", "nutrition" };
	/**
	 * Indexed in parallel with sReasonList, so adapter position i maps to both the title and the
	 * key.
	 */
	private static final int[] sReasonTitles = new int[] { R.string.event_medicine_reason_cold, R.string.event_medicine_reason_respiratory, R.string.event_medicine_reason_stomach,
						R.string.event_medicine_reason_oral, R.string.event_medicine_reason_eye, R.string.event_medicine_reason_ear, R.string.event_medicine_reason_skin, 
						R.string.event_medicine_reason_vaccine, R.string.event_medicine_reason_nutrition };
	private static final String ARG_KEY_REASON = "reason";
	private static final String ARG_KEY_EDITABLE = "editable";
	
	/**
	 * Reads the flag set in newInstance; it gates the save button, the click listener and
	 * onItemClick itself.
	 */
	private boolean getEditable()
	{
		return getArguments().getBoolean(ARG_KEY_EDITABLE);
	}
	
	/**
	 * When reasons is null no list is stored, and onCreate starts with nothing checked. The target
	 * receives the result through IMedicineReasonCallback when save is pressed.
	 */
	public static MedicineReasonFragment newInstance(ArrayList<String> reasons, boolean editable, ZFragment target)
	{
		Bundle args = new Bundle();
		if(reasons != null)
		{
			args.putStringArrayList(ARG_KEY_REASON, reasons);
		}
		args.putBoolean(ARG_KEY_EDITABLE, editable);

		MedicineReasonFragment fragment = new MedicineReasonFragment();
		fragment.setArguments(args);
		fragment.setTargetFragment(target, 0);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// State is rebuilt from the arguments on every create, which onSaveInstanceState relies
		// on.
		mCheckedArray = new ArrayList<String>();
		mReasonElse = null;
		// Each non-empty string is matched first against the keys, then against the localized
		// titles, and otherwise appended to the free text. For example ["cold", "headache",
		// "fever"] gives checked ["cold"] and free text "headache,fever".
		ArrayList<String> reasons = getArguments().getStringArrayList(ARG_KEY_REASON);
		if(reasons != null && !reasons.isEmpty())
		{
			for(String reason : reasons)
			{
				if(TextUtils.isEmpty(reason))
					continue;
				boolean found = false;
				for(String key : sReasonList)
					if(key.equalsIgnoreCase(reason))
					{
						found = true;
						break;
					}
				if(found)
				{
					// A key match is added with the spelling it arrived in, without a duplicate
					// check.
					mCheckedArray.add(reason);
				}
				else
				{
					// the reason may be stored as its localized title
					found = false;
					for(int i = 0; i < sReasonTitles.length; i++)
						if(getString(sReasonTitles[i]).equalsIgnoreCase(reason))
						{
							found = true;
							// A title match stores the key, not the title, so the rows and the
							// saved list work with keys.
							if (!mCheckedArray.contains(sReasonList[i]))
								mCheckedArray.add(sReasonList[i]);
							break;
						}
					if(found == false)
					{
						if (mReasonElse != null)
							mReasonElse += "," + reason;
						else
							mReasonElse = reason;
					}
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.listview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		super.setBackButton();
		super.setCustomTitle(R.string.event_medicine_reason);
		
		super.setRightTextButton(R.string.save, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSave();
			}
		});
		// updateUIStatus at the end of this method narrows this to editable with at least one
		// reason chosen.
		super.enableRightTextButton(getEditable());

		mAdapter = new ReasonListAdapter();
		mListView = (ListView)view.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		// In read-only mode no listener is set, so rows cannot be toggled.
		if(getEditable())
			mListView.setOnItemClickListener(this);
		updateUIStatus();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The checked keys and the free text are written back into the arguments, so onCreate
		// rebuilds them after recreation.
		ArrayList<String> reasons = new ArrayList<String>(mCheckedArray);
		// The free text goes in as one more entry. When onCreate parses it again, it matches no
		// key or title unless its text happens to equal one, so it returns to mReasonElse.
		if(!TextUtils.isEmpty(mReasonElse))
			reasons.add(mReasonElse);
		getArguments().putStringArrayList(ARG_KEY_REASON, reasons);
	}
	
	private void onClickSave()
	{
		// Result order is the checked keys in the order they were added, then the free text as a
		// single entry.
		ArrayList<String> reasons = new ArrayList<String>();
		reasons.addAll(mCheckedArray);
		if(!TextUtils.isEmpty(mReasonElse))
			reasons.add(mReasonElse);
		ZFragment target = (ZFragment)getTargetFragment();
		// Without a target that implements the callback, the selection is dropped but the fragment
		// still pops.
		if(target != null && target instanceof IMedicineReasonCallback)
			((IMedicineReasonCallback)target).onMedicineReasonChanged(reasons);
		popSelfFragment();
	}
	
	/**
	 * Save is enabled only when the fragment is editable and either a key is checked or the free
	 * text is non-empty.
	 */
	private void updateUIStatus()
	{
		super.enableRightTextButton(getEditable() && (!mCheckedArray.isEmpty() || !TextUtils.isEmpty(mReasonElse)));
	}
	
	private class ReasonListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// One row per key plus a last row for the free text, so with nine keys the free-text
			// row sits at position 9.
			return sReasonList.length + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types keep the list from recycling a checked row into the free-text slot or
			// the reverse, which would break the ViewHolder casts on getTag.
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			return position == getCount() - 1 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			if(position == getCount() - 1)
			{
				ViewHolderOther holder;
	            if(convertView == null)
	            {
	            	convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.listitem_title_detail_arrow, null);
	            	holder = new ViewHolderOther();
	            	holder.title = (TextView)convertView.findViewById(R.id.title);
	            	holder.detail = (TextView)convertView.findViewById(R.id.detail);

	                convertView.setTag(holder);
	            }
	            else
	            {
	            	holder = (ViewHolderOther)convertView.getTag();
	            }

	            holder.title.setText(R.string.event_title_else);
	            // A null free text leaves the detail blank.
	            holder.detail.setText(mReasonElse);
	            return convertView;
			}
			else
			{
				ViewHolder holder;
	            if(convertView == null)
	            {
	            	convertView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.listitem_checked, null);
	            	holder = new ViewHolder();
	            	holder.title = (TextView)convertView.findViewById(R.id.title);
	            	holder.checkedTextView = (CheckedTextView)convertView.findViewById(R.id.checkedTextView);

	                convertView.setTag(holder);
	            }
	            else
	            {
	            	holder = (ViewHolder)convertView.getTag();
	            }

	            holder.title.setText(sReasonTitles[position]);
	            // The checked state comes from mCheckedArray, not from the recycled view, so rows
	            // scrolled back into view show the current state.
	            setViewHolder(holder, mCheckedArray.contains(sReasonList[position]));
	            return convertView;
			}
		}
		
        public final class ViewHolder
        {
            TextView title;
            CheckedTextView checkedTextView;
        }
        public final class ViewHolderOther
        {
        	TextView title;
        	TextView detail;
        }
        
        /**
         * Checked rows get the action-bar colour for the title and others get black. Both getView
         * and onItemClick use this, so the two stay consistent.
         */
        public void setViewHolder(ViewHolder holder, boolean isChecked)
        {
        	holder.title.setTextColor(isChecked ? getResources().getColor(R.color.actionbar_bg) : getResources().getColor(R.color.black));
            holder.checkedTextView.setChecked(isChecked);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(!getEditable())
			return;
		// The last row opens the free-text dialog instead of toggling a key.
		if(position == mAdapter.getCount() - 1)
			showOtherDialog();
		else
		{
	        boolean isCheck = true;
	        if(!mCheckedArray.contains(sReasonList[position]))
	        {
	        	mCheckedArray.add(sReasonList[position]);
	        }
	        else
	        {
	        	mCheckedArray.remove(sReasonList[position]);
	        	isCheck = false;
	        }
	        // The tapped row is restyled in place through its holder rather than by redrawing the
	        // whole list.
	        Object object = view.getTag();    
            if(object != null && object instanceof ReasonListAdapter.ViewHolder)     
            {    
            	ReasonListAdapter.ViewHolder holder = (ReasonListAdapter.ViewHolder)object;             
                // 改变CheckBox的转态 
            	mAdapter.setViewHolder(holder, isCheck);
            }
            
            updateUIStatus();
		}
	}
	
	private void showOtherDialog()
	{
		// The dialog opens pre-filled with the current free text. A positive click replaces it
		// wholesale, even with an empty string, which the save path then skips.
		ZDialogFragment.ZEditTextDialogFragment dialog = ZDialogFragment.ZEditTextDialogFragment.newInstance(mTitleId, mReasonElse);
		dialog.setListener(new ZDialogFragment.OnTextDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick(String text)
			{
				mReasonElse = text;
				// Only the last row shows the free text, but the whole list is redrawn to refresh
				// it.
				mAdapter.notifyDataSetChanged();
				updateUIStatus();
			}
			
			@Override
			public void doNegativeClick()
			{
			}
		});
		dialog.show(getFragmentManager(), "Unit_TextDialog");
	}
	
	public interface IMedicineReasonCallback
	{
		void onMedicineReasonChanged(ArrayList<String> reasons);
	}
}
