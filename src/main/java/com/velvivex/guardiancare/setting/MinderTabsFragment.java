/*
 * Hosts a guardian tab and a pickup tab, which swap a child fragment into the content area. The
 * chosen tab index lives in index_fragment; it is saved in onSaveInstanceState, restored in
 * onViewCreated, and defaults to the guardian tab. A click on a tab header updates the header
 * styling and puts a new GuardianSetting or PickupSetting into the content area.
 * onTargetUnRegister is called by NewGuardian through its target fragment. It queues a prompt for
 * when this fragment resumes, and accepting that prompt opens a system share chooser whose text
 * ends with a region-specific link.
 */
package com.velvivex.guardiancare.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.setting.minder.PickupSetting;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.CFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.network.Network;

public class MinderTabsFragment extends ZFragment {
    public static final String ARG_KEY_INDEX_FRAGMENT = "arg_key_index_fragment";
    public static final int INDEX_FRAGMENT_GUARDIAN = 0;
    public static final int INDEX_FRAGMENT_PICKUP = 1;
    /**
     * Left at its default of 0 (the guardian tab) unless a saved state restores it.
     */
    int index_fragment;
    FrameLayout fl_guardian;
    FrameLayout fl_pickup;
    TextView tv_guardian;
    TextView tv_pickup;
    View line_guardian;
    View line_pickup;

    public static MinderTabsFragment newInstance() {
        MinderTabsFragment frag = new MinderTabsFragment();
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_minder_tabs, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setBackButton();
        super.setCustomTitle(R.string.setting_minder);
        super.setImageButton(R.layout.btn_info, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlert(getString(R.string.setting_guardian_info_tips));
            }
        });
        // The index is restored before showTab runs at the end of this method, so the tab that was
        // showing comes back after recreation.
        if (savedInstanceState != null) {
        	index_fragment = savedInstanceState.getInt(ARG_KEY_INDEX_FRAGMENT);
        }
        fl_guardian = view.findViewById(R.id.fl_guardian);
        fl_pickup = view.findViewById(R.id.fl_pickup);
        tv_guardian = fl_guardian.findViewById(R.id.tv_guardian);
        tv_pickup = fl_pickup.findViewById(R.id.tv_pickup);
        line_guardian = fl_guardian.findViewById(R.id.line_guardian);
        line_pickup = fl_pickup.findViewById(R.id.line_pickup);
        fl_guardian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index_fragment = INDEX_FRAGMENT_GUARDIAN;
		        showTab(index_fragment);
			}
		});
        fl_pickup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index_fragment = INDEX_FRAGMENT_PICKUP;
		        showTab(index_fragment);
			}
		});
        // Called last, after every header view has been looked up, because showTab styles those
        // views.
        showTab(index_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putInt(ARG_KEY_INDEX_FRAGMENT, index_fragment);
    }

    /**
     * The underline uses INVISIBLE rather than GONE, so it keeps its space and the header does not
     * shift when the selection changes.
     */
    private void setTabItemSelected(TextView tv, View line, boolean b) {
    	int color = b ? R.color.actionbar_bg : R.color.black;
    	tv.setTextColor(ContextCompat.getColor(requireContext(), color));
    	line.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

	private void replaceContentLayout(CFragment fragment) {
        // Uses the child fragment manager, so each tab's fragment lives inside this fragment.
        // replace removes whichever tab fragment was there before.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_layout, fragment);
    	transaction.commit();
	}

    /**
     * Every call creates a new fragment instance, so a tab's state is not kept when switching back
     * and forth. An index other than 0 or 1 changes nothing.
     */
    private void showTab(int index) {
    	switch (index) {
    	case INDEX_FRAGMENT_GUARDIAN:
        	setTabItemSelected(tv_guardian, line_guardian, true);
        	setTabItemSelected(tv_pickup, line_pickup, false);
        	replaceContentLayout(new GuardianSetting());
    		break;
    	case INDEX_FRAGMENT_PICKUP:
        	setTabItemSelected(tv_pickup, line_pickup, true);
        	setTabItemSelected(tv_guardian, line_guardian, false);
        	replaceContentLayout(new PickupSetting());
    		break;
    	}
	}

	private void showAlert(String msg) {
        // Both button callbacks are empty, so the dialog only informs.
        ZDialogFragment.ZAlertDialogFragment dlg = ZDialogFragment.ZAlertDialogFragment.newInstance(msg, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
            }
            @Override
            public void doNegativeClick() {
            }
        });
        FragmentManager fm = requireFragmentManager();
        dlg.show(fm, "charge_info_tips");
	}

	public void onTargetUnRegister() {
        // Deferred until this fragment is resumed, so the dialog is shown only once this screen is
        // active again.
        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                showShareAlert();
            }
        });
	}

    private void showShareAlert() {
        ZDialogFragment.ZAlertOkCancelFragment dlg = ZDialogFragment.ZAlertOkCancelFragment.newInstance(
                R.string.app_name,
                R.string.setting_addguardian_share_alert,
                R.string.share,
                R.string.cancel,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        onMenuShare();
                    }

                    @Override
                    public void doNegativeClick() {

                    }
                });
        FragmentManager fm = requireFragmentManager();
        dlg.show(fm, "unregister_share_dialog");
    }

    private void onMenuShare() {
        String shareText = getString(R.string.setting_addguardian_share_text);
        // The country is compared with the CN region ignoring case, to pick which link is appended
        // on a new line after the share text.
        if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
            shareText += "\n" + getString(R.string.url_addguardian_share_cn);
        } else {
            shareText += "\n" + getString(R.string.url_addguardian_share);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        // Wrapped in a chooser so the user picks the app that receives the plain-text share.
        getActionBarBaseActivity().startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
