/*
 * Collects a new account's password, plus the address in e-mail mode, and checks it locally before
 * sending it to Network.registerNew together with the verified mobile and SMS code. The arguments
 * bundle fixes the mobile, the code and whether the number is already registered. onViewCreated
 * wires the segment control, the text watchers and the terms box so that every change runs
 * updateButtonStatus, which turns Done on or off. Done runs onClickDone through a one-click
 * helper, and the server result is handled on resume. Success shows a dialog that either returns
 * to LoginFragment through onClickLogin or signs in through doLogin. mSegmentControlModel.index is
 * the shared mode flag that every step reads.
 */
package com.velvivex.guardiancare.login;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.event.model.SegmentControlModel;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextViewExtKt;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * Registration screen with two modes picked by the segment control: index 0 registers the
 * pre-verified mobile with a password, and index 1 registers an email account. The Done button is
 * enabled only when the active mode's fields are filled and the terms box is checked.
 */
public class RegisterFragment extends ZFragment {

	/**
	 * Its index field is the single record of the mode; updateButtonStatus, onClickDone,
	 * onClickLogin and doLogin all branch on it, and onSaveInstanceState keeps it across
	 * re-creation.
	 */
	SegmentControlModel mSegmentControlModel;
	/**
	 * Upper bound on the e-mail account length; onClickDone checks it and also formats it into the
	 * warning text.
	 */
	private static final int MAX_ACCOUNT_LENGTH = 150;
	private WebImageView mLocationImage;
	private TextView mTextRegPhone;
	private EditText mEditRegName;
	private EditText mEditPassword;
	private EditText mEditPwdConfirm;
	/**
	 * Null when the screen was opened through the e-mail-only factory; that null hides the segment
	 * control and forces index 1 in onViewCreated.
	 */
	private String mOriginalMobile;
	private String mOriginalSMSCode;
	private static final String REGISTER_KEY_MOBILE = "mobile";
	private static final String REGISTER_KEY_SMS_CODE = "sms_code";
	private static final String REGISTER_KEY_ALREADYREGISTER = "already_register";
	/**
	 * Key under which onSaveInstanceState stores the mode index for onViewCreated to read back.
	 */
	private static final String REGISTER_KEY_CHECKEDINDEX = "checkedindex";
	private static final String REGISTER_KEY_ACCOUNT = "account";
	private static final String REGISTER_KEY_PWD = "password";
	/**
	 * Password pair used in phone mode; mEditPassword and mEditPwdConfirm serve e-mail mode, and
	 * each step picks the pair by the mode index.
	 */
	private EditText mEditPasswordPhone;
	private EditText mEditPwdConfirmPhone;
	private LinearLayout ll_register_phone;
	private LinearLayout ll_register_email;
	private LinearLayout layout_password_phone;
	private TextView alreadly_register_tip; //已经注册提示
	/**
	 * Starts from the argument and is also set true when a phone-mode registration returns 1001;
	 * while true, phone mode hides its password fields and keeps Done off.
	 */
	private boolean isAlreadyRegister;

	private LinearLayout ll_agree;
	private CheckBox cb_agree;
	private TextView tv_agree;

