/*
 * Hosts two tabs, vaccine schedules and health exams, and swaps the matching child fragment into
 * the content area. Both child fragments are created once and then reused, built from the "babyid"
 * argument and the baby's stored vaccine. The selected tab index is saved in onSaveInstanceState
 * and restored in onViewCreated, and it defaults to the vaccine tab. Each switch recolors the tab
 * labels, swaps their icons, moves the underline and replaces the child fragment under its
 * class-name tag, which SetBabyVaccine relies on to find the schedules fragment.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.Vaccine;

public class VaccineHealthTabsFragment extends ZFragment{

	public static VaccineHealthTabsFragment newInstance(Bundle bundle) {
		VaccineHealthTabsFragment vaccineHealthTabsFragment = new VaccineHealthTabsFragment();
		vaccineHealthTabsFragment.setArguments(bundle);
		return vaccineHealthTabsFragment;
	}

	private FrameLayout fl_vaccine;
	private TextView tv_vaccine;
	private View line_vaccine;

	private FrameLayout fl_healthexam;
	private TextView tv_healthexam;
	private View line_healthexam;

	private VaccineSchedulesFragment mVaccineFragment;
	private HealthExamFragment mHealthFragment;
	/**
	 * Key under which the selected tab is saved and restored; its values are
	 * INDEX_FRAGMENT_VACCINE and INDEX_FRAGMENT_HEALTHEXAM.
	 */
	public static final String ARG_KEY_INDEX_FRAGMENT = "index_fragment";
	public static final int INDEX_FRAGMENT_VACCINE = 0x00;
	public static final int INDEX_FRAGMENT_HEALTHEXAM = 0x01;
	private int index_fragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.layout_vaccine_health_tabs, null);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popSelfFragment();
			}});

		// Without saved state, the field's current value is kept: 0, which is the vaccine tab, on
		// first creation.
		if ( savedInstanceState != null ){
			index_fragment = savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT);
		}
		// Arguments must not be null here. A missing "babyid" yields 0.
		int babyId = getArguments().getInt("babyid");

		// The null check keeps the same child instances when the view is rebuilt for this fragment
		// instance. The schedules fragment's vaccine id is fixed when it is created, so a later
		// change reaches it only through resetVaccine.
		if (mVaccineFragment==null){
			mVaccineFragment = VaccineSchedulesFragment.newInstance(babyId, Vaccine.getInstance().getBabyCurrentVaccine(babyId));
		}
		if (mHealthFragment==null){
			// The health tab receives the whole argument bundle, while the vaccine tab receives
			// only the id values.
			mHealthFragment = HealthExamFragment.newInstance(getArguments());
		}

		fl_vaccine = (FrameLayout)view.findViewById(R.id.fl_vaccine);
		tv_vaccine = (TextView)view.findViewById(R.id.tv_vaccine);
		line_vaccine = view.findViewById(R.id.line_vaccine);
		fl_vaccine.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// As a tab host does, the bar is restored before the other tab sets its buttons.
				if (index_fragment != INDEX_FRAGMENT_VACCINE) {
					restoreCustomTitleBar();
				}
				index_fragment = INDEX_FRAGMENT_VACCINE;
				showTab( index_fragment );
			}});

		fl_healthexam = (FrameLayout)view.findViewById(R.id.fl_healthexam);
		tv_healthexam = (TextView)view.findViewById(R.id.tv_healthexam);
		line_healthexam = view.findViewById(R.id.line_healthexam);
		fl_healthexam.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// As a tab host does, the bar is restored before the other tab sets its buttons.
				if (index_fragment != INDEX_FRAGMENT_HEALTHEXAM) {
					restoreCustomTitleBar();
				}
				index_fragment = INDEX_FRAGMENT_HEALTHEXAM;
				showTab( index_fragment );
			}});

		// Shows the restored tab, or the default one, as soon as the view exists.
		showTab( index_fragment );
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Read back in onViewCreated so the same tab comes back after re-creation.
		outState.putInt(ARG_KEY_INDEX_FRAGMENT, index_fragment);
	}
	private void showTab( int index )
	{
		switch( index )
		{
		case INDEX_FRAGMENT_VACCINE:
			tv_vaccine.setTextColor(  ContextCompat.getColor( getContext(), R.color.actionbar_bg ) );
			Drawable drawV = getResources().getDrawable(R.drawable.ic_vaccine_selected );
			// setCompoundDrawables draws nothing unless bounds are set; each side is 27 pixels
			// smaller than the drawable's minimum size, so a 96×96 icon is drawn at 69×69.
			drawV.setBounds(0, 0, drawV.getMinimumWidth()-27, drawV.getMinimumHeight()-27);
			tv_vaccine.setCompoundDrawables(null, null, drawV, null);
			line_vaccine.setVisibility(View.VISIBLE);

			tv_healthexam.setTextColor(  ContextCompat.getColor( getContext(), R.color.black ) );
			Drawable drawE = getResources().getDrawable(R.drawable.ic_checkup );
			drawE.setBounds(0, 0, drawE.getMinimumWidth()-27, drawE.getMinimumHeight()-27);
			tv_healthexam.setCompoundDrawables(null, null, drawE, null);
			line_healthexam.setVisibility(View.GONE);

			// The class-name tag set here is what SetBabyVaccine searches for. Each switch also
			// pushes an entry onto the child back stack.
			FragmentTransaction ftV = getChildFragmentManager().beginTransaction();
			ftV.replace(R.id.content_layout, mVaccineFragment, mVaccineFragment.getClass().getName());
			ftV.addToBackStack(mVaccineFragment.getClass().getName());
			ftV.commit();
			break;
		case INDEX_FRAGMENT_HEALTHEXAM:
			tv_vaccine.setTextColor(  ContextCompat.getColor( getContext(), R.color.black ) );
			Drawable drawV1 = getResources().getDrawable(R.drawable.ic_vaccine );
			drawV1.setBounds(0, 0, drawV1.getMinimumWidth()-27, drawV1.getMinimumHeight()-27);
			tv_vaccine.setCompoundDrawables(null, null, drawV1, null);
			line_vaccine.setVisibility(View.GONE);

			tv_healthexam.setTextColor(  ContextCompat.getColor( getContext(), R.color.actionbar_bg ) );
			Drawable drawE1 = getResources().getDrawable(R.drawable.ic_checkup_selected );
			drawE1.setBounds(0, 0, drawE1.getMinimumWidth()-27, drawE1.getMinimumHeight()-27);
			tv_healthexam.setCompoundDrawables(null, null, drawE1, null);
			line_healthexam.setVisibility(View.VISIBLE);

			FragmentTransaction ftE = getChildFragmentManager().beginTransaction();
			ftE.replace(R.id.content_layout, mHealthFragment, mHealthFragment.getClass().getName());
			ftE.addToBackStack(mHealthFragment.getClass().getName());
			ftE.commit();
			break;
		// Any other index leaves the tabs and the content unchanged.
		default:
			break;
		}
	}
}
