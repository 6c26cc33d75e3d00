/*
 * Adapts the library's AEN event screen so its unit list follows the shared option set. Once the
 * parent builds the view, it resets the UI, registers for option events and queries options, then
 * pushes any non-empty option list into the list view. Later option changes reset the UI again,
 * and each list flush reapplies the current options. The progress display and registration are
 * undone in onDestroyView before the parent tears the view down.
 */
package com.velvivex.guardiancare.event;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.storage.CoreDataOption;

import java.util.ArrayList;

public class AENEventFragment extends com.velvivex.itofoolibrary.event.AENEventFragment {
    protected EventBaseFragment.EventHasOptions mEventHasOptionsImpl = new EventBaseFragment.EventHasOptions() {
        @Override
        public void onOptionChanged(ArrayList<CoreDataOption> options) {
            resetUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced before the view exists so that onViewCreated can cast mCurrentData to this
        // subclass's UIAggregate.
        mCurrentData = new UIAggregate();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resetUI();

        mEventHasOptionsImpl.registerOptionEvent();
        mEventHasOptionsImpl.queryOptions();

        final ArrayList<CoreDataOption> options = mEventHasOptionsImpl.getOptions();
        // A null or empty result leaves the list as the parent built it.
        if (options != null && !options.isEmpty()) {
            ((UIAggregate) mCurrentData).updateEvent(options);
        }
    }

    @Override
    public void onDestroyView() {
        mEventHasOptionsImpl.dismissQueryProgress();
        mEventHasOptionsImpl.unregisterOptionEvent();
        super.onDestroyView();
    }

    @Override
    protected void resetUI() {
        super.resetUI();
    }

    public class UIAggregate extends com.velvivex.itofoolibrary.event.AENEventFragment.UIAggregate {
        public UIAggregate() {
            super();
            // Swaps in the subclass below, whose flush pulls options from the enclosing fragment.
            unitListView = new InnerMultiCheckedElseListView();
        }

        public void updateEvent(ArrayList<CoreDataOption> options) {
            unitListView.updateEvent(options);
        }

        public class InnerMultiCheckedElseListView extends com.velvivex.itofoolibrary.event.AENEventFragment.UIAggregate.InnerMultiCheckedElseListView
        {
			public InnerMultiCheckedElseListView() {
				super();
			}

            @Override
            public void flush() {
				super.flush();
				// Runs after the parent's flush, so the options are applied to the list as it
				// stands after flushing.
				updateEvent(mEventHasOptionsImpl.getOptions());
            }
        }
    }
}
