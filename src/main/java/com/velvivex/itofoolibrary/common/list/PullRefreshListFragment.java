/*
 * Adds pull-down refresh on top of the base list: header labels, a listener that routes pulls to
 * onPullToRefresh, and an automatic refresh when a view is created. Three booleans kept in the
 * fragment's arguments Bundle decide whether the automatic refresh runs, and those flags stay with
 * the fragment when its view is rebuilt. Subclasses override onPullToRefresh to load data and then
 * call setRefreshComplete with a result code. setRefreshComplete shows a final label, closes the
 * header after a delay and attaches the empty view.
 */
package com.velvivex.itofoolibrary.common.list;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.velvivex.itofoolibrary.R;

public class PullRefreshListFragment extends PullBaseListFragment {
    
    public final static String ARG_KEY_ONCE_REFRESHED = "arg_key_once_refreshed";
    public final static String ARG_KEY_FORCE_REFRESH_ONCE = "arg_key_force_refresh_once";
    public final static String ARG_KEY_ALWAYS_REFRESH = "arg_key_always_refresh";
    
    /**
     * Every flag accessor reads or writes getArguments(), so the fragment must have been given an
     * arguments Bundle.
     */
    protected boolean isOnceRefreshed(){
        return getArguments().getBoolean(ARG_KEY_ONCE_REFRESHED, false);
    }
    
    protected void setOnceRefreshed(){
        getArguments().putBoolean(ARG_KEY_ONCE_REFRESHED, true);
    }
    
    protected boolean isForceRefreshOnce(){
        return getArguments().getBoolean(ARG_KEY_FORCE_REFRESH_ONCE,false);
    }
    
    /**
     * Set this before the view is recreated to get exactly one more automatic refresh;
     * onViewCreated clears it again.
     */
    protected void setForceRefreshOnce(){
        getArguments().putBoolean(ARG_KEY_FORCE_REFRESH_ONCE, true);
    }
    
    protected boolean isAlwaysRefresh(){
        return getArguments().getBoolean(ARG_KEY_ALWAYS_REFRESH,false);
    }
    
    /**
     * The shown code never clears this flag, so once it is set every view creation refreshes.
     */
    protected void setAlwaysRefresh(){
        getArguments().putBoolean(ARG_KEY_ALWAYS_REFRESH, true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The arguments (true, false) select only the header layouts at the start of the list,
        // matching the PULL_FROM_START mode set below.
        ILoadingLayout label = mPullToRefreshListView.getLoadingLayoutProxy(true, false);
        label.setPullLabel(getString(R.string.pull_to_refresh_dragforupdating));
        label.setReleaseLabel(getString(R.string.pull_to_refresh_droptoloading));
        label.setRefreshingLabel(getString(R.string.pull_to_refresh_loading));

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        onPullToRefresh();
                    }
                });
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        // Example: on the first creation all flags are false, so it refreshes and sets
        // once-refreshed. On a later recreation, once-refreshed is true and the other flags are
        // false, so it skips. After setForceRefreshOnce, it refreshes once more.
        if ( isOnceRefreshed() == false 
                || isForceRefreshOnce() == true
                || isAlwaysRefresh() == true ){
            setOnceRefreshed();
            // Clears the force-once flag so it applies to a single view creation only.
            getArguments().putBoolean(ARG_KEY_FORCE_REFRESH_ONCE, false);
            refreshAtViewCreated();
        }
        
    }

    @Override
    public void onDestroyView() {
        // Removed here while mPullToRefreshListView is still set, because super.onDestroyView
        // nulls it.
        mPullToRefreshListView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
        super.onDestroyView();
    }
    
    protected void refreshAtViewCreated(){
        // setRefreshing before the first child has a size would have no real size to work with, so
        // the listener waits for a non-empty layout.
        mPullToRefreshListView.getChildAt(0).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {

                // wait until the list has a real size before starting the refresh
                if (right - left == 0 || bottom - top == 0) {
                    return;
                }
                // Removed at the first non-empty layout, so later layouts do not start more
                // refreshes.
                v.removeOnLayoutChangeListener(this);
                // The 200 ms delay can outlast the view, hence the null check, since the base
                // class nulls the field in onDestroyView.
                v.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mPullToRefreshListView == null){
                            return;
                        }
                        
                        // Puts the header into its refreshing state; in this library that also
                        // calls the refresh listener, which reaches onPullToRefresh.
                        mPullToRefreshListView.setRefreshing();
                    }
                }, 200L);
            }
        });
    }

    protected void setRefreshComplete(int result) {
        String string = null;
        // Results 0 and -5 both take the finished label; any other value takes the failure label.
        if (result == 0 || result == -5) {
            string = getString(R.string.main_refreshend);
        } else {
            string = getString(R.string.main_refresh_failed);
        }


        mPullToRefreshListView.getLoadingLayoutProxy(true, false).setImmediateLabel(string);
        // The 800 ms delay leaves the final label on screen before the header closes. The null
        // check covers a view destroyed during that wait.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshListView != null) {
                    mPullToRefreshListView.onRefreshComplete();

                    // Attaching the empty view only after a refresh completes keeps it hidden
                    // while the first load is running. An empty view that is already set is left
                    // in place.
                    if (mZListView.getListView().getEmptyView() == null) {
                        mZListView.getListView().setEmptyView(mEmptyView);
                    }

                }
            }
        }, 800);

    }

    /**
     * Empty by default. The shown code calls onRefreshComplete only from setRefreshComplete, so an
     * override must call that method, or the header stays in its refreshing state.
     */
    protected void onPullToRefresh() {

    }

}
