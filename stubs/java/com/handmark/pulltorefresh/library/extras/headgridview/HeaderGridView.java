/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library, Chris Banes'
 * Android-PullToRefresh, its extras), which no package registry serves. Written from what this
 * app calls.
 */
package com.handmark.pulltorefresh.library.extras.headgridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above its items, each as wide as the grid. A header takes a whole
 * row: its first cell holds the header, the other cells of the row stay empty. Positions given to
 * the grid's listeners count these cells (getHeaderViewsCount() rows of getNumColumns() cells).
 */
public class HeaderGridView extends GridView {
	private final ArrayList<View> mHeaderViews = new ArrayList<View>();
	private HeaderViewGridAdapter mWrapper;
	private int mLastNumColumns = -1;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Call before setAdapter.
	 */
	public void addHeaderView(View v) {
		mHeaderViews.add(v);
		if (mWrapper != null) {
			mWrapper.notifyDataSetChanged();
		}
	}

	public int getHeaderViewsCount() {
		return mHeaderViews.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter != null && !mHeaderViews.isEmpty()) {
			mWrapper = new HeaderViewGridAdapter(adapter);
			super.setAdapter(mWrapper);
		} else {
			mWrapper = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The number of cells a header takes is known only once the columns are.
		int numColumns = getNumColumns();
		if (mWrapper != null && numColumns != mLastNumColumns) {
			mLastNumColumns = numColumns;
			mWrapper.notifyDataSetChanged();
		}
	}

	private int getColumns() {
		return Math.max(getNumColumns(), 1);
	}

	/**
	 * Measures its header as wide as the whole grid, whatever the cell width.
	 */
	private class FullWidthFixedViewLayout extends FrameLayout {
		FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int targetWidth = HeaderGridView.this.getMeasuredWidth()
					- HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec)),
					heightMeasureSpec);
		}
	}

	/**
	 * Measures as tall as the header of its row, which the grid measures just before it.
	 */
	private static class PlaceholderView extends View {
		private final View mHeader;

		PlaceholderView(Context context, View header) {
			super(context);
			mHeader = header;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), mHeader.getMeasuredHeight());
		}
	}

	private class HeaderViewGridAdapter extends android.widget.BaseAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		HeaderViewGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		private int getHeadersCount() {
			return mHeaderViews.size() * getColumns();
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return getHeadersCount() + mAdapter.getCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int headers = getHeadersCount();
			return position >= headers && mAdapter.isEnabled(position - headers);
		}

		@Override
		public Object getItem(int position) {
			int headers = getHeadersCount();
			return position < headers ? null : mAdapter.getItem(position - headers);
		}

		@Override
		public long getItemId(int position) {
			int headers = getHeadersCount();
			return position < headers ? -1 : mAdapter.getItemId(position - headers);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int headers = getHeadersCount();
			if (position < headers) {
				// Header cells are not recycled.
				return IGNORE_ITEM_VIEW_TYPE;
			}
			return mAdapter.getItemViewType(position - headers);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headers = getHeadersCount();
			if (position < headers) {
				View header = mHeaderViews.get(position / getColumns());
				if (position % getColumns() == 0) {
					ViewGroup oldParent = (ViewGroup) header.getParent();
					if (oldParent instanceof FullWidthFixedViewLayout) {
						return oldParent;
					}
					if (oldParent != null) {
						oldParent.removeView(header);
					}
					FullWidthFixedViewLayout holder = new FullWidthFixedViewLayout(parent.getContext());
					holder.addView(header);
					return holder;
				}
				// The rest of the header's row: empty cells as tall as the header, because the grid
				// takes a row's height from its last cell.
				View empty = new PlaceholderView(parent.getContext(), header);
				empty.setVisibility(View.INVISIBLE);
				return empty;
			}
			return mAdapter.getView(position - headers, convertView, parent);
		}
	}
}
