/*
 * Shows and edits the list of preset options for one BabyEvent type, which OtherSettings opens
 * through newInstance. onViewCreated first fills the list from the Options singleton's current
 * data. It then registers as an observer and asks Options to query, so later changes come back
 * through onOptionsChanged and failures through onError. Adding goes through a text dialog into
 * doPositiveClick, and deleting goes through a long-press menu; both show a progress dialog tagged
 * "optionSetting" that those callbacks hide. updateItems rebuilds mItems, which the ZListView
 * displays, and attaches the empty-state view once results have arrived.
 */
package com.velvivex.guardiancare.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.Options;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoo.protocol.ItofooProtocol.RequestCommand;
import com.velvivex.itofoolibrary.common.BaseFragment.DoItOnResume;
import com.velvivex.itofoolibrary.common.ZDialogFragment.MenuDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnMenuClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.OnTextDialogButtonClickListener;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZProgressDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.ZTextDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSingleLineItem;
import com.velvivex.itofoolibrary.data.Options.OptionsChangeObserver;
import com.velvivex.itofoolibrary.event.ChangeDressesFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;
import java.util.List;

public class OptionSetting extends ZFragment implements OnClickListener, OnTextDialogButtonClickListener, OptionsChangeObserver {
	
	private static final String OPTIONSETTING_ARG_KEY_EVENTTYPE="eventType";
	
	private static final String OPTIONSETTING_ARG_KEY_OPTIONID="optionId";
	
	private ZListView mZListView;

	private BabyEvent mEventType;
	
	private int mOptionTitleId;
	
	private ArrayList<ZListItem> mItems = new ArrayList<ZListItem>();
	
	private ListView listView;
	
	private View emptyView;
	
	/**
	 * Both values go into the arguments bundle as ints so they survive fragment re-creation.
	 * onCreate reads them back, turning eventType into a BabyEvent with valueOf, and OptionTitleId
	 * is used as the screen title resource.
	 */
	public static OptionSetting newInstance(int eventType, int OptionTitleId) {
		Bundle args = new Bundle();
		args.putInt(OPTIONSETTING_ARG_KEY_EVENTTYPE, eventType);
		args.putInt(OPTIONSETTING_ARG_KEY_OPTIONID, OptionTitleId);
		OptionSetting o = new OptionSetting();
		o.setArguments(args);
		return o;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		int eventTypeNumber = args.getInt(OPTIONSETTING_ARG_KEY_EVENTTYPE);
		int optionTitle = args.getInt(OPTIONSETTING_ARG_KEY_OPTIONID);
		mEventType = BabyEvent.valueOf(eventTypeNumber);
		mOptionTitleId = optionTitle;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		
		setCustomTitle(mOptionTitleId);
		setBackButton();
		// Passing this makes the add button call onClick below, which opens the input dialog.
		setAddButton(this);
		
		listView = (ListView)view.findViewById(R.id.list);
		mZListView = new ZListView(listView, mItems, 1);
		
		listView.setOnItemLongClickListener(new OnLongClickOptionItemProc());
		
		emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
		emptyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyText);
		
		// The drink text is the default, so DRINKWATER and any event type not matched below both
		// get it.
		int resourceText = R.string.empty_view_text_optionsetting_drink;
		if(mEventType != BabyEvent.DRINKWATER) {
			if(mEventType == BabyEvent.BREAKFAST) {
				resourceText = R.string.empty_view_text_optionsetting_breakfast;
			} else if(mEventType == BabyEvent.LUNCH) {
				resourceText = R.string.empty_view_text_optionsetting_lunch;
			} else if(mEventType == BabyEvent.SUPPER) {
				resourceText = R.string.empty_view_text_optionsetting_dinner;
			} else if(mEventType == BabyEvent.SUBFOOD) {
				resourceText = R.string.empty_view_text_optionsetting_fruits;
			} else if(mEventType == BabyEvent.EXTRAMEAL) {
				resourceText = R.string.empty_view_text_optionsetting_supplementary;
			} else if(mEventType == BabyEvent.SNACK) {
				resourceText = R.string.empty_view_text_optionsetting_snack;
			} else if(mEventType == BabyEvent.EMOTION) {
				resourceText = R.string.empty_view_text_optionsetting_emotion;
			} else if(mEventType == BabyEvent.CHANGEDRESSES){
				resourceText = R.string.empty_view_text_optionsetting_changedresses;
			} else if(mEventType == BabyEvent.MEDICINE_AUTHORIZATION_V2){
				resourceText = R.string.empty_view_text_optionsetting_medicine;
			}
		}
		emptyText.setText(resourceText);
		
		// The empty view is hidden and added to the list's parent here. setEmptyView only hands it
		// to the list once updateItems runs with m set, so it cannot show before the first query
		// answers.
		emptyView.setVisibility(View.GONE);
		((ViewGroup)listView.getParent()).addView(emptyView);
		
