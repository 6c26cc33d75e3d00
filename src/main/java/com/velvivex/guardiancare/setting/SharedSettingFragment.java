/*
 * Shows one switch per group of baby events, plus a master switch on top, to control which events
 * are shared for one baby. onCreate builds the rows from the cached setting, starts a query and
 * marks every row busy. The onQueryShareEvent, onShareEvent and onCancelShareEvent callbacks clear
 * busy rows and resync the switches from the cache through reloadSettings. Toggling a row sends a
 * set or cancel request for its events and queues that row in mProgressingItems. The share and
 * cancel callbacks drain that queue oldest first. The fragment is registered as a delegate in
 * onViewCreated and removed in onDestroyView.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.SharedSetting;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.protocol.ItofooProtocol.BabyEvent;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.common.ZListView.ZListItem;
import com.velvivex.itofoolibrary.common.ZListView.ZListSwitchItem;
import com.velvivex.itofoolibrary.data.BabyInformation;

import java.util.ArrayList;

public class SharedSettingFragment extends ZFragment implements SharedSetting.ISharedSettingDelegate {
    private static final String ARG_KEY_BABY_ID = "babyId";

    /**
     * The id goes into the arguments bundle, where onCreate reads it back; an id of 0 is treated
     * there as no baby.
     */
    public static SharedSettingFragment newInstance(int babyId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        SharedSettingFragment fragment = new SharedSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Index 0 always holds the master item and index i+1 holds the row for category i, and every
     * cast in this class depends on that layout.
     */
    private ArrayList<ZListItem> mItems = new ArrayList<>();
    /**
     * Each share or cancel result pops the head of this list, so results are matched to rows by
     * arrival order, not by reqId.
     */
    private ArrayList<ZListItem> mProgressingItems = new ArrayList<>();

    private BabyInformation mBabyInfo;
    private ArrayList<ItofooProtocol.BabyEvent> mEnabledTypes;
    private ZListView mZListView;
    private int mBabyId;
    /**
     * Total number of events across all categories; for the table below it is
     * 1+9+1+1+5+1+1+2+1+2+1+1+1 = 27.
     */
    private int BabyEventAmount;

    /**
     * Parallel to mItemsEventType: the loop in onCreate indexes both arrays with the length of
     * this one, so the two must stay the same length and order.
     */
    private int[] mItemsTitle = {
            R.string.message_temp,
            R.string.message_fooddrink,
            R.string.message_breast,
            R.string.message_defecate,
            R.string.message_clean,
            R.string.message_remark,
            R.string.message_diaper,
            R.string.message_photo,
            R.string.message_sleep,
            R.string.message_health,
            R.string.message_emotion,
            R.string.message_changedresses,
            R.string.message_pottytraining,
    };

    /**
     * Each inner array is the set of events one switch turns on or off together; onCreate reads
     * only its first element, while reloadSettings matches any element.
     */
    private BabyEvent[][] mItemsEventType = {
            {BabyEvent.TEMPERATURE},
            {
                    BabyEvent.DRINKMILK,
                    BabyEvent.DRINKWATER,
                    BabyEvent.SUBFOOD,
                    BabyEvent.BREAKFAST,
                    BabyEvent.LUNCH,
                    BabyEvent.SUPPER,
                    BabyEvent.EXTRAMEAL,
                    BabyEvent.SNACK,
                    BabyEvent.APPETITE,
                    },
            {BabyEvent.BREAST},
            {BabyEvent.DEFECATE},
            {BabyEvent.BATH, BabyEvent.BRUSHTEETH, BabyEvent.CUTNAIL, BabyEvent.CLEANNOSE, BabyEvent.CLEANHIP},
            {BabyEvent.REMARK},
            {BabyEvent.DIAPER},
            {BabyEvent.PHOTO, BabyEvent.VIDEO},
            {BabyEvent.SLEEP },
            {BabyEvent.HEALTH, BabyEvent.DRUG},
            {BabyEvent.EMOTION },
            {BabyEvent.CHANGEDRESSES },
            {BabyEvent.POTTYTRAINING },
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With id 0 both lookups are skipped, so mBabyInfo and mEnabledTypes stay null and every
        // switch starts off.
        mBabyId = getArguments().getInt(ARG_KEY_BABY_ID, 0);
        if (mBabyId != 0) {
            mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);
            mEnabledTypes = SharedSetting.parseEvents(SharedSetting.sInstance.getSharedSettingByBabyId(mBabyId));
        }

        BabyEventAmount = 0;
        for (int i = 0; i < mItemsEventType.length; i++) {
            BabyEventAmount += mItemsEventType[i].length;
        }

        PersonalSettingSwitchAllItem switchAllItem = new PersonalSettingSwitchAllItem();
        mItems.add(switchAllItem);
        // Stays true only if every category's first event is enabled, and that decides the master
        // switch's starting state.
        boolean isAllOpen = true;

        for (int i = 0; i < mItemsTitle.length; i++) {
            BabyEvent[] events = mItemsEventType[i];
            boolean isOpen = false;

            if (mEnabledTypes != null) {
                // Only the first event decides, so the food row starts on when DRINKMILK is
                // enabled, even if the other eight food events are not.
                isOpen = mEnabledTypes.contains(events[0]);
            }
            if (!isOpen) {
                isAllOpen = false;
            }

            PersonalSettingItem item = new PersonalSettingItem(mItemsTitle[i], events);
            item.setSwitchInitValue(isOpen);
            mItems.add(item);
        }

        switchAllItem.setSwitchInitValue(isAllOpen);
        // The rows stay busy until onQueryShareEvent reports back for this baby and clears them.
        SharedSetting.sInstance.querySharedSetting(mBabyId);
        setAllItemsProcessing(true);
    }

    @Override
    public void onDestroy() {
        mItems.clear();
        mProgressingItems.clear();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mBabyInfo != null && mBabyInfo._name != null)
            setCustomTitle(mBabyInfo._name + "-" + getString(R.string.share_setting));
        else
            setCustomTitle(getString(R.string.share_setting));

        setBackButton();

        ListView listView = view.findViewById(R.id.list);
        mZListView = new ZListView(listView, mItems, 21);
        // reloadSettings calls notifyDataSetChanged on mZListView, so it must not run before the
        // ZListView is built on the line above.
        reloadSettings();
        // Registration comes after the list exists, so delegate callbacks that call reloadSettings
        // always find mZListView set.
        SharedSetting.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        SharedSetting.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    // Handle SharedSetting callback for query result
    @Override
    public void onQueryShareEvent(long reqId, int babyId, int errorCode) {
        // Results for other babies are ignored, and errorCode is not checked: the switches are
        // always rebuilt from whatever the cache now holds.
        if (mBabyId == babyId) {
            setAllItemsProcessing(false);
            reloadSettings();
            // If the query leaves no category shared, the user is told that sharing is closed.
            if (isAllSwitchOff()) {
                showAlert(R.string.share_event_closed_tip);
            }
        }
    }

    // Handle SharedSetting callback for share event result
    @Override
    public void onShareEvent(long reqId, int babyId, int errorCode) {
        if (mBabyId != babyId) return;
        // The oldest queued row is cleared whichever request this result belongs to; an empty
        // queue is skipped so that a stray result does not throw.
        if (!mProgressingItems.isEmpty()) {
            ZListSwitchItem switchItem = (ZListSwitchItem) mProgressingItems.get(0);
            switchItem.setProgressing(false);
            mProgressingItems.remove(0);
        }
        if (errorCode != 0)
            Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        // Reloading from the cache reverts a switch that was flipped locally but failed to save.
        reloadSettings();
    }

    // Handle SharedSetting callback for cancel share event result
    @Override
    public void onCancelShareEvent(long reqId, int babyId, int errorCode) {
        if (mBabyId != babyId) return;

        if (!mProgressingItems.isEmpty()) {
            ZListSwitchItem switchItem = (ZListSwitchItem) mProgressingItems.get(0);
            switchItem.setProgressing(false);
            mProgressingItems.remove(0);
        }

        if (errorCode != 0) {
            Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        }
        reloadSettings();
    }

    private void setAllItemsChecked(boolean val) {
        // The casts assume the master item sits at index 0 and every later entry is a category
        // row.
        PersonalSettingSwitchAllItem switchAll = (PersonalSettingSwitchAllItem) mItems.get(0);
        switchAll.setSwitchInitValue(val);
        for (int i = 1; i < mItems.size(); i++) {
            PersonalSettingItem item = (PersonalSettingItem) mItems.get(i);
            item.setSwitchInitValue(val);
        }
    }

    /**
     * Index 0 is included, so the master switch is marked busy or idle along with the rows.
     */
    private void setAllItemsProcessing(boolean val) {
        for (int i = 0; i < mItems.size(); i++) {
            ZListSwitchItem item = (ZListSwitchItem) mItems.get(i);
            item.setProgressing(val);
        }
    }

    /**
     * The master item at index 0 is skipped; with no category rows this returns true.
     */
    private boolean isAllSwitchOn() {
        for (int i = 1; i < mItems.size(); i++) {
            PersonalSettingItem item = (PersonalSettingItem) mItems.get(i);
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    private boolean isAllSwitchOff() {
        for (int i = 1; i < mItems.size(); i++) {
            PersonalSettingItem item = (PersonalSettingItem) mItems.get(i);
            if (item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every switch from the cache: all switches are cleared first, then each row
     * containing any cached event is turned on. For example, a cache holding only BATH turns on
     * the cleaning row at index 5 and leaves the master off.
     */
    private void reloadSettings() {
        ArrayList<BabyEvent> events = SharedSetting.parseEvents(SharedSetting.sInstance.getSharedSettingByBabyId(mBabyId));
        if (events != null && !events.isEmpty()) {
            setAllItemsChecked(false);
            for (int i = 0; i < events.size(); i++) {
                BabyEvent event = events.get(i);
                PersonalSettingItem item = null;
                for (int j = 0; j < mItemsEventType.length; j++) {
                    for (int k = 0; k < mItemsEventType[j].length; k++) {
                        if (event == mItemsEventType[j][k]) {
                            // The +1 skips the master item at index 0; an event found in no
                            // category leaves item null and is ignored.
                            item = (PersonalSettingItem) mItems.get(j + 1);
                            break;
                        }
                    }
                    if (item != null) break;
                }
                if (item != null) {
                    item.setSwitchInitValue(true);
                }
            }
            if (isAllSwitchOn()) {
                PersonalSettingSwitchAllItem switchAll = (PersonalSettingSwitchAllItem) mItems.get(0);
                switchAll.setSwitchInitValue(true);
            } else {
                PersonalSettingSwitchAllItem switchAll = (PersonalSettingSwitchAllItem) mItems.get(0);
                switchAll.setSwitchInitValue(false);
            }

        } else {
            // A null or empty event list turns every switch off, the master included.
            setAllItemsChecked(false);
        }
        mZListView.notifyDataSetChanged();
    }

    private void showAlert(int resId) {
        ZDialogFragment.ZAlertDialogFragment fm = ZDialogFragment.ZAlertDialogFragment.newInstance(resId, null);
        // The dialog goes into the fragment manager under this fixed tag; requireFragmentManager
        // throws if the fragment is not attached.
        fm.show(requireFragmentManager(), "personal_setting_alert");
    }

    /**
     * Master row: its info button shows a tip, and toggling it sets or cancels every event of
     * every category in one request.
     */
    private class PersonalSettingSwitchAllItem extends ZListSwitchItem {

        private boolean mSwitchInitValue = false;

        public PersonalSettingSwitchAllItem() {
            super(R.string.share_event_setting);
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = super.getView(inflater);
            ImageButton infoBtn = (ImageButton) view.findViewById(R.id.item_info);
            // Tapping the info button shows an explanation of event sharing in an alert.
            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlert(R.string.share_event_tip);
                }
            });
            return view;
        }

        @Override
        public void onSwitchChange(boolean checked) {
            // The rows change at once, before the server answers; the result callback then reloads
            // from the cache and reverts the rows if the save failed.
            for (int i = 1; i < mItems.size(); i++) {
                PersonalSettingItem item = (PersonalSettingItem) mItems.get(i);
                item.setSwitchInitValue(checked);
            }
            mZListView.notifyDataSetChanged();
            // The events of all 13 categories are flattened into one list, so the whole change is
            // a single request with a single queue entry.
            ArrayList<BabyEvent> events = new ArrayList<>();
            for (int i = 0; i < mItemsEventType.length; i++) {
                for (int j = 0; j < mItemsEventType[i].length; j++) {
                    events.add(mItemsEventType[i][j]);
                }
            }
            if (checked) {
                SharedSetting.sInstance.setSharedSetting(mBabyId, SharedSetting.encodeToArray(events));
            } else {
                SharedSetting.sInstance.cancelSharedSetting(mBabyId, SharedSetting.encodeToArray(events));
            }
            // Queued before any result can arrive, so the matching callback finds this item at the
            // head of the queue if no earlier request is still pending.
            mProgressingItems.add(this);
            setProgressing(true);
        }

        @Override
        public int getItemViewType() {
            return 20;
        }

        @Override
        protected int getResourceId() {
            return R.layout.setting_personal_switchall;
        }

        public class ViewHolder {
            public Switch switchBtn;
        }
    }

    private class PersonalSettingItem extends ZListSwitchItem {

        /**
         * The events that this row's switch sets or cancels together as one request.
         */
        private final ArrayList<BabyEvent> mEvents = new ArrayList<>();

        /**
         * The array's events are copied into the row's own list, so the row keeps them even if the
         * array changes later.
         */
        public PersonalSettingItem(int resId, BabyEvent[] events) {
            super(resId);
            for (int i = 0; i < events.length; i++) {
                mEvents.add(events[i]);
            }
        }

        @Override
        public void onSwitchChange(boolean isChecked) {
            // The checked state decides between setSharedSetting and cancelSharedSetting; the
            // server result is handled later by onShareEvent or onCancelShareEvent.
            if (isChecked) {
                SharedSetting.sInstance.setSharedSetting(mBabyId, SharedSetting.encodeToArray(mEvents));
            } else {
                SharedSetting.sInstance.cancelSharedSetting(mBabyId, SharedSetting.encodeToArray(mEvents));
            }
            // The row stays busy until the matching result pops it from the queue; the master
            // switch is not updated here but on the next reloadSettings.
            mProgressingItems.add(this);
            setProgressing(true);
            mZListView.notifyDataSetChanged();
        }
    }
}
