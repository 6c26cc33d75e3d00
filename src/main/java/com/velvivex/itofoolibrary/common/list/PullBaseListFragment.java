/*
 * Hosts a pull-to-refresh list in a fragment: it inflates the layout, finds the
 * PullToRefreshListView and wraps its inner ListView in a ZListView. The ZListView is given this
 * fragment's mAllItems list and a view-type count. Pulling is switched off here, so subclasses
 * choose whether and how it is enabled. View references are dropped in onDestroyView. mAllItems is
 * created once per fragment instance, and mEmptyView is only stored, for subclasses to attach.
 */
package com.velvivex.itofoolibrary.common.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;

import java.util.ArrayList;

public class PullBaseListFragment extends ZFragment {

    protected PullToRefreshListView mPullToRefreshListView;
    protected ZListView mZListView;
    protected final ArrayList<ZListView.ZListItem> mAllItems = new ArrayList<ZListView.ZListItem>();
    protected View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.pulltorefreshlistview, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pullToRefreshListView);
        // The ZListView shares mAllItems by reference, so subclasses fill the list through that
        // field; getItemTypeCount is called here, so an override must not depend on state set
        // later.
        mZListView = new ZListView(mPullToRefreshListView.getRefreshableView(),mAllItems,getItemTypeCount());
        // Starts with pulling disabled; PullRefreshListFragment turns on PULL_FROM_START after
        // this call.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Number of row view types handed to ZListView; subclasses override this to change it.
     */
    protected int getItemTypeCount() {
        return 20;
    }

    @Override
    public void onDestroyView() {
        // Nulling mPullToRefreshListView lets delayed tasks in subclasses see that the view is
        // gone and skip their work.
        mPullToRefreshListView = null;
        mZListView.clear();
        mZListView = null;
        super.onDestroyView();
    }
    
    /**
     * Must run before PullRefreshListFragment.setRefreshComplete finishes, or a null empty view is
     * attached.
     */
    public void createEmptyView(int resId){
        mEmptyView = getLayoutInflater().inflate(resId,null);
    }

}
