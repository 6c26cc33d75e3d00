/*
 * Drives the reset-password verification screen: it shows the phone number passed in through the
 * arguments, asks the server to send an SMS code, and lets the user submit that code. The code
 * request first performs a GET on the SSL domain's auth/service URL, and only when it completes
 * sends the RESETPASSWORD auth command; the response's keyurl is kept in a field and saved across
 * state restores. The Next button sends the typed code with the phone number, and on acceptance
 * pushes ResetMobilePasswordFragment with name, code and keyurl. Code requests are limited to one
 * per minute.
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
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ResetVerifyFragment extends ZFragment {

    public static final String REGISTER_KEY_NAME = "name";
    public static final String REGISTER_KEY_LASTCLICKEDTIME = "lastclickedtime";
    public static final String REGISTER_KEY_ISFIRST = "isFirst";

    public static final String REGISTER_KEY_KEYURL = "keyurl";

    private static final String TAG_PROGRESS_GET_CODE = "tag_progress_get_code";
    private static final String TAG_FAIL_GET_CODE = "tag_fail_get_code";
    private static final String TAG_SUCCESS_GET_CODE = "tag_success_get_code";
    private static final String TAG_PROGRESS_VERIFY_CODE = "tag_progress_verify_code";
    private static final String TAG_FAIL_VERIFY_CODE = "tag_fail_verify_code";

    /**
     * Time of the last accepted code request, seeded from the arguments so the one-minute limit
     * carries over from the caller; null means no request yet.
     */
    private GregorianCalendar mLastClickedTime;
    protected String mOriginalName;
    private TextView mEditMobileNumber;
    private EditText mEditVerifyCode;
    private Button mBtnGetVerifyCode;

    /**
     * Id of the latest verify request; callbacks carrying any other id are ignored.
     */
    private long mCmdNo;

    /**
     * Key returned with a successful code request and forwarded to the password step; survives
     * recreation through onSaveInstanceState.
     */
    private String keyurl;

    /**
     * The isFirst flag is set true here so the first onViewCreated requests a code without a tap.
     */
    public static ResetVerifyFragment newInstance(String name, GregorianCalendar lastClickedTime) {
        Bundle args = new Bundle();
        args.putString(REGISTER_KEY_NAME, name);
        args.putSerializable(REGISTER_KEY_LASTCLICKEDTIME, lastClickedTime);
        args.putBoolean(REGISTER_KEY_ISFIRST, true);
        ResetVerifyFragment fragment = new ResetVerifyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            mOriginalName = arg.getString(REGISTER_KEY_NAME);
            mLastClickedTime = (GregorianCalendar) arg.getSerializable(REGISTER_KEY_LASTCLICKEDTIME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout parameters are not applied from
        // a container.
        return inflater.inflate(R.layout.reset_mobile_verify, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setCustomTitle(getString(R.string.reset_password));
        super.setBackButton();

        super.getActionBarBaseActivity().showTextButton(getString(R.string.next_step));
        // The helper's listener is used instead of a plain one; onClickDone later re-enables the
        // button through the helper once its request returns.
        super.getActionBarBaseActivity().getTextButton().setOnClickListener(new ViewOneClickHelper(getActionBarBaseActivity().getTextButton()) {
            @Override
            public void onClick(View view) {
                onClickDone(this);
            }
        }.getOneClickListener());
        // Next starts disabled; updateButtonStatus turns it on only when a valid number and a
        // non-empty code are present.
        super.enableRightTextButton(false);

        mEditMobileNumber = (TextView) view.findViewById(R.id.mobileNumber);
        mEditVerifyCode = (EditText) view.findViewById(R.id.verifyCode);
        mBtnGetVerifyCode = (Button) view.findViewById(R.id.getCode);

        // Label text is the string resource followed directly by the number, with no separator
        // added.
        String str = getString(R.string.mobile_phone_number) + mOriginalName;
        mEditMobileNumber.setText(str);
        mEditVerifyCode.addTextChangedListener(new TextWatcher() {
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
        });
        mBtnGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickGetCode();
            }
        });

        // Sets the initial button states before any text change has fired the watcher.
        updateButtonStatus();

        // first run
        if (getArguments().getBoolean(REGISTER_KEY_ISFIRST)) {
            // Clearing the flag in the arguments bundle stops a later view recreation, such as
            // returning from the next screen, from requesting another code.
            getArguments().putBoolean(REGISTER_KEY_ISFIRST, false);
            onClickGetCode();
        }

        // Restores the key from a previous instance; on the first display the state is null and
        // keyurl comes only from the code response.
        if (savedInstanceState != null) {
            keyurl = savedInstanceState.getString(REGISTER_KEY_KEYURL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(REGISTER_KEY_KEYURL, keyurl);
    }

    /**
     * Enforces the rate limit before any network work: with the last request 45 seconds ago, 45000
     * < 60000 so an alert is shown and nothing is sent. The timestamp moves forward only when a
     * request goes through.
     */
    private void onClickGetCode() {
        if (mLastClickedTime == null) {
            mLastClickedTime = new GregorianCalendar();
        } else {
            GregorianCalendar now = new GregorianCalendar();
            if ((now.getTimeInMillis() - mLastClickedTime.getTimeInMillis()) < 60 * 1000) {
                showAlert(getString(R.string.error_get_code_frequently_tip), TAG_FAIL_GET_CODE);
                return;
            } else {
                mLastClickedTime = now;
            }
        }

        final String strPhoneNumber = mOriginalName;

        // Progress dialog is shown with a 100 ms delay, so fast responses may never display it.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_GET_CODE, false, 100);

        // get the ssl domain from network
        String urlString = String.format("%s/%s", Network.getInstance().getDomainSSL(), "auth/service");
        // This GET's result is not inspected; its completion, whatever the outcome, starts the
        // auth command.
        Network.getInstance().httpMethodGet(urlString, null, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(long cmdId, JSONObject jsonObj, int result) {
            	Network.getInstance().authDataTask(ItofooProtocol.RequestCommand.RESETPASSWORD.getCommand(), "auth/service",
                        Network.createJSONObject("username", strPhoneNumber), new Network.OnOpResult() {
                    @Override
                    public void onOpResult(long cmdId, String cmdStr, final JSONObject jsonObj, final int error) {
                        // UI work is passed to runOnResume instead of running in the network
                        // callback, so dialogs and fragment changes are not made from the
                        // callback.
                        runOnResume(new BaseFragment.DoItOnResume() {
                            @Override
                            public void doIt() {
                                ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_PROGRESS_GET_CODE);

                                // Outcomes: 0 succeeds and stores keyurl; below -10 shows the
                                // network error; 1010 means no such account; 1045 means too many
                                // requests; anything else gets the generic message.
                                if (error == 0) {
                                    // save keyurl
                                    keyurl = jsonObj.optString("keyurl");
                                    Network.parseStringValue(jsonObj, "mobile", null);
                                    Network.parseStringValue(jsonObj, "smscode", null);

                                    showAlert(getString(R.string.success_get_code), TAG_SUCCESS_GET_CODE);
                                } else if (error < -10) {
                                    showAlert(getString(R.string.error_get_code_network), TAG_FAIL_GET_CODE);
                                } else if (error == 1010) {
                                    showAlert(getString(R.string.error_get_code_account_not_exists), TAG_FAIL_GET_CODE);
                                } else if (error == 1045) {
                                    // The permit count comes from the response, falling back to 5
                                    // when it is absent, and is formatted into the message.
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
        });
    }

    /**
     * Sends the mobile number and typed code as query pairs to the register-mobile URL and reacts
     * only to the response of this latest call.
     */
    protected void onClickDone(final ViewOneClickHelper helper) {
        final String strPhoneNumber = mOriginalName;
        final String strVerifyCode = mEditVerifyCode.getText().toString();

        String urlString = Network.getInstance().getRegisterMobileURL();
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        params.add(new Pair<String, String>("mobile", strPhoneNumber));
        params.add(new Pair<String, String>("smscode", strVerifyCode));

        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_VERIFY_CODE, false, 100);
        // The returned id is stored before the response is handled so the callback can compare
        // against it.
        mCmdNo = Network.getInstance().httpMethodGet(urlString, params, new Network.OnHttpResult() {
            @Override
            public void onHttpResult(final long cmdNo, final JSONObject jsonObj, final int error) {
                if (mCmdNo != cmdNo)
                    return;
                runOnResume(new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                    	ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_PROGRESS_VERIFY_CODE);
                        // Re-enables the Next button through its helper whatever the result, so
                        // the user can retry.
                        helper.setEnable(true);
                        if (error == 0) {
                            pushZFragment(ResetMobilePasswordFragment.newInstance(
                                    mOriginalName, strVerifyCode, keyurl));
                        } else if (error == 1007) {
                            showAlert(getString(R.string.error_verify_code), "RegisterAlert");
                        } else if (error == 1008) {
                            pushZFragment(ResetMobilePasswordFragment.newInstance(
                                    mOriginalName, strVerifyCode, keyurl));
                        } else {
                            showAlert(getString(R.string.error_verify_code_retry), TAG_FAIL_VERIFY_CODE);
                        }
                    }
                });
            }
        });
    }

    /**
     * The number must be "1" followed by exactly ten digits, e.g. "12345678901" passes while a
     * ten-digit value fails; only then can a code be requested, and Next also needs a non-empty
     * code.
     */
    private void updateButtonStatus() {
        String strPhoneNumber = mOriginalName;
        String strVerifyCode = mEditVerifyCode.getText().toString();

        boolean enableGetCode = false;
        boolean enableDone = false;
        if (!strPhoneNumber.isEmpty() && strPhoneNumber.matches("^1\\d{10}$")) {
            enableGetCode = true;
            if (!strVerifyCode.isEmpty()) {
                enableDone = true;
            }
        }

        mBtnGetVerifyCode.setEnabled(enableGetCode);
        enableRightTextButton(enableDone);
    }

    /**
     * Both overloads show a one-button alert under the given tag through the fragment manager.
     */
    private void showAlert(int msgId, String tag) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(msgId, null).show(getFragmentManager(), tag);
    }

    private void showAlert(String msg, String tag) {
        ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null).show(getFragmentManager(), tag);
    }
}
