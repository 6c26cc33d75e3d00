/*
 * Shows the settings tab as one scrolling list of setting rows and keeps those rows current as
 * accounts, babies and notification options change. rebuildList fills the shared mItems list,
 * ZListView draws it, and each observer callback rebuilds or refreshes that list. Changing the
 * avatar runs as a chain: the photo menu opens the camera or a picker, onActivityResult passes the
 * result to CropHelper, and onPhotoCropped uploads through mUser. The upload result arrives in
 * onResult, which closes the progress dialog. Observers are registered in onViewCreated only after
 * mZListView exists and are removed in onDestroyView, because every callback calls
 * notifyDataSetChanged on it.
 */
package com.velvivex.guardiancare.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velvivex.guardiancare.ItofooApplication;
import com.velvivex.guardiancare.R;
import com.velvivex.guardiancare.home.TabItemFragment;
import com.velvivex.guardiancare.regular.BabyData;
import com.velvivex.guardiancare.ui.setting.AccountFragment;
import com.velvivex.itofoo.protocol.ItofooProtocol;
import com.velvivex.itofoolibrary.chat.ChatMessageImageViewer;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.SItemPhotoCache;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZListView;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.NotificationSettings;
import com.velvivex.itofoolibrary.data.User;
import com.velvivex.itofoolibrary.data.UserInfo;
import com.velvivex.itofoolibrary.data.UserInfoList;
import com.velvivex.itofoolibrary.needhelp.SItemNeedHelp;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.setting.AudioPlaySetting;
import com.velvivex.itofoolibrary.setting.SItemDisplay;
import com.velvivex.itofoolibrary.sysnotification.SItemSysNotification;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.TextUtility;
import com.velvivex.itofoolibrary.util.TextViewExtKt;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements four callback interfaces so that notification-setting results, crop outcomes, user
 * edit results and user info updates all return to this fragment.
 */
public class SettingFragment extends TabItemFragment implements NotificationSettings.NotificationSettingObserver, CropHandler, User.UserChangeObserver, UserInfoList.IUserInfoListDelegate {

    /**
     * Listens for baby list changes as both a BabyData delegate and an observer. Both callbacks
     * rebuild every row, including one row per baby, and redraw the list.
     */
    class BabyListChanged implements BabyData.ToddlerCareContextDelegate, BabyData.BabyListChangeObserver {

        @Override
        public void onEndWithError(int reason, boolean finished) {
            rebuildList();
            mZListView.notifyDataSetChanged();
        }

        @Override
        public void onBabyListChanged() {
            rebuildList();
            mZListView.notifyDataSetChanged();
        }
    }

