/*
 * Shows a per-child list of switches that turn notification categories on or off, and keeps them
 * in step with NotificationSettings. onCreate builds one row per event group from two parallel
 * static tables, plus a master switch first and a growth row last. It seeds them from cached
 * settings, fires two queries and locks every row. Toggling a row subscribes or cancels its events
 * and queues the row in mProgressingItems. The observer callbacks then unlock rows and call
 * reloadSettings, which redraws every switch from the cached list; callbacks that arrive while not
 * resumed are replayed later through ResumeJob.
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

import com.velvivex.guardiancare.MapFavorConfig;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.NotificationSettings;

import java.util.ArrayList;
import java.util.Collections;

public class NotificationSetting extends ZFragment implements NotificationSettings.NotificationSettingObserver{

    /**
     * Row titles, parallel to sItemTypes: entry i of each table describes the same row, so both
     * must keep the same length and order, as onCreate indexes sItemTypes with the length of this
     * array.
     */
    private static final int[] sItemTitles = {
            R.string.message_sign, R.string.message_temp, R.string.message_fooddrink, R.string.message_defecate, R.string.message_clean,
            R.string.message_health, R.string.message_needs, R.string.message_remark, R.string.message_diaper, R.string.message_photo,
            R.string.message_sleep, R.string.message_activity, R.string.message_emotion, R.string.message_newfound, R.string.message_accident,
            R.string.message_development, R.string.message_broadcast, R.string.message_changedresses, R.string.message_pottytraining, R.string.message_report,
            R.string.event_charge, R.string.message_table, R.string.roll_call_title, R.string.message_course, R.string.message_vehicle
    };

    /**
     * Events that one row toggles together. onCreate uses the first event of each group to pick
     * the row's initial state and to spot the VEHICLE row.
     */
    private static final ItofooProtocol.BabyEvent[][] sItemTypes = {
            {ItofooProtocol.BabyEvent.ARRIVAL,ItofooProtocol.BabyEvent.LEAVE},
            {ItofooProtocol.BabyEvent.TEMPERATURE},
            {ItofooProtocol.BabyEvent.DRINKMILK,ItofooProtocol.BabyEvent.DRINKWATER,ItofooProtocol.BabyEvent.SUBFOOD,
                ItofooProtocol.BabyEvent.BREAKFAST,ItofooProtocol.BabyEvent.LUNCH,ItofooProtocol.BabyEvent.SUPPER,
                ItofooProtocol.BabyEvent.EXTRAMEAL,ItofooProtocol.BabyEvent.SNACK,ItofooProtocol.BabyEvent.APPETITE,ItofooProtocol.BabyEvent.BREAST},
            {ItofooProtocol.BabyEvent.DEFECATE, ItofooProtocol.BabyEvent.DEFECATEV2},
            {ItofooProtocol.BabyEvent.BATH, ItofooProtocol.BabyEvent.BRUSHTEETH, ItofooProtocol.BabyEvent.CUTNAIL, ItofooProtocol.BabyEvent.CLEANNOSE,
                ItofooProtocol.BabyEvent.CLEANHIP},
            {ItofooProtocol.BabyEvent.DRUG, ItofooProtocol.BabyEvent.HEALTH},
            {ItofooProtocol.BabyEvent.NEEDS},
            {ItofooProtocol.BabyEvent.REMARK},
            {ItofooProtocol.BabyEvent.DIAPER},
            {ItofooProtocol.BabyEvent.PHOTO,ItofooProtocol.BabyEvent.VIDEO},
            {ItofooProtocol.BabyEvent.SLEEP},
            {ItofooProtocol.BabyEvent.ACTIVITY},
            {ItofooProtocol.BabyEvent.EMOTION},
            {ItofooProtocol.BabyEvent.NEWFOUND},
            {ItofooProtocol.BabyEvent.ACCIDENT},
            {ItofooProtocol.BabyEvent.INDIVIDUAL_DEVELOPMENT},
            {ItofooProtocol.BabyEvent.BROADCAST, ItofooProtocol.BabyEvent.QUESTIONNAIRE,},
            {ItofooProtocol.BabyEvent.CHANGEDRESSES},
            {ItofooProtocol.BabyEvent.POTTYTRAINING},
            {ItofooProtocol.BabyEvent.REPORT},
            {ItofooProtocol.BabyEvent.CHARGE},
            {ItofooProtocol.BabyEvent.USERDEFINE},
            {ItofooProtocol.BabyEvent.ROLLCALL},
            {ItofooProtocol.BabyEvent.COURSE, ItofooProtocol.BabyEvent.LEARNINGZONE},
            {ItofooProtocol.BabyEvent.VEHICLE}
    };

    /**
     * Bundle key written by newInstance and read in onCreate.
     */
    public static final String ARG_KEY_BABYID = "babyId";

    /**
     * One visible row: a title resource and the event group its switch subscribes or cancels as a
     * whole.
     */
    private class ItemData{
        public ItemData(int _titleId, ItofooProtocol.BabyEvent[] _types){
            titleId = _titleId;
            types = _types;
        }
        final int titleId;
        final ItofooProtocol.BabyEvent[] types;
    }

    /**
     * Rows kept after filtering; entry j here is shown at mItems index j+1, because the master
     * switch sits at mItems index 0.
     */
    private final ArrayList<ItemData> mItemDataArr = new ArrayList<ItemData>();
    /**
     * Union of every kept row's events, sent in a single request when the master switch is
     * toggled.
     */
    private final ArrayList<ItofooProtocol.BabyEvent> mAllEventTypes = new ArrayList<ItofooProtocol.BabyEvent>();

    private int mBabyId;
    private BabyInformation mBabyInfo;
    /**
     * Layout: index 0 the master switch, then one PersonalSettingItem per mItemDataArr entry, then
     * mGrowthItem last. It stays empty when the baby id is 0.
     */
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
    /**
     * First-in first-out queue of rows waiting for a set reply; each onSetRes for this baby
     * unlocks and removes the head.
     */
    private ArrayList<ZListView.ZListItem> mProgressingItems = new ArrayList<ZListView.ZListItem>();
    private ZListView mZListView;
    /**
     * Set by the master switch so the next reloadSettings returns early, keeping the switches it
     * just set instead of reading the cache.
     */
    private boolean isAllChecked = false;

    public static NotificationSetting newInstance(final int babyId) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABYID, babyId);
        NotificationSetting fragment = new NotificationSetting();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared so a repeated onCreate on this instance starts the tables from empty.
        mItemDataArr.clear();
        mAllEventTypes.clear();
        for(int i = 0 ; i < sItemTitles.length ; ++i) {
            // The vehicle row is left out unless MapFavorConfig reports map features enabled; its
            // events then never reach mAllEventTypes, so the master switch does not send them.
            if (sItemTypes[i][0] == ItofooProtocol.BabyEvent.VEHICLE && !MapFavorConfig.sInstance.isMapFavorEnabled()) {
                continue;
            }

            mItemDataArr.add(new ItemData(sItemTitles[i], sItemTypes[i]));
            Collections.addAll(mAllEventTypes, sItemTypes[i]);
        }

        Bundle args = getArguments();
        // An id of 0 skips everything below: no rows, no queries.
        mBabyId = args.getInt(ARG_KEY_BABYID);
        if(mBabyId != 0) {
            mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);

            ArrayList<ItofooProtocol.BabyEvent> subscribedEvents = NotificationSettings.sInstance.getEnableNotifications(mBabyId);
            PersonalSettingSwitchAllItem allItem = new PersonalSettingSwitchAllItem();
            mItems.add(allItem);
            boolean isAllOn = true;
            for (int i = 0; i < mItemDataArr.size(); ++i) {
                ItofooProtocol.BabyEvent[] types = mItemDataArr.get(i).types;
                // A row starts on only if its group's first event is subscribed; for example the
                // food row is on when DRINKMILK is listed, whether or not LUNCH is. A null list
                // leaves every row off.
                boolean isOn = subscribedEvents != null && subscribedEvents.contains(types[0]);
                if (isOn == false)
                    isAllOn = false;
                PersonalSettingItem item = new PersonalSettingItem(mItemDataArr.get(i).titleId, types);
                item.setSwitchInitValue(isOn);
                mItems.add(item);
            }
            // Growth row uses type 4 and no event array; its state comes from its own flag rather
            // than from the event list.
            mGrowthItem = new PersonalSettingItem(4, R.string.message_growth, null);
            boolean isOn = NotificationSettings.sInstance.isEnableGROWTHNotification(mBabyId);
            mGrowthItem.setSwitchInitValue(isOn);
            mItems.add(mGrowthItem);
            if(isOn == false){
                isAllOn = false;
            }

            // Master switch starts on only when every row, growth included, started on.
            allItem.setSwitchInitValue(isAllOn);

            // Two queries, type 0 for the event list and type 4 for growth. Rows stay locked until
            // a reply reaches onQueryRes.
            NotificationSettings.sInstance.queryNotificationSettings(0, mBabyId);
            NotificationSettings.sInstance.queryNotificationSettings(4, mBabyId);
            setAllItemsProcessing(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mBabyInfo != null && mBabyInfo._name != null) {
            setCustomTitle(mBabyInfo._name+"-"+getString(R.string.push_setting));
        } else {
            setCustomTitle(getString(R.string.push_setting));
        }
        setBackButton();
        ListView lv = (ListView)view.findViewById(R.id.list);
        mZListView = new ZListView(lv, mItems, 21);

        // Applies the cache again now that mZListView exists, since reloadSettings ends by
        // redrawing it.
        reloadSettings();

        // Registered after mZListView is built, so callbacks from this registration can redraw it;
        // onDestroyView removes the registration.
        NotificationSettings.sInstance.registerNotificationSettingObserver(this);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, matching the registration in onViewCreated.
        NotificationSettings.sInstance.unregisterNotificationSettingObserver(this);
        super.onDestroyView();
    }

    /**
     * Master switch row at mItems index 0. Its info button opens a help dialog; toggling it sets
     * every other row to the same value and sends one bulk subscribe or cancel.
     */
    private class PersonalSettingSwitchAllItem extends ZListView.ZListSwitchItem{
        private boolean mSwitchInitValue = false;
        public PersonalSettingSwitchAllItem() {
            super(R.string.setting_message);
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = super.getView(inflater);

            ImageButton btn = (ImageButton)view.findViewById(R.id.item_info);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZDialogFragment.ZAlertDialogFragment dailog = ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.setting_message_tip, null);
                    dailog.show(getFragmentManager(), "personalsettingall");
                }
            });

            return view;
        }

        @Override
        public void onSwitchChange(boolean checked) {
            //全开个人项目
            for(int i = 1 ; i < mItems.size() ; ++i){
                PersonalSettingItem item = (PersonalSettingItem)mItems.get(i);
                item.setSwitchInitValue(checked);
            }
            // Redraws before any reply arrives, so the switches flip at once.
            mZListView.notifyDataSetChanged();
            isAllChecked= true;

            // Array sized for toArray; the same array is filled on either branch.
            ItofooProtocol.BabyEvent[] eventTypes = new ItofooProtocol.BabyEvent[mAllEventTypes.size()];
            if(checked) {
                // Bulk request: every kept event under type 0, plus the growth setting under type
                // 4.
                NotificationSettings.sInstance.subscribeNotification(0, mBabyId, mAllEventTypes.toArray(eventTypes));
                NotificationSettings.sInstance.subscribeNotification(4, mBabyId, null);
            } else{
                NotificationSettings.sInstance.cancelNotification(0, mBabyId, mAllEventTypes.toArray(eventTypes));
                NotificationSettings.sInstance.cancelNotification(4, mBabyId, null);
            }

            // Only this one row is queued although two requests go out, so the first set reply
            // unlocks it.
            mProgressingItems.add(this);
            setProgressing(true);
        }

        public class ViewHolder{
            public Switch switchBtn;
        }

        @Override
        public int getItemViewType() {
            return 20;
        }

        @Override
        protected int getResourceId() {
            return R.layout.setting_personal_switchall;
        }
    }

    /**
     * Row for one event group, or, through the three-argument constructor, for another
     * notification type such as growth.
     */
    private class PersonalSettingItem extends ZListView.ZListSwitchItem{
        public PersonalSettingItem(int titleId, ItofooProtocol.BabyEvent[] events){
            super(titleId);
            mEvents = events;
            // Event rows use type 0.
            mType = 0;
        }

        public PersonalSettingItem(int type, int titleId, ItofooProtocol.BabyEvent[] events){
            super(titleId);
            mEvents = events;
            mType = type;
        }

        /**
         * Sends the row's own subscribe or cancel request, then locks the row until onSetRes
         * dequeues it.
         */
        @Override
        public void onSwitchChange(boolean checked) {
            if(checked) {
                NotificationSettings.sInstance.subscribeNotification(mType, mBabyId, mEvents);
            } else{
                NotificationSettings.sInstance.cancelNotification(mType, mBabyId, mEvents);
            }

            mProgressingItems.add(this);
            setProgressing(true);
            mZListView.notifyDataSetChanged();

        }

        private final ItofooProtocol.BabyEvent[] mEvents;
        private int mType;
    }

    /**
     * Growth row, also the last entry of mItems; null until onCreate runs with a nonzero baby id.
     */
    PersonalSettingItem  mGrowthItem;
    /**
     * Sets the master and every other row to one value; callers redraw afterwards.
     */
    private void selectAllItems(boolean selected){
        ((PersonalSettingSwitchAllItem)mItems.get(0)).setSwitchInitValue(selected);
        for(int i = 1 ; i < mItems.size() ; ++i){
            ((PersonalSettingItem)mItems.get(i)).setSwitchInitValue(selected);
        }
    }

    /**
     * Locks or unlocks every row; the cast holds because all rows, master included, are
     * ZListSwitchItem subclasses.
     */
    private void setAllItemsProcessing(boolean processing){
        for(int i = 0 ; i < mItems.size() ; ++i){
            ZListView.ZListSwitchItem item = (ZListView.ZListSwitchItem)mItems.get(i);
            item.setProgressing(processing);
        }
    }

    /**
     * True when every row after the master, growth included, is checked; also true when there are
     * no such rows.
     */
    private boolean isAllSwitchOn(){
        for(int i = 1 ; i < mItems.size() ; ++i){
            if(((PersonalSettingItem)mItems.get(i)).isChecked()==false){
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds every switch from the cached subscription list, starting from all off and turning
     * rows on by event.
     */
    private void reloadSettings(){
        // Consumes the master switch flag: exactly one reload is skipped, then normal reloads
        // resume.
        if(isAllChecked == true){
            isAllChecked = false;
            return;
        }
        ArrayList<ItofooProtocol.BabyEvent> subscribedEvents = NotificationSettings.sInstance.getEnableNotifications(mBabyId);


        // No cached list means every row off, master included.
        if(subscribedEvents == null){
            selectAllItems(false);
        } else{
            //需要刷新
            PersonalSettingItem item;
            selectAllItems(false);

            for(int i = 0 ; i < subscribedEvents.size() ; ++i){
                item = null;
                ItofooProtocol.BabyEvent event = subscribedEvents.get(i);
                // Finds the first group that contains the event. Example: LUNCH sits in the third
                // group (j = 2), so mItems index 3 is switched on. Any one event of a group turns
                // its whole row on, and events found in no group are ignored.
                for(int j = 0 ; j < mItemDataArr.size() ; ++j){
                    for(int k = 0 ; k < mItemDataArr.get(j).types.length ; ++k){
                        if(event == mItemDataArr.get(j).types[k]){
                            item = (PersonalSettingItem)mItems.get(j+1);
                            break;
                        }
                    }
                    if(item != null){
                        break;
                    }
                }
                if(item != null){
                    item.setSwitchInitValue(true);
                }
            }

            // Growth is read from its own flag, not from the event list.
            if(mGrowthItem != null) {
                boolean isOn = NotificationSettings.sInstance.isEnableGROWTHNotification(mBabyId);
                mGrowthItem.setSwitchInitValue(isOn);
            }

            // Master switch mirrors whether every other row ended up on.
            if(isAllSwitchOn()){
                ((PersonalSettingSwitchAllItem)mItems.get(0)).setSwitchInitValue(true);
            } else{
                ((PersonalSettingSwitchAllItem)mItems.get(0)).setSwitchInitValue(false);
            }
        }



        // Redraws once, after all values are set.
        mZListView.notifyDataSetChanged();
    }

    /**
     * Holds a callback that arrived while the fragment was not resumed; job 0 replays onSetRes and
     * job 1 replays onQueryRes with the saved arguments.
     */
    private class ResumeJob implements BaseFragment.DoItOnResume{
        int type;
        int babyId;
        int errorCode;
        int job;

        @Override
        public void doIt() {
            switch (job){
                case 0:{
                    onSetRes(type, babyId, errorCode);
                    break;
                }
                case 1:{
                    onQueryRes(type, babyId, errorCode);
                    break;
                }
            }
        }
    }

    @Override
    public void onSetRes(int type, int babyId, int errorCode) {
        // When not resumed, the reply is saved with addDoItOnResumeJob and handled later, so the
        // list and the Toast are only touched while resumed.
        if(isResumed() == false){
            ResumeJob job = new ResumeJob();
            job.type = type;
            job.babyId = babyId;
            job.errorCode = errorCode;
            job.job = 0;
            addDoItOnResumeJob(job);
            return;
        }
        // Replies for other babies are ignored and leave the queue unchanged.
        if(babyId != mBabyId){
            return;
        }

        // Unlocks the oldest waiting row; replies are matched to rows by order alone, not by type.
        if(mProgressingItems.isEmpty() == false){
            ((ZListView.ZListSwitchItem)mProgressingItems.get(0)).setProgressing(false);
            mProgressingItems.remove(0);
        }

        // Any nonzero code shows a failure toast; the reload below still runs and redraws from the
        // cache.
        if(errorCode != 0){
            Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
        }
        reloadSettings();
    }

    @Override
    public void onQueryRes(int type, int babyId, int errorCode) {
        if(isResumed() == false){
            ResumeJob job = new ResumeJob();
            job.type = type;
            job.babyId = babyId;
            job.errorCode = errorCode;
            job.job = 1;
            addDoItOnResumeJob(job);
            return;
        }
        // Each query reply unlocks every row, so the first of the two replies already does so; the
        // baby id is not checked here.
        setAllItemsProcessing(false);
        reloadSettings();
    }
}
