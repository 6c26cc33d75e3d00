/*
 * Lists every vaccine program saved for a baby, one row per program showing the region
 * description, with a check on the baby's current program. When the view is created, it draws rows
 * from cached data, registers as an observer and requests the baby's programs. That result either
 * leaves the screen when no program is saved, or rebuilds the rows and requests the full schedules
 * list, after which rows re-read the cache as they redraw. Tapping a row pops this screen and
 * switches the existing schedule screen to that program, or opens a new one.
 */
package com.velvivex.itofoolibrary.vaccine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.Vaccine;
import com.velvivex.itofoolibrary.data.VaccineSchedules;
import com.velvivex.itofoolibrary.data.VaccineSchedulesList;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

public class VaccineSchedulesListFragment extends ZFragment implements
        Vaccine.QueryBabyVaccineObserver, VaccineSchedulesList.QueryVaccineSchedulesListObserver {

    private static final String TAG_PROGRESS_DLG = "set_baby_vaccine";

    private static final String KEY_BABY_ID = "babyid";

    private int mBabyId;
    private ZListView mZListView;
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    /**
     * Only the baby id is stored in the arguments.
     */
    public static VaccineSchedulesListFragment newInstance(int babyId, VaccineSchedulesFragment host) {
        Bundle args = new Bundle();
        args.putInt(KEY_BABY_ID, babyId);

        VaccineSchedulesListFragment fragment = new VaccineSchedulesListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBabyId = args.getInt(KEY_BABY_ID, 0);
        }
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

        super.setCustomTitle(R.string.vaccine_history);
        super.setBackButton();

        ListView listView = (ListView) view.findViewById(R.id.list);
        // Rows use view type 20, the same value VaccineSchedulesFragment uses for its schedule
        // rows.
        mZListView = new ZListView(listView, mItems, 21);

        // Rows from cached data appear before any query result arrives.
        updateVaccineSchedules();

        Vaccine.getInstance().registerQueryBabyVaccineObserver(this);
        VaccineSchedulesList.getInstance().registerVaccineSchedulesListObserver(this);

        // 必然去查询一次，看结果是否为空来决定用户是否已经选择了疫苗
        Vaccine.getInstance().queryBabyVaccine(mBabyId);
    }

    @Override
    public void onDestroyView() {
        // Exceptions from unregistering are swallowed so super.onDestroyView still runs.
        try {
            Vaccine.getInstance().unregisterQueryBabyVaccineObserver(this);
            VaccineSchedulesList.getInstance().unregisterVaccineSchedulesListObserver(this);
        } catch (Exception e) {
            // 忽略unregister时的异常
        }
        super.onDestroyView();
    }

    /**
     * One row per saved program id, in the order returned; when the baby has no list, rows stay
     * cleared and the view is not notified.
     */
    private void updateVaccineSchedules() {
        mItems.clear();
        ArrayList<Integer> vaccineIds = Vaccine.getInstance().getBabyVaccine(mBabyId);
        if (vaccineIds == null) {
            return;
        }
        for (Integer vaccineId : vaccineIds) {
            VaccineSchedulesList.getInstance().getVaccineSchedules(vaccineId);
            mItems.add(new ItemVaccineSchedules(vaccineId));
        }
        mZListView.notifyDataSetChanged();
    }
    @Override
    public void onQueryBabyVaccineRes(int babyId, int result) {
        if (result == 0) {
            // A null list means no program is saved: this screen leaves, and in CN program
            // selection opens in its place.
            ArrayList vaccineIds = Vaccine.getInstance().getBabyVaccine(mBabyId);
            if (vaccineIds == null) { // 未选择疫苗
                popSelfFragment();
                if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                    pushZFragment(SetBabyVaccine.newInstance(mBabyId, null));
                }
            } else {
                updateVaccineSchedules();
                // Fetches all schedule sets so rows whose program was not cached can fill in once
                // onQueryVaccineSchedulesListRes redraws them.
                VaccineSchedulesList.getInstance().queryVaccineSchedulesList(null);
            }
        }
    }

    @Override
    public void onQueryVaccineSchedulesListRes(int cmdId, ArrayList<VaccineSchedules> schedulesList, int result) {
        // Rows whose schedules were not cached yet read them again now.
        if (result == 0) {
            mZListView.notifyDataSetChanged();
        }
    }

    /**
     * Row for one program id; it reads the schedule set from the cache on every redraw, not once
     * at construction.
     */
    private class ItemVaccineSchedules extends ZListView.ZListItem {

        final int mVaccineId;

        public ItemVaccineSchedules(int vaccineId) {
            mVaccineId = vaccineId;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout v = (LinearLayout)inflater.inflate(R.layout.vaccine_schedules_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView)v.findViewById(R.id.textView);
            viewHolder.checkBox = (CheckedTextView)v.findViewById(R.id.checkbox);
            v.setTag(viewHolder);

            return v;
        }

        @Override
        public void refillView(View v) {

            VaccineSchedules schedules = VaccineSchedulesList.getInstance().getVaccineSchedules(mVaccineId);
            // Not cached yet, so the view is left unbound until a later redraw after the schedules
            // list arrives.
            if (schedules == null) {
                return;
            }
            ViewHolder viewHolder = (ViewHolder) v.getTag();

            String item = "";
            // The region description is shown whenever a country description is present; otherwise
            // the text is blank.
            if (schedules.countryCodeDesc != null && schedules.countryCodeDesc + " " + schedules.regionCodeDesc != null) {
                item = schedules.regionCodeDesc;
            }
            viewHolder.textView.setText(item);
            // Only the baby's current program shows a check; the box is hidden on every other row.
            if (Vaccine.getInstance().getBabyCurrentVaccine(mBabyId) == mVaccineId) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick() {
            popSelfFragment();

            // Finds the tab container by its class-name tag, then the schedule screen inside its
            // child fragment manager; either lookup may give null.
            VaccineHealthTabsFragment hostParent = (VaccineHealthTabsFragment) getFragmentManager().findFragmentByTag(VaccineHealthTabsFragment.class.getName());
            VaccineSchedulesFragment host = null;
            if (hostParent != null) {
                host = (VaccineSchedulesFragment) hostParent.getChildFragmentManager().findFragmentByTag(VaccineSchedulesFragment.class.getName());
            }
            if (host != null) { // 疫苗页面已存在时直接切换疫苗
                // resetVaccine only stores the id, so the existing screen shows the new program
                // when its view is next built.
                host.resetVaccine(mVaccineId);
            } else {
                pushZFragment(VaccineSchedulesFragment.newInstance(mBabyId, mVaccineId));
            }
        }

        @Override
        public int getItemViewType() {
            return 20;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        private class ViewHolder {
            TextView textView;
            CheckedTextView checkBox;
        }
    }
}
