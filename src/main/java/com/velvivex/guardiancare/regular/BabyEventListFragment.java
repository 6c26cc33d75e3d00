/*
 * Shows one baby's event timeline in a pull-to-refresh list and is the entry point for adding new
 * events for that baby. onCreate resolves the baby from the id argument and creates its EventList
 * and daily list. createGroupData merges both into mGroupData through the global filter, and the
 * adapter and every position lookup read mGroupData. Pull-down refreshes events and the
 * unread-star query, pull-up loads older events, and onQueryV2 ends the refresh and then loads
 * daily data for the same range. Listeners added in onCreate are removed in onDestroy, and those
 * added in onViewCreated are removed in onDestroyView. Callback results reach the UI through
 * runOnResume, so they run only while the fragment is resumed.
 */
package com.velvivex.guardiancare.regular;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.SharedSetting;
import com.velvivex.guardiancare.entry.EventEntry;
import com.velvivex.guardiancare.setting.InterfaceSettingFragment;
import com.velvivex.guardiancare.setting.SharedSettingFragment;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.event.EventGrouping;
import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.eventparse.MedicineAuthV2;
import com.velvivex.itofoo.eventparse.Questionnaire;
import com.velvivex.itofoo.eventparse.Survey;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPlayManager;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.EditPhotoActivity;
import com.velvivex.itofoolibrary.EditVideoActivity;
import com.velvivex.itofoolibrary.EventUnRead;
import com.velvivex.itofoolibrary.ViewPhotoActivity;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.comment.CommentEventDialog;
import com.velvivex.itofoolibrary.comment.CommentPermission;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.FloatHandle;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.Applications;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyPushMessage;
import com.velvivex.itofoolibrary.data.CommunityPermission;
import com.velvivex.itofoolibrary.data.DailyList;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.data.EventTemplate;
import com.velvivex.itofoolibrary.data.Evolution;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.data.Setting;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.event.EditPhotoFragment;
import com.velvivex.itofoolibrary.event.EditVideoFragment;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.event.ViewPhotoFragment;
import com.velvivex.itofoolibrary.filtermenu.FilterMenu;
import com.velvivex.itofoolibrary.filtermenu.FilterMenuLayout;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.home.EventDayDailyFragment;
import com.velvivex.itofoolibrary.home.EventListFilterFragment;
import com.velvivex.itofoolibrary.home.ProxyBabyUnReadCalendarDialog;
import com.velvivex.itofoolibrary.home.ProxyEventCalendarDialog;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.negotiation.NegotiationUtils;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.CalendarUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as list click, long-click and recycler listener, event and profile delegate, crop handler,
 * network listener, comment callback and template delegate. Each of these roles is registered with
 * its source here, either in onCreate or in onViewCreated.
 */
