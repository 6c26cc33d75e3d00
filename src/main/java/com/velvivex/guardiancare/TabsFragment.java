/*
 * Shows the app's four main sections as swipeable pages under a tab strip. onCreate fixes the tab
 * order in a list of TabPagerItem objects, each of which supplies a title, icons and a lazily
 * built page fragment. The inner adapter serves pages, the page count and titles straight from
 * that list through the child fragment manager. When a page is selected, the previous page is told
 * it lost selection before the new one is told it gained it, and the current page is kept for
 * getSelected.
 */
package com.velvivex.guardiancare;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvivex.guardiancare.common.TabLayout;
import com.velvivex.guardiancare.common.ZTabFragment;
import com.velvivex.guardiancare.diary.DiaryFragment;
import com.velvivex.guardiancare.picture.PictureFragment;
import com.velvivex.guardiancare.regular.RegularFragment;
import com.velvivex.guardiancare.setting.SettingFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsFragment extends Fragment implements ViewPager.OnPageChangeListener {
	private TabFragmentPagerAdapter mPagerAdapter = null;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private ZTabFragment mSelected;
	private List<TabPagerItem> mTabs = new ArrayList<TabPagerItem>(); 
	
	/**
	 * Describes one tab. Its fragment is created on the first request and then cached, so repeated
	 * getFragment calls return the same instance.
	 */
	public static abstract class TabPagerItem {
		protected ZTabFragment mFragment = null;
		protected TabsFragment mParentFragment;
		
		public TabPagerItem(TabsFragment parentFragment) {
			mParentFragment = parentFragment;
		}
		
		public ZTabFragment getFragment() {
			if(mFragment == null) {
				mFragment = createFragment();
			}
			return mFragment;
		}
		
		protected abstract ZTabFragment createFragment();
		
		/**
		 * 取得分頁標題
		 * @return 分頁標題
		 */
		public abstract CharSequence getTitle();
		
		/**
		 * 取得分頁頁籤圖示
		 * @return 分頁圖示
		 */
		public abstract int getIconId();
		
		/**
		 * 取得選取時分頁頁籤圖示
		 * @return 選取時分頁圖示
		 */
		public abstract int getSelectedIconId();
		
		/**
		 * 是否顯示badge
		 * @return true或false
		 */
		public boolean isShownBadge() {
			// Defaults to no badge; subclasses override this to show one.
			return false;
		}
	};
	
	/**
	 * Adds getTabPageItem so that code holding only the adapter can reach a tab's icons and badge
	 * setting, not just its title.
	 */
	public static abstract class TabFragmentPagerAdapter extends FragmentPagerAdapter {

		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * 取得各個分頁頁籤內容
		 * @return 取得分頁內容
		 */
		public abstract TabPagerItem getTabPageItem(int postion);
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The add order is the page order: RegularTabPagerItem at 0, DiaryTabPagerItem at 1,
		// PictureTabPagerItem at 2 and SettingTabPagerItem at 3, so getCount returns 4.
		mTabs.add(new RegularFragment.RegularTabPagerItem(this));
		mTabs.add(new DiaryFragment.DiaryTabPagerItem(this));		
		mTabs.add(new PictureFragment.PictureTabPagerItem(this));
		mTabs.add(new SettingFragment.SettingTabPagerItem(this));
		// The child fragment manager is used because the pages are nested inside this fragment.
		// The adapter is built here, before onViewCreated attaches it to the pager.
		mPagerAdapter = new InternalTabFragmentPagerAdapter(getChildFragmentManager());
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabs_fragment, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);		
		// mPagerAdapter already exists at this point, because onCreate runs before onViewCreated.
		mViewPager.setAdapter(mPagerAdapter);
		
		mTabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
		mTabLayout.setOnPageChangeListener(this);
		mTabLayout.setViewPager(mViewPager);
		
		/* 設定Tab指示線及格線顏色 */
		mTabLayout.setCustomTabColorizer(new TabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
            	/* 設定Tab指示線顏色 */
                return Color.GREEN;
            }

            @Override
            public int getDividerColor(int position) {
            	/* 設定Tab間格線顏色 */
                return Color.GRAY;
            }

        });
		
	}


	@Override
	public void onPageScrollStateChanged(int state) {				
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
		
	}

	@Override
	public void onPageSelected(int position) {
		// mSelected is null on the first selection, so only onSelected runs then.
		if(mSelected != null) {
			mSelected.onDeSelected();
		}
		
		// Update select item status
		mSelected = (ZTabFragment)mPagerAdapter.instantiateItem(mViewPager, position);	
		mSelected.onSelected();
	}

	public ZTabFragment getSelected() {
		return mSelected;
	}
	
	public void setSelected(int position) {
		mTabLayout.setSelected(position);
	}
	
	/**
	 * 取得TabLayout上的tab
	 * @param index 分頁索引值
	 * @return 分頁頁籤的View
	 */
	public View getChildTab(int index) {
		return mTabLayout.getChildTab(index);
	}

	class InternalTabFragmentPagerAdapter extends TabFragmentPagerAdapter {
		
        InternalTabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);            
        }

        @Override
        public Fragment getItem(int i) {            
            // FragmentPagerAdapter calls this only when no fragment for position i is already in
            // the child manager; the item's cache then returns the same instance on any later
            // call.
            return mTabs.get(i).getFragment();            
        }

        @Override
        public int getCount() {
            return mTabs.size();            
        }

        @Override
        public CharSequence getPageTitle(int position) {            
            return mTabs.get(position).getTitle();
        }
        
        @Override
        public TabPagerItem getTabPageItem(int postion) {        	
        	// An index outside 0 to 3 throws IndexOutOfBoundsException from the list.
        	return mTabs.get(postion);
        }
    }
}
