/*
 * Shows the featured summary for one child and date, with the baby-info, community and
 * download-graph parts hidden and a formatted date used as the title. The base FeaturedFragment
 * drives the refresh, and these overrides run as it updates each part.
 */
package com.velvivex.guardiancare.summary;

import android.os.Bundle;
import android.view.View;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.summary.Utility;
import com.velvivex.itofoolibrary.summary.featured.FeaturedFragment;

import java.util.GregorianCalendar;

public class GuardianFeaturedFragment extends FeaturedFragment {

    public static GuardianFeaturedFragment newInstance(int iChild, GregorianCalendar date) {
        GuardianFeaturedFragment fragment = new GuardianFeaturedFragment();
        // Arguments come from the base class's createArguments, so the child index and date reach
        // whatever base state reads them.
        fragment.setArguments(createArguments(iChild, date));
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.restoreBarRight();
    }

    @Override
    protected void updateBabyInfo() {
        // The title resource is a format pattern filled with mDate in the library's normal date
        // format.
        super.setCustomTitle(String.format(getString(R.string.summary_favor_title), Utility.getNormalDateFormatString(mDate)));
        mBabyInfoLayer.setVisibility(View.GONE);
    }

    @Override
    protected void updateCommunityInfo() {
        mCommunityLayer.setVisibility(View.GONE);
    }

    @Override
    protected void refreshWithEventsLayerChanged() {
        super.refreshWithEventsLayerChanged();
        mDownloadGraphBtn.setVisibility(View.GONE);
    }
}