public class BabyEventListFragment extends CFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.RecyclerListener, BabyEvent.EventModifyedContextDelegate,
		BabyData.BabyProfileDelegate, CropHandler, NetWorkStateListener, CommentEventDialog.ICommentEventCallback, EventTemplate.ITemplateDelegate {
	/**
	 * Entry items in the floating menu get the entry type plus this offset as their id, so they
	 * never collide with the icon id 0 or the pickup id 1. onMenuItemClick subtracts the offset
	 * again; for example, entry 7 becomes item 10008 and then 7 again.
	 */
	private final static int Menu_Item_ID_Entry_BEGIN = 10001;
	private final static int Menu_Item_ID_Icon = 0;
	private final static int Menu_Item_ID_PickupKids_Remind = 1;
	/**
	 * Argument key for the baby id; onCreate reads it with a default of 0.
	 */
	public static final String BABYEVENTLIST_ARG_KEY = "babyid";
    /**
     * showDeleteEventMenu writes the id of the event being deleted into this fragment's own
     * arguments under this key.
     */
    public static final String BABYEVENTLIST_ARG_MENU_DELETEID = "DeleteEventMenuId";
    /**
     * Tag of the delete menu dialog; hideDeleteEventMenu uses it to find and dismiss the dialog on
     * pause.
     */
    public static final String BABYEVENTLIST_MENU_TAG = "deleteEventMenu";
	private BabyInformation mBabyInfo;
	/**
	 * Set by queryBabyStar when any day in the last 30 days has a non-zero unread count.
	 * canShowStar also requires the baby to be in a community.
	 */
	private boolean isStarVisible = false;
	private EventList mEventList;
	private DailyList.BabyDailyList mDailyList;
	private BabyListChangeDelegate mBabyListChangeDelegate;
	private EventListChangeListener mEventListChangeListener;
	private PullToRefreshListView pullToRefreshListView;
	private ListView mListView;
	private View emptyView;
	private FilterMenu mFilterMenu;
	private BabyEventListAdapter mAdapter;
	/**
	 * Filtered and grouped view of mEventList plus mDailyList. It is rebuilt by createGroupData
	 * after list or daily changes, and it maps flat list positions to events and back.
	 */
	private EventList.EventGroup mGroupData;
    private AddMenuHandleListener mAddMenuHandle;
	/**
	 * True only until the first pull-down. onDownToRefresh passes it to EventUtility.refreshData
	 * and then clears it.
	 */
	private boolean isFirst = false;
	/**
	 * Set in onCreate and by onEventSuccess, and cleared in onDestroyView. While it is set,
	 * onViewCreated starts a refresh automatically and onResume skips checkPushMessage.
	 */
	private boolean updateBabyData = false;
	/**
	 * Id of a modified event that arrived while no view existed. onViewStateRestored scrolls to it
	 * and then clears it.
	 */
	private Integer mLastModifyedEvent;

	private ImageButton mTitleBadgeBar;
	private LinearLayout mTitleBar;
	private ImageButton mTitleBarSleep;
	private ImageButton mTitleBarMore;
	private ImageButton mTitleEditBar;

	/**
	 * Set when the baby list reports a change. Once set, showAddEventMenu rebuilds the floating
	 * menu from the new baby data instead of expanding the cached one.
	 */
	private boolean mBabyInfoChanged = false;
	/**
	 * The needs-reply alert currently shown. While it is non-null, checkEventNeedsNotify does not
	 * open a second one.
	 */
	private ZDialogFragment.ZAlertDialogFragment mDlgEventNeedsReplyAlert;
	private NetWorkStateReceiver mNetWorkStateReceiver;
	/**
	 * Photo pick settings. The capture uri inside is saved in onSaveInstanceState so a camera
	 * result can still be handled after the fragment is recreated.
	 */
	private CropParams mCropParams;
	/**
	 * Output uri of a pending camera video. It is saved and restored like the crop uri and read in
	 * videoFromCamera.
	 */
	private Uri mCaptureVideoOutFile = null;
	private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
	private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

	/**
	 * Two prebuilt list headers. mCurHeaderView is the one attached at the moment, and at most one
	 * of them is attached at a time.
	 */
	private View tipNetworkErrView, tipEventParentsDiarySignView, mCurHeaderView;
	private TextView tv_network_error;
	/**
	 * Overlay views added to the activity content next to the floating menu. onMenuCollapse
	 * removes them again.
	 */
	private View mBarcodeScanMenu;
	private View mPickupMenu;


	/**
	 * Only the id is stored. onCreate looks the BabyInformation up again, so a baby that BabyData
	 * no longer knows makes the fragment pop itself.
	 */
	public static BabyEventListFragment newInstance(BabyInformation babyInfo) {
		Bundle args = new Bundle();
		args.putInt(BABYEVENTLIST_ARG_KEY, babyInfo._babyid);
		BabyEventListFragment fragment = new BabyEventListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static BabyEventListFragment newInstance(int babyid) {
		Bundle args = new Bundle();
		args.putInt(BABYEVENTLIST_ARG_KEY, babyid);
		BabyEventListFragment fragment = new BabyEventListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public BabyInformation getBabyInfo() {
		return mBabyInfo;
	}

	public EventList getEventList() {
		return mEventList;
	}

	public DailyList.BabyDailyList getDailyList() {
		return mDailyList;
	}

	public EventList.EventGroup getGroupData() {
		return mGroupData;
	}

	/**
	 * Returns null while there is no event list. The global filter array decides which types
	 * appear. makeNeedTopToday and generateReminderEvent then change the group that
	 * generateFilterGroup just built, so they must run after it and with the same filter.
	 */
	private EventList.EventGroup createGroupData(){
		if(mEventList != null) {
			SparseArray<Boolean> filterArray = EventGrouping.getInstance().getEventListFilterArray();
			EventList.EventGroup groupData = mEventList.generateFilterGroup(mDailyList, filterArray);
			mEventList.makeNeedTopToday(groupData, filterArray);
			mEventList.generateReminderEvent(groupData);
			return groupData;
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Event.loadSingleColorMode();
		// A missing argument gives id 0. If no baby is found, the fragment pops and returns before
		// any listener is registered, and onDestroy skips the matching teardown for the same
		// reason.
		int babyid = getArguments().getInt(BABYEVENTLIST_ARG_KEY, 0);
		mBabyInfo = BabyData.getInstance().getBabyById(babyid);
		if (mBabyInfo == null) {
			popSelfFragment();
			return;
		}
		// The event list is created per baby id here and destroyed by the same id in onDestroy.
		mEventList = BabyEvent.sInstance.createEventList(babyid);
		mDailyList = new DailyList.BabyDailyList();
		isFirst = true;
		updateBabyData = true;
		mBabyListChangeDelegate = new BabyListChangeDelegate();
		BabyData.getInstance().addDelegate(mBabyListChangeDelegate);
		mEventListChangeListener = new EventListChangeListener();
		mEventList.addDelegate(mEventListChangeListener);
		// The same listener also receives push message changes, which are handled in
		// onPushMessageChanged.
		BabyPushMessage.sIntance.addDelegate(mEventListChangeListener);
		// No cropping is done, and up to 9 photos can be picked; onPhotoCropped and
		// showAlertPhotosNumberLimited use the same limit of 9.
		mCropParams = new CropParams();
		mCropParams.crop = false;
		mCropParams.allowMultiple = true;
		mCropParams.multipleLimited = 9;
		// Restores the uris written by onSaveInstanceState, so results from a camera started
		// before recreation still find their output file.
		if (savedInstanceState != null) {
			mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
			mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
		}
		// Loads community permissions ahead of time, because showEventEntryTypeMenu later checks
		// isGuardianEventPermit for some entries.
		if (mBabyInfo != null && mBabyInfo._communityId > 0) {
			CommunityPermission.getInstance().queryCommunityPermit(mBabyInfo._communityId);
		}
	}

	
	@Override
	public void onDestroy() {
		// Undoes the registrations from onCreate in the same pairs. Leaving the list also marks
		// all of this baby's events as read.
		if (mBabyInfo != null) {
			BabyEvent.sInstance.destroyEventList(mBabyInfo._babyid);
			BabyData.getInstance().delDelegate(mBabyListChangeDelegate);
			BabyPushMessage.sIntance.delDelegate(mEventListChangeListener);
			if (mEventList != null) {
				mEventList.delDelegate(mEventListChangeListener);
				mEventList = null;
			}
			mBabyListChangeDelegate = null;
			mEventListChangeListener = null;
			mDailyList = null;
			EventUnRead.INSTANCE.setRead(mBabyInfo._babyid);
		}
		super.onDestroy();
	}
	
	@Override
	public void onEventModifyed(int babyid, EventInformation event) {
		if (mBabyInfo != null && mBabyInfo._babyid == babyid) {
			if (getView() == null) {
				mLastModifyedEvent = event._eventId;
			} else {
				scrollToEvent(event._eventId);
			}
			checkIfFilterTypeExists(event._type);
		}
	}

	/**
	 * The filter array maps an event type to whether it is shown. The toast appears only when the
	 * type has an entry whose value is false; a type with no entry gives no toast. The toast waits
	 * until the fragment is resumed.
	 */
	private void checkIfFilterTypeExists(int type) {
		SparseArray<Boolean> filterArray = EventGrouping.getInstance().getEventListFilterArray();
		if (filterArray != null && filterArray.get(type) != null) {
			if (!filterArray.get(type)){
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						Toast.makeText(getActivity(), R.string.event_list_filter_added_tip, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.babyeventlist, null);
	}

	/**
	 * True when GroupList flags either the network or the web socket as closed; showHeaderTips and
	 * onNetWorkOpen rely on this.
	 */
	public static boolean isNoNetwork(){
		return GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose;
	}

	/**
	 * Inflated again each time the view is created and reused for every later header change.
	 */
	private void createNetworkErrorView(){
		tipNetworkErrView = View.inflate(requireContext(), R.layout.layout_network_error, null);
		tv_network_error = tipNetworkErrView.findViewById(R.id.tv_network_error);
	}

	private void createEventParentsDiarySignView(){
		tipEventParentsDiarySignView = View.inflate(requireContext(), R.layout.list_header_parents_diary_sign, null);
		TextView tv_confirm = tipEventParentsDiarySignView.findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnStar();
			}
		});
	}

	/**
	 * The network error header wins over the diary-sign tip. Its text tells a device without any
	 * connection apart from a server that cannot be reached. When neither applies, no header is
	 * added. Callers must remove the old header first, which onHeaderTipChanged does; otherwise a
	 * second header would be added.
	 */
	private void showHeaderTips(){
		if (isNoNetwork()){
			if (!Network.isNetworkConnected()){
				tv_network_error.setText(R.string.network_error_not_connected);
			} else {
				tv_network_error.setText(R.string.service_error_not_connected);
			}
			mCurHeaderView = tipNetworkErrView;
		} else {
			if (!canShowStar()){
				return;
			}
			mCurHeaderView = tipEventParentsDiarySignView;
		}
		mListView.addHeaderView(mCurHeaderView);
	}

	/**
	 * Removes only the header this fragment tracks, and does nothing before the list exists.
	 */
	private void dismissHeaderTips(){
		if (mListView != null && mCurHeaderView != null) {
			mListView.removeHeaderView(mCurHeaderView);
			mCurHeaderView = null;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.listView);
		// Headers are added to this inner ListView, so click positions must be reduced by its
		// header count.
		mListView = pullToRefreshListView.getRefreshableView();

		// The view is new, so any header from an earlier view must not be treated as attached.
		mCurHeaderView = null;
		createNetworkErrorView();
		createEventParentsDiarySignView();
		showHeaderTips();

		emptyView = view.findViewById(R.id.emptyView);
		TextView emptyText = (TextView)emptyView.findViewById(R.id.emptyText);
		emptyText.setText(R.string.baby_event_list_empty_tip);
		
		// The proxy with (true, false) is the pull-down header loader, and the proxy with (false,
		// true) is the pull-up footer loader used for history.
		ILoadingLayout headerLayout = pullToRefreshListView.getLoadingLayoutProxy(true, false);
		headerLayout.setPullLabel(getString(R.string.main_dragforupdating));
		headerLayout.setReleaseLabel(getString(R.string.main_droptoloading));
		headerLayout.setRefreshingLabel(getString(R.string.main_loading));

		ILoadingLayout footerLayout = pullToRefreshListView.getLoadingLayoutProxy(false, true);
		footerLayout.setPullLabel(getString(R.string.main_dragforupdating));
		footerLayout.setReleaseLabel(getString(R.string.main_droptoloading));
		footerLayout.setRefreshingLabel(getString(R.string.main_loading_history));
		
		// Pull-down refreshes events, the profile and the unread star. Pull-up asks the event list
		// for older data. Both results come back through onQueryV2.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				onDownToRefresh();
				queryBabyStar();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mEventList.getOlderData();
			}
		});

		pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<>(pullToRefreshListView.getContext()));
		
		
		// The group data is built before the adapter is attached, so the first layout already sees
		// the current data.
		mGroupData = createGroupData();
		mAdapter = new BabyEventListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setRecyclerListener(this);

        // These delegates last only as long as the view and are removed in onDestroyView.
        BabyData.getInstance().addBabyProfileDelegate(this);
		GroupList.sInstance.addDelegate(this);
		mNetWorkStateReceiver = new NetWorkStateReceiver();
		mNetWorkStateReceiver.registerReceiver(requireActivity(), this);
		EventTemplate.sInstance.addDelegate(this);
		// A refresh starts automatically 500 ms after the view is created. The null check covers a
		// view destroyed before the delay ends.
		if(updateBabyData) {
			pullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pullToRefreshListView == null) {
						return;
					}
					pullToRefreshListView.setRefreshing(true);
				}
			}, 500);
		}

        mAddMenuHandle = new AddMenuHandleListener();

		// Assumes the host activity is an ActionBarBaseActivity. The bar views built below are
		// attached in setTitleBar on every resume.
		ActionBarBaseActivity baseActivity = (ActionBarBaseActivity) getActionBarBaseActivity();
		FrameLayout rightlayout = baseActivity.getBarRightContainer();
		rightlayout.removeAllViews();
		mTitleBar = (LinearLayout) baseActivity.getLayoutInflater().inflate(R.layout.event_title_bar, null);

		mTitleBarSleep = (ImageButton) mTitleBar.findViewById(R.id.sleep);
		mTitleBarSleep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWakeUp();
			}
		});

		mTitleBarMore = (ImageButton) mTitleBar.findViewById(R.id.more);
		mTitleBarMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnMore();
			}
		});

		LinearLayout centerLayout = baseActivity.getBarCenterContainer();
		centerLayout.removeAllViews();
		mTitleEditBar = (ImageButton) baseActivity.getLayoutInflater().inflate(R.layout.btn_pen, null);
		mTitleEditBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pen button opens the baby profile.
				BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				getOnlineFragment().pushZFragment(pf);
			}
		});

		mTitleBadgeBar = (ImageButton) baseActivity.getLayoutInflater().inflate(R.layout.btn_badge, null);
		mTitleBadgeBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge button opens the same profile screen as the pen.
				BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				getOnlineFragment().pushZFragment(pf);
			}
		});

		if (mBabyInfo == null){
			popSelfFragment();
		}
	}

	/**
	 * Does nothing once onDestroy has cleared the event list. It also queries the baby again, and
	 * that answer arrives in onQueryBaby.
	 */
	private void onDownToRefresh() {
		if (mEventList == null) {
			return;
		}
		EventUtility.refreshData(mEventList, mBabyInfo._babyid, isFirst);
		isFirst = false;
		BabyData.query(mBabyInfo._babyid);
	}

	
	/**
	 * Turns an event id into a group index and then into a flat list position. Nothing happens
	 * when the event is not in the current filtered grouping.
	 */
	private void scrollToEvent(int eventId) {
		if (mGroupData != null) {
			GroupIndex index = mGroupData.getGroupIndexByEvent(eventId);
			if (index != null) {
				int position = mGroupData.getPositionByGroupIndex(index);
				mListView.setSelection(position);
			}
		}
	}
	
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A restored view can still show a refreshing state that no query will finish, so that
		// state is ended here.
		if(pullToRefreshListView.isRefreshing()){
			pullToRefreshListView.onRefreshComplete();
		}
		// Carries out a scroll that onEventModifyed deferred because no view existed at the time.
		if (mLastModifyedEvent != null) {
			scrollToEvent(mLastModifyedEvent);
			mLastModifyedEvent = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		// After this, a recreated view does not refresh automatically unless onEventSuccess sets
		// the flag again, and onResume goes back to checking push messages.
		updateBabyData = false;
		BabyData.getInstance().removeBabyProfileDelegate(this);
		GroupList.sInstance.delDelegate(this);
		EventTemplate.sInstance.delDelegate(this);
		if (mNetWorkStateReceiver != null){
			mNetWorkStateReceiver.unregisterReceiver(requireActivity());
			mNetWorkStateReceiver = null;
		}
		closeDlgEventNeedsReplyAlert();
		dismissHeaderTips();
		hideFloatHandle();
        removeFilterMenu();        
        mAddMenuHandle = null;
        // The listeners and the adapter are detached so the destroyed list no longer calls back
        // into this fragment.
        this.pullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>)null);
        this.pullToRefreshListView = null;
        this.mListView.setAdapter(null);
        this.mListView.setOnItemClickListener(null);
        this.mListView.setOnItemLongClickListener(null);
        this.mListView.setRecyclerListener(null);
        this.mListView = null;
        this.mCurHeaderView = null;
		this.mAdapter = null;

		this.mTitleBar = null;
		// mTitleBar was already cleared above; its buttons still have their listeners removed
		// here.
		this.mTitleBarSleep.setOnClickListener(null);
		this.mTitleBarSleep = null;
		this.mTitleBarMore.setOnClickListener(null);
		this.mTitleBarMore = null;

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bar is rebuilt on each resume because onPause hands it back through restoreTitleBar.
		setTitleBar();
        showFloatHandle(mAddMenuHandle);
		// While an automatic refresh is pending, the push check is skipped, since that refresh
		// reloads the list anyway.
		if (!updateBabyData) {
			checkPushMessage();
		}
		// Evolution badge, unread star, needs-reply alert and sharing settings apply only to
		// babies in a community.
		if (mBabyInfo._communityId > 0) {
			queryBabyEvolution();
			queryBabyStar();
			checkEventNeedsNotify();
			SharedSetting.sInstance.querySharedSetting(mBabyInfo._babyid);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
		restoreTitleBar();
		hideFloatHandle();
		// The floating menu and the delete menu are closed so neither stays open over another
		// screen.
		if (mFilterMenu != null) {
			mFilterMenu.collapse(true);
		}
		hideDeleteEventMenu();
    }

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only non-null uris are written; onCreate reads them back with the same keys.
		if (mCropParams.uri != null) {
			outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
		}
		if (mCaptureVideoOutFile != null) {
			outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
		}
	}

	@Override
	public void onTemplateChanged(String babyKey) {
		// A template change redraws the cells; this is ignored while there is no view.
		if (mAdapter == null) {
			return;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Removes the current header and works out again which one to show. The four wrappers below
	 * all do this, so the header depends only on the current state, not on which wrapper was
	 * called.
	 */
	private void onHeaderTipChanged(){
		if (mListView == null) {
			return;
		}
		dismissHeaderTips();
		showHeaderTips();
	}

	private void showEventParentsDiarySignUnconfirmedTip() {
		onHeaderTipChanged();
	}

	private void dismissEventParentsDiarySignUnconfirmedTip() {
		onHeaderTipChanged();
	}

	private void showNoNetworkTips() {
		onHeaderTipChanged();
	}

	private void dismissNoNetworkTips() {
		onHeaderTipChanged();
	}

	@Override
	public void onNetWorkOpen() {
		// The network came back, but the tip stays while the web socket is still closed.
		if (GroupList.sInstance.isWebSocketClose){
			return;
		}
		dismissNoNetworkTips();
	}

	@Override
	public void onNetWorkClose() {
		showNoNetworkTips();
	}



	/**
	 * Refreshes only when this baby has a push message of type 0 or unread events.
	 */
	private void checkPushMessage(){
		if (BabyPushMessage.sIntance.isBabyHasPushMessage(0, mBabyInfo._babyid) ||
				EventUnRead.INSTANCE.hasUnReadEvent(mBabyInfo._babyid)){
			onDownToRefresh();
		}
	}

	/**
	 * The notify day is the end time if there is one; otherwise it is the day after the event. For
	 * example, an event on the 5th with no end time gives the 6th.
	 */
	private GregorianCalendar getNotifyDayByEventEndTime(GregorianCalendar eventTime, GregorianCalendar eventEndTime){
		if (eventEndTime == null) {
			return CalendarUtility.getNextDay(eventTime);
		} else {
			return eventEndTime;
		}
	}

	/**
	 * Goes through the day groups in the TreeMap's ascending key order and returns the first event
	 * due for a reminder today, or null. Questionnaires qualify when not yet voted; broadcasts
	 * qualify when they need a reply and have no reply relation. Both then need their notify day
	 * to be today. It reads mGroupData without a null check, so the group data must already be
	 * built.
	 */
	private EventInformation findEventNeedsNotify() {
		if (mBabyInfo._communityId <= 0) {
			return null;
		}
		// Events created before this fixed start time are never considered.
		GregorianCalendar startDay = new GregorianCalendar(2023, java.util.Calendar.OCTOBER, 22, 16, 0, 0);
		GregorianCalendar today = new GregorianCalendar();
		TreeMap<GregorianCalendar, ArrayList<EventInformation>> treeMap = mGroupData.getDataTree();
		if (!treeMap.isEmpty()) {
			for (Map.Entry<GregorianCalendar, ArrayList<EventInformation>> entry : treeMap.entrySet()) {
				if (!entry.getValue().isEmpty()) {
					for (EventInformation eventInformation : entry.getValue()) {
						// Skips events of another community and events without a JSON body or a
						// create time.
						if ((eventInformation._communityId != mBabyInfo._communityId)
								|| (eventInformation._event == null)
								|| (eventInformation._createTime == null)
								|| eventInformation._createTime.before(startDay)) {
							continue;
						}
						if (eventInformation._type == ItofooProtocol.BabyEvent.QUESTIONNAIRE.getEvent()) {
							Survey survey = Survey.parse(eventInformation._event);
							if ((survey != null) && (survey.qModel != null)) {
								if (Questionnaire.isVoted(survey.qModel)) {
									continue;
								}
								GregorianCalendar notifyDay = getNotifyDayByEventEndTime(eventInformation._time, survey.qModel.endTime);
								if (CalendarUtility.isSameDay(notifyDay, today)) {
									return eventInformation;
								}
							}
						} else if (eventInformation._type == ItofooProtocol.BabyEvent.BROADCAST.getEvent()) {
							boolean needReply = Network.parseBooleanExValue(eventInformation._event, "needreply", false);
							if (needReply) {
								String replyRelation = Network.parseStringValue(eventInformation._event, "replyrelation", null);
								if (TextUtils.isEmpty(replyRelation)) {
									GregorianCalendar endTime = null;
									// The end time is optional; without it the notify day falls
									// back to the day after the event.
									if (eventInformation._event.has("endtime")) {
										JSONObject object = Network.parseJSONObjectValue(eventInformation._event, "endtime");
										endTime = BabyEvent.parseDateTimeValue(object);
									}
									GregorianCalendar notifyDay = getNotifyDayByEventEndTime(eventInformation._time, endTime);
									if (CalendarUtility.isSameDay(notifyDay, today)) {
										return eventInformation;
									}
								}
							}
						}

					}
				}
			}
		}
		return null;
	}

	/**
	 * dismissAllowingStateLoss lets the dialog close even after the state has been saved, as can
	 * happen during onDestroyView.
	 */
	private void closeDlgEventNeedsReplyAlert(){
		if (mDlgEventNeedsReplyAlert != null){
			mDlgEventNeedsReplyAlert.dismissAllowingStateLoss();
			mDlgEventNeedsReplyAlert = null;
		}
	}

	/**
	 * Called on resume and after every list change. It opens at most one alert. The positive
	 * button opens the event editor for the event that was found.
	 */
	private void checkEventNeedsNotify() {
		EventInformation info = findEventNeedsNotify();
		if (info == null) {
			return;
		}
		if (mDlgEventNeedsReplyAlert != null) {
			return;
		}
		mDlgEventNeedsReplyAlert = ZDialogFragment.ZAlertDialogFragment.newInstance( R.string.baby_event_list_needs_reply, null);
		mDlgEventNeedsReplyAlert.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				pushEventFragment(mBabyInfo._babyid, info._type, info, info.getEventDate());
				closeDlgEventNeedsReplyAlert();
			}

			@Override
			public void doNegativeClick() {
				closeDlgEventNeedsReplyAlert();
			}
		});
		mDlgEventNeedsReplyAlert.show(requireFragmentManager(), "event_needs_reply_alert");
	}
	
	/**
	 * Time of the last refreshData that actually ran; 0 means none has run yet.
	 */
	private long mLastRefreshDataTime = 0L;

	/**
	 * Runs 500 ms later and throttles refreshes to one per 15 seconds. With calls at 0 s, 10 s and
	 * 20 s, the first records the time and refreshes, the second sees 10 s and returns, and the
	 * third sees 20 s and refreshes. The mode is set to pull-from-start so setRefreshing takes the
	 * pull-down path.
	 */
	private void refreshData() {
		pullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshListView == null) {
					return;
				}
				if (mLastRefreshDataTime == 0) {
					mLastRefreshDataTime = System.currentTimeMillis();
				} else {
					long now = System.currentTimeMillis();
					long interval = now - mLastRefreshDataTime;
					if (interval < 15*1000) {
						return;
					} else {
						mLastRefreshDataTime = now;
					}
				}
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				pullToRefreshListView.setRefreshing(true);
			}
		}, 500);
	}

	/**
	 * The result text and the error are ignored. Once resumed, the badge is redrawn from the flag
	 * held in mBabyInfo.
	 */
	public void queryBabyEvolution() {
		Evolution.queryEvolutionState(mBabyInfo, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long handle, String result, int error) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						updateTitleBarBadge();
					}
				});
			}
		});
	}

	private void updateTitleBarBadge() {
		// The badge shows only when the flag is non-null and true.
		mTitleBadgeBar.setVisibility((mBabyInfo != null &&  mBabyInfo._evolution_badge != null && mBabyInfo._evolution_badge) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Asks for unread counts from local midnight 30 days ago to the end of today, in seconds. With
	 * today's midnight at T, start is T − 2592000 and end is T + 86399, that is 23:59:59. Any
	 * non-zero day in the "events" object shows the star. On error the previous state is kept.
	 */
	public void queryBabyStar(){
		GregorianCalendar today = new GregorianCalendar();
		int year = today.get(java.util.Calendar.YEAR);
		int month = today.get(java.util.Calendar.MONTH);
		int day = today.get(java.util.Calendar.DAY_OF_MONTH);

		GregorianCalendar startTime = new GregorianCalendar(year, month, day);
		long start =  (startTime.getTimeInMillis()/1000 - 24*3600*30);
		long end =  (startTime.getTimeInMillis()/1000 + 86399);

		String url = Network.getInstance().getDomainSSLService() + "/v1/baby/{babyid}/stat/event/calendar/";
		url = url.replace("{babyid}", String.valueOf(mBabyInfo._babyid));
		ArrayList<Pair<String, Object>> params = new ArrayList<>();
		params.add(new Pair<>("start", start));
		params.add(new Pair<>("end", end));
		params.add(new Pair<>("type", "unread"));
		Network.getInstance().jsonMethodGet(url,params , new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long handle, final String result, final int error) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0){
							JSONObject jsonObject = Network.parseJSONObject(result);
							boolean isShow = false;
							if (jsonObject != null) {
								JSONObject events = jsonObject.optJSONObject("events");
								if (events != null && events.length() > 0){
									Iterator<String> iterator = events.keys();
									while(iterator.hasNext()) {
										String key = iterator.next();
										if (events.optInt(key) != 0) {
											isShow = true;
											break;
										}
									}
								}
							}
							isStarVisible = isShow;
							// The header is worked out again so the diary-sign tip matches the new
							// star state.
							if (canShowStar()) {
								showEventParentsDiarySignUnconfirmedTip();
							} else {
								dismissEventParentsDiarySignUnconfirmedTip();
							}
						}
					}
				});
			}
		});
	}

	private boolean canShowStar(){
		boolean inCommunity = mBabyInfo._communityId > 0;
		return inCommunity && isStarVisible;
	}

	/**
	 * The calendar view counts months from 1 and GregorianCalendar counts from 0, hence the −1;
	 * March arrives as 3 and becomes 2.
	 */
	private void onBtnStar(){
		new ProxyBabyUnReadCalendarDialog(mBabyInfo._babyid, BabyEventListFragment.this)
				.showCalendar(null, new CalendarView.OnDateSelectedListener() {
					@Override
					public void onDateSelected(Calendar calendar, boolean isClick) {
						if (isClick) {
							GregorianCalendar selectCalendar = new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
							getOnlineFragment().pushZFragment(SummaryFragment.newInstance(mBabyInfo._babyid, selectCalendar));
						}
					}
				});
	}
	
	/**
	 * The start of sleep is kept as a per-baby calendar setting; a null value means the baby is
	 * not sleeping.
	 */
	private GregorianCalendar getSleepingTime() {
		return Setting.sInstance.getCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME");
	}
	
	private boolean isSleeping() {
		return getSleepingTime() != null;
	}
	
	/**
	 * Starting twice is ignored, so the first start time is kept.
	 */
	private void startSleep() {
		if (isSleeping()) {
			return;
		}
		
		
		GregorianCalendar now = new GregorianCalendar();
		Setting.sInstance.setCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME", now);
		showSleep(true);
	}
	
	private void resetSleep() {
		Setting.sInstance.setCalendarSettingByBabyKey(mBabyInfo._babyid, "BABY_SLEEP_RECORD_TIME", null);
	}
	
	/**
	 * The menu index picks the label from STATES, so the wake-up menu array must not have more
	 * entries than STATES. A SLEEP event is built locally from the stored start time to now,
	 * added, scrolled to, and then the stored start is cleared. If the start was cleared in the
	 * meantime, nothing is recorded.
	 */
	private void onWakeUp() {
		final String[] STATES = new String[] {
				getResources().getString(R.string.event_sleep_normal),
				getResources().getString(R.string.event_sleep_peace),
				getResources().getString(R.string.event_sleep_unease)
		};
		
	    ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_wakeup,
	    		new ZDialogFragment.OnMenuClickListener() {
					@Override
					public void onClickItem(DialogInterface arg0, int index) {
						GregorianCalendar time1 = getSleepingTime();
						if (time1 == null) {
							return;
						}
						GregorianCalendar time2 = new GregorianCalendar();
						EventInformation event = new EventInformation();
						event._eventId = 0;
						event._type = ItofooProtocol.BabyEvent.SLEEP.getEvent();
						event._time = (GregorianCalendar) time2.clone();
						event._modifyTime = null;
						event._createTime = null;
						event._state = EventInformation.EventState.Local;
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("type", event._type);
							jsonObject.put("time1", BabyEvent.createJSONObject(time1));
							jsonObject.put("time2", BabyEvent.createJSONObject(time2));
							jsonObject.put("state", STATES[index]);
							jsonObject.put("index", index);
							jsonObject.put("showtime", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						event._event = jsonObject;
						BabyEvent.sInstance.addEvent(mBabyInfo._babyid, event);
						onEventModifyed(mBabyInfo._babyid, event);
						resetSleep();
						showSleep(false);
					}
				});
		menuFragment.show(requireFragmentManager(), "eventMenu");
	}
	
	/**
	 * Menu positions 0, 1 and 2 open calendar, filter and statistics. A click that arrives after
	 * the fragment has paused is ignored.
	 */
	private void onBtnMore() {
		if (mFilterMenu != null) {
			mFilterMenu.collapse(true);
		}
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_list_more_guard, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isResumed()) {
					if (which == 0) {
						onMenuCalendar();
					} else if (which == 1) {
						onMenuFilter();
					} else if (which == 2) {
						onMenuEventSum();
					}
                }
            }
        });
        menuFragment.show(requireFragmentManager(), "menu_event_list_more");
	}

	/**
	 * A clicked date opens that day's summary after a 200 ms delay posted on the fragment view.
	 */
	private void onMenuCalendar() {
		new ProxyEventCalendarDialog(mBabyInfo._babyid, BabyEventListFragment.this, 0, "daily", "all")
				.showCalendar(null, new CalendarView.OnDateSelectedListener() {
					@Override
					public void onDateSelected(Calendar calendar, boolean isClick) {
						if (isClick) {
							GregorianCalendar selectCalendar = new GregorianCalendar(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
							getView().postDelayed(()-> {
								getOnlineFragment().pushZFragment(SummaryFragment.newInstance(mBabyInfo._babyid, selectCalendar));
							}, 200);
						}
					}
				});
	}

	private void onMenuFilter() {
		getOnlineFragment().pushZFragment(EventListFilterFragment.newInstance());
	}

	/**
	 * Opens the statistics web app with a path built from the baby id, the name and the community
	 * id.
	 */
	private void onMenuEventSum() {
		JSONObject jsonObject = Applications.getAppJSONObject(mBabyInfo._applications, "webappeventstatistics");
		JSONObject extra = new JSONObject();
		try {
			extra.put("evolutionurl", "webapp/webappeventstatistics/index.html#/tab/list/eventsta/" + mBabyInfo._babyid + "/" + mBabyInfo._name + "/" + mBabyInfo._communityId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WebAppUtility.startHybridAppByAppJSON(getActivity(), jsonObject, extra);
	}
	
	private void showSleep(boolean isVisible) {
		if (isVisible) {
			mTitleBarSleep.setVisibility(View.VISIBLE);
		} else {
			mTitleBarSleep.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears both bar containers and adds this fragment's views. The badge is centred vertically
	 * and its visibility is refreshed. The sleep icon follows the stored sleep state, and a click
	 * on the title opens the profile.
	 */
	private void setTitleBar() {
		super.restoreCustomTitleBar();
		super.setBackButton();
        ActionBarBaseActivity baseActivity = (ActionBarBaseActivity) getActionBarBaseActivity();
		FrameLayout rightlayout = baseActivity.getBarRightContainer();
		rightlayout.removeAllViews();
		if (mTitleBar != null) {
			rightlayout.addView(mTitleBar);
		}
		LinearLayout centerLayout = baseActivity.getBarCenterContainer();
		centerLayout.removeAllViews();

		if (mTitleEditBar != null) {
			centerLayout.addView(mTitleEditBar);
		}

		if (mTitleBadgeBar != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			centerLayout.addView(mTitleBadgeBar, lp);
			updateTitleBarBadge();
		}

		showSleep(isSleeping());
		super.setCustomTitle(mBabyInfo.getTitle(getActivity()), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				getOnlineFragment().pushZFragment(pf);
			}
		});
	}
	
	/**
	 * Removes only this fragment's right-side bar, lets the activity restore the centre, and
	 * restores the default click listeners.
	 */
	private void restoreTitleBar() {
		super.restoreBackButtonClickListener();
		ActionBarBaseActivity baseActivity = (ActionBarBaseActivity) getActionBarBaseActivity();
		FrameLayout rightlayout = baseActivity.getBarRightContainer();
		if (mTitleBar != null) {
			rightlayout.removeView(mTitleBar);
		}
		baseActivity.restoreBarCenter();
		super.restoreCustomTitleClickListener();
	}
	
	/**
	 * List rows carry their view holder as the tag. Cells and day headers release their resources
	 * when they are recycled.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		Object tag = view.getTag();
		if (tag != null) {
			if (tag instanceof BabyEventListCell.ViewHolderCell) {
				((BabyEventListCell.ViewHolderCell)tag).onRecycle();
			} else if (tag instanceof BabyEventListHeader.ViewHolderHeader) {
				((BabyEventListHeader.ViewHolderHeader)tag).onRecycle();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on header tips are ignored; the remaining positions are shifted to count from the
		// first data row.
		if (!isResumed() || position < mListView.getHeaderViewsCount()) {
			return;
		}
		position = position - mListView.getHeaderViewsCount();
		if (mGroupData != null) {
			GroupIndex index = mGroupData.getGroupIndexByIndex(position);
			// An index of −1 does not point at an event, and such rows are ignored.
			if ((index != null) && (index.index != -1)) {
				EventInformation event = mGroupData.getValueByGroupIndex(index);
				// Events in an older format only offer an app upgrade. Photo and video both open
				// the photo viewer, and roll calls show a dialog. Unknown types ask for an app
				// update, and registered types open their editor. A known type without a
				// registered UI does nothing.
				if (Event.sInstance.isOldEventVersion(event._event)) {
					showUpgradeEventAlert();
				} else {
					if (event._type == ItofooProtocol.BabyEvent.PHOTO.getEvent()) {
						startViewPhotoActivity(mBabyInfo._babyid, event);
					} else if (event._type == ItofooProtocol.BabyEvent.VIDEO.getEvent()) {
						startViewPhotoActivity(mBabyInfo._babyid, event);
					} else if (event._type == ItofooProtocol.BabyEvent.ROLLCALL.getEvent()) {
						showRollCallDialog(event);
					} else {
						ItofooProtocol.BabyEvent evType = ItofooProtocol.BabyEvent.valueOf(event._type);
						Event.EventObject eventObj = Event.getEventObjectByTypeNonNull(evType);
						if ((evType == null) || (evType == ItofooProtocol.BabyEvent._xxEnd) || (eventObj.getType() == ItofooProtocol.BabyEvent._xxEnd)) {
							showUnKnownEventAlert();
						} else if (ItofooApplication.sharedApplication().getEventUICreator().isEventTypeRegistered(evType)==true) {
							pushEventFragment(mBabyInfo._babyid, event._type, event, event.getEventDate());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returning true consumes the long press only when the delete menu or the deletion-request
	 * dialog is shown. Otherwise false lets the normal click handling go on.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isResumed()) {
			return false;
		}
		// The position is shifted by the header count so it indexes the grouped data, as in
		// onItemClick.
		position = position - mListView.getHeaderViewsCount();
		if (mGroupData != null) {
			GroupIndex index = mGroupData.getGroupIndexByIndex(position);
			if ((index != null) && (index.index != -1)) {
				final EventInformation event = mGroupData.getValueByGroupIndex(index);
				if (event != null) {

					boolean enable = EventOperation.canDelete(event);

					// Events of a graduated baby cannot be deleted from here, even when canDelete
					// allows it. Guardian authorisation events older than 72 hours are not deleted:
					// the long press asks the school to delete them.
					boolean over72Hour = EventOperation.isGuardianAuthType(event._type) && EventOperation.isOver72Hour(event);

					// The graduated check runs before the 72-hour check, so a graduated baby's old
					// event gets no dialog at all.
					if (enable && event.isBabyGraduated()){
						enable = false;
					}
					if (enable && over72Hour) {
						showOver72HourDialog(event);
						return true;
					}
					if (enable) {
						showDeleteEventMenu(event);
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Every item of the menu deletes the event. Its id is also kept in the arguments under
     * BABYEVENTLIST_ARG_MENU_DELETEID. The outcome arrives in onEventDelete.
     */
    private void showDeleteEventMenu(final EventInformation event){
        ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_delete, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface arg0, int arg1) {
				int eventId = getArguments().getInt(BABYEVENTLIST_ARG_MENU_DELETEID, 0);
				BabyEvent.deleteEvent(mBabyInfo._babyid, event);
			}
		});
        getArguments().putInt(BABYEVENTLIST_ARG_MENU_DELETEID, (int)event._eventId);
        menuFragment.show(getFragmentManager(), BABYEVENTLIST_MENU_TAG);
    }

	/**
	 * The message text depends on which of the two applications is running. The positive button
	 * sends a deletion request instead of deleting.
	 */
	private void showOver72HourDialog(final EventInformation event) {
		ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
				BaseApplication.sharedApplication().isApplicationGuardianCare()
						? R.string.delete_over_72_hour_for_toddler : R.string.delete_over_72_hour_for_guardian,
				R.string.delete_apply, R.string.cancel, null);
		dlg.setListener(new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				sendDeleteApply(event);
				dlg.dismiss();
			}

			@Override
			public void doNegativeClick() {
				dlg.dismiss();
			}
		});
		dlg.show(requireFragmentManager(), "dlg_delete_over_72_hour_alert");
	}

	/**
	 * Stops with a toast when offline. The progress dialog appears only if the request takes
	 * longer than 1000 ms. Once resumed, the progress is hidden and NegotiationUtils turns the
	 * response and the error into an alert.
	 */
	private void sendDeleteApply(EventInformation event) {
		if (!Network.isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "sendDeleteApply", false, 1000);
		NegotiationUtils.addEventType(event._communityId, mBabyInfo._babyid, event, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long handle, String json, int error) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(requireFragmentManager(), "sendDeleteApply");
						final int errorcode = NegotiationUtils.getErrorCode(json, error);
						NegotiationUtils.showErrorAlert(BabyEventListFragment.this, errorcode);
					}
				});
			}
		});
	}

	/**
	 * Dismisses the delete menu if it is still open, so it does not outlive the pause.
	 */
	private void hideDeleteEventMenu(){
		ZDialogFragment.MenuDialogFragment menuFragment = (ZDialogFragment.MenuDialogFragment) getFragmentManager().findFragmentByTag(BABYEVENTLIST_MENU_TAG);
		if (menuFragment != null) {
			menuFragment.dismiss();
		}

	}
	
	/**
	 * Does nothing unless a refresh is running. The label shows failure on error; otherwise it
	 * shows the new count, or a zero message. History uses eventResultCount and pull-down uses
	 * updateCount; for example, a pull-down with updateCount 3 formats the count text with 3. The
	 * pull-down label goes on the header and the history label on the footer.
	 */
	private void setRefreshComplete( final int eventResultError,  final int eventResultCount, final int updateCount, final boolean history, final boolean historyUpdate){
		if (!pullToRefreshListView.isRefreshing()) {
			return;
		}
		String endTip = getString(R.string.main_refreshend);
		if (eventResultError == 0){
			if ( history ){
				if (eventResultCount==0){
					endTip = getString(R.string.main_lasthistoryzero);
				}else{
					endTip = String.format(getString(R.string.main_lastupdatecount), eventResultCount);
				}
			}else{
				if (updateCount ==0){
					endTip = getString(R.string.main_lastupdatezero);
				}else{
					endTip = String.format(getString(R.string.main_lastupdatecount), updateCount);
				}
			}
		}else{
			endTip = getString(R.string.main_refresh_failed);
		}
		
		if (!history){
			ILoadingLayout head = pullToRefreshListView.getLoadingLayoutProxy(true, false);
			head.setImmediateLabel(endTip);
		}else{
			ILoadingLayout foot =   pullToRefreshListView.getLoadingLayoutProxy(false, true);
			foot.setImmediateLabel(endTip);
		}
		// Finishes 800 ms later so the label can be read. A pull-down that reports historyUpdate
		// starts a history load right away in pull-from-end mode. Once history is done, pulling
		// from both ends is allowed again.
		pullToRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullToRefreshListView == null) {
					return;
				}
				if(history && pullToRefreshListView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END) {
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
				pullToRefreshListView.onRefreshComplete();	
				
				// The empty view is attached only after the first refresh has finished, so the
				// empty tip does not appear before any data has loaded.
				if ( mListView.getEmptyView() == null){
					mListView.setEmptyView(emptyView);
				}
				if (!history){
					if (historyUpdate) {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						pullToRefreshListView.setRefreshing(true);
					}
				}else if ( pullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH){
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}}, 800);
	}
	
	/**
	 * For a 3650-day range, a start in the current calendar month (only the month is compared)
	 * moves to the last day of the previous month, and days is recomputed as whole days from
	 * getStartTime() to now plus one. For example, a gap of 9.5 days gives 9 + 1 = 10.
	 */
	private void queryDailyList(BabyEvent.RangeDate date, final boolean bHistory){
		GregorianCalendar tmpStart = date.getStartTime();
		if (date.days == 3650 ){		
			GregorianCalendar now = new GregorianCalendar();
			if (tmpStart.get(java.util.Calendar.MONTH) == now.get(java.util.Calendar.MONTH) ){
				tmpStart.set(java.util.Calendar.DATE, 1);// set now month first day
				tmpStart.add(java.util.Calendar.DAY_OF_MONTH, -1);//last month last day
			}
			date.days = (int)(( now.getTimeInMillis()-date.getStartTime().getTimeInMillis())/(3600 * 24 * 1000))+1;
		}		
		GregorianCalendar end = date.getEndTime();
		// Moving the end back by 1 ms makes the range stop at 23:59:59.999 of the last day instead
		// of at the next midnight.
		end.add(java.util.Calendar.MILLISECOND, -1);//last day 23:59:59.999
		mDailyList.queryCalendar(mBabyInfo._babyid, tmpStart, end, new Network.OnJsonResult() {
			@Override
			public void onJsonResult(long handle, final String result, final int error) {
				runOnResume(new DoItOnResume() {
					@Override
					public void doIt() {
						if (error == 0){
							// A pull-down replaces the daily data, while a history load adds to
							// it. The grouping is rebuilt after either.
							if (!bHistory) {mDailyList.reset();}
							mDailyList.updateList(result);
							mGroupData = createGroupData();
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
	
	/**
	 * The daily read event of a day is that day's PARENTS_DIARY_SIGN event; null if there is none.
	 */
	public static EventInformation getDailyReadEvent(EventList eList,GregorianCalendar date){
		EventInformation daily = eList.getEventOfDay(date, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent());
		return daily;
	}
	/**
	 * True only when the daily read event has an "evaluation" object with a non-empty "content".
	 */
	public static boolean hasEvaluation(EventList eList,GregorianCalendar date){
		EventInformation daily = getDailyReadEvent(eList, date);
		if (daily!=null && daily._event!=null ){
			JSONObject evaluationJson = Network.parseJSONObjectValue(daily._event, "evaluation");
			if ( evaluationJson!=null &&
					!TextUtils.isEmpty(Network.parseStringValue(evaluationJson, "content", null ))){
				return true;
			}
		}
		return false;
	}
	/**
	 * True when the day has community events and a LEAVE event but no diary sign.
	 */
	public static boolean getAlertVisible(EventList eList,GregorianCalendar date){
		boolean isEven = eList.hasEventsOfDayInCommunity(date);
		if (isEven == true) {
			boolean isNeedAlert = eList.getEventOfDay(date, ItofooProtocol.BabyEvent.PARENTS_DIARY_SIGN.getEvent())==null;//no daily 
			boolean newMust = eList.getEventOfDay(date, ItofooProtocol.BabyEvent.LEAVE.getEvent())!=null;
			if (isNeedAlert&&newMust){return true;}
		}
		return false;
	}
	/**
	 * Opens the comment dialog with no daily event, so it gets the default title.
	 */
	public void onClickAlert(GregorianCalendar itemDate){
		showCommentDialog(this, itemDate, mBabyInfo, null );
	}
	
	/**
	 * A day shows its daily entry only if it has one and is not in the future.
	 */
	public boolean getSeeVisible(DailyList.BabyDailyList dailyList,GregorianCalendar itemDate){
		boolean isHaveDaily = dailyList.hasDaily(itemDate);
		GregorianCalendar now = new GregorianCalendar();
		if (itemDate.getTimeInMillis()> now.getTimeInMillis()) {
			isHaveDaily = false;
		}
		return isHaveDaily;
	}
	/**
	 * Only the last daily object of the day is used. Its "data" array is copied, or an empty array
	 * is passed when there is none. A day with no daily list does nothing.
	 */
	public void onClickSee(GregorianCalendar itemDate){
		ArrayList<JSONObject> listJson = mDailyList.getDailyObject(itemDate);
		if ( listJson == null) { return; }
		JSONArray convertDailyArray = new JSONArray();
		// Get the last one data of daily.
		if ( listJson.size() > 0 ){
			JSONArray dailyArray = listJson.get(listJson.size()-1).optJSONArray("data");
			if ( dailyArray != null && dailyArray.length() > 0 ){
				for (int t =0 ; t< dailyArray.length() ; t++ ){
					convertDailyArray.put(dailyArray.opt(t));
				}
			}
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(itemDate.getTimeInMillis());
		OnlineFragment online = getOnlineFragment();
		online.pushZFragment(EventDayDailyFragment.newInstance(mBabyInfo._babyid, calendar, convertDailyArray));
	}
	public void onClickSummary(GregorianCalendar itemDate){
		OnlineFragment online = getOnlineFragment();
		online.pushZFragment(SummaryFragment.newInstance(mBabyInfo._babyid, itemDate));
	}
	public void onClickEvaluation(GregorianCalendar itemDate, EventInformation dailyReadEvent){
		showCommentDialog(this, itemDate, mBabyInfo, dailyReadEvent);
	}
	
	/**
	 * Without a daily event the title is the default read-today text; with one it is built from
	 * that event. The target fragment is set so the dialog can call back, which here reaches
	 * onCommentEventSuccess.
	 */
	public static void showCommentDialog(BaseFragment me, GregorianCalendar comentDate, BabyInformation baby, EventInformation dailyInfo){
		
		final CommentEventDialog dlg = CommentEventDialog.newInstance(baby._babyid,
																	   comentDate,
																	   baby.getRelation(),
																	   CommentPermission.hasCommentPermission(baby),
																	   dailyInfo);

		if (dailyInfo == null) {
			dlg.setCommentTitle(me.getString(R.string.daily_check_readtoday));
		} else {
			dlg.setCommentTitle(BabyEventListHeader.formatDailyReadString(me.getActivity(), dailyInfo));
		}
		dlg.setCommentExplain(R.string.daily_check_readtoday_tablettitle);
		dlg.setContentHint(R.string.daily_check_readtoday_placeholder);
		dlg.setTargetFragment(me, 0);
		dlg.show(me.getFragmentManager(), "comment_dialog");
	}

	/**
	 * After a comment, the unread star is queried again so the diary-sign tip can go away.
	 */
	@Override
	public void onCommentEventSuccess() {
		runOnResume(new DoItOnResume() {
            @Override
            public void doIt() {
                queryBabyStar();
            }
        });
	}
	
	/**
	 * Only a successful query for this baby replaces mBabyInfo. The bar is redrawn only while
	 * resumed, because onResume redraws it anyway.
	 */
	@Override
	public void onQueryBaby(int babyId, int error) {
		if (mBabyInfo._babyid == babyId) {
			if (error == 0) {
				mBabyInfo = BabyData.getInstance().getBabyById(mBabyInfo._babyid);
				if (isResumed()){
					setTitleBar();
				}
			}
		}
	}
	
	/**
	 * When the baby list changes, the baby is read again and the floating menu is marked for
	 * rebuilding.
	 */
	private class BabyListChangeDelegate implements BabyData.ToddlerCareContextDelegate{
		@Override
		public void onEndWithError(int error, boolean bAdded) {
			mBabyInfo = BabyData.getInstance().getBabyById(mBabyInfo._babyid);
			mBabyInfoChanged = true;
		}
	}
	
	/**
	 * Receives event list and push callbacks. Most of them defer their UI work through
	 * runOnResume.
	 */
	private class EventListChangeListener implements EventList.EventListContextDelegate, BabyPushMessage.ToddlerCarePushDelegate{
		class PushOnResume implements DoItOnResume {
            @Override
            public void doIt() {
                checkPushMessage();
            }
        };
        
		@Override
		public void onPushMessageChanged(int type, int babyid, int param2, int param3) {
			// Only type 0 messages for this baby count. While resumed the check runs at once;
			// while paused, at most one PushOnResume is queued, because the loop looks for an
			// existing one first.
			if ( type == 0 && mBabyInfo._babyid==babyid ){
                if (isResumed()) {
                    new PushOnResume().doIt();
                } else {
                    // Queue the check only once while paused.
                    boolean containsPush = false;
                    for (DoItOnResume doIt: mDoItOnResumeJobs) {
                        if (doIt instanceof PushOnResume) {
                            containsPush = true;
                            break;
                        }
                    }
                    if (!containsPush) {
                        runOnResume(new PushOnResume());
                    }
                }
			}
		}
		
		/**
		 * Rebuilds the grouping, redraws, and checks again whether a needs-reply alert is due.
		 */
		@Override
		public void onListChanged() {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					mGroupData = createGroupData();
					mAdapter.notifyDataSetChanged();
					checkEventNeedsNotify();
				}
			});
		}
		
		@Override
		public void onEventAdd(EventInformation info) {
		}
		
		@Override
		public void onEventDelete(final int error, final EventInformation event) {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					// A successful delete shows nothing. Errors below −10 map to the network
					// message, a few specific codes map to their own messages, and any other code
					// shows the generic failure.
					if (error != 0){
						int id = R.string.delete_fail;
						if (error < -10){
							id = R.string.delete_fail_network;
						}else if (error == 1070) {
							id = R.string.event_pickup_kids_delfail;
						} else if (error == 1076) {
							id = R.string.event_modify_1076;
						} else if (error == -6) {
							id = R.string.send_failure_system_busy;
						}
						showAlert(id);
					}
				}
			});
		}
		
		@Override
		public void onEventNewed(int babyid, EventInformation info) {
			// A new event triggers a pull-down style refresh.
			onDownToRefresh();
		}
		
		@Override
		public void onEventModified(EventInformation info) {
			// A modified event triggers the same refresh as a new one.
			onDownToRefresh();
		}
		
		@Override
		public void onEventEdit(EventInformation from, EventInformation to) {
		}
		
		@Override
		public void onEventStateChange(final int error, final EventInformation event) {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					// Success shows nothing. The listed codes show their messages, other codes
					// show nothing, and the list is redrawn in every case.
					if (error == 0) {
					} else if (error == -6) {
						showAlert(R.string.send_failure_system_busy);
				    } else if (error == 1076) {
				    	showAlert(R.string.event_modify_1076);
				    } else if (error == 1075) {
				    	showAlert(R.string.event_modify_1075);
				    } else if (error == 1079) {
						showAlert(R.string.event_text_length_outrange);
					}
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		@Override
		public void onQueryV2(final int error, final int count, final int updateCount, final boolean history,
				final boolean historyUpdate, final BabyEvent.RangeDate range) {
			runOnResume(new DoItOnResume() {
				@Override
				public void doIt() {
					// setRefreshComplete's delayed step may still change the mode later, for
					// example to load history. On success, daily data for the same range is loaded
					// for community babies.
					setRefreshComplete(error, count, updateCount, history, historyUpdate);
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					if (error == 0){
						if (mBabyInfo != null && mBabyInfo._communityId>0){
							queryDailyList(range, history);
						}
					}
				}
			});
		}
		
		@Override
		public void onQueryRange(int error, ArrayList<EventInformation> eventList, int range[]) {
		}
	}

	/**
	 * Takes the menu layout out of the activity content and clears the menu, so the next
	 * showAddEventMenu builds a new one.
	 */
	private void removeFilterMenu() {
		if (mFilterMenu != null){
	        FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
	        content.removeView(mFilterMenu.getMenuLayout());
	        mFilterMenu.clear();
	        mFilterMenu = null;
		}
	}
	
	/**
	 * Re-expands the cached menu unless the baby data changed. Otherwise the menu is built from
	 * the entry layout saved for this baby, minus switched-off entries, and attached over the
	 * activity content.
	 */
	public void showAddEventMenu() {
		if (mFilterMenu != null && !mBabyInfoChanged) {
			mFilterMenu.expand(true);
			return;
		}
		// Placeholder image used when there is no photo, or while the photo URL loads.
		final int photoPlaceHolder = mBabyInfo.isGirl() ? R.drawable.girl : R.drawable.boy;

	    String photoURL = "";
        if (mBabyInfo._photo != null && !mBabyInfo._photo.isEmpty()) {
            photoURL = String.format("%s/%s", Network.getInstance().getDomainSSL(), mBabyInfo._photo);
        }
        FilterMenuLayout menuLayout = (FilterMenuLayout) getActivity().getLayoutInflater().inflate(R.layout.filter_menu, null);
        FilterMenu.Builder builder = new FilterMenu.Builder(getActivity());
        builder.addIcon(Menu_Item_ID_Icon, photoURL, photoPlaceHolder);
        
        // List of event types the user switched off for this baby; null means none are switched
        // off.
        final ArrayList<Integer> eventSwitchArray = UserProfile.sInstance.getEventEntrySwitchByBabyId(mBabyInfo._babyid);
        ArrayList<Integer> entryArray = getAllEntries();
        ArrayList<Integer> disabledEntryIds = new ArrayList<Integer>();
        
        ArrayList<Integer> mainEntryArray = getMainEntryArray();
        ArrayList<Integer> otherEntryArray = getOtherEntryArray();
        ArrayList<Integer> showMainArray = new ArrayList<Integer>();
        ArrayList<Integer> showOtherArray = new ArrayList<Integer>();
        // Entry 9 is disabled only when every "other" entry is disabled; any other entry is
        // checked on its own.
        for (int i=0; i<entryArray.size(); i++) {
        	Integer entry = entryArray.get(i);
        	// Entry 9 groups the "other" entries.
        	if (entry == 9) {
				if (!isEnableOther(eventSwitchArray, otherEntryArray)) {
					disabledEntryIds.add(entry);
				}
			} else if (!isEnableType(entry, eventSwitchArray)) {
				disabledEntryIds.add(entry);
			}
        }
        // Keeps the saved order: first the main entries, then the other entries, each without
        // disabled ones.
        for (int i=0; i<mainEntryArray.size(); i++) {
			Integer id = mainEntryArray.get(i);
			if (!disabledEntryIds.contains(id)) {
				showMainArray.add(id);
			}
		}
		for (int i=0; i<otherEntryArray.size(); i++) {
			Integer id = otherEntryArray.get(i);
			if (!disabledEntryIds.contains(id)) {
				showOtherArray.add(id);
			}
		}
		// Enabled entries found in neither saved list are added to the end of the main list, so a
		// newly added entry type still shows up.
		for (int i=0; i<entryArray.size(); i++) {
			Integer id = entryArray.get(i);
			if (!disabledEntryIds.contains(id) && !showMainArray.contains(id) && !showOtherArray.contains(id)) {
				showMainArray.add(id);
			}
		}
        // Only main entries become menu items. Other entries are reached through entry 9's
        // submenu. Entries without an entry object are skipped.
        for (int i=0; i<showMainArray.size(); i++) {
        	Integer entry = showMainArray.get(i);
        	EventEntry.EventEntryObject evObj = EventEntry.sInstance.get(entry);
        	if (evObj != null) {
        		builder.addItem(evObj.getType() + Menu_Item_ID_Entry_BEGIN, evObj.getIcon(), evObj.getTitle(), evObj.getBgColor());
        	}
        }
        builder.attach(menuLayout);
        builder.withListener(new FilterMenu.OnMenuChangeListener() {        	
    		@Override
            public void onMenuItemClick(View view, int id) {
    			SoundPlayManager.sInstance.playSound(1);
                if (id == Menu_Item_ID_Icon) {
                    BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyInfo._babyid);
                    getOnlineFragment().pushZFragment(pf);

                } else if (id == Menu_Item_ID_PickupKids_Remind) {
                    pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND);
                } else {
                	id = id - Menu_Item_ID_Entry_BEGIN;
                	showEventEntryTypeMenu(id, eventSwitchArray, otherEntryArray);
                }
            }
			@Override
			public void onMenuExpand() {
			}
			// Collapsing the menu removes the barcode and pickup overlays that showAddEventMenu
			// added.
			@Override
			public void onMenuCollapse() {
                if (mBarcodeScanMenu != null){
                    FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
                    content.removeView(mBarcodeScanMenu);
                    mBarcodeScanMenu = null;
                }
                if (mPickupMenu != null){
                    FrameLayout contentLayout = (FrameLayout) getActionBarBaseActivity().findViewById(android.R.id.content);
                    contentLayout.removeView(mPickupMenu);
                    mPickupMenu = null;
                }
			}
        });
        mFilterMenu = builder.build();

        // Add Edit button in Picture menu.
        FilterMenu.Item picMenuItem = (FilterMenu.Item) mFilterMenu.getItems().get(Menu_Item_ID_Icon);
        // Items keep the order they were added in, so item 0 is the profile icon added first.
        ImageButton Img = (ImageButton)picMenuItem.getView().findViewById(R.id.edit);
        Img.setVisibility(View.VISIBLE);
        Img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BabyProfileFragment pf = BabyProfileFragment.newInstance(mBabyInfo._babyid);
				getOnlineFragment().pushZFragment(pf);
			}
        });

        // The radius is the smaller of half the screen width minus 46 dp and 130 dp. For example,
        // 720 px wide at density 2 gives 360 − 92 = 268 px against 260 px, so 260 px is used.
        if (mFilterMenu.getItems().size() > 0) {
			int mBRadius = ((getResources().getDisplayMetrics().widthPixels/2)
					-WidgetUtility.dp2px(getActivity(), 46));
			int defRaiuds = WidgetUtility.dp2px(getActivity(), 130);
			menuLayout.setExpandedRadius(Math.min(mBRadius, defRaiuds));
        }

        // The menu is added to the activity's content frame so it floats above the whole screen,
        // not only the list.
        FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
        content.addView(menuLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Drops a leftover barcode overlay before adding a new one, so only one is ever attached.
        if (this.mBarcodeScanMenu != null){
            content.removeView(mBarcodeScanMenu);
            this.mBarcodeScanMenu = null;
        }
        if (mBabyInfo._communityId != 0){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View barcodeScanMenu = inflater.inflate(R.layout.barcode_scan_menu, null);
            FrameLayout iconLayout = barcodeScanMenu.findViewById(R.id.barcodeScan);
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickBarcodeScan();
                }
            });
            // The spacer is sized to the expanded menu's diameter so the overlay reserves the
            // circle's area.
            final View spaceView = barcodeScanMenu.findViewById(R.id.item_space);
            ViewGroup.LayoutParams svParams = spaceView.getLayoutParams();
            svParams.width = menuLayout.getExpandedRadius() * 2;
            svParams.height = menuLayout.getExpandedRadius() * 2;
            spaceView.setLayoutParams(svParams);
            content.addView(barcodeScanMenu, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            this.mBarcodeScanMenu = barcodeScanMenu;
        }
        if (this.mPickupMenu != null){
            content.removeView(mPickupMenu);
            this.mPickupMenu = null;
        }
        // The pickup shortcut overlay is added only when pickup reminders are permitted for this
        // baby, sized like the barcode overlay.
        if (Permission.canPickupRemind(mBabyInfo)){
            View pickupMenu = getLayoutInflater().inflate(R.layout.pickup_menu, null);
            FrameLayout iconLayout = pickupMenu.findViewById(R.id.fl_pickup);
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND);
                }
            });
            final View spaceView = pickupMenu.findViewById(R.id.item_space);
            ViewGroup.LayoutParams svParams = spaceView.getLayoutParams();
            svParams.width = menuLayout.getExpandedRadius() * 2;
            svParams.height = menuLayout.getExpandedRadius() * 2;
            spaceView.setLayoutParams(svParams);
            content.addView(pickupMenu, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            this.mPickupMenu = pickupMenu;
        }

		// Expansion is posted so it runs after the new views have been laid out; the null check
		// covers a menu removed in the meantime.
		content.post(new Runnable() {
			@Override
			public void run() {
				if (mFilterMenu == null) {
					return;
				}
				mFilterMenu.expand(true);
			}
		});
	}

	/**
	 * The menu is collapsed first. The scanner starts only once camera permission is granted, and
	 * its result returns under request code 5001.
	 */
	private void onClickBarcodeScan() {
		if (mFilterMenu != null) {
			mFilterMenu.collapse(true);
		}
		requestCameraPermission(new PermissionUtility.IPermissionCallback() {
			@Override
			public void onGranted() {
				startBarcodeScanActivity();
			}
		});
	}

	
	/**
	 * Lists every entry type in the order of initEntryGroupArray.
	 */
	private ArrayList<Integer> getAllEntries() {
		ArrayList<Integer> entryArray = new ArrayList<Integer>();
		for (int i=0; i<EventEntry.initEntryGroupArray.length; i++) {
			Integer type = EventEntry.initEntryGroupArray[i].eeType;
			entryArray.add(type);
		}
		return entryArray;
	}
	
	/**
	 * Uses the positions the user saved for this baby, or the default list when nothing is saved.
	 * The "other" list below is built the same way.
	 */
	private ArrayList<Integer> getMainEntryArray() {
		ArrayList<Integer> mainProtocolArray = UserProfile.sInstance.getEventEntryPositionMainByBabyId(mBabyInfo._babyid);
		if (mainProtocolArray == null) {
			return EventEntry.getDefaultMainArray(mBabyInfo._babyid);
		}
		return EventEntry.convertProtocolIndexToEntry(mainProtocolArray);
	}
	
	private ArrayList<Integer> getOtherEntryArray() {
		ArrayList<Integer> otherProtocolArray = UserProfile.sInstance.getEventEntryPositionOtherByBabyId(mBabyInfo._babyid);
		if (otherProtocolArray == null) {
			return EventEntry.getDefaultOtherArray(mBabyInfo._babyid);
		}
		return EventEntry.convertProtocolIndexToEntry(otherProtocolArray);
	}

	/**
	 * A null switch list means everything is enabled. A group's single type that is switched off
	 * disables it. A group with an array is enabled only if one member is not switched off; for
	 * example, with {A, B} and A off, B keeps it enabled. The entry must exist in mapEntryGroup.
	 */
	public static boolean isEnableType(Integer entry, ArrayList<Integer> switchArray){
        if (switchArray != null) {
			EventEntry.EntryGroup group = EventEntry.sInstance.mapEntryGroup.get(entry);
			if (group.evType != null) {
				if (switchArray.contains(group.evType.getEvent())) {
					return false;
				}
			}
			if (group.evArray != null) {
				for (int i=0;i<group.evArray.length;i++) {
					ItofooProtocol.BabyEvent evType = group.evArray[i];
					if (evType != null && !switchArray.contains(evType.getEvent())) {
						return true;
					}
				}
				return false;
			}
        }
		return true;
	}

	/**
	 * "Other" counts as enabled when any of its entries is enabled, or when there is no switch
	 * list.
	 */
	public static boolean isEnableOther(ArrayList<Integer> switchArray,ArrayList<Integer> otherE){
        if (switchArray != null) {
			for (int i=0; i< otherE.size() ; i++ ){
				if (isEnableType(otherE.get(i),switchArray)){
					return true;
				}
			}
			return false;
        }
        return true;
	}
	
	
	/**
	 * An event is enabled unless its type appears in the switch list.
	 */
	private static boolean isEnabledEvent(ItofooProtocol.BabyEvent event, ArrayList<Integer> switchArray) {
		return (switchArray == null) || (!switchArray.contains(event.getEvent()));
	}
	
	/**
	 * Feed and clean entries open filtered submenus. Sleep, photo, other and video have their own
	 * menus. Entry 22 opens settings, with a choice for community babies. Any other entry opens
	 * its group's event editor, after the community checks for the listed entries.
	 */
	private void showEventEntryTypeMenu(int entry, final ArrayList<Integer> switchArray, final ArrayList<Integer> otherEntry) {
		switch(entry) {
		case 2:
			showEntryMenu(R.array.menu_event_feed, EventEntry.dinnerEntryTypes, switchArray);
			break;
		case 3:
			showSleepMenu();
			break;
		case 4:
			showEntryMenu(R.array.menu_event_clean, EventEntry.cleanEntryTypes, switchArray);
			break;
		case 7:
			showPhotoMenu();
			break;
		case 9:
			showOtherMenu(switchArray, otherEntry);
			break;
		case 12:
			showVideoMenu();
			break;
		case 22:
			if (mBabyInfo._communityId > 0){
				showCommunityBabySettingMenu();
			} else {
				OnlineFragment fragment = getOnlineFragment();
				fragment.pushZFragment(InterfaceSettingFragment.newInstance(mBabyInfo._babyid));
			}
			break;
		default:
			EventEntry.EntryGroup group = EventEntry.sInstance.mapEntryGroup.get(entry);
			if ((group != null) && (group.evType != null)) {
				String alert = null;
				// These entries need the community to permit the guardian event.
				if (entry == 13
						|| entry == 15
						|| entry == 14
						|| entry == 17) {
					// Outside a community these entries are refused. Inside one, the community
					// must permit that event type, and otherwise the alert names the entry.
					if (mBabyInfo._communityId <= 0){
						alert = getString(R.string.baby_not_in_community_tips);
					} else if (!CommunityPermission.getInstance().isGuardianEventPermit(mBabyInfo._communityId, group.evType.getEvent())){
						EventEntry.EventEntryObject eventEntryObject = EventEntry.sInstance.get(entry);
						alert = String.format(getString(R.string.guardian_event_permit_forbid_tips), getString(eventEntryObject.getTitle()));
					}
				}
				if (!TextUtils.isEmpty(alert)) {
					ZDialogFragment.ZAlertFragment.newInstance(getString(R.string.app_name), alert).show(getFragmentManager(), "guardian_event_permit_tips");
				} else {
					if (entry == 13) {
						// For entry 13, a matching event from getMedicineAuthInHour(2 * 60) offers
						// to reuse it instead of starting empty.
						EventInformation info = mEventList.getMedicineAuthInHour(2 * 60);
						if (info != null) {
							showAddMedicineAuthMenu(mBabyInfo._babyid, group.evType, info);
							return;
						}
					}
					pushEventFragment(mBabyInfo._babyid, group.evType);
				}
			}
			break;
		}
	}

	private void showCommunityBabySettingMenu(){
		ZDialogFragment.MenuDialogFragment.newInstance(0, new int[]{R.string.setting_interface, R.string.share_setting}, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which){
					case 0:
						OnlineFragment fragment = getOnlineFragment();
						fragment.pushZFragment(InterfaceSettingFragment.newInstance(mBabyInfo._babyid));
						break;
					case 1:
						getOnlineFragment().pushZFragment(SharedSettingFragment.newInstance(mBabyInfo._babyid));
						break;
					default:
						break;
				}
			}
		}).show(requireFragmentManager(), "tag_baby_setting_menu");
	}

	// In: babyEvent: Medicine Type.
	//     info: last registered medicine info.
	private void showAddMedicineAuthMenu(final int babyId, final ItofooProtocol.BabyEvent babyEvent, final EventInformation info) {
		// When the earlier event has a photo, there are three choices: new, reuse with parameters
		// kept, and reuse without them. Otherwise only new and reuse without parameters are
		// offered.
		if (MedicineAuthV2.parseByJSONObject(info._event).checkMedicineWithPhoto()) {
			ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_medicine_add_with_photo, new ZDialogFragment.OnMenuClickListener() {
				@Override
				public void onClickItem(DialogInterface arg0, int which) {
					arg0.dismiss();
					switch (which) {
						case 0:
							addMedicineNewOne(babyId, babyEvent);
							break;
						case 1:
							addMedicineWithOldOne(babyId, babyEvent, info, true);
							break;
						case 2:
							addMedicineWithOldOne(babyId, babyEvent, info, false);
							break;
						default:
							break;
					}
				}
			});
			menuFragment.show(getFragmentManager(), "menu_event_medicine_auth_v2");
			return;
		}
        ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_medicine_add, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface arg0, int which) {
            	arg0.dismiss();
                switch (which) {
                	case 0:
                		addMedicineNewOne(babyId, babyEvent);
                		break;
                	case 1:
                		addMedicineWithOldOne(babyId, babyEvent, info, false);
                		break;
                	default:
                		break;
                }
            }
        });
        menuFragment.show(getFragmentManager(), "menu_event_medicine_auth_v2");
	}

	private void addMedicineNewOne(int babyId, ItofooProtocol.BabyEvent babyEvent) {
		pushEventFragment(babyId, babyEvent);
	}

	/**
	 * Builds a local event of the same type stamped now and copies the old JSON after reset to the
	 * new time. keepParams decides what survives the reset. The event date comes from getIntDate
	 * of the new time.
	 */
	private void addMedicineWithOldOne(int babyId, ItofooProtocol.BabyEvent babyEvent, EventInformation oldInfo, boolean keepParams) {
		EventInformation info = new EventInformation();
		info._type = oldInfo._type;
		info._time = new GregorianCalendar();
		info._state = EventInformation.EventState.Local;
		info._userId = Network.getInstance().getUserId();
		MedicineAuthV2 medicineAuth = MedicineAuthV2.parseByJSONObject(oldInfo._event);
		medicineAuth.reset(info._time, keepParams);
		info._event = medicineAuth.encodeToJSONObject();
		GregorianCalendar eventDate = BabyEvent.getIntDate(info._time, true);
		pushEventFragment(babyId, babyEvent.getEvent(), info, eventDate);
	}

	/**
	 * Labels and entryArray are parallel arrays, and only enabled types are listed. The clicked
	 * label is mapped back by matching its text, so labels must be unique. With [A, B, C] and B
	 * off, the second item's label matches index 2 and opens C.
	 */
	private void showEntryMenu(int arrayRes, final ItofooProtocol.BabyEvent[] entryArray, ArrayList<Integer> switchArray) {
		final CharSequence[] ids = getResources().getTextArray(arrayRes);
		ArrayList<CharSequence> enabledIds = new ArrayList<CharSequence>();
		for (int i=0; i<entryArray.length; i++) {
			boolean enabled = isEnabledEvent(entryArray[i], switchArray);
			if (enabled) {
				enabledIds.add(ids[i]);
			}
		}
		final CharSequence[] enabledArray = new CharSequence[enabledIds.size()];
		for (int i=0; i<enabledIds.size(); i++) {
			enabledArray[i] = enabledIds.get(i);
		}
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(0, enabledArray, new ZDialogFragment.OnMenuClickListener() {
			@Override
			public void onClickItem(DialogInterface arg0, int which) {
				arg0.dismiss();
				CharSequence title = enabledArray[which];
				int index = -1;
				for (int i=0; i<ids.length; i++) {
					if (ids[i].equals(title)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					pushEventFragment(mBabyInfo._babyid, entryArray[index]);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		menuFragment.show(getFragmentManager(), "entryMenu");
	}
	
	/**
	 * While the baby is sleeping, the entry goes straight to wake-up instead of the sleep menu.
	 */
	private void showSleepMenu() {
		if (isSleeping()) {
			onWakeUp();
			return;
		}
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_event_sleep, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface arg0, int which) {
            	arg0.dismiss();
                switch (which) {
                	case 0:
                    	startSleep();
                    	break;
                	case 1:
                		pushEventFragment(mBabyInfo._babyid, ItofooProtocol.BabyEvent.SLEEP);
                		break;
                	default:
                		break;
               }
       			mAdapter.notifyDataSetChanged();
            }
        });
		
		menuFragment.show(getFragmentManager(), "sleepMenu");
	}

	/**
	 * Dismisses every added DialogFragment in this fragment manager, not only menus.
	 */
	public void dismissMenuDialog() {
		List<Fragment> list = getFragmentManager().getFragments();
		for (Fragment f : list) {
			if (f instanceof DialogFragment && f.isAdded()) {
				((DialogFragment)f).dismiss();
			}
		}
	}
	
	/**
	 * Menu labels run parallel to enabledEntries, so the clicked index picks the entry, which is
	 * then handled like a top-level entry. An entry without an entry object leaves resource 0 in
	 * its slot.
	 */
	private void showOtherMenu(final ArrayList<Integer> switchArray, final ArrayList<Integer> otherEntry) {
		ArrayList<Integer> enabledEntries = new ArrayList<Integer>();
		for (int i=0; i<otherEntry.size(); i++) {
			Integer entry = otherEntry.get(i);
			if (isEnableType(entry, switchArray)) {
				enabledEntries.add(entry);
			}
		}
		int[] menuRes = new int[enabledEntries.size()];
		for (int i=0; i<enabledEntries.size(); i++) {
			Integer entry = enabledEntries.get(i);
			EventEntry.EventEntryObject evObj = EventEntry.sInstance.get(entry);
			if (evObj != null) {
				menuRes[i] = evObj.getPrimaryTitle();
			}
		}
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(0, menuRes, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface arg0, int which) {
            	arg0.dismiss();
            	Integer eventType = enabledEntries.get(which);
            	if (eventType != null) {
            		showEventEntryTypeMenu(eventType, switchArray, otherEntry);
                }
            }
        });
		
		menuFragment.show(getFragmentManager(), "otherMenu");
	}
	
	/**
	 * Camera results use request code 128 and gallery results use 127; both return through the
	 * crop handling in onActivityResult. From TIRAMISU on the system picker intent is used,
	 * otherwise the in-app picker with the multi-select limit.
	 */
	private void showPhotoMenu() {
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface arg0, int which) {
				switch (which) {
				case 0:
					requestCapturePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							Intent intent = CropHelper.buildCaptureIntent(getCropParams());
							getOnlineFragment().startActivityForResult(intent, 128);
						}
					});
					break;
				case 1:
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
								getCropParams().isMatisse = false;
								Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
								getOnlineFragment().startActivityForResult(intent, 127);
							} else {
								getCropParams().isMatisse = true;
								CropHelper.startImagePicker(BabyEventListFragment.this, getCropParams().multipleLimited, 127);
							}
						}
					});
					break;
				default:
				}
            }
        });
		menuFragment.show(getFragmentManager(), "getPhotoMenu");
	}
	
	/**
	 * The camera output uri is kept in a field so onSaveInstanceState can save it. Capture returns
	 * under 2001 and picking under 2002.
	 */
	private void showVideoMenu() {
		ZDialogFragment.MenuDialogFragment menuFragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface arg0, int which) {
				switch (which) {
				case 0:
					requestCapturePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
							Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
							getOnlineFragment().startActivityForResult(intent, 2001);
						}
					});
					break;
				case 1:
					requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
						@Override
						public void onGranted() {
							Intent intent = VideoCapture.buildSelectVideoIntent();
							getOnlineFragment().startActivityForResult(intent, 2002);
						}
					});
					break;
				default:
				}
            }
        });
		menuFragment.show(getFragmentManager(), "getVideoMenu");
	}
	
	/**
	 * Shows the event time, then the class name if there is one. The user name is added only when
	 * a class name is present.
	 */
	private void showRollCallDialog(EventInformation event) {
		JSONObject eventObj = event._event;
		JSONObject classObj = Network.parseJSONObjectValue(eventObj, "class");
		String classname = Network.parseStringValue(classObj, "classname", null);
		Date date = event._time.getTime();
		java.text.DateFormat df = DateFormat.getTimeFormat(getActivity());
		String timeString = df.format(date);
		if (!TextUtils.isEmpty(classname)) {
			timeString += " " + classname;
			if (!TextUtils.isEmpty(event._username)) {
				timeString += " ( " + event._username + " )";
			}
		}
		showAlert(timeString);
	}
	
	/**
	 * A single photo goes straight to the photo editor.
	 */
	@Override
	public void onPhotoCropped(Uri uri) {
		if (uri == null) {
			return;
		}
		startEditPhotoActivity(mBabyInfo._babyid, uri);
	}
	
	/**
	 * Nothing is opened when no uris arrive; more than 9 shows the limit toast.
	 */
	@Override
	public void onPhotoCropped(Uri[] uris) {
		if (uris == null || uris.length == 0) {
			return;
		}
		if (uris.length > 9) {
			showAlertPhotosNumberLimited();
		}
		startEditPhotoActivity(mBabyInfo._babyid, uris);
	}
	
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	private void showAlertPhotosNumberLimited() {
		String title = String.format(getString(R.string.max_photo_alert), 9);
		Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // An edited photo or video returns under 1002. A negative event id is passed to
        // scrollToAddedEvent, which maps it from a local id to the saved event. The scroll waits
        // until resume, and the user is told if a filter hides photos.
        if (requestCode == 1002){
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("args");   
                    if (bundle != null) {
                        final int eventId = bundle.getInt("eventId");
                        if (eventId < 0) {
                            addDoItOnResumeJob(new DoItOnResume() {
                                @Override
                                public void doIt() {
                                    scrollToAddedEvent(eventId);
                                }
                            });
                            checkIfFilterTypeExists(ItofooProtocol.BabyEvent.PHOTO.getEvent());
                        }
                    }
                }
            }
        } else if (requestCode == 2001) {
        	videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
        	videoFromSelect(resultCode, data);
        } else if (requestCode == 5001) {
			onBarcodeScanResult(resultCode, data);
        } else {
        	// Any other request code goes to the base class and to the crop helper, which handles
        	// the 127 and 128 photo requests.
        	super.onActivityResult(requestCode, resultCode, data);
            CropHelper.handleResult(this, requestCode, resultCode, data);
        }
	}
	
	/**
	 * Opens the editor for the captured file only on success, then clears the stored uri.
	 */
	private void videoFromCamera(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (mCaptureVideoOutFile != null) {
			Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
			startEditVideo(mBabyInfo._babyid, mCaptureVideoOutFile);
		}
		mCaptureVideoOutFile = null;
	}
	/**
	 * A picked video is rejected when it is not a video file or when getVideoDuration returns more
	 * than 30. A path that cannot be resolved shows an open-failure toast.
	 */
	private void videoFromSelect(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri videoUri = data.getData();
			videoUri = MediaStoreUtility.converUri(videoUri);
			if (videoUri != null) {
				String path = VideoCapture.getPath(getActivity(), videoUri);
				if (path != null) {
					if (!VideoCapture.isVideoFile(path)) {
						Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
					} else {
						long duration = VideoCapture.getVideoDuration(getActivity(), videoUri);
						if (duration > 30) {
							String title = String.format(getString(R.string.video_too_long), 30);
							Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
						} else {
							startEditVideo(mBabyInfo._babyid, videoUri);
						}
					}
				} else {
					Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * The id may be a local one. If no event has it, getAddedEventByLocalId gives the saved id,
	 * and 0 means no mapping exists.
	 */
	private void scrollToAddedEvent(int eventId) {
		if (mEventList == null) {
			return;
		}
		EventInformation event = mEventList.eventWithID(eventId);
		if (event != null) {
			scrollToEvent(event._eventId);
		} else {
			int realEventId = mEventList.getAddedEventByLocalId(eventId);
			if (realEventId != 0) {
				event = mEventList.eventWithID(realEventId);
				if (event != null) {
					scrollToEvent(event._eventId);
				}
			}
		}
	}
	
	/**
	 * Assumes the host activity is MainActivity; all screens are pushed through its online
	 * fragment.
	 */
	private OnlineFragment getOnlineFragment() {
		return ((MainActivity)getActionBarBaseActivity()).getOnlineFragment();
	}
	
	/**
	 * Opens an empty editor for the given event type.
	 */
	private void pushEventFragment(int babyId, ItofooProtocol.BabyEvent babyEvent) {
		OnlineFragment fragment = getOnlineFragment();
		fragment.pushZFragment(EventBaseFragment.newInstance(babyId, babyEvent, null, null, this));
	}
	
	/**
	 * Opens the editor for an existing or prefilled event, with the day it belongs to.
	 */
	public void pushEventFragment(int babyId, int eventType, EventInformation event, GregorianCalendar eventDate) {
		OnlineFragment fragment = getOnlineFragment();
		fragment.pushZFragment(EventBaseFragment.newInstance(babyId, ItofooProtocol.BabyEvent.valueOf(eventType), event, eventDate, this));
	}
	
	/**
	 * Opens the viewer through the online fragment with request code 1001.
	 */
	private void startViewPhotoActivity(int babyId, EventInformation photoEvent) {
		Intent intent = new Intent();
	    intent.setClass(getActivity(), ViewPhotoActivity.class);
	    intent.putExtra("args", ViewPhotoFragment.createArguments(babyId, photoEvent));
	    getOnlineFragment().startActivityForResult(intent, 1001);
	}
	
	private void startEditPhotoActivity(int babyId, Uri uri) {
		Intent intent = new Intent();
	    intent.setClass(getActivity(), EditPhotoActivity.class);
	    intent.putExtra("args", EditPhotoFragment.createArguments(babyId, uri));
	    getOnlineFragment().startActivityForResult(intent, 1002);
	}
	
	private void startEditPhotoActivity(int babyId, Uri[] uris) {
		Intent intent = new Intent();
	    intent.setClass(getActivity(), EditPhotoActivity.class);
	    intent.putExtra("args", EditPhotoFragment.createArguments(babyId, uris));
	    getOnlineFragment().startActivityForResult(intent, 1002);
	}
	
	/**
	 * Started from this fragment itself, so the result comes to this onActivityResult under 1002,
	 * like a photo edit.
	 */
	private void startEditVideo(int babyId, Uri uri) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditVideoActivity.class);
		intent.putExtra("args", EditVideoFragment.createArguments(babyId, uri, null));
		startActivityForResult(intent, 1002);
	}
	
	/**
	 * The viewer is opened in edit mode only when canEditable allows it for this event.
	 */
	private void startViewVideoActivity(int babyId, EventInformation videoEvent) {
	    boolean isEditVideo = EventOperation.canEditable(videoEvent);
	    Intent intent = new Intent();
	    intent.setClass(getActivity(), ViewVideoActivity.class);
	    intent.putExtra("args", VideoViewFragment.createArguments(babyId, videoEvent, isEditVideo));
	    startActivityForResult(intent, 1001);
	}
	
	private void startBarcodeScanActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), BarcodeScanActivity.class);
        getOnlineFragment().startActivityForResult(intent, 5001);
	}

	/**
	 * An empty result does nothing. URLs outside the app's domains open in the browser. Own URLs
	 * get their old host replaced and https enforced. A kindergarten code that matches this baby's
	 * community is verified in the app. A code for another community shows a toast and then opens
	 * in the browser, as do URLs without a code.
	 */
	private void onBarcodeScanResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		String url = data.getStringExtra("result");
		Log.i("BaseFragment-LifeCycle", "BarcodeScanResult url = " + url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!Network.getInstance().verifyUrlDomain(url)) {
			WebAppUtility.startBrowser(requireActivity(), url);
			return;
		}
		Uri urlUri = Uri.parse(url);
		String urlStr = Network.isHostDeprecatedUrlCN(urlUri.getHost()) ? Network.fixDeprecatedUri(urlUri) : url;
		urlStr = Network.getInstance().verifyUrlHttps(urlStr);
		int kindergarten = HandleQRCode.getKindergartenId(urlStr, "qrcode/kindergarten");
		if (kindergarten != 0) {
			if (kindergarten == mBabyInfo._communityId){
				HandleQRCode.verifyQRCode(getOnlineFragment(), urlStr, kindergarten, mBabyInfo._babyid, mBabyInfo.getRelation(), false);
				return;
			} else {
				Toast.makeText(requireContext(), R.string.scan_qrcode_not_match, Toast.LENGTH_SHORT).show();
			}
		}
		WebAppUtility.startBrowser(requireActivity(), urlStr);
	}

	/**
	 * Makes the next view creation refresh automatically and skip the push check on resume.
	 */
	@Override
	public void onEventSuccess() {
        updateBabyData = true;
	}
	
	/**
	 * Each tap on the floating handle removes any old menu first, so showAddEventMenu always
	 * builds a new one. For community babies it also reloads permissions and the profile, and
	 * shows the unshared tip once when nothing is shared. The stored flag records that the tip was
	 * shown.
	 */
	private class AddMenuHandleListener implements FloatHandle.FloatHandleListener {
        @Override
        public void onClick(){
            SoundPlayManager.sInstance.playSound(2);
            removeFilterMenu();
            showAddEventMenu();
            if (mBabyInfo != null && mBabyInfo._communityId>0){
            	CommunityPermission.getInstance().queryCommunityPermit(mBabyInfo._communityId);
				BabyData.query(mBabyInfo._babyid);
				boolean needShowTip = Setting.sInstance.getBooleanSettingByBabyKey(mBabyInfo._babyid, "BABY_EVENT_SHARE_TO_COMMUNITY_TIP", false);
				JSONArray shared = SharedSetting.sInstance.getSharedSettingByBabyId(mBabyInfo._babyid);
				boolean noShared = shared == null || shared.length() == 0;
				if (!needShowTip && noShared){
					showAlert(R.string.event_unshared_tip);
					Setting.sInstance.setBooleanSettingByBabyKey(mBabyInfo._babyid, "BABY_EVENT_SHARE_TO_COMMUNITY_TIP", true);
				}
            }
        }
	}
	
	/**
	 * Both buttons close the dialog; the positive one opens the app's detail page so it can be
	 * updated.
	 */
	private void showUnKnownEventAlert() {
		ZDialogFragment.ZAlertOkCancelFragment alertFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_app_needupdate, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
			}

			@Override
			public void doNegativeClick() {
				
			}
		});
		alertFragment.show(getFragmentManager(), "unknown_event_alert");
	}
	
	/**
	 * Same flow as the unknown-event alert, with the old-format message.
	 */
	private void showUpgradeEventAlert() {
		ZDialogFragment.ZAlertOkCancelFragment alertFragment = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel, new ZDialogFragment.OnDialogButtonClickListener() {

			@Override
			public void doPositiveClick() {
				PackageUtility.launchAppDetail(getActivity().getApplicationContext(), null);
			}

			@Override
			public void doNegativeClick() {
				
			}
		});
		alertFragment.show(getFragmentManager(), "upgrade_event_alert");
	}
	
	/**
	 * Shows a message given as a string resource.
	 */
	private void showAlert(int msgId) {
		ZDialogFragment.ZAlertViewFragment alertFragment = ZDialogFragment.ZAlertViewFragment.newInstance(msgId);
		alertFragment.show(getFragmentManager(), "show_msgid_alert");
	}
	
	/**
	 * Shows a message given as ready-made text, as built by showRollCallDialog.
	 */
	private void showAlert(String msg) {
		ZDialogFragment.ZAlertDialogFragment alertFragment = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
		alertFragment.show(getFragmentManager(), "show_msg_alert");
	}
	
	/**
	 * The crop helper runs in the context of this fragment; cancel and failure need no action
	 * here.
	 */
	@Override
	public BaseFragment getCropContext() {
		return this;
	}
	
	@Override
	public void onCropCancel() {
	}
	
	@Override
	public void onCropFailed(String message) {
	}
}
