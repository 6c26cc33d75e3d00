/*
 * Shows one community's logo, name, phone numbers and address above a grid of candidate babies.
 * The user picks one and confirms in a dialog, and a request is then posted to add that baby to
 * the community. Community and baby ids arrive as fragment arguments and are looked up in the
 * shared BabyData cache in onCreate. The grid is a child SimpleBabyGridFragment that reports taps
 * back through onClickBaby, which stores the choice and enables Done. Success refreshes BabyData,
 * opens the baby's event list on the home regular tab and pops this screen, while each failure
 * code shows its own alert.
 */
package com.velvivex.guardiancare.regular;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.SimpleBabyGridFragment;
import com.velvivex.guardiancare.data.Community;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.home.TabsFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mSelectedBaby stays null until the grid's first tap, and Done is disabled until then, so
 * onClickDone and submitBabyToCommunity both depend on a tap having come first.
 */
public class AddBabyToCommunityFragment extends ZFragment implements SimpleBabyGridFragment.ClickBabyListener {

    private static final String ARG_KEY_COMMUNITY_ID = "community_id";
    private static final String ARG_KEY_BABIES = "babies";

    private int mCommunityId;
    private Community mCommunityInfo;
    private ArrayList<BabyInformation> mBabiesInfo;
    private BabyInformation mSelectedBaby;

