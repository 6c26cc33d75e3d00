/*
 * Base activity that replaces the system action bar with one custom bar holding a title, a left
 * slot and a right slot, and gives subclasses calls to change them. onCreate inflates the bar and
 * installs it, and every title and button call then edits that one view, so these calls work only
 * after super.onCreate. Each show call clears its slot first, so the left slot holds at most the
 * back button and the right slot at most one of the add, refresh or text buttons. The class also
 * manages a floating handle that is placed once over the content area.
 */
package com.velvivex.guardiancare.common;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvivex.guardiancare.R;

public abstract class ActionBarBaseActivity extends FragmentActivity {
	public final static String TAG = "ActionBarBaseActivity";
	private View mTitleBar;
	private TextView mTitleBarTitle;
	private FrameLayout mTitleBarLeftContainer;
	private FrameLayout mTitleBarRightContainer;
	private ImageButton mTitleBarBack;
	private ImageButton mTitleBarAdd;
	private ImageButton mTitleBarRefresh;
	private Button mTitleBarBtnText;
	private FloatHandle mFloatHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createActionBar();
		// This depends on mTitleBar from createActionBar, so the order matters; reversed, it would
		// install a null custom view.
		restoreTitleCustomView();
	}
	
	protected void createActionBar() {
		// The bar is inflated with no parent; the action bar gives it layout params when it is
		// installed.
		mTitleBar = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_custom, null);
		mTitleBarTitle = ((TextView) mTitleBar.findViewById(R.id.actionbar_title));		
		mTitleBarLeftContainer = ((FrameLayout) mTitleBar.findViewById(R.id.actionbar_left));
		mTitleBarRightContainer = ((FrameLayout) mTitleBar.findViewById(R.id.actionbar_right));
	}
	
	/* 還原為自訂的Activity Title Bar */
	public void restoreTitleCustomView() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(mTitleBar, new ActionBar.LayoutParams(
							ActionBar.LayoutParams.MATCH_PARENT,
							ActionBar.LayoutParams.MATCH_PARENT));
			// The second argument is the mask. Only DISPLAY_SHOW_CUSTOM is set, while home,
			// home-as-up, the default title and the logo are switched off, so the bar shows
			// nothing but the custom view.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
						ActionBar.DISPLAY_SHOW_CUSTOM
						| ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_HOME_AS_UP
						| ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_USE_LOGO);
		}
	}
	
	/* 將指定的View設為ActionBar自訂內容 */	
	public void restoreActionBar(View customView) {
		// This swaps in another view without changing display options; restoreTitleCustomView puts
		// the shared bar back.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		}
	}
	
	/* 設定自訂ActionBar單行標題文字 */
	public void setCustomTitle(CharSequence title) {
		Log.d(TAG, "setCustomTitle: " + title);
		// Every title call resets the click listener, so a handler from an earlier screen does not
		// carry over.
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(title);
	}
	
	/* 設定自訂ActionBar多行標題文字 */	
	public void setCustomTitle(CharSequence title, int nlines) {
		Log.d(TAG, "setCustomTitle: " +title + ", lines: " + nlines);
		mTitleBarTitle.setOnClickListener(null);
		// For example, nlines 3 gives a three-line title, while 1, 0 or a negative value fall back
		// to a single line.
		if(nlines > 1) {
			mTitleBarTitle.setSingleLine(false);
			mTitleBarTitle.setLines(nlines);
		} else {
			mTitleBarTitle.setSingleLine(true);
		}
		mTitleBarTitle.setText(title);
	}
	
	/* 設定自訂ActionBar單行標題事件 */	
	public void setCustomTitle(CharSequence title, View.OnClickListener l) {
		Log.d(TAG, "setCustomTitle: " + title + ", OnClickListener: " + l);
		mTitleBarTitle.setOnClickListener(l);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(title);
	}
	
	/* 設定自訂ActionBar單行標題文字 */		
	public void setCustomTitle(int titleId) {
		Log.d(TAG, "setCustomTitle: " + titleId);
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(titleId);
	}
	
	/* 還原 自訂ActionBar 內容 */	
	public void restoreCustomTitleBar() {
		Log.d(TAG, "restoreCustomTitleBar");
		// Clears the title text, its listener and both slots, but leaves the bar itself installed.
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText("");
		mTitleBarLeftContainer.removeAllViews();
		mTitleBarRightContainer.removeAllViews();
	}
	
	/* 顯示自訂ActionBar Back Button　*/
	public void showBackButton() {
		// Each call inflates a fresh button, so a listener set on an earlier one is lost;
		// getBackButton returns the newest instance.
		mTitleBarBack = (ImageButton)getLayoutInflater().inflate(R.layout.btn_back, null);
		if(mTitleBarBack != null) {
			mTitleBarLeftContainer.removeAllViews();
			mTitleBarLeftContainer.addView(mTitleBarBack);
		}
	}
	
	/* 取得自訂ActionBar Back Button　*/	
	public ImageButton getBackButton() {
		return mTitleBarBack;
	}
	
	/* 設定自訂ActionBar Add Button */
	public void showAddButton(View.OnClickListener listener) {
		// The right slot is shared with the refresh and text buttons. Showing any one of them
		// removes the others, though their getters still return the last instance inflated.
		mTitleBarAdd = (ImageButton)getLayoutInflater().inflate(R.layout.btn_add, null);
		mTitleBarAdd.setOnClickListener(listener);
		if(mTitleBarAdd != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarAdd);
		}
	}

	/* 取得自訂ActionBar Add Button */	
	public ImageButton getAddButton() {
		return mTitleBarAdd;
	}	

	/* 設定自訂ActionBar Refresh Button */
	public void showRefreshButton(View.OnClickListener listener) {
		mTitleBarRefresh = (ImageButton)getLayoutInflater().inflate(R.layout.btn_refresh, null);
		mTitleBarRefresh.setOnClickListener(listener);
		if(mTitleBarRefresh != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarRefresh);
		}
	}	

	/* 取得自訂ActionBar Refresh Button */	
	public ImageButton getRefreshButton() {
		return mTitleBarRefresh;
	}	
	
	/* 設定自訂ActionBar文字Button */		
	public void showTextButton(CharSequence title) {
		// A new text button is inflated on each call, so a caller must fetch it through
		// getTextButton to attach a listener.
		mTitleBarBtnText = (Button)getLayoutInflater().inflate(R.layout.btn_text, null);
		mTitleBarBtnText.setText(title);
		if(mTitleBarBtnText != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}				
	}

	/* 設定自訂ActionBar文字Button */	
	public void showTextButton(int titleId) {
		mTitleBarBtnText = (Button)getLayoutInflater().inflate(R.layout.btn_text, null);
		mTitleBarBtnText.setText(titleId);
		if(mTitleBarBtnText != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}				
	}

	/* 取得自訂ActionBar文字Button */		
	public Button getTextButton() {
		return mTitleBarBtnText;
	}
	
	/* 清除自訂ActionBar左方所有View */	
	public void restoreBarLeft() {
		// After this, getBackButton still returns the last back button even though it is no longer
		// shown.
		mTitleBarLeftContainer.removeAllViews();
	}
	
	/* 清除自訂ActionBar右方所有View */	
	public void restoreBarRight() {
		mTitleBarRightContainer.removeAllViews();
	}
	
	/* 取得自訂ActionBar右方Container */
	public FrameLayout getBarRightContainer() {
		return mTitleBarRightContainer;
	}

	/**
	 * The handle is created and positioned on the first call only; later calls just swap the
	 * listener and show it again.
	 */
	public void showFloatHandle(FloatHandle.FloatHandleListener listener) {
		if(mFloatHandle == null) {
			mFloatHandle = (FloatHandle) getLayoutInflater().inflate(R.layout.float_handle, null);
			FrameLayout fl = (FrameLayout)findViewById(android.R.id.content);
			float density = getResources().getDisplayMetrics().density;
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(60 * density), (int)(60 * density));
			// The position comes from the content frame's size at that moment. With density 2.0
			// and a 720 by 1280 px frame, the handle is 120 px square, its left margin is 600
			// (flush right) and its top margin is 1280 - 120 - 120 = 1040.
			int left = fl.getWidth() - params.width;
			/* Keep an extra 60dp above the bottom edge */
			int top = fl.getHeight() - params.height - (int)(60 * density);
			params.setMargins(left, top, 0, 0);
			fl.addView(mFloatHandle, params);
		}
		
		mFloatHandle.setHandleListener(listener);
		mFloatHandle.show();
	}
	
	public void hideFloatHandle() {
		// Before the first showFloatHandle there is no handle, so this does nothing.
		if(mFloatHandle != null) {
			mFloatHandle.hide();
		}		
	}
}
