/*
 * Base for the main activity. On a fresh start it picks the first screen: login when not logged
 * in, otherwise splash if a splash logo exists, else online. It subscribes to five Network
 * notification names from onCreate until onDestroy, and to the "loginOK" variable only while
 * resumed. A loginOK change either hands an identity-4 payload to the ISelectCommunity callback,
 * or swaps to the login or online fragment after clearing the back stack. RunnableCheck latches
 * keep the authentication-error and protocol-version alerts from being requested twice before the
 * next main-thread pass.
 */
package com.velvivex.itofoolibrary;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseMainActivity extends ActionBarBaseActivity implements Network.OnNotificationObserver {

    protected static final String TAG = "MainActivity";

    protected static final String TAG_NOTIFICATION_RULE_CHANGED = "main_rule_changed";
    protected static final String TAG_NOTIFICATION_PROTOCOL_VERSION = "main_protocol_version";
    protected static final String TAG_SESSION_STATUS_ALERT = "main_session_status_alert";


    private OnLoginOkChangedListener mLoginOkChangeListener;

    protected int sessionKickoutStatus;

    /**
     * One-shot latch: the first checkReturn returns false and arms it, and later calls return true
     * until reset; two calls before a reset give false, then true.
     */
    public static class RunnableCheck {
        protected boolean state;

        public boolean checkReturn() {
            if (state) {
                return true;
            } else {
                state = true;
                return false;
            }
        }

        public void reset() {
            state = false;
        }

        /**
         * The reset is deferred to a later main-thread handler pass, so duplicate requests
         * arriving before that pass stay blocked.
         */
        public void postReset() {
            BaseApplication.sharedApplication().getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    RunnableCheck.this.reset();
                }
            });
        }
    }

    protected RunnableCheck mShowRuleChanged = new RunnableCheck();

    protected RunnableCheck mShowProtocolVersion = new RunnableCheck();

    private ISelectCommunity mISelectCommunity;

    public void setISelectCommunity(ISelectCommunity mISelectCommunity) {
        this.mISelectCommunity = mISelectCommunity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.RunningActivity);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // On restore, the fragment manager brings back the tagged fragments itself, so choosing a
        // screen again would add a second one.
        if (savedInstanceState == null) {
            if (!Network.getInstance().isLoginOK()) {
                showLoginFragment(false);
            } else {
                if (SplashlogoHelper.getInstance().existsSplashlogo()) {
                    showSplashFragment();
                } else {
                    showOnlineFragment(false);
                }
            }
        }
        else {
            Log.i(TAG, "Because login & online fragment both has tag, it will restore later...");
        }

        // The listener is created here but attached only in onResume and detached in onPause, so
        // loginOK changes made while paused reach no handler.
        mLoginOkChangeListener = new OnLoginOkChangedListener();

        Network.getInstance().addNotification("ToddlerAuthenticationError", this);
        Network.getInstance().addNotification("ToddlerRequireHighProtocolVersion", this);
        Network.getInstance().addNotification("ToddlerTrialNotSupport", this);

        Network.getInstance().addNotification("ToddlerCommunityAuthExpired", this);
        Network.getInstance().addNotification("ToddlerSessionStatus", this);
    }

    @Override
    protected void onDestroy() {
        Network.getInstance().removeNotification("ToddlerAuthenticationError", this);
        Network.getInstance().removeNotification("ToddlerRequireHighProtocolVersion", this);
        Network.getInstance().removeNotification("ToddlerTrialNotSupport", this);

        Network.getInstance().removeNotification("ToddlerCommunityAuthExpired", this);
        Network.getInstance().removeNotification("ToddlerSessionStatus", this);

        mLoginOkChangeListener = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Network.getInstance().addObserverForKey("loginOK", mLoginOkChangeListener);
    }

    @Override
    protected void onPause() {
        Network.getInstance().removeObserverForKey("loginOK", mLoginOkChangeListener);
        super.onPause();
    }

    private class OnLoginOkChangedListener implements Network.OnVariableChangeObserver {
        @Override
        public void onKeyChangedListener(String key, JSONObject variables) {
            // The key compare ignores case. Non-null variables with identity 4 go to community
            // selection, and nothing happens if no ISelectCommunity is set. Any other identity (a
            // missing one counts as 0), or null variables, leads to onLoginOkChanged.
            if ("loginOK".equalsIgnoreCase(key)) {
                if(variables != null && Network.parseIntValue(variables, "identity", 0) == 4){
                    if(mISelectCommunity != null)
                         mISelectCommunity.selectCommunity(variables);
                }
                else {
                    onLoginOkChanged();
                }
            }
        }
    }

    public void onLoginOkChanged() {
        if (!Network.getInstance().isLoginOK()) {
            // The back stack is popped before the new root fragment is shown, so no screens from
            // the previous state remain; on logout every open dialog fragment is dismissed as
            // well.
            popAllStackFragments();
            showLoginFragment(true);

            dismissDialogFragment();
        } else {
            popAllStackFragments();
            showOnlineFragment(true);
        }
    }

    protected abstract void showLoginFragment(boolean resume);
    protected abstract void showOnlineFragment(boolean resume);
    protected abstract void showSplashFragment();

    public void showAuthenticationError(int iDMsg, ZDialogFragment.OnDialogButtonClickListener callback) {
        // First guard: a second call made before the posted reset runs returns at once.
        if (mShowRuleChanged.checkReturn()) {
            return;
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final String tag = TAG_NOTIFICATION_RULE_CHANGED;
        // Second guard: if a fragment with this tag already exists (for example, still open from
        // an earlier call), the latch is released at once and nothing new is shown.
        if (supportFragmentManager.findFragmentByTag(tag) != null) {
            mShowRuleChanged.reset();
            return;
        }

        ZDialogFragment.ZAlertDialogFragment.newInstance(iDMsg, callback).show(supportFragmentManager, tag);

        // The latch is released on a later main-thread pass, after the show transaction is queued,
        // so later calls fall back on the tag check.
        mShowRuleChanged.postReset();
    }

    public void dismissDialogFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only fragments held directly by the support fragment manager are checked; dialogs in
        // child fragment managers are not reached.
        for(Fragment fragment : fragments){
            if(fragment instanceof DialogFragment){
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.dismiss();
            }
        }
    }


    public void showRequireHighProtocolVersion(int iDMsg, ZDialogFragment.OnDialogButtonClickListener callback) {
        if (mShowProtocolVersion.checkReturn()) {
            return;
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final String tag = TAG_NOTIFICATION_PROTOCOL_VERSION;
        if (supportFragmentManager.findFragmentByTag(tag) != null) {
            mShowProtocolVersion.reset();
            return;
        }

        ZDialogFragment.ZAlertDialogFragment.newInstance(iDMsg, callback).show(supportFragmentManager, tag);
        mShowProtocolVersion.postReset();
    }

    protected void showSessionStatusAlert(ZFragment fragment, int type){
        // Type 1 shows the session_status_expired text and type 2 the
        // session_status_identify_changed text, both under one tag; any other value shows nothing.
        switch (type){
            case 1:
                ZDialogFragment.showAlert(fragment, R.string.session_status_expired, TAG_SESSION_STATUS_ALERT);
                break;
            case 2:
                ZDialogFragment.showAlert(fragment, R.string.session_status_identify_changed, TAG_SESSION_STATUS_ALERT);
                break;
            default:
                break;
        }
    }
}
