/*
 * Shows one baby's vaccination schedule for the selected vaccine program as a list. The list is
 * grouped by time span, and each dose that has a stored vaccination record is checked. While the
 * view exists, the fragment observes the shared Vaccine and VaccineSchedulesList singletons. It
 * requests the baby's vaccine choice and records, then rebuilds mItems as each result arrives.
 * onQueryBabyVaccineRes picks the program id, updateVaccineSchedule turns cached schedules into
 * rows or requests them, and updateVaccineRecords lays records onto rows by content id. Rows open
 * a record editor or delete a record after a confirm dialog, and the CN region check decides the
 * menu, the empty view and the fallback when no program is chosen.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.data.VaccineRecord;
import com.velvivex.itofoolibrary.data.VaccineSchedule;
import com.velvivex.itofoolibrary.data.VaccineSchedules;
import com.velvivex.itofoolibrary.data.VaccineSchedulesList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.GuardianCareService;
import com.velvivex.itofoolibrary.router.ToddlerCareService;

import java.util.ArrayList;
import java.util.Iterator;

public class VaccineSchedulesFragment extends ZFragment
        implements Vaccine.QueryBabyVaccineRecordObserver,
        Vaccine.QueryBabyVaccineObserver,
        Vaccine.DelBabyVaccineRecordObserver,
        VaccineSchedulesList.QueryVaccineSchedulesListObserver,
        Vaccine.SetBabyVaccineObserver {

    /**
     * Progress dialog tag used while a record delete is pending; both onDelBabyVaccineRecordRes
     * and onDestroyView hide it, so it never outlives the view.
     */
    private static final String TAG_PROGRESS_DLG = "def_baby_vaccine_record";
    public static final String KEY_BABY_ID = "babyid";
    public static final String KEY_VACCINE_ID = "vaccineId";
    /**
     * Set after the first queryBabyVaccine so that when the view is rebuilt from the same
     * arguments bundle, only records are requested again and not the baby's program.
     */
    public static final String KEY_NOT_FIRST = "not_first";

    /**
     * View type returned by schedule rows; clearCheckup and getItem compare against it to skip
     * separator rows before casting to ItemVaccineSchedule.
     */
    private static final int SCHEDULE_ITEM_TYPE_ID = 20;

    /**
     * Kept in fields so onDestroyView can dismiss whichever dialog is still open.
     */
    ZDialogFragment.MenuDialogFragment mMenuMore;
    ZDialogFragment.ZConfirmDialogFragment mDelDialog;

    private int mBabyId;
    /**
     * Zero means no vaccine program is known yet; updateVaccineSchedule does nothing on zero, and
     * onViewCreated shows the empty view instead.
     */
    private int mVaccineId;
    private ZListView mZListView;
    private ListView listView;
    /**
     * Schedule set last read for mVaccineId; openRecord needs it non-null to get the program id.
     */
    private VaccineSchedules mVaccineSchedules;
    /**
     * Shared with mZListView; holds separator items and ItemVaccineSchedule rows in schedule
     * order, rebuilt in place, never replaced.
     */
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    private View emptyView;

    public static VaccineSchedulesFragment newInstance(int babyId, int vaccineId) {
        Bundle args = new Bundle();
        args.putInt(KEY_BABY_ID, babyId);
        args.putInt(KEY_VACCINE_ID, vaccineId);

        VaccineSchedulesFragment fragment = new VaccineSchedulesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to zero, which leaves the fragment waiting for
            // onQueryBabyVaccineRes to pick a program.
            mBabyId = args.getInt(KEY_BABY_ID, 0);
            mVaccineId = args.getInt(KEY_VACCINE_ID, 0);
        }
    }

    /**
     * Only stores the id; the list changes only when updateVaccineSchedule runs afterwards, as
     * onSetBabyVaccineRes does or as onViewCreated does when the view is rebuilt.
     */
    public void resetVaccine(int vaccineId) {
        mVaccineId = vaccineId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping the title opens the baby profile through whichever router service matches the
        // running app.
        super.setCustomTitle(BabyList.getInstance().getBabyById(mBabyId).getTitle(getActivity()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    AppRouter.get()
                            .service(GuardianCareService.class)
                            .jump2BabyProfile((ZFragment) getParentFragment(), mBabyId);
                } else {
                    AppRouter.get()
                            .service(ToddlerCareService.class)
                            .jump2BabyProfile((ZFragment) getParentFragment(), mBabyId);
                }
            }
        });
        // Inside VaccineHealthTabsFragment the parent is popped so the whole tab container leaves;
        // otherwise only this fragment is popped.
        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 冗余
                if (getParentFragment() != null) {
                    if (getParentFragment() instanceof VaccineHealthTabsFragment) {
                        ((VaccineHealthTabsFragment) getParentFragment()).popSelfFragment();
                        return;
                    }
                }
                popSelfFragment();
            }
        });
        super.restoreBarRight();
        // The more menu exists only in the CN region: item 0 opens program selection, item 1 opens
        // the history list, and both receive this fragment.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            setImageButton(R.layout.btn_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuMore = ZDialogFragment.MenuDialogFragment.newInstance("", R.array.menu_vaccine, new ZDialogFragment.OnMenuClickListener() {
                        @Override
                        public void onClickItem(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0 : // 设置宝宝疫苗接种
                                    pushZFragment(SetBabyVaccine.newInstance(mBabyId, VaccineSchedulesFragment.this));
                                    break;
                                case 1 : // 疫苗接种历史表
                                    pushZFragment(VaccineSchedulesListFragment.newInstance(mBabyId, VaccineSchedulesFragment.this));
                                    break;
                                default :
                                    break;
                            }
                        }
                    });
                    mMenuMore.show(getFragmentManager(), "optionItemMenu");
                }
            });
        }

        listView = (ListView) view.findViewById(R.id.list);

        // The empty view is added to the list's parent but stays hidden until setEmptyView
        // attaches it, which only happens in the CN region.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null, false);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView emptyTips = (TextView) emptyView.findViewById(R.id.emptyText);
        emptyTips.setText(R.string.vacciene_record_no_data_tip);
        emptyView.setVisibility(View.GONE);

        ((ViewGroup) listView.getParent()).addView(emptyView);

        // ZListView renders mItems into listView; every change to mItems must be followed by
        // notifyDataSetChanged.
        mZListView = new ZListView(listView, mItems, SCHEDULE_ITEM_TYPE_ID + 1);

        // Registered here and removed in onDestroyView, so callbacks only arrive while the list
        // view exists. The set observer is needed only outside CN, where onQueryBabyVaccineRes
        // applies a default program and waits for onSetBabyVaccineRes.
        Vaccine.getInstance().registerQueryBabyVaccineObserver(this);
        Vaccine.getInstance().registerQueryBabyVaccineRecordObserver(this);
        Vaccine.getInstance().registerDelBabyVaccineRecordObserver(this);
        VaccineSchedulesList.getInstance().registerVaccineSchedulesListObserver(this);
        if (!Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            Vaccine.getInstance().registerSetBabyVaccineObserver(this);
        }

        if (!getArguments().getBoolean(KEY_NOT_FIRST)) {
            getArguments().putBoolean(KEY_NOT_FIRST, true);
            Vaccine.getInstance().queryBabyVaccine(mBabyId);
        }
        // Records are always requested again, so checks stay current after returning from the
        // record editor.
        Vaccine.getInstance().queryBabyVaccineRecord(mBabyId);

        // With a known program, draw at once from whatever is cached; the query results redraw
        // later.
        if (mVaccineId != 0) {
            updateVaccineSchedule();
            updateVaccineRecords();
        } else {
            if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                listView.setEmptyView(emptyView);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Done before unregistering, so a delete still in flight leaves no progress dialog behind.
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_DLG);

        Vaccine.getInstance().unregisterQueryBabyVaccineObserver(this);
        Vaccine.getInstance().unregisterQueryBabyVaccineRecordObserver(this);
        Vaccine.getInstance().unregisterDelBabyVaccineRecordObserver(this);
        VaccineSchedulesList.getInstance().unregisterVaccineSchedulesListObserver(this);
        if (!Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            Vaccine.getInstance().unregisterSetBabyVaccineObserver(this);
        }
        if (mMenuMore != null) {
            mMenuMore.dismissAllowingStateLoss();
            mMenuMore = null;
        }
        if (mDelDialog != null) {
            mDelDialog.dismissAllowingStateLoss();
            mDelDialog = null;
        }
        super.onDestroyView();
    }

    /**
     * On a cache hit, rows are rebuilt at once; on a miss or an empty schedule set, it only sends
     * a query, and onQueryVaccineSchedulesListRes calls back here. A separator is added each time
     * a schedule's time span differs from the one before it, so spans A, A, B give an A separator
     * with two rows, then a B separator with one row.
     */
    private void updateVaccineSchedule() {
        if (mVaccineId == 0) {
            return;
        }
        mVaccineSchedules = VaccineSchedulesList.getInstance().getVaccineSchedules(mVaccineId);
        if (mVaccineSchedules != null && mVaccineSchedules.getSchedulesIterator().hasNext()) {
            mItems.clear();
            Iterator<VaccineSchedule> iterator = mVaccineSchedules.getSchedulesIterator();
            String timeSpan = "";
            while (iterator.hasNext()) {
                VaccineSchedule schedule = iterator.next();
                if (timeSpan.compareTo(schedule.getVaccinetimespan()) != 0) {
                    timeSpan = schedule.getVaccinetimespan();
                    // 时间区间
                    mItems.add(new ZListView.ZListSeparatorItem(schedule.getTimePeriodDescription()));
                }
                mItems.add(new ItemVaccineSchedule(schedule));
            }
            // New rows start with no record, so records must be laid on again before the list is
            // redrawn.
            updateVaccineRecords();
            mZListView.notifyDataSetChanged();
            return;
        }
        // 加载疫苗时间表数据
        VaccineSchedulesList.getInstance().queryVaccineSchedules(mVaccineId);
    }

    /**
     * Clears every row's record before they are applied again, so a deleted record's row no longer
     * shows as checked.
     */
    private void clearCheckup() {
        for (ZListView.ZListItem item : mItems) {
            if (item.getItemViewType() == SCHEDULE_ITEM_TYPE_ID) {
                ((ItemVaccineSchedule) item).setVaccineRecord(null);
            }
        }
    }

    // 所有已打疫苗页面显示
    private void updateVaccineRecords() {
        // Records cover all of the baby's programs; only those of mVaccineId are kept and matched
        // to rows by content id, and records with no matching row are dropped. A null list means
        // records are not loaded, and in CN the empty view is attached.
        ArrayList<VaccineRecord> records = Vaccine.getInstance().getBabyVaccineRecords(mBabyId);
        if (records != null) {
            clearCheckup();
            for (VaccineRecord record : records) {
                if (record.getVaccineId() != mVaccineId) {
                    continue;
                }
                ItemVaccineSchedule item = getItem(record.getVaccineContentId());
                if (item != null) {
                    item.setVaccineRecord(record);
                }
            }
        } else {
            if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                if (listView != null) {
                    listView.setEmptyView(emptyView);
                }
            }
        }
        mZListView.notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first schedule row with this content id, or null if none matches,
     * including while rows are not built yet.
     */
    private ItemVaccineSchedule getItem(int vaccineContentId) {
        for (ZListView.ZListItem item : mItems) {
            if (item.getItemViewType() == SCHEDULE_ITEM_TYPE_ID) {
                ItemVaccineSchedule itemVaccineSchedule = (ItemVaccineSchedule) item;
                if (itemVaccineSchedule.getVaccineContentId() == vaccineContentId) {
                    return itemVaccineSchedule;
                }
            }
        }
        return null;
    }

    @Override
    public void onQueryBabyVaccineRecordRes(int babyId, int result) {
        // Zero is the success code; failures leave the current checks as they are.
        if (result == 0) {
            updateVaccineRecords();
            mZListView.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueryBabyVaccineRes(int babyId, int result) {
        if (result == 0) {
            // 获取宝宝当前的疫苗
            mVaccineId = Vaccine.getInstance().getBabyCurrentVaccine(mBabyId);
            if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                // With no program chosen, CN sends the user to program selection, and other
                // regions save a fixed default schedule set; onSetBabyVaccineRes then loads the
                // saved program.
                if (mVaccineId == 0) { // 未选择疫苗，自动跳转到疫苗选择页面
                    pushZFragment(SetBabyVaccine.newInstance(mBabyId, null));
                    return;
                }
            } else {
                if (mVaccineId == 0) {
                    VaccineSchedules schedules = new VaccineSchedules(1, "TW", "台湾", "TW-TPE", "台北");
                    Vaccine.getInstance().SetBabyVaccine(mBabyId, schedules);
                    return;
                }
            }
            // 加载疫苗时间表数据
            VaccineSchedulesList.getInstance().queryVaccineSchedules(mVaccineId);
            updateVaccineSchedule();
        }
    }

    @Override
    public void onSetBabyVaccineRes(int babyId, int result) {
        if (result == 0) {
            // 获取宝宝当前的疫苗
            int vaccineId = Vaccine.getInstance().getBabyCurrentVaccine(mBabyId);
            // A zero id means saving yielded no program, so the list is left unchanged.
            if (vaccineId != 0) {
                resetVaccine(vaccineId);
                updateVaccineSchedule();
            }
        }
    }

    @Override
    public void onQueryVaccineSchedulesListRes(int vaccineListVersion, ArrayList<VaccineSchedules> mVaccineSchedulesList, int result) {
        // Rebuilding only when the fetched set has schedules matters because updateVaccineSchedule
        // would otherwise send the same query again on an empty result.
        if (result == 0 && mVaccineId != 0) {
            VaccineSchedules schedules = VaccineSchedulesList.getInstance().getVaccineSchedules(mVaccineId);
            if (schedules != null && schedules.getSchedulesIterator().hasNext()) {
                updateVaccineSchedule();
            }
        }
    }

    @Override
    public void onDelBabyVaccineRecordRes(int babyId, int result) {
        // Hidden whatever the result is, so a failed delete does not leave the progress dialog up.
        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_PROGRESS_DLG);

        if (result == 0) {
            updateVaccineRecords();
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * One dose row; a non-null mVaccineRecord means the dose is recorded and the row shows
     * checked.
     */
    private class ItemVaccineSchedule extends ZListView.ZListItem {

        final VaccineSchedule mVaccineSchedule;
        VaccineRecord mVaccineRecord;

        public ItemVaccineSchedule(VaccineSchedule vaccineSchedule) {
            mVaccineSchedule = vaccineSchedule;
            mVaccineRecord = null;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public void setVaccineRecord(VaccineRecord record) {
            mVaccineRecord = record;
        }

        public int getVaccineContentId() {
            return mVaccineSchedule.getVaccineContentId();
        }

        @Override
        public View getView(LayoutInflater inflater) {
            // Builds the row view and its holder once; refillView binds data each time the row is
            // shown.
            LinearLayout v = (LinearLayout)inflater.inflate(R.layout.vaccine_schedule_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView)v.findViewById(R.id.textView);
            viewHolder.checked = (CheckedTextView)v.findViewById(R.id.checked);
            v.setTag(viewHolder);

            return v;
        }

        @Override
        public void refillView(View v) {
            ViewHolder viewHolder = (ViewHolder)v.getTag();
            viewHolder.textView.setText(mVaccineSchedule.getVaccineContent());
            if (mVaccineRecord != null) {
                viewHolder.checked.setChecked(true);
            } else {
                viewHolder.checked.setChecked(false);
            }
            // The record rides on the view's tag so the click handler reads the record bound at
            // the last refill.
            viewHolder.checked.setTag(mVaccineRecord);
            viewHolder.checked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the ToddlerCare app, an expired login shows the community auth dialog and
                    // nothing else happens.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        if (AppRouter.get().service(ToddlerCareService.class).isAuthExpired()) {
                            AppRouter.get().service(ToddlerCareService.class).showCommunityAuthDialog(getActivity());
                            return;
                        }
                    }
                    CheckedTextView checked = (CheckedTextView) v;
                    VaccineRecord record = (VaccineRecord) checked.getTag();
                    // Tapping a checked box deletes the record only if it is editable; tapping an
                    // unchecked box opens the editor to create one.
                    if (checked.isChecked()) {
                        if (record == null || !record.isEditable()) {
                            return;
                        }
                        delVaccineRecord(record.getRecordId());
                    } else {
                        openRecord(mVaccineSchedule);
                    }
                }
            });
        }

        @Override
        public void onClick() {
            openRecord(mVaccineSchedule);
        }

        /**
         * Passes record id 0 when the dose has no record; does nothing until a schedule set has
         * been loaded.
         */
        private void openRecord(VaccineSchedule schedule) {
            if (mVaccineSchedules == null) {
                return;
            }
            VaccineRecordFragment fragment = VaccineRecordFragment.newInstance(
                    mBabyId, mVaccineSchedules.vaccineId, schedule.getVaccineContentId(),
                    schedule.getNote(), mVaccineRecord != null ? mVaccineRecord.getRecordId() : 0);
            pushZFragment(fragment);
        }

        /**
         * On confirm, shows the progress dialog and sends the delete, whose result arrives in
         * onDelBabyVaccineRecordRes; either button clears mDelDialog so onDestroyView skips it.
         */
        private void delVaccineRecord(final int recordId) {
            mDelDialog = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.vaccine_delete_record_tips, 
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_PROGRESS_DLG, true);
                        mDelDialog = null;
                        Vaccine.getInstance().delBabyVaccineRecord(mBabyId, recordId);
                    }

                    @Override
                    public void doNegativeClick() {
                        mDelDialog = null;
                    }
                }
            );
            mDelDialog.show(getFragmentManager(), "confirmdialog");
        }

        @Override
        public int getItemViewType() {
            return SCHEDULE_ITEM_TYPE_ID;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        private class ViewHolder {
            TextView textView;
            CheckedTextView checked;
        }
    }

}
