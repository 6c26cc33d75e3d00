/*
 * Builds the settings screen for one baby as a list of rows: head icon, notification, share,
 * export and interface pages, and a row that ends the guardian relationship. The rows are keyed by
 * the baby id passed in the fragment arguments. The cached BabyInformation is replaced by BabyData
 * callbacks, and each replacement retitles the screen and redraws the list once the fragment is
 * resumed. Ending the relationship runs a confirm dialog, a password check, a progress dialog,
 * then NotificationSettings.breakGuardianRelation, whose result arrives in onBreakRelationshipRes.
 * Observers added in onViewCreated are removed in onDestroyView.
 */
package com.velvivex.guardiancare.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.login.ResetPasswordFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.regular.NewBabyFragment;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.NotificationSettings;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ToastUtil;

import java.util.ArrayList;

public class PersonalSetting extends ZFragment implements NotificationSettings.GuardianRelationObserver,
													NewBabyFragment.INewBabyCallback, BabyData.BabyProfileDelegate{
	
	/**
	 * Bundle key under which newInstance stores the baby id that onCreate reads back.
	 */
	private final static String ARG_PERSONALSETTING_KEY = "babyId";
	/**
	 * Id taken from the arguments; 0 skips the cache lookup in onCreate, but the id is still used
	 * for the query and for every pushed page.
	 */
	private int mBabyId;
	/**
	 * Latest known profile, which may stay null until a callback supplies one; the rows read it
	 * each time they are drawn.
	 */
	private BabyInformation mBabyInfo;
	
	private ZListView mZListView;
	/**
	 * Rows are added only in onCreate, in display order, so recreating the view in onViewCreated
	 * reuses them instead of adding duplicates.
	 */
	private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();

	/**
	 * Puts the id in the arguments Bundle, so it is restored when the system recreates the
	 * fragment; a constructor parameter would be lost.
	 */
	public static PersonalSetting newInstance(int babyId)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_PERSONALSETTING_KEY, babyId);
		
		PersonalSetting fragment = new PersonalSetting();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBabyId = getArguments().getInt(ARG_PERSONALSETTING_KEY);
		if(mBabyId != 0)
		{
			// Seeds the profile from the local cache, so the title and rows can be drawn before
			// the query in onViewCreated is answered.
			mBabyInfo = BabyData.getInstance().getBabyById(mBabyId);
		}
		
		// UI for baby
		mItems.add(new PersonalChildHeadIconItem());
		
		// Each page row forwards the same baby id to the fragment it pushes.
		mItems.add(new ZListView.ZListSingleLineItem(R.string.push_setting, 0){

			@Override
			public void onClick() {
				pushZFragment(NotificationSetting.newInstance(mBabyId));
			}		
		});
		
		// share setting
		mItems.add(new ZListView.ZListSingleLineItem(R.string.share_setting, 0){

			@Override
			public void onClick() {
				pushZFragment(SharedSettingFragment.newInstance(mBabyId));
			}
		});
		
		// export setting
		mItems.add(new ZListView.ZListSingleLineItem(R.string.export_setting, 0){

			@Override
			public void onClick() {
				pushZFragment(ExportSetting.newInstance(mBabyId));
			}
		});
		
		mItems.add(new SItemMenuSetting());//界面设置
		
		// remove the baby's guardian relationship
		mItems.add(new PersonalSettingTerminateItem());
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {			
	
		return inflater.inflate(R.layout.listview, container, false);
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);	
	
		// The title uses whatever profile onCreate found, and it is set again after each refresh.
		setBabyTitle();
		
		setBackButton();
		restoreBarRight();
			
		ListView listView = (ListView)view.findViewById(R.id.list);
		// Wraps the layout's ListView around the rows built in onCreate.
		mZListView = new ZListView(listView, mItems, 23);
		
		// Registering before the query is sent means the observer and delegate are already in
		// place when results come back.
		NotificationSettings.sInstance.registerGuardianRelationObserver(this);

		BabyData.getInstance().addBabyProfileDelegate(this);
		// Requests fresh data for this baby; on success, onQueryBaby reloads the profile from
		// BabyList.
		BabyData.query(mBabyId);
	}
	
	
	@Override
	public void onDestroyView() {
		// Removes both registrations made in onViewCreated, so no later callback reaches this
		// fragment through them after its view is gone.
		BabyData.getInstance().removeBabyProfileDelegate(this);
		
		NotificationSettings.sInstance.unregisterGuardianRelationObserver(this);
		super.onDestroyView();
	}
	
	private void setBabyTitle()
	{
		// Leaves the current title unchanged when the name is unknown.
		if(mBabyInfo != null && mBabyInfo._name != null)
		{
			setCustomTitle(mBabyInfo._name);
		}
	}
	
	
	/**
	 * Takes the supplied profile as is and schedules a redraw.
	 */
	@Override
	public void onNewBabyInfo(BabyInformation babyInfo) {
		mBabyInfo = babyInfo;
		resetBabyInfo();
	}
	
	private void resetBabyInfo() {
		
		// Deferred through runOnResume, so the title and the list are only updated while the
		// fragment is resumed.
		runOnResume(new BaseFragment.DoItOnResume(){

			@Override
			public void doIt() {
				setBabyTitle();
				mZListView.notifyDataSetChanged();
			}	
		});
	}
	
	@Override
	public void onQueryBaby(int id, int ret) {
		
		// Only a zero result counts as success; the profile is read from BabyList for mBabyId
		// rather than taken from the callback, and a missing entry keeps the old profile.
		if(ret == 0)
		{
			final BabyInformation babyInfo = BabyList.getInstance().getBabyById(mBabyId);
			if(babyInfo != null)
			{
				mBabyInfo = babyInfo;
				resetBabyInfo();
			}
		}
		
	}
	
	/**
	 * Holds a break-relationship result so it can be replayed through onBreakRelationshipRes on
	 * resume.
	 */
	class ResOnResult implements BaseFragment.DoItOnResume {
		int babyId;
		int errorCode;
		@Override
		public void doIt() {
			onBreakRelationshipRes(babyId, errorCode);
		}
	}
	
	@Override
	public void onBreakRelationshipRes(int babyId, int err) {
		
		// Instead of showing dialogs and toasts while paused, the result is queued and handled
		// again from the top once the fragment resumes.
		if (!isResumed()) {
			ResOnResult r = new ResOnResult();
			r.babyId = babyId;
			r.errorCode = err;
			addDoItOnResumeJob(r);
			return;
		}
		
		// Results for other babies are ignored, and the progress dialog stays open for them.
		if(babyId != mBabyId)
			return;
		
		// Uses the same tag as removeGuardianRelationship, so this closes that progress dialog.
		ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "personalSetting");
		switch(err)
		{
		// Zero is success: the baby is removed from BabyData and this page is popped before the
		// toast is shown.
		case 0:
			BabyData.getInstance().removeBaby(mBabyId);
			popSelfFragment();
			
			
			String info =
					String.format(getResources().getString(
							R.string.setting_break_guardianok), mBabyInfo._name);
			Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
			break;
		
		// -4 shows the no-permission message, the same one the button shows to a guardian who is
		// not primary.
		case -4:
			info = String.format(getResources().getString(R.string.setting_break_guardiannoperm), getBabyName());
			Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
			
			break;
		
		// Any other code gets the generic failure message.
		default:
			Toast.makeText(getActivity(), R.string.setting_break_guardianfailed, Toast.LENGTH_LONG).show();
			
			break;	
			
		}
		
	}
	
	/**
	 * Returning an empty string keeps the format calls from printing "null" when the profile or
	 * the name is missing.
	 */
	private String getBabyName() {
			if(mBabyInfo != null && mBabyInfo._name != null)
				return mBabyInfo._name;
			return "";
	}


	/**
	 * Compares the primary guardian with the logged-in user name, ignoring case; a missing profile
	 * or missing primary guardian counts as not primary.
	 */
	private boolean isUserPrimaryGuardian() {
			if(mBabyInfo == null || mBabyInfo._primaryGuardian == null)
				return false;
			return mBabyInfo._primaryGuardian.equalsIgnoreCase(
					Network.getInstance().getUserName());
	}
	
	/**
	 * Top row showing the baby's picture and, when the baby belongs to a community, the community
	 * name.
	 */
	private class PersonalChildHeadIconItem extends  ZListView.ZListItem {

		@Override
		public View getView(LayoutInflater infalter) {
			
			View  v =  infalter.inflate(R.layout.setting_personal_headicon, null);
			
			ViewHolder holder = new ViewHolder();
			holder.webImageView = (WebImageView) v.findViewById(R.id.picture);
			holder.communityLayer = v.findViewById(R.id.communityLayer);
			holder.textView = (TextView) v.findViewById(R.id.communityText);
			
			// Only the picture is set here; the community label is set only in refillView.
			BabyUtility.displayBabyImageView(mBabyInfo, holder.webImageView);
			
			v.setTag(holder);
			return v;
		}

		@Override
		public int getItemViewType() {
			return 22;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void onClick() {
			
			
		}

		@Override
		public void refillView(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			
			BabyUtility.displayBabyImageView(mBabyInfo, holder.webImageView);
			// A positive community id shows the name layer; otherwise the text is cleared and the
			// layer is removed from the layout, so a reused view never keeps an old name.
			if(mBabyInfo._communityId > 0) {
				holder.textView.setText(mBabyInfo._communityName);
				holder.communityLayer.setVisibility(View.VISIBLE);
			} else {
				holder.textView.setText(null);
				holder.communityLayer.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Child views cached as the row's tag, so refillView can skip findViewById.
		 */
		public final class ViewHolder {
			WebImageView webImageView;
			View communityLayer;
			TextView textView;
		}
			
	}
	
	/**
	 * Row with the remove-relationship button and a text that explains who the guardians are.
	 */
	public class PersonalSettingTerminateItem extends ZListView.ZListItem {
		
		private class ViewHolder {
			Button button;
			TextView info;
		}
		
		@Override
		public View getView(LayoutInflater inflater) {
			
			View view = inflater.inflate(R.layout.setting_personal_terminate, null);			
			
			ViewHolder holder = new ViewHolder();
			holder.button = (Button) view.findViewById(R.id.item_button);
			holder.info = (TextView)view.findViewById(R.id.item_info);
			
			// The enabled state is fixed when the view is inflated; the click handler checks the
			// role again, because the profile may have changed since then.
			if(isUserPrimaryGuardian()) {
				holder.button.setEnabled(true);
			} else {
				holder.button.setEnabled(false);
			}
				
			holder.button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Ignores clicks once the fragment has no view.
					if(PersonalSetting.this.getView() == null)
						return;
					if (!isUserPrimaryGuardian()) {
						String info =
								String.format(getResources().getString(
										R.string.setting_break_guardiannoperm),
										getBabyName());
						Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
						return;
					}  
	        		
					// Yes leads on to the password dialog, and No does nothing.
					ZDialogFragment.OnDialogButtonClickListener listener = new ZDialogFragment.OnDialogButtonClickListener() {	
						
						@Override
						public void doPositiveClick() {
							showVerifyPasswordDialog();
						}
						
						@Override
						public void doNegativeClick() {
						}
					};
					
					String delRelationAlert = String.format(getString(R.string.setting_break_guardian_alert), getBabyName());
					ZDialogFragment.ZAlertOkCancelFragment fragment = 
							ZDialogFragment.ZAlertOkCancelFragment.newInstance( R.string.app_name, delRelationAlert, R.string.yes, R.string.no, listener);
					fragment.show(getFragmentManager(), "confirmdialog");
				}
			});
			
			view.setTag(holder);
			return view;
			
		}
		
		@Override
		public void refillView(View v) {
			
			ViewHolder holder = (ViewHolder) v.getTag();
			String infoText;
			// A primary guardian sees the main text with the baby name twice; anyone else sees
			// their own relation plus either the primary guardian's relation or, when that is
			// empty, the primary guardian's user name.
			if(isUserPrimaryGuardian()) {
				infoText = getResources().getString(R.string.setting_break_main_releation);	
				holder.info.setText(String.format(infoText, getBabyName(), getBabyName()));
			} else {
				String relation = BabyUtility.getGuardianRelation(getActivity(), mBabyInfo._relation);
				if(!TextUtils.isEmpty(mBabyInfo._primaryRelation)) {
					String primaryRelationship = BabyUtility.getGuardianRelation(getActivity(), mBabyInfo._primaryRelation);
					infoText = getResources().getString(R.string.setting_break_other_releation);	
					holder.info.setText(String.format(infoText, getBabyName(), relation, getBabyName(),
							getBabyName(), primaryRelationship));
				} else {
					infoText = getResources().getString(R.string.setting_break_other_releation_empty);
					holder.info.setText(String.format(infoText, getBabyName(), relation, getBabyName(),
							mBabyInfo._primaryGuardian));
				}
			}
		}
		
		@Override
		public void onClick() {
		}
		
		@Override
		public int getItemViewType() {
			return 21;
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
	}

	/**
	 * ----------------------------------------------------------------------
	 * Setting Item: Interface
	 * ----------------------------------------------------------------------
	 */
	private class SItemMenuSetting extends ZListView.ZListSingleLineItem {
		
		/**
		 * Sets the inherited title field directly instead of passing it to the constructor, as the
		 * other rows do.
		 */
		public SItemMenuSetting() {
			mTitleId = R.string.setting_interface;
		}

		@Override
		public void onClick() {
			
			// Skips the push when no action-bar activity is attached.
			if(getActionBarBaseActivity() == null)
				return;
			pushZFragment(InterfaceSettingFragment.newInstance(mBabyId));
		}
	}
	/**
	 * Second confirmation step: asks for the account password and only continues to
	 * removeGuardianRelationship when it matches.
	 */
	private void showVerifyPasswordDialog()
	{
		ZDialogFragment.OnTextDialogButtonClickListener delGuardianListener = new ZDialogFragment.OnTextDialogButtonClickListener() {	
			
			@Override
			public void doPositiveClick( String password) {
				// The input is trimmed; empty input, or input that differs from the password held
				// by Network, shows a toast and stops there.
				String pwd = password.trim();
				if (TextUtils.isEmpty(pwd)){
					ToastUtil.INSTANCE.showCenter(R.string.setting_input_password);
					return;
				}else if(pwd.equals(Network.getInstance().getPassword())==false){
					ToastUtil.INSTANCE.showCenter(R.string.setting_account_errpassword);
					return;
				}				
				removeGuardianRelationship();
			}
			
			@Override
			public void doNegativeClick() {
			}
		};
		
		final ZDialogFragment.ZTextDialogFragment dlg = 
					ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name, R.string.resetpwd_button, R.string.setting_account_verify_input_tip, delGuardianListener);
		
		// The tip view and the password field only exist once the dialog is shown, so they are
		// adjusted in the show listener.
		dlg.setShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface) {
            	Dialog dialog = (Dialog)dialogInterface;
            	TextView findPassBtn = (TextView)dialog.findViewById(R.id.text_tip);
            	findPassBtn.setGravity(Gravity.RIGHT);
    			String  s = getString(R.string.resetpwd_button);
    			
    			SpannableString r = new SpannableString(s);
    			// The whole tip text becomes a link that closes this dialog and opens the
    			// reset-password page.
    			ClickableSpan clickableSpan = new ClickableSpan() {
    			
                    @Override
                    public void onClick(@NonNull View widget) {                    	
                    	dlg.dismiss();
                    	jumpResetPassword();                      
                    } 
    			  @Override  
    		      public void updateDrawState(@NonNull TextPaint ds) {  
    		            super.updateDrawState(ds);  
    		            ds.setColor(ContextCompat.getColor(requireContext(), R.color.send_arrow_color));
    		            ds.setUnderlineText(false);// 设置超链接没有下划线  
    		      }     
    			};
    			
    			r.setSpan(clickableSpan, 0, r.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    			findPassBtn.setText(r);
    			// LinkMovementMethod is what lets the ClickableSpan receive taps.
    			findPassBtn.setMovementMethod(LinkMovementMethod.getInstance());    
    			findPassBtn.setHighlightColor(Color.parseColor("#00000000"));
    			
    			
    			EditText text = (EditText)dialog.findViewById(R.id.text_edit);
    			// Masks the typed password.
    			text.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }		
		});
		
		dlg.show(getFragmentManager(), "dialog_verify_password");
	}
	
	/**
	 * Opens the reset-password page, prefilled with the current user name.
	 */
	private void jumpResetPassword() {
		pushZFragment(ResetPasswordFragment.newInstance(Network.getInstance().getUserName()));
	}
	
	private void removeGuardianRelationship()
	{
		// The progress dialog tagged personalSetting stays open until onBreakRelationshipRes hides
		// it for this baby.
		ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "personalSetting", true);
		NotificationSettings.sInstance.breakGuardianRelation(mBabyId);
		
	}
	
	
}
