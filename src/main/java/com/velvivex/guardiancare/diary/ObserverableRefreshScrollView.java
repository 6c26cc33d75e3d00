/*
 * Pull-to-refresh scroll view whose inner scrolling view is an ObservableScrollView instead of a
 * plain ScrollView. All four constructors pass straight through to the library.
 */
package com.velvivex.guardiancare.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.velvivex.guardiancare.R;

public class ObserverableRefreshScrollView extends PullToRefreshScrollView {

	public ObserverableRefreshScrollView(Context context) {
		super(context);
	}

	public ObserverableRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObserverableRefreshScrollView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
	}

	public ObserverableRefreshScrollView(Context context, PullToRefreshBase.Mode mode,
			PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
	}


	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// The library base calls this to build the inner view. The fixed id R.id.scrollview lets
		// it be found with findViewById and lets its scroll state be saved and restored.
		ObservableScrollView scrollView = new ObservableScrollView(context, attrs);
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

}
