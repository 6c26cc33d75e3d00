package com.velvivex.guardiancare.picture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.velvivex.guardiancare.PLAListView.PLA_AdapterView;
import com.velvivex.guardiancare.PLAListView.PLA_MultiColumnListView;
import com.velvivex.guardiancare.R;

/**
 * Pull-to-refresh wrapper (pull down for newer, pull up for older items) around the photo wall's
 * PLA_MultiColumnListView.
 */
public class PushToRefreshPLAListView extends PullToRefreshAdapterViewBase<PLA_MultiColumnListView> {

	public PushToRefreshPLAListView(Context context) {
		super(context);
	}

	public PushToRefreshPLAListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected PLA_MultiColumnListView createRefreshableView(Context context, AttributeSet attrs) {
		PLA_MultiColumnListView listView = new PLA_MultiColumnListView(context, attrs);
		// A fixed id on the inner list lets its view state be saved and restored, and lets it be
		// found by R.id.plalistview.
		listView.setId(R.id.plalistview);
		return listView;
	}

	/**
	 * As in the Pinterest-like list, whose pull header takes position 0, the reported positions
	 * are the adapter positions plus one.
	 */
	public void setOnItemClickListener(final PLA_AdapterView.OnItemClickListener listener) {
		// A null listener is passed straight through, so the inner list has no listener instead of
		// a wrapper around null.
		if (listener == null) {
			getRefreshableView().setOnItemClickListener((PLA_AdapterView.OnItemClickListener) null);
			return;
		}
		getRefreshableView().setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// Example: an inner position of 0 is reported as 1.
				listener.onItemClick(parent, view, position + 1, id);
			}
		});
	}
}
