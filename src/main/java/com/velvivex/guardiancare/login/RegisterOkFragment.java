/*
 * Shows the screen that follows registration: a message built from the expiry value and the
 * account, a right-hand Login button, and a clickable "send again" button inside a line of text.
 * The three arguments travel through newInstance's Bundle and are read back in onCreate before any
 * view code uses them. Tapping the inline button sends the ACTIVATEUSER request. If the fragment
 * is not resumed when the result arrives, the result is replayed later through a DoItOnResume job,
 * so the progress dialog is hidden and the alert shown only while resumed.
 */
package com.velvivex.guardiancare.login;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ClickableMovementMethod;
import com.velvivex.itofoolibrary.common.ClickableRoundedBackgroundSpan;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

public class RegisterOkFragment extends ZFragment {

	private static final String FRAGMENT_ARG_KEY_ACCOUNT = "account";
	private static final String FRAGMENT_ARG_KEY_PWD = "password";
	private static final String FRAGMENT_ARG_KEY_EXPIRE = "expire";
	
	private String mAccount;
	private String mPassword;
	private int mExpire;

	/**
	 * The values go into the arguments Bundle, which the fragment framework restores when it
	 * recreates the fragment. onCreate reads them back under the same keys.
	 */
	public static RegisterOkFragment newInstance(String account, String pwd, int expire) {

		Bundle args = new Bundle();
		args.putString(FRAGMENT_ARG_KEY_ACCOUNT, account);
		args.putString(FRAGMENT_ARG_KEY_PWD, pwd);
		args.putInt(FRAGMENT_ARG_KEY_EXPIRE, expire);

		RegisterOkFragment fragment = new RegisterOkFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// With no arguments, the account and password stay null and the expiry stays 0. The inline
		// button then does nothing, because its click handler returns on a null account.
		if (args != null) {
			mAccount = args.getString(FRAGMENT_ARG_KEY_ACCOUNT);
			mPassword = args.getString(FRAGMENT_ARG_KEY_PWD);
			mExpire = args.getInt(FRAGMENT_ARG_KEY_EXPIRE);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.registerok, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomTitle(R.string.register_title2);
		setBackButton();
		setRightTextButton(R.string.login, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				 onClickLogin();
			}

		});

		TextView textView;
		textView = (TextView) view.findViewById(R.id.tv_verify_msg);

		
		// The format string receives the expiry first and the account second, so its placeholders
		// must follow that order.
		textView.setText(String.format( getString(R.string.register_verify_msg), mExpire, mAccount));

		textView = (TextView) view.findViewById(R.id.tv_mail_again);
		String strMailAgain = getString(R.string.register_mail_verify_again);
		// The resource text must contain the "//" marker. Its index is taken before the marker is
		// removed, and it marks where the clickable part begins because the text in front of it
		// does not move. For "Not received? //Send again", idx is 14, and after removal the span
		// covers "Send again" up to the end of the string.
		final int idx = strMailAgain.indexOf("//");
		strMailAgain  = strMailAgain.replace("//", "");
		// Without this movement method, taps on the span would not reach MyBtnSpan.onClick.
		textView.setMovementMethod(ClickableMovementMethod.getInstance());
		SpannableString ss = new SpannableString(strMailAgain);
		MyBtnSpan btnSpan = new MyBtnSpan(  getResources().getColor(R.color.actionbar_bg),
				getResources().getColor(R.color.white));
		ss.setSpan(btnSpan, idx, strMailAgain.length(), Spanned.SPAN_COMPOSING);
		textView.setText(ss);
	}
	
	protected void onClickLogin() {
		
		// The LoginFragment is looked up by a tag equal to its class name. If none is registered
		// under that tag, nothing is passed on and the fragment stack is left as it is.
		LoginFragment fragment = (LoginFragment) getActivity().getSupportFragmentManager()
				.findFragmentByTag(LoginFragment.class.getName());
		if (fragment == null) return;
		fragment.registerOver(mAccount, mPassword);
		
		popAllStackFragments();
	}
	
	private class MyBtnSpan extends ClickableRoundedBackgroundSpan {

		public MyBtnSpan(int backgroundColor, int textColor) {
			super(backgroundColor, textColor);
		}

		@Override
		public void onClick(View widget) {
			if (mAccount == null) return;
			// The "zpactive" tag must match the one onOpResult uses to hide this progress dialog.
			ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(),
					"zpactive", true);


			Network.getInstance().authDataTask(ItofooProtocol.RequestCommand.ACTIVATEUSER.getCommand(),
					"auth/service", Network.getActivateUserParameters(mAccount), new ActivateUserResult());

		}
		
		class ActivateUserResult implements Network.OnOpResult {

			/**
			 * Holds the callback's four arguments so that doIt can call onOpResult again with the
			 * same values.
			 */
			class ResActivateUserResult implements BaseFragment.DoItOnResume {
				long cmdNo;
				String protocol;
				JSONObject jsonObj;
				int error;

				@Override public void doIt() {
					onOpResult(cmdNo, protocol, jsonObj, error);
				}
				
			}
			
			@Override
			public void onOpResult(long cmdNo, String protocol, JSONObject jsonObj, int error) {
				
				// Dialogs are not touched while the fragment is not resumed. The result is stored
				// instead, and this method returns and runs again from the queued job.
				if (!isResumed()) {
					ResActivateUserResult res = new ResActivateUserResult();
					res.cmdNo = cmdNo;
					res.protocol = protocol;
					res.jsonObj = jsonObj;
					res.error = error;
					addDoItOnResumeJob(res);
					return;
				}
				ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "zpactive");
				
				// Errors 0 and 1005 both select the success message and 1014 selects the
				// already-activated message. Any other code keeps the failure text.
				int resid = R.string.register_active_email_fail;
				if (0 == error || 1005 == error) {
					resid = R.string.register_active_email_ok;
				} else if (1014 == error) {
					resid = R.string.register_actived_already;
				}
				ZDialogFragment.ZAlertDialogFragment alert = ZDialogFragment.ZAlertDialogFragment.newInstance(resid, null);
				alert.show(getFragmentManager(), "register_active_alert");
			}
		}

	}


}
