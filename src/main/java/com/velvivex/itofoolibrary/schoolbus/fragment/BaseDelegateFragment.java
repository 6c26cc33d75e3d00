/*
 * Adds SBIDelegate's closed-group, alert-shown and self-owner flags to BaseArgumentFragment by
 * forwarding each one to an SBDelegateTemplate. The template registers its group listener after
 * super.onCreate and unregisters it before super.onDestroy, so the listener is live only between
 * those two calls.
 */
package com.velvivex.itofoolibrary.schoolbus.fragment;

import android.os.Bundle;

public class BaseDelegateFragment extends BaseArgumentFragment
        implements SBIDelegate {

    /**
     * A separate template from the inherited _argumentTemplate, but it wraps the same fragment, so
     * both read and write one arguments bundle.
     */
    protected SBDelegateTemplate<BaseDelegateFragment> _delegateTemplate
            = new SBDelegateTemplate<BaseDelegateFragment>(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _delegateTemplate.onCreate();
    }

    @Override
    public void onDestroy() {
        _delegateTemplate.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean isGroupVehicleClosed() {
        return _delegateTemplate.isGroupVehicleClosed();
    }

    public void setGroupVehicleClosed() {
        _delegateTemplate.setGroupVehicleClosed();
    }

    public void resetGroupVehicleClosed() {
        _delegateTemplate.resetGroupVehicleClosed();
    }

    @Override
    public boolean isAlreadyShowClosedAlert() {
        return _delegateTemplate.isAlreadyShowClosedAlert();
    }

    @Override
    public boolean isSelfOwner() {
        return _delegateTemplate.isSelfOwner();
    }

}
