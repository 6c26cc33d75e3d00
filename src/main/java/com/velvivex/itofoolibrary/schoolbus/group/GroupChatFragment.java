/*
 * School-bus group chat screen that builds its own message data, message box, input box and quote,
 * and keeps the message data's teacher and guardian lists in step with the vehicle group. It
 * registers with the shared GroupList to hear vehicle open and close events for its group. On such
 * an event it writes the new running state into its arguments and redraws the list. Opening the
 * map first checks the running state, keeper id and event key, then queries receipts through
 * BabyEvent and opens an event page from the reply once the fragment is resumed. It also offers
 * quick-send phrases and a group-closed alert.
 */
package com.velvivex.itofoolibrary.schoolbus.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.im.group.GroupChatMessageQuote;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupChatFragment extends BaseChatFragment implements BabyEvent.QueryReceiptListObserver, GroupList.IGroupVehicleDelegate {

    /**
     * Tag that links the progress dialog shown in goToMap to the one hidden in
     * onQueryReceiptListRes.
     */
    private static final String TAG_QUERY_KEY_EVENT   = "tag_query_key_event";

    /**
     * Casts the inherited mMsgData, which createUIElements sets to a GroupChatMessageData.
     */
    GroupChatMessageData getMsgData() {
        return (GroupChatMessageData)mMsgData;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Paired with delDelegate in onDestroy, which runs before super, so the shared list does
        // not keep this fragment as a delegate after it is destroyed.
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroy() {
        GroupList.sInstance.delDelegate(this);
        super.onDestroy();
    }

    @Override
    protected void createUIElements() {

        // Creates the school-bus versions of the data, message box, input box and quote; the
        // message box is made the data's delegate below.
        mMsgData = new GroupChatMessageData();
        mMessageBox = new GroupChatMessageBox(this);
        mInputBox = new GroupChatInputBox(this);
        mMessageQuote = new GroupChatMessageQuote(this);

        mMsgData.setGroupId(mGroupId);
        mMsgData.setContentType("text/plain,image/*,vehicle/*");

        mMsgData.setDelegate(mMessageBox);
        // The teacher and child/guardian lists fill the data extra that displayHeaderIcon uses to
        // pick each sender's icon and bubble.
        getMsgData()._dataExtra.setTeachers(getVehicleTeachers());
        getMsgData()._dataExtra.setChildrenWithGuardians(getVehicleChildren());
    }

    @Override
    protected void updateSelfGroupData(JSONObject group) {
        super.updateSelfGroupData(group);

        // Repeats the list refresh from createUIElements whenever group data changes, after the
        // superclass has updated the template that these getters read from.
        getMsgData()._dataExtra.setTeachers(getVehicleTeachers());
        getMsgData()._dataExtra.setChildrenWithGuardians(getVehicleChildren());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is the vehicle name taken from the vehicle JSON.
        super.setCustomTitle(SchoolBus.getVehicleName(getVehicle()));
    }

    @Override
    protected void onClickGroupMembers() {
        // canShowUnitDialog returns false here, so the member list opens unless a subclass
        // overrides it.
        if (canShowUnitDialog()) {
            onClickShowDialog();
        }
        else {
            goToMemberFragment();
        }
    }

    protected boolean canShowUnitDialog() {
        return false;
    }

    protected void onClickShowDialog() {

    }

    protected void goToMemberFragment() {
        // member fragment
        pushZFragment(GroupMembersFragment.newInstance(this));
    }

    @Override
    protected int getCommunityIdByGroupExtra(JSONObject group){

        // Gives the vehicle's community only for groups tagged "vehicle.map" that have an
        // extra.vehicle object. For example, {tag:"vehicle.map", extra:{vehicle:{community:12}}}
        // gives 12, while any other tag or a missing extra or vehicle gives 0.
        if (group != null) {
            JSONObject extra = group.optJSONObject("extra");
            if ((extra != null) && ("vehicle.map".equals(group.optString("tag")))) {
                JSONObject vehicleInfo = extra.optJSONObject("vehicle");
                if (vehicleInfo != null) {
                    // optInt returns 0 when community is missing.
                    return vehicleInfo.optInt("community");
                }
            }
        }
        return 0;
    }

    @Override
    protected int getGroupTypeByExtra() {
        // Same lookup as getCommunityIdByGroupExtra, but it reads vehicle.type from the group
        // returned by getJsonGroupWithExtra; any mismatch gives 0.
        JSONObject group = getJsonGroupWithExtra();
        if (group != null) {
            JSONObject extra = group.optJSONObject("extra");
            if ((extra != null) && ("vehicle.map".equals(group.optString("tag")))) {
                JSONObject vehicleInfo = extra.optJSONObject("vehicle");
                if (vehicleInfo != null) {
                    return vehicleInfo.optInt("type");
                }
            }
        }
        return 0;
    }

    /**
     * Returns false here, so GroupChatInputBox adds no map button unless a subclass overrides
     * this.
     */
    protected boolean isMapFavorEnabled() {
        return false;
    }

    @Override
    protected boolean isSelfCanReply() {
        return true;
    }

    protected void goToMap() {
        // 已经在从地图页面跳转进入了
        if(isFromMapOrEvent()){
            return;
        }

        // Without a running vehicle, a non-zero keeper id and an event key there is nothing to
        // query, so only a toast naming the vehicle is shown.
        if(!isVehicleRunning() || getKeeperId() == 0 || TextUtils.isEmpty(getEventKey())){
            String msg = String.format(getString(R.string.group_chat_vehicle_not_running),SchoolBus.getVehicleName(getVehicle()));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // Registered before the query is sent and removed in onQueryReceiptListRes, so the
        // observer lasts for a single request and reply.
        BabyEvent.sInstance.registerReceiptListObserver(this);
        // The progress dialog is requested with a 300 ms delay argument and the tag used later to
        // hide it.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_KEY_EVENT, false, 300L);

        BabyEvent.sInstance.queryReceiptList(getEventKey());
    }

    protected void onQuickSend(){
        // Bottom menu of canned phrases; tapping an item sends its text at once through
        // innerSendText.
        ZDialogFragment.BottomMenuDialog mDialog = ZDialogFragment.BottomMenuDialog.newInstance();

        ArrayList<Integer> list = new ArrayList<>();
        // The guardian-care app offers three phrases (wait, ok, out); other apps get five, named
        // by their string resources.
        if(BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            list.add(R.string.group_chat_vehicle_quick_send_wait);
            list.add(R.string.group_chat_vehicle_quick_send_ok);
            list.add(R.string.group_chat_vehicle_quick_send_out);
        }
        else {
            list.add(R.string.group_chat_vehicle_quick_send_wait);
            list.add(R.string.group_chat_vehicle_quick_send_traffic_jam);
            list.add(R.string.group_chat_vehicle_quick_send_ok);
            list.add(R.string.group_chat_vehicle_quick_send_coming_soon);
            list.add(R.string.group_chat_vehicle_quick_send_arrived);
        }

        for (Integer resid : list) {
            // Each phrase is resolved into its own final local, so each click listener sends its
            // own phrase.
            final String text = getResources().getString(resid);
            mDialog.addSheetItem(text, ZDialogFragment.BottomMenuDialog.SheetItemColor.Blue,
                    new ZDialogFragment.BottomMenuDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            innerSendText(text);
                        }
                    });
        }

        mDialog.setCancelable(true);

        mDialog.show(getFragmentManager(),"onQuickSendBusDialog");
    }

    @Override
    public void onQueryReceiptListRes(ArrayList<BabyEvent.ReceiptInfo> receipts, int result) {
        // Unregisters first so later receipt replies no longer reach this fragment.
        BabyEvent.sInstance.unregisterReceiptListObserver(this);

        // UI work waits until the fragment is resumed; the progress dialog is hidden before any
        // page is pushed.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_KEY_EVENT);

                // An empty receipt list only hides the progress dialog.
                if(!receipts.isEmpty()){
                    // Outside the guardian-care app the first receipt is opened, whichever child
                    // it belongs to.
                    if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                        EventInformation info = receipts.get(0).info;
                        pushZFragment(EventBaseFragment.newInstance(receipts.get(0).babyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, info.getEventDate(),null));
                    }
                    else {
                        // 家长: 打开属于自己孩子的第一条收据
                        ArrayList<Integer> uBabyIds = getMsgData()._dataExtra.getBabyIdsByUser(Network.getInstance().getUserId());
                        // Opens the first receipt whose babyId is one of the current user's
                        // children. Nothing opens if the user has no children listed or no receipt
                        // matches. For example, with user babies [7] and receipts for babies 3
                        // then 7, the receipt for 7 opens.
                        if(uBabyIds != null && !uBabyIds.isEmpty()) {
                            for (BabyEvent.ReceiptInfo rInfo : receipts) {
                                if (uBabyIds.contains(rInfo.babyId)) {
                                    EventInformation info = rInfo.info;
                                    pushZFragment(EventBaseFragment.newInstance(rInfo.babyId, ItofooProtocol.BabyEvent.valueOf(info._type), info, info.getEventDate(), null));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    protected void onVehicleOpen(JSONObject vehicleInfo){

        // 从map打开的车辆消息页面不修改状态
        if (isFromMapOrEvent()) {
            return;
        }

        // Stores the running flag, keeper id, direction (under arg_key_type) and event key in the
        // arguments, where isVehicleRunning reads the flag back. The message box then redraws so
        // vehicle start rows can become links.
        getArguments().putBoolean("arg_key_is_vehicle_running", true);
        getArguments().putInt("arg_key_keeper_id", vehicleInfo.optInt("keeperid"));
        getArguments().putInt("arg_key_type", vehicleInfo.optInt("direction"));
        getArguments().putString("arg_key_event_key", vehicleInfo.optString("eventkey"));

        ((GroupChatMessageBox)mMessageBox).onVehicleOpen();
    }

    protected void onVehicleClose(JSONObject vehicleInfo){
        // 从map打开的车辆消息页面不修改状态
        if (isFromMapOrEvent()) {
            return;
        }

        // Same updates as onVehicleOpen but with the running flag cleared. After this, goToMap
        // shows the not-running toast and start messages stop being links.
        getArguments().putBoolean("arg_key_is_vehicle_running", false);
        getArguments().putInt("arg_key_keeper_id", vehicleInfo.optInt("keeperid"));
        getArguments().putInt("arg_key_type", vehicleInfo.optInt("direction"));
        getArguments().putString("arg_key_event_key", vehicleInfo.optString("eventkey"));

        ((GroupChatMessageBox) mMessageBox).onVehicleClose();
    }

    @Override
    public void onGroupVehicleOpen(String groupId, JSONObject vehicleInfo) {
        // Events for other groups are ignored; group ids are compared without regard to case.
        if (!groupId.equalsIgnoreCase(getGroupId()))
            return;
        onVehicleOpen(vehicleInfo);
    }

    @Override
    public void onGroupVehicleClose(String groupId, JSONObject vehicleInfo) {
        if (!groupId.equalsIgnoreCase(getGroupId()))
            return;
        onVehicleClose(vehicleInfo);
    }

    @Override
    protected void showAlertGroupClose() {
        // Reuses a dialog already registered under the tag, so repeated calls do not stack alerts.
        ZDialogFragment.ZAlertDialogFragment dialog = (ZDialogFragment.ZAlertDialogFragment) getFragmentManager().findFragmentByTag("group_chat_alert_close_bus");
        if (dialog == null) {
            String title = String.format(getString(R.string.group_chat_alert_close_bus), SchoolBus.getGroupName(getJsonGroupWithExtra()));
            dialog = ZDialogFragment.ZAlertDialogFragment.newInstance(title,
                                                    new ZDialogFragment.OnDialogButtonClickListener() {
                                                        @Override
                                                        public void doPositiveClick() {
                                                            // Both buttons close this chat, so the alert only
                                                            // acknowledges that the group is closed.
                                                            popSelfFragment();
                                                        }

                                                        @Override
                                                        public void doNegativeClick() {
                                                            popSelfFragment();
                                                        }
                                                    });
        }

        // Showing is skipped when the dialog found by tag is already added.
        if (!dialog.isAdded()) {
            dialog.show(getFragmentManager(), "group_chat_alert_close_bus");
        }
    }

}
