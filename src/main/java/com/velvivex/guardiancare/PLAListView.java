/*
 * A holder of three nested view types layered on GridView. PLA_AdapterView turns the grid's item
 * clicks into calls on its own listener interface. PLA_AbsListView fixes the adapter type to
 * ListAdapter and adds a LayoutParams subclass. PLA_MultiColumnListView picks a default column
 * count and recomputes the public mYFromTop after every scroll change and every layout, so readers
 * of that field see the offset as of the last one.
 */
package com.velvivex.guardiancare;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The Pinterest-like multi-column list types the photo wall uses (PLA_AdapterView,
 * PLA_AbsListView, PLA_MultiColumnListView), built here on a GridView: the cells are laid out in
 * columns of equal width, row by row.
 */
public final class PLAListView {

	/**
	 * The private constructor keeps the holder from being instantiated; only its nested types are
	 * used.
	 */
	private PLAListView() {
	}

	public static abstract class PLA_AdapterView<T extends Adapter> extends GridView {

		public interface OnItemClickListener {
			void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
		}

		public PLA_AdapterView(Context context) {
			super(context);
		}

		public PLA_AdapterView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Each framework click is passed on with this view as the parent. The cast picks
		 * GridView's overload, since an uncast null would match both methods.
		 */
		public void setOnItemClickListener(final OnItemClickListener listener) {
			if (listener == null) {
				super.setOnItemClickListener((AdapterView.OnItemClickListener) null);
				return;
			}
			super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					listener.onItemClick(PLA_AdapterView.this, view, position, id);
				}
			});
		}
	}

	public static abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

		public static class LayoutParams extends AbsListView.LayoutParams {
			public LayoutParams(int width, int height) {
				super(width, height);
			}
		}

		public PLA_AbsListView(Context context) {
			super(context);
		}

		public PLA_AbsListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}

	public static class PLA_MultiColumnListView extends PLA_AbsListView {

		private static final int DEFAULT_COLUMNS = 2;

		/**
		 * Minus the distance the list is scrolled down from its top, in pixels (0 at the top).
		 */
		public int mYFromTop;

		public PLA_MultiColumnListView(Context context) {
			this(context, null);
		}

		public PLA_MultiColumnListView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// When getNumColumns reports no positive count, two columns are requested.
			if (getNumColumns() <= 0) {
				setNumColumns(DEFAULT_COLUMNS);
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			updateYFromTop();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			updateYFromTop();
		}

		private void updateYFromTop() {
			View first = getChildAt(0);
			// With no child views, for example an empty adapter or before the first layout, the
			// list counts as being at its top.
			if (first == null) {
				mYFromTop = 0;
				return;
			}
			// The max keeps the division safe when the column count is zero or negative.
			int columns = Math.max(getNumColumns(), 1);
			int row = getFirstVisiblePosition() / columns;
			// All rows are taken to be as tall as the first visible cell, so rows of mixed height
			// give an estimate.
			int rowHeight = first.getHeight() + getVerticalSpacing();
			// With 2 columns, first visible position 6, cell height 200, spacing 10,
			// first.getTop() of -50 and padding 0: row 3, so mYFromTop = -(3*210 + 50 + 0) = -680.
			mYFromTop = -(row * rowHeight - first.getTop() + getPaddingTop());
		}
	}
}
