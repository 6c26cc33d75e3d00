/*
 * Hosts growth record screens, showing either a graph or a list fragment in one container.
 * onCreate builds both fragments from the args bundle of the launching intent. On first creation
 * only, it shows the one chosen by the bundle's mode value, defaulting to the graph.
 */
package com.velvivex.itofoolibrary.growthrecord;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;

public class GrowthGraphActivity extends ActionBarBaseActivity {

	final static int MODE_LIST   = 0;
	final static int MODE_GRAPH  = 1;

	GrowthGraphFragment mGraphFragment;
	GrowthListFragment mListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.RunningActivity);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Bundle arg = getIntent().getBundleExtra("args");

		mGraphFragment = GrowthGraphFragment.newInstance(arg);
		mListFragment = GrowthListFragment.newInstance(arg);

		// On recreation the fragment manager restores the shown fragment, so it is not replaced
		// again.
		if (savedInstanceState == null) {
			switchMode(arg.getInt("mode", MODE_GRAPH), arg);
		}
	}

	/**
	 * Each fragment is tagged with its class name; any mode other than the two constants leaves
	 * the container unchanged.
	 */
	public void switchMode(int mode, Bundle arg) {
		switch (mode) {
		case MODE_LIST: {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.framelayout_fragment, mListFragment, mListFragment.getClass().getName());
			ft.commit();
		}
			break;
		case MODE_GRAPH: {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.framelayout_fragment, mGraphFragment, mGraphFragment.getClass().getName());
			ft.commit();
		}
			break;
		}
	}
}
