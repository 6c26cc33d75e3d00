/*
 * Builds its own two-part layout in code. onViewCreated then creates or recovers one child
 * fragment per TabItem in a single transaction and attaches only the current one. The current tab
 * tag is the shared state: it survives re-creation through the saved bundle and defaults to the
 * first tab. It is changed only by setCurrentTabByTag, which swaps attachments, recolours the
 * indicators and calls onTabChanged. TabItem keeps each tab's fragment and indicator view so the
 * accessors can return them.
 */
package com.velvivex.itofoolibrary.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;

/**
 * Tab host: a content area above a bar of tab indicators. Subclasses add their TabItems to mTabs
 * in onCreate; the add order is the tab index. Every tab fragment is added to the child fragment
 * manager once, under its tag; as in a FragmentTabHost, only the current tab has a view (the others
 * are detached), so a tab writes to the shared title bar only while it is shown.
 */
public class BaseTabsFragment extends ZFragment {
	private static final String ARG_KEY_CURRENT_TAB = "current_tab";

	/**
	 * One tab: its tag, the fragment class it shows, its title and its normal and selected icons.
	 */
	public static class TabItem {
		public final String tag;
		public final Class<? extends Fragment> clss;
		public final int titleId;
		public final int iconId;
		public final int selectedIconId;
		/**
		 * Both are set in onViewCreated; the fragment object is kept across view re-creation,
		 * while the indicator is dropped in onDestroyView.
		 */
		Fragment fragment;
		View indicator;

		public TabItem(String tag, Class<? extends Fragment> clss, int titleId, int iconId, int selectedIconId) {
			this.tag = tag;
			this.clss = clss;
			this.titleId = titleId;
			this.iconId = iconId;
			this.selectedIconId = selectedIconId;
		}
	}

