/*
 * Adds per-screen flags, kept in the same arguments bundle, that record whether the shown group's
 * vehicle was closed, whether the close alert was already shown, and whether the current user is
 * the keeper. onCreate registers a GroupList listener and onDestroy removes it. A matching close
 * event is handled only once, waits for the fragment's next resume, and ends with the alert or a
 * direct pop. Both paths set an activity result that lets the receiving screen skip its own alert.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import android.app.Activity;
import android.content.Intent;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.schoolbus.SchoolBus;

import org.json.JSONObject;

public class SBDelegateTemplate<T extends ZFragment>
        extends SBArgumentTemplate<T>
{

    private static final String ALERT_GROUP_VEHICLE_CLOSE = "alert_group_vehicle_close";

    public static final String ARG_KEY_SELF_OWNER = "arg_key_self_owner";
    public static final String ARG_KEY_GROUP_VEHICLE_CLOSED = "arg_key_group_vehicle_closed";
    /**
     * Also used as the name of the result Intent extra, which links setShowGroupClosedAlertResult
     * to onActivityResult.
     */
    public static final String ARG_KEY_ALREADY_SHOW_CLOSED_ALERT = "arg_key_already_show_closed_alert";

    public SBDelegateTemplate(T fragment) {
        super(fragment);
    }

    public boolean isGroupVehicleClosed() {
        return getArguments().getBoolean(ARG_KEY_GROUP_VEHICLE_CLOSED);
    }

    public void setGroupVehicleClosed() {
        getArguments().putBoolean(ARG_KEY_GROUP_VEHICLE_CLOSED, true);
    }

    public void resetGroupVehicleClosed() {
        getArguments().putBoolean(ARG_KEY_GROUP_VEHICLE_CLOSED, false);
    }

    public boolean isAlreadyShowClosedAlert() {
        return getArguments().getBoolean(ARG_KEY_ALREADY_SHOW_CLOSED_ALERT);
    }

    protected void setAlreadyShowClosedAlert() {
        getArguments().putBoolean(ARG_KEY_ALREADY_SHOW_CLOSED_ALERT, true);
    }

    public boolean isSelfOwner() {
        return getArguments().getBoolean(ARG_KEY_SELF_OWNER);
    }

    protected void setSelfOwner() {
        getArguments().putBoolean(ARG_KEY_SELF_OWNER, true);
    }

    /**
     * Self-owner is set only when the keeper id equals Network's user id, and nothing here ever
     * clears it.
     */
    public void onCreate() {
        if (getKeeperId() == Network.getInstance().getUserId()) {
            setSelfOwner();
        }

        // A new listener is made on each onCreate and dropped in onDestroy, so the two calls must
        // come in pairs.
        mGroupDelegateListener = new GroupDelegateListener();
        GroupList.sInstance.addDelegate(mGroupDelegateListener);
    }

    public void onDestroy() {
        // 多播代理移除注册
        GroupList.sInstance.delDelegate(mGroupDelegateListener);
        mGroupDelegateListener = null;
    }

    /**
     * A RESULT_OK Intent that carries the flag as true marks this screen, so its own later close
     * handling pops without a second alert.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && data != null) {
            if (data.getBooleanExtra(ARG_KEY_ALREADY_SHOW_CLOSED_ALERT, false)) {
                setAlreadyShowClosedAlert();
            }
        }
    }

    private void showGroupVehicleClosed() {
        // Both buttons record the result and pop, so either choice leaves the screen.
        ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.event_vehicle_group_close, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                setShowGroupClosedAlertResult();
                popSelfFragment();
            }

            @Override
            public void doNegativeClick() {
                setShowGroupClosedAlertResult();
                popSelfFragment();
            }
        }).show(getFragmentManager(), ALERT_GROUP_VEHICLE_CLOSE);
    }

    private void setShowGroupClosedAlertResult() {
        Intent intent = new Intent();
        intent.putExtra(ARG_KEY_ALREADY_SHOW_CLOSED_ALERT, true);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    protected SBDelegateTemplate<T>.GroupDelegateListener mGroupDelegateListener;

    protected class GroupDelegateListener implements GroupList.IGroupVehicleDelegate {

        @Override
        public void onGroupVehicleOpen(String groupId, JSONObject vehicle) {
            // not do anything
        }

        /**
         * Acts only when the group id and the event key both match the stored values,
         * case-insensitively, with a non-null stored key, and the closed flag is still false.
         * Setting the flag first turns repeated events into no-ops.
         */
        @Override
        public void onGroupVehicleClose(String groupId, JSONObject eventData) {
            if (groupId.equalsIgnoreCase(
                    SchoolBus.getGroupId(getVehicleGroup()))) {
                String eventKey = eventData.optString("eventkey");
                if (getEventKey() != null
                        && getEventKey().equalsIgnoreCase(eventKey)
                        && !isGroupVehicleClosed()) {
                    setGroupVehicleClosed();

                    // Runs through runOnResume on the fragment's next resume. The alert flag is
                    // set before the dialog shows, so it appears at most once per bundle.
                    getFragment().runOnResume(new BaseFragment.DoItOnResume() {

                        @Override
                        public void doIt() {
                            if (!isAlreadyShowClosedAlert()) {
                                setAlreadyShowClosedAlert();
                                showGroupVehicleClosed();
                            } else {
                                setShowGroupClosedAlertResult();
                                getFragment().popSelfFragment();
                            }
                        }

                    });
                }
            }
        }
    }

}
