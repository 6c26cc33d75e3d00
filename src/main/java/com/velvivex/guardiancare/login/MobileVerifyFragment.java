/*
 * Lays out a two-step mobile check. One TextWatcher re-runs updateButtonStatus on each edit of
 * either field, so both buttons turn on only for valid input. onClickGetCode and onClickDone send
 * GET requests to the same register-mobile URL. Their callbacks use runOnResume, so dialogs and
 * fragment pushes happen only while the fragment is resumed. mLastClickedTime limits code requests
 * and is kept across recreation through the saved state; mCmdNo ties each verify reply to the
 * latest submit.
 */
package com.velvivex.guardiancare.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * First step of a CN registration: the user types a mobile number, gets a code by SMS and has it
 * checked, then registers on RegisterFragment with the verified mobile. A number that is already
 * bound to an account (code 1008) opens the register screen in its "already registered" state.
 */
public class MobileVerifyFragment extends ZFragment {

    private static final String REGISTER_KEY_ACCOUNT = "account";
    private static final String REGISTER_KEY_LASTCLICKEDTIME = "lastclickedtime";

    /**
     * Each progress tag is used again by its callback to hide that same progress dialog.
     */
    private static final String TAG_PROGRESS_GET_CODE = "tag_progress_get_code";
    private static final String TAG_FAIL_GET_CODE = "tag_fail_get_code";
    private static final String TAG_SUCCESS_GET_CODE = "tag_success_get_code";
    private static final String TAG_PROGRESS_VERIFY_CODE = "tag_progress_verify_code";
    private static final String TAG_FAIL_VERIFY_CODE = "tag_fail_verify_code";

    /**
     * The time of the last get-code request that was let through; null until the first one.
     */
    private GregorianCalendar mLastClickedTime;
    private EditText mEditMobileNumber;
    private EditText mEditVerifyCode;
    private Button mBtnGetVerifyCode;

    /**
     * The id returned by httpMethodGet for the latest verify request; replies with any other id
     * are dropped.
     */
    private long mCmdNo;

