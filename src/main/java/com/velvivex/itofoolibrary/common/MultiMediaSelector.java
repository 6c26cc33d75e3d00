/*
 * Fragment that lets the user attach either a set of photos or one video, shown as a grid, and
 * routes add, preview and delete actions for them. Its state is mStatus plus two photo lists
 * (remote URLs first, then local paths) and four video strings. Each setter or result handler
 * changes those fields and then calls notifyDataSetChanged, and MediaListAdapter rebuilds every
 * cell from them. Adding starts at the add cell: a menu opens, a permission is requested, and a
 * camera, picker or preview activity is launched. Results come back to onActivityResult, which
 * dispatches on request code, and chosen videos pass through a compression screen before they are
 * stored.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.event.CompressVideoFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;

import java.util.ArrayList;

/**
 * Implements CropHandler, so CropHelper can read the limits from getCropParams and hand chosen
 * images to the onPhotoCropped overloads.
 */
public class MultiMediaSelector extends BaseFragment implements CropHandler {
    /**
     * Bundle keys under which the pending crop URI and the camera video output URI are kept across
     * recreation; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";
    /**
     * Fragment manager tag for the menu that chooses between photo and video.
     */
    private static final String TAG_CHOOSE_MEDIA_MENU = "chooseMediaMenu";

    // 照片或者是视频
    public enum Status {INIT, VIDEO, PHOTO}

    /**
     * Current grid mode: INIT shows only the add cell, VIDEO shows one video cell, and PHOTO shows
     * the photos plus an add cell when room and editing allow.
     */
    private Status mStatus = Status.INIT;
    /**
     * Mode to fall back to when the last photo is deleted or the preview returns no photos; only
     * setInitMediaStatus sets it, and doDeleteVideo resets to INIT instead.
     */
    private Status mInitStatus = Status.INIT;

    /*
     * 照片
     */
    private int mMaxPhotos = 9; // 最多九张照片
    /**
     * setImageLocalPaths stores the given list reference, so later adds and removes here also
     * change the caller's list.
     */
    private ArrayList<String> mLocalPhotos = new ArrayList<>();  // 新导入的本地图片
    /**
     * Grid positions list these first and mLocalPhotos after them; this list may be null, which
     * getURLphotoNum counts as zero.
     */
    private ArrayList<String> mUrlPhotos = new ArrayList<>();  // 原有的远程照片

    /*
     * 视频
     */
    private String mLocalVideo; // 本地视频文件路径
    private String mLocalThumbnail; // 本地视频缩略图路径
    private String mUrlVideo; // 远程视频URL
    private String mUrlThumbnail; // 远程视频缩略图URL
    private int mVideoDuration; // 视频持续时间

    /**
     * Gates the add cell and the add and long-press delete actions; package-visible, but read
     * through isEditable inside the class.
     */
    boolean mIsEditable = false;
    private GridView mMediaList;
    private MediaListAdapter mMediaListAdapter;

    /**
     * Built in onCreate with cropping off and multiple selection on; multipleLimited is recomputed
     * on every getCropParams call.
     */
    private CropParams mCropParams;     // 裁剪参数

