/*
 * Shows the system notification messages held by the shared SysNotification instance as a list,
 * and opens a detail screen when a row is tapped. The fragment registers as a SysNotification
 * delegate when its view is created and unregisters when the view is destroyed, so update
 * callbacks reach it only while the list is on screen. The refresh button asks SysNotification to
 * update the list and shows a progress dialog if a request was started. onUpdateResult then
 * reloads the rows on success, hides the dialog, and shows a failure alert for any nonzero status.
 * The adapter reads its count and rows directly from SysNotification and keeps no copy of its own.
 */
package com.velvivex.itofoolibrary.sysnotification;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.util.BabyUtility;

import java.util.GregorianCalendar;

public class SysNotificationListFragment extends ZFragment implements SysNotification.ISysNotificationDelegate, AdapterView.OnItemClickListener {
    private static final String TAG_SYS_NOTIFICATION_PROGRESS = "TAG_SYS_NOTIFICATION_PROGRESS";
    private final static String TAG_LIST_SYS_NOTIFICATION_ALERT = "TAG_LIST_SYS_NOTIFICATION_ALERT";

    ListView            mListView;
    /**
     * Command number returned by updateList; a value above zero means a request is pending and a
     * progress dialog is showing, and hideProgress resets it to 0.
     */
    long                mCmdNo;
    SysNotificationListAdapter mAdapter;

    public static SysNotificationListFragment newInstance() {
        Bundle args = new Bundle();
        SysNotificationListFragment fragment = new SysNotificationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SysNotificationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.listview, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setBackButton();
        super.setCustomTitle(R.string.setting_sys_notification);
        super.setRefreshButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRefresh();
            }
        });

        mListView = view.findViewById(R.id.list);
        mAdapter = new SysNotificationListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The adapter must be set before registering, because onUpdateResult calls
        // mAdapter.notifyDataSetChanged; this registration is paired with delDelegate in
        // onDestroyView.
        SysNotification.sInstance.addDelegate(this);
    }

    @Override
    public void onDestroyView() {
        SysNotification.sInstance.delDelegate(this);
        super.onDestroyView();
    }

    /**
     * Builds the locale's medium date, a space, then the locale's time format for the same
     * instant; a null date returns null, which TextView.setText shows as empty text.
     */
    public static String formatDate(Context context, GregorianCalendar date) {
        if (date == null) {
            return null;
        }
        String str = DateFormat.getMediumDateFormat(context).format(date.getTime()) + " ";
        str += DateFormat.getTimeFormat(context).format(date.getTime());
        return str;
    }

    /**
     * Holds no data of its own, so count and rows come from SysNotification on every call, and
     * notifyDataSetChanged is needed after the shared list changes.
     */
    private class SysNotificationListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SysNotification.sInstance.getMessageCount();
        }

        @Override
        public SysMessage getItem(int position) {
            return SysNotification.sInstance.getMessageByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used: onItemClick works from the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only fresh rows are inflated and have their child views looked up once into a
            // ViewHolder tag; recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater inflate = getActionBarBaseActivity().getLayoutInflater();
                convertView = inflate.inflate(R.layout.sys_notification_listitem, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.detail = (TextView)convertView.findViewById(R.id.detail);
                holder.image = (WebImageView)convertView.findViewById(R.id.image);
                holder.badgeView = convertView.findViewById(R.id.badgeView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SysMessage message = getItem(position);
            holder.title.setText(message.subject);
            holder.detail.setText(formatDate(convertView.getContext(), message.date));
            holder.badgeView.setVisibility(message.unRead ? View.VISIBLE : View.GONE);
            // Only the first entry of the img array is shown in a row; when the array is missing
            // or empty the image view is hidden, so a recycled row does not keep an earlier
            // picture.
            if (message.img != null && message.img.length() > 0) {
                String url = message.img.optString(0);
                holder.image.setVisibility(View.VISIBLE);
                BabyUtility.displayPhotoImage(url, holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class ViewHolder {
            TextView title;
            TextView detail;
            ImageView badgeView;
            WebImageView image;
        }
    }

    private void onClickRefresh() {
        // updateList(false) returns a command number; when it is 0 or less no request was started
        // and no dialog is shown. Cancelling the dialog pops this whole fragment.
        mCmdNo = SysNotification.sInstance.updateList(false);
        if (mCmdNo > 0) {
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), TAG_SYS_NOTIFICATION_PROGRESS, new ZDialogFragment.OnProgressCancelListener() {
                @Override
                public void onCancel() {
                    popSelfFragment();
                }
            });
        }
    }

    /**
     * Hides the dialog only if one was shown (mCmdNo above zero), then clears mCmdNo in every
     * case.
     */
    private void hideProgress() {
        if (mCmdNo > 0) {
            ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), TAG_SYS_NOTIFICATION_PROGRESS);
        }
        mCmdNo = 0;
    }

    @Override
    public void onUpdateResult(int status) {
        // Status 0 means success, so the rows are reloaded before the dialog closes; any other
        // status leaves the rows unchanged and shows an alert after the dialog is hidden.
        if (status == 0) {
            mAdapter.notifyDataSetChanged();
        }
        hideProgress();
        if (status != 0) {
            showAlert();
        }
    }

    @Override
    public void onUpdateMessageResult(SysMessage message, int status) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions outside the adapter's current count.
        if (position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        SysMessage message = mAdapter.getItem(position);
        if (message != null) {
            onClickMessage(message);
        }
    }

    private void onClickMessage(SysMessage message) {
        // Passes the id and the subject so the detail screen can build a placeholder message if
        // SysNotification holds none with that id.
        pushZFragment(SysNotificationViewFragment.newInstance(message.id, message.subject));
    }

    /*  ************* dialog alert view *************    */

    private void showAlert() {
        ZDialogFragment.ZAlertViewFragment.newInstance(R.string.event_sync_fail)
                .show(getFragmentManager(), TAG_LIST_SYS_NOTIFICATION_ALERT);
    }

}
