/*
 * Shows a grid of toolbox apps. queryApps asks the app-center service for the application list,
 * and onQueryResult filters it against the babies' community apps and prepends local native
 * entries. BoxListAdapter then draws mApplications. A tap goes through onClickPosition, which
 * either runs a NativeApp handler that pushes a local fragment or starts a web app with the babies
 * bound to it. A second query, queryAuthentications, decides whether the action-bar self-delete
 * button is shown. The fragment also listens for network and GroupList events to show or hide a
 * connection-error header above the grid, and onDestroyView removes both listeners.
 */
package com.velvivex.guardiancare.toolbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.extras.headgridview.HeaderGridView;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.diary.DiaryFragment;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.toolbox.pickupproxy.PickupProxyFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.im.GroupList;
import com.velvivex.itofoolibrary.network.NetWorkStateListener;
import com.velvivex.itofoolibrary.network.NetWorkStateReceiver;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.WebAppUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolboxFragment extends TabItemFragment implements NetWorkStateListener {

    /**
     * Backing list for the adapter, cleared and refilled only in onQueryResult, so it stays empty
     * until the first successful list query.
     */
    final ArrayList<JSONObject> mApplications = new ArrayList<>();
    /**
     * Maps an app id to a pair whose second value lists the babies allowed to use that app. It is
     * reassigned at the start of every onQueryResult, before any item is added, so a click on a
     * listed item never finds it unset.
     */
    HashMap<String, Pair<JSONObject, ArrayList<Integer>>> mCommunityBabyApps;
    private HeaderGridView mGridView;
    BoxListAdapter mAdapter;
    private TextView tv_network_error;
    private View headerView;
    private NetWorkStateReceiver mNetWorkStateReceiver;
    /**
     * Native entries have no server URI; their click handler pushes a local fragment instead of
     * launching a web app.
     */
    static final NativeApp sDiaryApp = new NativeApp("diary", R.drawable.diary, R.string.main_diary,
            new OnClickNativeApp() {
                @Override
                public void onClick(ToolboxFragment fragment) {
                    fragment.pushZFragment(DiaryFragment.newInstance());
                }
            });

    static final NativeApp sPickupProxy = new NativeApp("pickupproxy", R.drawable.main_pickup_proxy,
            R.string.main_pickup_proxy_title, new OnClickNativeApp() {
        @Override
        public void onClick(ToolboxFragment fragment) {
            fragment.pushZFragment(PickupProxyFragment.newInstance());
        }
    });

    /**
     * Lookup by app id, used both when drawing and when clicking, so native entries are recognised
     * by their "appid" value inside the shared JSON list.
     */
    private static final HashMap<String, NativeApp> sMapNativeApp = new HashMap<String, NativeApp>() {
        {
            put(sDiaryApp.appId, sDiaryApp);
            put(sPickupProxy.appId, sPickupProxy);
        }
    };

    /**
     * Item backgrounds cycle through this array by position. The diary background comes first
     * because the diary entry is always inserted at position 0.
     */
    public final static int[] sBackgroundList = new int[]{
            R.drawable.toolbox_item_bg_diary,
            R.drawable.toolbox_item_bg_0, R.drawable.toolbox_item_bg_1, R.drawable.toolbox_item_bg_2,
            R.drawable.toolbox_item_bg_3, R.drawable.toolbox_item_bg_4, R.drawable.toolbox_item_bg_5,
            R.drawable.toolbox_item_bg_6, R.drawable.toolbox_item_bg_7, R.drawable.toolbox_item_bg_8,
            R.drawable.toolbox_item_bg_9
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toolbox_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Installs the self-delete action button, which stays hidden until queryAuthentications
        // reports the authorization because mHasSelfDelete starts as false.
        super.setImageButton(R.layout.btn_image, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSelfDelete();
            }
        });
        getActionBarBaseActivity().getImageButton().setImageResource(R.drawable.btn_selfdelete);
        updateImageButtonStatus();

        mGridView = (HeaderGridView) view.findViewById(R.id.gridView);
        //初始化没网提示
        headerView = View.inflate(getActivity(), R.layout.layout_network_error, null);
        tv_network_error = (TextView) headerView.findViewById(R.id.tv_network_error);
        headerView.setVisibility(View.GONE);
        // Sets the header's initial state from GroupList's flags, using the same message choice as
        // showNoNetworkTips: no connection at all, or connected while the service is unreachable.
        if (GroupList.sInstance.isNetWorkClose || GroupList.sInstance.isWebSocketClose) {
            if (!Network.isNetworkConnected()) {
                tv_network_error.setText(R.string.network_error_not_connected);
            } else {
                tv_network_error.setText(R.string.service_error_not_connected);
            }
            headerView.setVisibility(View.VISIBLE);
        }
        mGridView.addHeaderView(headerView);

        mAdapter = new BoxListAdapter();
        mGridView.setAdapter(mAdapter);

        // Registers for GroupList callbacks and the network receiver, and onDestroyView undoes
        // both. The receiver object is kept and reused if the view is created again.
        GroupList.sInstance.addDelegate(this);
        if (mNetWorkStateReceiver == null) {
            mNetWorkStateReceiver = new NetWorkStateReceiver();
        }
        mNetWorkStateReceiver.registerReceiver(getActivity(), this);
        // The two queries run independently, and each updates its own part of the screen when its
        // reply arrives.
        queryApps();
        queryAuthentications();
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onViewCreated; without it the listeners would keep receiving
        // events aimed at a destroyed view.
        GroupList.sInstance.delDelegate(this);
        if (mNetWorkStateReceiver != null) {
            mNetWorkStateReceiver.unregisterReceiver(getActivity());
        }
        super.onDestroyView();
    }

    private void showNoNetworkTips() {
        if (!Network.isNetworkConnected()) {
            tv_network_error.setText(R.string.network_error_not_connected);
        } else {
            tv_network_error.setText(R.string.service_error_not_connected);
        }
        headerView.setVisibility(View.VISIBLE);
        // The adapter is notified after the header's visibility changes so the grid redraws along
        // with it.
        mAdapter.notifyDataSetChanged();
    }

    private void dismissNoNetworkTips() {
        headerView.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNetWorkOpen() {
        // A restored network is not enough while the web socket is still reported closed, so the
        // error header stays visible in that case.
        if (GroupList.sInstance.isWebSocketClose) {
            return;
        }
        dismissNoNetworkTips();
    }

    @Override
    public void onNetWorkClose() {
        showNoNetworkTips();
    }

    private void queryApps() {
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.LISTAPPLICATIONS.getCommand(),
                "appcenter/service/", new JSONObject(),
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(final long taskId, final String cmd, final JSONObject jsonObj, final int error) {
                        // The reply is handed to runOnResume instead of being applied directly. A
                        // non-zero error leaves mApplications unchanged, so after a failed first
                        // query not even the diary entry appears.
                        ToolboxFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                if (error == 0) {
                                    onQueryResult(jsonObj);
                                }
                            }
                        });
                    }
                });
    }

    private void onQueryResult(JSONObject json) {
        mCommunityBabyApps = BabyData.getInstance().generateBabiesApplications();
        mApplications.clear();
        JSONArray applications = Network.parseJSONArrayValue(json, "applications");
        boolean hasPickupProxy = false;
        if (applications != null && applications.length() > 0) {
            int nApp = applications.length();
            for (int i = 0; i < nApp; ++i) {
                JSONObject app = applications.optJSONObject(i);
                if (app != null) {
                    String appId = app.optString("appid");
                    String uri = app.optString("uri");
                    String logo = app.optString("logo");
                    // The server's pickup-proxy app is only noted here and never added as-is; a
                    // native entry replaces it later if the user may use it.
                    if (sPickupProxy.appId.equalsIgnoreCase(appId)) {
                        hasPickupProxy = true;
                    } else if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(uri) && !TextUtils.isEmpty(logo)) {
                        // Apps other than the three search and statistics ids, and any app at all
                        // when there is a community or no child, are shown only if the babies' app
                        // map holds the id. For example, "webappsearch" with zero community ids
                        // and two children skips that check and is always added.
                        if (!(appId.equalsIgnoreCase("webappsearch")
                                || appId.equalsIgnoreCase("webappeventstatistics")
                                || appId.equalsIgnoreCase("webappattendancestatistics"))
                                || BabyData.getInstance().getAllCommunityIds().size() != 0
                                || BabyData.getInstance().getChildrenCount() <= 0) {
                            if (mCommunityBabyApps.containsKey(appId)) {
                                mApplications.add(app);
                            }
                        } else {
                            // 无社区但有孩子时，搜索和统计应用总是显示
                            mApplications.add(app);
                        }
                    } else {
                        // Apps missing an id, uri or logo are dropped, except a "calendar" entry,
                        // which is kept when at least one community exists.
                        if (appId.equalsIgnoreCase("calendar") &&
                                BabyData.getInstance().getAllCommunityIds().size() > 0) {
                            mApplications.add(app);
                        }
                    }
                }
            }
        }
        // Native entries are inserted after filtering so they take fixed slots, and the server
        // apps shift down. The diary goes at 0, and pickup proxy goes at 1 when the server lists
        // it and BabyData allows it.
        mApplications.add(0, sDiaryApp.generateNativeApp());
        if (hasPickupProxy && BabyData.getInstance().isPickupProxy()) {
            mApplications.add(1, sPickupProxy.generateNativeApp());
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void queryAuthentications() {
        Network.getInstance().postDataTask(ItofooProtocol.RequestCommand.AUTHORIZEDAPPLICATIONS.getCommand(),
                "appcenter/service/", new JSONObject(),
                new Network.OnOpResult() {
                    @Override
                    public void onOpResult(final long requestId, final String response, final JSONObject jsonObj, final int errorCode) {
                        ToolboxFragment.this.runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                // Only a successful reply changes the flag. The button shows when
                                // any authorized app has the id "webapptodeletedlist"
                                // (case-insensitive), and the loop stops at the first match.
                                if (errorCode == 0) {
                                    boolean hasSelfDelete = false;
                                    JSONArray authorizedApplications = Network.parseJSONArrayValue(jsonObj, "applications");
                                    if (authorizedApplications != null && authorizedApplications.length() > 0) {
                                        for (int i = 0; i < authorizedApplications.length(); i++) {
                                            JSONObject application = authorizedApplications.optJSONObject(i);
                                            if (application != null) {
                                                String appId = application.optString("appid");
                                                if (appId.equalsIgnoreCase("webapptodeletedlist")) {
                                                    hasSelfDelete = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    ToolboxFragment.this.mHasSelfDelete = hasSelfDelete;
                                    updateImageButtonStatus();
                                }
                            }
                        });
                    }
                });
    }

    private void onClickPosition(int position) {
        // position indexes mApplications directly, matching the value getView stores on the cell's
        // image tag.
        final JSONObject app = mApplications.get(position);

        String appId = app.optString("appid");
        NativeApp nativeApp = sMapNativeApp.get(appId);
        if (nativeApp != null) {
            nativeApp.onClick(this);
            return;
        }
        // Web apps receive the babies bound to them. An app kept by the search/statistics rule or
        // the calendar rule may have no map entry, in which case null is passed.
        Pair<JSONObject, ArrayList<Integer>> p = mCommunityBabyApps.get(appId);
        ArrayList<Integer> appBabies = null;
        if (p != null) {
            appBabies = p.second;
        }
        onClickApplication(app, appBabies);
    }

    private void onClickApplication(final JSONObject app, ArrayList<Integer> appBabies) {
        WebAppUtility.startWebAppByAppJSON(this, app, null, appBabies);
    }

    private boolean mHasSelfDelete;

    private void updateImageButtonStatus() {
        getActionBarBaseActivity().getImageButton().setVisibility(mHasSelfDelete ? View.VISIBLE : View.GONE);
    }

    private void onClickSelfDelete() {
        // Builds the app description by hand because the self-delete app is not in mApplications,
        // and launches it with no baby list.
        JSONObject app = new JSONObject();
        try {
            app.put("appid", "webapptodeletedlist");
            app.put("type", "hybrid");
            app.put("version", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebAppUtility.startWebAppByAppJSON(this, app, null, null);
    }

    @Override
    public int getTitleId() {
        return R.string.toolbox_title;
    }

    /**
     * Each cell's click listener is attached once, when the view is inflated, and reads the
     * current position from the image tag, so recycled views report the item they now show.
     */
    public class BoxListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mApplications.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = ((LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toolbox_item, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        if (viewHolder != null) {
                            Integer position = (Integer) viewHolder.image.getTag();
                            if (position != null) {
                                onClickPosition(position);
                            }
                        }
                    }
                });

                vh = new ViewHolder();
                vh.imageBgView = (ImageView) convertView.findViewById(R.id.imageBgView);
                vh.image = (WebImageView) convertView.findViewById(R.id.image);
                vh.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Wraps the position into the background array. With 11 backgrounds, position 13 gives
            // index 2 (toolbox_item_bg_1), and position 11 wraps back to the diary background.
            final int bkgIdx = sBackgroundList.length;
            int index = position % bkgIdx;
            if (index < 0) {
                index += bkgIdx;
            }

            vh.imageBgView.setBackgroundResource(sBackgroundList[index]);
            // Set on every bind, not only on inflation, because a recycled view may now show a
            // different position.
            vh.image.setTag(position);

            final JSONObject app = mApplications.get(position);

            String appId = app.optString("appid");
            final NativeApp nativeApp = sMapNativeApp.get(appId);
            // Native entries use bundled icon and title resources and skip the logo loading in
            // setViewHolder.
            if (nativeApp != null) {
                vh.image.setImageResource(nativeApp.resIcon);
                vh.title.setText(nativeApp.resTitle);
                return convertView;
            }
            setViewHolder(vh, position, app);

            return convertView;
        }

        private void setViewHolder(ViewHolder vh, int position, JSONObject app) {
            String logo = app.optString("logo");
            String appId = app.optString("appid");

            if (!TextUtils.isEmpty(logo)) {
                // A logo beginning with "/" is joined to Network's SSL domain, so "/img/a.png"
                // becomes that domain followed by "/img/a.png". Any other logo is passed on
                // unchanged.
                if (logo.startsWith("/")) {
                    BabyUtility.displayPhotoUrl(Network.getInstance().getDomainSSL() + logo, vh.image);
                } else {
                    BabyUtility.displayPhotoUrl(logo, vh.image);
                }
            } else {
                // Under onQueryResult's filter, the calendar entry is the one server app that can
                // arrive without a logo, and it gets a bundled icon.
                if (appId.equalsIgnoreCase("calendar")) {
                    vh.image.setImageResource(R.drawable.main_calendar);
                } else {
                    BabyUtility.displayPhotoUrl("", vh.image);
                }
            }

            vh.title.setText(app.optString("name"));
        }

        public final class ViewHolder {
            public WebImageView image;
            public TextView title;
            public ImageView imageBgView;
        }
    }

    private interface OnClickNativeApp {
        void onClick(ToolboxFragment fragment);
    }

    /**
     * Describes a built-in app by its id, bundled icon and title, and the handler run on click.
     * generateNativeApp turns it into a JSON entry of type "native" so it can sit in mApplications
     * beside server apps.
     */
    private static class NativeApp {
        String appId;
        int resIcon;
        int resTitle;
        OnClickNativeApp onClickHandle;

        public NativeApp(String appId, int resIcon, int resTitle, OnClickNativeApp onClickHandle) {
            this.appId = appId;
            this.resIcon = resIcon;
            this.resTitle = resTitle;
            this.onClickHandle = onClickHandle;
        }

        public void onClick(ToolboxFragment fragment) {
            // A NativeApp built with a null handler simply ignores clicks.
            if (onClickHandle != null) {
                onClickHandle.onClick(fragment);
            }
        }

        public JSONObject generateNativeApp() {
            JSONObject app = new JSONObject();
            try {
                app.put("appid", appId);
                app.put("type", NativeApp.getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return app;
        }

        public static String getType() {
            return "native";
        }
    }

}
