/*
 * Shows one baby's events for a single day and a single summary type as a sectioned list, with a
 * total and an add button on each section header, and routes taps to viewers, editors, deletion or
 * a delete request to the school. onCreate reads the arguments and opens an event list limited to
 * that day. onViewCreated builds the SummaryDetailData sections from that list, then attaches the
 * adapter and a delegate that rebuilds or redraws the list when the event list reports changes.
 * The adapter, the click handlers and the section helpers all read the same mSummaryDetailData,
 * which initGroupData replaces as a whole. Adding a video goes through a permission request, an
 * activity result routed by request code, and a captured-file Uri kept across saved state.
 */
package com.velvivex.guardiancare.regular;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.entry.EventEntry;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.NurseFragment;
import com.velvivex.itofoolibrary.event.SleepFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.summary.Summary;
import com.velvivex.itofoolibrary.summary.SummaryDetailData;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class SummaryDetailFragment extends ZFragment
				implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Baby id from the arguments; it is 0 when the argument is missing, and resetCustomTitle
	 * treats 0 as no baby.
	 */
	int mBabyId;
	GregorianCalendar	mDate;
	Summary.Summary_Type mSummaryType;
	int mSummaryTitle;
	BabyInformation mBabyInfo;
	/**
	 * Sections for the shown day, rebuilt by initGroupData. Every section index used by the
	 * adapter and the click handlers points into this object, so it must be replaced before
	 * notifyDataSetChanged runs.
	 */
	SummaryDetailData mSummaryDetailData;
	/**
	 * Created in onCreate for the one-day range and released in onDestroy; mRefreshEvent is
	 * registered on it only between onViewCreated and onDestroyView.
	 */
	EventList 	mEventList;

	ListView mListView;
	SummaryDetailAdapter mAdapter;
	TextView mTextDate;
	SummaryDetailRefreshEvent mRefreshEvent;
	private static final String SUMMARYDETAIL_ARG_KEY_TYPE = "summary_type";
	private static final String SUMMARY_ARG_KEY_BABYID = "babyid";
	private static final String SUMMARY_ARG_KEY_EVENT_DATE = "event_date";
	private static final String SUMMARYDETAIL_ARG_KEY_TITLE = "summary_title";

	//拍攝影片時存放檔案的Uri
	private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";
	/**
	 * Set just before the camera intent starts and cleared once its OK result is handled. It is
	 * kept in saved state so a recreated fragment still knows where the capture was written.
	 */
	private Uri mCaptureVideoOutFile = null;

	/**
	 * Packs the creation values into arguments so they survive recreation; onCreate reads them
	 * back under the same keys and turns the int summary type into a Summary_Type.
	 */
	public static SummaryDetailFragment newInstance(int babyId, GregorianCalendar date, int summaryType, int title){
		Bundle arguments = new Bundle();
		arguments.putInt(SUMMARY_ARG_KEY_BABYID, babyId);
		arguments.putSerializable(SUMMARY_ARG_KEY_EVENT_DATE, date);
		arguments.putSerializable(SUMMARYDETAIL_ARG_KEY_TYPE, summaryType);
		arguments.putInt(SUMMARYDETAIL_ARG_KEY_TITLE, title);

		SummaryDetailFragment fragment = new SummaryDetailFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only restored state carries a pending capture Uri; a fresh start leaves it null.
		if(savedInstanceState != null){
			mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
		}

		Bundle args = getArguments();
		mBabyId = args.getInt(SUMMARY_ARG_KEY_BABYID, 0);
		mDate = (GregorianCalendar)args.getSerializable(SUMMARY_ARG_KEY_EVENT_DATE);
		mSummaryType = Summary.Summary_Type.valueOf(args.getInt(SUMMARYDETAIL_ARG_KEY_TYPE));
		mSummaryTitle = args.getInt(SUMMARYDETAIL_ARG_KEY_TITLE);

		// The query runs from mDate to the same time one day later, so a date D covers D up to D
		// plus one day; cloning keeps mDate itself unchanged.
		GregorianCalendar nextday = (GregorianCalendar) mDate.clone();
		nextday.add(GregorianCalendar.DAY_OF_MONTH, 1);
		mEventList = BabyEvent.sInstance.createEventListWithQueryRange(mBabyId, mDate, nextday);
		mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//將要存方拍攝影片的Uri放進Bundle。
		if(mCaptureVideoOutFile != null){
			outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
		}
	}

	@Override
	public void onDestroy()
	{
		// Releases the list opened in onCreate; onDestroyView runs before onDestroy, so the
		// delegate has already been removed by this point.
		BabyEvent.destroyEventListWithQueryRange(mEventList);
		mEventList = null;

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.summarydetail, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setBackButton();
		super.setCustomTitle(mSummaryTitle);

		// mBabyInfo is null when BabyData has no baby with this id, and then only the summary
		// title is set. Otherwise a second setCustomTitle call passes the baby's title with a
		// listener that opens the baby profile.
		if(mBabyInfo != null)
		{
			super.setCustomTitle(mBabyInfo.getTitle(getActivity()), new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					pushZFragment(BabyProfileFragment.newInstance(mBabyId));
				}});
		}
		super.setRefreshButton(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				onClickRefresh();
			}});

		// 初始化資料
		initGroupData();

		mTextDate = (TextView)view.findViewById(R.id.tv_date);
		mTextDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mDate.getTime()));

		mListView = (ListView)view.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Sections must already exist when the adapter is attached, because the adapter reads
		// mSummaryDetailData for its section and row counts.
		mAdapter = new SummaryDetailAdapter();
		mListView.setAdapter(mAdapter);
		mRefreshEvent = new SummaryDetailRefreshEvent();
		// The delegate is added only after mAdapter exists, because its callbacks call
		// mAdapter.notifyDataSetChanged.
		mEventList.addDelegate(mRefreshEvent);

	}

	@Override
	public void onDestroyView()
	{
		// Pairs with addDelegate in onViewCreated, so list callbacks stop reaching an adapter
		// whose views are gone.
		mEventList.delDelegate(mRefreshEvent);
		mRefreshEvent = null;

		super.onDestroyView();
	}

	/**
	 * Receives the event list's callbacks and hands each piece of UI work to runOnResume. Only the
	 * query, list change, delete and state change callbacks do anything.
	 */
	private class SummaryDetailRefreshEvent implements EventList.EventListContextDelegate
	{
		@Override
		public void onQueryRange(int error, ArrayList<EventInformation> list, int[] ids)
		{
			// Ends the progress dialog that onClickRefresh showed under the same "summarydetail"
			// tag.
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "summarydetail");
				}
			});
		}
		@Override
		public void onListChanged()
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// A list change rebuilds every section from scratch before the adapter
					// redraws, so counts and totals stay in step with the list.
					initGroupData();
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onEventAdd(EventInformation event)
		{
		}

		@Override
		public void onEventNewed(int result, EventInformation event)
		{
		}

		@Override
		public void onEventDelete(final int result, EventInformation event)
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// Zero means success and shows nothing. A result below -10 picks the network
					// failure text, so -12 shows delete_fail_network and -3 shows delete_fail.
					if(result != 0)
					{
						// 刪除失敗
						ZDialogFragment.ZAlertViewFragment.newInstance(result < -10 ? R.string.delete_fail_network : R.string.delete_fail).show(getFragmentManager(), "delete_fail");
					}
				}
			});
		}

		@Override
		public void onEventModified(EventInformation event)
		{
		}

		@Override
		public void onEventStateChange(int result, EventInformation event)
		{
			runOnResume(new DoItOnResume()
			{
				@Override
				public void doIt()
				{
					// A state change leaves the sections as they are and only redraws the rows.
					mAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onEventEdit(EventInformation oldEvent, EventInformation newEvent)
		{
		}

		@Override
		public void onQueryV2(int init, int remove, int total, boolean clear, boolean compare, BabyEvent.RangeDate event)
		{
		}
	}


	@Override
	public void resetCustomTitle(){
		// Reads the baby from BabyData again instead of using mBabyInfo, so a changed title is
		// picked up. An id of 0 or an unknown baby leaves the title as it is.
		if(mBabyId != 0)
		{
			BabyInformation baby = BabyData.getInstance().getBabyById(mBabyId);
			if(baby != null)
			{
				super.setCustomTitle(baby.getTitle(getActivity()), new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						pushZFragment(BabyProfileFragment.newInstance(mBabyId));
					}});
			}
		}
	}

	private void initGroupData()
	{
		// A new SummaryDetailData for the fixed summary type is filled from the whole event list
		// for mDate; the old instance is dropped rather than updated.
		mSummaryDetailData = new SummaryDetailData(mSummaryType);

		mSummaryDetailData.generate(mEventList, mDate);
	}

	/**
	 * The section helpers index sectionArray directly, so the section number must be in range for
	 * the current data.
	 */
	private int getSectionType(int section)
	{
		return mSummaryDetailData.sectionArray.get(section).summaryEventObject.getEventType().getEvent();
	}

	private int getSectionName(int section)
	{
		return mSummaryDetailData.sectionArray.get(section).summaryEventObject.getTitle();
	}

	private ArrayList<EventInformation> getSectionEvents(int section)
	{
		return mSummaryDetailData.sectionArray.get(section).eventArrayList;
	}

	private int getSectionEventCount(int section)
	{
		return mSummaryDetailData.sectionArray.get(section).eventArrayList.size();
	}

	/**
	 * The add button shows only for sections whose summary object is not marked auto-hide.
	 */
	private boolean shouldShowAddButton(int section)
	{
		mSummaryDetailData.sectionArray.get(section).summaryEventObject.getEventType();
		return !mSummaryDetailData.sectionArray.get(section).summaryEventObject.getAutoHide();
	}

	private void onClickRefresh()
	{
		// Shows a progress dialog and asks the list to reload mDate; onQueryRange hides the dialog
		// when the reply arrives.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "summarydetail", true);
		mEventList.getDataByDate(mDate);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Header rows carry index -1 and are ignored here; only event rows go on.
		GroupIndex group = mAdapter.getGroupIndexByIndex(position);
		if(group != null && group.index != -1)
		{
			final EventInformation eventinfo = mSummaryDetailData.sectionArray.get(group.header).eventArrayList.get(group.index);

			if(Event.sInstance.isOldEventVersion(eventinfo._event))
			{
				// 舊版本資訊不能讓user點擊進行編輯或查看詳情
				showUpgradeEventAlert();
				return;
			}

			if(eventinfo._type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
			{
				startViewPhotoFragment(mBabyId, eventinfo);
			}
			else if(eventinfo._type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
			{
				startViewPhotoFragment(mBabyId, eventinfo);
			}
			else if(eventinfo._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent())
			{
				showRollCallDialog(eventinfo);
			}
			else
			{
				// Other types open the generic event page only when valueOf yields a real type
				// other than the _xxEnd marker and the application has a UI registered for it. A
				// known but unregistered type does nothing, and an unknown type prompts an app
				// update.
				ItofooProtocol.BabyEvent eventType = ItofooProtocol.BabyEvent.valueOf(eventinfo._type);
				if(eventType != null && eventType != ItofooProtocol.BabyEvent._xxEnd)
				{
					ItofooApplication application = ItofooApplication.sharedApplication();
					if(application.getEventUICreator().isEventTypeRegistered(eventType))
					{
						pushZFragment(EventBaseFragment.newInstance(mBabyId,
							ItofooProtocol.BabyEvent.valueOf(eventinfo._type), eventinfo, mDate, null));
					}
				}
				else
				{
					// 未知的EventType
					showUnKnownEventAlert();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		GroupIndex group = mAdapter.getGroupIndexByIndex(position);
		if(group != null && group.index != -1)
		{
			final EventInformation eventinfo = mSummaryDetailData.sectionArray.get(group.header).eventArrayList.get(group.index);
			if(eventinfo == null)
				return false;

			// canDelete gives the first answer, and graduation can only turn it off. An event that
			// can't be deleted returns false, so the long press is not consumed.
			boolean isDeleteable = EventOperation.canDelete(eventinfo);

			// Guardian authorization events older than 72 hours are not deleted: the long press
			// asks the school to delete them. Events of other types skip the age check, and only
			// canDelete decides for them.
			boolean isOver72Hour = EventOperation.isGuardianAuthType(eventinfo._type) && EventOperation.isOver72Hour(eventinfo);

			if(isDeleteable && eventinfo.isBabyGraduated())
			{
				isDeleteable = false;
			}

			if(!isDeleteable)
				return false;

			// The age check runs only after the deletability check, so a delete request is sent to
			// the school only for events that canDelete allows.
			if(isOver72Hour)
			{
				showOver72HourDialog(eventinfo);
				return true;
			}


			//可刪除時要先詢問
			ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance("",
					R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
						@Override
						public void onClickItem(DialogInterface dialog, int which)
						{
							// The event id travels through this fragment's own arguments, written
							// just before the menu is shown; an id of 0 stops the delete.
							int menuId = getArguments().getInt("DeleteEventMenuId", 0);
							if(menuId == 0)
								return;

							BabyEvent.deleteEvent(mBabyId, eventinfo);
						}
					});
			// Written before show so the key is present when the menu listener fires. A later long
			// press overwrites it with that event's id.
			getArguments().putInt("DeleteEventMenuId", eventinfo._eventId);
			fragment.show(getFragmentManager(), "deleteEventMenu");

			return true;
		}

		return false;
	}

	private void showOver72HourDialog(final EventInformation eventinfo)
	{
		// The message text depends on whether the running application reports itself as
		// GuardianCare; the positive button sends the delete request.
		final ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				(BaseApplication.sharedApplication().isApplicationGuardianCare() )? R.string.delete_over_72_hour_for_toddler :R.string.delete_over_72_hour_for_guardian, R.string.delete_apply, R.string.cancel, null);
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener()
		{
			@Override
			public void doPositiveClick()
			{
				sendDeleteApply(eventinfo); //送出刪除申請
				dlg.dismiss();
			}

			@Override
			public void doNegativeClick()
			{
				dlg.dismiss();
			}
		});
		dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
	}

	private void sendDeleteApply(final EventInformation eventinfo)
	{
		//執行前先檢查網路是否連線
		if(!Network.isNetworkConnected())
		{
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog uses its own "sendDeleteApply" tag, which the reply handler hides.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000);
		// Sends the request for the event's community and this baby. On resume, the reply hides
		// the delayed progress and shows the alert that NegotiationUtils picks from the JSON reply
		// and the network error.
		NegotiationUtils.addEventType(eventinfo._communityId, mBabyInfo._babyid,
				eventinfo, new Network.OnJsonResult()
				{
					@Override
					public void onJsonResult(long id, final String json, final int error)
					{
						runOnResume(new BaseFragment.DoItOnResume()
						{
							@Override
							public void doIt()
							{
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
								int err = NegotiationUtils.getErrorCode(json, error);
								NegotiationUtils.showErrorAlert(SummaryDetailFragment.this, err);
							}
						});
					}
				});
	}

	private void onClickAddType(int type)
	{
		// Photo, video and breast feeding open their own editors, and the four authorization and
		// leave types are checked first. Every other type, and any checked type that passes, falls
		// through to the generic event page.
		if(type == ItofooProtocol.BabyEvent.PHOTO.getEvent())
		{
			startEditPhotoActivity(mBabyId, null, mDate);
			return;
		}
		else if(type == ItofooProtocol.BabyEvent.VIDEO.getEvent())
		{
			//能夠點取Video新增Event時，需要同意WriteExternalStoragePermission。
			chooseVideoMenu();		//呼叫MakeVideo之前，需要先同意外部存取權限。
			return;
		}
		else if(type == ItofooProtocol.BabyEvent.BREAST.getEvent())
		{
			pushZFragment(NurseFragment.newInstance(mBabyId, type, mDate, null));
			return;
		}
		else if(type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent() ||
				type == ItofooProtocol.BabyEvent.GENERAL_AUTHORIZATION.getEvent() ||
				type == ItofooProtocol.BabyEvent.PICKUP_KIDS_AUTHORIZATION.getEvent() ||
				type == ItofooProtocol.BabyEvent.ASK_FOR_LEAVE.getEvent())
		{
			String alertMsg = null;
			// A community id of 0 or below blocks these types with a tip; otherwise the guardian's
			// permission for this community and type is checked.
			if(mBabyInfo._communityId <= 0)
			{
				//寶貝沒有入學
				alertMsg = getString(R.string.baby_not_in_community_tips);
			}
			else if(!CommunityPermission.getInstance().isGuardianEventPermit(mBabyInfo._communityId, type))
			{
				//家長無該事件分類權限
				int category = EventEntry.sInstance.mapCategoryGroup.get(type);
				// The type maps to a category group, and that category's title is put into the
				// forbidden message.
				EventEntry.EventEntryObject entry = EventEntry.sInstance.get(category);

				alertMsg = String.format(getString(R.string.guardian_event_permit_forbid_tips), getString(entry.getTitle()));
			}

			// A message set by either check stops here, so no editor opens.
			if(!TextUtils.isEmpty(alertMsg))
			{
				ZDialogFragment.ZAlertFragment.newInstance(getString(R.string.app_name), alertMsg).show(getFragmentManager(), "guardian_event_permit_tips");
				return;
			}

			if(type == ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2.getEvent())
			{
				//已有近期的用藥授權時，詢問要新增或取代前次
				final EventInformation info = mEventList.getMedicineAuthInHour(120);
				// If getMedicineAuthInHour(120) finds an earlier medicine authorization, the user
				// chooses between starting a new one and copying the earlier one, instead of going
				// straight to the editor.
				if(info != null)
				{
					showAddMedicineAuthMenu(mBabyId, type, info);
					return;
				}
			}

		}
		pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(type), null, mDate, null));
	}

	//創建新增用藥授權時的Menu增加取代前次
	private void showAddMedicineAuthMenu(int babyId, int type, EventInformation info)
	{
		final EventInformation oldinfo = info;
		int menU_arrayResId = R.array.menu_event_medicine_add;
		// Whether the earlier authorization includes a photo picks the menu. With a photo, item 1
		// copies it and keeps the photo, and item 2 copies it without; without a photo, item 1
		// copies without it. Item 0 always starts an empty authorization.
		if(MedicineAuthV2.parseByJSONObject(info._event).checkMedicineWithPhoto())
		{
			//如果包含照片選項時，需要多一項使用照片選項
			menU_arrayResId = R.array.menu_event_medicine_add_with_photo;
			//建立各自選項的menu
			ZDialogFragment.MenuDialogFragment.newInstance(null, menU_arrayResId, new ZDialogFragment.OnMenuClickListener()
			{
				@Override
				public void onClickItem(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					switch(which)
					{
						case 0:
							addMedicineNewOne();
							break;
						case 1:
							addMedicineWithOldOne(oldinfo, true);
							break;
						case 2:
							addMedicineWithOldOne(oldinfo, false);
							break;
						default:
							break;
					}
				}
			}).show(getFragmentManager(), "menu_event_medicine_auth_v2");
		}
		else
		{
			//建立各自選項的menu
			ZDialogFragment.MenuDialogFragment.newInstance(null, menU_arrayResId, new ZDialogFragment.OnMenuClickListener()
			{
				@Override
				public void onClickItem(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					switch(which)
					{
						case 0:
							addMedicineNewOne();
							break;
						case 1:
							addMedicineWithOldOne(oldinfo, false);
							break;
						default:
							break;
					}
				}
			}).show(getFragmentManager(), "menu_event_medicine_auth_v2");
		}
	}

	//處理選項的行為
	private void addMedicineNewOne()
	{
		pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.MEDICINE_AUTHORIZATION_V2, null, mDate, null));
	}

	//創立事件時在取代前次的行為
	private void addMedicineWithOldOne(EventInformation info, boolean needKeepPhoto)
	{
		// Builds a local event of the same type stamped with the current time and user. The old
		// authorization's content is reset to that time and encoded again as the new event body.
		final EventInformation newinfo = new EventInformation();
		newinfo._type = info._type;
		newinfo._time = new GregorianCalendar();
		newinfo._state = EventInformation.EventState.Local;
		newinfo._userId = Network.getInstance().getUserId();

		MedicineAuthV2 auth = MedicineAuthV2.parseByJSONObject(info._event);
		auth.reset(newinfo._time, needKeepPhoto);
		newinfo._event = auth.encodeToJSONObject();


		// The editor's date comes from the new event's time through getIntDate, that is, from the
		// current time rather than from the day on screen.
		GregorianCalendar date = BabyEvent.getIntDate(newinfo._time, true);
		pushZFragment(EventBaseFragment.newInstance(mBabyId, ItofooProtocol.BabyEvent.valueOf(info._type), newinfo, date, null));
	}

	private void showRollCallDialog(EventInformation eventinfo)
	{
		// The class name comes from the "class" object of the event body. Without a class name the
		// alert shows only the time, and the user name is added in parentheses only when a class
		// name is present.
		JSONObject checkObj = Network.parseJSONObjectValue(eventinfo._event, "class");
		String className = Network.parseStringValue(checkObj, "classname", null);

		// getTimeFormat follows the device's 12 or 24 hour setting.
		String info = android.text.format.DateFormat.getTimeFormat(getActivity()).format(eventinfo._time.getTime());
		if(!TextUtils.isEmpty(className))
		{
			info += " " + className;
			if(!TextUtils.isEmpty(eventinfo._username))
				info += " ( " + eventinfo._username + " )";
		}

		showAlert(info);
	}

	private void startViewPhotoFragment(int babyid, EventInformation photoEvent)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewPhotoActivity.class);
		intent.putExtra("args", ViewPhotoFragment.createArguments(babyid, photoEvent));
		startActivity(intent);
	}

	private void startEditPhotoActivity(int babyid, EventInformation photoEvent, GregorianCalendar date)
	{
		Intent intent = new Intent();
		intent.setClass(getActionBarBaseActivity(), EditPhotoActivity.class);
		intent.putExtra("args", EditPhotoFragment.createArguments(babyid, photoEvent, date));
		startActivity(intent);
	}

	//詢問使用者是否開啟錄影功能或從檔案選擇
	protected void chooseVideoMenu()
	{
		// Item 0 records a video and item 1 picks a file. Each asks for its permission first and
		// starts the activity only in onGranted, using request codes 2001 and 2002, which
		// onActivityResult uses to route the result.
		ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new ZDialogFragment.OnMenuClickListener()
		{
			@Override
			public void onClickItem(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case 0:		//From Camera
						requestCapturePermission(new PermissionUtility.IPermissionCallback()
						{
							@Override
							public void onGranted()
							{
								// The output Uri is stored before the camera starts so that
								// videoFromCamera can find the file when the result comes back.
								mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
								Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
								startActivityForResult(intent, 2001);
							}
						});
						break;
					case 1:		//From File
						requestExternalStoragePermission(new PermissionUtility.IPermissionCallback()
						{
							@Override
							public void onGranted()
							{
								Intent intent = VideoCapture.buildSelectVideoIntent();
								startActivityForResult(intent, 2002);
							}
						});
						break;
				}
			}
		}).show(getFragmentManager(), "getVideoMenu");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent success)
	{
		// Only 2001 and 2002 are handled here; every other code, including 1002 from
		// startEditVideo, goes to the base class.
		if(requestCode == 2001)
		{
			//From Camera
			videoFromCamera(resultCode, success);
		}
		else if(requestCode == 2002)
		{
			//From File
			videoFromSelect(resultCode, success);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, success);
		}
	}

	private void videoFromCamera(int resultCode, Intent success)
	{
		if(resultCode != Activity.RESULT_OK)
		{
			//VideoCapture失敗，什麼事也不用做。
			return;
		}

		// On an OK result the stored Uri is cleared whether or not it was set; a result that isn't
		// OK returns earlier and leaves it in place.
		if(mCaptureVideoOutFile != null)
		{
			Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);

			//影片錄影後應先跳到新建事件的頁面。
			startEditVideo(mBabyId, mCaptureVideoOutFile);
		}
		mCaptureVideoOutFile = null;
	}

	private void videoFromSelect(int resultCode, Intent success)
	{
		if(resultCode != Activity.RESULT_OK)
		{
			//取得影片失敗。
			return;
		}

		//Get video Uri.
		Uri uri = success.getData();
		// converUri normalizes the picked Uri, and a null result ends here quietly with no
		// message.
		uri = MediaStoreUtility.converUri(uri);

		if(uri == null)
		{
			return;
		}

		//Query the file Path for further process.
		String file = VideoCapture.getPath(getActivity(), uri);

		//Check if we got the file path, otherwise show error message and return.
		if(file == null)
		{
			//Failed to open the file.
			Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
			return;
		}

		//Check if the file is video.
		if(!VideoCapture.isVideoFile(file))
		{
			//The file is not video file.
			Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
			return;
		}

		//Check if the video too long.
		int duration = VideoCapture.getVideoDuration(getActivity(), uri);
		// The checks run in order: path, then file type, then length, and each failure shows its
		// own toast. A duration from getVideoDuration above 30 is refused and 30 is formatted into
		// the message, so 31 is rejected and 30 passes.
		if(duration > 30)
		{
			//The duration exceeds limit.
			String info = getString(R.string.video_too_long);
			info = String.format(info, 30);
			Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
			return;
		}

		//影片錄影後應先跳到新建事件的頁面。
		startEditVideo(mBabyId, uri);
	}

	//啟動影片事件編輯頁面
	private void startEditVideo(int babyId, Uri videoFilePath)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditVideoActivity.class);
		// The new video event is filed under the day on screen, mDate.
		intent.putExtra("args", EditVideoFragment.createArguments(babyId, videoFilePath, mDate));
		startActivityForResult(intent, 1002);
	}

	private void startViewVideoActivity(int babyid, final EventInformation videoEvent)
	{
		boolean canEditable = EventOperation.canEditable(videoEvent);

		Intent intent = new Intent();
		intent.setClass(getActivity(), ViewVideoActivity.class);
		intent.putExtra("args", VideoViewFragment.createArguments(babyid, videoEvent, canEditable));
		startActivity(intent);
	}

	/**
	 * Both update alerts offer a button that opens the app detail page through PackageUtility;
	 * cancel does nothing.
	 */
	private void showUnKnownEventAlert(){
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate, R.string.update, R.string.cancel,
				new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick()
					{
						Context context = getActivity().getApplicationContext();
						PackageUtility.launchAppDetail(context, null);
					}

					@Override
					public void doNegativeClick()
					{

					}
				});
		dlg.show(getFragmentManager(), "unknown_event_alert");
	}

	private void showUpgradeEventAlert(){
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel,
				new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick()
					{
						Context context = getActivity().getApplicationContext();
						PackageUtility.launchAppDetail(context, null);
					}

					@Override
					public void doNegativeClick()
					{

					}
				});
		dlg.show(getFragmentManager(), "upgrade_event_alert");
	}


	private void showAlert(String alertMsg)
	{
		ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(alertMsg, null);
		dlg.show(getFragmentManager(), "show_msg_alert");
	}

	/**
	 * Sections come from the summary types and rows from each section's events; a GroupIndex with
	 * index -1 marks a header row.
	 */
	private class SummaryDetailAdapter extends GroupListAdapter
	{
		@Override
		public int numOfSections()
		{
			return mSummaryDetailData.sectionArray.size();
		}

		@Override
		public int numOfRowsInSection(int section)
		{
			return mSummaryDetailData.sectionArray.get(section).eventArrayList.size();
		}

		/**
		 * Items are not looked up by position; the click handlers find rows through
		 * getGroupIndexByIndex instead.
		 */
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
		public View getSectionView(int section, View convertView, ViewGroup parent)
		{
			ViewHolderHeader holder;
			View view = convertView;
			// A header view is inflated and wired once, then reused. Its click listener reads the
			// section from the tag set on each bind, so a recycled header adds to the section it
			// currently shows.
			if(view == null){
				view = getActivity().getLayoutInflater().inflate(R.layout.babyeventlist_item_header, null);
				holder = new ViewHolderHeader();
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.detail = (TextView) view.findViewById(R.id.detail);
				holder.summary = (ImageView)view.findViewById(R.id.summary);
				holder.summary.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						GroupIndex group = (GroupIndex)v.getTag();
						if(group != null && group.index == -1)
						{
							onClickAddType(getSectionType(group.header));
						}
					}});

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolderHeader)view.getTag();
			}

			// The title shows the section name followed by its event count, such as "Name (3)".
			holder.title.setText(getString(getSectionName(section)) + " (" + getSectionEventCount(section) + ")");

			//Set event detail information.
			holder.detail.setText(null);
			int sectionType = getSectionType(section);
			if (sectionType == ItofooProtocol.BabyEvent.DRINKMILK.getEvent())

			{
				int volume = 0;
				ArrayList<EventInformation> eventList = getSectionEvents(section);
				for (EventInformation eventInfo : eventList)
				{
					// Sums the "vol" field of every event; an event without that field counts as 0
					// through optInt.
					volume += eventInfo._event.optInt("vol");
				}
				holder.detail.setText(String.format(getString(R.string.event_statistic_milk_detail), volume));
			}
			else if (sectionType == ItofooProtocol.BabyEvent.BREAST.getEvent())
			{
				//計算所有事件的哺乳時間
				ArrayList<EventInformation> eventList = getSectionEvents(section);
				int totalBreastFeedingTimeInSec = 0;
				boolean allEventLessThanOneMinute = true;
				for (EventInformation eventInfo : eventList)
				{
					JSONObject dateObject = eventInfo._event.optJSONObject("duration");
					if(dateObject != null)
					{
						// Each event adds its left plus right seconds, rounded down to whole
						// minutes, so 90 and 45 seconds give 135 seconds and add 2. An event under
						// 60 seconds adds 0 and leaves the less-than-one-minute flag set.
						int iSec = dateObject.optInt("left") +dateObject.optInt("right");
						if(iSec >= 60)
							allEventLessThanOneMinute = false;
						totalBreastFeedingTimeInSec += ((iSec) / 60);
					}
				}

				String hourName, minutesName;
				hourName = getString(R.string.event_nurse_hour);
				minutesName = getString(R.string.event_nurse_min);

				String breadtTime = "";
				// No events shows 0 minutes. When every event lacks a duration or stays under 60
				// seconds, the less-than-one-minute text shows. Otherwise the total minutes split
				// into hours and minutes: 135 becomes 2 hours 15 minutes, and 120 becomes 2 hours
				// 0 minutes because the minute part is always appended.
				if(eventList.isEmpty()){
					breadtTime = "0" + minutesName;
				}
				else if(allEventLessThanOneMinute){
					//若所有的哺乳事件都少於1分鐘就顯示小於1分鐘
					breadtTime = getString(R.string.event_nurse_less_then_one_minute);
				}
				else{
					long hours = totalBreastFeedingTimeInSec / 60;
					long minutes = totalBreastFeedingTimeInSec % 60;

					breadtTime = (hours > 0 ? String.format("%d", hours) + hourName : "") +
							(minutes >= 0 ? String.format("%d", minutes) + minutesName : "");
				}

				holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), breadtTime));
			}
			else if (sectionType == ItofooProtocol.BabyEvent.SLEEP.getEvent())
			{
				//計算所有事件的睡眠時間
				ArrayList<EventInformation> eventList = getSectionEvents(section);
				long totalSleepTimeInMinutes = 0;
				for (EventInformation eventInfo : eventList)
				{
					// Only events with "showtime" set to true count; time1 and time2 are parsed
					// and the minutes between them are added through
					// SleepFragment.getSleepMinutesBetween.
					boolean isDurationSelected = Network.parseBooleanExValue(eventInfo._event, "showtime", false);
					if(!isDurationSelected)
						continue;

					JSONObject date1Object = Network.parseJSONObjectValue(eventInfo._event, "time1");
					JSONObject date2Object = Network.parseJSONObjectValue(eventInfo._event, "time2");


					long sleepMinutes = SleepFragment.getSleepMinutesBetween(BabyEvent.parseDateTimeValue(date1Object),
							BabyEvent.parseDateTimeValue(date2Object));

					totalSleepTimeInMinutes += sleepMinutes;
				}

				//顯示分的設定
				String hourName, minutesName;
				hourName = getString(R.string.event_nurse_hour);
				minutesName = getString(R.string.event_nurse_min);

				String dur = "";
				// An empty list shows 0 minutes, and a list where no event counts reaches "0"
				// minutes through the else branch; for example, 135 minutes shows as 2 hours 15
				// minutes. The text uses the breast detail format string.
				if(eventList.isEmpty()){
					dur = "0" + minutesName;
				}
				else{
					long hours = totalSleepTimeInMinutes / 60;
					long minutes = totalSleepTimeInMinutes % 60;

					dur = (hours > 0 ? String.format("%d", hours) + hourName : "") +
							(minutes >= 0 ? String.format("%d", minutes) + minutesName : "");
				}

				holder.detail.setText(String.format(getString(R.string.event_statistic_breast_detail), dur));
			}

			// Visibility and tag are reset on each bind because the view may be recycled.
			// INVISIBLE keeps the header's layout space the same whether or not the button shows.
			holder.summary.setVisibility(View.INVISIBLE);
			holder.summary.setImageResource(R.drawable.listadd);
			holder.summary.setTag(new GroupIndex(section, -1));
			if(shouldShowAddButton(section))
				holder.summary.setVisibility(View.VISIBLE);

			return view;
		}

		@Override
		public View getSectionRowView(GroupIndex group, View convertView, ViewGroup parent)
		{
			// Rows are built by BabyEventListCell with the date always shown and no row marked as
			// last; the whole section list is passed in along with the event.
			ArrayList<EventInformation> eventArray = mSummaryDetailData.sectionArray.get(group.header).eventArrayList;
			EventInformation eventinfo = eventArray.get(group.index);

			boolean showDate = true;
			boolean isLast = false;

			return BabyEventListCell.createCellView(convertView, getActivity(), mBabyInfo, eventinfo, showDate, isLast, eventArray);
		}

		private final class ViewHolderHeader
		{
			TextView title;
			TextView detail;
			ImageView summary;
		}
	}

}
