/*
 * Shows three prompt dialogs for the community trial flow: one asking the user to apply, one about
 * the trial, and one for exceeded capacity. Each dialog is created once, cached in a static field,
 * and shown again on later calls only if it is not already added, so repeated calls do not stack
 * copies. The OK button of the apply and trial dialogs opens the application page in a browser
 * through jump2Apply, which derives the page address from the service domain. The overcapacity
 * dialog picks its texts and its OK action by the current user's role, read from
 * ToddlerCareService.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.router.AppRouter;
import com.velvivex.itofoolibrary.router.ToddlerCareService;
import com.velvivex.itofoolibrary.util.WebAppUtility;

public class CommunityTrailUtils {

    /**
     * These fields live for the whole process. Each click listener keeps the activity passed on
     * the call that created the dialog, and later shows reuse that same listener.
     */
    private static ZDialogFragment.CustomViewDialog applyTipsDialog;
    private static ZDialogFragment.CustomViewDialog trialTipsDialog;
    private static ZDialogFragment.CustomViewDialog overcapacityDialog;

    public static void showApplyTipsDialog(final FragmentActivity activity) {
        // The first call builds the dialog and wires its texts and buttons. Later calls only show
        // the cached instance if it is not attached.
        if (applyTipsDialog == null) {
            applyTipsDialog = ZDialogFragment.CustomViewDialog
                    .newInstance(R.layout.dialog_trail_apply);
            // Fills the shared dialog_trail_apply layout with the apply-specific description and
            // button labels.
            applyTipsDialog.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
                @Override
                public void onGetView(View customView) {
                    ((TextView) customView.findViewById(R.id.tv_desc))
                            .setText(R.string.trial_try_apply_tip);
                    ((Button) customView.findViewById(R.id.btn_cancel))
                            .setText(R.string.trial_try_btn_cancel);
                    ((Button) customView.findViewById(R.id.btn_ok))
                            .setText(R.string.trial_try_apply_ok);
                }
            });
            applyTipsDialog.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_cancel) {
                        // Both buttons dismiss the dialog; only OK goes on to the application
                        // page.
                        applyTipsDialog.dismiss();
                    } else if (id == R.id.btn_ok) {
                        applyTipsDialog.dismiss();
                        jump2Apply(activity);
                    }
                }
            });
            applyTipsDialog.show(activity.getSupportFragmentManager(),
                    "showApplyTipsDialog");
        } else if (!applyTipsDialog.isAdded()) {
            applyTipsDialog.show(activity.getSupportFragmentManager(),
                    "showApplyTipsDialog");
        }
    }

    public static void showTrialTipsDialog(final FragmentActivity activity) {
        // The trial prompt is skipped while the apply prompt is attached, so the two never appear
        // together.
        if ((applyTipsDialog == null || !applyTipsDialog.isAdded())) {

            if (trialTipsDialog == null) {
                trialTipsDialog = ZDialogFragment.CustomViewDialog
                        .newInstance(R.layout.dialog_trail_apply);
                trialTipsDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_cancel) {
                            trialTipsDialog.dismiss();
                        } else if (id == R.id.btn_ok) {
                            trialTipsDialog.dismiss();
                            jump2Apply(activity);
                        }
                    }
                });
                trialTipsDialog.show(activity.getSupportFragmentManager(),
                        "showTrialTipsDialog");
            } else if (!trialTipsDialog.isAdded()) {
                trialTipsDialog.show(activity.getSupportFragmentManager(),
                        "showTrialTipsDialog");
            }
        }
    }

    /**
     * Dismisses only while attached, so a call when the dialog was never shown or is already
     * closed does nothing.
     */
    public static void dismissTrialTipsDialog() {
        if (trialTipsDialog != null && trialTipsDialog.isAdded()) {
            trialTipsDialog.dismiss();
        }
    }

    private static void jump2Apply(Activity activity) {
        String url = Network.getInstance().getDomainSSLService(); // getDomain。
        if (url.contains("testservicex")) {
            url = url.replace("testservicex", "testx");
        } else if (url.contains("service")) {
            url = url.replace("service", "www");
        }
        // Appends the application path and a language query taken from Network.getLocaleString()
        // to the rewritten domain.
        WebAppUtility.startBrowser(activity, url + "/applydirector" + "?language=" + Network.getLocaleString());
    }

    public static void showOvercapacityDialog(final FragmentActivity activity) {
        // The outer check already requires the dialog to be missing or not added, so a dialog that
        // is showing is left alone.
        if ((overcapacityDialog == null || !overcapacityDialog.isAdded())) {

            if (overcapacityDialog == null) {
                overcapacityDialog = ZDialogFragment.CustomViewDialog
                        .newInstance(R.layout.dialog_trail_apply);
                overcapacityDialog.setOnGetView(new ZDialogFragment.CustomViewDialog.OnGetView() {
                    @Override
                    public void onGetView(View customView) {
                        ((ImageView) customView.findViewById(R.id.iv_top))
                                .setBackgroundResource(R.drawable.ic_dialog_info);
                        // Self-unit users and managers get the overcapacity text, an action button
                        // and a visible Cancel. Anyone else gets the teacher text, a single OK and
                        // a hidden Cancel. The role is read inside this callback, not when the
                        // dialog object is created.
                        if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()
                                || AppRouter.get().service(ToddlerCareService.class).isManager()) {
                            ((TextView) customView.findViewById(R.id.tv_desc))
                                    .setText(R.string.overcapacity_desc);
                            ((Button) customView.findViewById(R.id.btn_cancel))
                                    .setText(R.string.trial_try_btn_cancel);
                            ((Button) customView.findViewById(R.id.btn_ok))
                                    .setText(R.string.overcapacity_btn_ok);
                            ((Button) customView.findViewById(R.id.btn_cancel))
                                    .setVisibility(View.VISIBLE);
                        } else {
                            ((TextView) customView.findViewById(R.id.tv_desc))
                                    .setText(R.string.overcapacity_desc_teacher);
                            ((Button) customView.findViewById(R.id.btn_ok))
                                    .setText(R.string.ok);
                            ((Button) customView.findViewById(R.id.btn_cancel))
                                    .setVisibility(View.GONE);
                        }

                    }
                });
                overcapacityDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        if (id == R.id.btn_cancel) {
                            overcapacityDialog.dismiss();
                        } else if (id == R.id.btn_ok) {
                            overcapacityDialog.dismiss();
                            // The role is checked again at click time, and for other users OK only
                            // dismisses. Self-unit users and managers are sent to
                            // NeedHelpFragment, hosted by BaseReflectActivity with empty arguments
                            // and the class name as its tag.
                            if (AppRouter.get().service(ToddlerCareService.class).isSelfUnit()
                                    || AppRouter.get().service(ToddlerCareService.class).isManager()) {
                                BaseReflectActivity.ReflectData reflectData =new BaseReflectActivity.ReflectData();
                                reflectData.args = new Bundle();
                                reflectData.clz = NeedHelpFragment.class;
                                reflectData.tag = reflectData.clz.getName();
                                BaseReflectActivity.startReflectActivity(activity, reflectData);
                            }
                        }
                    }
                });
                overcapacityDialog.show(activity.getSupportFragmentManager(),
                        "showOvercapacityDialog");
            } else if (!overcapacityDialog.isAdded()) {
                overcapacityDialog.show(activity.getSupportFragmentManager(),
                        "showOvercapacityDialog");
            }
        }
    }
}
