/*
 * Builds a custom title bar for an Activity's platform ActionBar from an inflated layout, and lets
 * the host set the title text and one widget on each side. onCreate inflates the layout, caches
 * its title view and two frame containers, then installs it as the ActionBar's custom view. The
 * setters use those cached views, so they belong between onCreate and onDestroy. Each show method
 * inflates a fresh widget, keeps it in a field for its getter and replaces whatever the matching
 * container held. As a result, each side shows one widget at a time.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;

public class ActionBarActivityProxy {
	private final static String TAG = "ActionBarActivityProxy";
	/**
	 * Activity whose ActionBar, window and layout inflater every method uses; it is fixed at
	 * construction.
	 */
	private Activity mActivity;
	/**
	 * Root of the inflated title-bar layout; the title and container fields below are views inside
	 * it, looked up once in createActionBar.
	 */
	private View mTitleBar;
	private TextView mTitleBarTitle;
	private FrameLayout mTitleBarLeftContainer;
	private FrameLayout mTitleBarRightContainer;
	/**
	 * Most recently inflated widget of each kind, kept for the getters and restore...ClickListener
	 * methods; a field keeps pointing at its widget after another show call removes it from the
	 * container.
	 */
	private ImageButton mTitleBarBack;
	private ImageButton mTitleBarAdd;
	private ImageButton mTitleBarRefresh;
	private ImageButton mTitleBarImageButton;
	private Button mTitleBarBtnText;
	private LinearLayout mTitleBarRightLLView;
	private LinearLayout mTitleBarLeftLLView;

	public ActionBarActivityProxy(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The layout must be inflated and its views cached before restoreTitleCustomView hands
	 * mTitleBar to the ActionBar.
	 */
	public void onCreate() {
		createActionBar();
		restoreTitleCustomView();

	}

	public void onDestroy() {
		resetActionBar();
	}

	/**
	 * Drops the translucent status flag and asks the window to draw system bar backgrounds;
	 * onCreate does not call this.
	 */
	protected void setStatusBarFlag() {
		mActivity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		mActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	}

	protected void createActionBar() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root carries no layout params;
		// restoreTitleCustomView supplies MATCH_PARENT params when attaching it.
		mTitleBar = inflater.inflate(R.layout.actionbar_custom, null);
		mTitleBarTitle = (TextView) mTitleBar
				.findViewById(R.id.actionbar_title);
		mTitleBarLeftContainer = (FrameLayout) mTitleBar
				.findViewById(R.id.actionbar_left);
		mTitleBarRightContainer = (FrameLayout) mTitleBar
				.findViewById(R.id.actionbar_right);
	}

	public void restoreTitleCustomView() {
		ActionBar actionBar = mActivity.getActionBar();
		// getActionBar returns null when the theme has no action bar; nothing is installed then,
		// but the cached views still exist, so the setters keep working on the detached layout.
		if (actionBar != null) {
			actionBar.setCustomView(mTitleBar, new ActionBar.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The mask names five options and the value sets only DISPLAY_SHOW_CUSTOM, so the
			// custom view shows while the default title, home icon, up arrow and logo are turned
			// off; options outside the mask are untouched.
			actionBar.setDisplayOptions(
					ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_TITLE
							| ActionBar.DISPLAY_SHOW_CUSTOM
							| ActionBar.DISPLAY_SHOW_HOME
							| ActionBar.DISPLAY_HOME_AS_UP
							| ActionBar.DISPLAY_USE_LOGO);

		}
	}

	/**
	 * Puts a caller-supplied view in place of mTitleBar and leaves the display options as they
	 * are; restoreTitleCustomView switches back to the cached bar.
	 */
	public void restoreActionBar(View view) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(view, new ActionBar.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Only drops references; views are not detached and listeners are not cleared, and the title
	 * and container setters need createActionBar to run again before further use.
	 */
	public void resetActionBar() {
		mTitleBar = null;
		mTitleBarTitle = null;
		mTitleBarLeftContainer = null;
		mTitleBarRightContainer = null;
		mTitleBarBack = null;
		mTitleBarAdd = null;
		mTitleBarRefresh = null;
		mTitleBarImageButton = null;
		mTitleBarBtnText = null;
		mTitleBarRightLLView = null;
		mTitleBarLeftLLView = null;
	}

	/**
	 * Every setCustomTitle overload first clears the click listener, so only the listener overload
	 * leaves the title clickable.
	 */
	public void setCustomTitle(CharSequence sequnce) {
		Log.d(TAG, "setCustomTitle: " + sequnce);
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(sequnce);
	}

	public void setCustomTitle(CharSequence sequnce, int line) {
		Log.d(TAG, "setCustomTitle: " + sequnce + ", lines: " + line);
		mTitleBarTitle.setOnClickListener(null);
		if (line > 1) {
			mTitleBarTitle.setSingleLine(false);
			mTitleBarTitle.setLines(line);
		} else {
			mTitleBarTitle.setSingleLine(true);
		}
		mTitleBarTitle.setText(sequnce);
	}

	public void setCustomTitle(CharSequence sequnce,
			View.OnClickListener listener) {
		Log.d(TAG, "setCustomTitle: " + sequnce + ", OnClickListener: "
				+ listener);
		mTitleBarTitle.setOnClickListener(listener);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(sequnce);
	}

	public void setCustomTitle(int resId) {
		Log.d(TAG, "setCustomTitle: " + resId);
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText(resId);
	}

	public void setCustomTitle(int resId, int line) {
		Log.d(TAG, "setCustomTitle: " + resId + ", lines: " + line);
		mTitleBarTitle.setOnClickListener(null);
		if (line > 1) {
			mTitleBarTitle.setSingleLine(false);
			mTitleBarTitle.setLines(line);
		} else {
			mTitleBarTitle.setSingleLine(true);
		}
		mTitleBarTitle.setText(resId);
	}

	/**
	 * Leaves a blank single-line title with no listener and both containers empty; the widget
	 * fields still point at the removed widgets.
	 */
	public void restoreCustomTitleBar() {
		Log.d(TAG, "restoreCustomTitleBar");
		mTitleBarTitle.setOnClickListener(null);
		mTitleBarTitle.setSingleLine(true);
		mTitleBarTitle.setText("");
		mTitleBarLeftContainer.removeAllViews();
		mTitleBarRightContainer.removeAllViews();
	}

	public void restoreCustomTitleBarClickListener() {
		mTitleBarTitle.setOnClickListener(null);
	}

	/**
	 * addView with no params gives the button the container's default FrameLayout params. No
	 * listener is set here; callers attach one through getBackButton.
	 */
	public void showBackButton() {
		mTitleBarBack = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_back, null);
		if (mTitleBarBack != null) {
			mTitleBarLeftContainer.removeAllViews();
			mTitleBarLeftContainer.addView(mTitleBarBack);
		}
	}

	public ImageButton getBackButton() {
		return mTitleBarBack;
	}

	public void restoreBackButtonClickListener() {
		if (mTitleBarBack != null) {
			mTitleBarBack.setOnClickListener(null);
		}
	}

	/**
	 * The right container is shared by the add, refresh, image, text and right-layout widgets;
	 * showing any of them removes the one shown before.
	 */
	public void showAddButton(View.OnClickListener listener) {
		mTitleBarAdd = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_add, null);
		mTitleBarAdd.setOnClickListener(listener);
		if (mTitleBarAdd != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarAdd);
		}
	}

	public ImageButton getAddButton() {
		return mTitleBarAdd;
	}

	public void restoreAddButtonClickListener() {
		if (mTitleBarAdd != null) {
			mTitleBarAdd.setOnClickListener(null);
		}
	}

	public void showRefreshButton(View.OnClickListener listener) {
		mTitleBarRefresh = (ImageButton) mActivity.getLayoutInflater().inflate(R.layout.btn_refresh, null);
		mTitleBarRefresh.setOnClickListener(listener);
		if (mTitleBarRefresh != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarRefresh);
		}
	}

	public ImageButton getRefreshButton() {
		return mTitleBarRefresh;
	}

	public void restoreRefreshButtonClickListener() {
		if (mTitleBarRefresh != null) {
			mTitleBarRefresh.setOnClickListener(null);
		}
	}

	/**
	 * resid must name a layout whose root is an ImageButton, otherwise the cast throws
	 * ClassCastException.
	 */
	public void showImageButon(int resid, View.OnClickListener listener) {
		mTitleBarImageButton = (ImageButton) mActivity
				.getLayoutInflater().inflate(resid, null);
		mTitleBarImageButton.setOnClickListener(listener);
		if (mTitleBarImageButton != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarImageButton);
		}
	}

	public ImageButton getImageButton() {
		return mTitleBarImageButton;
	}

	public void restoreImageButtonClickListener() {
		if (mTitleBarImageButton != null) {
			mTitleBarImageButton.setOnClickListener(null);
		}
	}

	/**
	 * No listener is set; callers wire one through getTextButton, and
	 * restoreTextButtonClickListener clears it.
	 */
	public void showTextButton(CharSequence sequnce) {
		mTitleBarBtnText = (Button) mActivity.getLayoutInflater().inflate(
				R.layout.btn_text, null);
		mTitleBarBtnText.setText(sequnce);
		if (mTitleBarBtnText != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}
	}

	public void showTextButton(int resid) {
		mTitleBarBtnText = (Button) mActivity.getLayoutInflater().inflate(
				R.layout.btn_text, null);
		mTitleBarBtnText.setText(resid);
		if (mTitleBarBtnText != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarBtnText);
		}
	}

	public Button getTextButton() {
		return mTitleBarBtnText;
	}

	public void restoreTextButtonClickListener() {
		if (mTitleBarBtnText != null) {
			mTitleBarBtnText.setOnClickListener(null);
		}
	}

	/**
	 * The root of resId must be a LinearLayout for the cast to succeed; getRightLLView then lets
	 * callers reach its children.
	 */
	public void showRightLLView(int resId) {
		mTitleBarRightLLView = (LinearLayout) mActivity.getLayoutInflater()
				.inflate(resId, null);
		if (mTitleBarRightLLView != null) {
			mTitleBarRightContainer.removeAllViews();
			mTitleBarRightContainer.addView(mTitleBarRightLLView);
		}
	}

	public LinearLayout getRightLLView() {
		return mTitleBarRightLLView;
	}

	/**
	 * Counterpart for the left side: this layout and the back button displace each other.
	 */
	public void showLeftLLView(int resId) {
		mTitleBarLeftLLView = (LinearLayout) mActivity.getLayoutInflater()
				.inflate(resId, null);
		if (mTitleBarLeftLLView != null) {
			mTitleBarLeftContainer.removeAllViews();
			mTitleBarLeftContainer.addView(mTitleBarLeftLLView);
		}
	}

	public LinearLayout getLeftLLView() {
		return mTitleBarLeftLLView;
	}

	/**
	 * Empties the left container without clearing mTitleBarBack or mTitleBarLeftLLView.
	 */
	public void restoreBarLeft() {
		mTitleBarLeftContainer.removeAllViews();
	}

	public void restoreBarRight() {
		mTitleBarRightContainer.removeAllViews();
	}

	/**
	 * Lets callers add or remove views directly, outside the show methods' one-widget replacement.
	 */
	public FrameLayout getBarRightContainer() {
		return mTitleBarRightContainer;
	}

}
