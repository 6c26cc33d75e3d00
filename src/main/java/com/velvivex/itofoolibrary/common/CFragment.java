/*
 * Child fragment that defers to its parent BaseFragment. The action-bar activity comes from the
 * parent when there is one. Popping first uses this fragment manager's back stack, then asks the
 * parent to pop itself, and at top level falls back to BaseFragment.
 */
package com.velvivex.itofoolibrary.common;

import android.util.Log;
import android.view.View;

public class CFragment extends BaseFragment {

    @Override
    public ActionBarBaseActivity getActionBarBaseActivity() {
        Log.d("CFragment", "getMainActivity: " + this);
        // The cast throws ClassCastException if the parent fragment is not a BaseFragment.
        BaseFragment parentFragment = (BaseFragment)getParentFragment();
        if (parentFragment != null) {
            return parentFragment.getActionBarBaseActivity();
        } else {
            return super.getActionBarBaseActivity();
        }
    }

    @Override
    public void popSelfFragment()
    {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {

            BaseFragment parentFragment = (BaseFragment)getParentFragment();
            if (parentFragment != null) {
                parentFragment.popSelfFragment();
            } else {
                super.popSelfFragment();
            }
        }
    }

    /**
     * The back button goes through popSelfFragment above, so nested fragments unwind their own
     * stack before their parent's.
     */
    public void setBackButton() {
        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popSelfFragment();
            }
        });
    }
}
