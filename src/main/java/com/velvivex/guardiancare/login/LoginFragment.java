/*
 * Shows the login form and drives the login request. Username, password and region icon are filled
 * from Network. The login button is enabled only when the trimmed username is non-empty, the
 * password is non-empty, and the agreement box is checked, if that row is shown. Only the CN
 * region shows the agreement row. A login click first asks for permissions, then checks the
 * account format, then hands the request to Network.login with a LoginResult callback. Region
 * changes come back through onRegionChoose. A finished registration can be queued with
 * registerOver and is replayed as an automatic login when the view state is restored.
 */
package com.velvivex.guardiancare.login;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.needhelp.ScoreDialogUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.TextViewExtKt;

public class LoginFragment extends ZFragment implements LocationChooseFragment.ILocationChoose {
	/**
	 * Keys for the pending post-registration login, which is kept in the arguments bundle rather
	 * than in fields.
	 */
	private static final String ARG_KEY_REGOVER = "regover";
	private static final String ARG_KEY_USERNAME = "username";
	private static final String ARG_KEY_PASSWORD = "password";

	public static LoginFragment newInstance() {
		final Bundle args = new Bundle();
		final LoginFragment fragment = new LoginFragment();
		fragment.setArguments(args);
		return fragment;
	}
	private LinearLayout mChooseLocation;
	private ImageView mRegionImage;
	private EditText mEditUserName;
	private EditText mEditPassword;
	private LinearLayout ll_agree;
	private CheckBox cb_agree;

	private TextView tv_agree;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private Button mBtnResetPwd;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
			ScoreDialogUtils.showUseTermsDialog(getActivity());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setCustomTitle("");

		mChooseLocation = (LinearLayout) view.findViewById(R.id.chooseLocation);
		mRegionImage = (ImageView) view.findViewById(R.id.regionImage);
		mEditUserName = (EditText) view.findViewById(R.id.username);
		mEditPassword = (EditText) view.findViewById(R.id.password);
		ll_agree = (LinearLayout) view.findViewById(R.id.ll_agree);
		cb_agree = view.findViewById(R.id.cb_agree);
		tv_agree = (TextView) view.findViewById(R.id.tv_agree);
		mBtnLogin = (Button) view.findViewById(R.id.login);
		mBtnRegister = (Button) view.findViewById(R.id.register);
		mBtnResetPwd = (Button) view.findViewById(R.id.resetPassword);

