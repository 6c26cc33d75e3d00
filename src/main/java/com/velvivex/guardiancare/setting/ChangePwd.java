/*
 * Runs a change-password screen with old, new and repeated new password fields. The OK button
 * stays enabled only while all three fields are non-empty. On click it checks the new password's
 * length, that the repeat matches, and that the old password equals the one held by Network, then
 * asks a User object to change it and shows a progress dialog. The User object reports back
 * through onResult; results that arrive while paused are queued and replayed on resume. On success
 * the new password is stored in Network and the screen closes itself.
 */
package com.velvivex.guardiancare.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velvivex.guardiancare.R;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.TextUtility;

public class ChangePwd extends ZFragment implements User.UserChangeObserver {

	private EditText mOldPwd = null;
	private EditText mNewPwd = null;
	private EditText mNewPwdAgain = null;
	private Button mBtnOk = null;
	/**
	 * Created in onCreate; this instance's observer callbacks arrive in onResult.
	 */
	private User mUser = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mUser = new User();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_changepwd, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setCustomTitle(R.string.setting_chngpwd_title);
		setBackButton();
		restoreBarRight();
		
		mOldPwd = (EditText)view.findViewById(R.id.oldpwd);
		mNewPwd = (EditText)view.findViewById(R.id.newpwd);
		mNewPwdAgain = (EditText)view.findViewById(R.id.newpwdagain);
		// Looked up before the watchers are added: applyPasswordShown sets the text again, which
		// runs the watcher.
		mBtnOk = (Button)view.findViewById(R.id.ok);

		EditTextWatcher watcher = new EditTextWatcher();
		mOldPwd.addTextChangedListener(watcher);
		mNewPwd.addTextChangedListener(watcher);
		mNewPwdAgain.addTextChangedListener(watcher);
		
		TextUtility.applyTextSizeSetting(mOldPwd);
		TextUtility.applyTextSizeSetting(mNewPwd);
		TextUtility.applyTextSizeSetting(mNewPwdAgain);
		
		TextUtility.applyPasswordShown(mOldPwd);
		TextUtility.applyPasswordShown(mNewPwd);
		TextUtility.applyPasswordShown(mNewPwdAgain);
		
		// Set after the calls above that can trigger the watcher, so the button starts disabled
		// whatever they set.
		mBtnOk.setEnabled(false);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Kept in a field so onResult can store it once the server confirms the change.
				mNewPassword = mNewPwd.getText().toString();
				// Accepted length is 4 to 16 inclusive: "abc" (3) is rejected, and a 16-character
				// password passes.
				if(mNewPassword.length()<4 || mNewPassword.length()>16){
					Toast.makeText(getActivity(), R.string.register_fail_pwd_lenwarning, Toast.LENGTH_LONG).show();
					return;
				}
				if(!mNewPassword.equals(mNewPwdAgain.getText().toString())){
					Toast.makeText(getActivity(), R.string.setting_chngpwd_notmatch, Toast.LENGTH_LONG).show();
					return;
				}
				// Exact, case-sensitive comparison against the password Network currently holds.
				if(mOldPwd.getText().toString().compareTo(Network.getInstance().getPassword())!=0){
					Toast.makeText(getActivity(), R.string.setting_account_errpassword, Toast.LENGTH_LONG).show();
					return;
				}

				//设置密码
				mUser.changePassword(mNewPassword);
				// The "changePwd" tag must match the hideProgress call in onResult.
				ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "changePwd", true);
			}
		});

		mOldPwd.requestFocus();
		showSoftInput(mOldPwd);
		
		// Registered here and removed in onDestroyView, so callbacks only reach a screen that has
		// views.
		mUser.addObserver(this);
	}
	
	@Override
	public void onDestroyView() {
		mUser.removeObserver(this);
		super.onDestroyView();
	}

	private String mNewPassword = null;
	@Override
	public void onResult(ItofooProtocol.RequestCommand command, int errorCode) {
		// While not resumed the result is wrapped in ResOnError and queued; its doIt calls
		// onResult again with the same command and code.
		if(!isResumed()){
			ResOnError r = new ResOnError();
			r.command = command;
			r.errorCode = errorCode;
			addDoItOnResumeJob(r);
			return;
		}
		
		// Only EDITUSER results are handled; other commands are ignored.
		if(command == ItofooProtocol.RequestCommand.EDITUSER){
			ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "changePwd");
			if(errorCode==0){
				// Updating Network means a later old-password check compares against the new
				// value.
				Network.getInstance().setPassword(mNewPassword);
				Toast.makeText(getActivity(), R.string.setting_chngpwd_ok, Toast.LENGTH_LONG).show();
				popSelfFragment();
			}else{
				Toast.makeText(getActivity(), R.string.setting_chngpwd_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class EditTextWatcher implements TextWatcher {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only checks that each field has at least one character; length and match rules are
			// enforced on click.
			if(mOldPwd.getText().length()>=1 && mNewPwd.getText().length()>=1 && mNewPwdAgain.getText().length()>=1){
				mBtnOk.setEnabled(true);
			}else{
				mBtnOk.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * Carries a deferred result so it can be replayed through onResult.
	 */
	class ResOnError implements BaseFragment.DoItOnResume{
		ItofooProtocol.RequestCommand command;
		int errorCode;
		@Override
		public void doIt(){
			onResult(command, errorCode);
		}
	}
}
