/*
 * Baby list screen nested in a RegularFragment. It hosts a BabyGridFragment child, builds the
 * action bar in normal or search mode, and starts a barcode scan. It registers with BabyData and
 * GroupList in onCreate and unregisters in onDestroy. Their callbacks for list changes, community
 * attach and detach, and errors refresh the scan button, the app shortcut and the action bar,
 * deferred with runOnResume. The fields mbShowSearchTitle and mSearchText choose and restore the
 * search bar whenever the bar or the view is rebuilt. Baby and add clicks go to the parent. A
 * scanned code is matched to the kindergartens of known babies or opened in a browser.
 */
package com.velvivex.guardiancare.regular;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.OnlineFragment;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.common.BabyGridFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import java.util.ArrayList;

public class BabyListFragment extends CFragment implements GroupList.IBabyCommunityDelegate,
        BabyData.ToddlerCareContextDelegate, BabyData.BabyListChangeObserver, BabyGridFragment.OnClickBabyListener{

    /**
     * Set by setScanButton; null until the normal action bar has been built, which is why
     * isShowBarCodeScan checks for null.
     */
    ImageView barcode_scan;
    /**
     * Last query typed; setActionBarSearch re-applies it when the search bar is rebuilt. It is
     * cleared when search mode is entered or left.
     */
    CharSequence mSearchText;
    SearchView mSearchView;
    /**
     * True while in search mode; decides which action bar onViewCreated and
     * updateWithBabiesChanged build. It is not reset in onDestroyView, so a recreated view comes
     * back in search mode.
     */
    boolean mbShowSearchTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removals in onDestroy. Callbacks can arrive while no view exists, so the
        // handlers below defer their work with runOnResume.
        BabyData.getInstance().addDelegate(this);
        BabyData.getInstance().addObserver(this);
        GroupList.sInstance.addDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.babylist, null);
    }

    BabyGridFragment getBabyGridFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Looks the child up by container id; it is null before the first transaction has been
        // carried out.
        return (BabyGridFragment)fragmentManager.findFragmentById(R.id.baby_list);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BabyGridFragment listFragment = getBabyGridFragment();

        // The grid is created only when the FragmentManager has none, for example on first
        // creation rather than after it restores its children.
        if (listFragment == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            listFragment = BabyGridFragment.newInstance();
            fragmentTransaction.replace(R.id.baby_list, listFragment, BabyGridFragment.class.getName());
            // commit runs asynchronously, so the local listFragment is used below instead of
            // looking it up again.
            fragmentTransaction.commit();

        }

        if(!mbShowSearchTitle) {
            setActionBarOnline();
            // The grid's mode is set once it resumes, when its view exists; by then the commit has
            // run and getBabyGridFragment can find it.
            listFragment.runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    getBabyGridFragment().exitSearchMode();

                }
            });
        }
        else {
            setActionBarSearch();
            listFragment.runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    getBabyGridFragment().enterSearchMode();
                }
            });
        }

        // After a successful login, a false result from the parent's checkBreastRecord makes the
        // grid refresh its data after it is created.
        if (Network.getInstance().isLoginOK()) {
            if (getRegularFragment().checkBreastRecord() == false) {
                listFragment.setNeedRefreshDataAfterCreate();
            }
        }

    }

    /**
     * Normal bar: restored title views, the parent's title, and the scan button on the left. On
     * the right it shows search plus add, or add alone.
     */
    private void setActionBarOnline() {
        super.restoreTitleCustomView();
        super.restoreCustomTitleBar();
        super.setCustomTitle(getRegularFragment().getTitleId());

        setScanButton();

        // With 9 children only the add button shows; with 10 or more, search and add share the
        // right-hand view.
        if (BabyList.getInstance().getChildrenCount() >= 10) {
            super.setRightLLView(R.layout.btn_right_llview);
            LinearLayout llView = super.getRightLLView();
            ImageButton ib1 = (ImageButton)getLayoutInflater().inflate(R.layout.btn_image, null);
            ib1.setImageResource(R.drawable.btn_search);
            ib1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSearchActionBar();
                }
            });

            ImageButton ib2 = (ImageButton)getLayoutInflater().inflate(R.layout.btn_add, null);
            ib2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAdd();
                }
            });
            llView.addView(ib1);
            llView.addView(ib2);
        } else {
            super.setAddButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAdd();
                }
            });
        }
    }

    private void setScanButton() {
        super.setLeftLLView(R.layout.layout_barcode_scan);
        // Rebuilt on each setup, so barcode_scan always points at the current left view.
        barcode_scan = super.getLeftLLView().findViewById(R.id.barcode_scan);
        /**
         * 当机构列表完成更新后，可以判断当前是否有机构码，根据情况显示和隐藏扫码按钮。
         */
        isShowBarCodeScan();
        barcode_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission(new PermissionUtility.IPermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent();
                        intent.setClass(getActionBarBaseActivity(), BarcodeScanActivity.class);
                        // The request code 5001 matches the value onActivityResult below checks;
                        // the scan is started from the OnlineFragment.
                        getOnlineFragment().startActivityForResult(intent, 5001);

                    }
                });

            }
        });
    }

    /**
     * The bar is rebuilt only when entering search mode; repeated calls still put the grid into
     * search mode.
     */
    private void showSearchActionBar() {

        if(!mbShowSearchTitle) {
            mbShowSearchTitle = true;
            mSearchText = null;
            setActionBarSearch();

        }
        getBabyGridFragment().enterSearchMode();



    }

    /**
     * Replaces the action bar's custom view with the search layout and wires it to filter the grid
     * as the text changes.
     */
    private void setActionBarSearch() {

        getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_search);

        mSearchView = (SearchView)getActionBarBaseActivity().getActionBar().getCustomView().findViewById(R.id.searchView_title);

        // Every text change stores the query and filters the grid; returning false leaves the
        // default handling to SearchView.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mSearchView == null) {
                    return false;
                }
                mSearchText = newText;
                setFilter(newText);
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return checkSearch();
            }
        });

        // Expands the field right away instead of showing only the search icon.
        mSearchView.setIconified(false);

        if (mSearchText != null) {
            // Restores the saved query after a rebuild; this fires onQueryTextChange, which
            // filters the grid again.
            mSearchView.setQuery(mSearchText, true);
        }
    }

    /**
     * Close handler: in search mode it detaches and forgets the SearchView, restores the normal
     * bar and clears the filter. Returning true tells SearchView the close was handled.
     */
    private boolean checkSearch() {
        if (mbShowSearchTitle) {
            mbShowSearchTitle = false;
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setOnCloseListener(null);
            mSearchView = null;
            mSearchText = null;
            hideSoftInput();
            setActionBarOnline();
            setFilter(null);
            getBabyGridFragment().exitSearchMode();
            return true;
        }
        return false;
    }

    /**
     * After each filter change the grid re-checks whether its empty view should show.
     */
    public void setFilter(CharSequence s) {
        getBabyGridFragment().setFilter(s);
        getBabyGridFragment().isShowEmptyView();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // Only the search bar holds listeners back into this fragment, so they are detached before
        // the view goes. mbShowSearchTitle is kept for the next view.
        if (mbShowSearchTitle) {
            if (mSearchView != null) {
                mSearchView.setOnQueryTextListener(null);
                mSearchView.setOnCloseListener(null);
                mSearchView = null;
            }
            super.restoreTitleCustomView();
        }

        hideSoftInput();

        // The custom title bar is restored only when ZFragment.holdsFrame reports true for this
        // fragment.
        if (com.velvivex.itofoolibrary.common.ZFragment.holdsFrame(this)) {
            super.restoreCustomTitleBar();
        }
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        // Mirrors the registrations in onCreate.
        GroupList.sInstance.delDelegate(this);
        BabyData.getInstance().removeObserver(this);
        BabyData.getInstance().delDelegate(this);
        super.onDestroy();
    }

    public void isShowBarCodeScan() {
        if (barcode_scan != null) {
            // Hidden when BabyData reports no community ids; one or more ids show it.
            barcode_scan.setVisibility(BabyData.getInstance().getAllCommunityIds().isEmpty()? View.GONE : View.VISIBLE);
        }
    }

    private RegularFragment getRegularFragment() {
        // Assumes this fragment is nested in a RegularFragment; the cast fails otherwise.
        return (RegularFragment)getParentFragment();
    }

    private OnlineFragment getOnlineFragment() {
        return ((MainActivity)getActionBarBaseActivity()).getOnlineFragment();
    }

    private void onClickAdd() {
        RegularFragment fragment = (RegularFragment)getParentFragment();
        fragment.onClickAddBaby();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5001) {
            onBarcodeScanResult(resultCode, data);
        }
    }

    public void onBarcodeScanResult(int resultCode, Intent data) {

        // Only a RESULT_OK scan that carries data is handled.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                RegularFragment fragment = (RegularFragment) getParentFragment();
                BabyEventListFragment eventFragement = fragment.getBabyEventListFragment();
                if (eventFragement != null) {
                    // Closes the parent's event list if one is open before acting on the scanned
                    // text.
                    fragment.popBabyEventList();
                }
                String result = data.getStringExtra("result");
                Log.i("BaseFragment-LifeCycle", "BarcodeScanResult url = " + result);
                if (!TextUtils.isEmpty(result)) {
                    // Text that fails the domain check opens in the browser as it is. Text that
                    // passes has a deprecated host rewritten and then goes through verifyUrlHttps.
                    if (Network.getInstance().verifyUrlDomain(result)) {
                        Uri uri = Uri.parse(result);
                        if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
                            result = Network.fixDeprecatedUri(uri);
                        }
                        result = Network.getInstance().verifyUrlHttps(result);

                        // A result of 0 means no kindergarten id was found, and the URL opens in
                        // the browser below.
                        int kindergartenid = HandleQRCode.getKindergartenId(result, "qrcode/kindergarten");

                        if (kindergartenid != 0) {
                            ArrayList<Integer> babySet = new ArrayList<>();
                            // Collects the babies in that community: for id 12 with two babies in
                            // community 12, both baby ids are sent to verifyQRCode and the method
                            // returns. With no match it shows a toast and still opens the browser.
                            for (BabyInformation baby : BabyData.getInstance().getAllBabies()) {
                                if (kindergartenid == baby._communityId) {
                                    babySet.add(baby._babyid);
                                }
                            }
                            if (babySet.size() > 0) {
                                HandleQRCode.verifyQRCode(getOnlineFragment(), result, kindergartenid, babySet, false);
                                return;
                            } else {
                                Toast.makeText(getActivity(),R.string.scan_qrcode_not_match,Toast.LENGTH_SHORT).show();
                            }
                        }
                        WebAppUtility.startBrowser(getActivity(), result);
                    } else {
                        WebAppUtility.startBrowser(getActivity(), result);
                    }
                }
            }
        }
    }

    @Override
    public void onAttachCommunity() {
        // Both attach and detach reload BabyData with the flag true.
        BabyData.getInstance().update(true);
    }

    @Override
    public void onDetachCommunity() {
        BabyData.getInstance().update(true);
    }

    @Override
    public void onEndWithError(int error, boolean show) {
        /**
         * 离线状态，没法更新群组时，可以根据群组查出来的宝宝数据是否为空，决定扫码按钮是显示还是隐藏。
         * 在这里也判断一下。
         */
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                updateWithBabiesChanged();
            }
        });

    }

    @Override
    public void onBabyListChanged() {

        // Deferred until resumed because the update touches the action bar and calls
        // requireContext.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                updateWithBabiesChanged();
            }
        });
    }

    /**
     * Refreshes the scan button and the shortcut, then rebuilds the bar for the current mode; the
     * search bar re-applies the saved query.
     */
    private void updateWithBabiesChanged() {
        isShowBarCodeScan();

        ItofooApplication.updateShortcut(requireContext());


        if (!mbShowSearchTitle) {
            setActionBarOnline();

        } else {
            setActionBarSearch();
        }
    }

    @Override
    public void onClickBaby(BabyInformation baby) {
        // When there is no parent fragment the click is dropped.
        RegularFragment fragment = (RegularFragment)getRegularFragment();
        if (fragment != null) {
            fragment.onClickBaby(baby);
        }
    }

    @Override
    public void onClickBabyPickup(BabyInformation baby) {
        RegularFragment fragment = (RegularFragment)getRegularFragment();
        if (fragment != null) {
            fragment.onClickBabyPickup(baby);
        }
    }

    @Override
    public void onClickAddBaby() {
        RegularFragment fragment = (RegularFragment)getRegularFragment();
        if (fragment != null) {
            fragment.onClickAddBaby();
        }
    }
}
