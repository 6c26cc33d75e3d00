/*
 * Web-view fragment that shows the version-info page. Both the toolbar back button and system back
 * first step back through web history. At the start of history, the first press shows the score
 * dialog unless getTrial() returns 1; later presses leave the fragment. isShowDialog limits the
 * dialog to once per fragment instance.
 */
package com.velvivex.itofoolibrary.setting;

import android.os.Bundle;
import android.view.View;

import com.velvivex.itofoolibrary.common.BaseWebViewFragment;
import com.velvivex.itofoolibrary.needhelp.ScoreDialogUtils;
import com.velvivex.itofoolibrary.network.Network;

public class VersionInfoFragment extends BaseWebViewFragment {
	boolean isShowDialog = true;
	
	public static VersionInfoFragment newInstance(String url) {
		VersionInfoFragment fragment = new VersionInfoFragment();
		Bundle args = new Bundle();

		// The title argument receives the URL itself.
		args.putString("title", url);
		args.putString("url", url);
		args.putString("app_type", "app");

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBackButton();
	}


	@Override
    public void setBackButton() {
        super.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
					if(isShowDialog){
						if (Network.getInstance().getTrial() != 1 ){
							ScoreDialogUtils.showScoreDialog(VersionInfoFragment.this);
							isShowDialog= false;
						}else{
							popSelfFragment();
						}
					}else{
						popSelfFragment();
					}
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            // true tells the caller the back press was handled; false lets the default back
            // handling run.
            return true;
        } else{
			if(isShowDialog){
				if (Network.getInstance().getTrial() != 1 ){
					ScoreDialogUtils.showScoreDialog(this);
					isShowDialog= false;
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
			
		}
    }





}