    /**
     * The account typed on the login screen fills the number field when it is a mobile number.
     * The password is not carried over: the mobile account gets its password on the register
     * screen.
     */
    public static MobileVerifyFragment newInstance(String account, String pwd) {
        Bundle args = new Bundle();
        args.putString(REGISTER_KEY_ACCOUNT, account);
        MobileVerifyFragment fragment = new MobileVerifyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_mobile_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setCustomTitle(R.string.register_title);
        super.setBackButton();

        super.getActionBarBaseActivity().showTextButton(getString(R.string.next_step));
        // The click listener is wrapped in ViewOneClickHelper, and onClickDone gets the helper so
        // it can turn Next back on once the reply arrives.
        super.getActionBarBaseActivity().getTextButton().setOnClickListener(new ViewOneClickHelper(getActionBarBaseActivity().getTextButton()) {
            @Override
            public void onClick(View view) {
                onClickDone(this);
            }
        }.getOneClickListener());
        // Next stays off until updateButtonStatus finds a valid number and a code.
        super.enableRightTextButton(false);

        mEditMobileNumber = (EditText) view.findViewById(R.id.mobileNumber);
        mEditVerifyCode = (EditText) view.findViewById(R.id.verifyCode);
        mBtnGetVerifyCode = (Button) view.findViewById(R.id.getCode);

        // The number is filled from the arguments only on first creation. After recreation only
        // the time of the last code request is restored.
        if (savedInstanceState == null) {
            String account = getArguments().getString(REGISTER_KEY_ACCOUNT);
            // An 11-digit number starting with 1 is needed, so "+8613800000000" or an email
            // address is not filled in.
            if (account != null && account.matches("^1\\d{10}$")) {
                mEditMobileNumber.setText(account);
            }
        } else {
            mLastClickedTime = (GregorianCalendar) savedInstanceState.getSerializable(REGISTER_KEY_LASTCLICKEDTIME);
        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonStatus();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mEditMobileNumber.addTextChangedListener(watcher);
        mEditVerifyCode.addTextChangedListener(watcher);
        mBtnGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickGetCode();
            }
        });

        // This sets the first button state, including any number filled in above.
        updateButtonStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GregorianCalendar is Serializable; null is stored if no code was requested yet.
        outState.putSerializable(REGISTER_KEY_LASTCLICKEDTIME, mLastClickedTime);
    }

    private String getMobile() {
        return mEditMobileNumber.getText().toString().trim();
    }

    /**
     * Asks the register mobile address to send a code to the number (only the number is sent;
     * the same address checks number and code in onClickDone). At most one request a minute.
     */
    private void onClickGetCode() {
        GregorianCalendar now = new GregorianCalendar();
        // The minute counts from the last request that went through: one at 10:00:00 then a tap at
        // 10:00:45 (45000 < 60000) is refused without moving the stamp, and a tap at 10:01:00
        // (60000) is allowed.
        if (mLastClickedTime != null && (now.getTimeInMillis() - mLastClickedTime.getTimeInMillis()) < 60 * 1000) {
            showAlert(getString(R.string.error_get_code_frequently_tip), TAG_FAIL_GET_CODE);
            return;
        }
        // The stamp is set before the request is sent, so a failed request still starts the
        // one-minute wait.
        mLastClickedTime = now;

        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("mobile", getMobile()));

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_GET_CODE, false, 100);
        Network.getInstance().httpMethodGet(Network.getInstance().getRegisterMobileURL(), params, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long cmdId, final JSONObject jsonObj, final int error) {
                // The result is held until the fragment is resumed, so dialogs are not shown on a
                // stopped fragment.
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_PROGRESS_GET_CODE);

                        // 0 means the code was sent. Any error below -10 is shown as a network
                        // failure. 1045 means the send limit was reached, with the limit read from
                        // "permits" (5 if absent). Any other error gives the generic alert.
                        if (error == 0) {
                            showAlert(getString(R.string.success_get_code), TAG_SUCCESS_GET_CODE);
                        } else if (error < -10) {
                            showAlert(getString(R.string.error_get_code_network), TAG_FAIL_GET_CODE);
                        } else if (error == 1045) {
                            int maxRetry = Network.parseIntValue(jsonObj, "permits", 5);
                            showAlert(String.format(getString(R.string.error_get_code_maximum_times), maxRetry), TAG_FAIL_GET_CODE);
                        } else {
                            showAlert(getString(R.string.error_get_code), TAG_FAIL_GET_CODE);
                        }
                    }
                });
            }
        });
    }

    protected void onClickDone(final ViewOneClickHelper helper) {
        final String strPhoneNumber = getMobile();
        // The code is sent as typed, without trimming, unlike the number.
        final String strVerifyCode = mEditVerifyCode.getText().toString();

        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("mobile", strPhoneNumber));
        params.add(new Pair<String, String>("smscode", strVerifyCode));

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_VERIFY_CODE, false, 100);
        mCmdNo = Network.getInstance().httpMethodGet(Network.getInstance().getRegisterMobileURL(), params, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(final long cmdNo, final JSONObject jsonObj, final int error) {
                // Only the reply to the latest submit is handled.
                if (mCmdNo != cmdNo)
                    return;
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_PROGRESS_VERIFY_CODE);
                        // Next was turned off by the one-click helper when tapped; it is turned
                        // back on whatever the result, so the user can try again.
                        helper.setEnable(true);
                        // 0 opens registration for a new number, 1008 opens it in the "already
                        // registered" state, 1007 means a wrong code, and any other error asks the
                        // user to retry.
                        if (error == 0) {
                            pushZFragment(RegisterFragment.newInstance(strPhoneNumber, strVerifyCode, false));
                        } else if (error == 1008) {
                            pushZFragment(RegisterFragment.newInstance(strPhoneNumber, strVerifyCode, true));
                        } else if (error == 1007) {
                            showAlert(getString(R.string.error_verify_code), "RegisterAlert");
                        } else {
                            showAlert(getString(R.string.error_verify_code_retry), TAG_FAIL_VERIFY_CODE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Get-code needs an 11-digit number starting with 1, such as 13800000000; Next also needs a
     * non-empty code.
     */
    private void updateButtonStatus() {
        String strPhoneNumber = getMobile();
        String strVerifyCode = mEditVerifyCode.getText().toString();

        // Next needs the same valid number as get-code plus a non-empty code.
        boolean enableGetCode = strPhoneNumber.matches("^1\\d{10}$");
        mBtnGetVerifyCode.setEnabled(enableGetCode);
        enableRightTextButton(enableGetCode && !strVerifyCode.isEmpty());
    }

    /**
     * The alert has no second argument and is shown under the tag in the fragment manager.
     */
    private void showAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null).show(getFragmentManager(), tag);
    }
}
