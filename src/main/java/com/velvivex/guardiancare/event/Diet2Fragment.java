/*
 * Extends the library Diet2Fragment so its unit list is kept in step with option data from an
 * EventHasOptions helper. On view creation it rebuilds the model, registers for option events and
 * starts a query; options already held are pushed to the list at once. Each later option change
 * rebuilds the model through resetUI, and the registration ends with the view.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class Diet2Fragment extends com.velvivex.itofoolibrary.event.Diet2Fragment
{
    /**
     * Each option change builds a fresh UIAggregate from mEventInfo through resetUI.
     */
    protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
        @Override
        public void onOptionChanged(ArrayList<CoreDataOption> options) {
            resetUI();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resetUI();

        mEventHasOptionsImpl.registerOptionEvent();
        mEventHasOptionsImpl.queryOptions();

        ArrayList<CoreDataOption> update = mEventHasOptionsImpl.getOptions();
        if (update != null && !update.isEmpty()) {
            ((UIAggregate) mCurrentData).updateEvent(update);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerOptionEvent in onViewCreated, so a recreated view registers again.
        mEventHasOptionsImpl.dismissQueryProgress();
        mEventHasOptionsImpl.unregisterOptionEvent();
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        // Always creates a new aggregate; initWidget binds it to the current root view before
        // flush writes the values.
        mCurrentData = new UIAggregate();
        mCurrentData.lock();
        mCurrentData.parse(mEventInfo);
        mCurrentData.initWidget(getView());
        mCurrentData.flush();
        mCurrentData.updateRelationShip();
        mCurrentData.unlock();
    }

    public class UIAggregate extends com.velvivex.itofoolibrary.event.Diet2Fragment.UIAggregate {
        public UIAggregate() {
            super();
            // Replaces the base list view with the subclass below, whose flush also applies the
            // helper's options.
            unitListView = new InnerMultiCheckedElseNoteListViewEx();
        }

        public void updateEvent(ArrayList<CoreDataOption> options) {
            unitListView.updateEvent(options);
        }

        public class InnerMultiCheckedElseNoteListViewEx extends com.velvivex.itofoolibrary.event.Diet2Fragment.UIAggregate.InnerMultiCheckedElseNoteListView {
            @Override
            public void flush() {
                super.flush();
                // Every flush reapplies the helper's current options after the base flush, so a
                // rebuilt list keeps them.
                updateEvent(mEventHasOptionsImpl.getOptions());
            }
        }
    }
}
