/*
 * Base activity that puts an inflated custom title-bar view into the platform ActionBar and offers
 * helpers that fill its left, center and right slots. It also manages an optional floating handle
 * laid over the content area, and it routes fragment display and Back presses through the fragment
 * held in R.id.framelayout_fragment. onCreate inflates the bar in createActionBar before
 * restoreTitleCustomView installs it. The title and slot helpers therefore need onCreate to have
 * run, and they throw once onDestroy's resetActionBar has nulled the references. The base context
 * is wrapped by LanguageConfig before the activity uses it, and the unwrapped one is kept.
 */
package com.velvivex.itofoolibrary.common;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.setting.LanguageConfig;

public abstract class ActionBarBaseActivity extends FragmentActivity {
    public static final String TAG = "ActionBarBaseActivity";

    /**
     * Context received before LanguageConfig wrapping. attachBaseContext sets it before onCreate
     * runs.
     */
    Context mOriginalBase;

    /**
     * Root of the inflated actionbar_custom layout. It is null before onCreate and after
     * onDestroy.
     */
    private View mTitleBar;

    private TextView mTitleBarTitle;

    /**
     * Slot containers. Each show helper clears its slot before adding, so a slot holds at most one
     * view added by these helpers.
     */
    private FrameLayout mTitleBarLeftContainer;
    private FrameLayout mTitleBarRightContainer;
    private LinearLayout mTitleBarCenterContainer;

    /**
     * Last views inflated by the matching show method, null until that method runs. A getter still
     * returns its view after a later show call has removed it from the container.
     */
    private ImageButton mTitleBarBack;
    private ImageButton mTitleBarAdd;
    private ImageButton mTitleBarRefresh;
    private ImageButton mTitleBarImageButton;

    private Button mTitleBarBtnText;

    private LinearLayout mTitleBarRightLLView;
    private LinearLayout mTitleBarLeftLLView;
    /**
     * Created lazily by the first showFloatHandle and reused until removeFloatHandler drops it.
     */
    private FloatHandle mFloatHandle;
    /**
     * Non-null only while placement of the handle waits for the content view's first real layout.
     */
    private View.OnLayoutChangeListener mFloatLayoutChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + this + ", savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Order matters: restoreTitleCustomView hands mTitleBar to the action bar, so it must
        // already be inflated here.
        createActionBar();
        restoreTitleCustomView();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy " + this);
        // Detaches the handle and any pending layout listener from the content view before the
        // activity is torn down.
        removeFloatHandler();
        super.onDestroy();

