/*
 * Screen for starting a new interlocution topic for one baby, with a title, body text and up to
 * nine local photos. Photos come from the arguments, from the pick flow of BasePhotoCropFragment
 * or from edits made in the preview activity. Each change keeps mLocalPhotos, mNphotos and the
 * picker limit mCropParams.multipleLimited in step, then refreshes the grid. Saving asks
 * Interlocution to start the topic with the title text. In guardian-care mode the screen moves
 * straight to the chat; otherwise it shows progress and waits for onStartTopicRes with the
 * matching local id, and the chat then receives the body text and photos.
 */
package com.velvivex.itofoolibrary.interlocution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.chat.ChatFragment;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.BaseFragment;
import com.velvivex.itofoolibrary.common.ViewOneClickHelper;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.data.BabyInformation;
import com.velvivex.itofoolibrary.data.BabyList;
import com.velvivex.itofoolibrary.data.Interlocution;
import com.velvivex.itofoolibrary.data.InterlocutionMsg;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.photocropper.BasePhotoCropFragment;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.TextUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 创建话题
 */
public class CreateTopic extends BasePhotoCropFragment implements Interlocution.StartTopicObserver {

    private static final String ARG_KEY_ENABLE_TOPMOST = "enable_topmost";
    private static final String ARG_KEY_BABY_ID = "babyid";
    private static final String ARG_KEY_DATE = "date";

    private static final String ARG_KEY_EVENT_DATE = "date";
    private static final String ARG_KEY_LOCAL_PHOTOS = "local_photos";
    private static final String ARG_KEY_PHOTO_NUMBER = "photo_number";
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";

    private static final String ARG_KEY_URI = "uri";
    private static final String ARG_KEY_URIS = "uris";

    /**
     * Upper bound on photos; it also drives the grid's add-cell rule and the picker limit.
     */
    public static final int MAX_PHOTOS = 9;

    private static final String PROGRESS_TAG = "createTopic";

    private int mBabyId;
    private BabyInformation mBabyInfo;
    private GregorianCalendar mInitDate;
    private GregorianCalendar mCurDate;

    private EditText mEditTopic;
    private EditText mEditContent;

    /**
     * Set to mLocalPhotos.size() after each list change; the adapter and the limit checks read
     * this value.
     */
    private int mNphotos;
    private ArrayList<String> mLocalPhotos; // 本地图片，用于保存
    private GridView mPhotoList;
    private PhotoListAdapter mPhotoListAdapter;

    private CropParams mCropParams;
    /**
     * Local id returned by startTopics; results carrying any other id are ignored.
     */
    private int mTopicLocalId = 0;


    /**
     * Arguments built here carry only the baby id and the topmost flag; the date and uri keys read
     * in onCreate are optional.
     */
    public static CreateTopic newInstance(int babyId, boolean enableTopmost) {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_BABY_ID, babyId);
        args.putBoolean(ARG_KEY_ENABLE_TOPMOST, enableTopmost);
        CreateTopic fragment = new CreateTopic();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Multiple selection without cropping, limited to the free photo slots.
        mNphotos = 0;
        mLocalPhotos = new ArrayList<String>();
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = MAX_PHOTOS;

        Bundle bundle = getArguments();
        if (null != bundle) {
            // A baby id of zero skips the baby lookup.
            mBabyId = bundle.getInt(ARG_KEY_BABY_ID, 0);
            if (mBabyId != 0) {
                mBabyInfo = BabyList.getInstance().getBabyById(mBabyId);
            }
            mInitDate = (GregorianCalendar) bundle.getSerializable(ARG_KEY_DATE);
            Uri uri = bundle.getParcelable(ARG_KEY_URI);
            if (null != uri) {
                mLocalPhotos.add(uri.toString());
                mNphotos = mLocalPhotos.size();
            }
            // Extra URIs are added only until the list holds MAX_PHOTOS, and null or non-Uri
            // entries are skipped; for example, one single uri plus twelve in the array keeps the
            // first eight from the array.
            Parcelable[] uris = bundle.getParcelableArray(ARG_KEY_URIS);
            if (null != uris) {
                for (int i = 0; i < uris.length; i++) {
                    if (mNphotos >= MAX_PHOTOS) {
                        break;
                    }
                    Parcelable p = uris[i];
                    if (null != p && p instanceof Uri) {
                        uri = (Uri) p;
                        mLocalPhotos.add(uri.toString());
                        mNphotos = mLocalPhotos.size();
                    }
                }
            }
            // For example, with 3 photos already present the picker may add at most 6 more.
            mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        }

