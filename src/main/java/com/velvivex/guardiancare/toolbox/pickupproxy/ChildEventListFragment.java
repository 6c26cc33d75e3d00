/*
 * Shows one child's event timeline to a pickup proxy as a read-only, pull-to-refresh list grouped
 * by day, and lets the proxy scan a kindergarten QR code. onCreate resolves the baby from the
 * arguments and PickupMinder and builds a filtered EventList. onViewCreated wires pulling down to
 * EventUtility.refreshData and pulling up to getOlderData, and registers a delegate. The delegate
 * rebuilds mGroupData and finishes the refresh through runOnResume. The adapter and the click
 * handler both read the shared mGroupData. Scan results come back through onActivityResult to
 * onBarcodeScanResult, which either opens a browser or hands the code to HandleQRCode.
 */
package com.velvivex.guardiancare.toolbox.pickupproxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.regular.AddBarcodeEventFragment;
import com.velvivex.guardiancare.regular.BabyEventListCell;
import com.velvivex.guardiancare.regular.BabyEventListHeader;
import com.velvivex.guardiancare.regular.EventUtility;
import com.velvivex.guardiancare.regular.HandleQRCode;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.EventList;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ChildEventListFragment extends ZFragment
        implements AdapterView.OnItemClickListener, AbsListView.RecyclerListener,
                   AddBarcodeEventFragment.IAddBarcodeEventCallback {
    /**
     * Key under which newInstance stores the baby id that onCreate reads back.
     */
    private static final String ARG_KEY_BABY_ID = "arg_key_baby_id";
    // 扫码页面的请求码
    private static final int CODE_BARCODE_SCAN = 5001;
    /**
     * The baby id travels in the arguments Bundle, so it survives fragment recreation; onCreate
     * pops the fragment when the id is 0.
     */
    public static ChildEventListFragment newInstance(int baby_id) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, baby_id );
        ChildEventListFragment fragment = new ChildEventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True from onCreate until the first pull-down refresh; onDownToRefresh passes it to
     * EventUtility.refreshData and then clears it.
     */
    boolean isFirst = false;
    /**
     * Set in onCreate and onAddBarcodeEventSuccess, cleared in onDestroyView; when true at
     * onViewCreated, a refresh starts automatically after 500 ms.
     */
    boolean updateBabyData = false;
    int mBabyId;
    BabyInformation mBabyInformation;
    PullToRefreshListView pullToRefreshListView;
    ListView mListView;
    EventListAdapter mAdapter;
    EventList mEventList;
    /**
     * Day-grouped snapshot of mEventList; list positions in the adapter and in onItemClick index
     * into it, and only onViewCreated and onListChanged replace it.
     */
    EventList.EventGroup mGroupData;
    EventListChangeListener mEventListChangeListener;
    ImageView           mBtnBarcodeScan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Event.loadSingleColorMode();
        final Bundle bundle = this.getArguments();
        // Each check below pops the fragment and returns before mEventList is built.
        if(bundle == null){
            popSelfFragment();
            return;
        }
        mBabyId = bundle.getInt(ARG_KEY_BABY_ID);
        if(mBabyId == 0)
        {
            popSelfFragment();
            return;
        }
        mBabyInformation = PickupMinder.getInstance().getBabyById(mBabyId);
        if(mBabyInformation == null)
        {
            popSelfFragment();
            return;
        }
        // The list is registered with BabyEvent here and unregistered in onDestroy; the baby's
        // filter types come from PickupMinder.
        mEventList = new EventList(mBabyId);
        BabyEvent.initializeList(mEventList);
        mEventList.setFilterTypes(PickupMinder.getInstance().getFilterTypesByBabyId(mBabyId));

        // Both flags are set so the first view creation auto-refreshes and that refresh passes
        // isFirst as true.
        isFirst = true;
        updateBabyData = true;
    }
    @Override
    public void onDestroy() {
        // Releases the list registered in onCreate; the view-level delegate was already removed in
        // onDestroyView.
        BabyEvent.unInitializeList(mEventList);
        mEventList = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root is not measured against the container at
        // inflation time.
        View view = inflater.inflate(R.layout.babyeventlist, null);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured because inside the nested anonymous listeners `this` would refer to the
        // listener, not the fragment.
        final BaseFragment self = this;

        super.setBackButton();
        super.setCustomTitle(String.format(getString(R.string.main_pickup_proxy_baby_title), mBabyInformation._name));

        // Replaces the right side of the title bar with the scan button layout.
        super.setRightLLView(R.layout.layout_barcode_scan);
        mBtnBarcodeScan = (ImageView)getRightLLView().findViewById(R.id.barcode_scan);
        mBtnBarcodeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is requested on every tap; the scanner is started only from
                // onGranted, and its result returns through onActivityResult.
                requestCameraPermission(new PermissionUtility.IPermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent();
                        intent.setClass(self.getActivity(), BarcodeScanActivity.class);
                        startActivityForResult(intent, CODE_BARCODE_SCAN);
                    }
                });
            }
        });

        pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.listView);
        mListView = pullToRefreshListView.getRefreshableView();
        // Proxy (true, false) targets the header shown when pulling down, and (false, true)
        // targets the footer; the footer's refreshing label mentions history because pulling up
        // loads older events.
        ILoadingLayout hoverLoadingLayout = pullToRefreshListView.getLoadingLayoutProxy(true, false);
        hoverLoadingLayout.setPullLabel(getString(R.string.main_dragforupdating));
        hoverLoadingLayout.setReleaseLabel(getString(R.string.main_droptoloading));
        hoverLoadingLayout.setRefreshingLabel(getString(R.string.main_loading));

        ILoadingLayout footerLoadingLayout = pullToRefreshListView.getLoadingLayoutProxy(false, true);
        footerLoadingLayout.setPullLabel(getString(R.string.main_dragforupdating));
        footerLoadingLayout.setReleaseLabel(getString(R.string.main_droptoloading));
        footerLoadingLayout.setRefreshingLabel(getString(R.string.main_loading_history));


        // OnRefreshListener2 separates the two directions: pulling down fetches the newest data
        // through onDownToRefresh and pulling up asks the list for older data, with the local copy
        // guarding against mEventList being cleared in onDestroy.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onDownToRefresh();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                EventList list = mEventList;
                if(list == null) {
                    return;
                }
                list.getOlderData();
            }
        });
        pullToRefreshListView.setOnPullEventListener(new SoundPullEventListenerEx<ListView>(pullToRefreshListView.getContext()));

        // getCount reads mGroupData without a null check, so the groups are built before the
        // adapter is attached.
        mGroupData = this.createGroupData();
        mAdapter = new EventListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setRecyclerListener(this);

        // Registered here and removed in onDestroyView, so list callbacks are delivered only while
        // a view exists.
        mEventListChangeListener = new EventListChangeListener();
        mEventList.addDelegate(mEventListChangeListener);
        // After 500 ms, setRefreshing(true) shows the header spinner and fires
        // onPullDownToRefresh; the null check covers a view destroyed during the delay.
        if(updateBabyData) {
            pullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pullToRefreshListView == null) return;
                    pullToRefreshListView.setRefreshing(true);
                }
            }, 500);
        }
    }
    /**
     * Regroups the list's current contents by day; called at view creation and on every list
     * change.
     */
    private EventList.EventGroup createGroupData(){
        return mEventList.generateFilterTypeGroup();
    }
    /**
     * Ignored after onDestroy; the first call passes isFirst true, while later pulls and the
     * onEventNewed or onEventModified calls pass false.
     */
    private void onDownToRefresh(){
        if(mEventList == null) return;
        EventUtility.refreshData(mEventList, mBabyId, isFirst);
        isFirst = false;
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (pullToRefreshListView.isRefreshing()){
            pullToRefreshListView.onRefreshComplete();
        }
    }
    @Override
    public void onDestroyView() {
        // Cleared so that a recreated view, for example after returning from a pushed event page,
        // does not auto-refresh unless onAddBarcodeEventSuccess sets it again.
        updateBabyData = false;
        // The delegate is removed before the view fields are nulled; posted runnables re-check
        // pullToRefreshListView for the same reason.
        mEventList.delDelegate(mEventListChangeListener);
        mEventListChangeListener = null;
        pullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2)null);
        pullToRefreshListView = null;
        mListView.setAdapter(null);
        mListView.setRecyclerListener(null);
        mListView = null;
        mAdapter = null;
        super.onDestroyView();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scan request code is handled; any other code is ignored.
        switch (requestCode) {
            case CODE_BARCODE_SCAN:
                onBarcodeScanResult(resultCode, data);
                break;
        }
    }

    /**
     * Cancelled or empty scans are ignored, and URLs outside the verified domains open in a
     * browser. Deprecated hosts are rewritten and HTTPS is enforced before the kindergarten id is
     * parsed. An id of 0 or an id for another community opens the browser, and only a matching id
     * reaches HandleQRCode.verifyQRCode.
     */
    public void onBarcodeScanResult(int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK && data != null) {
            // The scanner returns the decoded text under the "result" extra.
            String url = data.getStringExtra("result");
            Log.i("BaseFragment-LifeCycle", "BarcodeScanResult url = " + url);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!Network.getInstance().verifyUrlDomain(url)) {
                WebAppUtility.startBrowser(this.requireActivity(), url);
                return;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // The host is rewritten before the HTTPS step so that the later steps see the current
            // host.
            if (Network.isHostDeprecatedUrlCN(host)) {
                url = Network.fixDeprecatedUri(uri);
            }
            url = Network.getInstance().verifyUrlHttps(url);
            // A return of 0 is treated as the URL carrying no kindergarten id for the
            // "qrcode/kindergarten" path.
            int communityId = HandleQRCode.getKindergartenId(url, new String("qrcode/kindergarten"));
            if (communityId == 0) {
                WebAppUtility.startBrowser(this.requireActivity(), url);
                return;
            }
            // Example: if the baby belongs to community 12 and the code yields 15, a mismatch
            // toast is shown and the URL still opens in the browser.
            if(communityId != mBabyInformation._communityId) {
                Toast.makeText(requireContext(), R.string.scan_qrcode_not_match, Toast.LENGTH_SHORT).show();
                WebAppUtility.startBrowser(this.requireActivity(), url);
                return;
            }
            HandleQRCode.verifyQRCode(this, url, communityId, mBabyId, mBabyInformation.getRelation(), true);
        }
    }

    /**
     * The position counts list headers, so the header count is subtracted; with one header,
     * position 0 gives index -1 and is ignored. Day separator rows have groupIndex.index -1 and do
     * nothing. Events in an old version show the upgrade dialog, and other events open only if
     * PickupMinder enables that event type for this baby.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //如果Fragment不在前台，直接返回
        if (!isResumed()) return;
        //Fragment在前台
        int index = i - mListView.getHeaderViewsCount(); // header
        if(index < 0) return;
        EventList.EventGroup group = mGroupData;
        if(group == null) return;
        GroupIndex groupIndex = group.getGroupIndexByIndex(index);
        if(groupIndex != null && groupIndex.index != -1) {
            EventInformation information = group.getValueByGroupIndex(groupIndex);
            if (Event.sInstance.isOldEventVersion(information._event)) {
                showUpgradeEventAlert();
                return;
            }
            //检查该事件类型是否对接送代理开放
            if (PickupMinder.getInstance().isEventTypeEnabledByPickupProxy(mBabyId, information._type)) {
                // Opens the event page read-only through pushEventFragment.
                pushEventFragment(mBabyId, information._type, information, information.getEventDate());
            }
        }
    }
    /**
     * Rows going to the scrap heap call onRecycle on whichever view holder type their tag holds;
     * other tags are left alone.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        Object obj = view.getTag();
        if(obj != null) {
            if(obj instanceof BabyEventListCell.ViewHolderCell) {
                ((BabyEventListCell.ViewHolderCell)obj).onRecycle();
            }else if(obj instanceof BabyEventListHeader.ViewHolderHeader) {
                ((BabyEventListHeader.ViewHolderHeader)obj).onRecycle();
            }
        }
    }
    /**
     * Acts only while a refresh is showing. On success the label for a newest-data pull reports
     * updateCount and the label for a history pull reports count, each with its own wording for
     * zero; any nonzero error shows the failure text. The label goes on the header for newest data
     * and on the footer for history.
     */
    private void setRefreshComplete(final int error, final int count, final int updateCount,
                                    final boolean history, final boolean bUpdateHistory) {
        final PullToRefreshListView pullRefreshListViewThis = pullToRefreshListView;
        if(!pullRefreshListViewThis.isRefreshing()) return;

        String endingString = getString(R.string.main_refreshend);
        if( pullRefreshListViewThis!=null ){
            String strLasted;
            if(error == 0) {
                String format;
                if (!history) {
                    if (updateCount == 0) {
                        format = getString(R.string.main_lastupdatezero);
                    } else {
                        format = getString(R.string.main_lastupdatecount);
                    }
                    // Example: updateCount 3 formats main_lastupdatecount with 3, while 0 selects
                    // main_lastupdatezero, which is still formatted with 0.
                    strLasted = String.format(format, updateCount);
                } else {
                    if (count == 0) {
                        format = getString(R.string.main_lasthistoryzero);
                    } else {
                        format = getString(R.string.main_lastupdatecount);
                    }
                    strLasted = String.format(format, count);
                }
            }else{
                strLasted = getString(R.string.main_refresh_failed);
            }
            if ( !history ) {
                pullRefreshListViewThis.getLoadingLayoutProxy(true, false).setImmediateLabel(strLasted);
            }else{
                pullRefreshListViewThis.getLoadingLayoutProxy(false, true).setImmediateLabel(strLasted);
            }
            // The 800 ms delay keeps the result label visible before the refresh closes; the
            // runnable rereads the field because the view may have been destroyed meanwhile.
            pullRefreshListViewThis.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(pullToRefreshListView == null) return;
                    if (pullToRefreshListView!=null) {
                        // A history load is completed in PULL_FROM_END mode, and afterwards the
                        // mode goes back to BOTH.
                        if(history && pullToRefreshListView.getMode() != PullToRefreshBase.Mode.PULL_FROM_END){
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                        }
                        pullToRefreshListView.onRefreshComplete();
                        if (!history) {
                            // When the newest-data query reports that history also needs updating,
                            // switching to PULL_FROM_END and calling setRefreshing(true) starts a
                            // pull-up load of older events with no user gesture.
                            if (bUpdateHistory) {
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                                pullToRefreshListView.setRefreshing(true);
                            }
                        } else {
                            if(pullToRefreshListView.getMode() != PullToRefreshBase.Mode.BOTH){
                                pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    }
                }
            }, 800);
        }
    }

    @Override
    public void onAddBarcodeEventSuccess() {
        updateBabyData = true;
    }

    /**
     * The positive button opens the app's detail page through PackageUtility with a null second
     * argument; the negative button only dismisses the dialog.
     */
    private void showUpgradeEventAlert() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_upgrade_app, R.string.update, R.string.cancel,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        PackageUtility.launchAppDetail(requireContext(), null);
                    }
                    @Override
                    public void doNegativeClick() {
                    }
                }
        ).show(requireFragmentManager(), "upgrade_event_alert");
    }

    /**
     * The event page is built for the given baby, type, event and date with this fragment as the
     * last argument, then locked with setUnableEdit before it is pushed.
     */
    public void pushEventFragment(int babyId, int eventType, EventInformation event, GregorianCalendar eventcal){
        EventBaseFragment fragment = EventBaseFragment.newInstance(babyId, ItofooProtocol.BabyEvent.valueOf(eventType), event, eventcal, this);
        fragment.setUnableEdit();
        pushZFragment(fragment);
    }

    /**
     * There are two row kinds: type 1 for day separator rows, where groupIndex.index is -1, and
     * type 0 for event rows. getItem and getItemId return fixed values because getView reads
     * mGroupData directly.
     */
    class EventListAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            EventList.EventGroup group =  mGroupData;
            if(group != null) {
                GroupIndex groupIndex = group.getGroupIndexByIndex(position);
                if (groupIndex != null && groupIndex.index == -1) {
                    return 1;
                }
            }
            return 0;
        }
        @Override
        public int getCount() {
            return mGroupData.getGroupCount();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // If the group or its index is missing, convertView is returned unchanged. Separator
            // rows get a summary header that only supplies the day's calendar, with every optional
            // part hidden and every click a no-op. Event rows receive the baby, the event and all
            // of that day's events.
            EventList.EventGroup group = mGroupData;
            if(group != null) {
                GroupIndex groupIndex = group.getGroupIndexByIndex(i);
                if (groupIndex != null) {
                    final GregorianCalendar dayKey = group.getKeyByGroupIndex(groupIndex);
                    ArrayList<EventInformation> dayEventList = group.getEventsByDay(dayKey);
                    if(groupIndex.index == -1){
                        //时间的分割线
                        convertView = BabyEventListHeader.createHeaderView(convertView, getActionBarBaseActivity(), new BabyEventListHeader.ISummaryHeader() {
                            @Override
                            public EventInformation getDailyReadEvent() {
                                return null;
                            }
                            @Override
                            public boolean hasEvaluation() {
                                return false;
                            }
                            @Override
                            public boolean isAlertVisible() {
                                return false;
                            }
                            @Override
                            public boolean isSeeVisible() {
                                return false;
                            }
                            @Override
                            public boolean isSummaryVisible() {
                                return false;
                            }
                            @Override
                            public GregorianCalendar getSummaryCalendar() {
                                return dayKey;
                            }
                            @Override
                            public void onClickDailyReadEvent(GregorianCalendar cal, EventInformation eventInformation) {
                            }
                            @Override
                            public void onClickAlert(GregorianCalendar summaryCalendar) {

                            }
                            @Override
                            public void onClickSee(GregorianCalendar summaryCalendar) {

                            }
                            @Override
                            public void onClickSummary(GregorianCalendar summaryCalendar) {

                            }
                        });
                    }else {
                        EventInformation event = group.getValueByGroupIndex(groupIndex);
                        convertView = BabyEventListCell.createCellView(convertView, getActionBarBaseActivity(), mBabyInformation, event, false, false, dayEventList);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * onListChanged and onQueryV2 defer their work with runOnResume, so mGroupData and the refresh
     * UI change only while the fragment is resumed. New or modified events trigger a newest-data
     * refresh, and the other callbacks are ignored.
     */
    class EventListChangeListener implements EventList.EventListContextDelegate {
        @Override
        public void onListChanged() {
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    mGroupData = createGroupData();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        @Override
        public void onEventNewed(int errorCode, EventInformation event) {
            onDownToRefresh();
        }
        @Override
        public void onEventModified(EventInformation newInformation) {
            onDownToRefresh();
        }
        @Override
        public void onEventDelete(final int errorCode, final EventInformation eventInfo) {

        }
        @Override
        public void onEventAdd(EventInformation eventInfo) {

        }
        @Override
        public void onEventEdit(EventInformation oldInfo, EventInformation newInfo) {

        }
        @Override
        public void onEventStateChange(int errorCode, EventInformation eventInfo) {

        }
        @Override
        public void onQueryRange(int count, ArrayList<EventInformation> eventInfo, int[] time) {
        }
        @Override
        public void onQueryV2(final int error, final int count, final int updateCount, final boolean history, final boolean bUpdateHistory, final BabyEvent.RangeDate range) {
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    setRefreshComplete(error, count, updateCount, history, bUpdateHistory);
                    // The mode is set to BOTH right away; when bUpdateHistory is set, the 800 ms
                    // runnable later switches it to PULL_FROM_END to start the history load.
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            });
        }
    }
}
