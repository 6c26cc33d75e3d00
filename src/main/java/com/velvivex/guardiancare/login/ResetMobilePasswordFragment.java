/*
 * Sets a new password for an account identified by a mobile number, which is passed in as name
 * along with an SMS code and a keyurl path. The number is shown read-only. Two password fields
 * drive the Done button through updateButtonStatus, which needs a number of the accepted form and
 * both fields filled. onClickDone validates further and posts reset_pwd to the SSL domain joined
 * with keyurl. On success, a dialog lets the user either return to LoginFragment or log in right
 * away with the new password. mOriginalName is the shared account value used for display,
 * validation, the return to login and the login call.
 */
package com.velvivex.guardiancare.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class ResetMobilePasswordFragment extends ZFragment {

	private static final String REGISTER_KEY_NAME = "name";
	private static final String REGISTER_KEY_KEYURL = "keyurl";
	private static final String REGISTER_KEY_SMSCODE = "smscode";
	private String mSmsCode;
	private EditText mEditPassword;
	private EditText mEditPwdConfirm;
	private TextView mEditMobileNumber;

	public static ResetMobilePasswordFragment newInstance(String name,String smsCode,String keyurl)
	{
		Bundle args = new Bundle();
		args.putString(REGISTER_KEY_NAME, name);
		args.putString(REGISTER_KEY_SMSCODE, smsCode);
		args.putString(REGISTER_KEY_KEYURL, keyurl);

		ResetMobilePasswordFragment fragment = new ResetMobilePasswordFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null)
		{
			mOriginalName = args.getString(REGISTER_KEY_NAME);
			mSmsCode = args.getString(REGISTER_KEY_SMSCODE);
			keyurl = args.getString(REGISTER_KEY_KEYURL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.reset_mobile_password, null);
	}

	private String mOriginalName;
	private String keyurl;
	private static final String TAG_PROGRESS_RESET_PWD = "tag_progress_reset_pwd";
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setCustomTitle(getString(R.string.reset_password));
		super.setBackButton();
		super.getActionBarBaseActivity().showTextButton(getString(R.string.done));

		// The Done text button is wrapped in ViewOneClickHelper, and the helper itself is passed
		// to onClickDone. onClickDone calls setEnable(true) on it after each toast-reported
		// rejection or failed request, so Done can be pressed again.
		View.OnClickListener oc = new ViewOneClickHelper(getActionBarBaseActivity().getTextButton()) {
			@Override public void onClick(View v) {
				onClickDone(this);
			}
		}.getOneClickListener();
		super.getActionBarBaseActivity().getTextButton().setOnClickListener(oc);
		// Done starts disabled. The updateButtonStatus call at the end of this method then sets
		// its real state from the current inputs.
		super.enableRightTextButton(false);

		mEditMobileNumber = (TextView) view.findViewById(R.id.mobileNumber);
		mEditPassword = (EditText) view.findViewById(R.id.password);
		mEditPwdConfirm = (EditText) view.findViewById(R.id.passwordConfirm);


		// The label string and the number are joined with no separator, so any spacing has to come
		// from the resource text.
		mEditMobileNumber.setText(getString(R.string.mobile_phone_number) + mOriginalName);

		mEditPassword.addTextChangedListener(new TextWatcher() {

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButtonStatus();
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void afterTextChanged(Editable s) {

			}
		});
		mEditPwdConfirm.addTextChangedListener(new TextWatcher() {

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButtonStatus();
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override public void afterTextChanged(Editable s) {

			}
		});

		updateButtonStatus();
	}

	protected void onClickDone(final ViewOneClickHelper vh) {
		// check input

		// -- check account
		String strMobile = mOriginalName;
				if (strMobile == null || strMobile.length() == 0) {
					return;
				}

				// Accepts exactly eleven digits with a leading 1. For example, "12345678901"
				// passes, while a ten-digit value or one starting with 2 is rejected.
				if (!strMobile.matches("^1\\d{10}$")) { // 手机号码校验
					Toast.makeText(getActivity(), R.string.input_account_error, Toast.LENGTH_LONG).show();
					vh.setEnable(true);
					return;
				}
		// -- check password
		String pwd = mEditPassword.getText().toString();
		String pwd2 = mEditPwdConfirm.getText().toString();
		// Checks run in this order: both fields non-empty, then equal, then length. So a mismatch
		// is reported before the length warning.
		if (pwd == null || pwd.length() == 0 || pwd2 == null || pwd2.length() == 0) {
			return;
		}

		if (!pwd.equals(pwd2)) {
			Toast.makeText(getActivity(), R.string.register_fail_pwd_dismatch, Toast.LENGTH_LONG).show();
			vh.setEnable(true);
			return;
		}

		// The allowed length is 4 to 16 inclusive. A three-character password is rejected, sixteen
		// characters pass, and seventeen are rejected.
		if (pwd.length() < 4 || pwd.length() > 16) {
			Toast.makeText(getActivity(), R.string.register_fail_pwd_lenwarning, Toast.LENGTH_LONG).show();
			vh.setEnable(true);
			return;
		}

		// This progress tag must match the one hideDelayedProgress uses in the response callback.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_PROGRESS_RESET_PWD, false, 100);

		// keyurl from the arguments is appended to the SSL domain with nothing placed in between.
		String url = Network.getInstance().getDomainSSL() + keyurl;

		Network.getInstance()
				.jsonCommunityAppFormPost(0,url, null, null, Network.createJSONObject("reset_pwd", pwd), null, new Network.OnJsonResult() {
					@Override
					public void onJsonResult(long cmdNo, final String json , final int error) {
						// All UI work for the response is handed to runOnResume: hiding progress,
						// showing the toasts and showing the success dialog.
						runOnResume(new BaseFragment.DoItOnResume() {
							@Override
							public void doIt() {
								ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_PROGRESS_RESET_PWD);
								// Success needs both a zero transport error and a zero "code" in
								// the parsed body. Either failure shows the same reset-error toast
								// and re-enables Done.
								if (error == 0) {
									final int code = Network.parseJSONObject(json).optInt("code");
									if (code == 0) {
										showLoginDialog();
									} else {
										Toast.makeText(getActivity(), getString(R.string.error_reset_password), Toast.LENGTH_LONG).show();
										vh.setEnable(true);
									}
								} else {
									Toast.makeText(getActivity(), getString(R.string.error_reset_password), Toast.LENGTH_LONG).show();
									vh.setEnable(true);
								}
							}
						});
					}
				});


	}

	/**
	 * Only presence and the number format are checked here. Equality and the 4 to 16 length rule
	 * are left to onClickDone, so Done can be enabled for input that onClickDone will still
	 * reject.
	 */
	private void updateButtonStatus() {

		String mobileNumber = mOriginalName;
		String pwd = mEditPassword.getText().toString();
		String pwd2 = mEditPwdConfirm.getText().toString();
		if (!mobileNumber.isEmpty()
				&& mobileNumber.matches("^1\\d{10}$")
				&& !pwd.isEmpty()
				&& !pwd2.isEmpty()
				) {
			enableRightTextButton(true);
		} else {
			enableRightTextButton(false);
		}
	}

	private void showAlert(int resid, String tips) {
		ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(resid, null);
		alert.show(getFragmentManager(), tips);
	}

	private void showAlert(String msg, String tips) {
		ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null);
		alert.show(getFragmentManager(), tips);
	}


	private void showLoginDialog() {
		// The dialog is not cancelable, so it closes only through one of its two buttons. Each
		// button dismisses it before acting.
		final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_pwd_reset_success);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btn_score_cancel) {
					dlg.dismiss();
					onClickLogin();

				} else if (id == R.id.btn_score) {
					dlg.dismiss();
					doLogin();   //自动登录
				}
			}
		};

		dlg.setListener(listener);
		dlg.setCancelable(false);
		dlg.show(getFragmentManager(), "LoginDialogTip");
	}


	/**
	 * Returns to the LoginFragment found by its class-name tag, passing the number and a null
	 * password, then pops every stacked fragment. If no such LoginFragment exists, nothing
	 * happens.
	 */
	private void onClickLogin() {
		LoginFragment fragment = (LoginFragment) getActivity().getSupportFragmentManager()
				.findFragmentByTag(LoginFragment.class.getName());
		if (fragment == null) return;
		fragment.registerOver(mOriginalName, null);

		popAllStackFragments();
	}

	/**
	 * Logs in with the number and the current text of the password field, which is the value just
	 * sent as reset_pwd. The same two values are also given to LoginResult.
	 */
	private void doLogin() {
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "zplogin", false, 1000);
		Network.getInstance().login(mOriginalName, mEditPassword.getText().toString(),
				new LoginResult(this, mOriginalName, mEditPassword.getText().toString()));
	}
}
