/*
 * Extends the library's change-dresses event screen so its list is fed from an option source. On
 * view creation it registers for option changes, starts a query and pushes any cached options into
 * the list. Each option change rebuilds the UI through resetUI, and the inner list view reapplies
 * the current options after every flush. It unregisters when the view is destroyed.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class ChangeDressesFragment extends com.velvivex.itofoolibrary.event.ChangeDressesFragment {

    protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl;

    public ChangeDressesFragment() {
        // Created in the constructor so it exists before onViewCreated and before any flush uses
        // it.
        mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
            @Override
            public void onOptionChanged(ArrayList<CoreDataOption> options) {
                resetUI();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetUI();

        mEventHasOptionsImpl.registerOptionEvent();
        mEventHasOptionsImpl.queryOptions();

        ArrayList<CoreDataOption> options = mEventHasOptionsImpl.getOptions();
        // Options already available are applied at once instead of waiting for a change event.
        if(options != null && !options.isEmpty()){
            ((UIAggregate)mCurrentData).updateEvent(options);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops any query progress and unregisters before the base teardown, so no later option
        // change triggers resetUI on a destroyed view.
        mEventHasOptionsImpl.dismissQueryProgress();
        mEventHasOptionsImpl.unregisterOptionEvent();
        super.onDestroyView();
    }

    @Override
    protected void resetUI(){
        mCurrentData = new UIAggregate();
        super.resetUI();
    }


    public class UIAggregate extends com.velvivex.itofoolibrary.event.ChangeDressesFragment.UIAggregate {
        public UIAggregate(){
            // Swaps in the list-view subclass that reapplies options on flush.
            unitListView = new InnerMultiCheckedElseNoteListViewEx();
        }

        public void updateEvent(ArrayList<CoreDataOption> options){
            unitListView.updateEvent(options);
        }

        public class InnerMultiCheckedElseNoteListViewEx extends com.velvivex.itofoolibrary.event.ChangeDressesFragment.UIAggregate.InnerMultiCheckedElseNoteListView {
            public InnerMultiCheckedElseNoteListViewEx(){
            }

            @Override
            public void flush() {
                super.flush();
                // Runs after the base flush, so the current options are applied on top of whatever
                // the base flush set.
                updateEvent(mEventHasOptionsImpl.getOptions());
            }
        }
    }
}
