/*
 * Shows one baby's health exam records in a pull-to-refresh list, grouped into date sections, and
 * lets the user add, open or delete a record. The fragment reads "babyid" from its arguments and
 * asks the shared HealthExamHistory singleton for fresh data. It registers as that singleton's
 * delegate for the lifetime of its view, so results come back through onHealthExamDataChanged and
 * onHealthExamDelete. Both callbacks switch the inner adapter from its first local load to the
 * singleton's historyMap. Taps open HealthExamDetialFragment, and long presses lead to a delete
 * request that the singleton carries out.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.HealthExamHistory;
import com.velvivex.itofoolibrary.grouplist.GroupIndex;
import com.velvivex.itofoolibrary.grouplist.GroupListAdapter;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.GuardianCareService;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.storage.CoreDataHealthExamHistory;
import com.velvivex.itofoolibrary.util.TCUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.json.JSONObject;

public class HealthExamFragment extends ZFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HealthExamHistory.IHealthExamHistoryDelegate {
    /**
     * Stays 0 when no arguments are set; it selects the records to load and filters every delegate
     * callback.
     */
    private int mBabyId;
    private ListView mListView;
    private HealthExamAdapter mAdapter;
    /**
     * Added to the list's parent so ListView.setEmptyView can show it in the list's place when the
     * adapter has no items.
     */
    private View emptyView;
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * The bundle is kept as the fragment's arguments and is later forwarded unchanged by the add
     * button, so it is expected to carry "babyid".
     */
    public static HealthExamFragment newInstance(Bundle arg) {
        HealthExamFragment f = new HealthExamFragment();
        f.setArguments(arg);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBabyId = bundle.getInt("babyid", 0);
        }
        // Runs before onViewCreated has called addDelegate, so this request's outcome is only seen
        // through the delegate if it arrives after the view is set up.
        HealthExamHistory.sInstance.updateHealthExamHistory(mBabyId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pulltorefreshlistview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When hosted inside VaccineHealthTabsFragment, back pops that tab container
                // rather than only this child.
                if(getParentFragment()!=null && getParentFragment() instanceof VaccineHealthTabsFragment) {
                    ((VaccineHealthTabsFragment)getParentFragment()).popSelfFragment();
                } else {
                    popSelfFragment();
                }
            }
        });
        setCustomTitle(BabyList.getInstance().getBabyById(mBabyId).getTitle(getActivity()), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到baby profile
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    // The parent fragment is cast to ZFragment and used as the host for the
                    // profile screen, chosen by app flavor.
                    AppRouter.get().service(GuardianCareService.class).jump2BabyProfile((ZFragment) getParentFragment(), mBabyId);
                } else {
                    AppRouter.get().service(ToddlerCareService.class).jump2BabyProfile((ZFragment) getParentFragment(), mBabyId);
                }
            }
        });
        setRightLLView(R.layout.health_actionbar_switch);
        ImageButton btnAdd = (ImageButton) getRightLLView().findViewById(R.id.add);
        ImageButton btnInfo = (ImageButton) getRightLLView().findViewById(R.id.info);
        // The info button, which opens the birth tips alert, is hidden when Network reports CN.
        btnInfo.setVisibility(Network.getInstance().isCN() ? View.GONE : View.VISIBLE);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialog();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside the GuardianCare app, an expired community auth shows the auth dialog
                // and blocks adding; the same check guards deletion.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }
                // Passes this fragment's own arguments, so the detail screen gets "babyid" but no
                // "recordid" or "record", unlike onItemClick.
                pushZFragment(HealthExamDetialFragment.newInstance(getArguments()));
            }
        });

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        mListView = mPullToRefreshListView.getRefreshableView();
        // The proxy covers only the start (top) loading layout, matching the PULL_FROM_START mode
        // set below.
        ILoadingLayout proxy = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        proxy.setPullLabel(getString(R.string.main_dragforupdating));
        proxy.setReleaseLabel(getString(R.string.main_droptoloading));
        proxy.setRefreshingLabel(getString(R.string.main_loading));
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // A pull-down re-requests the data; the spinner is stopped later in
                // onHealthExamDataChanged, not here.
                HealthExamHistory.sInstance.updateHealthExamHistory(mBabyId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // We never tragger this. :)
            }
        });
        // Only pull-from-start is enabled, so onPullUpToRefresh is never called by the widget.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ((TextView) emptyView.findViewById(R.id.emptyText)).setText(R.string.health_exam_no_data_tip);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) mListView.getParent()).addView(emptyView);

        mAdapter = new HealthExamAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Registered only after mAdapter exists, because both callbacks read and reload it.
        HealthExamHistory.sInstance.addDelegate(this);
        // Once set, the empty view stays attached; ListView then shows or hides it by the
        // adapter's count.
        if (mAdapter.historyMap.size() == 0) {
            mListView.setEmptyView(emptyView);
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with addDelegate in onViewCreated so callbacks stop once the views they touch are
        // gone.
        HealthExamHistory.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Empties the singleton's shared map, which is the same object the adapter holds after
        // reloadGrowthData.
        HealthExamHistory.sInstance.clearHistoryMap();
        super.onDestroy();
    }

    void showAlertDialog() {
        ZDialogFragment.ZAlertFragment.newInstance(getString(R.string.app_name),
                getString(R.string.health_exam_birth_tips))
                .show(getChildFragmentManager(), "health_exam_birth_tips");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter position is shifted down by one before lookup, so list position 0 yields
        // flat index -1. GroupIndex gives the section in header and the row within it in index,
        // and an index of -1 is skipped.
        GroupIndex index = mAdapter.getGroupIndexByIndex(i - 1);
        if (index != null && index.index != -1) {
            // Sections follow the TreeMap's ascending key order, so header picks the nth date's
            // record list.
            ArrayList<CoreDataHealthExamHistory> cdwhs = mAdapter.historyMap.values().toArray(new ArrayList[0])[index.header];
            CoreDataHealthExamHistory cdwh = cdwhs.get(index.index);
            Bundle bundle = new Bundle();
            bundle.putInt("babyid", mBabyId);
            bundle.putInt("recordid", cdwh._recordId);
            bundle.putString("record", cdwh._record);
            pushZFragment(HealthExamDetialFragment.newInstance(bundle));
            return;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        GroupIndex index = mAdapter.getGroupIndexByIndex(i - 1);
        if (index != null && index.index != -1) {
            ArrayList<CoreDataHealthExamHistory> cdwhs = mAdapter.historyMap.values().toArray(new ArrayList[0])[index.header];
            CoreDataHealthExamHistory cdwh = cdwhs.get(index.index);
            if (cdwh != null) {
                showDeleteMenu(cdwh);
            }
            // Returning true consumes the long press so it is not also handled as a click.
            return true;
        }
        return false;
    }

    @Override
    public void onHealthExamDataChanged(int babyId) {
        // The singleton notifies every delegate for any baby, so changes to other babies are
        // ignored.
        if (mBabyId != babyId) {
            return;
        }
        // A change that arrives while not resumed is dropped here and only shows after a later
        // change or refresh.
        if (!isResumed()) {
            return;
        }
        if (mPullToRefreshListView != null && mPullToRefreshListView.isRefreshing()) {
            // The refresh spinner is closed 500 ms later, and the field is checked again when the
            // runnable runs.
            mPullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPullToRefreshListView == null) {
                        return;
                    }
                    mPullToRefreshListView.onRefreshComplete();
                }
            }, 500);
        }
        if (mAdapter != null) {
            // From here on the adapter reads the singleton's historyMap instead of its first local
            // load.
            mAdapter.reloadGrowthData();
            if (mAdapter.historyMap.size() == 0) {
                mListView.setEmptyView(emptyView);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHealthExamDelete(final int babyId, final int error) {
        if (mBabyId != babyId) {
            return;
        }

        // Deferred with runOnResume instead of returning early, unlike onHealthExamDataChanged.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                // An error of 0 means the delete succeeded; any other value only shows a toast and
                // leaves the list as it is.
                if (error == 0) {
                    if (mAdapter != null) {
                        mAdapter.reloadGrowthData();
                        if (mAdapter.historyMap.size() == 0) {
                            mListView.setEmptyView(emptyView);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showDeleteMenu(final CoreDataHealthExamHistory chwh) {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.event_babyfile_sure_delete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                // The checks run in order: connectivity, then trial status (getTrial() == 1), then
                // auth expiry. Any failure returns before a delete is sent.
                if (!Network.isNetworkConnected()) {
                    Toast.makeText(getActivity(), R.string.network_error_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                    return;
                }

                if (!BaseApplication.sharedApplication().isApplicationGuardianCare() && AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                    AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                    return;
                }

                int recordid = chwh._recordId;
                GregorianCalendar oldDate = new GregorianCalendar();
                oldDate.setTime(chwh._time);
                // The record's time is normalized with BabyEvent.getIntDate and sent with the
                // record id; the result comes back through onHealthExamDelete.
                GregorianCalendar oldIntDate = BabyEvent.getIntDate(oldDate, true);
                HealthExamHistory.sInstance.deleteHealthExamHistory(mBabyId, recordid, oldIntDate);
            }

            @Override
            public void doNegativeClick() {

            }
        }).show(getFragmentManager(), "delete_growth_history_alert");
    }

    /**
     * Sectioned adapter whose sections are the map's dates and whose rows are the records under
     * each date. GroupListAdapter turns the flat list positions into these pairs.
     */
    class HealthExamAdapter extends GroupListAdapter {

        /**
         * The TreeMap keeps its keys in GregorianCalendar order, which fixes both the section
         * order and the header index used on click.
         */
        TreeMap<GregorianCalendar, ArrayList<CoreDataHealthExamHistory>> historyMap;

        HealthExamAdapter() {
            super();
            historyMap = HealthExamHistory.sInstance.loadLocalByBabyid(mBabyId);
        }

        public void reloadGrowthData() {
            // Takes the singleton's map by reference, so later changes to that map, such as
            // clearHistoryMap, are seen here.
            historyMap = HealthExamHistory.sInstance.historyMap;
        }

        @Override
        public int numOfSections() {
            return historyMap.size();
        }

        @Override
        public int numOfRowsInSection(int section) {
            // Rebuilds an array of all sections on each call to reach one section by position.
            return historyMap.values().toArray(new ArrayList[0])[section].size();
        }

        @Override
        public Object getItem(int i) {
            // Items are not exposed through getItem; clicks are resolved with getGroupIndexByIndex
            // and historyMap instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            ViewHolderSection viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.growth_listitem_header, null);
                viewHolder = new ViewHolderSection();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
                viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.imageButton);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderSection) convertView.getTag();
            }
            // The section's date is the key at the same position as its row list in values().
            setViewHolderSection(viewHolder, historyMap.keySet().toArray(new GregorianCalendar[0])[section]);
            viewHolder.imageButton.setTag(Integer.valueOf(section));
            // The section button is tagged with its section but is hidden for every section.
            viewHolder.imageButton.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public View getSectionRowView(GroupIndex index, View convertView, ViewGroup parent) {
            ViewHolderRow viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.growth_listitem_item, null);
                viewHolder = new ViewHolderRow();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.info = (TextView) convertView.findViewById(R.id.info);
                viewHolder.detail = (TextView) convertView.findViewById(R.id.detail);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderRow) convertView.getTag();
            }
            setViewHolderRow(viewHolder, historyMap.values().toArray(new ArrayList[0])[index.header], index.index);
            return convertView;
        }

        private void setViewHolderSection(ViewHolderSection holder, GregorianCalendar data) {
            // Uses the default locale's LONG date style.
            holder.title.setText(DateFormat.getDateInstance(DateFormat.LONG).format(data.getTime()));

            BabyInformation bi = BabyList.getInstance().getBabyById(mBabyId);
            GregorianCalendar recordDate = new GregorianCalendar();
            recordDate.setTime(data.getTime());
            // Clones the birth date so adding three years does not change bi._born.
            Calendar threeYearDate = (Calendar) bi._born.clone();
            threeYearDate.add(Calendar.YEAR, 3); // 出生日期 + 3岁 = threeYearDate

            // 在3岁内并且是早产的才显示矫正月龄
            if (recordDate.before(threeYearDate) && bi.isPrematureBirth()) {
                // Corrected age is shown only when the record is before the third birthday and the
                // baby was premature; otherwise the plain age at the record date is shown.
                holder.detail.setText(getAgePrematureBirth(getResources(), bi, recordDate));
            } else {
                holder.detail.setText(bi.getAgeByTime(getResources(), recordDate));
            }
        }

        private void setViewHolderRow(ViewHolderRow holder, ArrayList<CoreDataHealthExamHistory> data, int position) {
            // A null record leaves the title empty.
            JSONObject json = data.get(position).getRecord();
            String title = "";
            String healthexam = "";
            String fluoridize = "";
            String els = "";
            if (json != null) {
                healthexam = json.optString("healthexam");
                fluoridize = json.optString("fluoridize");
                els = json.optString("else");

                // The title joins up to three parts with a full-width comma placed only after a
                // non-empty part. For example, healthexam "1", presrvs false, fluoridize "1" and
                // an empty else give the body text, "，", then the fluoride text.
                if (healthexam.equals("1")) {
                    title += getString(R.string.health_exam_body);
                    if (Network.parseBooleanExValue(json, "presrvs", false)) {
                        title += getString(R.string.health_exam_child_health_service_title);
                    }
                }
                if (fluoridize.equals("1")) {
                    title += (TextUtils.isEmpty(title) ? "" : "，");
                    title += getString(R.string.health_exam_fluoridize);
                }
                if (!TextUtils.isEmpty(els)) {
                    title += (TextUtils.isEmpty(title) ? "" : "，");
                    title += getString(R.string.Other) + "：" + els;
                }
            }
            // Info is hidden, and weight 1 lets the title take the free width and end in an
            // ellipsis.
            holder.info.setVisibility(View.GONE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.weight = 1;
            holder.title.setLayoutParams(param);
            holder.title.setText(title);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
        }

        /**
         * Corrected age is measured from the expected birth date rather than the real birth date.
         * Before that date it is shown in gestational weeks, and after it in years, months and
         * days from TCUtility.calcBetweenDate.
         */
        public String getAgePrematureBirth(Resources resources, BabyInformation bi, GregorianCalendar age) {
            // 出生在预产期之前
            if (age.getTimeInMillis() < bi._expectedborn.getTimeInMillis()) {
                // Dividing by a double keeps the fraction so ceil rounds part weeks up. For
                // example, 10 days before the due date gives 10/7 ≈ 1.43, which becomes 2, and the
                // text shows 40 - 2 = 38.
                int weekBeforeExpectedBorn = (int) Math.ceil((bi._expectedborn.getTimeInMillis() - age.getTimeInMillis()) / (7 * 24 * 60 * 60 * 1000.0)); // 比预产期早的周
                return "（" + resources.getString(R.string.correction_age) + " " +
                        resources.getString(R.string.correction_age_born_before, 40 - weekBeforeExpectedBorn) + "）";
            }

            TCUtility.BetweenDate bd = TCUtility.calcBetweenDate(bi._expectedborn, age);
            int year = bd.year;
            int month = bd.month;
            int day = bd.day;

            // The long format adds years only once at least one full year has passed since the
            // expected date.
            if (year > 0) {
                return "（" + resources.getString(R.string.correction_age) + " " + resources.getString(R.string.health_exam_ages_long, year, month, day) + "）";
            } else {
                return "（" + resources.getString(R.string.correction_age) + " " + resources.getString(R.string.health_exam_ages_short, month, day) + "）";
            }
        }

        /**
         * Holds a section row's views in the row's tag so recycled views skip findViewById.
         */
        public final class ViewHolderSection {
            TextView title;
            TextView detail;
            ImageButton imageButton;
        }

        /**
         * Holds a record row's views; detail and arrow are looked up but not set by
         * setViewHolderRow.
         */
        public final class ViewHolderRow {
            TextView title;
            TextView info;
            TextView detail;
            ImageView arrow;
        }
    }
}
