/*
 * Collects dialog fragments for alerts, confirmations, text and number input, progress indicators,
 * date and time pickers, a bottom action sheet, a custom-layout dialog and item menus. Each static
 * factory puts its parameters in the fragment's arguments Bundle, and onCreateDialog or
 * onCreateView reads them back, with 0 for a resource ID meaning absent. Callback listeners are
 * held in plain fields outside the Bundle. Progress dialogs are tracked by tag in static lists
 * shared by showProgress, hideProgress and the delayed-show helpers, which schedule on a
 * main-looper Handler and defer through the owning BaseFragment's resume jobs. The input dialogs
 * share a base class that unblocks the soft keyboard in onStart and reports the typed text or a
 * cancel.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.event.EventBaseFragment;
import com.velvivex.itofoolibrary.util.NumberPickerExtKt;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("JavaDoc")
public class ZDialogFragment {

    /**
     * Shows a ZAlertDialogFragment with no listener under the given tag through the parent's
     * fragment manager, so OK and cancel only close it; the message is a string resource ID.
     */
    public static void showAlert(Fragment parent, int messageId, String tag) {
        ZAlertDialogFragment dialogAlert = ZAlertDialogFragment.newInstance(messageId, null);
        dialogAlert.show(parent.getFragmentManager(), tag);
    }

    /**
     * Same as the resource-ID form but with literal text; the factory stores no message ID, so
     * onCreateDialog reads 0 for it and falls back to this string.
     */
    public static void showAlert(Fragment parent, String message, String tag) {
        ZAlertDialogFragment dialogAlert = ZAlertDialogFragment.newInstance(message, null);
        dialogAlert.show(parent.getFragmentManager(), tag);
    }

    /**
     * which is the zero-based position of the tapped item, as passed by
     * AlertDialog.Builder.setItems.
     */
    public interface OnMenuClickListener {
        void onClickItem(DialogInterface di, int which);
    }

    /**
     * MenuDialogFragment calls onCancel only when its listener implements this subtype; a plain
     * OnMenuClickListener hears nothing on back press or outside touch.
     */
    public interface OnMenuClickListenerEx extends OnMenuClickListener {
        void onCancel(DialogInterface di);
    }

    /**
     * doPositiveClick gets the EditText content as it is when OK is tapped; doNegativeClick comes
     * from the Cancel button and, through ZInputBaseDialogFragment.onCancel, from cancelling the
     * dialog.
     */
    public interface OnTextDialogButtonClickListener {
        void doPositiveClick(String input);

        void doNegativeClick();
    }

    /**
     * Alert and confirm dialogs call doNegativeClick from their onCancel too, so a back press or
     * outside touch reads as a negative answer.
     */
    public interface OnDialogButtonClickListener {
        void doPositiveClick();

        void doNegativeClick();
    }

    /**
     * Fired from ZProgressDialogFragment.onCancel before the delayed-show entries for its tag are
     * cleared.
     */
    public interface OnProgressCancelListener {
        void onCancel();
    }

    /**
     * monthOfYear is zero-based as delivered by DatePicker, so January arrives as 0.
     */
    public interface OnDatePickerFinishListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);

        void onCancel();
    }

    /**
     * One-button alert titled with the app name, whose message comes from a string resource or
     * literal text.
     */
    public static class ZAlertDialogFragment extends DialogFragment {
        /**
         * Set only by the factories; it is not in the arguments Bundle, so a fragment rebuilt from
         * saved state has it null, and each use checks for null.
         */
        private OnDialogButtonClickListener mListener;

        /**
         * 以资源ID方式创建新实例
         * @param msgId ：msg ResId
         * @param listener ： 监听
         * @return 新实例
         */
        public static ZAlertDialogFragment newInstance(int msgId, OnDialogButtonClickListener listener) {
            ZAlertDialogFragment f = new ZAlertDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            // Only messageId is stored, so getString for the message key returns null in
            // onCreateDialog.
            args.putInt("messageId", msgId);
            f.setArguments(args);

            return f;
        }

        /**
         * 以字符串方式创建新实例
         * @param msg ：消息文本
         * @param listener ： 监听
         * @return 新实例
         */
        public static ZAlertDialogFragment newInstance(String msg, OnDialogButtonClickListener listener) {
            ZAlertDialogFragment f = new ZAlertDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putString("message", msg);
            f.setArguments(args);

            return f;
        }

        public void setListener(OnDialogButtonClickListener listener) { mListener = listener; }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // getInt yields 0 for a missing key and getString yields null, so each factory leaves
            // only one of the two set; a non-zero ID wins over the string, and if neither is set
            // the dialog has no message.
            int msgId = args.getInt("messageId");
            String strMsg = args.getString("message");

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            // 设置对话框的信息
            if(msgId != 0) {
                builder.setMessage(msgId);
            } else if (null != strMsg) {
                builder.setMessage(strMsg);
            }

            // AlertDialog dismisses itself after a button click, so this only notifies; tapping OK
            // is not a cancel and does not reach onCancel.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (null != mListener)
                        mListener.doPositiveClick();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Runs when the dialog is cancelled by back press or an outside touch, mapping that to
            // doNegativeClick although the dialog has no negative button.
            if (null != mListener) mListener.doNegativeClick();
        }
    }

    /**
     * Variant of ZAlertDialogFragment whose single button label is a caller-supplied string
     * resource.
     */
    public static class ZAlertMsgButtonFragment extends DialogFragment {
        private OnDialogButtonClickListener mListener;

        /**
         * 新建实例
         *
         * @return ZAlertMsgButtonFragment
         */
        public static ZAlertMsgButtonFragment newInstance(int msgId, int msgButton, OnDialogButtonClickListener listener) {
            ZAlertMsgButtonFragment f = new ZAlertMsgButtonFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt("messageId", msgId);
            // buttonId must be a valid string resource; it is passed straight to setPositiveButton
            // with no default.
            args.putInt("buttonId", msgButton);
            f.setArguments(args);

            return f;
        }

        public static ZAlertMsgButtonFragment newInstance(String msg, int msgButton, OnDialogButtonClickListener listener) {
            ZAlertMsgButtonFragment f = new ZAlertMsgButtonFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putString("message", msg);
            args.putInt("buttonId", msgButton);
            f.setArguments(args);

            return f;
        }

        /**
         * Private, so the listener can only be attached through the factories.
         */
        private void setListener(OnDialogButtonClickListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int msgId = args.getInt("messageId");
            String strMsg = args.getString("message");
            int msgButton = args.getInt("buttonId");

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            // 设置对话框text
            if(msgId != 0) builder.setMessage(msgId);

            // Runs after the ID branch, so if both were present the text would replace the
            // resource message; each factory stores only one of them.
            if (!TextUtils.isEmpty(strMsg)) builder.setMessage(strMsg);

            // 设置对话框的按钮
            builder.setPositiveButton(msgButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (null != mListener)
                        mListener.doPositiveClick();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back press or outside touch reports a negative answer.
            if (null != mListener) mListener.doNegativeClick();
        }
    }

    // 拷贝内容对话框
    @SuppressWarnings("deprecation")
    public static class ZAlertCopyFragment extends DialogFragment {
        private final static String ARG_KEY_TITLE = "ARG_KEY_TITLE";
        private final static String ARG_KEY_MESSAGE = "ARG_KEY_MESSAGE";

        /**
         * Builds a two-button dialog showing message under title, with no listener: Copy puts
         * message on the clipboard and OK only closes.
         */
        public static ZAlertCopyFragment newInstance(String title, String msg) {
            ZAlertCopyFragment f = new ZAlertCopyFragment();

            Bundle args = new Bundle();
            args.putString(ARG_KEY_TITLE, title);
            args.putString(ARG_KEY_MESSAGE, msg);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final String title = args.getString(ARG_KEY_TITLE);
            final String message = args.getString(ARG_KEY_MESSAGE);

            // Uses the platform AlertDialog.Builder with the hosting activity; the copy button
            // sits in the negative slot and OK in the positive slot.
            return (new android.app.AlertDialog.Builder(getActivity()))
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.copy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Copies the same message text that is displayed, read from the Bundle
                            // when the dialog was built.
                            TextUtility.copyToClipboard(getActivity(), message);
                            // The toast appears only up to API level 32 (S_V2); on API 33 and
                            // later no toast is made here, and the platform itself displays a copy
                            // confirmation there.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                                Toast.makeText(getActivity(), R.string.copyed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    // Alert 对话框
    public static class ZAlertFragment extends DialogFragment {
        private final static String ARG_KEY_TITLE = "ARG_KEY_TITLE";
        private final static String ARG_KEY_MESSAGE = "ARG_KEY_MESSAGE";

        /**
         * Builds a title-and-message alert with a single OK button placed in the negative slot; it
         * takes no listener, so the caller gets no callback.
         */
        public static ZAlertFragment newInstance(String title, String msg) {
            ZAlertFragment f = new ZAlertFragment();

            Bundle args = new Bundle();
            args.putString(ARG_KEY_TITLE, title);
            args.putString(ARG_KEY_MESSAGE, msg);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final String title = args.getString(ARG_KEY_TITLE);
            final String message = args.getString(ARG_KEY_MESSAGE);

            return (new android.app.AlertDialog.Builder(getActivity()))
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    /**
     * App-name-titled alert for a string resource; its "message" argument key holds an int here,
     * unlike the string stored under the same key in ZAlertDialogFragment.
     */
    public static class ZAlertViewFragment extends DialogFragment {
        public static ZAlertViewFragment newInstance(int msgId) {
            ZAlertViewFragment f = new ZAlertViewFragment();

            Bundle args = new Bundle();
            args.putInt("message", msgId);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The ID is passed to setMessage unchecked, so it must be a valid string resource.
            int msgId = getArguments().getInt("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(msgId)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    // 确认对话框
    public static class ZConfirmDialogFragment extends DialogFragment {
        private OnDialogButtonClickListener mListener;

        /**
         * 新建实例
         *
         * @return ZConfirmDialogFragment
         */
        public static ZConfirmDialogFragment newInstance(int id, OnDialogButtonClickListener listener) {
            // Stores only a title; the dialog shows no message, so the question itself goes in the
            // title.
            ZConfirmDialogFragment f = new ZConfirmDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt("titleId", id);
            f.setArguments(args);

            return f;
        }

        public static ZConfirmDialogFragment newInstance(String title, OnDialogButtonClickListener listener) {
            ZConfirmDialogFragment f = new ZConfirmDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putString("title", title);
            f.setArguments(args);

            return f;
        }

        private void setListener(OnDialogButtonClickListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // As in ZAlertDialogFragment, a non-zero resource ID wins and a missing title string
            // reads as null.
            int titleId = args.getInt("titleId");
            String title = args.getString("title");

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // 设置对话框的text
            if(titleId !=0 ) {
                builder.setTitle(titleId);
            } else if (title != null) {
                builder.setTitle(title);
            }

            // 设置对话框的按钮
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // OK reports doPositiveClick; the dialog then dismisses itself.
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null)
                                mListener.doPositiveClick();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // The Cancel button reports doNegativeClick directly; a button press is
                        // not a cancel, so onCancel below does not fire a second call.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mListener != null)
                                mListener.doNegativeClick();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back press or outside touch also reports doNegativeClick, so both ways of closing
            // without OK end in a negative callback.
            if (null != mListener) mListener.doNegativeClick();
        }
    }

    // 确定取消对话框
    public static class ZAlertOkCancelFragment extends DialogFragment {
        /**
         * Title and message can each arrive as a resource ID or a string; for each pair a non-zero
         * ID is used and the string is the fallback. Button label keys hold string resources, with
         * 0 meaning the default OK and Cancel.
         */
        private final static String ARG_KEY_TITLE_ID = "title_id";
        private final static String ARG_KEY_TITLE = "title";
        private final static String ARG_KEY_MESSAGE = "message";
        private final static String ARG_KEY_MESSAGE_FORMATSTR1 = "message_formatStr1";
        private final static String ARG_KEY_MESSAGE_ID = "message_id";
        private final static String ARG_KEY_POSITIVE_BTN_RES_ID = "positive_btn_res_id";
        private final static String ARG_KEY_NEGATIVE_BTN_RES_ID = "negative_btn_res_id";
        /**
         * Protected so subclasses can reach it; like the other listeners it lives outside the
         * Bundle and is lost when the fragment is rebuilt from saved state.
         */
        protected OnDialogButtonClickListener mListener;

        public static ZAlertOkCancelFragment newInstance(int title, String message, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE_ID, title);
            args.putString(ARG_KEY_MESSAGE, message);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        public static ZAlertOkCancelFragment newInstance(int title, int message, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE_ID, title);
            args.putInt(ARG_KEY_MESSAGE_ID, message);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        /**
         * formatStr1 is substituted into the message resource with String.format when the dialog
         * is built.
         */
        public static ZAlertOkCancelFragment newInstance(int title, int message, String formatStr1, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE_ID, title);
            args.putInt(ARG_KEY_MESSAGE_ID, message);
            args.putString(ARG_KEY_MESSAGE_FORMATSTR1, formatStr1);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        /**
         * Custom button labels; passing 0 for either falls back to OK or Cancel in onCreateDialog.
         */
        public static ZAlertOkCancelFragment newInstance(int title, int message, int posiBtnResId, int negaBtnResId, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE_ID, title);
            args.putInt(ARG_KEY_MESSAGE_ID, message);
            args.putInt(ARG_KEY_POSITIVE_BTN_RES_ID, posiBtnResId);
            args.putInt(ARG_KEY_NEGATIVE_BTN_RES_ID, negaBtnResId);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        public static ZAlertOkCancelFragment newInstance(int title, String message, int posiBtnResId, int negaBtnResId, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_KEY_TITLE_ID, title);
            args.putString(ARG_KEY_MESSAGE, message);
            args.putInt(ARG_KEY_POSITIVE_BTN_RES_ID, posiBtnResId);
            args.putInt(ARG_KEY_NEGATIVE_BTN_RES_ID, negaBtnResId);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        /**
         * The only form with a literal title; it stores no title ID, so the ID reads as 0 and the
         * string is used.
         */
        public static ZAlertOkCancelFragment newInstance(String title, String message, int posiBtnResId, int negaBtnResId, OnDialogButtonClickListener listener) {
            Bundle args = new Bundle();
            args.putString(ARG_KEY_TITLE, title);
            args.putString(ARG_KEY_MESSAGE, message);
            args.putInt(ARG_KEY_POSITIVE_BTN_RES_ID, posiBtnResId);
            args.putInt(ARG_KEY_NEGATIVE_BTN_RES_ID, negaBtnResId);
            ZAlertOkCancelFragment f = new ZAlertOkCancelFragment();
            f.setArguments(args);
            f.setListener(listener);

            return f;
        }

        public void setListener(OnDialogButtonClickListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();

            String title = args.getString(ARG_KEY_TITLE);
            int titleResId = args.getInt(ARG_KEY_TITLE_ID);
            String message = args.getString(ARG_KEY_MESSAGE);
            int messageResId = args.getInt(ARG_KEY_MESSAGE_ID);
            String strFormatStr1 = args.getString(ARG_KEY_MESSAGE_FORMATSTR1);
            int positiveBtnId = args.getInt(ARG_KEY_POSITIVE_BTN_RES_ID);
            int negativeBtnId = args.getInt(ARG_KEY_NEGATIVE_BTN_RES_ID);

            // Factories without button arguments never store these keys, so getInt returns 0 and
            // the defaults R.string.ok and R.string.cancel apply.
            if (positiveBtnId == 0)
                positiveBtnId = R.string.ok;

            if (negativeBtnId == 0)
                negativeBtnId = R.string.cancel;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // With the string-title factory titleResId is 0 and title is used; with the ID
            // factories a 0 ID sends a null title, which leaves the title empty.
            if (titleResId != 0) {
                builder.setTitle(titleResId);
            } else {
                builder.setTitle(title);
            }

            if (messageResId != 0) {
                // A non-empty formatStr1 fills the resource's format specifier: a resource "Delete
                // %s?" with "notes" shows "Delete notes?"; null or empty shows the raw resource.
                if (!TextUtils.isEmpty(strFormatStr1))
                    builder.setMessage(String.format(getString(messageResId), strFormatStr1));
                else
                    builder.setMessage(messageResId);
            } else {
                // With no message ID stored, the literal message is used; a null message leaves
                // the message area empty.
                builder.setMessage(message);
            }

            // Both buttons only notify the listener; AlertDialog dismisses itself after either
            // click.
            builder.setPositiveButton(positiveBtnId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null)
                                mListener.doPositiveClick();
                        }
                    })
                    .setNegativeButton(negativeBtnId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null)
                                mListener.doNegativeClick();
                        }
                    });

            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back press or outside touch is reported like the negative button.
            if (null != mListener)
                mListener.doNegativeClick();
        }
    }

    // 进度条对话框
    @SuppressWarnings("ExplicitArrayForVarargs")
    public static class ZProgressDialogFragment extends DialogFragment {
        private static final String TAG = "ZProgressDialogFragment";
        /**
         * Every progress dialog opened by showProgress, across all fragment managers; entries are
         * removed only by hideProgress and dismissProgressDialogByTag, so a dialog closed some
         * other way stays referenced here.
         */
        private static ArrayList<ZProgressDialogFragment> progressFragments = new ArrayList<>();
        /**
         * Delayed progress requests from showProgressDelay, pending or shown, removed by
         * hideDelayedProgress.
         */
        private static ArrayList<DelayedFragment> delayedFragmentArrayList = new ArrayList<>();
        /**
         * Notified on a user cancel; only the listener overload of showProgress sets it.
         */
        private OnProgressCancelListener mListener;
        /**
         * Set when a dismiss is requested while the fragment is not resumed; onResume then
         * performs it.
         */
        private boolean mDismissOnResume;

        /**
         * 新建实例
         *
         * @param layout 布局id
         * @return 新实例
         */
        public static ZProgressDialogFragment newInstance(int layout, String tag) {
            ZProgressDialogFragment dlg = new ZProgressDialogFragment();
            // No frame around the inflated layout; the Holo dialog theme supplies the window
            // style.
            dlg.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);

            Bundle args = new Bundle();
            // Layout 0 means onCreateView uses R.layout.progress; the tag is stored so the static
            // lists can match the dialog by it.
            args.putInt("layout", layout);
            args.putString("tag", tag);
            dlg.setArguments(args);

            return dlg;
        }

        /**
         * Shows a default progress dialog, where cancel decides whether back press and outside
         * touch may cancel it. The fragment is added to progressFragments because the show
         * transaction is committed asynchronously, so findFragmentByTag may not see it yet when
         * hideProgress runs soon after.
         */
        public static void showProgress(FragmentManager fm, String tag, boolean cancel) {
            ZProgressDialogFragment newFragment = ZProgressDialogFragment.newInstance(0, tag);
            newFragment.setCancelable(cancel);
            newFragment.show(fm.beginTransaction(), tag);
            progressFragments.add(newFragment);
            Log.d(TAG, "showProgress with tag " + tag + ", dlg = " + newFragment);
        }

        /**
         * Same as above, but keeps the default cancelable setting and reports a user cancel to
         * onCancelListener.
         */
        public static void showProgress(FragmentManager fm, String tag, OnProgressCancelListener onCancelListener) {
            ZProgressDialogFragment newFragment = ZProgressDialogFragment.newInstance(0, tag);
            newFragment.setOnProgressCancelListener(onCancelListener);
            newFragment.show(fm.beginTransaction(), tag);
            progressFragments.add(newFragment);
            Log.d(TAG, "showProgress with tag " + tag + ", dlg = " + newFragment);
        }

        /**
         * Dismisses by tag in two passes: first the fragment the manager holds under the tag, then
         * every tracked dialog with a matching tag, which also catches ones the manager has not
         * registered yet or that were shown more than once under the same tag.
         */
        public static void hideProgress(FragmentManager fm, String tag) {
            Log.d(TAG, "hideProgress with tag " + tag + ", fm = " + fm);

            if (fm != null) {
                Fragment newFragment = fm.findFragmentByTag(tag);
                // instanceof already rejects null; other fragment types under this tag are left
                // alone.
                if (newFragment != null && newFragment instanceof ZProgressDialogFragment) {
                    Log.d(TAG, "hideProgress findFragmentByTag " + tag + ", fragment = " + newFragment);
                    ZProgressDialogFragment newProgressFragment = (ZProgressDialogFragment)newFragment;
                    dismissProgressFragment(newProgressFragment);
                    // Removed here so the tag scan that follows does not dismiss the same fragment
                    // again.
                    ZProgressDialogFragment.progressFragments.remove(newProgressFragment);
                }
            }

            dismissProgressDialogByTag(tag);
        }

        private static void dismissProgressDialogByTag(String tag) {
            // Matches are gathered and removed after the loop, because removing from
            // progressFragments inside the for-each would throw ConcurrentModificationException.
            ArrayList<ZProgressDialogFragment> dlgs = new ArrayList<>();
            for (ZProgressDialogFragment dlg : progressFragments) {
                // The comparison ignores case, so tags "Load" and "load" hit the same dialogs.
                if (dlg.getArguments().getString("tag").equalsIgnoreCase(tag)) {
                    Log.d(TAG, "dismissProgressDialogByTag " + tag + ", dlg = " + dlg);
                    dlgs.add(dlg);
                    ZProgressDialogFragment.dismissProgressFragment(dlg);
                }
            }

            if (!dlgs.isEmpty()) {
                progressFragments.removeAll(dlgs);
            }
        }

        /**
         * Dismisses at once only when the fragment is attached, its manager is alive and the
         * fragment is resumed; otherwise it either gives up or marks the fragment to dismiss
         * itself in onResume.
         */
        private static void dismissProgressFragment(final ZProgressDialogFragment f) {
            final FragmentManager fm = f.getFragmentManager();
            // No manager means the fragment is not attached, so there is nothing to dismiss;
            // callers still drop it from the list.
            if (fm == null) {
                Log.d(TAG, "dismissProgressFragment fm == null, dlg = " + f);
                return;
            }
            // A destroyed manager cannot run the dismiss transaction, so the call is skipped.
            if (fm.isDestroyed()) {
                Log.d(TAG, "dismissProgressFragment fm.isDestroyed, dlg = " + f);
                return;
            }

            if (!f.isResumed()) {
                // not resumed yet: dismiss in onResume()
                Log.d(TAG, "dismissProgressFragment !!!dlg.isResumed, dlg = " + f);
                f.setDismissOnResume();
                return;
            }
            Log.d(TAG, "dismissProgressFragment isResumed Ok, dlg = " + f);
            f.dismiss();
        }

        private void setDismissOnResume() {
            mDismissOnResume = true;
        }

        private void setOnProgressCancelListener(OnProgressCancelListener listener) {
            mListener = listener;
        }

        /**
         * Schedules showProgress for tag after millDelay milliseconds on the main thread and
         * records the request, so hideDelayedProgress can call it off before it appears: with a
         * 500 ms delay and a hide after 200 ms, no dialog is shown at all.
         */
        public static void showProgressDelay(final BaseFragment fragment, String tag, boolean cancelAble, long millDelay) {
            DelayedFragment df = new DelayedFragment(fragment, millDelay, tag, cancelAble);
            df.post();

            delayedFragmentArrayList.add(df);

            Log.d("DialogFragment", "Show progress with tag " + tag + " after " + millDelay);
        }

        /**
         * Finds every delayed request whose tag matches without regard to case, ends it according
         * to how far it got, then drops it from the list.
         */
        public static void hideDelayedProgress(FragmentManager fm, String tag) {
            Iterator<DelayedFragment> i = delayedFragmentArrayList.iterator();
            while (i.hasNext()) {
                DelayedFragment o = i.next();
                if (o.tag.compareToIgnoreCase(tag) == 0) {
                    // Three stages: shown means the dialog was opened and must be hidden; called
                    // means the Handler task ran and a show may be waiting as a resume job;
                    // otherwise the Runnable is still queued and is removed from the Handler.
                    if (o.shown) {
                        o.hide();
                    } else if (o.called) {
                        o.undoTask();
                    } else
                        o.cancel();
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the loop continues.
                    i.remove();
                }
            }
        }

        /**
         * These lifecycle overrides only add logging around the inherited behavior.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d("DialogFragment", "onCreate: " + this);
        }

        @Override
        public void onDestroy() {
            Log.d("DialogFragment", "onDestroy: " + this);
            super.onDestroy();
        }

        /**
         * Completes a dismiss that dismissProgressFragment deferred while this fragment was not
         * resumed.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mDismissOnResume)
                dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d("DialogFragment", "onCreateView: " + this);
            // Layout 0 from showProgress, or any non-positive value, selects R.layout.progress.
            int layout = getArguments().getInt("layout");

            if (layout <= 0) layout = R.layout.progress;

            // Inflates through a new inflater from the activity with no parent, so the passed
            // inflater and container are not used.
            Context context = getActivity();
            LayoutInflater inflater1 = LayoutInflater.from(context);
            return inflater1.inflate(layout, null);
        }

        @Override
        public void onDestroyView() {
            Log.d("DialogFragment", "onDestroyView: " + this);
            super.onDestroyView();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The listener is told first, then any delayed request with this tag is ended; for one
            // that already showed this dialog, that goes through hideProgress and removes it from
            // progressFragments.
            if (mListener != null) mListener.onCancel();

            String tag = getArguments().getString("tag", null);
            hideDelayedProgress(getFragmentManager(), tag);
        }

        /**
         * One delayed show request, whose flags record how far it got: called once the Handler
         * task ran, shown once showProgress was issued, cancelled once it was called off.
         */
        private static class DelayedFragment {
            public BaseFragment fragment;
            public long millDelay;
            public Handler handler;
            public Runnable task;
            public String tag;
            public boolean called;
            /**
             * Kept so undoTask can withdraw the same job from the fragment.
             */
            private BaseFragment.DoItOnResume doItOnResume;
            public boolean cancelled;
            public boolean shown;
            public boolean cancelAble;

            public DelayedFragment(BaseFragment fragment, long millDelay, String tag, boolean cancelAble) {
                this.fragment = fragment;
                this.millDelay = millDelay;
                this.tag = tag;
                this.cancelAble = cancelAble;
                // Bound to the main looper, so the task runs on the UI thread whichever thread
                // called showProgressDelay.
                this.handler = new Handler(Looper.getMainLooper());
                this.task = new Runnable() {
                    @Override
                    public void run() {
                        // A request cancelled before it runs does nothing even if the Runnable
                        // still fires.
                        if (cancelled)
                            return;
                        called = true;
                        doTask();
                    }
                };
            }

            public void post() {
                Log.d("DialogFragment", "post " + tag);
                this.handler.postDelayed(this.task, this.millDelay);
            }

            /**
             * removeCallbacks stops the pending Runnable; the flag also stops the Runnable and any
             * resume job from showing later.
             */
            public void cancel() {
                Log.d("DialogFragment", "cancel " + tag);
                this.handler.removeCallbacks(task);
                cancelled = true;
            }

            /**
             * Marks shown before opening, so hideDelayedProgress chooses hide for this request;
             * the dialog goes on the owning fragment's fragment manager.
             */
            public void show() {
                Log.d("DialogFragment", "Show delayed dialog with tag " + tag);
                this.shown = true;
                FragmentManager fm = fragment.getFragmentManager();
                ZProgressDialogFragment.showProgress(fm, tag, cancelAble);
            }

            public void hide() {
                Log.d("DialogFragment", "hide " + tag);
                // The hide is wrapped as a job so it can be deferred through addDoItOnResumeJob
                // while the fragment is not resumed, or run at once when it is.
                BaseFragment.DoItOnResume doHide = new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        Log.d("DialogFragment", "Hide delayed progress with tag " + tag);
                        FragmentManager fm = fragment.getFragmentManager();
                        ZProgressDialogFragment.hideProgress(fm, tag);
                    }
                };
                if (!fragment.isResumed())
                    fragment.addDoItOnResumeJob(doHide);
                else doHide.doIt();
            }

            public void doTask() {
                Log.d("DialogFragment", "doTask " + tag + ", fragment = " + fragment);
                // With a null fragment the request is logged and never shows, though it stays in
                // the list until hidden.
                if (fragment == null) {
                    Log.e("DialogFragment", "doTask failed!!! fragment == null");
                    return;
                }
                // The resume job rechecks cancelled, because undoTask may set it after the job was
                // queued.
                doItOnResume = new BaseFragment.DoItOnResume() {
                    @Override
                    public void doIt() {
                        if (cancelled)
                            return;
                        show();
                    }
                };
                if (!fragment.isResumed())
                    fragment.addDoItOnResumeJob(doItOnResume);
                else doItOnResume.doIt();
            }

            /**
             * Sets cancelled so the queued resume job, if it still runs, will not show, and
             * withdraws that job from the fragment when one was created.
             */
            public void undoTask() {
                Log.d("DialogFragment", "undoTask " + tag);
                cancelled = true;
                if (doItOnResume != null)
                    fragment.delDoItOnResumeJob(doItOnResume);
            }
        }
    }

    // 进度条对话框
    public static class ZProgressTextDialogFragment extends DialogFragment {
        /**
         * Called at the end of onViewCreated, once both text views are filled, so the caller can
         * keep this fragment and change the texts later.
         */
        private OnDialogCreateView mOnDialogCreateViewListener;

        public interface OnDialogCreateView {
            void onViewCreate(ZProgressTextDialogFragment dialog);
        }

        public void setOnDialogCreateViewListener(OnDialogCreateView listener) {
            mOnDialogCreateViewListener = listener;
        }

        /**
         * 新建实例
         *
         * @param progressIds 进度条ID
         * @return 新实例
         */
        public static ZProgressTextDialogFragment newInstance(int progressIds, int completeIds) {
            ZProgressTextDialogFragment dlg = new ZProgressTextDialogFragment();
            dlg.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);

            Bundle args = new Bundle();
            args.putInt("progressIds", progressIds);
            args.putInt("completeIds", completeIds);
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Always the progress_text layout; the passed container is not used as parent.
            return inflater.inflate(R.layout.progress_text, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Bundle args = getArguments();
            int progressIds = args.getInt("progressIds");
            int completeIds = args.getInt("completeIds");

            // The getters return null only when getView is null, which does not happen here inside
            // onViewCreated.
            TextView tvFirst = getFirstText();
            if (progressIds != 0) {
                tvFirst.setText(progressIds);
            }

            TextView tvSecond = getSecondText();
            if (completeIds != 0) {
                tvSecond.setText(completeIds);
            }
            // The second text starts invisible whether or not completeIds was given; the caller
            // can reveal it through getSecondText.
            tvSecond.setVisibility(View.INVISIBLE);

            if (mOnDialogCreateViewListener != null) mOnDialogCreateViewListener.onViewCreate(this);
        }

        /**
         * Each getter returns null before the view is created or after it is destroyed, so callers
         * holding the fragment must check.
         */
        public LinearLayout getFirstLayer() {
            if (getView() == null) return null;
            return (LinearLayout) getView().findViewById(R.id.firstLayer);
        }

        public TextView getFirstText() {
            if (getView() == null) return null;
            return (TextView) getView().findViewById(R.id.firstText);
        }

        public TextView getSecondText() {
            if (getView() == null) return null;
            return (TextView) getView().findViewById(R.id.secondText);
        }
    }

    /**
     * Single-line text input with an optional tip above the field; unless empty input is allowed,
     * the OK button stays disabled while the text is blank.
     */
    public static class ZTextDialogFragment extends ZInputBaseDialogFragment {
        /**
         * Caller's show hook, forwarded from the dialog's own OnShowListener before this class's
         * focus and button setup.
         */
        private DialogInterface.OnShowListener mShowListener;

        /**
         * 新建实例
         *
         * @return ZTextDialogFragment
         */
        public static ZTextDialogFragment newInstance(int title, int tipId, String text, boolean allowEmpty, OnTextDialogButtonClickListener listener) {
            ZTextDialogFragment f = new ZTextDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putInt("tipId", tipId);
            args.putString("value", text);
            args.putBoolean("allowEmpty", allowEmpty);
            f.setArguments(args);

            return f;
        }

        /**
         * Hint variant: it stores no initial value and always allows empty input; the missing
         * value reads as null, and setText(null) leaves the field empty.
         */
        public static ZTextDialogFragment newInstance(int title, int tipId, int hintId, OnTextDialogButtonClickListener listener) {
            ZTextDialogFragment f = new ZTextDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putInt("tipId", tipId);
            args.putInt("hint", hintId);
            args.putBoolean("allowEmpty", true);
            f.setArguments(args);

            return f;
        }

        public void setShowListener(DialogInterface.OnShowListener listener) {
            mShowListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            int tipId = args.getInt("tipId");
            String valueText = args.getString("value");
            int hintId = args.getInt("hint");
            // Missing keys read as 0 or false, so a tip ID of 0 hides the tip and a hint ID of 0
            // skips the hint.
            boolean allowEmpty = args.getBoolean("allowEmpty");

            Context context = getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_text_entry, null);
            final TextView tipView = (TextView) v.findViewById(R.id.text_tip);
            final EditText edit = (EditText) v.findViewById(R.id.text_edit);

            if(tipId != 0) {
                tipView.setText(tipId);
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.GONE);
            }

            if(hintId != 0)
                edit.setHint(hintId);

            edit.setText(valueText);
            // Single line with select-all on focus, so typing after focusing replaces the preset
            // text unless the cursor is moved.
            edit.setSingleLine();
            edit.setSelectAllOnFocus(true);
            edit.setMaxLines(1);
            // Text size comes from the shared setting applied by TextUtility.
            TextUtility.applyTextSizeSetting(edit);

            // titleId goes straight to setTitle, so it must be a valid string resource.
            final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle(titleId)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // Reads the text at tap time; the dialog then dismisses itself.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            // AlertDialog buttons exist only once the dialog is shown, so the first enable check
            // runs here and not right after create.
            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (mShowListener != null)
                        mShowListener.onShow(dialog);

                    // Moves the cursor to the end of the preset text before the editor takes focus
                    // and the keyboard is requested.
                    edit.setSelection(edit.getText().length());
                    applyEditorInputActive(edit);

                    // Sets the starting state: a blank preset value leaves OK disabled from the
                    // start.
                    if (!allowEmpty) updateButtonStatus(dlg, edit.getText());
                }
            });

            // The watcher keeps OK in step with every edit; without it OK would keep the state set
            // on show.
            if (!allowEmpty) {
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        updateButtonStatus(dlg, s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            return dlg;
        }

        /**
         * Whitespace counts as empty: "  " disables OK, while " a " enables it.
         */
        private void updateButtonStatus(AlertDialog dlg, CharSequence str) {
            if (str.toString().trim().isEmpty()) {
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            } else {
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    /**
     * Single-line editor whose title is shown in the layout's own title view rather than the
     * dialog title bar; it has no tip and no empty-input check.
     */
    public static class ZEditDialogFragment extends ZInputBaseDialogFragment {
        /**
         * 新建实例
         *
         * @return ZEditDialogFragment
         */
        public static ZEditDialogFragment newInstance(int title, String text, int hitId) {
            ZEditDialogFragment f = new ZEditDialogFragment();

            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putString("value", text);
            // Stored under "hint", the same key ZTextDialogFragment uses.
            args.putInt("hint", hitId);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            String text = args.getString("value");
            int hintId = args.getInt("hint");
            Context context = getActivity();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_edit_text, null);
            TextView tipView = (TextView) v.findViewById(R.id.title);
            final EditText edit = (EditText) v.findViewById(R.id.editText);

            // setSingleLine(false) lets a long title wrap over several lines.
            tipView.setSingleLine(false);
            // titleId and hintId are both passed on unchecked, so each must be a valid string
            // resource.
            tipView.setText(titleId);
            edit.setSingleLine();
            edit.setSelectAllOnFocus(true);
            edit.setText(text);
            edit.setHint(hintId);

            TextUtility.applyTextSizeSetting(edit);
            // No setTitle on the builder: the layout's title view carries the title.
            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyEditorInputActive(edit);
                }
            });

            return dlg;
        }
    }

    public static class ZEditTextDialogFragment extends ZInputBaseDialogFragment {

        /**
         * Held outside the Bundle, so setInputFilters must be called before the dialog is built,
         * and the filters are not restored with the fragment.
         */
        private InputFilter[] filters = null;

        /**
         * 新建实例
         *
         * @return ZEditTextDialogFragment
         */
        public static ZEditTextDialogFragment newInstance(int title, String text) {
            ZEditTextDialogFragment f = new ZEditTextDialogFragment();
            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putString("value", text);
            f.setArguments(args);

            return f;
        }

        public static ZEditTextDialogFragment newInstance(int title, String text, int inputType) {
            ZEditTextDialogFragment f = new ZEditTextDialogFragment();
            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putString("value", text);
            // Raw InputType flags; 0 or a missing key keeps whatever input type the layout
            // declares.
            args.putInt("InputType", inputType);
            f.setArguments(args);

            return f;
        }

        public void setInputFilters(InputFilter[] filters) {
            this.filters = filters;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            String text = args.getString("value");
            // The default 0 matches the first factory, which stores no input type.
            int inputType = args.getInt("InputType", 0);
            Context context = getActivity();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_edit_text, null);
            TextView tipView = (TextView) v.findViewById(R.id.title);
            final EditText edit = (EditText) v.findViewById(R.id.editText);

            tipView.setSingleLine(false);
            tipView.setText(titleId);
            edit.setSingleLine();
            edit.setSelectAllOnFocus(true);
            edit.setText(text);
            if (inputType != 0)
                edit.setInputType(inputType);
            // setFilters replaces any filters the layout set instead of adding to them.
            if (filters != null)
                edit.setFilters(filters);

            TextUtility.applyTextSizeSetting(edit);
            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyEditorInputActive(edit);
                }
            });

            return dlg;
        }
    }

    /**
     * Decimal-number editor whose title resource is a format string filled with key.
     */
    public static class ZEditNumberDialogFragment extends ZInputBaseDialogFragment {
        /**
         * 新建实例
         *
         * @return ZEditNumberDialogFragment
         */
        public static ZEditNumberDialogFragment newInstance(int title, String key, String text) {
            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putString("key", key);
            args.putString("value", text);
            ZEditNumberDialogFragment f = new ZEditNumberDialogFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            String titleKey = args.getString("key");
            String text = args.getString("value");
            Context context = getActivity();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_edit_number, null);
            TextView tipView = (TextView) v.findViewById(R.id.title);
            final EditText edit = (EditText) v.findViewById(R.id.editText);

            edit.setSingleLine(false);
            // The title resource must hold a format specifier: a resource "Enter %s" with key
            // "weight" reads "Enter weight".
            String title = getString(titleId);
            title = String.format(title, titleKey);
            tipView.setText(title);
            edit.setText(text);
            edit.setSingleLine();
            edit.setSelectAllOnFocus(true);

            // InputFilters run in array order, each on the output of the one before: first the
            // DigitsKeyListener, then DoubleLimitedFilter with 0.0 and 10000000.0, then
            // FloatPointNumFilter with 1, both from EventBaseFragment.
            InputFilter[] inputFilters = new InputFilter[3];
            // Only digits and the dot pass the first filter, so minus signs and commas are
            // dropped.
            String chars = "0123456789.";
            inputFilters[0] = DigitsKeyListener.getInstance(chars);
            inputFilters[1] = new EventBaseFragment.DoubleLimitedFilter(0.0, 10000000.0);
            inputFilters[2] = new EventBaseFragment.FloatPointNumFilter(1);
            edit.setFilters(inputFilters);
            TextUtility.applyTextSizeSetting(edit);

            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyEditorInputActive(edit);
                }
            });

            return dlg;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static class ZEditIntegerDialogFragment extends ZInputBaseDialogFragment {
        /**
         * Static, so it is shared by all instances: each newInstance call overwrites it, the first
         * overload with null, and it is read when onCreateDialog builds the filter, so a later
         * call changes the listener any dialog not yet built will use.
         */
        private static EventBaseFragment.OnOutLimitListener mOutLimitListener;
        /**
         * 新建实例
         *
         * @return ZEditIntegerDialogFragment
         */
        public static ZEditIntegerDialogFragment newInstance(int title, int value, int min, int max) {
            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putInt("value", value);
            args.putInt("min", min);
            args.putInt("max", max);
            mOutLimitListener = null;
            ZEditIntegerDialogFragment f = new ZEditIntegerDialogFragment();
            f.setArguments(args);

            return f;
        }

        public static ZEditIntegerDialogFragment newInstance(int title, int value, boolean valueEmpty, int min, int max, EventBaseFragment.OnOutLimitListener listener) {
            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putInt("value", value);
            // valueEmpty true shows an empty field instead of value; the first overload never
            // stores it, so there it reads as false.
            args.putBoolean("valueEmpty", valueEmpty);
            args.putInt("min", min);
            args.putInt("max", max);
            mOutLimitListener = listener;
            ZEditIntegerDialogFragment f = new ZEditIntegerDialogFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            int value = args.getInt("value");
            boolean valueEmpty = args.getBoolean("valueEmpty");
            int min = args.getInt("min");
            int max = args.getInt("max");

            Context context = getActivity();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_edit_integer, null);
            TextView tipView = (TextView) v.findViewById(R.id.title);
            final EditText edit = (EditText) v.findViewById(R.id.editText);

            edit.setSingleLine(false);
            tipView.setText(titleId);

            if (valueEmpty)
                edit.setText("");
            else
                edit.setText(String.valueOf(value));

            edit.setSingleLine();
            edit.setSelectAllOnFocus(true);

            // Filters run in order: digits only, then IntegerLimitedFilter with min, max and the
            // static listener, then ZeroPrefixFilter, the last two from EventBaseFragment.
            String chars = "0123456789";
            DigitsKeyListener digitsKeyListener = DigitsKeyListener.getInstance(chars);
            EventBaseFragment.IntegerLimitedFilter numberFilter = new EventBaseFragment.IntegerLimitedFilter(min, max, mOutLimitListener);
            EventBaseFragment.ZeroPrefixFilter zeroPrefixFilter = new EventBaseFragment.ZeroPrefixFilter();
            edit.setFilters(
                    new InputFilter[]{
                            digitsKeyListener,
                            numberFilter,
                            zeroPrefixFilter});
            TextUtility.applyTextSizeSetting(edit);

            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyEditorInputActive(edit);
                }
            });

            return dlg;
        }
    }

    /**
     * Multi-line free-text editor: unlike the other editors it sets no single-line mode, no
     * filters and no select-all on focus.
     */
    public static class ZEditTextMultiDialogFragment extends ZInputBaseDialogFragment {
        /**
         * 新建实例
         *
         * @return ZEditTextMultiDialogFragment
         */
        public static ZEditTextMultiDialogFragment newInstance(int title, String text) {
            ZEditTextMultiDialogFragment f = new ZEditTextMultiDialogFragment();

            Bundle args = new Bundle();
            args.putInt("titleId", title);
            args.putString("value", text);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            int titleId = args.getInt("titleId");
            String text = args.getString("value");
            Context context = getActivity();

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_edit_text_multi, null);
            TextView tipView = v.findViewById(R.id.title);
            final EditText edit = v.findViewById(R.id.editText);

            tipView.setSingleLine(false);
            tipView.setText(titleId);
            edit.setText(text);

            TextUtility.applyTextSizeSetting(edit);

            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setView(v)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                String text = edit.getText().toString();
                                mListener.doPositiveClick(text);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (null != mListener) {
                                mListener.doNegativeClick();
                            }
                        }
                    }).create();

            dlg.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyEditorInputActive(edit);
                }
            });

            return dlg;
        }
    }

    // 通用输入对话框的基类
    public abstract static class ZInputBaseDialogFragment extends DialogFragment {
        /**
         * Shared by all input subclasses; set after newInstance through setListener and absent
         * from the Bundle.
         */
        protected OnTextDialogButtonClickListener mListener;

        public void setListener(OnTextDialogButtonClickListener listener) {
            mListener = listener;
        }

        /**
         * Done in onStart because the dialog and its window exist by then.
         */
        @Override
        public void onStart() {
            super.onStart();

            // let the dialog window interact with the input method
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        /**
         * Focuses the editor and opens the soft keyboard; each subclass calls it from its
         * OnShowListener. When the input method is not yet active for the editor, the request is
         * posted to the editor's message queue so it runs after the pending focus change.
         */
        public void applyEditorInputActive(final EditText editor) {
            if (null == editor) return;

            if (!editor.isFocused())
                editor.requestFocus();

            Activity activity = getActivity();
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without the service there is no keyboard to show, so the method returns with only
            // the focus moved.
            if (null == inputManager) {
                return;
            }

            // isActive tells whether the input method is already connected to this editor; only
            // then can showSoftInput act at once.
            boolean active = inputManager.isActive(editor);
            if (active) {
                inputManager.showSoftInput(editor, 0);
            } else {
                // Posting defers the call until the editor's queued work, including the focus
                // request above, has run.
                editor.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.showSoftInput(editor, 0);
                    }
                });
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back press or outside touch reports doNegativeClick to the listener of every input
            // dialog.
            if (null != mListener) mListener.doNegativeClick();
        }
    }

    /**
     * Time picker built from the hour and minute of a GregorianCalendar stored in the arguments.
     */
    public static class TimePickerFragment extends DialogFragment {
        private static final String ARG_KEY_TIME = "time";
        /**
         * Package-private and set directly by newInstance; like the other listeners it is not in
         * the Bundle.
         */
        TimePickerDialog.OnTimeSetListener mListener;

        public static TimePickerFragment newInstance(GregorianCalendar cal, TimePickerDialog.OnTimeSetListener listener) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_KEY_TIME, cal);
            TimePickerFragment f = new TimePickerFragment();
            f.setArguments(args);
            f.mListener = listener;

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GregorianCalendar cal = (GregorianCalendar) getArguments().getSerializable(ARG_KEY_TIME);
            // HOUR_OF_DAY runs 0-23, matching what TimePickerDialog expects whether it displays
            // 12- or 24-hour time.
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);

            // The caller's listener passes through NumberPickerExtKt.getEditTimeSetListener, and
            // the listener it returns is the one the dialog calls.
            TimePickerDialog.OnTimeSetListener listener = NumberPickerExtKt.getEditTimeSetListener(mListener);
            FragmentActivity activity = getActivity();
            // The last argument follows the device's 12/24-hour preference.
            return new TimePickerDialog(activity, listener, hour, minute, DateFormat.is24HourFormat(activity));
        }
    }

    /**
     * Date picker limited by an optional minimum and maximum date, reporting a confirmed date or a
     * cancel to one OnDatePickerFinishListener.
     */
    public static class ZDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {
        public static final String DATEPICKERFRAGMENT_CALENDAR_KEY = "DATEPICKERFRAGMENT_CALENDAR_KEY";
        public static final String DATEPICKERFRAGMENT_CALENDAR_KEY_MIN = "DATEPICKERFRAGMENT_CALENDAR_KEY_MIN";
        public static final String DATEPICKERFRAGMENT_CALENDAR_KEY_MAX = "DATEPICKERFRAGMENT_CALENDAR_KEY_MAX";
        /**
         * Package-private so ZDatePickerConfirmListener can call it.
         */
        OnDatePickerFinishListener mListener;
        /**
         * Reentry guard: updateDate inside onDateChanged raises onDateChanged again, and this flag
         * makes that nested call return at once.
         */
        private boolean mOnDateChanging = false;

        /**
         * Any of the three calendars may be null: a null start means today, and a null bound means
         * no limit.
         */
        public static ZDatePickerFragment newInstance(Calendar cal, Calendar minDate,
              Calendar maxDate, OnDatePickerFinishListener listener) {
            Bundle args = new Bundle();
            args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY, cal);
            args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MIN, minDate);
            args.putSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MAX, maxDate);
            ZDatePickerFragment f = new ZDatePickerFragment();
            f.setListener(listener);
            f.setArguments(args);

            return f;
        }

        private void setListener(OnDatePickerFinishListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calStart = null, minDate = null, maxDate = null;
            Bundle args = getArguments();
            if (args != null) {
                calStart = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY);
                minDate = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MIN);
                maxDate = (Calendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MAX);
            }

            // The start date defaults to the current date in the default time zone.
            if (calStart == null) calStart = new GregorianCalendar();
            int year = calStart.get(Calendar.YEAR);
            int month = calStart.get(Calendar.MONTH);
            int day = calStart.get(Calendar.DAY_OF_MONTH);

            // Light Material dialog theme; this fragment receives the confirmed date through
            // onDateSet.
            DatePickerDialog dlg = new DatePickerDialog(getActivity(),
                    android.R.style.Theme_Material_Light_Dialog, this, year, month, day);
            DatePicker dp = dlg.getDatePicker();
            // init sets the date again and registers this fragment as the change listener, so
            // onDateChanged runs on every change.
            dp.init(year, month, day, this);

            // The picker takes each bound as the calendar's epoch milliseconds.
            if (minDate != null)
                dp.setMinDate(minDate.getTimeInMillis());
            if (maxDate != null)
                dp.setMaxDate(maxDate.getTimeInMillis());

            return dlg;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Called by DatePickerDialog when its positive button is pressed; the month is
            // zero-based.
            if (null != mListener) {
                mListener.onDateSet(year, month, day);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back press or outside touch reports onCancel to the listener.
            if (null != mListener) mListener.onCancel();
        }

        // keeps the picked date within the min/max range
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (mOnDateChanging) return;

            mOnDateChanging = true;

            Bundle args = getArguments();
            // The start calendar from the arguments is cloned and only its date fields replaced,
            // so the Bundle's copy stays unchanged and its time of day is kept for the bound
            // comparisons.
            GregorianCalendar newDate = (GregorianCalendar) args.getSerializable(ZDatePickerFragment.DATEPICKERFRAGMENT_CALENDAR_KEY);
            if (newDate == null) newDate = new GregorianCalendar();
            newDate = (GregorianCalendar) newDate.clone();
            newDate.set(year, monthOfYear, dayOfMonth);

            GregorianCalendar maxDate = (GregorianCalendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MAX);
            GregorianCalendar minDate = (GregorianCalendar) args.getSerializable(DATEPICKERFRAGMENT_CALENDAR_KEY_MIN);
            // A date past the maximum snaps back to the maximum: with the max on day 10 of a month
            // and a pick of day 12, the picker returns to day 10. The minimum is checked only when
            // the maximum was not exceeded.
            if (maxDate != null && newDate.after(maxDate)) {
                view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH),
                        maxDate.get(Calendar.DAY_OF_MONTH));
            } else if (minDate != null && newDate.before(minDate)) {
                view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH),
                        minDate.get(Calendar.DAY_OF_MONTH));
            }

            // Cleared after the updateDate calls, so the next user change is checked again.
            mOnDateChanging = false;
        }
    }

    /**
     * Bottom-anchored action sheet: items added through addSheetItem become full-width text rows
     * above a cancel row, and a tap on any row runs its callback and dismisses.
     */
    public static class BottomMenuDialog extends DialogFragment {
        /**
         * Set in onCreateView and used by setSheetItems to build the rows.
         */
        private Context context;
        private Display display;
        private OnCancelListener cancelListener;
        /**
         * Built lazily by addSheetItem; it is not in the Bundle, so items must be added before
         * showing and are not restored with the fragment.
         */
        private List<SheetItem> sheetItemList;

        private LinearLayout lLayout_content;
        private TextView txt_cancel;

        public static BottomMenuDialog newInstance() {
            Bundle args = new Bundle();
            BottomMenuDialog f = new BottomMenuDialog();
            f.setArguments(args);
            return f;
        }

        /**
         * Returns this so calls can be chained with addSheetItem before show.
         */
        public BottomMenuDialog addCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Rows are created only once, in onCreateView, so items added after the view exists do not
         * appear.
         */
        public BottomMenuDialog addSheetItem(String strItem, SheetItemColor color,
                                                   OnSheetItemClickListener listener) {
            if (sheetItemList == null) {
                sheetItemList = new ArrayList<SheetItem>();
            }
            sheetItemList.add(new SheetItem(strItem, color, listener));
            return this;
        }

        private void  setSheetItems() {
            // With no items, only the cancel row is shown.
            if (sheetItemList == null || sheetItemList.size() <= 0) {
                return;
            }

            // 循环添加条目
            int size = sheetItemList.size();
            // The loop counter starts at 1 and is what listeners receive, so the first row reports
            // 1, not 0.
            for (int i = 1; i <= size; i++) {
                final int index = i;
                SheetItem sheetItem = sheetItemList.get(i - 1);
                String strItem = sheetItem.name;
                SheetItemColor color = sheetItem.color;
                final OnSheetItemClickListener listener = sheetItem.itemClickListener;

                TextView textView = new TextView(context);
                textView.setText(strItem);
                textView.setTextSize(18);
                textView.setGravity(Gravity.CENTER);

                // 背景图片
                if (size == 1) {
                    // A lone item gets the single-row background; otherwise the first, middle and
                    // last rows get top, middle and bottom backgrounds, so three items use top,
                    // middle, bottom.
                    textView.setBackgroundResource(R.drawable.bottommenu_single_selector);
                } else {
                    if (i == 1) { // 第一个item
                        textView.setBackgroundResource(R.drawable.bottommenu_top_selector);
                    } else if (i < size) {// 中间的item
                        textView.setBackgroundResource(R.drawable.bottommenu_middle_selector);
                    } else {// 最后一个item
                        textView.setBackgroundResource(R.drawable.bottommenu_bottom_selector);
                    }
                }
                // 字体颜色
                if (color == null) {
                    // A null color falls back to the Blue constant's value.
                    textView.setTextColor(Color.parseColor(SheetItemColor.Blue.getName()));
                } else {
                    textView.setTextColor(Color.parseColor(color.getName()));
                }
                // 高度
                float scale = context.getResources().getDisplayMetrics().density;
                // 45 dp converted to pixels and rounded: at density 3.0 that is 135.5, truncated
                // to 135.
                int height = (int) (45 * scale + 0.5f);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                // 点击事件
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, with the 1-based row number.
                        listener.onClick(index);
                        dismiss();
                    }
                });

                lLayout_content.addView(textView);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            //去掉Dialog的title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            //透明背景
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            //加载对话框Layout,修改Layout下控件的属性
            context = getActivity();
            // 获取窗口对象及参数对象
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            // The default display supplies the screen width used as the sheet's minimum width.
            display = windowManager.getDefaultDisplay();

            View v = inflater.inflate(R.layout.dialog_bottom_sheet, container, false);

            // The minimum width is the full screen width in pixels, so the sheet spans the bottom
            // edge.
            v.setMinimumWidth(display.getWidth());
            // 获取自定义Dialog布局中的控件
            lLayout_content = (LinearLayout) v.findViewById(R.id.lLayout_content);

            txt_cancel = (TextView) v.findViewById(R.id.txt_cancel);
            txt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel listener is optional; the sheet dismisses either way.
                    if (cancelListener != null) cancelListener.onClick();
                    dismiss();
                }
            });

            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            // Must follow the lLayout_content lookup, since the rows are added into it.
            setSheetItems();

            return v;
        }

        /**
         * Non-static inner class, so each item holds a reference to its BottomMenuDialog.
         */
        public class SheetItem {
            String name;
            OnSheetItemClickListener itemClickListener;
            SheetItemColor color;

            public SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
                this.name = name;
                this.color = color;
                this.itemClickListener = itemClickListener;
            }

        }

        public enum SheetItemColor {
            /**
             * Each constant carries a color string passed to Color.parseColor when rows are built.
             */
            Blue("#037BFF"), Red("#FD4A2E");
            private String name;

            SheetItemColor(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }

            /**
             * Enum constants are single shared instances, so changing one here changes the color
             * of every later row that uses that constant.
             */
            public void setName(String name) {
                this.name = name;
            }

        }

        public interface OnSheetItemClickListener {
            void onClick(int which);
        }

        public interface OnCancelListener {
            void onClick();
        }
    }

    /**
     * Dialog around any layout resource, with an optional width as a fraction of the screen, one
     * click listener spread over all its views, and a hook that receives the inflated view.
     */
    public static class CustomViewDialog extends DialogFragment {
        private View.OnClickListener listener;
        /**
         * 0 by default, which leaves the window size to the theme.
         */
        private float widthScale;
        private OnGetView mOnGetView;

        public interface OnGetView {
            void onGetView(View view);
        }

        /**
         * 新建实例
         *
         * @param layoutId : layout id
         * @return new Dialog Object
         */
        public static CustomViewDialog newInstance(int layoutId) {
            CustomViewDialog f = new CustomViewDialog();

            Bundle args = new Bundle();
            args.putInt("layoutId", layoutId);
            f.setArguments(args);

            return f;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart() {
            super.onStart();

            // Applied in onStart, when the dialog window exists: with a screen 1080 pixels wide
            // and 0.8, the window is 864 pixels wide, with height wrapping content.
            if (widthScale > 0.0f) {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int)(dm.widthPixels * widthScale);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //去掉Dialog的title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            //透明背景
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

            Bundle parent = getArguments();
            // layoutId must be a valid layout resource; it is inflated against the container
            // without attaching.
            int layoutId = parent.getInt("layoutId");
            View v = inflater.inflate(layoutId, container, false);

            // The listener takes effect only if it is set before the view is created.
            if (listener != null)
                clickView(v);

            // Runs after the click listeners are set, so the hook can override them on single
            // views.
            if (null != mOnGetView)
                mOnGetView.onGetView(v);

            return v;
        }

        /**
         * Assigns the same listener to the root and, depth-first, to every descendant; a tap on
         * any of them reaches it, and the listener can tell views apart by the View it receives.
         */
        private void clickView(View v) {
            // listen for click
            v.setOnClickListener(listener);

            // do recursively when view has it's child views
            if (v instanceof ViewGroup) {
                int count = ((ViewGroup) v).getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = ((ViewGroup) v).getChildAt(i);
                    clickView(child);
                }
            }
        }

        /**
         * @param percent 窗口宽度占整个屏幕的百分比
         */
        public void setWidthScale(float percent) {
            // Despite the name the value is a fraction: 0.9 gives 90% of the screen width, and 0
            // or less keeps the default size.
            widthScale = percent;
        }

        /**
         * Must be set before onCreateView for the hook to be called.
         */
        public void setOnGetView(OnGetView listener) {
            mOnGetView = listener;
        }
    }

    /**
     * 菜单对话框
     */
    public static class MenuDialogFragment extends DialogFragment {
        /**
         * Items come from one of three sources: a string-array resource, an int array of string
         * resources, or a CharSequence array.
         */
        private final static String KEY_TITLE = "key_title";
        private final static String KEY_TITLE_ID = "key_title_Id";
        private final static String KEY_ITEMS_ARR = "key_item_arr";
        private final static String KEY_ITEMS_ARR_ID = "key_item_arr_id";
        private final static String KEY_ITEMS_ARR_IDS = "key_item_arr_ids";

        /**
         * Not in the Bundle, so a fragment rebuilt from saved state reports no clicks.
         */
        private OnMenuClickListener mListener;

        /**
         * 以资源ID方式创建新实例
         *
         * @param title    : 标题
         * @param itemsArr : 数据 ResId
         * @param listener : 监听
         * @return 新实例
         */
        public static MenuDialogFragment newInstance(String title, int itemsArr, OnMenuClickListener listener) {
            MenuDialogFragment f = new MenuDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putInt(KEY_ITEMS_ARR_ID, itemsArr);
            f.setArguments(args);

            return f;
        }

        /**
         * 以资源ID方式创建新实例
         *
         * @param titleId  : 标题 ResId
         * @param itemsArr : 数据 ResId
         * @param listener : 监听
         * @return 新实例
         */
        public static MenuDialogFragment newInstance(int titleId, int itemsArr, OnMenuClickListener listener) {
            MenuDialogFragment f = new MenuDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt(KEY_TITLE_ID, titleId);
            args.putInt(KEY_ITEMS_ARR_ID, itemsArr);
            f.setArguments(args);

            return f;
        }

        /**
         * Each element is a string resource ID; they are resolved one by one when the dialog is
         * built.
         */
        public static MenuDialogFragment newInstance(int titleId, int[] itemsArr, OnMenuClickListener listener) {
            MenuDialogFragment f = new MenuDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt(KEY_TITLE_ID, titleId);
            args.putIntArray(KEY_ITEMS_ARR_IDS, itemsArr);
            f.setArguments(args);

            return f;
        }

        /**
         * 以数组方式创建新实例
         *
         * @param titleId  : 标题 ResId
         * @param itemsArr : 数据 String[]
         * @param listener : 监听
         * @return 新实例
         */
        public static MenuDialogFragment newInstance(int titleId, CharSequence[] itemsArr, OnMenuClickListener listener) {
            MenuDialogFragment f = new MenuDialogFragment();
            f.setListener(listener);

            Bundle args = new Bundle();
            args.putInt(KEY_TITLE_ID, titleId);
            args.putCharSequenceArray(KEY_ITEMS_ARR, itemsArr);
            f.setArguments(args);

            return f;
        }

        public void setListener(OnMenuClickListener listener) {
            mListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            String title = args.getString(KEY_TITLE);
            int titleId = args.getInt(KEY_TITLE_ID);

            CharSequence[] itemsArr = args.getCharSequenceArray(KEY_ITEMS_ARR);
            int itemsArrId = args.getInt(KEY_ITEMS_ARR_ID);
            int[] itemsArrIds = args.getIntArray(KEY_ITEMS_ARR_IDS);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A string title wins over a title ID; the String factory stores no ID, so the ID
            // reads as 0 there anyway.
            if (title != null) {
                builder.setTitle(title);
            } else if (titleId != 0) {
                builder.setTitle(titleId);
            }

            // 设置对话框的信息
            if (itemsArrId != 0) {
                // Sources are tried in a fixed order: array resource, then ID array, then
                // CharSequence array; with none, the dialog shows only a title.
                builder.setItems(itemsArrId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (null == mListener) return;

                        mListener.onClickItem(dialog, which);
                    }
                });
            } else if (itemsArrIds != null) {
                CharSequence[] cs = new CharSequence[itemsArrIds.length];
                for (int i = 0; i < itemsArrIds.length; i++) {
                    // Resolved with this fragment's resources, so each ID must be a string
                    // resource; an array of two IDs gives two rows in that order.
                    cs[i] = this.getResources().getString(itemsArrIds[i]);
                }

                builder.setItems(cs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (null == mListener) return;

                        mListener.onClickItem(dialog, which);
                    }
                });
            } else if (itemsArr != null) {
                builder.setItems(itemsArr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (null == mListener) return;

                        mListener.onClickItem(dialog, which);
                    }
                });
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only listeners implementing OnMenuClickListenerEx hear about a cancel; picking an
            // item is not a cancel.
            if (mListener instanceof OnMenuClickListenerEx)
                ((OnMenuClickListenerEx) mListener).onCancel(dialog);
        }
    }
}