		// Cached data is shown at once with m false. The observer is registered before
		// queryOptions so that the query's answer is not missed.
		updateItems(Options.getInstance().getEventTypeOptions(mEventType), false);
		Options.getInstance().addObserver(mEventType, this);
		Options.getInstance().queryOptions(mEventType);
	}
	
	@Override
	public void onDestroyView() {
		// Undoes the addObserver from onViewCreated, so later option changes no longer reach this
		// fragment once its view is gone.
		Options.getInstance().removeObserver(mEventType, this);
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View view) {
        // The empty string is the dialog's initial text; what the user enters comes back through
        // doPositiveClick or doNegativeClick on this fragment.
        ZTextDialogFragment alert = ZTextDialogFragment.newInstance(
				R.string.app_name,
				R.string.setting_options_input, 
				"", 
				false, this);

        alert.show(getFragmentManager(), "optionAdd");
	}
	
	@Override
	public void doPositiveClick(String inputText) {
		// Blank or whitespace-only input is dropped before any progress dialog is shown, so
		// nothing is left waiting to be hidden.
		String input = inputText.trim();
		if(input.isEmpty())
			return;
		// The progress dialog stays up until onOptionsChanged or onError for the add request hides
		// it.
		ZProgressDialogFragment.showProgress(getFragmentManager(), "optionSetting", true);
		Options.getInstance().addOption(mEventType, input);
	}

	@Override
	public void doNegativeClick() {
	}
	
	@Override
	public void onOptionsChanged(BabyEvent eventType, ArrayList<CoreDataOption> OptionList) {
		// Hides the dialog shown by an add or delete. The new list then replaces mItems, and m
		// true lets an empty result show the empty view.
		ZProgressDialogFragment.hideProgress(getFragmentManager(), "optionSetting");
		
		updateItems(OptionList, true);
	}
	
	// Replays an error once the fragment is resumed again.
	class ResOnError implements DoItOnResume {
		
		BabyEvent type;
		RequestCommand command;
		int errorCode;
		
		@Override
		public void doIt() {
			// Calls onError again; if the fragment is resumed by now it takes the normal handling
			// path instead of queueing once more.
			onError(type, command, errorCode);
		}
		
	}
	
	@Override
	public void onError(BabyEvent type, RequestCommand command,	int error) {
		// While the fragment is not resumed, the error is queued as a job for the next resume
		// instead of touching dialogs or showing a toast.
		if(!isResumed()) {
			ResOnError doIt = new ResOnError();
			doIt.command = command;
			doIt.errorCode = error;
			addDoItOnResumeJob(doIt);

			return;
		}
		// A failed add always hides its progress dialog but shows the toast only for a nonzero
		// error code.
		if(command == RequestCommand.GUARDIANADDOPTION) {
			ZProgressDialogFragment.hideProgress(getFragmentManager(), "optionSetting");
			if(error != 0) {
				Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
			}
		}
		// A query error falls back to what Options already holds for this event, with m true so an
		// empty result still shows the empty view.
		if(command == RequestCommand.GUARDIANQUERYOPTION) {
			updateItems(Options.getInstance().getEventTypeOptions(mEventType), true);
		} else if(command != RequestCommand.GUARDIANADDOPTION) {
			// Any other failed request, such as a delete, closes its progress dialog as well.
			ZProgressDialogFragment.hideProgress(getFragmentManager(), "optionSetting");
			if(error != 0) {
				Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The list is rebuilt in place because ZListView was given this same mItems object. m is false
	 * only for the first cached fill in onViewCreated. A null list returns right after the clear.
	 */
	private void updateItems(List<CoreDataOption> option, boolean m){
		mItems.clear();
		if(m){
			setEmptyView();
		}
		if(option == null) {
			return;
		}
		for (CoreDataOption coreData : option) {
			OptionItem oi = new OptionItem(coreData);
			mItems.add(oi);
		}
		mZListView.notifyDataSetChanged();
	}
	
	private class OnLongClickOptionItemProc implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			// position indexes mItems directly, and the cast holds because updateItems only adds
			// OptionItem objects.
			OptionItem o = (OptionItem)mItems.get(position);
			MenuDialogFragment menuD = MenuDialogFragment.newInstance(
					o.getName(), 
					R.array.menu_delete, 
					new DeleteMenuClickListener(o.getOptionId()));
			menuD.show(getFragmentManager(), "optionItemMenu");
			// Returning true consumes the long press so no ordinary item click follows it.
			return true;
		}
		
	}
	
	private class OptionItem extends ZListSingleLineItem {
		
		private CoreDataOption mOption;
		
		/**
		 * The row shows the option's name, except for CHANGEDRESSES options whose resource key
		 * maps to a string resource. An empty key, or a lookup result of 0, keeps the name.
		 */
		public OptionItem(CoreDataOption option) {
			mOption = option;
			mTitle = option.getName();
			if(mEventType == BabyEvent.CHANGEDRESSES){
				String resourceKey = option.getResource();
				if(!TextUtils.isEmpty(resourceKey)){
					int resId = ChangeDressesFragment.getReasonResourceByKey(resourceKey);
					if(resId != 0){
						mTitle = getString(resId);
					}
				}
			}
		}
		
		public String getName() {
			return mOption.getName();
		}
		
		public int getOptionId() {
			return mOption.getOptionId();
		}

		@Override
		public void onClick() {
		}
		
		@Override
		public View getView(LayoutInflater inflater) {
			// Hides the base row's arrow and lets long titles wrap over several lines, since
			// tapping these rows opens nothing.
			View v = super.getView(inflater);
			View imageV = v.findViewById(R.id.arrow);
			imageV.setVisibility(View.GONE);
			TextView titleTV = (TextView) v.findViewById(R.id.title);
			titleTV.setSingleLine(false);
			return v;
		}
	}
	
	private class DeleteMenuClickListener implements OnMenuClickListener {

		private int mOptionId;
		
		public DeleteMenuClickListener(int optionId) {
			mOptionId = optionId;
		}

		@Override
		public void onClickItem(DialogInterface dialog, int which) {
			// Runs for whichever entry of the R.array.menu_delete menu is picked. The progress
			// dialog shown next is hidden by onOptionsChanged or onError.
			Options.getInstance().delOption(mEventType, mOptionId);
			ZProgressDialogFragment.showProgress(getFragmentManager(), "optionSetting", true);
		}

	}
	
	private void setEmptyView(){
		// The getEmptyView check means repeated calls attach emptyView only once.
		if(listView != null && listView.getEmptyView() == null){
			listView.setEmptyView(emptyView);
		}
	}
	
}
