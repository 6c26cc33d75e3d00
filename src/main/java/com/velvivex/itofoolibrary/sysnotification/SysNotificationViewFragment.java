/*
 * Shows one system notification message: its subject, date, linkified content, and images in a
 * read-only MultiImageSelector child fragment. onCreate looks up the message by the id in the
 * arguments and falls back to a new SysMessage built from the id and subject. onViewCreated fills
 * the views from that message, registers as a SysNotification delegate, requests the full message,
 * and shows a delayed progress indicator. onUpdateMessageResult hides the indicator and then
 * either redraws with the returned message or shows an alert. The delegate is removed in
 * onDestroyView.
 */
package com.velvivex.itofoolibrary.sysnotification;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.MultiImageSelector;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;

import java.util.ArrayList;

public class SysNotificationViewFragment extends ZFragment implements SysNotification.ISysNotificationDelegate {
    private static final String TAG_QUERY_SYS_NOTIFICATION = "TAG_QUERY_SYS_NOTIFICATION";
    private static final String TAG_QUERY_SYS_NOTIFICATION_ALERT = "TAG_QUERY_SYS_NOTIFICATION_ALERT";
    private static final String ARG_KEY_MESSAGE_ID = "id";
    private static final String ARG_KEY_MESSAGE_SUBJECT = "subject";

    /**
     * Command number from updateMessage; above zero means a request is pending and the progress
     * indicator was requested; hideProgress clears it.
     */
    private long    mCmdNo;
    private TextView    mTvTitle;
    private TextView    mTvDetail;
    private TextView    mTvContent;
    private MultiImageSelector mMultiImageSelector;

    SysMessage          mSysMessage;

    /**
     * The subject is carried along so a placeholder message can show a title before the full
     * message arrives.
     */
    public static SysNotificationViewFragment newInstance(int notifId, String subject) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_MESSAGE_ID, notifId);
        args.putString(ARG_KEY_MESSAGE_SUBJECT, subject);
        SysNotificationViewFragment fragment = new SysNotificationViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SysNotificationViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int notifId = args.getInt(ARG_KEY_MESSAGE_ID);
        String subject = args.getString(ARG_KEY_MESSAGE_SUBJECT);
        // A message already held by SysNotification is used when found; otherwise a minimal
        // SysMessage with only the id and subject stands in until updateMessage returns.
        mSysMessage = SysNotification.sInstance.getMessageById(notifId);
        if (mSysMessage == null) {
            mSysMessage = new SysMessage(notifId, subject);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.sys_notification_view, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.setting_sys_notification);

        mTvTitle = (TextView)view.findViewById(R.id.title);
        mTvDetail = (TextView)view.findViewById(R.id.detail);
        mTvContent = (TextView)view.findViewById(R.id.content);
        // Linkify.ALL turns web addresses, email addresses and phone numbers in the content into
        // links, and setLinksClickable lets taps follow them.
        mTvContent.setAutoLinkMask(Linkify.ALL);
        mTvContent.setLinksClickable(true);
        initMultiImageSelector();
        // refreshUI uses mMultiImageSelector, so initMultiImageSelector must run first.
        refreshUI();

        SysNotification.sInstance.addDelegate(this);
        // The delegate is registered before the request so the result callback cannot be missed.
        mCmdNo = SysNotification.sInstance.updateMessage(mSysMessage);
        showProgress();
    }

    /**
     * Reuses a selector already attached under its tag in the child fragment manager, such as one
     * restored after recreation; otherwise it adds a new one limited to three images.
     * executePendingTransactions attaches it right away so refreshUI can hand it URLs. Either way
     * the selector is set to non-editable.
     */
    private void initMultiImageSelector() {
        // multi image selector
        FragmentManager fm = getChildFragmentManager();
        mMultiImageSelector = (MultiImageSelector) getChildFragmentManager().findFragmentByTag("MultiImageSelector");
        if (mMultiImageSelector == null) {
            mMultiImageSelector = new MultiImageSelector();
            mMultiImageSelector.setMaxNumberOfImage(3);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.multi_image_selector, mMultiImageSelector, "MultiImageSelector");
            ft.commit();
            fm.executePendingTransactions();
        }
        if (mMultiImageSelector != null) {
            mMultiImageSelector.setEditable(false);
        }
    }

    @Override
    public void onDestroyView() {
        SysNotification.sInstance.delDelegate(this);
        // The fragment can outlive its view on the back stack, so the view references are dropped
        // here.
        mTvTitle = null;
        mTvDetail = null;
        mTvContent = null;
        super.onDestroyView();
    }

    /**
     * List-wide updates are not relevant to a single message view.
     */
    @Override
    public void onUpdateResult(int status) {
        // do nothing
    }

    @Override
    public void onUpdateMessageResult(SysMessage message, int status) {
        // The indicator is hidden whatever the status; on success the returned message replaces
        // the placeholder before redrawing.
        hideProgress();
        if (status == 0) {
            mSysMessage = message;
            refreshUI();
        } else {
            showAlert();
        }
    }

    private void refreshUI() {
        mTvTitle.setText(mSysMessage.subject);
        mTvDetail.setText(SysNotificationListFragment.formatDate(getActivity(), mSysMessage.date));
        mTvContent.setText(mSysMessage.content);
        // URLs are passed only when the array has entries, each entry read with optString; with no
        // images the selector keeps the URLs it already had.
        if (mSysMessage.img != null && mSysMessage.img.length() > 0) {
            ArrayList<String> urls = new ArrayList<String>();
            for (int n = 0; n < mSysMessage.img.length(); n++) {
                String url = mSysMessage.img.optString(n);
                urls.add(url);
            }
            mMultiImageSelector.setImageUrls(urls);
        }
    }

    private void showProgress() {
        if (mCmdNo > 0) {
            // Shown only when updateMessage started a request; hideProgress uses the matching
            // hideDelayedProgress with the same tag.
            ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, TAG_QUERY_SYS_NOTIFICATION, true, 1000);
        }
    }

    private void hideProgress() {
        if (mCmdNo > 0) {
            ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), TAG_QUERY_SYS_NOTIFICATION);
            mCmdNo = 0;
        }
    }

    private void showAlert() {
        // On failure the screen keeps showing whatever message it already had, and this alert is
        // shown over it.
        ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_sync_fail)
                .show(getFragmentManager(), TAG_QUERY_SYS_NOTIFICATION_ALERT);
    }

}