    /**
     * Attaches an empty argument Bundle; the content is supplied afterwards through the setters.
     */
    public static MultiMediaSelector newInstance() {
        MultiMediaSelector fragment = new MultiMediaSelector();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first multipleLimited is the full maximum, because no photos exist yet when the
        // fragment is created.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = mMaxPhotos;

        // Restores the URIs handed to the camera, so a result that arrives after recreation can
        // still be matched to its output file in videoFromCamera.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null URIs are written; a missing key reads back as null in onCreate.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }

        if (mCaptureVideoOutFile != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container applies the layout params of the XML root.
        View contentView = inflater.inflate(R.layout.multi_media_selector, null);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMediaList = (GridView) view.findViewById(R.id.gridView_media);

        // The adapter reads the fragment fields directly, so content set before the view existed
        // appears on this first refresh.
        mMediaListAdapter = new MediaListAdapter();
        mMediaList.setAdapter(mMediaListAdapter);

        mMediaListAdapter.notifyDataSetChanged();
    }

    private boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Before the view exists only the flag is stored, and onViewCreated shows its effect.
     */
    public void setEditable(boolean editable) {
        mIsEditable = editable;

        //界面上的加按钮与是否可编辑有关。刷新一下界面
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    //设置新的本地照片
    public void setImageLocalPaths(ArrayList<String> localPaths) {
        // Switches to PHOTO even for an empty list; when editable that shows only the add cell,
        // and when not editable the grid has no cells.
        mLocalPhotos = localPaths;

        mStatus = Status.PHOTO;

        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public void setImageUrls(ArrayList<String> urls) {
        mUrlPhotos = urls;

        mStatus = Status.PHOTO;

        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * URL fields are left as they are, and both setVideoItemData and onClickVideo prefer the URL
     * fields when they are set.
     */
    public void setVideoLocalPath(String videoPath, String thumbnailPath, int videoDuration) {
        mLocalVideo = videoPath;
        mLocalThumbnail = thumbnailPath;
        mVideoDuration = videoDuration;

        mStatus = Status.VIDEO;
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Local video fields are left as they are; the remote thumbnail and URL pair takes priority in
     * display and playback.
     */
    public void setVideoUrls(String videoUrl, String thumbnailUrl, int videoDuration) {
        mUrlVideo = videoUrl;
        mUrlThumbnail = thumbnailUrl;
        mVideoDuration = videoDuration;

        mStatus = Status.VIDEO;
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public Status getMediaStatus() {
        return mStatus;
    }

    /**
     * Sets both the current and the fallback mode; it should come before the content setters,
     * because they overwrite mStatus but leave mInitStatus alone.
     */
    public void setInitMediaStatus(Status status) {
        mStatus = status;
        mInitStatus = status;
    }


    /**
     * Returns the live list, not a copy, so changes made by the caller show up in the grid after
     * the next refresh.
     */
    public ArrayList<String> getImageLocalPaths() {
        return mLocalPhotos;
    }

    public ArrayList<String> getImageUrls() {
        return mUrlPhotos;
    }

    public String getVideoLocal() {
        return mLocalVideo;
    }

    public String getVideoThumbnailLocal() {
        return mLocalThumbnail;
    }

    public String getVideoUrl() {
        return mUrlVideo;
    }

    public String getVideoThumbnailUrl() {
        return mUrlThumbnail;
    }

    public int getVideoDuration() {
        return mVideoDuration;
    }

    // 设置照片的最大数量
    public void setMaxNumberOfImage(int maxNumberOfImage) {
        mMaxPhotos = maxNumberOfImage;
    }

    /**
     * Formats mMaxPhotos into the max_photo_alert string and shows it as a long toast.
     */
    private void showAlertPhotosNumberLimited() {
        String info = String.format(getString(R.string.max_photo_alert), mMaxPhotos);
        Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds every cell from the fragment fields; convertView is not reused, so each getView call
     * inflates a fresh view.
     */
    private class MediaListAdapter extends BaseAdapter {

        /**
         * The add cell, when present, is the last one, at the index equal to the photo count.
         * Example: max 9, 3 photos, editable gives 4 cells, and position 3 is the add cell.
         */
        private boolean isPositionAddButton(int position) {
            int size = getCurPhotoCount();
            return size < mMaxPhotos && isEditable() && position == size;
        }

        @Override
        public int getCount() {
            // INIT and VIDEO have exactly one cell. In PHOTO mode, 9 photos with max 9 gives 9
            // cells and no add cell, and when not editable the count is just the photos.
            switch (mStatus) {
                case INIT:
                    return 1;
                case VIDEO:
                    return 1;
                case PHOTO: {
                    int size = getCurPhotoCount();
                    if (size < mMaxPhotos && isEditable()) {
                        size++;
                    }

                    return size;
                }
                default:
                    return 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // INIT's single position is the add cell; VIDEO's single position is the thumbnail
            // cell; in PHOTO mode the last position may be the add cell and the others are photos.
            switch (mStatus) {
                case INIT:
                    return createAddItemView();
                case VIDEO: {
                    convertView = createVideoItemView();
                    ViewHolderImageItem holder = (ViewHolderImageItem) convertView.getTag();
                    setVideoItemData(holder);
                }
                return convertView;
                case PHOTO: {
                    if (isPositionAddButton(position)) {
                        return createAddItemView();
                    }

                    convertView = createPhotoItemView();
                    ViewHolderImageItem holder = (ViewHolderImageItem) convertView.getTag();
                    setPhotoItemData(position, holder);
                }
                return convertView;

            }

            return convertView;
        }

        private View createAddItemView() {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.editphoto_additem, null);
            ViewHolderAddItem holder = new ViewHolderAddItem();
            holder.btnAdd = (ImageButton) view.findViewById(R.id.imagebutton_addphoto);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickAddMedia();
                }
            });

            // Disabled when not editable, yet still shown in INIT mode, where getCount keeps it;
            // onClickAddMedia also checks the flag.
            holder.btnAdd.setEnabled(isEditable());
            view.setTag(holder);

            return view;
        }

        private View createVideoItemView() {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.editphoto_photoitem, null);
            // A click opens the video viewer; the tag check only makes sure the holder has been
            // attached to this view.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        onClickVideo();
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        onLongClickVideo();
                    }
                    // Returning true consumes the long press, so the plain click does not fire as
                    // well.
                    return true;
                }
            });

            ViewHolderImageItem holder = new ViewHolderImageItem();
            holder.webImageView = (WebImageView) view.findViewById(R.id.imageView_editphoto);

            view.setTag(holder);

            return view;
        }


