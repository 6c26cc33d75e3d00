/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library, Chris Banes'
 * Android-PullToRefresh), which no package registry serves. Written from what this app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Pull to refresh around a list or grid: ready to pull when its first (or last) laid-out item is
 * fully shown and no item before (or after) it has any height to scroll into view, or when it is
 * empty. (A list filling up from a lower item stops at its top edge, so it leaves out a 0 px item
 * there, e.g. a hidden header; likewise at its bottom edge.)
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {
	private View mEmptyView;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshAdapterViewBase(Context context, Mode mode) {
		super(context, mode);
	}

	public void setAdapter(ListAdapter adapter) {
		((AdapterView<ListAdapter>) getRefreshableView()).setAdapter(adapter);
	}

	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	/**
	 * Shown in the list's place, centred, while its adapter is empty.
	 */
	public final void setEmptyView(View newEmptyView) {
		FrameLayout refreshableViewWrapper = getRefreshableViewWrapper();
		if (mEmptyView != null) {
			refreshableViewWrapper.removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			newEmptyView.setClickable(true);
			ViewGroup parent = (ViewGroup) newEmptyView.getParent();
			if (parent != null) {
				parent.removeView(newEmptyView);
			}
			refreshableViewWrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		getRefreshableView().setEmptyView(newEmptyView);
		mEmptyView = newEmptyView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		if (view.getAdapter() == null || view.getAdapter().isEmpty() || view.getChildCount() == 0) {
			return true;
		}
		// The library checks the first visible position (up to 1) and the first child's top
		// against the list's top. It does not measure any items.
		return view.getChildAt(0).getTop() >= view.getPaddingTop() && noHeight(view, 0, view.getFirstVisiblePosition());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T view = getRefreshableView();
		if (view.getAdapter() == null || view.getAdapter().isEmpty() || view.getChildCount() == 0) {
			return true;
		}
		View lastChild = view.getChildAt(view.getChildCount() - 1);
		// Likewise, the library lets the last visible position fall one short of the last item.
		return lastChild.getBottom() <= view.getHeight() - view.getPaddingBottom()
				&& noHeight(view, view.getLastVisiblePosition() + 1, view.getCount());
	}

	/** True when the items from (inclusive) to to (exclusive), measured at the view's width, have no height. */
	private static boolean noHeight(AbsListView view, int from, int to) {
		for (int i = from; i < to; i++) {
			View item = view.getAdapter().getView(i, null, view);
			item.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			if (item.getMeasuredHeight() > 0) {
				return false;
			}
		}
		return true;
	}
}