	/**
	 * Must be filled before onViewCreated, which walks it once; a tab added later gets no
	 * indicator or fragment.
	 */
	protected ArrayList<TabItem> mTabs = new ArrayList<TabItem>();
	/**
	 * Stays null only while mTabs is empty and nothing has been restored.
	 */
	private String mCurrentTabTag;
	private LinearLayout mTabStrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCurrentTabTag = savedInstanceState.getString(ARG_KEY_CURRENT_TAB);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);

		// The framework's tabcontent id is fixed, so restored tab fragments find their container.
		FrameLayout content = new FrameLayout(inflater.getContext());
		content.setId(android.R.id.tabcontent);
		// Height 0 with weight 1 lets the content take all the height the tab bar leaves.
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		mTabStrip = new LinearLayout(inflater.getContext());
		mTabStrip.setId(android.R.id.tabs);
		mTabStrip.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(mTabStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Example: with three tabs on first launch the tag becomes the first tab's tag; after a
		// restore the saved tag is kept.
		if (mCurrentTabTag == null && !mTabs.isEmpty()) {
			mCurrentTabTag = mTabs.get(0).tag;
		}

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		for (final TabItem item : mTabs) {
			View tabView = LayoutInflater.from(view.getContext()).inflate(R.layout.tab_item, mTabStrip, false);
			TextView tabTitleView = (TextView) tabView.findViewById(R.id.title);
			tabTitleView.setText(item.titleId);
			// INVISIBLE rather than GONE keeps the tab's layout the same whether or not the badge
			// shows.
			tabView.findViewById(R.id.badgeView).setVisibility(View.INVISIBLE);
			tabView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTabByTag(item.tag);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the bar.
			mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			item.indicator = tabView;

			// After a restore the child manager already holds the tab fragment under its tag.
			item.fragment = fm.findFragmentByTag(item.tag);
			if (item.fragment == null) {
				// Created through the fragment factory by class name, so each tab class needs a
				// public no-argument constructor, as the framework requires for re-creation.
				item.fragment = fm.getFragmentFactory().instantiate(item.clss.getClassLoader(), item.clss.getName());
				transaction.add(android.R.id.tabcontent, item.fragment, item.tag);
			}
			if (item.tag.equals(mCurrentTabTag)) {
				transaction.attach(item.fragment).show(item.fragment);
			} else {
				transaction.detach(item.fragment);
			}
			setTabView(item, item.tag.equals(mCurrentTabTag));
		}
		transaction.commit();
		// The bar is restored and titled before the current tab makes its view (after this
		// transaction runs), so the buttons that the tab sets stay.
		onTabChanged(mCurrentTabTag);
	}

	@Override
	public void onDestroyView() {
		for (TabItem item : mTabs) {
			// Indicators belong to the old view tree and are dropped; setTabView skips them until
			// the next onViewCreated.
			item.indicator = null;
		}
		mTabStrip = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_KEY_CURRENT_TAB, mCurrentTabTag);
	}

	/**
	 * Selected tabs use the selected icon and text color; others the normal ones.
	 */
	private void setTabView(TabItem item, boolean selected) {
		if (item.indicator == null) {
			return;
		}
		ImageView iconView = (ImageView) item.indicator.findViewById(R.id.icon);
		TextView tabTitleView = (TextView) item.indicator.findViewById(R.id.title);
		if (selected) {
			iconView.setImageResource(item.selectedIconId);
			tabTitleView.setTextColor(getResources().getColor(R.color.tab_item_text_selected));
		} else {
			iconView.setImageResource(item.iconId);
			tabTitleView.setTextColor(getResources().getColor(R.color.tab_item_text_normal));
		}
	}

	private TabItem findTab(String tag) {
		for (TabItem item : mTabs) {
			if (item.tag.equals(tag)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * An unknown tag is ignored. Before the view exists only the tag is kept, and onViewCreated
	 * shows that tab.
	 */
	public void setCurrentTabByTag(String tag) {
		TabItem target = findTab(tag);
		// Selecting the tab already shown returns here, so tapping it does not rebuild its view.
		if (target == null || tag.equals(mCurrentTabTag)) {
			return;
		}
		mCurrentTabTag = tag;
		if (mTabStrip == null) {
			return;
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		for (TabItem item : mTabs) {
			if (item.fragment != null) {
				// As a FragmentTabHost does, every tab is detached and the selected one attached again
				// below, so its view is made again (after onTabChanged restored the title bar) and it
				// puts its own title-bar buttons back.
				transaction.detach(item.fragment);
			}
			setTabView(item, item == target);
		}
		transaction.commit();
		if (target.fragment != null) {
			getChildFragmentManager().beginTransaction().attach(target.fragment).show(target.fragment).commit();
		}
		onTabChanged(tag);
	}

	public String getCurrentTabTag() {
		return mCurrentTabTag;
	}

	/**
	 * Null until the view has been created.
	 */
	public Fragment getCurrentFragment() {
		TabItem item = findTab(mCurrentTabTag);
		return item != null ? item.fragment : null;
	}

	/**
	 * Takes a tab index in the order the tabs were added; null until the view has been created.
	 */
	public Fragment getTabFragment(int index) {
		// An index outside 0 to mTabs.size() - 1 throws IndexOutOfBoundsException.
		return mTabs.get(index).fragment;
	}

	/**
	 * The tab's view in the tab bar (with icon, title and badgeView); null while there is no view.
	 */
	public View getTabIndicator(int index) {
		return mTabs.get(index).indicator;
	}

	/**
	 * Called when the current tab changes and when the tabs' view is made, before the tab makes
	 * its own view. Restores the title bar and sets the current tab's title.
	 */
	public void onTabChanged(String tabId) {
		TabItem item = findTab(tabId);
		// Returns early when no activity is attached, so the title bar is left alone.
		if (item == null || getActivity() == null) {
			return;
		}
		restoreCustomTitleBar();
		// A BaseTabItemFragment supplies its own title id, which takes the place of the tab's
		// titleId in the title bar.
		if (item.fragment instanceof BaseTabItemFragment) {
			setCustomTitle(((BaseTabItemFragment) item.fragment).getTitleId());
		} else {
			setCustomTitle(item.titleId);
		}
	}
}