		mEditPassword.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);
		TextUtility.applyPasswordShown(mEditPassword);

		mChooseLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Passing this as the target puts LocationChooseFragment in its hand-back mode,
				// which ends in onRegionChoose.
				pushZFragment(LocationChooseFragment.newInstance(LoginFragment.this));
			}

		});

		mEditUserName.addTextChangedListener(new LoginTextWatcher());
		mEditPassword.addTextChangedListener(new LoginTextWatcher());
		// The login listener is wrapped in a ViewOneClickHelper. That helper is handed to
		// LoginResult, which re-enables it once a result is handled.
		mBtnLogin.setOnClickListener(new LoginClickListener(mBtnLogin).getOneClickListener());
		mBtnRegister.setOnClickListener(new RegisterClickListener());
		mBtnResetPwd.setOnClickListener(new ResetPwdClickListener());
		// Ticking the agreement box can be the last condition the login button waits on, so the
		// button state is recomputed.
		cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				updateButtonStatus();
			}
		});

		initView();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the custom action-bar view that initView installs.
		getActionBarBaseActivity().restoreTitleCustomView();
	}

	private void initView() {
		getActionBarBaseActivity().getActionBar().setCustomView(R.layout.actionbar_login);

		final String username = Network.getInstance().getUserName();
		if (username != null) {
			mEditUserName.setText(username);
			// Puts the cursor after the prefilled name.
			mEditUserName.setSelection(username.length());
		}
		final String password = Network.getInstance().getPassword();
		if (password != null) {
			mEditPassword.setText(password);
		}
		mRegionImage.setImageResource(LocationChooseFragment.getLocationIcon(Network.getInstance().getCountry()));

		// The agreement row's visibility must be set before updateButtonStatus, since that method
		// reads it.
		if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
			ll_agree.setVisibility(View.VISIBLE);
		}else{
			ll_agree.setVisibility(View.GONE);
		}
		TextViewExtKt.setTermsPolicy(tv_agree);
		updateButtonStatus();
		checkEditImm();
	}
	
	/**
	 * Gives the username field focus and opens the keyboard. If the input method is not yet active
	 * for the field, the request is posted to run after the current layout pass. By then the
	 * fragment may be detached, which is why the activity is checked again.
	 */
	private void checkEditImm() {
		if (!mEditUserName.isFocused()) {
			mEditUserName.requestFocus();
		}

		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (null == imm) return;
		if (imm.isActive(mEditUserName)) {
			imm.showSoftInput(mEditUserName, 0);
		} else {
			mEditUserName.post(new Runnable() {
				@Override
				public void run() {
					final Activity activity = getActivity();
					if (null == activity) return;
					final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditUserName, 0);
				}
			});
		}

	}

	/**
	 * Example: a username of spaces trims to empty and disables the button. The password is not
	 * trimmed, so a single space counts as filled.
	 */
	private void updateButtonStatus() {
		final boolean enable = !(mEditUserName.getText().toString().trim().length() == 0 || mEditPassword.getText().length() == 0
		|| (ll_agree.getVisibility() == View.VISIBLE && !cb_agree.isChecked()));
		mBtnLogin.setEnabled(enable);
	}

	/**
	 * Stores the credentials in the arguments so they outlast this call until checkRegOver reads
	 * them.
	 */
	public void registerOver(final String userName, final String password) {
		getArguments().putBoolean(ARG_KEY_REGOVER, true);
		getArguments().putString(ARG_KEY_USERNAME, userName);
		getArguments().putString(ARG_KEY_PASSWORD, password);
	}

	/**
	 * Clears the pending state so the automatic login happens only once.
	 */
	private void resetRegOver() {
		getArguments().putBoolean(ARG_KEY_REGOVER, false);
		getArguments().putString(ARG_KEY_USERNAME, null);
		getArguments().putString(ARG_KEY_PASSWORD, null);
	}

	private void checkRegOver() {
		if (!getArguments().getBoolean(ARG_KEY_REGOVER)) return;
		mEditUserName.setText(getArguments().getString(ARG_KEY_USERNAME));
		mEditPassword.setText(getArguments().getString(ARG_KEY_PASSWORD));
		if(ll_agree.getVisibility() == View.VISIBLE){
		}
		// Fires the login click listener with the credentials just filled in.
		mBtnLogin.performClick();
		resetRegOver();
	}


	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);


		// After recreation with a session already logged in, MainActivity is told directly.
		// Otherwise, including on first creation, any pending registration login is replayed.
		if (savedInstanceState != null && Network.getInstance().isLoginOK()) {
			((MainActivity) getActionBarBaseActivity()).onLoginOkChanged();
		} else {
			checkRegOver();
		}
	}

	@Override
	public void onRegionChoose(final String region, final String ps) {
		Network.getInstance().saveRegion(region, ps);
	}

	/**
	 * Recomputes the login button on every edit of either field.
	 */
	private class LoginTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(final Editable s) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			updateButtonStatus();
		}

	}

	private class LoginClickListener extends ViewOneClickHelper {
		public LoginClickListener(final View view) {
			super(view);
		}

		@Override
		public void onClick(final View v) {

			final Intent intent = getActivity().getIntent();
			// Clears an NFC NDEF launch intent, so the activity's intent no longer carries that
			// action once login starts.
			if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				getActivity().setIntent(null);
			}

			askLoginPermission();
		}

		private void askLoginPermission() {
			// Login goes ahead whether permission is granted or denied. In both cases it is
			// deferred with runOnResume until the fragment is resumed again.
			requestLoginPermission(new PermissionUtility.IPermissionCallback2() {
				@Override
				public void onDenied() {
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							doLogin();
						}
					});
				}

				@Override
				public void onGranted() {
					runOnResume(new BaseFragment.DoItOnResume() {
						@Override
						public void doIt() {
							doLogin();
						}
					});
				}
			});
		}

		private void doLogin() {

			final String userName = mEditUserName.getText().toString().trim();
			boolean isEmailAddress = false;
			
			if (!userName.isEmpty() && userName.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
				isEmailAddress = true;
			}
			if(Network.getInstance().getCountry().equalsIgnoreCase(Network.DOMAIN_REGION_CN)){
				// In the CN region, a mobile number of 1 followed by ten digits is also accepted.
				if(!isEmailAddress && !userName.isEmpty() && userName.matches("^1\\d{10}$")){
					isEmailAddress = true;
				}
			}
			if (isEmailAddress == false) {
				Toast.makeText(getActivity(), R.string.input_account_error, Toast.LENGTH_LONG).show();
				updateButtonStatus();
				return;
			}
			// The "zplogin" tag must match the tag LoginResult passes to hideDelayedProgress.
			ZDialogFragment.ZProgressDialogFragment.showProgressDelay(LoginFragment.this, "zplogin", false, 1000);
			// The trimmed username is sent, but the password is sent as typed. This helper
			// instance goes to LoginResult so the button can be re-enabled.
			Network.getInstance().login(userName, mEditPassword.getText().toString(), new LoginResult(LoginFragment.this, userName, mEditPassword.getText().toString(), this));
		}

	}

		private class RegisterClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// With no target fragment, the chooser's OK saves the region and opens registration
			// with null name and password.
			pushZFragment(LocationChooseFragment.newInstance(null,null));
		}
	}

	private class ResetPwdClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {

			// Prefills the reset screen with the trimmed username.
			pushZFragment(ResetPasswordFragment.newInstance(mEditUserName.getText().toString().trim()));
		}
	}



}
