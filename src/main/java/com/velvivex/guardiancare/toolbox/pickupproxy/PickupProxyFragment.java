/*
 * Shows the children held by PickupMinder as a grid with pull-to-refresh. A tap on a child opens
 * that child's event list, and a tap on the home icon opens a community information dialog.
 * onViewCreated builds the grid, the empty view and the adapter, then refreshData starts a
 * refresh. That refresh reaches onPullDownToRefresh, which queries PickupMinder and then updates
 * the adapter, the empty view and the scan button. The adapter reads PickupMinder's current baby
 * list on every call, so that list is the shared state behind positions, clicks and QR or NFC
 * matching. Scanned QR codes come back through onActivityResult with request code 5001, and they
 * are matched to children by kindergarten id.
 */
package com.velvivex.guardiancare.toolbox.pickupproxy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.extras.headgridview.HeaderGridView;
import com.handmark.pulltorefresh.library.extras.headgridview.PullToRefreshHeadGridView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.data.PickupMinder;
import com.velvivex.guardiancare.regular.AddBarcodeEventFragment;
import com.velvivex.guardiancare.regular.HandleQRCode;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoo.sound.SoundPullEventListenerEx;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.Permission;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;
import com.velvivex.itofoozxing.BarcodeScanActivity;

import java.util.ArrayList;

/**
 * Implements RecyclerListener so that grid cells moving to the scrap heap have their photo cleared
 * before they are reused.
 */
public class PickupProxyFragment extends ZFragment implements AbsListView.RecyclerListener {

