/*
 * Settings row that asks the server whether a newer app version exists. The constructor sets its
 * badge from Network's shared hasNewVersion flag, and refillView turns the arrow into an info icon
 * that opens the version-info web page. A tap checks connectivity, shows a progress dialog and
 * calls checkUpdate. On success it clears the flag, redraws the badge, lets the subclass update
 * the settings tab badge, then shows either the update dialog or a toast.
 */
package com.velvivex.itofoolibrary.setting;

import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class SItemCheckUpdate extends ZListView.ZListSingleLineBadgeItem {
	protected BaseFragment mFragment;
	public SItemCheckUpdate(BaseFragment fragment) {
		mFragment = fragment;
		mTitleId = R.string.setting_check_update;
		setBadge(Network.getInstance().hasNewVersion);
	}
	
	
	@Override
	public void refillView(View view) {
		super.refillView(view);
		
		// The tag is expected to be the ViewHolder set by the superclass's view handling.
		ViewHolder vh = (ViewHolder)view.getTag();
		final ActionBarBaseActivity activity = (ActionBarBaseActivity) mFragment.getActivity();
		vh.arrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.info));
		vh.arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = Network.getInstance().getDomainSSL() + "/appcenter/versioninfo/";
				activity.pushZFragment(VersionInfoFragment.newInstance(url));
			}
		});
	}

	@Override
	public void onClick() {
		if (!Network.isNetworkConnected()) {
			ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.new_version_no_network_tip,
					null).show(mFragment.getFragmentManager(), "no_network_alert");
			return;
		}
		// The progress dialog is tagged "checkUpdate" so the callback can hide it by the same tag.
		ZDialogFragment.ZProgressDialogFragment.showProgressDelay(mFragment, "checkUpdate", false, 1000);
		SItemCheckUpdate.checkUpdate(mFragment, new Network.OnHttpResult() {		
			@Override
			public void onHttpResult(long taskId, final JSONObject jsonObj, final int error) {
				ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(mFragment.getFragmentManager(), "checkUpdate");
				mFragment.runOnResume(new BaseFragment.DoItOnResume() {		
					@Override
					public void doIt() {
						// On a nonzero error the progress is hidden, but nothing else is shown and
						// the badge is left unchanged.
						if (error == 0) {
							// The flag is cleared on every successful check, including when update
							// is 1 and the dialog is about to show.
							Network.getInstance().hasNewVersion = false;				
							setBadge(Network.getInstance().hasNewVersion);
							refillView(getItemView());
							setBageSettingTab();
							
							// optInt returns 0 for a missing key, so a response without "update"
							// ends in the no-new-version toast.
							if (jsonObj.optInt("update") == 1) {
								showUpdateDialog(mFragment);
							} else {
								Toast.makeText(mFragment.getActivity(), R.string.new_version_not_tip, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				
			}
		});
	}
	
	private void showUpdateDialog(final BaseFragment fragment) {
		final ZDialogFragment.CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_check_update);
		// btn_desc dismisses the dialog and then opens the app detail; img_close only dismisses
		// it; any other view id is ignored.
		dlg.setListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int id = v.getId();
				if (id == R.id.btn_desc) {
					dlg.dismiss();
					PackageUtility.launchAppDetail(fragment.getActivity(), null);
				} else if (id == R.id.img_close) {
					dlg.dismiss();
				}
			}
		});
		dlg.show(fragment.getFragmentManager(), "dialog_check_update");
	}
	
	public static void checkUpdate(BaseFragment fragment, Network.OnHttpResult callback) {
		// A GET request that sends the current app version and deviceos=android as arguments.
		String url = Network.getInstance().getDomainSSLService() +"/v1/user/appversion/";
		
		ArrayList<Pair<String, String>> args = new ArrayList<Pair<String, String>>();
		String version = Network.getSystemInfo().getAppVersion();
		args.add(new Pair<String, String>("version", version));
		args.add(new Pair<String, String>("deviceos", "android"));

		Network.getInstance().httpMethodGet(url, args, new Network.OnHttpResult() {
			@Override
			public void onHttpResult(long taskId, JSONObject jsonObj, int error) {
				// A null callback is allowed; the result is then dropped.
				if (callback != null) {
					callback.onHttpResult(taskId, jsonObj, error);
				}
			}
		});	
	}
	
	/**
	 * Subclass hook, called after a successful check so the settings tab can refresh its own
	 * badge.
	 */
	public abstract void setBageSettingTab();
}