	/**
	 * Any edit in any field re-evaluates whether Done may be enabled.
	 */
	private class RegTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s)
		{	}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{	}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateButtonStatus();
		}
	}

	/**
	 * Returns false so the default editor action still runs; it only logs.
	 */
	private class RegTextActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			Log.d("onEditorAction", "v = " + v + ", actionId = " + actionId + ", event = " + event);
			return false;
		}
	}

	/**
	 * mobile and smsCode come from an earlier verification step and are sent with every
	 * registration, in either mode.
	 */
	public static RegisterFragment newInstance(String mobile, String smsCode, boolean bAlreadyRegister) {
		Bundle bundle = new Bundle();
		bundle.putString(REGISTER_KEY_MOBILE, mobile);
		bundle.putString(REGISTER_KEY_SMS_CODE, smsCode);
		bundle.putBoolean(REGISTER_KEY_ALREADYREGISTER, bAlreadyRegister);
		RegisterFragment f = new RegisterFragment();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * E-mail registration without a verified mobile (regions other than CN), prefilled with the
	 * account and password typed on the login screen.
	 */
	public static RegisterFragment newInstance(String account, String pwd) {
		// Builds on the three-argument factory with a null mobile, which onViewCreated treats as
		// e-mail-only, then adds the prefill values to that same bundle.
		RegisterFragment f = newInstance(null, null, false);
		f.getArguments().putString(REGISTER_KEY_ACCOUNT, account);
		f.getArguments().putString(REGISTER_KEY_PWD, pwd);
		return f;
	}

	/**
	 * Reads the factory arguments once; with no arguments the fields stay null and false, which
	 * later selects e-mail-only mode.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mOriginalMobile = args.getString(REGISTER_KEY_MOBILE);
			mOriginalSMSCode = args.getString(REGISTER_KEY_SMS_CODE);
			isAlreadyRegister = args.getBoolean(REGISTER_KEY_ALREADYREGISTER, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.register_ali, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		super.setCustomTitle(R.string.register_title);
		super.setBackButton();
		// The Done button belongs to the activity's action bar, not to this layout, and the helper
		// handed to onClickDone has to be set enabled again before another tap is taken.
		super.getActionBarBaseActivity().showTextButton(R.string.done);
		super.getActionBarBaseActivity().getTextButton().setOnClickListener(
				new ViewOneClickHelper(getActionBarBaseActivity().getTextButton()){
					@Override
					public void onClick(View v) {
						onClickDone(this);
					}
				}.getOneClickListener()
		);
		// Done starts disabled and is turned on only by updateButtonStatus.
		super.enableRightTextButton(false);

		mSegmentControlModel = new SegmentControlModel();
		mSegmentControlModel.initWidget(view, R.id.reasonindex,
				new SegmentControlModel.ISegmentCheckedChanged() {
					@Override
					public void onCheckedChanged(int checkedIndex) {
						// Switching modes clears the other mode's password fields so stale input
						// is not submitted. In phone mode with an existing registration, Done
						// stays disabled and the login hint is shown instead.
						if (checkedIndex == 0) {
							ll_register_phone.setVisibility(View.VISIBLE);
							ll_register_email.setVisibility(View.GONE);
							if (isAlreadyRegister) {
								layout_password_phone.setVisibility(View.GONE);
								alreadly_register_tip.setVisibility(View.VISIBLE);
							    enableRightTextButton(false);
							} else {
								layout_password_phone.setVisibility(View.VISIBLE);
								alreadly_register_tip.setVisibility(View.GONE);
								updateButtonStatus();
							}
							// This clearing runs after the visibility switch; once the watchers
							// are attached, clearing a non-empty field fires its watcher, so Done
							// is checked again against the empty text.
							mEditPasswordPhone.setText("");
							mEditPwdConfirmPhone.setText("");

						} else {
							ll_register_phone.setVisibility(View.GONE);
							ll_register_email.setVisibility(View.VISIBLE);
							updateButtonStatus();
							mEditRegName.setText("");
							mEditPassword.setText("");
							mEditPwdConfirm.setText("");
						}
					}
				});

		mLocationImage = view.findViewById(R.id.location_image);
		mTextRegPhone = view.findViewById(R.id.regphone);
		mEditRegName = view.findViewById(R.id.regname);
		mEditPassword = view.findViewById(R.id.password);
		mEditPwdConfirm = view.findViewById(R.id.passwordConfirm);

		mEditPasswordPhone = view.findViewById(R.id.passwordPhone);
		mEditPwdConfirmPhone = view.findViewById(R.id.passwordConfirmPhone);

		ll_register_phone = view.findViewById(R.id.ll_register_phone);
		ll_register_email = view.findViewById(R.id.ll_register_email);

		layout_password_phone = view.findViewById(R.id.layout_password_phone);
		alreadly_register_tip = view.findViewById(R.id.alreadly_register_tip);

		ll_agree = view.findViewById(R.id.ll_agree);
		cb_agree = view.findViewById(R.id.cb_agree);
		tv_agree = view.findViewById(R.id.tv_agree);
		TextViewExtKt.setTermsPolicy(tv_agree);// 激活服务条款和隐私声明的超连接

		// Restores the selected tab before flush, so the view shows the mode that was active
		// before re-creation.
		if (savedInstanceState != null) {
			mSegmentControlModel.index = savedInstanceState.getInt(REGISTER_KEY_CHECKEDINDEX);
		}
		if (mOriginalMobile == null) {
			// Without a verified mobile only the e-mail mode is offered.
			mSegmentControlModel.index = 1;
			view.findViewById(R.id.reasonindex).setVisibility(View.GONE);
		}
		mSegmentControlModel.flush();
		// Prefill happens only on first creation; after re-creation the text restored into the
		// fields is kept instead of the login-screen values.
		if (mOriginalMobile == null && savedInstanceState == null) {
			mEditRegName.setText(getArguments().getString(REGISTER_KEY_ACCOUNT));
			mEditPassword.setText(getArguments().getString(REGISTER_KEY_PWD));
		}

		mEditPassword.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);
		mEditPwdConfirm.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);

		mEditPasswordPhone.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);
		mEditPwdConfirmPhone.setTextAppearance(getActivity(), R.style.AppBaseTheme_editable);

		// Shows the flag icon for the region currently stored in Network, as resolved by
		// LocationChooseFragment.
		int iconResId = LocationChooseFragment.getLocationIcon(Network.getInstance().getCountry());
		mLocationImage.setImageResource(iconResId);

		// Sets the first phone-mode layout from the argument; the segment callback and the 1001
		// result repeat the same switch later.
		if (isAlreadyRegister) {
			layout_password_phone.setVisibility(View.GONE);
			alreadly_register_tip.setVisibility(View.VISIBLE);
		} else {
			layout_password_phone.setVisibility(View.VISIBLE);
			alreadly_register_tip.setVisibility(View.GONE);
		}
		mTextRegPhone.setText(getString(R.string.mobile_phone_number) + mOriginalMobile);

		// The hint must contain the login_key text in every locale, because the span range comes
		// from its first index; for example, a key found at index 10 with length 4 covers 10 to
		// 14.
		String str = getString(R.string.login_or_email_register);
		SpannableString span1 = new SpannableString(str);
		String key = getString(R.string.login_key);

			// The login link covers the first occurrence of the login_key text inside the hint
			// string.
			span1.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					onClickLogin();
				}
			}, str.indexOf(key), str.indexOf(key) + key.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		alreadly_register_tip.setText(span1);
		// LinkMovementMethod is what passes taps to the ClickableSpan; without it the login link
		// would not respond.
		alreadly_register_tip.setMovementMethod(LinkMovementMethod.getInstance());
		// A fully transparent highlight hides the tap highlight on the link.
		alreadly_register_tip.setHighlightColor(Color.parseColor("#00000000"));

		// Each field gets its own watcher instance, and every one of them only calls
		// updateButtonStatus, so the fields of both modes drive Done whichever mode is showing.
		mEditRegName.addTextChangedListener(new RegTextWatcher());
		mEditPassword.addTextChangedListener(new RegTextWatcher());
		mEditPwdConfirm.addTextChangedListener(new RegTextWatcher());
		mEditPasswordPhone.addTextChangedListener(new RegTextWatcher());
		mEditPwdConfirmPhone.addTextChangedListener(new RegTextWatcher());

		mEditRegName.setOnEditorActionListener(new RegTextActionListener());
		mEditPassword.setOnEditorActionListener(new RegTextActionListener());
		mEditPwdConfirm.setOnEditorActionListener(new RegTextActionListener());
		mEditPasswordPhone.setOnEditorActionListener(new RegTextActionListener());
		mEditPwdConfirmPhone.setOnEditorActionListener(new RegTextActionListener());

		// The terms box is the other input to Done besides the fields; ticking or unticking it
		// re-checks them at once.
		cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateButtonStatus();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tab index is saved; field contents are left to the views' own state handling.
		outState.putInt(REGISTER_KEY_CHECKEDINDEX, mSegmentControlModel.index);
	}

	/**
	 * Empty-field checks use the raw text, except the email name, which is trimmed first.
	 * Passwords are not compared here; that happens in onClickDone.
	 */
	private void updateButtonStatus() {
		boolean enable = true;
		// Example: in phone mode with abcd in both password fields and the box ticked, enable
		// stays true; an empty confirm field or an unticked box makes it false.
		if (mSegmentControlModel.index == 0) {
			String pwdphone = mEditPasswordPhone.getText().toString();
			String pwdconfirmphone = mEditPwdConfirmPhone.getText().toString();
			if (pwdphone == null || pwdphone.length() == 0
					|| pwdconfirmphone == null || pwdconfirmphone.length() == 0 ||!cb_agree.isChecked()) {
				enable = false;
			}
		} else {
			String regname = mEditRegName.getText().toString().trim();
			String pwd = mEditPassword.getText().toString();
			String pwdconfirm = mEditPwdConfirm.getText().toString();
			if (regname == null || regname.length() == 0
					|| pwd == null || pwd.length() == 0
					|| pwdconfirm == null || pwdconfirm.length() == 0
					|| !cb_agree.isChecked()) {
				enable = false;
			}
		}
		enableRightTextButton(enable);
	}

	/**
	 * Each validation failure that shows a toast re-enables the one-click helper so the user can
	 * retry. The silent returns on empty input leave it disabled, which relies on
	 * updateButtonStatus having already blocked those cases.
	 */
	protected void onClickDone(ViewOneClickHelper helper) {
		String regname;
		// Phone mode registers under the verified mobile; only e-mail mode reads and checks the
		// typed address.
		if (mSegmentControlModel.index == 0) {
			regname = mOriginalMobile;
			if (regname == null || regname.length() == 0) {
				return;
			}
		} else {
			regname = mEditRegName.getText().toString().trim();
			if (regname == null || regname.length() == 0) {
				return;
			}
			if (!regname.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
				Toast.makeText(getActivity(), R.string.input_email_error, Toast.LENGTH_LONG).show();
				helper.setEnable(true);
				return;
			}
			// The length check follows the format check, so an over-long malformed address gets
			// the format toast; with the limit at 150, a valid address of 151 characters is
			// refused.
			if (regname.length() > MAX_ACCOUNT_LENGTH) {
				String warning = String.format(getString(R.string.register_fail_name_lenwarning), MAX_ACCOUNT_LENGTH);
				Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
				helper.setEnable(true);
				return;
			}
		}

		// Defaults to the email-mode fields, then switches to the phone fields when index is 0.
		String password = mEditPassword.getText().toString();
		String passwordconfirm = mEditPwdConfirm.getText().toString();

		if (mSegmentControlModel.index == 0) {
			password = mEditPasswordPhone.getText().toString();
			passwordconfirm = mEditPwdConfirmPhone.getText().toString();
		}

		if (password == null || password.length() == 0) {
			return;
		}
		if (passwordconfirm == null || passwordconfirm.length() == 0) {
			return;
		}
		// The mismatch is tested before length, so abc against abd reports the mismatch rather
		// than the short length.
		if (!password.equals(passwordconfirm)) {
			Toast.makeText(getActivity(), R.string.register_fail_pwd_dismatch, Toast.LENGTH_LONG).show();
			helper.setEnable(true);
			return;
		}

		// Allowed password length is 4 through 16 characters inclusive.
		if (password.length() < 4 || password.length() > 16) {
			// Example: abc with 3 characters and any 17-character password are refused, while abcd
			// passes.
			Toast.makeText(getActivity(), R.string.register_fail_pwd_lenwarning, Toast.LENGTH_LONG).show();
			helper.setEnable(true);
			return;
		}

		// The progress dialog appears only if the request takes longer than 1000 ms. The same tag
		// is used to hide it in the result handler.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "zpregister", false, 1000L);
		// Sends regname and password as chosen above, two empty strings, and the argument mobile
		// and SMS code, which are null in e-mail-only mode.
		Network.getInstance().registerNew(regname, password, "", "", mOriginalMobile, mOriginalSMSCode, new Network.OnRegisterResult() {
			@Override
			public void onRegisterResult(long requestId, final JSONObject jsonObj, final int error) {
				// The result is handled only once the fragment is resumed, so fragment-manager
				// calls are not made while it is paused.
				runOnResume(new BaseFragment.DoItOnResume() {
					@Override
					public void doIt() {
						// The dialog is hidden and the helper re-enabled before any branch, so
						// every outcome leaves Done tappable again and the delayed dialog does not
						// stay up.
						ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "zpregister");
						helper.setEnable(true);

						if (error == 0) {
							showLoginDialog();
						}
						else if (1005 == error) {
							if (mSegmentControlModel.index == 0) {
								showLoginDialog();

							} else {
								// expire falls back to 0 when the response lacks it; the address
								// and password are read again from the fields, not taken from the
								// values that were sent.
								int expiratetime = Network.parseIntValue(jsonObj, "expire", 0);
								pushZFragment(
										RegisterOkFragment.newInstance(
												mEditRegName.getText().toString().trim(), mEditPassword.getText().toString(), expiratetime
										)
								);
							}
						}
						else if (1006 == error) {
							// 1006, 1007 and 1008 each map to a fixed message and share the
							// RegisterAlert tag with the general alert below.
							showAlert(getString(R.string.error_picture_code), "RegisterAlert");
						}
						else if (1007 == error) {
							showAlert(getString(R.string.error_verify_code), "RegisterAlert");
						}
						else if (1008 == error) {
							showAlert(getString(R.string.phone_number_bounded), "RegisterAlert");
						}
						else if (1108 == error) {
							// Code 1108 expects a "limited" date object in the response, and the
							// alert shows it as yyyy-MM-dd.
							JSONObject jsonLimit = jsonObj.optJSONObject("limited");
							GregorianCalendar calendar = BabyEvent.parseDateTimeValue(jsonLimit);
							SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd");
							showAlert(getString(R.string.register_account_cancel_alert, sFormat.format(calendar.getTime())), "RegisterAlert");
						}
						else {
							String alretStr;
							if (1001 == error) {
								// An existing phone account does not produce an alert. The screen
								// switches to the already-registered state, the password fields
								// are hidden, Done is disabled, and the handler returns early.
								if (mSegmentControlModel.index == 0) {
									isAlreadyRegister = true;
									if (layout_password_phone != null) {
										layout_password_phone.setVisibility(View.GONE);
										alreadly_register_tip.setVisibility(View.VISIBLE);
										enableRightTextButton(false);
									}
									return;
								} else {
									alretStr = getActivity().getResources().getString(R.string.register_fail_existaccount);
								}
							}else {
								// Any code not handled above ends in the general failure alert.
								alretStr = getActivity().getResources().getString(R.string.register_fail_unknown);
							}
							ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(alretStr, null);
							dlg.show(getFragmentManager(), "RegisterAlert");
						}
					}
				});
			}
		});
	}

	/**
	 * The second argument is the fragment tag for the dialog, not its title.
	 */
	private void showAlert(String msg, String str) {
		ZDialogFragment.ZAlertDialogFragment.newInstance(msg, null).show(getFragmentManager(), str);
	}

	/**
	 * Success dialog that cannot be cancelled: one button returns to the login screen with the
	 * account name, and the other logs in straight away with the entered password.
	 */
	private void showLoginDialog() {
		final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_phone_register_success);
		dlg.setListener(new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btn_score_cancel) {
					dlg.dismiss();
					RegisterFragment.this.onClickLogin();
				} else if (id == R.id.btn_score) {
					dlg.dismiss();
					RegisterFragment.this.doLogin();
				}
			}
		});
		dlg.setCancelable(false);
		dlg.show(getFragmentManager(), "LoginDialogTip");
	}

	/**
	 * This does nothing unless a LoginFragment tagged with its class name is in the activity's
	 * fragment manager. Otherwise it passes the account name there and pops this flow off the
	 * stack.
	 */
	private void onClickLogin() {
		LoginFragment loginFragment = (LoginFragment)getActivity().getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
		if (loginFragment == null) {
			return;
		}
		String regname;
		if (mSegmentControlModel.index == 0) {
			regname = mOriginalMobile;
		} else {
			regname = mEditRegName.getText().toString().trim();
		}

		// The account name is passed with null as the second argument.
		loginFragment.registerOver(regname, null);
		popAllStackFragments();
	}

	/**
	 * Signs in with the details just registered, showing the zplogin progress after 1000 ms and
	 * handing this fragment, the id and the password to a LoginResult callback.
	 */
	private void doLogin() {
		// The account is chosen as in onClickLogin: the verified mobile in phone mode, the trimmed
		// address otherwise.
		String id;
		if (mSegmentControlModel.index == 0) {
			id = mOriginalMobile;
		} else {
			id = mEditRegName.getText().toString().trim();
		}

		// The password is taken from the fields of the active mode, in the same way as in
		// onClickDone.
		String pwd = mEditPasswordPhone.getText().toString();
		if (mSegmentControlModel.index != 0) {
			pwd = mEditPassword.getText().toString();
		}

		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "zplogin", false, 1000L);
		Network.getInstance().login(id, pwd, new LoginResult(this, id, pwd));
	}
}
