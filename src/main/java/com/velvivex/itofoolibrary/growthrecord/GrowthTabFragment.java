/*
 * Hosts the growth screen and swaps a single child, either the graph or the list, in
 * R.id.framelayout_fragment. The starting mode comes from the "mode" argument and defaults to
 * graph. Both children get this fragment's arguments, and they call back into it through
 * switchMode, onClickInfo and popSelfFragment.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;

public class GrowthTabFragment extends GrowthBaseFragment {
	static final int MODE_LIST = 0;
	static final int MODE_GRAPH = 1;
	
	GrowthGraphFragment mGraphFragment;
	GrowthListFragment mListFragment;
	private int index_fragment = MODE_GRAPH;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments to be set, as newInstance does, or getArguments() is null here.
		index_fragment = getArguments().getInt("mode", MODE_GRAPH);
	}
	
	public static GrowthTabFragment newInstance(Bundle args) {
		GrowthTabFragment fragment = new GrowthTabFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_main, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		super.setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelfFragment();
			}
		});
		
		FragmentManager fm = getChildFragmentManager();
		// Children are first looked up by their class-name tag, which switchMode uses, so
		// instances already held by the child FragmentManager are reused instead of duplicated.
		mGraphFragment = (GrowthGraphFragment)fm.findFragmentByTag(GrowthGraphFragment.class.getName());
		if (mGraphFragment == null) {
			mGraphFragment = GrowthGraphFragment.newInstance(getArguments());
		}
		mListFragment = (GrowthListFragment)fm.findFragmentByTag(GrowthListFragment.class.getName());
		if (mListFragment == null) {
			mListFragment = GrowthListFragment.newInstance(getArguments());
		}
		
		switchMode(index_fragment, getArguments());
	}
	
	/**
	 * Each mode replaces the container's content with a child tagged by its class name. Any other
	 * mode value only updates index_fragment.
	 */
	public void switchMode(int mode, Bundle args) {
		index_fragment = mode;
		switch (mode) {
		case MODE_LIST:
			FragmentTransaction fts = getChildFragmentManager().beginTransaction();
			fts.replace(R.id.framelayout_fragment, mListFragment, mListFragment.getClass().getName());
			fts.commit();
			break;
		case MODE_GRAPH:
			FragmentTransaction ftg = getChildFragmentManager().beginTransaction();
			ftg.replace(R.id.framelayout_fragment, mGraphFragment, mGraphFragment.getClass().getName());
			ftg.commit();
			break;
		}
	}
	
	public void onClickInfo() {
		ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_babyfile_growth_info, null);
		// requireFragmentManager throws IllegalStateException if this fragment is not attached.
		alert.show(requireFragmentManager(), "alert_growth_tab_info");
	}
}
