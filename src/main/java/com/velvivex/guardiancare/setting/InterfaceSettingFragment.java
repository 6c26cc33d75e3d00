/*
 * Builds a two-row settings list for one child and pushes the matching settings page when a row is
 * tapped. The child's id travels in the fragment arguments set by newInstance and is read back by
 * each row at click time. Rows are created in onCreate and handed, in onViewCreated, to a
 * ZListView wrapper around the inflated ListView.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSingleLineItem;

import java.util.ArrayList;

/**
 * A child's "interface" settings: one row opens the ordering of the event entries
 * (InterfaceFragment), the other the switches that show or hide them (InterfaceEntryFragment).
 */
public class InterfaceSettingFragment extends ZFragment {

	/**
	 * Argument key under which newInstance stores the child id and getBabyId reads it.
	 */
	private static final String KEY_BABY_ID = "babyid";

	private ZListView mZListView;

	private ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();

	/**
	 * Create the fragment through this factory: getBabyId reads the arguments it sets, and a
	 * fragment built with the plain constructor has none.
	 */
	public static InterfaceSettingFragment newInstance(int babyId) {
		Bundle args = new Bundle();
		args.putInt(KEY_BABY_ID, babyId);
		InterfaceSettingFragment fragment = new InterfaceSettingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Read on each call rather than cached, so the id comes from the arguments, which the system
	 * restores when it recreates the fragment.
	 */
	private int getBabyId() {
		return getArguments().getInt(KEY_BABY_ID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Adding order sets row order, position row first. The rows are added here rather than in
		// onViewCreated, so recreating the view does not add them twice.
		mItems.add(new SItemInterfacePosition());
		mItems.add(new SItemInterfaceFunctions());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomTitle(R.string.setting_interface);
		setBackButton();

		ListView listView = (ListView)view.findViewById(R.id.list);
		// A new wrapper is made each time the view is created, over the same row list.
		mZListView = new ZListView(listView, mItems, 20);
	}

	private class SItemInterfacePosition extends ZListSingleLineItem {

		public SItemInterfacePosition() {
			mTitleId = R.string.setting_interface_position;
		}

		@Override
		public void onClick() {
			// Clicks are ignored when getActionBarBaseActivity returns null, before any page is
			// pushed.
			if(getActionBarBaseActivity() == null)
				return;
			pushZFragment(InterfaceFragment.newInstance(getBabyId()));
		}
	}

	private class SItemInterfaceFunctions extends ZListSingleLineItem {

		public SItemInterfaceFunctions() {
			mTitleId = R.string.setting_interface_fuctions;
		}

		@Override
		public void onClick() {
			// Same guard as the position row.
			if(getActionBarBaseActivity() == null)
				return;
			pushZFragment(InterfaceEntryFragment.newInstance(getBabyId()));
		}
	}
}
