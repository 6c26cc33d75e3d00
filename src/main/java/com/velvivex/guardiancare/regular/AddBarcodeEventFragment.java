/*
 * Records an arrival or leave event for one child or for several children, posts it to a server,
 * and reports the outcome in a dialog or toast. The factory methods store the settings in the
 * arguments Bundle, and onCreate turns the child id list into lookup and selection state. The
 * buttons wired in onViewCreated build an event in onClickArrivalLeave. A nonzero babyId routes it
 * to a single request; otherwise one request goes out per selected child. In multi-child mode, the
 * counters, tag, time and success/failure lists are shared by all response callbacks, and the
 * summary appears once every response is counted. After a success the result goes to the target
 * fragment through IAddBarcodeEventCallback before this fragment pops itself.
 */
package com.velvivex.guardiancare.regular;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.babyselector.BabySelectorFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.network.Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnSelectedBabyListener so that the selector pushed from the title-bar button can
 * return the user's choice through onSelectedBabyList.
 */
public class AddBarcodeEventFragment extends ZFragment implements BabySelectorFragment.OnSelectedBabyListener {

    /**
     * Key of communityId argument.
     */
    private static final String ARG_KEY_COMMUNITY_ID = "communityId";

    /**
     * Key of url argument.
     */
    private static final String ARG_KEY_URL = "url";

    /**
     * Key of babyId argument.
     */
    private static final String ARG_KEY_BABY_ID = "babyId";

    /**
     * Key of babyIdList argument.
     */
    private static final String ARG_KEY_BABY_ID_LIST = "babyIdList";

    /**
     * Key of guardian argument.
     */
    private static final String ARG_KEY_GUARDIAN = "guardian";

    /**
     * Key of isnfc argument.
     */
    private static final String ARG_KEY_ISNFC = "isnfc";


    /**
     * Key of ispickupproxy argument.
     */
    private static final String ARG_KEY_IS_PICKUPPROXY = "ispickupproxy";



    /**
     * Fragment-manager tags for the result alert and for the progress dialog, which is shown
     * before each request and hidden in its callback.
     */
    private static final String TAG_ALERT = "tag_alert";
    private static final String TAG_PROGRESS = "tag_progress";
    private static final String TAG_FAILED = "tag_failed";

    /**
     * 所有孩子的資料，以 _babyid 當作 Key.
     */
    private final SparseArray<BabyInformation> mMapBabiesInfo
            = new SparseArray<>();

    /**
     * 已選擇的孩子資料.
     */
    private final ArrayList<BabyInformation> mBabiesSelected
            = new ArrayList<>();


    int count = 0;
    /**
     * Number of requests in the current batch; the click handlers set it before sending anything,
     * because callbacks compare count against it.
     */
    int todoCount = 0;
    /**
     * Server modify time from the latest successful response; when no success supplied one, the
     * summary falls back to the event's local time.
     */
    GregorianCalendar modifyTime = null;
    /**
     * First nonzero "tag" among successful responses in the batch (optInt yields 0 when absent);
     * -2 adds the wait tip to the summary, and the summary resets it to 0.
     */
    int tag = 0;
    /**
     * Child ids whose request succeeded or failed; duplicates are not added, and a non-empty
     * failList makes the next button press resend only the failed children.
     */
    ArrayList<Integer> sucList = new ArrayList<Integer>();
    ArrayList<Integer> failList = new ArrayList<Integer>();

    /**
     * Single-child mode: a nonzero babyId makes every later branch send one request with the given
     * guardian; no id list is stored, so the lookup map stays empty and isnfc reads as false.
     */
    public static AddBarcodeEventFragment newInstance(int communityId, String url,
                                                 int babyId, String guardian,boolean ispickupproxy, ZFragment targetFragment) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        arguments.putString(ARG_KEY_URL, url);
        arguments.putInt(ARG_KEY_BABY_ID, babyId);
        arguments.putString(ARG_KEY_GUARDIAN, guardian);
        arguments.putBoolean(ARG_KEY_IS_PICKUPPROXY, ispickupproxy);

