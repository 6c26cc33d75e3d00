/*
 * Receives the outcome of a Network login and shows it on the fragment that started it. Failures
 * can arrive through onLoginGet, which forwards only non-zero codes, while full results arrive
 * through onLoginResult. Both paths store the code and JSON. If the fragment is not resumed, this
 * object queues itself as a DoItOnResume job; otherwise it runs doIt at once. doIt re-enables the
 * login button, hides the "zplogin" progress and maps the code to an alert or action.
 */
package com.velvivex.guardiancare.login;

import com.velvivex.guardiancare.MainActivity;
import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.BabyEvent;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.network.Network;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LoginResult implements Network.OnLoginResult, BaseFragment.DoItOnResume {
	/**
	 * Weak, so a pending login does not hold the fragment strongly.
	 */
	private WeakReference<ZFragment> reference;
    private String account;
    private String password;
    /**
     * Null when the three-argument constructor is used, which is why doIt checks it before
     * re-enabling.
     */
    private ViewOneClickHelper mOneClickHelper;
	public LoginResult(final ZFragment activity,final String account,final String password) {
		reference = new WeakReference<ZFragment>(activity);
        this.account = account;
        this.password = password;
	}

    public LoginResult(final ZFragment activity,final String account,final String password, final ViewOneClickHelper longClickHelper) {
        reference = new WeakReference<ZFragment>(activity);
        this.account = account;
        this.password = password;
        mOneClickHelper = longClickHelper;
    }

	@Override
	public void onLoginGet(final long id, final int resultCode) {
		// A zero code here is ignored; success is handled only when onLoginResult delivers the
		// JSON.
		if (resultCode != 0) {
			onLoginResult(resultCode, null);
		}
	}

	private long mCmdNo;

	@Override
	public void onLoginTask(final long paramLong, final long cmdNo) {
		mCmdNo = cmdNo;
	}

	@Override
	public void onLoginResult(final long id, final JSONObject jsonObject, final int resultCode) {
		onLoginResult(resultCode, jsonObject);
	}

	/**
	 * These fields hold the result between its arrival and doIt, which may run later from the
	 * fragment's resume queue.
	 */
	private int mError;
	private JSONObject mJsonObj;
	private boolean mOnResume;

	private void onLoginResult(final int resultCode, final JSONObject jsonObj) {

		if (!reference.get().isResumed()) {
			// Marks the result as deferred; only a deferred success asks MainActivity for the
			// online screen.
			mOnResume = true;
			mError = resultCode;
			mJsonObj = jsonObj;
			reference.get().addDoItOnResumeJob(this);
			return;
		}
		mOnResume = false;
		mError = resultCode;
		mJsonObj = jsonObj;
		doIt();
	}

	@Override
	public void doIt() {

		if(mOneClickHelper != null) mOneClickHelper.setEnable(true);

		ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(reference.get().getFragmentManager(), "zplogin");

		onLoginError(mError, mJsonObj);
	}

	private void onLoginError(final int resultCode, final JSONObject jsonObj) {
		final ZFragment fragment = reference.get();
		switch (resultCode) {
		case 0:

			// A success handled while the fragment was already resumed takes no action here.
			if (mOnResume) {
				((MainActivity) fragment.getActionBarBaseActivity()).showOnlineFragment(true);
			}

			break;

		// protocol version mismatch
		case 9:

			ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.main_protocol_version, null).show(fragment.getFragmentManager(), "main_protocol_version");

			break;

		// account not activated
		case 1012:

			ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name,
							String.format(fragment.getString(R.string.loginerr_noactive), account),
							new ZDialogFragment.OnDialogButtonClickListener() {

								@Override
								public void doPositiveClick() {

									ZDialogFragment.ZProgressDialogFragment.showProgress(fragment.getFragmentManager(), "activateUser", true);

									User.activateUser(new User.UserChangeObserver() {

										@Override
										public void onResult(final ItofooProtocol.RequestCommand command, final int resultCode) {

											ZDialogFragment.ZProgressDialogFragment.hideProgress(fragment.getFragmentManager(), "activateUser");
										}
									});
								}

								@Override
								public void doNegativeClick() {
								}
							}).show(fragment.getFragmentManager(), "loginerr_noactive");

			break;

			// cancellation still pending until the "limited" date, otherwise falls through to the cancelled alert
			case 1108:
				// If the cancellation's "limited" date is still in the future, the alert shows
				// that date as yyyy-MM-dd and stops. A missing or past date falls through to the
				// code-1010 handling.
				final GregorianCalendar expireDate = BabyEvent.parseDateTimeValue(jsonObj.optJSONObject("limited"));
				if (expireDate != null && new GregorianCalendar().before(expireDate)) {
					ZDialogFragment.ZAlertDialogFragment.newInstance(String.format(fragment.getString(R.string.login_account_cancel_alert), account, new SimpleDateFormat("yyyy-MM-dd").format(expireDate.getTime())), null).show(fragment.getFragmentManager(), "login_cancel");
					break;
				}
			case 1010:
				ZDialogFragment.ZAlertOkCancelFragment.newInstance(R.string.app_name, String.format(fragment.getString(R.string.login_account_cancel_alert_now), account), new ZDialogFragment.OnDialogButtonClickListener() {
					@Override
					public void doPositiveClick() {
						// Re-registration follows the same region split as LocationChooseFragment,
						// with the account and password carried over.
						if(Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())){
							fragment.pushZFragment(MobileVerifyFragment.newInstance(account, password));
						}else {
							fragment.pushZFragment(RegisterFragment.newInstance(account, password));
						}
					}

					@Override
					public void doNegativeClick() {
					}
				}).show(fragment.getFragmentManager(), "loginerr_noaccount");
				break;

		default:
			// 1011 maps to the password message and 1018 to the forbidden message. Any other code
			// gets the unknown-error text inside the login_fail alert.
			int loginError = R.string.loginerr_unknown;
			if (resultCode == 1011) {
				loginError = R.string.loginerr_password;
			} else if (resultCode == 1018) {
				loginError = R.string.loginerr_forbidden;
			}

			ZDialogFragment.ZAlertDialogFragment.newInstance(fragment.getString(R.string.login_fail, fragment.getString(loginError)), null).show(fragment.getFragmentManager(), "login_fail");

			break;
		}

	}

}
