/*
 * Shows one baby's profile on top of the library profile screen and adds experience, development
 * and edit actions. View setup wires the buttons and a shared edit listener, registers one
 * delegate with BabyData for both list-change and profile callbacks, draws the cached info, then
 * requests fresh data. The delegate replaces mBabyInfo and redraws when results arrive. It is
 * removed in onDestroyView, and onResume refreshes the evolution badge for babies in a community.
 */
package com.velvivex.guardiancare.regular;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.ui.regular.DevelopmentProcessFragment;
import com.velvivex.guardiancare.ui.regular.ExperienceListFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.data.Evolution;
import com.velvivex.itofoolibrary.data.GrowthHistory;
import com.velvivex.itofoolibrary.needhelp.CommunityTrailUtils;
import com.velvivex.itofoolibrary.network.Network;

// 宝宝的基本信息
public class BabyProfileFragment extends com.velvivex.itofoolibrary.home.BabyProfileFragment {
    /**
     * A single object registered with BabyData for both callback kinds; it is created in onCreate
     * so the same instance can be removed in onDestroyView.
     */
    private BabyListChangeDelegate mBabyListChangeDelegate;

    private boolean mUpdateOnce;

    public static BabyProfileFragment newInstance(int babyId){
        Bundle args = createArguments(babyId);
        BabyProfileFragment fragment = new BabyProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static BabyProfileFragment newInstance(Bundle args){
        BabyProfileFragment fragment = new BabyProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * newInstance(int) builds its arguments this way, storing the id under "baby_id";
     * newInstance(Bundle) takes its bundle as given, with no check of its keys.
     */
    public static Bundle createArguments(int babyId){
        Bundle args = new Bundle();
        args.putInt("baby_id", babyId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBabyListChangeDelegate = new BabyListChangeDelegate();
        mUpdateOnce = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button experience = view.findViewById(R.id.experience);
        experience.setVisibility(View.VISIBLE);
        experience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushZFragment(ExperienceListFragment.newInstance(mBabyInfo._babyid));
            }
        });
        Button development = view.findViewById(R.id.development);

        // The button is hidden when the network country matches DOMAIN_REGION_CN, ignoring case;
        // the click listener below is set either way.
        if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            development.setVisibility(View.GONE);
        } else {
            development.setVisibility(View.VISIBLE);
        }

        development.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trial value of 1 gets the apply-tips dialog instead of the development screen.
                if(Network.getInstance().getTrial() == 1) {
                    CommunityTrailUtils.showApplyTipsDialog(getActivity());
                }
                else {
                    pushZFragment(DevelopmentProcessFragment.newInstance(mBabyInfo._babyid));
                }
            }
        });

        // 更改baby信息
        EditInfoListener editInfoListener = new EditInfoListener();
        // All four views share one listener, so tapping any of them opens the same edit screen
        // with the current mBabyInfo.
        mImageView.setOnClickListener(editInfoListener);
        mNameView.setOnClickListener(editInfoListener);
        mSexView.setOnClickListener(editInfoListener);
        mBirthdayView.setOnClickListener(editInfoListener);

        // The delegate is registered before the query below is sent, so it is already in place
        // when the query result comes back.
        BabyData.getInstance().addDelegate(mBabyListChangeDelegate);
        BabyData.getInstance().addBabyProfileDelegate(mBabyListChangeDelegate);

        // Draws the cached mBabyInfo at once; BabyData.query then asks for fresh data, which
        // arrives through onQueryBaby and triggers a second refresh on success.
        refresh();
        BabyData.query(mBabyInfo._babyid);

        GrowthHistory.updateGrowthHistory(mBabyInfo._babyid);
    }

    @Override
    public void onDestroyView() {
        // These calls undo both registrations made in onViewCreated, so the delegate is registered
        // only while the view exists.
        BabyData.getInstance().delDelegate(mBabyListChangeDelegate);
        BabyData.getInstance().removeBabyProfileDelegate(mBabyListChangeDelegate);
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Evolution state is queried only for babies with a positive community id.
        if(mBabyInfo._communityId > 0) {
            queryBabyEvolution();
        }
    }

    private void queryBabyEvolution(){
        // The response and code are ignored; the callback only hands the badge redraw to
        // runOnResume.
        Evolution.queryEvolutionState(mBabyInfo, new Network.OnJsonResult() {
            @Override
            public void onJsonResult(long requestId, String response, final int code) {
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        updateBtnEvolutionBadge();
                    }
                });
            }
        });
    }

    private class EditInfoListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pushZFragment(NewBabyFragment.newInstance(mBabyInfo));
        }
    }

    private class BabyListChangeDelegate implements BabyData.ToddlerCareContextDelegate, BabyData.BabyProfileDelegate {

        @Override
        public void onEndWithError(int reason, boolean addOrRemoveOperation) {
            // Reloads the baby by id and redraws for any reason value or addOrRemoveOperation
            // flag.
            mBabyInfo = BabyData.getInstance().getBabyById(mBabyInfo._babyid);
            // 如果修改了，就提供刷新服务
            refresh();
        }

        @Override
        public void onQueryBaby(int babyId, int errorCode) {
            // Results for other babies are ignored. For this baby, code 0 reloads and redraws, -1
            // and 999 pass silently, and any other code shows the sync alert.
            if(mBabyInfo._babyid == babyId) {
                if(errorCode == 0) {
                    // 重新获取BabyInfo
                    mBabyInfo = BabyData.getInstance().getBabyById(mBabyInfo._babyid);
                    refresh();
                } else if(errorCode != -1 && errorCode != 999) {
                    showSyncAlert();
                }
            }
        }
    }
}
