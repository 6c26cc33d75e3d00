package com.velvivex.guardiancare.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.TabsFragment;

/**
 * Horizontal tab bar driven by a ViewPager whose adapter must be a
 * TabsFragment.TabFragmentPagerAdapter; one inflated tab view is added to the strip per page.
 */
public class TabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;

    private ViewPager mViewPager;

    private final TabStrip mTabStrip;
    private int mTitleOffset;

    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Converts 24 dp to pixels; at density 2.0 this gives 48 px kept to the left of a
        // scrolled-to tab.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new TabStrip(context);
        // Tabs live in a single strip child, so child indices match page positions.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the custom {@link TabColorizer} to be used.
     * <p/>
     * If you only require simple cutomisation then you can use {@link #setSelectedIndicatorColors(int...)}
     * and {@link #setDividerColors(int...)} to achieve similar effects.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a
     * circular array. Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Sets the colors to be used for tab dividers. These colors are treated as a circular array.
     * Providing one color will mean that all tabs are indicated with the same color.
     */
    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link TabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @see ViewPager#setOnPageChangeListener(ViewPager.OnPageChangeListener)
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only stored; the internal pager listener forwards each event here after updating the
        // tabs.
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Set the view pager.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first so a second call, or a null pager, never leaves stale tabs.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        InternalViewPagerListener listerner = new InternalViewPagerListener();
        // Replaces any listener already on the pager; outside listeners must be set through this
        // class.
        mViewPager.setOnPageChangeListener(listerner);
        // Throws ClassCastException if the pager has any other adapter type.
        final TabsFragment.TabFragmentPagerAdapter adapter = (TabsFragment.TabFragmentPagerAdapter)mViewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            TabsFragment.TabPagerItem tabPageItem = adapter.getTabPageItem(i);
            View tabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, mTabStrip, false);
            // Only render non-selected tab info here.
            setTabView(tabView, tabPageItem, false);

            TextView tabTitleView = (TextView) tabView.findViewById(R.id.title);
            tabTitleView.setText(adapter.getPageTitle(i));

            tabView.setOnClickListener(tabClickListener);

            ImageView tabBadgeView = (ImageView) tabView.findViewById(R.id.badgeView);
            // INVISIBLE rather than GONE keeps the tab's layout the same whether or not the badge
            // shows.
            tabBadgeView.setVisibility(tabPageItem.isShownBadge() ? View.VISIBLE : View.INVISIBLE);

            mTabStrip.addView(tabView);
        }
        // Reset before the first selection so onPageSelected treats page 0 as the already-selected
        // tab and restyles nothing else.
        mLastSelectedTab = 0;
        listerner.onPageSelected(0);
    }

    private void setTabView(View tabView, TabsFragment.TabPagerItem tabPageItem, boolean selected) {
        ImageView iconView = (ImageView) tabView.findViewById(R.id.icon);
        TextView tabTitleView = (TextView) tabView.findViewById(R.id.title);
        // Selected tabs use the selected icon and text color; others the normal ones.
        if (selected == true) {
            iconView.setImageResource(tabPageItem.getSelectedIconId());
            tabTitleView.setTextColor(getResources().getColor(R.color.tab_item_text_selected));
        }
        else {
            iconView.setImageResource(tabPageItem.getIconId());
            tabTitleView.setTextColor(getResources().getColor(R.color.tab_item_text_normal));
        }
    }

    private void setTabSelected(int position, boolean selected)
    {
        final TabsFragment.TabFragmentPagerAdapter adapter = (TabsFragment.TabFragmentPagerAdapter)mViewPager.getAdapter();
        final TabsFragment.TabPagerItem tabPageItem = adapter.getTabPageItem(position);

        // Relies on the strip holding exactly one child per adapter page in the same order.
        View tabView = mTabStrip.getChildAt(position);
        setTabView(tabView, tabPageItem, selected);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
            // Moves the pager back to the first page every time the view attaches.
            mViewPager.setCurrentItem(0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // Out-of-range indices are ignored so scroll callbacks during strip rebuilds cannot throw.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // The first tab at rest stays flush left; any other position keeps mTitleOffset of
            // room to its left.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public View getChildTab(int index)
    {
        return mTabStrip.getChildAt(index);
    }

    public void setSelected(int index)
    {
        mViewPager.setCurrentItem(index);
    }

    /**
     * Position whose tab is drawn selected; onPageSelected restyles it back to normal when the
     * page changes.
     */
    private int mLastSelectedTab = 0;

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Scrolls partway to the next tab; at offset 0.5 on a 200 px tab the strip moves 100
            // px further.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is in progress onPageScrolled already positions the strip, so
            // only an idle selection scrolls here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            // Deselects the old tab before recording the new one; styling it after the update
            // would restyle the new tab.
            if (mLastSelectedTab != position)
            {
                setTabSelected(mLastSelectedTab, false);
                mLastSelectedTab = position;
            }

            setTabSelected(position, true);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Tab position comes from the view's index in the strip, not from a stored tag.
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

}