    private static final String KEY_TITLE = "title";
    /**
     * The backing list handed to ZListView. rebuildList clears and refills this same object, so
     * the list view keeps its reference, but a notifyDataSetChanged call must follow each rebuild.
     */
    private ArrayList<ZListView.ZListItem> mItems = new ArrayList<ZListView.ZListItem>();
    /**
     * The User instance that performs logo edits. The fragment observes it, so the outcome of
     * editLogo arrives in onResult as an EDITUSER command.
     */
    private User mUser;
    private SItemPhotoCache mItemPhotoCache;
    private SItemVerifyAccount mItemVerifyAccount;
    private SItemSysNotification mItemSysNotification;
    private SItemDisplay mItemDisplay;
    private InterlocutionNotificationSetting mInterlocutionSetting;// 问诊通知设置
    /**
     * Crop state shared with CropHelper through getCropParams. Its uri is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private CropParams mCropParams;
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private BabyListChanged mBabyListDelegate;
    private ZListView mZListView;
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    /**
     * Stores the title in the arguments bundle under KEY_TITLE.
     */
    public static SettingFragment newInstance(CharSequence title) {
        Bundle bundle = new Bundle();
        bundle.putCharSequence(KEY_TITLE, title);
        SettingFragment settingFragment = new SettingFragment();
        settingFragment.setArguments(bundle);
        return settingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCropParams = new CropParams();
        // Limits the picker to one image; onPhotoCropped(Uri[]) uses only the first entry in any
        // case.
        mCropParams.multipleLimited = 1;

        mUser = new User();
        mItemVerifyAccount = new SItemVerifyAccount();
        mBabyListDelegate = new BabyListChanged();
        // These items are kept in fields and reused on every rebuild, so their state (switch
        // value, progress, alert listeners) survives. The other rows are created fresh in
        // rebuildList.
        mItemPhotoCache = new SItemPhotoCache(this);
        mItemDisplay = new SItemDisplay(getOnlineFragment());
        mItemSysNotification = new SItemSysNotification(getOnlineFragment());
        mInterlocutionSetting = new InterlocutionNotificationSetting();
        // Starts the notification query early. The reply is handled in onQueryRes, which acts only
        // on id 1, the same id passed here.
        NotificationSettings.sInstance.queryNotificationSettings(1, 0);

        // Restores the crop target uri so that a capture started before the fragment was recreated
        // can still find its file when the result arrives.
        if (savedInstanceState != null) {
            //cropParams uri
            mCropParams.uri = (Uri) savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //uri
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
    }

    @Override
    public void onDestroy() {
        // Deletes the cached crop file for the current uri. mCropParams is set in onCreate, so the
        // check passes once onCreate has run.
        if (getCropParams() != null) {
            CropHelper.clearCachedCropFile(getCropParams().uri);
        }
        mItemPhotoCache.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain a ListView with id list, which onViewCreated looks up.
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!"googleplay".equalsIgnoreCase("huawei")) {
            super.setImageButton(R.layout.btn_appshare, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushZFragment(ShareAppFragment.newInstance());
                }
            });
        }

        ListView listView = (ListView) view.findViewById(R.id.list);
        if (Network.getInstance().getActive()) {
            mItems.remove(mItemVerifyAccount);
        }
        // Fills mItems before ZListView wraps it, so the first draw already shows every row.
        rebuildList();

        mZListView = new ZListView(listView, mItems, 24);
        // Each registration here has a matching removal in onDestroyView. Registering after
        // mZListView is built ensures callbacks never see it null while the view exists.
        BabyData.getInstance().addDelegate(mBabyListDelegate);
        BabyData.getInstance().addObserver(mBabyListDelegate);
        NotificationSettings.sInstance.registerNotificationSettingObserver(this);
        // Seeds the switch from the value NotificationSettings currently holds, before any query
        // reply has arrived.
        mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());

        mItemPhotoCache.checkResetAlertListener();
        mItemSysNotification.onCreateView();

        mUser.addObserver(this);

        UserInfoList.getInstance().addDelegate(this);
        // The reply comes through onUserInfoChanged, which rebuilds the list only for the
        // logged-in user's id.
        UserInfoList.queryUserInfo(Network.getInstance().getUserId());
    }

    @Override
    public void onDestroyView() {
        // Closes an avatar viewer opened from this list so it does not stay on the activity's
        // frame after the list view is gone.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(false);
        }
        // Dismisses any open photo menu before the view is torn down.
        closeMenu();
        mItemPhotoCache.closeAlert();
        mItemSysNotification.onDestroyView();
        // Unregisters in the reverse role of onViewCreated, so no callback reaches a list whose
        // view has been destroyed.
        BabyData.getInstance().delDelegate(mBabyListDelegate);
        BabyData.getInstance().removeObserver(mBabyListDelegate);
        NotificationSettings.sInstance.unregisterNotificationSettingObserver(this);
        mUser.removeObserver(this);
        UserInfoList.getInstance().delDelegate(this);
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        // The first back press only closes the image viewer and consumes the event; the next press
        // goes to the normal back handling.
        if (ChatMessageImageViewer.isShowing()) {
            ChatMessageImageViewer.hideImageViewer(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onSetRes(int id, int type, int errorCode) {
        // Only id 1 is handled. It clears the spinner that onSwitchChange turned on and resets the
        // switch to whatever NotificationSettings now reports. A nonzero errorCode also shows a
        // save-failed toast.
        if (id == 1) {
            mInterlocutionSetting.setProgressing(false);
            mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());
            mZListView.notifyDataSetChanged();
            if (errorCode != 0) {
                Toast.makeText(getActivity(), R.string.savefailed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onQueryRes(int id, int type, int errorCode) {
        // Same refresh as onSetRes but without an error toast, since this reply answers the query
        // issued in onCreate.
        if (id == 1) {
            mInterlocutionSetting.setProgressing(false);
            mInterlocutionSetting.setSwitchInitValue(NotificationSettings.sInstance.isEnableInterlocutionNotification());
            mZListView.notifyDataSetChanged();
        }
    }

    private void startProgress() {
        // Shows the progress dialog under the tag editicon after a 1000 ms delay, so a quick
        // upload may finish before it appears. stopProgress hides it by the same tag.
        ZDialogFragment.ZProgressDialogFragment.showProgressDelay(this, "editicon",false, 1000);
    }

    private void stopProgress() {
        ZDialogFragment.ZProgressDialogFragment.hideDelayedProgress(getFragmentManager(), "editicon");
    }

    @Override
    public void onPhotoCropped(Uri uri) {

        if (uri != null) {
            mUser.editLogo(uri);
            startProgress();
        }

        mZListView.notifyDataSetChanged();
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris != null && uris.length > 0) {
            onPhotoCropped(uris[0]);
        }
    }

    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String error) {
        // A crop failure shows the same message as a failed upload.
        Toast.makeText(getActivity(), R.string.setting_edit_icon_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public BaseFragment getCropContext() {
        return getOnlineFragment();
    }

    @Override
    public void onResult(ItofooProtocol.RequestCommand requestCommand, int errorCode) {
        mZListView.notifyDataSetChanged();

        if (requestCommand.compareTo(ItofooProtocol.RequestCommand.EDITUSER) == 0) {
            stopProgress();
            if (errorCode != 0) {
                Toast.makeText(getActivity(), R.string.setting_edit_icon_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void choosePhotoMenu() {
        // Menu entries come from R.array.menu_photo. Index 0 takes a photo and index 1 picks one
        // from storage; any other index does nothing.
        ZDialogFragment.MenuDialogFragment dialogFragment = ZDialogFragment.MenuDialogFragment.newInstance(null,
                R.array.menu_photo,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                hideSoftInput();
                                // The capture intent is built only once permission is granted. It
                                // is launched with request code 128, and the result returns
                                // through onActivityResult.
                                requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intentTakePhoto = CropHelper.buildCaptureIntent(getCropParams());
                                        getOnlineFragment().startActivityForResult(intentTakePhoto, 128);
                                    }
                                });

                                break;
                            case 1:
                                hideSoftInput();

                                requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        // From Android 13 (TIRAMISU) on, the system image picker
                                        // intent is used with isMatisse cleared; older versions
                                        // use CropHelper.startImagePicker with isMatisse set. Both
                                        // paths use request code 127 and record the choice on the
                                        // shared CropParams.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                            getCropParams().isMatisse = false;
                                            Intent intentTakePhoto = CropHelper.buildImagePickerIntent(getCropParams());
                                            getOnlineFragment().startActivityForResult(intentTakePhoto, 127);
                                        } else {
                                            getCropParams().isMatisse = true;
                                            CropHelper.startImagePicker(SettingFragment.this, getCropParams().multipleLimited, 127);
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });

        dialogFragment.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CropHelper.handleResult(this, requestCode, resultCode, intent);
    }

    private void closeMenu() {
        // dismissAllowingStateLoss is used because this runs from onDestroyView, possibly after
        // state has been saved, when a plain dismiss could throw.
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(CHOOSE_MENU_TAG);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onUserInfoChanged(UserInfo userInfo) {
        if (userInfo != null && userInfo.userId == Network.getInstance().getUserId()) {
            rebuildList();
            mZListView.notifyDataSetChanged();
        }
    }

    private void rebuildList() {
        mItems.clear();

        mItems.add(new SItemEditIcon());
        mItems.add(new SItemAccount());
        mItems.add(new SItemChangePwd());
        mItems.add(mItemDisplay);//set display
        mItems.add(mItemSysNotification);
        mItems.add(new SItemCheckUpdate(this));
        mItems.add(mItemPhotoCache);
        mItems.add(new AudioPlaySetting(R.string.setting_audio_sound_switch));


        mItems.add(mInterlocutionSetting);


        mItems.add(new SItemNeedHelp(getOnlineFragment()));

        mItems.add(new ZListView.ZListSeparatorItem(R.string.setting_personal));

        mItems.add(new SItemMinder());
        // Adds one personal-settings row per baby in BabyData index order, reading the count on
        // each pass.
        for (int index = 0; index < BabyData.getInstance().getBabyCount(); index++) {
            BabyInformation baby = BabyData.getInstance().getBabyByIndex(index);
            mItems.add(new SItemPersonalSettings(baby));
        }

        mItems.add(new SItemOtherSettings());
        mItems.add(new SItemLogout());
        mItems.add(new SItemCopyright());
    }

    private void sendActivateEmail() {
        // Uses its own anonymous observer so the activation reply bypasses the fragment's onResult
        // and its progress handling.
        User.activateUser(new User.UserChangeObserver() {
            @Override
            public void onResult(ItofooProtocol.RequestCommand requestCommand, int errorCode) {
                // Error codes 0 and 1005 both show the activation-sent toast, 1014 shows the
                // already-activated toast, and any other code shows the failure toast.
                if (errorCode == 0 || errorCode == 1005) {
                    Toast.makeText(getActivity(), R.string.register_active_email_ok, Toast.LENGTH_LONG).show();
                } else if (errorCode == 1014) {
                    Toast.makeText(getActivity(), R.string.register_actived_already, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.register_active_email_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int getTitleId() {
        return R.string.setting_title;
    }

    /**
     * Avatar row with view type 22. Tapping the row opens the photo menu, while tapping the round
     * picture itself opens a full-screen viewer.
     */
    private class SItemEditIcon extends ZListView.ZListItem {

        @Override
        public int getItemViewType() {
            return 22;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        private class ViewHolder {
            public WebImageView icon;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.setting_icon, null);
            WebImageView picture = (WebImageView) view.findViewById(R.id.picture);
            picture.setRound(true);
            picture.setClickable(true);
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebImageView imageView = (WebImageView) v;
                    // Taps are ignored until the image has loaded and while a viewer is already
                    // showing, so at most one viewer opens.
                    if (!imageView.isLoadingCompleted()) {
                        return;
                    }

                    if (ChatMessageImageViewer.isShowing()) {
                        return;
                    }

                    // mutate gives the viewer a drawable whose state is not shared with other
                    // users of the same resource.
                    Drawable drawable = imageView.getDrawable().mutate();
                    String url = BabyUtility.formatPhotoUrl(Network.getInstance().getUserLogo());
                    File file = imageView.getCacheFile(url);
                    // If a non-empty cached file exists for the logo url, that image is loaded
                    // synchronously into the picture first, so the viewer shows it instead of the
                    // current drawable.
                    if (file != null && file.exists() && file.length() > 0) {
                        Bitmap bitmap = imageView.getImageLoader().loadImageSync(url);
                        imageView.setImageBitmap(bitmap);

                        drawable = imageView.getDrawable().mutate();
                    }

                    FrameLayout frameLayout = getActionBarBaseActivity().getFrameLayout();
                    // Converts the picture's position into the frame layout's coordinates so the
                    // viewer starts from its on-screen rectangle. A 64x64 picture at (16, 40)
                    // gives the rect (16, 40, 80, 104).
                    float[] location = new float[]{0, 0};
                    ChatMessageImageViewer.descendantLocationToLocal(imageView, frameLayout, location);
                    RectF rect = new RectF(location[0], location[1],
                            location[0] + imageView.getWidth(), location[1] + imageView.getHeight());
                    ChatMessageImageViewer.showImageViewer(frameLayout, drawable, rect);
                }
            });
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = picture;
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void refillView(View convertView) {

            // Skips views without this row's holder.
            ViewHolder holderView = null;
            holderView = (ViewHolder) convertView.getTag();
            if (holderView == null || holderView.icon == null) {
                return;
            }

            String icon = null;
            UserInfo user = UserInfoList.getInstance().getUserInfoById(Network.getInstance().getUserId());
            if (user != null) {
                icon = user.logo;
            }
            // With no logo the path stays empty, and the guardian drawable passed to setImageURL
            // is used instead.
            String path = "";
            if (icon != null && !icon.isEmpty()) {
                // Joins the SSL domain and the logo path with one slash; a logo of a.jpg yields
                // the domain followed by /a.jpg.
                path = String.format("%s/%s", Network.getInstance().getDomainSSL(), icon);
            }
            holderView.icon.setImageURL(path,
                    R.drawable.guardian,  //默认头像
                    R.drawable.guardian);
        }

        @Override
        public void onClick() {
            choosePhotoMenu();
        }
    }

    /**
     * Nickname row. It edits through its own User instance, so its EDITUSER replies arrive here
     * rather than in the fragment's onResult.
     */
    private class SItemNickname extends ZListView.ZListSingleLineItem implements ZDialogFragment.OnTextDialogButtonClickListener, User.UserChangeObserver {

        private User _user;

        public SItemNickname() {
            mTitleId = R.string.setting_nickname;
            mDetail = Network.getInstance().getNickName();

            _user = new User();
            // Registers this row as the observer so doPositiveClick's edit result comes back to
            // onResult below.
            _user.addObserver(this);
        }

        @Override
        public void onClick() {
            ZDialogFragment.ZTextDialogFragment dialogFragment = ZDialogFragment.ZTextDialogFragment.newInstance(R.string.app_name,
                    R.string.setting_changenickname,
                    mDetail,
                    true, this);
            dialogFragment.show(getFragmentManager(), "nickname");
        }

        @Override
        public void doPositiveClick(String data) {
            // Sends the text exactly as entered in the dialog; the row is updated only after the
            // server reply.
            _user.editNickname(data);
        }

        @Override
        public void doNegativeClick() {

        }

        @Override
        public void onResult(ItofooProtocol.RequestCommand requestCommand, int errorCode) {
            // On success it rereads the nickname from Network rather than from the dialog text,
            // then redraws.
            if (requestCommand == ItofooProtocol.RequestCommand.EDITUSER) {
                if (errorCode == 0) {
                    mTitleId = R.string.setting_nickname;
                    mDetail = Network.getInstance().getNickName();
                    mZListView.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), R.string.setting_changenickname_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class SItemAccount extends ZListView.ZListSingleLineItem {

        public SItemAccount() {
            super();
            mTitleId = R.string.setting_account;
            mDetail = Network.getInstance().getUserName();
        }

        @Override
        public View getView(LayoutInflater inflater) {
            View view = super.getView(inflater);

            // Lets the account name wrap over several lines instead of being cut to one.
            ZListView.ZListSingleLineItem.ViewHolder viewHolder = (ZListView.ZListSingleLineItem.ViewHolder) view.getTag();
            viewHolder.detail.setSingleLine(false);
            return view;
        }

        @Override
        public void onClick() {
            pushZFragment(new AccountFragment());
        }

        @Override
        public boolean onLongClick() {
            // Without a context the long click is not consumed. Otherwise the account name is
            // copied. The toast appears only up to Android 12L (S_V2), since later versions show
            // their own clipboard confirmation.
            Context context = getContext();
            if (context == null) {
                return false;
            }

            TextUtility.copyToClipboard(context, mDetail);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                Toast.makeText(context, R.string.setting_addguardian_copy_account,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    private class SItemChangePwd extends ZListView.ZListSingleLineItem {

        public SItemChangePwd() {
            super();
            mTitleId = R.string.setting_changepwd;
        }

        @Override
        public void onClick() {
            // Does nothing while detached from an activity, because pushZFragment needs one. The
            // other navigation rows use the same guard.
            if (getActionBarBaseActivity() == null) {
                return;
            }
            pushZFragment(new ChangePwd());
        }
    }

    private class SItemMinder extends ZListView.ZListSingleLineItem {

        public SItemMinder() {
            super();
            mTitleId = R.string.setting_minder;
        }

        @Override
        public void onClick() {
            if (getActionBarBaseActivity() == null) {
                return;
            }
            pushZFragment(new MinderTabsFragment());
        }
    }

    private class SItemPersonalSettings extends ZListView.ZListSingleLineItem {

        private BabyInformation mBaby;

        /**
         * Captures the baby at rebuild time; the title is the baby's name and a tap opens that
         * baby's settings by id.
         */
        public SItemPersonalSettings(BabyInformation baby) {
            mBaby = baby;
            mTitle = baby._name;
        }

        @Override
        public void onClick() {
            if (getActionBarBaseActivity() == null) {
                return;
            }
            PersonalSetting personal = PersonalSetting.newInstance(mBaby._babyid);
            pushZFragment(personal);
        }
    }

    private class SItemOtherSettings extends ZListView.ZListSingleLineItem {

        public SItemOtherSettings() {
            super();
            mTitleId = R.string.setting_other;
        }

        @Override
        public void onClick() {

            if (getActionBarBaseActivity() == null) {
                return;
            }
            pushZFragment(new OtherSettings());
        }
    }

    private class InterlocutionNotificationSetting extends ZListView.ZListSwitchItem {

        public InterlocutionNotificationSetting() {
            super(R.string.interlocution_notification);
        }

        @Override
        public void onSwitchChange(boolean state) {
            if (state) {
                NotificationSettings.sInstance.subscribeInterlocutionNotification();
            } else {
                NotificationSettings.sInstance.cancelInterlocutionNotification();
            }
            setProgressing(true);
            mZListView.notifyDataSetChanged();
        }

    }

    private class SItemLogout extends ZListView.ZListButtonItem {

        public SItemLogout() {
            super(R.string.setting_logout);
        }

        /**
         * Unregisters push first, while the session still exists, and then logs out.
         */
        @Override
        public void onClick() {
            ItofooApplication.sharedApplication().unRegisterPush();
            Network.getInstance().logout();
        }
    }

    /**
     * Handles touches on the verify-account text. A press on a link colours it, and lifting on the
     * local:activate link sends the activation email.
     */
    private class ZLinkMovementMethod extends LinkMovementMethod {

        /**
         * The highlight colour applied to a link while it is pressed.
         */
        private ForegroundColorSpan mSelectedSpan = new ForegroundColorSpan(Color.rgb(0xde, 0x5e, 0x09));

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts touch coordinates into layout coordinates by removing padding and
                // adding scroll. A touch at x 120 with 20 px left padding and no scroll lands at
                // layout x 100.
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Finds the clickable spans that cover the character under the touch.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                Selection.removeSelection(buffer);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Only the URL local:activate acts on release; other links do nothing.
                        URLSpan urlSpan = (URLSpan) link[0];
                        if (urlSpan.getURL().compareTo("local:activate") == 0) {
                            sendActivateEmail();
                            buffer.removeSpan(mSelectedSpan);
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        int start = buffer.getSpanStart(link[0]);
                        int end = buffer.getSpanEnd(link[0]);
                        // Sets the selection to the link's bounds and colours it until the finger
                        // lifts or moves off the link.
                        buffer.setSpan(Selection.SELECTION_START, start, start, Spannable.SPAN_POINT_POINT | Spannable.SPAN_INTERMEDIATE);
                        buffer.setSpan(Selection.SELECTION_END, end, end, Spannable.SPAN_POINT_POINT);

                        buffer.setSpan(mSelectedSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    return true;
                } else {
                    // A touch outside any link clears the highlight.
                    buffer.removeSpan(mSelectedSpan);
                }
            }
            // Returns true for every event, so the TextView consumes all touches, including moves.
            return true;
        }
    }

    /**
     * Row with view type 20 holding a text view whose links are handled by ZLinkMovementMethod.
     */
    private class SItemVerifyAccount extends ZListView.ZListItem {

        static final int ITEM_VIEW_TYPE = 20;
        protected String mTitle = null;
        protected String mDetail = null;
        protected int mTitleId = 0;
        protected int mDetailId = 0;

        public SItemVerifyAccount() {

        }

        public void setTitle(String title) {
            mTitle = title;
        }

        private class ViewHolder {
            TextView textView;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.setting_verify_account, null);
            ViewHolder holderView = new ViewHolder();
            holderView.textView = (TextView) view.findViewById(R.id.textView);

            // Without this movement method the local:activate link would not trigger
            // sendActivateEmail.
            holderView.textView.setMovementMethod(new ZLinkMovementMethod());

            view.setTag(holderView);
            return view;
        }

        @Override
        public void refillView(View convertView) {
        }

        @Override
        public int getItemViewType() {
            return ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {

        }
    }

    private class SItemCopyright extends ZListView.ZListItem {

        public SItemCopyright() {
        }

        public void setTitle(String title) {
            SettingFragment.this.mTitle = title;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.listitem_copyright, null);
            TextView textView = (TextView) view.findViewById(R.id.text);
            // Inserts the app version into the version_copyright format string.
            String copyright = String.format(SettingFragment.this.getResources().getString(R.string.version_copyright), getVersion());
            textView.setText(copyright);

            // For the CN region the text is replaced with the version_copyright_cn format. The
            // index of its first newline is passed to setTermsPolicyString, and indexOf gives -1
            // when there is none.
            if (Network.DOMAIN_REGION_CN.equalsIgnoreCase(Network.getInstance().getCountry())) {
                String text = String.format(SettingFragment.this.getResources().getString(R.string.version_copyright_cn),
                        getVersion());
                int position = text.indexOf('\n');
                TextViewExtKt.setTermsPolicyString(textView, text, position);
            }

            return view;
        }

        private String getVersion() {
            // The version string comes from the system info that Network holds.
            return Network.getSystemInfo().getAppVersion();
        }


        @Override
        public void refillView(View convertView) {
        }

        @Override
        public int getItemViewType() {
            return 21;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onClick() {

        }
    }
}