        // Dropping the references makes any later title or slot helper call throw
        // NullPointerException.
        resetActionBar();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.i(TAG, "attachBaseContext: " + newBase);
        mOriginalBase = newBase;
        // The superclass receives the wrapped context, so the activity resolves resources through
        // it; getOriginalBaseContext still returns the unwrapped one.
        super.attachBaseContext(LanguageConfig.attachContext(newBase));
    }

    public Context getOriginalBaseContext() {
        return mOriginalBase;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged: " + newConfig);
        super.onConfigurationChanged(newConfig);

        // The check runs on the wrapped base context after the superclass has applied the new
        // configuration.
        LanguageConfig.checkContextLocale(getBaseContext());
    }

    protected void updateEdgeToEdgeEnforcement() {
        // Pads the content view by the system-bar insets so content stays inside the bars. The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

                // Each inset dispatch adds a new one-shot listener. It removes itself on the first
                // layout with positive width and height, so a 0x0 pass is ignored and a 1080x2200
                // pass triggers the work.
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (right - left > 0 && bottom - top > 0)
                        {
                            view.removeOnLayoutChangeListener(this);

                            // Scans only the decor view's direct children for the one with the
                            // system status-bar background id and tints it. If no child has that
                            // id, nothing changes.
                            View decorView = getWindow().getDecorView();
                            if (decorView instanceof ViewGroup)
                            {
                                ViewGroup vg = (ViewGroup)decorView;
                                final int childCount = vg.getChildCount();
                                for (int i=0; i<childCount; ++i) {
                                    View child = vg.getChildAt(i);
                                    child.getLayoutParams();
                                    if (child.getId() == android.R.id.statusBarBackground)
                                    {
                                        child.setBackgroundColor(getColor(R.color.actionbar_bg));
                                    }
                                }
                            }
                        }
                    }
                });
                return insets;
            }
        });
    }

    /**
     * Clearing translucent status and requesting system-bar backgrounds makes the window draw the
     * status-bar background itself instead of overlaying a translucent bar.
     */
    @SuppressWarnings("deprecation")
    protected void setStatusBarFlag() {
        Window window = getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    protected void createActionBar() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's layout attributes are ignored.
        // restoreTitleCustomView supplies MATCH_PARENT params instead.
        mTitleBar = inflater.inflate(R.layout.actionbar_custom, null);

        mTitleBarTitle = (TextView) mTitleBar.findViewById(R.id.actionbar_title);

        mTitleBarLeftContainer = (FrameLayout) mTitleBar.findViewById(R.id.actionbar_left);
        mTitleBarRightContainer = (FrameLayout) mTitleBar.findViewById(R.id.actionbar_right);
        mTitleBarCenterContainer = (LinearLayout) mTitleBar.findViewById(R.id.actionbar_center);
    }

    public void restoreTitleCustomView() {
        ActionBar bar = getActionBar();
        // When there is no action bar, nothing is installed, yet the slot helpers still edit the
        // detached view.
        if (bar != null) {
            bar.setCustomView(mTitleBar, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));

            // Within the five masked flags only SHOW_CUSTOM is turned on, which hides the title,
            // logo, home and up affordances. Flags outside the mask are left unchanged.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM |
                    ActionBar.DISPLAY_SHOW_TITLE |
                    ActionBar.DISPLAY_USE_LOGO |
                    ActionBar.DISPLAY_SHOW_HOME |
                    ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    /**
     * Swaps in any caller's view without touching display options or the stored fields. The
     * helpers keep editing mTitleBar, which is off screen until restoreTitleCustomView runs again.
     */
    public void restoreActionBar(View barView) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setCustomView(barView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

    public void resetActionBar() {
        mTitleBar = null;

        mTitleBarTitle = null;

        mTitleBarLeftContainer = null;
        mTitleBarRightContainer = null;
        mTitleBarCenterContainer = null;

        mTitleBarBack = null;
        mTitleBarAdd = null;
        mTitleBarRefresh = null;

        mTitleBarImageButton = null;

        mTitleBarBtnText = null;

        mTitleBarRightLLView = null;

        mTitleBarLeftLLView = null;
    }

    public void showActionBar() {
        // The visible flag clears the fullscreen flags set by hideActionBar. Both methods need an
        // action bar, since getActionBar is dereferenced.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getActionBar().show();
    }

    public void hideActionBar() {
        // LAYOUT_STABLE keeps the layout insets steady while FULLSCREEN hides the status bar, so
        // content does not jump.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getActionBar().hide();
    }

    public void setCustomTitle(CharSequence title) {
        Log.d(TAG, "setCustomTitle: " + title);
        // Every overload except the listener one clears the click listener, so a listener from an
        // earlier call does not outlive a new title.
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine();
        mTitleBarTitle.setText(title);
    }

    public void setCustomTitle(CharSequence title, int maxLines) {
        Log.d(TAG, "setCustomTitle: " + title + ", lines: " + maxLines);
        mTitleBarTitle.setOnClickListener(null);
        // A maxLines value above 1 fixes the height to that many lines. For example, 3 gives a
        // three-line-tall title; 1, 0 or a negative value fall back to single line.
        if (maxLines > 1)
        {
            mTitleBarTitle.setSingleLine(false);
            mTitleBarTitle.setLines(maxLines);
        }
        else
        {
            mTitleBarTitle.setSingleLine();
        }
        mTitleBarTitle.setText(title);
    }

    public void setCustomTitle(CharSequence title, View.OnClickListener clickListener) {
        Log.d(TAG, "setCustomTitle: " + title + ", OnClickListener: " + clickListener);
        mTitleBarTitle.setOnClickListener(clickListener);
        mTitleBarTitle.setSingleLine();
        mTitleBarTitle.setText(title);
    }

    public void setCustomTitle(int textId) {
        Log.d(TAG, "setCustomTitle: " + textId);
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine();
        mTitleBarTitle.setText(textId);
    }

    public void setCustomTitle(int textId, int maxLines) {
        Log.d(TAG, "setCustomTitle: " + textId + ", lines: " + maxLines);
        mTitleBarTitle.setOnClickListener(null);
        if (maxLines > 1)
        {
            mTitleBarTitle.setSingleLine(false);
            mTitleBarTitle.setLines(maxLines);
        }
        else
        {
            mTitleBarTitle.setSingleLine();
        }
        mTitleBarTitle.setText(textId);
    }

    public TextView getTitleBarTitle() {
        return mTitleBarTitle;
    }

    public void restoreCustomTitleBar() {
        Log.d(TAG, "restoreCustomTitleBar");
        // Empties the title and all three slots. The button fields keep their last references.
        mTitleBarTitle.setOnClickListener(null);
        mTitleBarTitle.setSingleLine();
        mTitleBarTitle.setText("");

        mTitleBarLeftContainer.removeAllViews();
        mTitleBarRightContainer.removeAllViews();
        mTitleBarCenterContainer.removeAllViews();
    }

    public void restoreCustomTitleBarClickListener() {
        mTitleBarTitle.setOnClickListener(null);
    }

    public void showBackButton() {
        // Gets no listener here; callers attach one through getBackButton. Inflating with a null
        // parent drops the root's layout attributes, so the container supplies default params.
        mTitleBarBack = (ImageButton) getLayoutInflater().inflate(R.layout.btn_back, null);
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
     * The add, refresh, image and text buttons and the right LinearLayout share the right slot, so
     * showing one removes whichever was there.
     */
    public void showAddButton(View.OnClickListener listener) {
        mTitleBarAdd = (ImageButton) getLayoutInflater().inflate(R.layout.btn_add, null);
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
        mTitleBarRefresh = (ImageButton) getLayoutInflater().inflate(R.layout.btn_refresh, null);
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

    public void showImageButon(int iconId, View.OnClickListener listener) {
        // iconId is a layout resource whose root must be an ImageButton, otherwise the cast throws
        // ClassCastException.
        mTitleBarImageButton = (ImageButton) getLayoutInflater().inflate(iconId, null);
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
     * No click listener is set here; attach one through getTextButton.
     */
    public void showTextButton(CharSequence text) {
        mTitleBarBtnText = (Button) getLayoutInflater().inflate(R.layout.btn_text, null);
        mTitleBarBtnText.setText(text);
        if (mTitleBarBtnText != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarBtnText);
        }
    }

    public void showTextButton(int textId) {
        mTitleBarBtnText = (Button) getLayoutInflater().inflate(R.layout.btn_text, null);
        mTitleBarBtnText.setText(textId);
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

    public void showRightLLView(int layoutId) {
        // The root of layoutId must be a LinearLayout for the cast to succeed.
        mTitleBarRightLLView = (LinearLayout) getLayoutInflater().inflate(layoutId, null);
        if (mTitleBarRightLLView != null) {
            mTitleBarRightContainer.removeAllViews();
            mTitleBarRightContainer.addView(mTitleBarRightLLView);
        }
    }

    public LinearLayout getRightLLView() {
        return mTitleBarRightLLView;
    }

    public void showLeftLLView(int layoutId) {
        mTitleBarLeftLLView = (LinearLayout) getLayoutInflater().inflate(layoutId, null);
        if (mTitleBarLeftLLView != null) {
            mTitleBarLeftContainer.removeAllViews();
            mTitleBarLeftContainer.addView(mTitleBarLeftLLView);
        }
    }

    public LinearLayout getLeftLLView() {
        return mTitleBarLeftLLView;
    }

    public void restoreBarLeft() {
        mTitleBarLeftContainer.removeAllViews();
    }

    public void restoreBarRight() {
        mTitleBarRightContainer.removeAllViews();
    }

    /**
     * Views added directly to this container stay until the next show helper or restore call for
     * the right slot clears it.
     */
    public FrameLayout getBarRightContainer() {
        return mTitleBarRightContainer;
    }

    public void restoreBarCenter() {
        mTitleBarCenterContainer.removeAllViews();
    }

    public LinearLayout getBarCenterContainer() {
        return mTitleBarCenterContainer;
    }

    /**
     * The handle's margins are computed from the content size. If the content has not been
     * measured yet (zero width or height), placement is deferred to its first layout; otherwise
     * the handle is placed now.
     */
    public void showFloatHandle(FloatHandle.FloatHandleListener listener) {
        if (mFloatHandle == null) {
            mFloatHandle = (FloatHandle) getLayoutInflater().inflate(R.layout.float_handle, null);
        }

        final FrameLayout contentView = findViewById(android.R.id.content);
        if (contentView.getWidth() == 0 || contentView.getHeight() == 0)
        {
            // Stored in a field so hideFloatHandle and removeFloatHandler can cancel it. The null
            // check covers a callback that arrives after cancellation.
            mFloatLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mFloatLayoutChangeListener == null) {
                        Log.w(TAG, "FloatLayoutChangeListener has been removed!!!");
                        return;
                    }
                    contentView.removeOnLayoutChangeListener(this);
                    mFloatLayoutChangeListener = null;

                    // Any existing view with id menuHandle is removed first, so repeated calls do
                    // not stack handles.
                    checkRemove(contentView, R.id.menuHandle);

                    addFloatHandleView(contentView);
                    mFloatHandle.show();
                }
            };
            contentView.addOnLayoutChangeListener(mFloatLayoutChangeListener);
        }
        else
        {
            checkRemove(contentView, R.id.menuHandle);

            addFloatHandleView(contentView);
        }
        // The listener and show call apply immediately even when placement is still pending.
        mFloatHandle.setHandleListener(listener);
        mFloatHandle.show();
    }

    /**
     * Keeps the view attached and the instance for reuse, and cancels any pending placement.
     */
    public void hideFloatHandle() {
        if (mFloatHandle != null) {
            if (mFloatLayoutChangeListener != null) {
                Log.w(TAG, "FloatLayoutChangeListener need be removed!!!");
                FrameLayout contentView = findViewById(android.R.id.content);
                contentView.removeOnLayoutChangeListener(mFloatLayoutChangeListener);
                mFloatLayoutChangeListener = null;
            }
            mFloatHandle.hide();
            mFloatHandle.setHandleListener(null);
            mFloatHandle.setIsShown(false);
        }
    }

    /**
     * Detaches the view and drops the instance, so the next showFloatHandle inflates a fresh one.
     */
    public void removeFloatHandler() {
        if (mFloatHandle != null) {
            final FrameLayout contentView = findViewById(android.R.id.content);
            if (mFloatLayoutChangeListener != null) {
                contentView.removeOnLayoutChangeListener(mFloatLayoutChangeListener);
                mFloatLayoutChangeListener = null;
            }
            removeFloatHandleView(contentView);
            mFloatHandle = null;
        }
    }

    /**
     * Returns false when the handle was never created or has been removed.
     */
    public boolean isFloatShown() {
        if (mFloatHandle != null) {
            return mFloatHandle.isShown();
        }
        return false;
    }

    private void checkRemove(FrameLayout contentView, int id) {
        View view = contentView.findViewById(id);
        if (view != null) {
            contentView.removeView(view);
        }
    }

    /**
     * Makes a 60dp square placed at the right edge, 120dp above the bottom. At density 3 on a
     * 1080x2000 content view, size is 180, left margin 900 and top margin 2000-180-360=1460.
     */
    private void addFloatHandleView(FrameLayout contentView) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        int size = (int) (60 * density);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(size, size);
        layoutParams.setMargins(contentView.getWidth() - layoutParams.width,
                contentView.getHeight() - layoutParams.height - (int) (120 * density), 0, 0);
        contentView.addView(mFloatHandle, layoutParams);
    }

    private void removeFloatHandleView(FrameLayout contentView) {
        contentView.removeView(mFloatHandle);
    }

    /**
     * The entry count is read once and one pop is queued per entry. popBackStack is asynchronous,
     * so entries leave when the manager runs its pending operations.
     */
    public void popAllStackFragments() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fm.popBackStack();
        }
    }

    public ZFragment findTopStackZFragment() {
        // Returns the fragment currently found in the fragment container, or null if there is none
        // or it is not a ZFragment.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.framelayout_fragment);
        if (f instanceof ZFragment) {
            return (ZFragment) f;
        }
        return null;
    }

    public void pushZFragment(ZFragment fragment) {
        // Delegates to the top fragment, so one must be present in the container.
        ZFragment topFragment = findTopStackZFragment();
        topFragment.pushZFragment(fragment);
    }

    public void showZFragment(ZFragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses add rather than replace, so earlier fragments stay underneath. The transaction is
        // not added to the back stack, and commit runs asynchronously.
        transaction.add(R.id.framelayout_fragment, fragment, tag);
        transaction.commit();
    }

    public FrameLayout getFrameLayout() {
        return (FrameLayout) findViewById(R.id.framelayout_fragment);
    }

    @Override
    public void onBackPressed() {
        ZFragment topFragment = findTopStackZFragment();
        // The top ZFragment gets the first chance at Back. It consumes the press by returning
        // true; otherwise default handling runs.
        if (topFragment == null || !topFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
