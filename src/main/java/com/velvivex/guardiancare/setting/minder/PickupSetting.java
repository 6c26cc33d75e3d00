/*
 * Shows the pickup minders as a list: a tip separator, one row per minder sorted by username
 * ignoring case, then an add button. The fragment registers as a PickupMinder delegate while its
 * view exists, starts queryMinders, and rebuilds the rows from PickupMinder's map whenever
 * onListChanged fires. Tapping a row or the add button pushes NewMinder through the parent
 * MinderTabsFragment. A long press on a minder row offers delete, which calls PickupMinder and
 * shows a toast on failure.
 */
package com.velvivex.guardiancare.setting.minder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.setting.MinderTabsFragment;
import com.velvivex.guardiancare.storage.CoreDataPickupMinder;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PickupSetting extends CFragment implements PickupMinder.IPickupMinderDelegate, AdapterView.OnItemLongClickListener
{

	ZListView mZListView;
	
	/**
	 * Row list bound to ZListView. It is cleared and refilled in place, so the same instance stays
	 * attached to the view.
	 */
	final ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.listview, container, false);
	}
	
	/**
	 * Sorting the keys ignoring case puts "Alice" before "bob". Keys whose value is null are
	 * skipped, and the separator is always first and the add button always last.
	 */
	private void initItems()
	{
		mItems.clear();
		mItems.add(new ZListView.ZListSeparatorItem(R.string.setting_minder_pickup_tips));
		
		HashMap<String, CoreDataPickupMinder> minders = PickupMinder.getInstance().getMinders();
		ArrayList<String> keys = new ArrayList<>(minders.keySet());
		
		Collections.sort(keys, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2)
			{
				return o1.compareToIgnoreCase(o2);
			}
		});
		for (String username : keys)
		{
			CoreDataPickupMinder minder = minders.get(username);
			if(minder==null)
				continue;
			
			mItems.add(new SItemMinder(minder));
		}
		
		mItems.add(new SItemNewMinder());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ListView lv = view.findViewById(R.id.list);
		mZListView = new ZListView(lv, mItems, 20);
		lv.setOnItemLongClickListener(this);

		// The delegate is registered before the query starts, so a list change reported by the
		// query reaches onListChanged. initItems then fills the rows from whatever PickupMinder
		// already holds.
		PickupMinder.getInstance().addDelegate(this);
		PickupMinder.getInstance().queryMinders();

		initItems();
	}
	
    @Override 
	public void onDestroyView()
    { 
    	// The delegate is removed and mZListView is nulled; onListChanged checks that null before
    	// refreshing.
    	PickupMinder.getInstance().delDelegate(this);

    	mZListView = null;
    	
    	super.onDestroyView();
    }

	@Override
	public void onListChanged()
	{
		initItems();
		
		if(mZListView!=null)
		{
			mZListView.notifyDataSetChanged();
		}
	}

	private class SItemMinder extends ZListView.ZListSingleLineItem
	{
		final CoreDataPickupMinder minder;
		
		public SItemMinder(CoreDataPickupMinder minder)
		{
			super();
			
			this.minder = minder;
			// The title is the relation, and the detail is the number of entries in the minder's
			// babies array.
			mTitle = minder.getRelation();
			mDetail = String.valueOf(minder.getBabies().length());
		}
		
		String getUsername()
		{
			return minder.getUsername();
		}
		
		@Override
		public void onClick()
		{
			if(getActionBarBaseActivity() == null)
				return;
			
			MinderTabsFragment parent = (MinderTabsFragment) getParentFragment();
			parent.pushZFragment(NewMinder.newInstance(minder, parent));
		}

		@Override
		public View getView(LayoutInflater inflater)
		{
			// Gives the title 40% and the detail 60% of the row width through layout weights.
			LinearLayout linearLayout =  (LinearLayout) super.getView(inflater);
			
			View v1 = linearLayout.findViewById(R.id.title);
			View v2 = linearLayout.findViewById(R.id.detail);
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)v1.getLayoutParams();
			lp1.weight = 0.4f;
			v1.setLayoutParams(lp1);
			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)v2.getLayoutParams();
			lp2.weight = 0.6f;
			v2.setLayoutParams(lp2);
			
			return linearLayout;
		}
	}

	private class SItemNewMinder extends ZListView.ZListButtonItem
	{
		public SItemNewMinder()
		{
			super(R.string.setting_minder_pickup_add);
		}
		
		@Override
		public void onClick()
		{
			if(getActionBarBaseActivity() == null)
				return;

			// When there are already 10 or more minders, a limit toast is shown instead of opening
			// NewMinder.
			if(PickupMinder.getInstance().getMinders().size()>=10)
			{
				ToastUtil.INSTANCE.show(R.string.setting_addguardian_max_tip);
			}
			else
			{
				MinderTabsFragment parent = (MinderTabsFragment) getParentFragment();
				parent.pushZFragment(NewMinder.newInstance(null, parent));
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes mItems directly, separator included. Only minder rows open the menu,
		// and returning true consumes the long press for every row.
		final ZListView.ZListItem item = mItems.get(position);
		if (item instanceof SItemMinder)
		{
			final SItemMinder itemMinder = (SItemMinder)item;
			String title = itemMinder.getUsername();
			ZDialogFragment.MenuDialogFragment menu = ZDialogFragment.MenuDialogFragment.newInstance(title, R.array.menu_delete, new ZDialogFragment.OnMenuClickListener()
			{
				@Override
				public void onClickItem(DialogInterface dialog, int which)
				{
					// Any menu item chosen triggers deletion of this minder.
					deleteMinder(itemMinder.minder);
				}
			});
			menu.show(requireFragmentManager(), "minderItemMenu");
		}
		return true;
	}
	
	/**
	 * Only failure is handled here, with a toast. Success just hides the progress dialog, whose
	 * tag must match the one passed to showProgressDelay.
	 */
	private void deleteMinder(CoreDataPickupMinder minder)
	{
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(PickupSetting.this, "setting_minder_delete_dlg", true, 1000);

		PickupMinder.getInstance().deleteMinder(minder,new Network.OnJsonResult()
		{
			@Override
			public void onJsonResult(long id, String json, final int error)
			{
				runOnResume(new BaseFragment.DoItOnResume()
				{
					@Override
					public void doIt()
					{
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "setting_minder_delete_dlg");
						
						if(error != 0)
						{
							Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_LONG).show();
						}

					}
				});
			}
		});
	}
}
