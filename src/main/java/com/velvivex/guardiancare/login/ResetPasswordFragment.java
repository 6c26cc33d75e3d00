/*
 * Starts a password reset for an email account or, when the network country is the CN region, for
 * a mobile number. CommitClickListener validates the trimmed input. A CN-region mobile number goes
 * to a confirmation dialog that pushes ResetVerifyFragment, and every other valid account goes to
 * sendEmail. sendEmail issues a GET to the auth service and, once that returns, the RESETPASSWORD
 * command, whose result reaches showAlert. showAlert replays itself through OnResumeShowAlert when
 * the fragment is not resumed, then hides the progress dialog and picks a dialog or toast by error
 * code.
 */
package com.velvivex.guardiancare.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.network.Network;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ResetPasswordFragment extends ZFragment {
	private EditText mEditAccount;
	private Button mBtnCommit;

	private static final String RESETPWD_KEY_ACCOUNT = "account";
	private String mOriginalAccount;

	public static ResetPasswordFragment newInstance(String account) {
		Bundle args = new Bundle();
		args.putString(RESETPWD_KEY_ACCOUNT, account);

		ResetPasswordFragment fragment = new ResetPasswordFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mOriginalAccount = args.getString(RESETPWD_KEY_ACCOUNT);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.resetpwd, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomTitle(R.string.resetpwd_title);
		setBackButton();

		mEditAccount = (EditText) view.findViewById(R.id.editAccount);
		mBtnCommit = (Button) view.findViewById(R.id.commit);

		// The stored account is set before the watcher is attached. That is why updateButtonStatus
		// is called explicitly at the end, to match the button to this text.
		if (mOriginalAccount != null) {
			mEditAccount.setText(mOriginalAccount);
		}
		mEditAccount.addTextChangedListener(new EditAccountWatcher());
		mBtnCommit.setOnClickListener(new CommitClickListener());

		updateButtonStatus();
	}

	private void updateButtonStatus() {
		// Whitespace-only input counts as empty, so "   " leaves the commit button disabled.
		boolean disable = mEditAccount.getText().toString().trim().length() == 0;
		mBtnCommit.setEnabled(!disable);
	}

	private void sendEmail(final String account) {

		// Joins the SSL domain and "auth/service" with a single slash between them.
		String keyurl = String.format("%s/%s", Network.getInstance().getDomainSSL(), "auth/service");

		// showAlert hides this "resetpassword" progress dialog before branching, so it is
		// dismissed whatever the result.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "resetpassword", false, 1000);

		Network.getInstance().httpMethodGet(keyurl, null, new Network.OnHttpResult() {

			@Override public void onHttpResult(long cmdNo, JSONObject jsonObj, final int error) {

				// The reset command is sent from inside the GET callback, so it goes out only
				// after the GET has returned. The GET's own error and body are not read.
				Network.getInstance().authDataTask(ItofooProtocol.RequestCommand.RESETPASSWORD.getCommand(), "auth/service",
						Network.createJSONObject("username", account), new Network.OnOpResult() {

							@Override public void onOpResult(long cmdNo, String protocol, JSONObject jsonObj, int error) {
								showAlert(error, jsonObj);
							}
						});
			}
		});
	}

	private void showAlert(final int error, JSONObject jsonObj) {

		// No dialog or toast is shown unless the fragment is resumed. Instead, the arguments are
		// kept in an OnResumeShowAlert job whose doIt calls this method again with the same
		// values.
		if (!this.isResumed()) {
			OnResumeShowAlert onResume = new OnResumeShowAlert();
			onResume.error = error;
			onResume.jsonObj = jsonObj;
			addDoItOnResumeJob(onResume);
			return;
		}

		ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "resetpassword");

		if (error == 0) {
			// The account shown in the tips is read again from the edit field rather than taken
			// from the value sent in the request.
			String account = mEditAccount.getText().toString().trim();
			ZDialogFragment.ZAlertMsgButtonFragment newInstance = ZDialogFragment.ZAlertMsgButtonFragment.newInstance(String.format(getString(R.string.setting_resetpwd_tips), account),
					R.string.ok, new ZDialogFragment.OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							// Both buttons do the same thing. When logged in, unRegisterPush is
							// called before logout; otherwise only this fragment is popped.
							if (Network.getInstance().isLoginOK()) {
								ItofooApplication.sharedApplication().unRegisterPush();
								Network.getInstance().logout();
							} else {
								popSelfFragment();
							}
						}
						@Override
						public void doNegativeClick() {
							if (Network.getInstance().isLoginOK()) {
								ItofooApplication.sharedApplication().unRegisterPush();
								Network.getInstance().logout();
							} else {
								popSelfFragment();
							}
						}
					});
			newInstance.show(getFragmentManager(), "resetpwd_tips");
		} else if (error == 1010) {
			Toast.makeText(getActivity(), R.string.resetpwd_noaccount, Toast.LENGTH_LONG).show();
		} else if (1108 == error) {
			final String account = mEditAccount.getText().toString().trim();
			// "limited" is parsed as a date-time. The cancel alert, with that date formatted as
			// year-month-day, is used only when the value parses and lies after the current time.
			// A missing or past value falls through to the OK/Cancel dialog.
			GregorianCalendar calendar = BabyEvent.parseDateTimeValue(jsonObj.optJSONObject("limited"));
			boolean delayCancel = false;
			if (null != calendar) {
				GregorianCalendar curdate = new GregorianCalendar();
				if (curdate.before(calendar)) {
					delayCancel = true;
				}
			}

			if (delayCancel) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String content = String.format(getString(R.string.login_account_cancel_alert), account, formatter.format(calendar.getTime()));
				ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(content, null);
				alert.show(getFragmentManager(), "resetpwd_tips_1108");
			} else {
				final String strInfo = String.format(getString(R.string.login_account_cancel_alert_now), account);

				ZDialogFragment.ZAlertOkCancelFragment alert = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, strInfo, new ZDialogFragment.OnDialogButtonClickListener() {
					@Override public void doPositiveClick() {
						// Confirming restarts with the same account and an empty second argument.
						// In the CN region this goes through MobileVerifyFragment, and elsewhere
						// through RegisterFragment.
						if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
							ResetPasswordFragment.this.pushZFragment(MobileVerifyFragment.newInstance(account, ""));
						} else {
							ResetPasswordFragment.this.pushZFragment(RegisterFragment.newInstance(account, ""));
						}

					}

					@Override public void doNegativeClick() {

					}
				});
				alert.show(getFragmentManager(), "resetpwd_now_tips_1108");
			}
		} else {
			Toast.makeText(getActivity(), R.string.resetpwd_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void showSendSmsCodeDialog(final String strPhoneNumber) {


		// Only the positive button acts, pushing ResetVerifyFragment with the number and a null
		// second argument. The number is also passed to the dialog along with
		// send_verify_code_tip.
		ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {
			@Override
			public void doPositiveClick() {
				ResetPasswordFragment.this.pushZFragment(ResetVerifyFragment.newInstance(strPhoneNumber, null));
			}

			@Override
			public void doNegativeClick() {
			}
		};
		ZDialogFragment.ZAlertOkCancelFragment dialog = ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, R.string.send_verify_code_tip, strPhoneNumber, listener);
		dialog.show(getFragmentManager(), "SEND_CODE_FREQUENTLY_DIALOGFRAGMENT");
	}


	private class CommitClickListener implements View.OnClickListener {

		@Override public void onClick(View v) {
			final String account = mEditAccount.getText().toString().trim();

			boolean accountValid = false;
			// The email TLD must be at least 2 letters.
			boolean emailValid = account.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
			accountValid = emailValid;

			if (Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)) {
				boolean mobileValid = (!account.isEmpty()) && account.matches("^1\\d{10}$");
				accountValid = emailValid | mobileValid;
			}

			if (!accountValid) {
				Toast.makeText(getActivity(), R.string.input_account_error, Toast.LENGTH_LONG).show();
				return;
			}

			// A CN-region mobile number takes the SMS path. An email goes to sendEmail even in the
			// CN region.
			if (Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN) && account.matches("^1\\d{10}$")) {
				showSendSmsCodeDialog(account);
			} else {
				sendEmail(account);
			}
		}
	}

	private class EditAccountWatcher implements TextWatcher {

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateButtonStatus();
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Carries the error code and JSON from a result that arrived while the fragment was not
	 * resumed, so doIt can rerun showAlert with them.
	 */
	class OnResumeShowAlert implements BaseFragment.DoItOnResume {

		int error;
		JSONObject jsonObj;

		@Override public void doIt() {
			showAlert(error, jsonObj);
		}
	}
}
