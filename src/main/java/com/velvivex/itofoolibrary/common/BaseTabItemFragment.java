/*
 * Base for tab item fragments: once the view exists it sets the bar title from the subclass's
 * getTitleId. On view teardown it hides the keyboard and, if ZFragment.holdsFrame reports true,
 * restores the custom title bar.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.view.View;

/**
 * for tab item fragments
 */
abstract public class BaseTabItemFragment extends BaseFragment {


    @Override
    public ActionBarBaseActivity getActionBarBaseActivity() {
            return (ActionBarBaseActivity) getActivity();
    }

    /**
     * Returns false so the back press is left to the caller.
     */
    public boolean onBackPressed() {
        //do nothing
        return false;
    }

    public abstract int getTitleId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set custom title
        super.setCustomTitle(getTitleId());
    }

    @Override
    public void onDestroyView() {
        hideSoftInput();
        if (ZFragment.holdsFrame(this)) {
            restoreCustomTitleBar();
        }
        super.onDestroyView();
    }

}