    /**
     * Carries an empty argument bundle; the fragment needs no parameters because all its data
     * comes from PickupMinder.
     */
    public static PickupProxyFragment newInstance() {
        Bundle args = new Bundle();
        PickupProxyFragment fragment = new PickupProxyFragment();
        fragment.setArguments(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the parent's layout params are not applied here; the
        // babygrid layout must contain the gridView id used below.
        return inflater.inflate(R.layout.babygrid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.main_pickup_proxy_title);

        super.setRightLLView(R.layout.layout_barcode_scan);
        // This must be assigned before showBarcodeScan runs, both at the end of this method and in
        // the refresh callback.
        mBtnBarcodeScan = getRightLLView().findViewById(R.id.barcode_scan);
        mBtnBarcodeScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner only starts once camera permission is granted; request code 5001 is
                // what onActivityResult later matches.
                requestCameraPermission(new PermissionUtility.IPermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), BarcodeScanActivity.class);
                        startActivityForResult(intent, 5001);
                    }
                });
            }
        });

        pullToRefreshGridView = (PullToRefreshHeadGridView) view.findViewById(R.id.gridView);
        mGridView = pullToRefreshGridView.getRefreshableView();
        // Only the pull-down (start) loading layout is configured, because pull-up refresh does
        // nothing in this fragment.
        ILoadingLayout loadingLayout = pullToRefreshGridView.getLoadingLayoutProxy(true, false);
        loadingLayout.setPullLabel(getString(R.string.main_dragforupdating));
        loadingLayout.setReleaseLabel(getString(R.string.main_droptoloading));
        loadingLayout.setRefreshingLabel(getString(R.string.main_loading));

        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<HeaderGridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {
                // mAdapter and mEmptyView are assigned further down this method. The first refresh
                // is posted 500 ms later by refreshData, so the callback runs after they exist.
                PickupMinder.getInstance().queryBabies(new PickupMinder.IOnQueryBabiesCallback() {
                    @Override
                    public void onQueryBabies(int error, ArrayList<BabyInformation> babies) {
                        // onDestroyView nulls this field, so a query answer arriving after the
                        // view is gone stops here instead of touching dead views.
                        if (pullToRefreshGridView == null) {
                            return;
                        }
                        mAdapter.notifyDataSetChanged();
                        // The adapter count comes straight from PickupMinder, so the empty view is
                        // shown exactly when the query left no children.
                        mEmptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

                        showBarcodeScan();

                        // With error 0 the header reads the "refresh end" text. Any non-zero
                        // error, for example -1, switches it to the "refresh failed" text.
                        String sResponse = getString(R.string.main_refreshend);
                        if (error != 0) {
                            sResponse = getString(R.string.main_refresh_failed);
                        }
                        pullToRefreshGridView.getLoadingLayoutProxy(true, false).setImmediateLabel(sResponse);
                        // Waiting 800 ms keeps the result label on screen before the header
                        // closes; the null check covers a view destroyed within that delay.
                        mGridView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pullToRefreshGridView == null) {
                                    return;
                                }
                                pullToRefreshGridView.onRefreshComplete();
                            }
                        }, 800);
                    }
                });
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<HeaderGridView> refreshView) {

            }
        });

        // Adds the pull sound listener alongside the refresh listener; both respond to the same
        // pull gesture.
        pullToRefreshGridView.setOnPullEventListener(new SoundPullEventListenerEx<HeaderGridView>(mGridView.getContext()));

        // The empty view is inflated without a root and added to the grid's parent as a sibling.
        // It starts GONE until the first query result decides its visibility.
        mEmptyView = getActionBarBaseActivity().getLayoutInflater().inflate(R.layout.list_empty_view_top, null);
        TextView textView = (TextView) mEmptyView.findViewById(R.id.emptyText);
        textView.setText(R.string.main_pickup_proxy_children_empty);
        ((ViewGroup) (mGridView.getParent())).addView(mEmptyView);
        mEmptyView.setVisibility(View.GONE);

        mAdapter = new BabyGridAdapter();
        mGridView.setAdapter(mAdapter);
        // Registers the fragment itself, so onMovedToScrapHeap below receives every recycled cell.
        mGridView.setRecyclerListener(this);

        // The refresh is delayed, but showBarcodeScan runs at once using whatever children
        // PickupMinder already holds. The button can therefore appear before the first query
        // finishes.
        refreshData();
        showBarcodeScan();
    }

    /**
     * The scan button is only useful when there are children whose kindergarten could match a
     * scanned code, so it is hidden for an empty list.
     */
    private void showBarcodeScan() {
        mBtnBarcodeScan.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener and nulling the field is what the null checks in the delayed
        // runnables and the query callback rely on.
        pullToRefreshGridView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2) null);
        pullToRefreshGridView = null;

        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A view restored while the header was in its refreshing state would otherwise keep
        // showing it, since no query callback is pending to complete it.
        if (pullToRefreshGridView.isRefreshing()) {
            pullToRefreshGridView.onRefreshComplete();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scanner's request code 5001 is handled; any other result is ignored.
        switch (requestCode) {
            case 5001:
                onBarcodeScanResult(resultCode, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Steps for a scan result: read the "result" extra and check its domain. Rewrite deprecated CN
     * hosts, normalise to https, then extract the kindergarten id from the "qrcode/kindergarten"
     * path. A cancelled scan, a missing intent or an empty string does nothing.
     */
    public void onBarcodeScanResult(int resultCode, Intent intent) {
        if (resultCode == android.app.Activity.RESULT_OK && intent != null) {
            String result = intent.getStringExtra("result");
            Log.i("BaseFragment-LifeCycle", "BarcodeScanResult url = " + result);

            if (!TextUtils.isEmpty(result)) {
                // A URL outside the verified domain skips all QR handling and is opened as scanned
                // in the browser.
                if (Network.getInstance().verifyUrlDomain(result)) {
                    Uri uri = Uri.parse(result);
                    if (Network.isHostDeprecatedUrlCN(uri.getHost())) {
                        result = Network.fixDeprecatedUri(uri);
                    }
                    String url = Network.getInstance().verifyUrlHttps(result);
                    int kindergartenId = HandleQRCode.getKindergartenId(url, "qrcode/kindergarten");
                    // An id of 0 means no kindergarten was found in the URL, so the code falls
                    // through to opening the URL in the browser.
                    if (kindergartenId != 0) {
                        ArrayList<Integer> babies = new ArrayList<Integer>();
                        // Example: children with community ids 7, 7 and 9 and a scanned
                        // kindergarten id of 7 give a list of the two matching baby ids.
                        for (BabyInformation tmpBaby : PickupMinder.getInstance().getCurrentBabies()) {
                            if (kindergartenId == tmpBaby._communityId) {
                                babies.add(tmpBaby._babyid);
                            }
                        }
                        if (babies.size() > 0) {
                            HandleQRCode.verifyQRCode(this, url, kindergartenId, babies, true);
                            // Returning here keeps the browser from also opening once verification
                            // has been handed to HandleQRCode.
                            return;
                        } else {
                            // After this toast the code still reaches startBrowser, so a
                            // kindergarten code with no matching child also opens in the browser.
                            Toast.makeText(getActivity(), R.string.scan_qrcode_not_match, Toast.LENGTH_SHORT).show();
                        }
                    }
                    WebAppUtility.startBrowser(getActivity(), url);
                } else {
                    WebAppUtility.startBrowser(getActionBarBaseActivity(), result);
                }
            }
        }
    }

    /**
     * Uses the same community-id filter as the QR path. If no child belongs to community_id, the
     * user gets a toast. Otherwise the push of AddBarcodeEventFragment is handed to runOnResume,
     * carrying the token, the matched baby ids and this fragment.
     */
    public void handleNfc(String token, final int community_id) {
        final String token_final = token;
        final ArrayList<Integer> babies = new ArrayList<Integer>();
        for (BabyInformation tmpBaby : PickupMinder.getInstance().getCurrentBabies()) {
            if (community_id == tmpBaby._communityId) {
                babies.add(tmpBaby._babyid);
            }
        }
        if (babies.isEmpty()) {
            Toast.makeText(requireContext(), R.string.nfc_kingdergarten_no_babies, Toast.LENGTH_SHORT).show();
        } else {
            runOnResume(new BaseFragment.DoItOnResume() {
                @Override
                public void doIt() {
                    pushZFragment(AddBarcodeEventFragment.newInstance(community_id, token_final, babies, true, true, PickupProxyFragment.this));
                }
            });
        }
    }

    /**
     * Sets refreshing 500 ms after creation. In the pull-to-refresh library this calls
     * onPullDownToRefresh, which performs the actual query.
     */
    private void refreshData() {
        mGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pullToRefreshGridView == null) {
                    return;
                }
                pullToRefreshGridView.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Resets the image to an empty URL with the girl placeholder and hides it, so a reused cell
     * does not briefly show another child's photo. getView makes it visible again when it binds
     * the next child.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        Object tag = view.getTag();
        if (tag instanceof BabyGridAdapter.ViewHolder) {
            BabyGridAdapter.ViewHolder viewHolder = (BabyGridAdapter.ViewHolder) tag;
            viewHolder.image.setImageURL("", R.drawable.girl , R.drawable.girl);
            viewHolder.image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Backed live by PickupMinder's current baby list. getItem returns null and getItemId returns
     * 0, so clicks locate their child through position tags on the views rather than through
     * adapter items.
     */
    private class BabyGridAdapter extends BaseAdapter {

        /**
         * Only children with a positive community id get the home icon, which is the same
         * condition onClickHome checks before showing the dialog.
         */
        public boolean isHomeVisible(BabyInformation info) {
            return (info._communityId > 0);
        }

        @Override
        public int getCount() {
            return PickupMinder.getInstance().getCurrentBabies().size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        /**
         * Listeners are attached once, when a cell is first inflated. Because they read the
         * position from tags rewritten on every bind, a recycled cell always routes clicks to the
         * child it currently shows.
         */
        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.babylist_item, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The root view's tag is the ViewHolder, and the position lives on the
                        // holder's image tag, which is why the lookup takes two steps.
                        Object tag = view.getTag();
                        if (tag instanceof ViewHolder) {
                            ViewHolder holder = (ViewHolder) tag;
                            tag = holder.image.getTag();
                            if (tag instanceof Integer) {
                                int position = (Integer) tag;
                                onClickItem(position);
                            }
                        }
                    }
                });
                viewHolder = new ViewHolder();
                viewHolder.image = (WebImageView) v.findViewById(R.id.image);
                viewHolder.badgeView = (ImageView) v.findViewById(R.id.badgeView);
                viewHolder.homeView = (ImageView) v.findViewById(R.id.homeView);
                viewHolder.title = (TextView) v.findViewById(R.id.title);
                viewHolder.homeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if (tag instanceof Integer) {
                            int position = (Integer) tag;
                            onClickHome(position);
                        }
                    }
                });

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            BabyInformation baby = PickupMinder.getInstance().getCurrentBabies().get(pos);
            // The gender-specific drawable is used both as the loading placeholder and as the
            // fallback when the URL is empty or fails.
            int defBitmapId = baby.isGirl() ? R.drawable.girl : R.drawable.boy;
            // A photo path such as "a/b.jpg" becomes "<SSL domain>/a/b.jpg". A null or empty path
            // gives "", so only the default drawable shows.
            String url = (baby._photo == null || baby._photo.isEmpty()) ?
                    "" :
                    String.format("%s/%s", Network.getInstance().getDomainSSL(), baby._photo);
            viewHolder.image.setImageURL(url, defBitmapId, defBitmapId);
            viewHolder.image.setVisibility(View.VISIBLE);
            viewHolder.image.setTag(pos);
            // The badge is hidden for every child in this grid.
            viewHolder.badgeView.setVisibility(View.INVISIBLE);
            viewHolder.homeView.setVisibility(isHomeVisible(baby)?View.VISIBLE:View.INVISIBLE);
            // The position tag here is what the home-icon listener reads to call onClickHome.
            viewHolder.homeView.setTag(pos);
            viewHolder.title.setText(baby._name);
            return v;
        }

        /**
         * Shows the dialog only for a non-null child with a positive community id. Null strings
         * are replaced with "" so the empty checks and setText calls inside onGetView work on
         * plain values.
         */
        public void onClickHome(final int pos) {
            BabyInformation info = PickupMinder.getInstance().getCurrentBabies().get(pos);

            if (info != null && info._communityId > 0) {
                // have community.
                String babyName = info._name != null
                        ? info._name
                        : "";
                String logoUrl = info._communityLogo != null
                        ? info._communityLogo
                        : "";
                String communityName = info._communityName != null
                        ? info._communityName
                        : "";
                String departmentName = info._departmentName != null
                        ? info._departmentName
                        : "";
                // This flag picks the dialog layout and also controls whether the pickup button
                // gets a listener, so the two stay consistent.
                boolean showPickupRemindBtn = Permission.canPickupRemind(info);
                final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(
                        showPickupRemindBtn
                                ? R.layout.dialog_baby_community_info_with_pickup
                                : R.layout.dialog_baby_community_information);
                dlg.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
                    @Override
                    public void onGetView(View view) {
                        WebImageView wiv = view.findViewById(R.id.image);
                        // When there is no logo the image is removed from the layout rather than
                        // left blank.
                        if (!TextUtils.isEmpty(logoUrl)) {
                            BabyUtility.displayPhotoImage(logoUrl, wiv);
                        } else {
                            wiv.setVisibility(View.GONE);
                        }
                        TextView tv = (TextView) view.findViewById(R.id.tv_community);
                        tv.setText(communityName);

                        TextView tvDepartment = (TextView) view.findViewById(R.id.tv_department);
                        // An empty department name hides its row rather than showing an empty
                        // line.
                        if (!TextUtils.isEmpty(departmentName)) {
                            tvDepartment.setText(departmentName);
                        } else {
                            tvDepartment.setVisibility(View.GONE);
                        }

                        TextView tvBabyName = (TextView) view.findViewById(R.id.tv_baby_name);
                        tvBabyName.setText(babyName);

                        // 知道了
                        Button btnOK = (Button) view.findViewById(R.id.btn_ok);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dlg.dismiss();
                            }
                        });
                        // pickup remind
                        if (showPickupRemindBtn) {
                            Button btnPickup = (Button) view.findViewById(R.id.btn_pickup);
                            btnPickup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog is dismissed before the event screen is pushed,
                                    // so it does not remain above the new fragment.
                                    dlg.dismiss();

                                    ItofooProtocol.BabyEvent event = ItofooProtocol.BabyEvent.PICKUP_KIDS_REMIND;
                                    // Opens the PICKUP_KIDS_REMIND event screen for this child,
                                    // passing the baby id and the child's base JSON as arguments.
                                    pushZFragment(EventBaseFragment.newInstanceForArguments(
                                            EventBaseFragment.createArguments(
                                                    info._babyid,
                                                    info.toBaseJson(),
                                                    event),
                                            event,
                                            null));
                                }
                            });
                        }

                    }
                });
                // The tag identifies the dialog within the fragment manager.
                dlg.show(requireFragmentManager(), "alert_baby_community_department");
            }

        }

        /**
         * The position comes from the image tag set in getView and indexes the live PickupMinder
         * list; only the child's baby id is passed on.
         */
        public void onClickItem(final int pos) {
            BabyInformation info = PickupMinder.getInstance().getCurrentBabies().get(pos);
            // 進入事項列表
            pushZFragment(ChildEventListFragment.newInstance(info._babyid));
        }

        /**
         * Stored as the tag of each cell's root view; its image also carries the cell's current
         * position as a tag.
         */
        public final class ViewHolder {
            public WebImageView image;
            public ImageView badgeView;
            public ImageView homeView;
            public TextView title;
        }
    }

    /**
     * Created in onViewCreated and read by the refresh callback, showBarcodeScan and the click
     * handlers.
     */
    BabyGridAdapter mAdapter;
    HeaderGridView mGridView;
    /**
     * Doubles as the "view still alive" flag: it is set to null in onDestroyView and checked by
     * every delayed or asynchronous callback.
     */
    PullToRefreshHeadGridView pullToRefreshGridView;
    /**
     * Added to the grid's parent rather than set as the grid's empty view, so its visibility is
     * managed by hand after each query.
     */
    View mEmptyView;
    ImageView mBtnBarcodeScan;
}