        private void setVideoItemData(ViewHolderImageItem holder) {
            int height = holder.webImageView.getMeasuredHeight();
            int width = holder.webImageView.getMeasuredWidth();

            if (height == 0 || width == 0) {
                height = holder.webImageView.getHeight();
                width = holder.webImageView.getWidth();
            }

            if (height == 0 || width == 0) {
                FrameLayout layout = (FrameLayout) holder.webImageView.getParent();
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                if (params != null) {
                    height = params.height;
                    width = params.width;
                }
            }

            // Clears the padding and center-crops, so the thumbnail fills the cell.
            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int urlCount = getURLphotoNum();
            // The remote thumbnail wins when both are set; if neither is set, nothing is loaded
            // into the cell.
            if (!TextUtils.isEmpty(mUrlThumbnail)) {
                BabyUtility.displayPhotoImage(mUrlThumbnail, holder.webImageView);
            } else if (!TextUtils.isEmpty(mLocalThumbnail)) {
                BabyUtility.displayPhotoFile(mLocalThumbnail, holder.webImageView);
            }
        }


        private View createPhotoItemView() {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.editphoto_photoitem, null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        // The grid position is read back from the image view's tag, which
                        // setPhotoItemData sets, so each click knows which photo it belongs to.
                        Integer position = (Integer) holder.webImageView.getTag();
                        if (position != null) {
                            int pos = position;
                            onClickPhoto(pos);
                        }
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        Integer position = (Integer) holder.webImageView.getTag();
                        if (position != null) {
                            int pos = position;
                            onLongClickPhoto(pos);
                        }
                    }
                    // Consuming the long press keeps the preview click from also firing.
                    return true;
                }
            });

            ViewHolderImageItem holder = new ViewHolderImageItem();
            holder.webImageView = (WebImageView) view.findViewById(R.id.imageView_editphoto);

            view.setTag(holder);

            return view;
        }

        private void setPhotoItemData(int position, ViewHolderImageItem holder) {
            int height = holder.webImageView.getMeasuredHeight();
            int width = holder.webImageView.getMeasuredWidth();

            if (height == 0 || width == 0) {
                height = holder.webImageView.getHeight();
                width = holder.webImageView.getWidth();
            }

            if (height == 0 || width == 0) {
                FrameLayout layout = (FrameLayout) holder.webImageView.getParent();
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                if (params != null) {
                    height = params.height;
                    width = params.width;
                }
            }

            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Maps the grid position into one of the two lists. Example: with 2 URL photos and 3
            // local ones, position 1 loads mUrlPhotos[1] and position 4 loads mLocalPhotos[2].
            int urlCount = getURLphotoNum();
            if (position < urlCount) {
                BabyUtility.displayPhotoImage(mUrlPhotos.get(position), holder.webImageView);
            } else {
                int index = position - urlCount;
                // Bounds check, so a position past both lists loads nothing.
                if (index < mLocalPhotos.size()) {
                    BabyUtility.displayPhotoFile(mLocalPhotos.get(index), holder.webImageView);
                }
            }

            // Stored as an Integer, which the click listeners cast back.
            holder.webImageView.setTag(position);
        }

        public class ViewHolderImageItem {
            public WebImageView webImageView;
        }

        public class ViewHolderAddItem {
            public ImageButton btnAdd;
        }
    }

    private int getURLphotoNum() {
        return mUrlPhotos == null ? 0 : mUrlPhotos.size();
    }

    /**
     * Total used by the cell count, the add-cell check, the photo limit and the remaining
     * allowance.
     */
    private int getCurPhotoCount() {
        return getURLphotoNum() + mLocalPhotos.size();
    }

    /**
     * Uses the same position mapping as setPhotoItemData: positions below the URL count remove
     * from mUrlPhotos, and later ones remove from mLocalPhotos at the position minus that count.
     */
    private void doDelete(int position) {
        int offset = getURLphotoNum();
        if (position < offset) {
            mUrlPhotos.remove(position);
        } else {
            mLocalPhotos.remove(position - offset);
        }

        // Once no photos remain, returns to the configured initial mode; with INIT, the lone add
        // cell offering photo or video appears again.
        if (getCurPhotoCount() == 0) {
            mStatus = mInitStatus;
        }

        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation, then deletes the photo at the captured grid position; does nothing
     * when not editable.
     */
    private void onLongClickPhoto(final int position) {
        if (!isEditable()) {
            return;
        }

        ZDialogFragment.ZConfirmDialogFragment df = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete,
                new ZDialogFragment.OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        doDelete(position);
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });

        df.show(getFragmentManager(), "confirmdialog");
    }

    /**
     * 预览图片
     */
    private void onClickPhoto(final int position) {

        // An empty list is passed when editable and null otherwise; the preview's answer is read
        // back under request code 1003 in onActivityResult.
        ArrayList<String> deletePhotos = isEditable() ? new ArrayList<String>() : null;

        android.content.Intent intent = new android.content.Intent();
        intent.setClass(getActivity(), PreviewPhotoActivity.class);
        intent.putExtra("args", PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mUrlPhotos, deletePhotos, position));
        // Started from the parent fragment, so the result goes to the parent's onActivityResult;
        // this fragment's 1003 branch handles it when that result reaches it.
        getParentFragment().startActivityForResult(intent, 1003);
    }

    // 添加图片/视频
    private void onClickAddMedia() {
        if (!isEditable())
            return;

        // INIT offers the photo-or-video menu, while PHOTO goes straight to the photo menu, so
        // only more photos can be added there.
        switch (mStatus) {
            case INIT:
                chooseMediaMenu();
                break;
            case PHOTO: {
                choosePhotoMenu();
            }
            break;
            case VIDEO:
                /**
                 * 视频不需要对此添加按钮进行操作
                 */
                break;
        }
    }

    /**
     * Needs both the video and its thumbnail from the same source; the remote pair is tried first
     * and passes true, the local pair passes false, and with neither complete nothing opens.
     */
    private void onClickVideo() {
        Bundle args = null;
        if (!TextUtils.isEmpty(mUrlVideo) && !TextUtils.isEmpty(mUrlThumbnail)) {
            args = VideoViewFragment.createArguments(mUrlThumbnail, mUrlVideo, true);
        } else if (!TextUtils.isEmpty(mLocalVideo) && !TextUtils.isEmpty(mLocalThumbnail)){
            args = VideoViewFragment.createArguments(mLocalThumbnail, mLocalVideo, false);
        }else {
            return;
        }

        Intent intent = new android.content.Intent();
        intent.setClass(getActivity(), ViewVideoActivity.class);
        intent.putExtra("args", args);

        getParentFragment().startActivityForResult(intent, 1006);
    }

    /**
     * Confirms before clearing the video; does nothing when not editable.
     */
    private void onLongClickVideo() {
        if (!isEditable()) {
            return;
        }

        ZDialogFragment.ZConfirmDialogFragment df = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_video_suredelete,
                new ZDialogFragment.OnDialogButtonClickListener() {

                    @Override
                    public void doPositiveClick() {
                        doDeleteVideo();
                    }

                    @Override
                    public void doNegativeClick() {
                    }
                });

        df.show(getFragmentManager(), "confirmdialog");
    }


    /**
     * Clears both the remote and the local pairs and returns to INIT regardless of mInitStatus, so
     * the add cell with the photo-or-video menu comes back.
     */
    private void doDeleteVideo() {
        mUrlVideo = null;
        mUrlThumbnail = null;
        mLocalVideo = null;
        mLocalThumbnail = null;

        mStatus = Status.INIT;
        mMediaListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                // The preview returns both lists, and they replace the fragment's lists outright.
                Bundle args = data.getBundleExtra("args");
                mLocalPhotos = args.getStringArrayList("localPhotos");
                mUrlPhotos = args.getStringArrayList("urlPhotos");

                // PHOTO when either list has entries; otherwise the initial mode.
                if (mLocalPhotos == null || mLocalPhotos.size() == 0) {
                    if (mUrlPhotos == null || mUrlPhotos.size() == 0) {
                        mStatus = mInitStatus;
                    } else {
                        mStatus = Status.PHOTO;
                    }
                } else {
                    mStatus = Status.PHOTO;
                }

                mMediaListAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2001) {
            videoFromCamera(resultCode, data);
        } else if (requestCode == 2002) {
            videoFromSelect(resultCode, data);
        } else if (requestCode == 1005) {
            videoFromCompress(resultCode, data);
        } else {
            // Other codes, including 127 and 128 from choosePhotoMenu, go to the base class and
            // then to CropHelper.handleResult with this fragment as the handler.
            super.onActivityResult(requestCode, resultCode, data);
            CropHelper.handleResult(this, requestCode, resultCode, data);
        }
    }

    protected void chooseMediaMenu() {
        ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_multi_media_selector, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                // Item 0 opens the photo menu and item 1 the video menu; other indices do nothing.
                switch (which) {
                    case 0:
                        choosePhotoMenu();
                        break;
                    case 1:
                        chooseVideoMenu();
                        break;
                }
            }
        });

        fragment.show(getFragmentManager(), TAG_CHOOSE_MEDIA_MENU);
    }

    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    /**
     * Recomputes the remaining allowance on each call: max 9 with 4 photos gives 5. The same
     * object is returned, so fields callers set on it, such as isMatisse, change mCropParams.
     */
    @Override
    public CropParams getCropParams() {
        mCropParams.multipleLimited = mMaxPhotos - getCurPhotoCount();

        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null) {
            return;
        }

        if (getCurPhotoCount() + 1 > mMaxPhotos) {
            showAlertPhotosNumberLimited();
        }

        addImage(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }

        if (getCurPhotoCount() + uris.length > mMaxPhotos) {
            showAlertPhotosNumberLimited();
        }

        for (int i = 0; i < uris.length; i++)
            addImage(uris[i]);
    }

    @Override
    public void onCropCancel() {

    }

    @Override
    public void onCropFailed(String message) {

    }

    /**
     * Stores the URI string as a local path and switches to PHOTO, refreshing the grid once per
     * added image.
     */
    private void addImage(Uri uri) {
        if (uri == null || getCurPhotoCount() >= mMaxPhotos) {
            return;
        }

        mLocalPhotos.add(uri.toString());
        mStatus = Status.PHOTO;
        mMediaListAdapter.notifyDataSetChanged();
    }

    protected void choosePhotoMenu() {

        ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //拍照
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // When getTrial returns 1, the notShowTrialTipsDialog preference
                                // is set to true before launching.
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                // getCropParams refreshes the remaining allowance before the
                                // capture intent is built.
                                Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                getParentFragment().startActivityForResult(intent, 128);
                            }
                        });
                        break;

                    case 1:
                        //从相册选取
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                // On Android 13 (TIRAMISU) and later, CropHelper's picker intent
                                // is launched from the parent fragment; on earlier versions
                                // startImagePicker is called on this fragment with the remaining
                                // allowance. isMatisse is set to match before either one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    getParentFragment().startActivityForResult(intent, 127);
                                } else {
                                    getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(MultiMediaSelector.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });
                        break;
                }
            }
        });

        fragment.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    private static final String CHOOSE_VIDEO_MENU_TAG = "getVideoMenu";
    /**
     * Set just before the camera launches and cleared once its successful result is handled;
     * onSaveInstanceState keeps it across recreation.
     */
    private Uri mCaptureVideoOutFile = null;


    protected void chooseVideoMenu() {
        ZDialogFragment.MenuDialogFragment fragment = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //拍摄视频
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }

                                // Kept in a field because videoFromCamera reads the output
                                // location from here, not from the result intent.
                                mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                                Intent captureIntent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);

                                getParentFragment().startActivityForResult(captureIntent, 2001);
                            }
                        });
                        break;
                    case 1: //选择视频
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }

                                // The picker's result comes back under 2002 and is handled by
                                // videoFromSelect.
                                Intent intent = VideoCapture.buildSelectVideoIntent();
                                getParentFragment().startActivityForResult(intent, 2002);
                            }
                        });
                }
            }
        });

        fragment.show(getFragmentManager(), CHOOSE_VIDEO_MENU_TAG);
    }

    /**
     * On success, the saved output file goes to compression and the field is cleared even when it
     * was null; a cancelled result returns early and leaves the field as it was.
     */
    private void videoFromCamera(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (mCaptureVideoOutFile != null) {
            Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);

            startCompressVideo(mCaptureVideoOutFile);
        }

        mCaptureVideoOutFile = null;
    }

    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The picked URI is passed through MediaStoreUtility.converUri, and a null result stops
        // here without a message.
        Uri videoUri = MediaStoreUtility.converUri(data.getData());
        if (videoUri == null) {
            return;
        }

        // A null path shows the open-failure toast; a file that is not a video, or one longer than
        // 30, shows its own toast and stops before compression.
        String videoPath = VideoCapture.getPath(getActivity(), videoUri);
        if (videoPath != null) {
            if (!VideoCapture.isVideoFile(videoPath)) {
                Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
                return;
            } else {
                // 视频时长上限为30
                int duration = VideoCapture.getVideoDuration(getActivity(), videoUri);
                if (duration > 30) {
                    String info = getString(R.string.video_too_long);
                    // The same limit, 30, is formatted into the video_too_long message.
                    info = String.format(info, 30);
                    Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
                    return;
                }

                startCompressVideo(videoUri);
            }
        } else {
            Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
        }
    }

    private void videoFromCompress(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Reads the video URI, the thumbnail URI and the duration from the returned args and
        // stores them as the local video.
        Bundle args = data.getBundleExtra("args");

        Uri videoPath = args.getParcelable("video");
        Uri thumbnailPath = args.getParcelable("photo");
        int duration = args.getInt("duration");

        mLocalVideo = videoPath.toString();
        mLocalThumbnail = thumbnailPath.toString();

        mVideoDuration = duration;

        // The URL fields are untouched, so setVideoItemData still prefers a remote thumbnail if
        // one is set.
        mStatus = Status.VIDEO;

        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens CompressVideoFragment inside BaseReflectActivity from the top fragment, tagged with
     * the fragment's class name; its result comes back under 1005 to videoFromCompress.
     */
    private void startCompressVideo(Uri videoFile) {
        BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
        rd.args = CompressVideoFragment.createArguments(videoFile);
        rd.clz = CompressVideoFragment.class;
        rd.tag = rd.clz.getName();
        BaseReflectActivity.startReflectActivityForResult(getTopFragment(), 1005, rd);
    }

    /**
     * Opens the video viewer for one event, editable when EventOperation.canEditable allows it;
     * unlike the other launches, it starts from this fragment with request code 1001.
     */
    private void startViewVideoActivity(int position, EventInformation eventInformation) {
        boolean editable = EventOperation.canEditable(eventInformation);
        Intent intent = new android.content.Intent();
        intent.setClass(getActivity(), ViewVideoActivity.class);
        intent.putExtra("args", VideoViewFragment.createArguments(position, eventInformation, editable));

        startActivityForResult(intent, 1001);
    }
}
