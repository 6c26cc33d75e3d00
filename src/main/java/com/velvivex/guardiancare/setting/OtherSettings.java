/*
 * Builds a settings menu with one separator heading and one row per BabyEvent type whose preset
 * options can be edited. The rows are created in onCreate and handed to a ZListView in
 * onViewCreated, so a recreated view reuses the same item list. Tapping a row pushes an
 * OptionSetting screen for that row's event type.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSeparatorItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSingleLineItem;

import java.util.ArrayList;

public class OtherSettings extends ZFragment {
	
	private static final String KEY_TITLE="title";
	
	private ZListView mZListView;

	private ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mItems.add(new ZListSeparatorItem(R.string.setting_options));
		
		// Each row takes the event type, the title resource for the pushed OptionSetting screen,
		// and the label shown in this list; CHANGEDRESSES uses the same string for both.
		mItems.add(new SItemOptionSetting(BabyEvent.DRINKWATER, R.string.setting_options_drink, R.string.event_list_water));
		mItems.add(new SItemOptionSetting(BabyEvent.BREAKFAST, R.string.setting_options_breakfast,R.string.event_list_breakfast));
		mItems.add(new SItemOptionSetting(BabyEvent.LUNCH, R.string.setting_options_lunch, R.string.event_list_lunch));
		mItems.add(new SItemOptionSetting(BabyEvent.SUPPER, R.string.setting_options_supper, R.string.event_list_dinner));
		mItems.add(new SItemOptionSetting(BabyEvent.SUBFOOD, R.string.setting_options_subfood, R.string.event_list_subfood));
		mItems.add(new SItemOptionSetting(BabyEvent.EXTRAMEAL, R.string.setting_options_extrameal, R.string.event_title_extrameal));
		mItems.add(new SItemOptionSetting(BabyEvent.SNACK, R.string.setting_options_snack, R.string.event_title_snack));
		mItems.add(new SItemOptionSetting(BabyEvent.EMOTION, R.string.message_emotion, R.string.event_title_motion));
		mItems.add(new SItemOptionSetting(BabyEvent.CHANGEDRESSES, R.string.message_changedresses, R.string.message_changedresses));
		mItems.add(new SItemOptionSetting(BabyEvent.MEDICINE_AUTHORIZATION_V2, R.string.setting_options_medicine, R.string.setting_options_list_medicine));
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listview, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setCustomTitle(R.string.setting_other);
		setBackButton();
		
		ListView listView = (ListView)view.findViewById(R.id.list);
		mZListView = new ZListView(listView, mItems, 20);
		
	}
	
	private class SItemOptionSetting extends ZListSingleLineItem {
		
		BabyEvent mEventType;
		
		int mOptionTitleId;
		
		/**
		 * optionId is passed on as OptionSetting's screen title, while titleId sets this row's own
		 * label through mTitleId.
		 */
		public SItemOptionSetting(BabyEvent eventType, int optionId, int titleId) {
			mEventType = eventType;
			mOptionTitleId = optionId;
			mTitleId = titleId;
		}
		
		@Override
		public void onClick() {
			// Returns without navigating when no action-bar activity is available.
			if(getActionBarBaseActivity() == null)
				return;
			// getEvent gives the int form that OptionSetting.newInstance stores and later turns
			// back into a BabyEvent with valueOf.
			pushZFragment(OptionSetting.newInstance(mEventType.getEvent(), mOptionTitleId));
		}
	
	}
}
