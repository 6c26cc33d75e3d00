/*
 * Shows one on/off switch for each event type from EventEntry.getAllEntryEvents, for the baby
 * whose id was passed to newInstance. reloadSettings reads that baby's list of switched-off event
 * ids from the user profile and turns on each switch whose id is not in it. Each toggle edits that
 * same list. Save writes the list into the baby's entry inside the profile's "babyrelated" object
 * and submits it. When the result arrives, the fragment re-enables Save, reloads, and either
 * leaves the screen or shows a failure toast.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.entry.EventEntry;
import com.velvivex.itofoo.event.Event;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.UserProfile;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceEntryFragment extends ZFragment {
    /**
     * The ZListView is built on this same list object, so reloadSettings must clear and refill it
     * in place rather than assign a new list.
     */
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<>();
    private ItofooProtocol.BabyEvent[] mItemsEventType = EventEntry.getAllEntryEvents();

    private static final String KEY_BABY_ID = "babyid";
    static public InterfaceEntryFragment newInstance(int babyId) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_BABY_ID, babyId);
        InterfaceEntryFragment frag = new InterfaceEntryFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Relies on the arguments Bundle set by newInstance, so the fragment must be created through
     * that factory.
     */
    private int getBabyId() {
        return getArguments().getInt(KEY_BABY_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

     @Override
    public void onDestroy() {
        super.onDestroy();
    }

     @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.setting_interface_fuctions);
        super.setRightTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSave();
            }
        });

        mListView = view.findViewById(R.id.list);
        // mZListView has to exist before reloadSettings runs, because reloadSettings ends by
        // calling notifyDataSetChanged on it.
        mZListView = new ZListView(mListView, mItems, 21);

        reloadSettings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    ListView mListView;
    ZListView mZListView;

    private void onClickSave() {
        // A disabled Save button means a submit is already pending; disabling it below blocks
        // repeated taps until the result callback turns it back on.
        if (!getActionBarBaseActivity().getTextButton().isEnabled())
            return;
        enableRightTextButton(false);

        // Starts from the stored "babyrelated" object so that entries for other babies are kept
        // when this baby's entry is rewritten.
        JSONObject profileBabyRelated = UserProfile.sInstance.getProfile().optJSONObject("babyrelated");
        if (profileBabyRelated == null) {
            profileBabyRelated = new JSONObject();
        }
        JSONArray array = Network.encodeArrayListInteger(mSwitchEntryTypes);
        JSONObject obj = new JSONObject();
        try {
            String babyKey = String.valueOf(getBabyId());
            // Reuses this baby's existing object so its other keys survive; optJSONObject returns
            // null when the value is not an object, and the check below replaces it with an empty
            // one.
            if (profileBabyRelated.has(babyKey)) {
                obj = profileBabyRelated.optJSONObject(babyKey);
            }
            if (obj == null) {
                obj = new JSONObject();
            }
            // The same encoded array is stored under both key spellings.
            obj.put("hideneventids", array);
            obj.put("hidenevetids", array);
            profileBabyRelated.put(babyKey, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserProfile.submitUserProfile("babyrelated", profileBabyRelated,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long todoId, String command, JSONObject res, final int error) {
                        // The result can arrive while the fragment is paused, so UI work is
                        // deferred until it is resumed.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                enableRightTextButton(true);
                                // Rebuilds the switches from the profile's stored list, so toggles
                                // not kept by the profile are reset to stored values.
                                reloadSettings();

                                if (error == 0) {
                                    popSelfFragment();
                                } else {
                                    Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Ids of event types switched off for this baby; null means nothing is stored and every switch
     * shows on. reloadSettings, onClickSave and EntryItem all share this list.
     */
    private ArrayList<Integer> mSwitchEntryTypes;
    private void reloadSettings() {
        mSwitchEntryTypes = UserProfile.sInstance.getEventEntrySwitchByBabyId(getBabyId());
        mItems.clear();
        for(int i = 0; i < mItemsEventType.length; i++) {
            ItofooProtocol.BabyEvent eventType = mItemsEventType[i];
            EntryItem item = new EntryItem(eventType, Event.sInstance.get(eventType).getPrimaryTitle());
            // A switch is on exactly when its event id is missing from the off list; for example,
            // with an off list of [3], event 3 shows off and event 5 shows on.
            item.setSwitchInitValue(isEventEntryEnable(eventType.getEvent()));
            mItems.add(item);
        }
        mZListView.notifyDataSetChanged();
    }

    private boolean isEventEntryEnable(int interfaceFunctionType) {
        return (mSwitchEntryTypes == null || !mSwitchEntryTypes.contains(interfaceFunctionType));
    }

    class EntryItem extends ZListView.ZListSwitchItem {
        ItofooProtocol.BabyEvent _eventType;

        public EntryItem(ItofooProtocol.BabyEvent eventType, int titleId) {
            super(titleId);
            _eventType = eventType;
        }

        @Override
        public void refillView(View view) {
            super.refillView(view);
        }

        @Override
        public void onSwitchChange(boolean on) {
            // Created lazily, because the profile may have returned null.
            if (mSwitchEntryTypes == null) {
                mSwitchEntryTypes = new ArrayList<>();
            }
            // Removing before the optional add keeps at most one copy of each id, so turning a
            // switch off twice still stores it once. Integer.valueOf makes this call
            // remove(Object) rather than remove-by-index.
            mSwitchEntryTypes.remove(Integer.valueOf(_eventType.getEvent()));
            if (!on) {
                mSwitchEntryTypes.add(_eventType.getEvent());
            }
        }
    }

}
