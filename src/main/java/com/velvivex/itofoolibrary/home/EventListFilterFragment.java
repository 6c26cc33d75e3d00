/*
 * Builds a settings screen for the event list filter: a master switch first, then one switch for
 * each event group from EventGrouping. The starting switch states come from the stored filter, a
 * SparseArray keyed by event code. Turning any switch rebuilds the whole filter from the current
 * switch states and saves it through Setting under "ALL_EVENT_LIST_FILTER". The code depends on
 * item 0 being the SwitchAllItem and every later item being a SwitchTypedItem, because it casts
 * items by index.
 */
package com.velvivex.itofoolibrary.home;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.velvivex.itofoo.event.EventGrouping;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.Setting;

import java.util.ArrayList;

import org.json.JSONArray;

public class EventListFilterFragment extends ZFragment {
    public static EventListFilterFragment newInstance() {
        Bundle args = new Bundle();
        EventListFilterFragment fragment = new EventListFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ZListView mZListView;
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.event_list_filter_title);

        ListView listView = view.findViewById(R.id.list);
        mZListView = new ZListView(listView, mItems, 21);
        rebuildItems();
    }

    /**
     * Clears and refills the items so the master switch is at index 0 and the group switches
     * follow in EventGrouping order, which the index-based casts below rely on.
     */
    private void rebuildItems() {
        mItems.clear();
        SparseArray<Boolean> boolArray = EventGrouping.getInstance().getEventListFilterArray();
        SwitchAllItem switchAllItem = new SwitchAllItem();
        switchAllItem.setSwitchInitValue(isAllTypeEnabled(boolArray));
        mItems.add(switchAllItem);
        for (EventGrouping.ItemData p : EventGrouping.getInstance().getItemArray()) {
            SwitchTypedItem switchTypedItem = new SwitchTypedItem(p.titleId, p.types);
            switchTypedItem.setSwitchInitValue(isTypeEnabled(boolArray, p.types));
            mItems.add(switchTypedItem);
        }
    }

    /**
     * A missing or empty stored filter counts as everything enabled. Otherwise this is true only
     * when isTypeEnabled holds for every group.
     */
    private boolean isAllTypeEnabled(SparseArray<Boolean> array) {
        if (array == null || array.size() == 0) {
            return true;
        }
        for (EventGrouping.ItemData p : EventGrouping.getInstance().getItemArray()) {
            if (!isTypeEnabled(array, p.types)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A group counts as disabled only if one of its events is stored as false; missing events
     * count as shown. For events A and B, with A not stored and B stored true, the result is true;
     * with B stored false, it is false.
     */
    private boolean isTypeEnabled(SparseArray<Boolean> array, ItofooProtocol.BabyEvent[] types) {
        if (array == null || array.size() == 0) {
            return true;
        }
        for (int i = 0; i < types.length; i++) {
            Boolean value = array.get(types[i].getEvent());
            if (value == null) {
                // no stored value for this event: it is treated as shown
                continue;
            }
            if (!value.booleanValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips the master item and records every event code of each group with that group's switch
     * state. If two groups share an event code, the group later in the list wins, because put
     * overwrites. EventGrouping then turns the map into the JSON form that gets saved.
     */
    private JSONArray generateEnabledArray() {
        SparseArray<Boolean> array = new SparseArray();
        for (int i = 0; i < mItems.size(); i++ ) {
            ZListView.ZListItem item = mItems.get(i);
            if (!(item instanceof SwitchTypedItem)) {
                continue;
            }
            SwitchTypedItem switchTypedItem = (SwitchTypedItem)item;
            for (int j = 0; j < switchTypedItem.mEvents.length; j++) {
                array.put(switchTypedItem.mEvents[j].getEvent(), switchTypedItem.isChecked());
            }
        }
        return EventGrouping.getInstance().createEventListFilterArray(array);
    }

    /**
     * Starts at index 1 to skip the master item. With no group items, the loop does not run and
     * the result is true.
     */
    private boolean isItemAllChecked() {
        boolean checked = true;
        for (int i = 1; i < mItems.size(); i++) {
            SwitchTypedItem switchTypedItem = (SwitchTypedItem)mItems.get(i);
            if (switchTypedItem == null || !switchTypedItem.isChecked()) {
                checked = false;
                break;
            }
        }
        return checked;
    }

    /**
     * Only the master item's value is changed here; the list is refreshed by the caller.
     */
    private void setItemAllChecked(boolean b) {
        SwitchAllItem switchAllItem = (SwitchAllItem)mItems.get(0);
        switchAllItem.setSwitchInitValue(b);
    }

    private class SwitchAllItem extends ZListView.ZListSwitchItem {
        public SwitchAllItem() {
            super(R.string.event_list_filter_header);
        }

        @Override
        protected int getResourceId() {
            return R.layout.event_list_filter_switchall;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = super.getView(inflater);
            ImageButton btnInfo = (ImageButton)view.findViewById(R.id.item_info);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZDialogFragment.ZAlertDialogFragment
                            .newInstance(R.string.event_list_filter_tip, null)
                            .show(getFragmentManager(), "personalsettingall");
                }
            });
            return view;
        }

        @Override
        public void onSwitchChange(boolean isChecked) {
            for (int i = 1; i < mItems.size(); i++) {
                SwitchTypedItem item = (SwitchTypedItem)mItems.get(i);
                item.setSwitchInitValue(isChecked);
            }
            mZListView.notifyDataSetChanged();
            Setting.sInstance.setJSONArraySettingByKey("ALL_EVENT_LIST_FILTER", generateEnabledArray());
        }

        @Override
        public int getItemViewType() {
            return 20;
        }
    }

    private class SwitchTypedItem extends ZListView.ZListSwitchItem {
        private final ItofooProtocol.BabyEvent[] mEvents;
        public SwitchTypedItem(int resId, ItofooProtocol.BabyEvent[] events) {
            super(resId);
            mEvents = events;
        }

        @Override
        public void onSwitchChange(boolean isChecked) {
            if (isItemAllChecked()) {
                setItemAllChecked(true);
            } else {
                setItemAllChecked(false);
            }
            mZListView.notifyDataSetChanged();
            Setting.sInstance.setJSONArraySettingByKey("ALL_EVENT_LIST_FILTER", generateEnabledArray());
        }
    }
}
