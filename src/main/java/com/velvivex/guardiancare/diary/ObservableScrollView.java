package com.velvivex.guardiancare.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position and the start and end of touches to a Callbacks
 * listener (the diary view uses it inside ObserverableRefreshScrollView).
 */
public class ObservableScrollView extends ScrollView {

	private Callbacks mCallbacks;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallbacks != null) {
			mCallbacks.onScrollChanged(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are reported before ScrollView handles them. Only DOWN, UP and CANCEL are
		// reported; other actions such as pointer down are not.
		if (mCallbacks != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mCallbacks.onDownMotionEvent();
					break;
				case MotionEvent.ACTION_UP:
				// CANCEL counts as the end of a touch, so the listener is not left waiting for an
				// UP that never comes.
				case MotionEvent.ACTION_CANCEL:
					mCallbacks.onUpOrCancelMotionEvent();
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A null listener stops the reports.
	 */
	public void setCallbacks(Callbacks listener) {
		mCallbacks = listener;
	}

	public interface Callbacks {
		void onScrollChanged(int scrollY);

		void onDownMotionEvent();

		void onUpOrCancelMotionEvent();
	}
}
