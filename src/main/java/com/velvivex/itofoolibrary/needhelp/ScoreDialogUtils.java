/*
 * Shows three modal dialogs and keeps their outcomes in shared preferences. timerScoreDialog uses
 * a stored version code, a last-shown time and a clicked flag to decide whether to call
 * showScoreDialog. Pressing that dialog's score button sets the flag, so the timed prompt stops
 * for good. showUseTermsDialog and showNotAgreeDialog open each other: declining the terms leads
 * to a second prompt whose buttons either finish the activity or reopen the terms. The loop
 * therefore ends only on agreement or exit, and stored agreement makes later terms calls return at
 * once.
 */
package com.velvivex.itofoolibrary.needhelp;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZDialogFragment.CustomViewDialog;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.util.PackageUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.TextViewExtKt;

public class ScoreDialogUtils {
    /**
     * Preference keys. The first three drive the timed score prompt; IS_AGREE_GRANTAUTH is read
     * and written in the store named sp_name_grantauth.
     */
    private static final String IS_CLICK_SCORE = "is_click_score";
    private static final String LAST_SHOW_TIME = "last_show_time";
    private static final String OLD_VERSION_CODE = "old_version_code";
    private static final String TAG_LIST_NEED_HELP_ALERT = "TAG_LIST_NEED_HELP_ALERT";
    private static final String IS_AGREE_GRANTAUTH = "is_agree_grantauth";

    /**
     * Gate for timerScoreDialog; while it is false that method reads and writes nothing.
     */
    private static boolean isTimerShow;

    /**
     * 老用户升级时，需要将最后展示时间设置为当前时间
     * 新用户第一次打开到可以推荐的页面时，需要将最后展示时间设置为当前时间
     */
    public static void timerScoreDialog(final Fragment fragment, long limit) {
        if (isTimerShow) {
            final int appVerCode = Network.getSystemInfo().getAppVerCode();

            int oldVersionCode = SPUtility.getInt(OLD_VERSION_CODE, -1);
            long currentTime = System.currentTimeMillis();

            // The default of -1 makes any first run count as a newer version. Storing the code and
            // restarting the clock means new and upgraded users both wait a full limit before the
            // first prompt.
            if (appVerCode > oldVersionCode) {
                SPUtility.putInt(OLD_VERSION_CODE, appVerCode);
                SPUtility.putLong(LAST_SHOW_TIME, currentTime);
            }

            long lastShowTime = SPUtility.getLong(LAST_SHOW_TIME, 0L);
            // Covers a missing stored time when the version branch did not run. Starting the clock
            // at now rather than at 0 keeps the prompt from firing at once.
            if (lastShowTime == 0) {
                SPUtility.putLong(LAST_SHOW_TIME, currentTime);
                lastShowTime = currentTime;
            }

            boolean isClick = SPUtility.getBoolean(IS_CLICK_SCORE, false);
            // limit is in the same milliseconds as currentTimeMillis. For example, with limit
            // 604800000 (seven days), last shown at T and now T+604800000, the dialog shows and
            // the clock restarts. Once isClick is true it never shows again.
            if (!isClick && (currentTime - lastShowTime) >= limit) {
                showScoreDialog(fragment);
                // Written right after showing, so a user who only cancels waits another full limit
                // before the next prompt.
                SPUtility.putLong(LAST_SHOW_TIME, currentTime);
            }
        }
    }

    public static void showScoreDialog(final Fragment fragment) {
        final CustomViewDialog dlg = ZDialogFragment.CustomViewDialog.newInstance(R.layout.dialog_score_app);
        dlg.setOnGetView(new CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View v) {
                // Replaces the layout's default description only when the application is not in
                // guardian-care mode.
                if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
                    final TextView textView = v.findViewById(R.id.tv_desc);
                    textView.setText(R.string.tv_score_desc_toddler);
                }
            }
        });
        dlg.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                // Cancel only dismisses and leaves IS_CLICK_SCORE false, so the timed prompt can
                // return later.
                if (vid == R.id.btn_score_cancel) {
                    dlg.dismiss();
                } else if (vid == R.id.btn_score) {
                    dlg.dismiss();
                    PackageUtility.launchAppDetail(fragment.getActivity(), null);
                    SPUtility.putBoolean(IS_CLICK_SCORE, true);
                }
            }
        });
        // Non-cancelable, so back presses and outside taps cannot close it; one of the buttons
        // must be pressed.
        dlg.setCancelable(false);
        dlg.show(fragment.getFragmentManager(), TAG_LIST_NEED_HELP_ALERT);
    }

    public static void showUseTermsDialog(final FragmentActivity activity) {

        //  是否同意过
        if (SPUtility.getBoolean("sp_name_grantauth", IS_AGREE_GRANTAUTH, false)) {
            return;
        }

        // Shares its layout with showNotAgreeDialog; onGetView sets the title, description and
        // both button texts for this use.
        final CustomViewDialog dialog = CustomViewDialog.newInstance(R.layout.dialog_use_terms_grantauth);
        dialog.setOnGetView(new CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View v) {
                TextView title = v.findViewById(R.id.tv_title);
                title.setText(R.string.dialog_use_terms_title);

                Button cancel = v.findViewById(R.id.btn_cancel);
                cancel.setText(R.string.dialog_use_terms_not_agree);

                Button ok = v.findViewById(R.id.btn_ok);
                ok.setText(R.string.dialog_use_terms_agree);
                final TextView desc = v.findViewById(R.id.tv_desc);
                TextViewExtKt.setTermsPolicy(desc, R.string.dialog_use_terms_desc);
            }
        });
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                if (vid == R.id.btn_cancel) {
                    dialog.dismiss();
                    // The first dialog is dismissed before the follow-up opens, so only one of the
                    // pair is on screen at a time.
                    showNotAgreeDialog(activity);
                } else if (vid == R.id.btn_ok) {
                    // Consent is persisted before dismissing, so any later call returns early.
                    SPUtility.putBoolean("sp_name_grantauth", IS_AGREE_GRANTAUTH, true);
                    dialog.dismiss();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "showUseTermsDialog");
    }

    public static void showNotAgreeDialog(final FragmentActivity activity) {

        final CustomViewDialog dialog = CustomViewDialog.newInstance(R.layout.dialog_use_terms_grantauth);
        dialog.setOnGetView(new CustomViewDialog.OnGetView() {
            @Override
            public void onGetView(View v) {
                TextView title = v.findViewById(R.id.tv_title);
                title.setText(R.string.dialog_use_terms_title);

                final TextView desc = v.findViewById(R.id.tv_desc);
                desc.setText(R.string.dialog_use_terms_prompt_again);

                Button cancel = v.findViewById(R.id.btn_cancel);
                cancel.setText(R.string.dialog_use_terms_exit);

                Button ok = v.findViewById(R.id.btn_ok);
                ok.setText(R.string.dialog_use_terms_see);
            }
        });
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int vid = v.getId();
                if (vid == R.id.btn_cancel) {
                    dialog.dismiss();
                    // Exit finishes the host activity without recording consent, so the terms
                    // appear again on the next call to showUseTermsDialog.
                    activity.finish();
                } else if (vid == R.id.btn_ok) {
                    dialog.dismiss();
                    // Reopens the terms dialog. It re-checks consent, which is still false on this
                    // path, and shows again.
                    showUseTermsDialog(activity);
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "showNotAgreeDialog");
    }
}