        // Only the year, month and day come from the initial date; the time of day stays the
        // current one.
        mCurDate = new GregorianCalendar();
        if (null != mInitDate) {
            int y = mInitDate.get(Calendar.YEAR);
            int m = mInitDate.get(Calendar.MONTH);
            int d = mInitDate.get(Calendar.DAY_OF_MONTH);
            mCurDate.set(y, m, d);
        }

        // Saved state overrides the arguments, restoring the date, the photo list and the pending
        // crop URI after re-creation.
        if (savedInstanceState != null) {
            mCurDate = (GregorianCalendar) savedInstanceState.getSerializable(ARG_KEY_DATE);
            mNphotos = savedInstanceState.getInt(ARG_KEY_PHOTO_NUMBER);
            mLocalPhotos = savedInstanceState.getStringArrayList(ARG_KEY_LOCAL_PHOTOS);
            Uri uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            if (null != uri) {
                mCropParams.uri = uri;
            }
        }
    }

    /**
     * These keys mirror the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_KEY_DATE, mCurDate);
        outState.putInt(ARG_KEY_PHOTO_NUMBER, mNphotos);
        outState.putStringArrayList(ARG_KEY_LOCAL_PHOTOS, mLocalPhotos);
        outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.interlocution_createtopic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBackButton();

        // The one-click helper wraps the save button; onClickSave re-enables the clicked view when
        // there is nothing to save.
        ActionBarBaseActivity ac = (ActionBarBaseActivity) getActivity();
        setRightTextButton(R.string.save, new ViewOneClickHelper(ac.getTextButton()) {
            @Override
            public void onClick(View v) {
                onClickSave(v);
            }
        }.getOneClickListener());

        setCustomTitle(mBabyInfo.getTitle(getActivity()), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseApplication.sharedApplication().getStrategy().showBabyProfile(getActivity(), mBabyInfo._babyid);
            }
        });
        // Save starts disabled; updateSaveBtnState enables it once either field holds non-blank
        // text.
        enableRightTextButton(false);

        mEditTopic = (EditText) view.findViewById(R.id.topic_name);
        mEditTopic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditContent = (EditText) view.findViewById(R.id.topic_content);
        mEditContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveBtnState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        TextUtility.applyTextSizeSetting(mEditTopic);
        TextUtility.applyTextSizeSetting(mEditContent);

        // Recomputed here because a photo list restored from saved state changes the free count.
        mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        mPhotoList = (GridView) view.findViewById(R.id.gridView_photos);
        mPhotoListAdapter = new PhotoListAdapter();
        mPhotoList.setAdapter(mPhotoListAdapter);

        updateSaveBtnState();

        mEditTopic.setFocusable(true);
        mEditTopic.setFocusableInTouchMode(true);

        // Only the path that is not guardian care waits for onStartTopicRes, so only that path
        // subscribes; onDestroyView unsubscribes under the same test.
        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            Interlocution.getInstance().registerStartTopicObserver(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mEditTopic.requestFocus();
        showSoftInput(mEditTopic);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (!BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            Interlocution.getInstance().unregisterStartTopicObserver(this);
        }
    }

    /**
     * Needs at least one non-empty field; unlike updateSaveBtnState, this test does not trim
     * whitespace.
     */
    private void onClickSave(View v) {
        String topic = mEditTopic.getText().toString();
        String content = mEditContent.getText().toString();
        if (TextUtils.isEmpty(topic) && TextUtils.isEmpty(content)) {
            v.setEnabled(true);
            return;
        }

        // When the title is empty, the body becomes the title and no separate body is sent; for
        // example, title "" and body "Hi" give topic "Hi" and content null, while title "T" and
        // body "C" keep both.
        String originalTopic = topic;
        topic = TextUtils.isEmpty(topic) ? content : topic;
        content = TextUtils.isEmpty(originalTopic) ? null : content;

        // In guardian-care mode the chat opens at once with the local topic id, without waiting
        // for a result.
        if (BaseApplication.sharedApplication().isApplicationGuardianCare()) {
            mTopicLocalId = Interlocution.getInstance().startTopics(mBabyInfo._babyid, "", Mime.MIME_PLAN_TEXT.getMimeType(), topic);
            popSelfFragment();
            pushZFragment(ChatFragment.newInstance(mBabyInfo._babyid, mTopicLocalId, getArguments().getBoolean(ARG_KEY_ENABLE_TOPMOST), content, mLocalPhotos, null));
        } else {
            // The progress dialog stays up until onStartTopicRes hides it.
            ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), PROGRESS_TAG, true);
            mTopicLocalId = Interlocution.getInstance().startTopics(mBabyInfo._babyid, "", Mime.MIME_PLAN_TEXT.getMimeType(), topic);
        }
    }

    /**
     * Defers its work to the resume, so the dialog and fragment changes happen while the fragment
     * is active.
     */
    @Override
    public void onStartTopicRes(final int localId, final InterlocutionMsg topic, final int errorCode) {
        if (localId != mTopicLocalId) {
            return;
        }

        runOnResume(new BaseFragment.DoItOnResume() {
            @Override
            public void doIt() {
                ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), PROGRESS_TAG);
                String initTopic = mEditTopic.getText().toString();
                String initTopicContent = mEditContent.getText().toString();
                // Same rule as onClickSave: with an empty title, the body was already sent as the
                // title, so none is passed on.
                initTopicContent = TextUtils.isEmpty(initTopic) ? null : initTopicContent;
                // On success the chat opens with the returned topic's baby and id. Error code 1105
                // only shows an alert and leaves the form open. Any other error still opens the
                // chat, using the local id.
                if (errorCode == 0) {
                    popSelfFragment();
                    pushZFragment(ChatFragment.newInstance(topic.getBabyId(), topic.getId(), getArguments().getBoolean(ARG_KEY_ENABLE_TOPMOST), initTopicContent, mLocalPhotos, null));
                } else {
                    if (errorCode == 1105) {
                        ZDialogFragment.ZAlertDialogFragment.newInstance(R.string.interlocution_create_topic_error_1105, null).show(getFragmentManager(), "alert_create_topic_error_1105");
                    } else {
                        popSelfFragment();
                        pushZFragment(ChatFragment.newInstance(mBabyInfo._babyid, mTopicLocalId, getArguments().getBoolean(ARG_KEY_ENABLE_TOPMOST), initTopicContent, mLocalPhotos, null));
                    }
                }
            }
        });
    }

    /**
     * Trims both fields, so input made only of whitespace keeps save disabled.
     */
    private void updateSaveBtnState() {
        String topic = mEditTopic.getText().toString();
        String content = mEditContent.getText().toString();
        if (topic.trim().length() < 1 && content.trim().length() < 1) {
            enableRightTextButton(false);
        } else {
            enableRightTextButton(true);
        }
    }

    // --------------------------------------------------------------------------------
    // 编辑图片
    // --------------------------------------------------------------------------------

    private void doDelele(int pos) {
        // Each photo change ends the same way: sync the count and the picker limit, then refresh
        // the save state and the grid.
        mLocalPhotos.remove(pos);
        mNphotos = mLocalPhotos.size();
        mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        updateSaveBtnState();
        mPhotoListAdapter.notifyDataSetChanged();
    }

    /**
     * Deletion needs confirmation; the position is captured when the long press happens.
     */
    private void onLongClickPhoto(final int curPos) {
        ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete,
                new ZDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void doPositiveClick() {
                        doDelele(curPos);
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                }).show(getFragmentManager(), "confirmdialog");
    }

    private void onClickPhoto(int pos) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PreviewPhotoActivity.class);
        // The preview receives the local photo list and the tapped position, and its result comes
        // back under request code 1003.
        Bundle bundle = PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, null, new ArrayList<>(), pos);
        intent.putExtra("args", bundle);
        startActivityForResult(intent, 1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the preview's request is handled here; other request codes go to the base class.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                // The preview returns the whole list, which replaces the current one, so deletions
                // made in the preview apply here.
                Bundle bundle = data.getBundleExtra("args");
                mLocalPhotos = bundle.getStringArrayList("localPhotos");
                mNphotos = mLocalPhotos.size();
                mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
                updateSaveBtnState();
                mPhotoListAdapter.notifyDataSetChanged();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onClickAddPhoto() {
        choosePhotoMenu();
    }

    // --------------------------------------------------------------------------------
    // BasePhotoCropFragment
    // --------------------------------------------------------------------------------

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    private void addImage(Uri uri) {
        // Ignores the URI when the list is full, so a caller that goes over the limit keeps only
        // what fits.
        if (uri == null || mNphotos >= MAX_PHOTOS || mLocalPhotos == null) {
            return;
        }

        mLocalPhotos.add(uri.toString());
        mNphotos = mLocalPhotos.size();
        mCropParams.multipleLimited = MAX_PHOTOS - mNphotos;
        mPhotoListAdapter.notifyDataSetChanged();
        updateSaveBtnState();
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        if (null == uri) {
            return;
        }
        // Shows the warning but still calls addImage, which then refuses the photo.
        if (mNphotos + 1 > MAX_PHOTOS) {
            showAlertPhotosNumberLimited();
        }
        addImage(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (null == uris || uris.length == 0) {
            return;
        }
        // For example, with 8 photos and 3 new URIs the toast appears, the first URI is added and
        // addImage drops the other two.
        if (mNphotos + uris.length > MAX_PHOTOS) {
            showAlertPhotosNumberLimited();
        }
        for (int i = 0; i < uris.length; i++) {
            addImage(uris[i]);
        }
    }

    @Override
    public void onCropCancel() {

    }

    @Override
    public void onCropFailed(String message) {

    }

    private void showAlertPhotosNumberLimited() {
        String msg = String.format(getString(R.string.max_photo_alert), MAX_PHOTOS);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    // --------------------------------------------------------------------------------
    // 图片列表
    // --------------------------------------------------------------------------------

    private class PhotoListAdapter extends BaseAdapter {

        public PhotoListAdapter() {

        }

        /**
         * Adds one extra cell for the add button while there is room: 3 photos give 4 cells with
         * the add cell at position 3, while 9 photos give 9 cells and no add cell.
         */
        @Override
        public int getCount() {
            if (mNphotos < MAX_PHOTOS) {
                return mNphotos + 1;
            }
            return mNphotos;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final class ViewHolder {
                public WebImageView image;
                public ImageButton addbutton;
            }

            // A new view is inflated on every call; the view passed in is not used.
            View v;
            ViewHolder holder = new ViewHolder();
            // Position mNphotos is the add cell, and every lower position is a photo.
            if (position != mNphotos) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.editphoto_photoitem, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click handlers read the position from the image's tag, which is set
                        // below, instead of capturing it in the listener.
                        ViewHolder h = (ViewHolder) view.getTag();
                        if (null != h) {
                            Object o = h.image.getTag();
                            if (null != o) {
                                int pos = (Integer) o;
                                onClickPhoto(pos);
                            }
                        }
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ViewHolder h = (ViewHolder) view.getTag();
                        if (null != h) {
                            Object o = h.image.getTag();
                            if (null != o) {
                                int pos = (Integer) o;
                                onLongClickPhoto(pos);
                            }
                        }
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
                holder.image = (WebImageView) v.findViewById(R.id.imageView_editphoto);
            }else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.editphoto_additem, null);
                holder.addbutton = (ImageButton) v.findViewById(R.id.imagebutton_addphoto);
                holder.addbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickAddPhoto();
                    }
                });
            }
            v.setTag(holder);
            if (position != mNphotos) {
                holder.image.setPadding(0, 0, 0, 0);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BabyUtility.displayPhotoFile(mLocalPhotos.get(position), holder.image);
                // Stores the list index that the click and long-click handlers use.
                holder.image.setTag(Integer.valueOf(position));
            }
            return  v;
        }
    }

}