        AddBarcodeEventFragment fragment = new AddBarcodeEventFragment();
        fragment.setArguments(arguments);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * Multi-child mode: babyId is not stored, so getInt returns 0, and the click handlers iterate
     * over the children resolved from babyIdList.
     */
    public static AddBarcodeEventFragment newInstance(int communityId, String url,
                                                 ArrayList<Integer> babyIdList,
                                                 boolean isnfc ,boolean ispickupproxy,
                                                 ZFragment targetFragment) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        arguments.putString(ARG_KEY_URL, url);
        arguments.putIntegerArrayList(ARG_KEY_BABY_ID_LIST, babyIdList);
        arguments.putBoolean(ARG_KEY_ISNFC, isnfc);
        arguments.putBoolean(ARG_KEY_IS_PICKUPPROXY, ispickupproxy);

        AddBarcodeEventFragment fragment = new AddBarcodeEventFragment();
        fragment.setArguments(arguments);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * Builds multi-child arguments without the nfc and pickup-proxy flags, so both read false and
     * children are looked up in BabyData; no target fragment is set here.
     */
    public static Bundle createArguments(int communityId, String url,
                                         ArrayList<Integer> babyList) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        arguments.putString(ARG_KEY_URL, url);
        arguments.putIntegerArrayList(ARG_KEY_BABY_ID_LIST, babyList);
        return arguments;
    }

    private final int getCommunityId() {
        return getArguments().getInt(ARG_KEY_COMMUNITY_ID);
    }

    private final String getArgKeyUrl() {
        return getArguments().getString(ARG_KEY_URL);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and 0 is the value that selects multi-child mode
     * throughout the class.
     */
    private final int getBabyId() {
        return getArguments().getInt(ARG_KEY_BABY_ID);
    }

    private final String getArgKeyGuardian() {
        return getArguments().getString(ARG_KEY_GUARDIAN);
    }

    /**
     * getBoolean returns false when the key is absent, for example with arguments from the
     * single-child factory or from createArguments.
     */
    private final Boolean getIsNfc() {
        return getArguments().getBoolean( ARG_KEY_ISNFC);
    }

    private final Boolean getIsPickupProxy() {
        return getArguments().getBoolean( ARG_KEY_IS_PICKUPPROXY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing first keeps a recreated fragment from adding children twice, since both
        // collections are instance fields filled only here and by the selector callback.
        mMapBabiesInfo.clear();
        mBabiesSelected.clear();

        ArrayList<Integer> list = getArguments().getIntegerArrayList(
                ARG_KEY_BABY_ID_LIST);
        if (list != null) {
            // Each id is resolved from PickupMinder when in pickup-proxy mode and from BabyData
            // otherwise; ids that resolve to null are dropped, and every resolved child starts out
            // selected.
            for (Integer id : list) {

                BabyInformation info;
                if ( getIsPickupProxy() ) {
                    info = PickupMinder.getInstance().getBabyById(id);
                } else
                    info = BabyData.getInstance().getBabyById(id);
                if (info != null) {
                    mMapBabiesInfo.put(id, info);
                    mBabiesSelected.add(info);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GregorianCalendar calendar = new GregorianCalendar();
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        View v;
        // Chooses the layout by local hour: 0–11 gives add_barcode_event and 12–23 gives
        // add_barcode_event_leave, so 11:59 shows the first and 12:00 the second; onViewCreated
        // looks up the same view ids in either one.
        if(hour<12){
            v = inflater.inflate(R.layout.add_barcode_event, null);
        }
        else {
            v = inflater.inflate(R.layout.add_barcode_event_leave, null);
        }





        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        super.setBackButton();

        super.setCustomTitle(R.string.add_barcode_event_title);

        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(getString(R.string.add_barcode_event_text_tip));
        // The tip is hidden in single-child mode and shown in multi-child mode when at least one
        // child was resolved; with none, it keeps the layout's visibility.
        if (getBabyId() != 0) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            if (mMapBabiesInfo.size() > 0) {
                textView.setVisibility(View.VISIBLE);
            }
        }

        // Only with two or more children does the title bar get the chooser button and the tip get
        // a second line; a single resolved child is sent without a chooser.
        if (mMapBabiesInfo.size() > 1) {

            updateChildrenChooseEntry();
            textView.setText(getString(R.string.add_barcode_event_text_tip)
                    + '\n'
                    + getString(R.string.add_barcode_event_text_tip2));
        }

        Button button;

        button = (Button) v.findViewById(R.id.arrival);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check runs before any state changes, so a press while offline leaves
                // the counters and lists untouched.
                if ( !Network.isNetworkConnected() ) {
                    Toast.makeText(getActivity(),
                            R.string.network_error_not_connected,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                int event = ItofooProtocol.BabyEvent.ARRIVAL.getEvent();
                // Single-child mode sends one request, using the guardian passed to the factory.
                if (getBabyId() != 0) {
                    onClickArrivalLeave(getBabyId(), getArgKeyGuardian(), event);
                } else {
                    if (mMapBabiesInfo.size() > 0) {
                        ArrayList<BabyInformation> todo = mBabiesSelected;
                        if (failList.size() == 0) {
                            todoCount = todo.size();
                            for (BabyInformation info : todo) {
                                onClickArrivalLeave(info._babyid, info.getRelation(), event);
                            }
                        } else {
                            todo.clear();
                            for (Integer id : failList) {
                                BabyInformation info = mMapBabiesInfo.get(id);
                                if (info == null) continue;
                                todo.add(info);
                            }
                            updateChildrenChooseEntry();
                            failList.clear();
                            sucList.clear();
                            todoCount = todo.size();
                            for (BabyInformation info : todo) {
                                onClickArrivalLeave(info._babyid, info.getRelation(), event);
                            }
                        }

                    }
                }
            }
        });

        button = (Button) v.findViewById(R.id.leave);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !Network.isNetworkConnected() ) {
                    Toast.makeText(getActivity(),
                            R.string.network_error_not_connected,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Same flow as the arrival button, but with the LEAVE event code.
                int event = ItofooProtocol.BabyEvent.LEAVE.getEvent();
                if (getBabyId() != 0) {
                    onClickArrivalLeave(getBabyId(),getArgKeyGuardian() ,event);
                } else {
                    if (mMapBabiesInfo.size() > 0) {
                        ArrayList<BabyInformation> todo = mBabiesSelected;
                        if (failList.size() == 0) {
                            todoCount = todo.size();
                            for (BabyInformation info : todo) {
                                onClickArrivalLeave(info._babyid, info.getRelation(), event);
                            }
                        } else {
                            // Retry batch: the selection is rebuilt from failList, the lists are
                            // cleared, and only those children are resent.
                            todo.clear();
                            for (Integer id : failList) {
                                BabyInformation info = mMapBabiesInfo.get(id);
                                if (info == null) continue;
                                todo.add(info);
                            }
                            updateChildrenChooseEntry();
                            failList.clear();
                            sucList.clear();
                            todoCount = todo.size();
                            for (BabyInformation info : todo) {
                                onClickArrivalLeave(info._babyid, info.getRelation(), event);
                            }
                        }
                    }
                }
            }
        });

        button = (Button) v.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancel();
            }
        });
    }


    /**
     * Builds a local, unsaved event stamped with the current time, plus a JSON body holding the
     * type and the guardian; a null or empty guardian is sent as the literal "guardian", and a
     * JSONException is only logged, so the event is still submitted.
     */
    private void onClickArrivalLeave(int babyId, String gardian, int type) {
        EventInformation information = new EventInformation();
        information._eventId = 0;
        information._type = type;
        information._time = new GregorianCalendar();
        information._modifyTime = null;
        information._createTime = null;
        information._state = EventInformation.EventState.Local;

        JSONObject event = new JSONObject();
        try {
            event.put("type", information._type);

            if ( !TextUtils.isEmpty(gardian) ) {
                event.put("guardian", gardian);

            } else {
                event.put("guardian", "guardian");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        information._event = event;

        // Uses the same test as the click handlers, so a single-child fragment never enters the
        // batch counting below.
        if(getBabyId()!=0){
            submitAddBabyEvent(babyId, information);

        }
        else if (mMapBabiesInfo.size() > 0) {

            submitMultiAddBabyEvent(babyId, information);
        }
    }

    /**
     * Cancel only pops this fragment; the target fragment gets no callback.
     */
    private void onClickCancel() {
        popSelfFragment();
    }

    private void submitMultiAddBabyEvent(int babyId, final EventInformation information) {
        JSONObject object = new JSONObject();
        try {
            object.put("parameters",
                    BabyEvent.getAddBabyEventRequest(babyId, information));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("action",
                "addbabyevent"));
        // The nfc query pair is added only when the fragment was created with isnfc true.
        if(getIsNfc()){
            params.add(new Pair<>("nfc",
                    "nfc"));
        }
        ZDialogFragment.ZProgressDialogFragment.showProgress(requireFragmentManager(),
                TAG_PROGRESS, false);
        Network.getInstance().jsonMethodPost(
                ItofooProtocol.RequestCommand.ADDBABYEVENT.getCommand(),

                getArgKeyUrl(),
                params, object, new Network.OnJsonResult() {

                    @Override
                    public void onJsonResult(long reqId, String json,
                                             int requestState) {

                        if (getActivity() == null) return;

                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
                                TAG_PROGRESS);
                        count++;
                        // requestState 0 counts as success; the child's id goes to sucList, and
                        // the response supplies the modify time and the first nonzero tag.
                        if (requestState == 0) {
                            if (!sucList.contains(babyId)) {
                                sucList.add(babyId);
                            }
                            JSONObject jsonObject = Network.parseJSONObject(json);
                            JSONObject modifyTimeStr = Network.parseJSONObjectValue(
                                    jsonObject, "modifytime");
                            modifyTime = BabyEvent.parseDateTimeValue(modifyTimeStr);
                            if(tag==0){
                                tag = jsonObject.optInt("tag");
                            }
                        } else {
                            if (!failList.contains(babyId)) {
                                failList.add(babyId);
                            }
                        }
                        if (count == todoCount) {
                            if (modifyTime == null) {
                                modifyTime = information._time;
                            }
                            // The time is shown as 24-hour HH:mm, taken from the last server
                            // modify time or from the event's own creation time.
                            String timestr = new SimpleDateFormat("HH:mm").format(modifyTime.getTime());
                            String message = "";
                            final ArrayList<String> nameList = new ArrayList<String>();
                            // Names are looked up again from the same source onCreate used, chosen
                            // by the pickup-proxy flag.
                            for (Integer id : sucList) {
                                BabyInformation info;
                                if ( getIsPickupProxy() ) {
                                    info = PickupMinder.getInstance().getBabyById(id);
                                } else

                                info = BabyData.getInstance().getBabyById(id);
                                nameList.add(info._name);
                            }
                            if (nameList.size() > 0) {
                                message = TextUtils.join("、", nameList);
                                if (information._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent()) {
                                    message += " " + String.format(requireContext().getString(R.string.add_barcode_event_time_arrival), timestr);
                                } else if (information._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
                                    message += " " + String.format(requireContext().getString(R.string.add_barcode_event_time_leave), timestr);
                                }
                                // Tag -2 from any successful response adds the wait tip after the
                                // preview text; otherwise only the preview wrapper is applied.
                                if (tag == -2) {
                                    message = String.format(requireContext().getString(R.string.add_barcode_event_tag_preview), message);
                                    message += requireContext().getString(R.string.add_barcode_event_tag_wait_tip);
                                } else {
                                    message = String.format(requireContext().getString(R.string.add_barcode_event_tag_preview), message);
                                }
                            }

                            final ArrayList<String> nameList2 = new ArrayList<String>();
                            for (Integer id : failList) {

                                BabyInformation info;
                                if ( getIsPickupProxy() ) {
                                    info = PickupMinder.getInstance().getBabyById(id);
                                } else

                                    info = BabyData.getInstance().getBabyById(id);
                                nameList2.add(info._name);
                            }
                            if (nameList2.size() > 0) {
                                message += String.format(getContext().getString(R.string.add_barcode_event_add_failure_tip), TextUtils.join("、", nameList2));
                            }
                            // Only the counters and the tag are reset; sucList and failList stay,
                            // so the next press can retry exactly the failed children.
                            count = 0;
                            todoCount = 0;
                            tag = 0;

                            ZDialogFragment.ZAlertDialogFragment dialog = ZDialogFragment.ZAlertDialogFragment
                                    .newInstance(message, new ZDialogFragment.OnDialogButtonClickListener() {

                                        // Both buttons notify the target; the fragment closes only
                                        // when nothing failed, so it stays open for a retry after
                                        // any failure.
                                        @Override
                                        public void doPositiveClick() {
                                            onEventSuccess();
                                            if (nameList2.size() == 0)
                                                popSelfFragment();

                                        }

                                        @Override
                                        public void doNegativeClick() {
                                            onEventSuccess();
                                            if (nameList2.size() == 0)
                                                popSelfFragment();


                                        }
                                    });
                            dialog.show(requireFragmentManager(), TAG_ALERT);


                        }
                    }
                });

    }

    /**
     * Sends the single-child request; on success checkEvent may show a dialog that finishes the
     * flow, otherwise the target is notified and the fragment pops at once.
     */
    private void submitAddBabyEvent(int babyId,
                                    final EventInformation information) {

        JSONObject object = new JSONObject();
        try {
            object.put("parameters",
                    BabyEvent.getAddBabyEventRequest(babyId, information));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("action",
                "addbabyevent"));
        if(getIsNfc()){
            params.add(new Pair<>("nfc",
                    "nfc"));
        }
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
                TAG_PROGRESS, false);
        Network.getInstance().jsonMethodPost(
                ItofooProtocol.RequestCommand.ADDBABYEVENT.getCommand(),

                getArgKeyUrl(),
                params, object, new Network.OnJsonResult() {

                    @Override
                    public void onJsonResult(long reqId, String json,
                                             int requestState) {

                        if (getActivity() == null) return;

                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(),
                                TAG_PROGRESS);

                        // On failure a long toast is shown and the fragment stays open, so the
                        // user can press again.
                        if (requestState == 0) {
                            // 上傳事件成功, 開始檢查回傳值
                            if(checkEvent(json, information) == true)
                                return;

                            onEventSuccess();
                            popSelfFragment();
                        } else {
                            Toast.makeText(getActivity(),
                                    R.string.add_barcode_event_failed,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                });
    }

    /**
     * 檢查上傳後的回傳值, code 不為 0 或 tag=-2 時顯示對話框.
     *
     * @param json 伺服器回傳的內容
     * @return true 如果已顯示對話框
     */
    private boolean checkEvent(String json, final EventInformation information) {
        JSONObject object = Network.parseJSONObject(json);
        if (object != null) {
            // optInt yields 0 when "code" is missing, so a response without it falls through to
            // the tag check.
            int code = object.optInt("code");
            if (code != 0) {
                // The dialog text comes from getEventCodeNotifyString for the event type; either
                // button notifies the target and closes the fragment.
                ZDialogFragment.ZAlertDialogFragment.newInstance(
                        getEventCodeNotifyString(information),
                        new ZDialogFragment.OnDialogButtonClickListener() {

                            @Override
                            public void doPositiveClick() {
                                onEventSuccess();
                                popSelfFragment();
                            }

                            @Override
                            public void doNegativeClick() {
                                onEventSuccess();
                                popSelfFragment();
                            }
                        }).show(requireFragmentManager(), TAG_ALERT);
                return true;
            }

            // tag=-2: 狀態已更新, 但需等待確認
            if (object.optInt("tag") == -2) {
                // Tag -2 shows the preview wrapped around the time description, followed by the
                // wait tip; either button notifies the target and closes.
                ZDialogFragment.ZAlertDialogFragment.newInstance(
                        String.format(getString(R.string.add_barcode_event_tag_preview),
                        getEventDescriptionString(object, information))
                        + getString(R.string.add_barcode_event_tag_wait_tip),
                        new ZDialogFragment.OnDialogButtonClickListener() {

                            @Override
                            public void doPositiveClick() {
                                onEventSuccess();
                                popSelfFragment();
                            }

                            @Override
                            public void doNegativeClick() {
                                onEventSuccess();
                                popSelfFragment();
                            }
                        }).show(requireFragmentManager(), TAG_ALERT);

                return true;
            }
        }
        // Reached when the body does not parse, or when code is 0 and tag is not -2; the caller
        // then notifies and pops without a dialog.
        return false;
    }

    /**
     * Formats the arrival or leave template with an HH:mm time; the server's modifytime is
     * preferred, and the event's local time is used when it is absent; any other type yields an
     * empty string.
     */
    private String getEventDescriptionString(JSONObject object, final EventInformation information) {
        JSONObject modifyTimeStr = Network.parseJSONObjectValue(object, "modifytime");
        GregorianCalendar modifyTime = BabyEvent.parseDateTimeValue(modifyTimeStr);
        if(modifyTime == null){
            modifyTime = information._time;
        }
        String timestr = new SimpleDateFormat("HH:mm").format(modifyTime.getTime());
        if (information._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent()) {
            return String.format(getString(R.string.add_barcode_event_time_arrival), timestr);
        } else
        if (information._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
            return String.format(getString(R.string.add_barcode_event_time_leave), timestr);
        }
        return "";
    }

    /**
     * Picks the notice for the event type; types other than arrival and leave give an empty
     * string, which becomes the dialog text.
     */
    private String getEventCodeNotifyString(final EventInformation information) {
        if (information._type == ItofooProtocol.BabyEvent.ARRIVAL.getEvent()) {
            return getString(R.string.add_barcode_event_success_arrival);
        } else
        if (information._type == ItofooProtocol.BabyEvent.LEAVE.getEvent()) {
            return getString(R.string.add_barcode_event_success_leave);
        }
        return "";
    }

    /**
     * Notifies the target fragment only when it implements IAddBarcodeEventCallback; any other
     * target, or none, is skipped without notice. Callers invoke this before popping.
     */
    public void onEventSuccess() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof IAddBarcodeEventCallback) {
            IAddBarcodeEventCallback callback = (IAddBarcodeEventCallback)
                    targetFragment;
            callback.onAddBarcodeEventSuccess();
        }
    }

    /**
     * 小孩選擇區域
     */
    private void updateChildrenChooseEntry() {
        // The label shows the selected count and the total, for example 2 of 3 when two of three
        // resolved children are selected; it is rebuilt after every selection change so the
        // numbers stay current.
        super.setRightTextButton(
                String.format(getString(R.string.add_barcode_event_kids_choose),
                        mBabiesSelected.size(), mMapBabiesInfo.size())
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selector gets every known id, in the SparseArray's ascending key
                        // order, plus the currently selected ids; in pickup-proxy mode it is
                        // PickupSelectorFragment, otherwise BabySelectorFragment, and this
                        // fragment receives the result.
                        ArrayList<Integer> list1 = new ArrayList<Integer>();
                        for (int i = 0; i < mMapBabiesInfo.size(); i++) {
                            list1.add(mMapBabiesInfo.keyAt(i));
                        }
                        ArrayList<Integer> list2 = new ArrayList<Integer>();
                        for (BabyInformation info : mBabiesSelected) {
                            list2.add(info._babyid);
                        }

                        if ( getIsPickupProxy() ) {

                            pushZFragment(PickupSelectorFragment
                                    .newInstance(getCommunityId(), list1, list2, AddBarcodeEventFragment.this));

                        } else

                            pushZFragment(BabySelectorFragment
                                    .newInstance(getCommunityId(), list1, list2, AddBarcodeEventFragment.this));
                    }
                });
    }

    @Override
    public void onSelectedBabyList(ArrayList<Integer> selected) {
        // An empty choice is ignored, so the previous selection stays and at least one child
        // remains selected.
        if (selected.isEmpty()) return;

        // Ids missing from the map are skipped; failList is not touched here, so a pending
        // failList still decides what the next press sends.
        mBabiesSelected.clear();
        for (Integer id : selected) {
            BabyInformation info = mMapBabiesInfo.get(id);
            if (info == null) continue;
            mBabiesSelected.add(info);
        }

        updateChildrenChooseEntry();
    }


    /**
     * 到達/離開事件新增完成時的通知.
     */
    public interface IAddBarcodeEventCallback {

        /**
         * Called by onEventSuccess on the target fragment after an event is accepted, before this
         * fragment closes.
         */
        void onAddBarcodeEventSuccess();
    }
}