    /**
     * Passes ids rather than BabyInformation objects through the argument Bundle. The target
     * fragment is read back in goToBabyEventListFragment to reach the home tabs.
     */
    public static AddBabyToCommunityFragment newInstance(int communityId, ArrayList<Integer> babies, BaseFragment targetFragment) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_COMMUNITY_ID, communityId);
        args.putIntegerArrayList(ARG_KEY_BABIES, babies);

        AddBabyToCommunityFragment fragment = new AddBabyToCommunityFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCommunityId = getArguments().getInt(ARG_KEY_COMMUNITY_ID);
        // mCommunityInfo is null when the cache has no entry for this id, and onViewCreated then
        // leaves the header views as inflated.
        mCommunityInfo = BabyData.getInstance().getCommunityInfoById(mCommunityId);

        ArrayList<Integer> babyIdArray = getArguments().getIntegerArrayList(ARG_KEY_BABIES);
        mBabiesInfo = new ArrayList<BabyInformation>();
        // Ids the cache cannot resolve are dropped, so ids [3, 7] with 7 unknown yield one entry.
        // The grid in onViewCreated is built from the raw id list, not from this filtered list.
        for (int babyId : babyIdArray) {
            BabyInformation baby = BabyData.getInstance().getBabyById(babyId);
            if (baby == null) {
                continue;
            }
            mBabiesInfo.add(baby);
        }

        mSelectedBaby = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_baby_to_community, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.add_baby_to_community_title);

        super.setRightTextButton(R.string.done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });
        // Done stays disabled until onClickBaby runs, so onClickDone is not reached with no baby
        // selected.
        super.enableRightTextButton(false);

        WebImageView logoImage = (WebImageView) view.findViewById(R.id.logo);
        TextView communityText = (TextView) view.findViewById(R.id.communityText);
        TextView tel = (TextView) view.findViewById(R.id.tel);
        TextView address = (TextView) view.findViewById(R.id.address);

        if (mCommunityInfo != null) {
            logoImage.setImageURL(BabyUtility.formatPhotoUrl(mCommunityInfo._logo), R.drawable.nursery_s, R.drawable.nursery_s);
            communityText.setText(mCommunityInfo._name);
            tel.setText(getCommunityTelString(mCommunityInfo));
            address.setText(mCommunityInfo._address);
        }

        // The grid is a child fragment, so its lifecycle follows this one. Replace under a fixed
        // tag swaps out whatever grid is already in the container instead of stacking a second
        // one.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.replace(R.id.baby_list,
                SimpleBabyGridFragment.newInstance(getArguments().getIntegerArrayList(ARG_KEY_BABIES), this),
                "baby_list_fragment");
        trans.commit();
    }

    /**
     * Joins the phone numbers with comma-space, so ["123", "456"] becomes "123, 456", and a null
     * or empty list yields an empty string. Being static, it needs no fragment instance.
     */
    public static String getCommunityTelString(Community communityInfo) {
        ArrayList<String> tel = communityInfo.getTelArray();
        StringBuilder sb = new StringBuilder();
        if (tel != null && tel.size() > 0) {
            for (int i = 0; i < tel.size(); i++) {
                // A separator is added only once something has been appended, so the result has no
                // leading comma.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(tel.get(i));
            }
        }
        return sb.toString();
    }

    private void onClickDone() {
        ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name,
                String.format(getString(R.string.add_baby_to_community_add_baby_alert_tip), mSelectedBaby._name),
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        // The dialog can outlive the fragment's resumed state, so a confirm tap
                        // that arrives while this fragment is not resumed sends nothing.
                        if (!AddBabyToCommunityFragment.this.isResumed()) {
                            return;
                        }
                        submitBabyToCommunity();
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                }).show(getFragmentManager(), "add_baby_alert_tip");
    }

    @Override
    public void onClickBaby(BabyInformation baby) {
        mSelectedBaby = baby;
        super.enableRightTextButton(true);
    }

    private void submitBabyToCommunity() {
        // The body holds a one-element babyids array plus the community id, for example
        // {"babyids":[42],"communityid":5}.
        JSONObject data = new JSONObject();
        try {
            JSONArray ba = new JSONArray();
            ba.put(mSelectedBaby._babyid);
            data.put("babyids", ba);
            data.put("communityid", mCommunityId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog is shown under a fixed tag with a 1000 ms delay argument, and the
        // reply handler hides it by the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "addBabyToCommunityDialog", true, 1000L);
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.ADDBABY2COMMUNITY.getCommand(),
                "kidsrun/service",
                data,
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long requestid, String command, final JSONObject object, final int error) {
                        // The reply can arrive after the fragment has paused. Routing it through
                        // runOnResume keeps the dialog and fragment-manager calls from running
                        // while the fragment is not resumed.
                        AddBabyToCommunityFragment.this.runOnResume(new DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment
                                        .hideDelayedProgress(AddBabyToCommunityFragment.this.getFragmentManager(), "addBabyToCommunityDialog");
                                // 0: success, 1035: community is full, 1092: no authorization
                                if (error == 0) {
                                    // Refreshes the shared BabyData cache before navigating so
                                    // other screens pick up the new membership.
                                    BabyData.getInstance().update(false);
                                    goToBabyEventListFragment();
                                } else if (error == 1035) {
                                    showAlert(R.string.add_baby_to_community_capacity_full);
                                } else if (error == 1092) {
                                    showAlert(R.string.add_baby_to_community_no_authorization);
                                } else {
                                    showAlert(R.string.operation_failure);
                                }
                            }
                        });
                    }
                });
    }

    private void goToBabyEventListFragment() {
        // The event list is opened only when the target fragment is an OnlineFragment. This screen
        // is popped in every case.
        final Fragment parent = getTargetFragment();
        if (parent instanceof OnlineFragment) {
            final TabsFragment tabs = ((OnlineFragment) parent).getHomeTabs();
            // The tab switch waits until the tabs fragment is resumed. mSelectedBaby is read from
            // this fragment when doIt runs.
            tabs.runOnResume(new DoItOnResume() {
                @Override
                public void doIt() {
                    tabs.setCurrentTabByTag("regular");
                    // After the regular tab is selected, the event list is pushed only if that
                    // tab's current fragment is a RegularFragment.
                    TabItemFragment fragment = tabs.getCurrentFragment();
                    if (fragment instanceof RegularFragment) {
                        ((RegularFragment) fragment).pushBabyEventList(mSelectedBaby);
                    }
                }
            });
        }
        popSelfFragment();
    }

    /**
     * Every failure message uses this one alert, with a single tag whatever the message, and both
     * buttons only dismiss it.
     */
    private void showAlert(int messageID) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(
                messageID,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                }).show(getFragmentManager(), "alert_capacity_full");
    }
}
