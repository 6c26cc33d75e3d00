/*
 * Shows a grid of photos and videos and lets the user add, preview and delete them. Each item is
 * kept as a JSONObject in mMediaArray: photos carry "src", and videos also carry "thumb" and
 * "duration". The inner adapter rebuilds every cell from mMediaArray, mMaxMediaCount and
 * mIsEditable each time it is notified. Adding starts at chooseMediaMenu, which leads to the photo
 * or video menu, then a permission request, then an external activity. onActivityResult routes the
 * answer: a preview result replaces the list, camera or gallery videos go through compression
 * before addVideo, and photo results pass through CropHelper to onPhotoCropped.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.event.EventOperation;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.event.CompressVideoFragment;
import com.velvivex.itofoolibrary.media.PreviewMediaFragment;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CropHandler so CropHelper can read the picker limits from getCropParams and report
 * picked photos back through the onPhotoCropped and onCrop callbacks.
 */
public class MultiMediaSelectorV2 extends BaseFragment implements CropHandler {
    private WrapContentGridView mMediaList;
    private MediaListAdapter mMediaListAdapter;

    /**
     * Upper bound on stored items and on grid cells; defaults to 9 and can be changed through
     * setMaxMediaCount.
     */
    private int mMaxMediaCount = 9;
    /**
     * While false, the grid shows no add cell, the add button is disabled, long-press delete does
     * nothing and the add menu does not open; click-to-preview still works.
     */
    private boolean mIsEditable = false;
    /**
     * Zero means unset; onClickMedia passes it to the preview only when it is non-zero.
     */
    private int mBabyId;

    private EventInformation mEventInfo;
    /**
     * Stays null until setMediaList or the first add; each reader treats null as an empty list.
     */
    private ArrayList<JSONObject> mMediaArray;

    private static final String TAG_CHOOSE_MEDIA_MENU = "chooseMediaMenu";

    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    /**
     * Only seeds multipleLimited in onCreate; getCropParams later overwrites that value with the
     * number of free slots.
     */
    private static final int MAX_MEDIA_COUNT = 9;

    // longest selectable video, in seconds
    private static final int MAX_VIDEO_DURATION = 30;

    // sub FragmentResult Request code
    private static final int REQUEST_CODE_PREVIEW = 1007;
    /**
     * These three codes are matched in onActivityResult; the photo paths use the literal codes 127
     * and 128, which fall through to CropHelper.handleResult instead.
     */
    private static final int VIDEO_FROM_CAMERA_REQUEST_CODE = 2001;
    private static final int VIDEO_FROM_SELECTION_REQUEST_CODE = 2002;
    private static final int COMPRESS_VIDEO_REQUEST_CODE = 1005;


    // decide how many photo can add.
    private CropParams mCropParams;
    /**
     * Bundle keys under which the pending crop URI and the camera output file survive recreation
     * of the fragment.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

    /**
     * Set just before the camera is launched and read when its result comes back, because the
     * capture result is taken from this field rather than from the returned intent.
     */
    private Uri mCaptureVideoOutFile = null;


    /**
     * Arguments stay empty; callers set the list, editability, limits and event through the
     * setters after creating the fragment.
     */
    public static MultiMediaSelectorV2 newInstance(){
        MultiMediaSelectorV2 f = new MultiMediaSelectorV2();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Photos are picked without cropping, and several may be picked at once.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = MAX_MEDIA_COUNT;
        // Restores the pending URIs, which matters when the activity is recreated while the camera
        // or picker app is in front.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
        }
    }

    @Override
    //  run when orientation change etc.
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written; a missing key reads back as null in onCreate, which
        // matches the initial state.
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
        if (mCaptureVideoOutFile != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multi_media_selector_v2, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMediaList = (WrapContentGridView) view.findViewById(R.id.gridView_media);
        // The adapter exists only from here on. doDelete, addImage, addVideo and the preview
        // result call notifyDataSetChanged on it without a null check, so they need the view to be
        // created; setEditable and setMediaList check for null and may be called earlier.
        mMediaListAdapter = new MediaListAdapter();
        mMediaList.setAdapter(mMediaListAdapter);
        mMediaListAdapter.notifyDataSetChanged();
    }

    private boolean isEditable() {
        return mIsEditable;
    }

    public void setEditable(boolean editable) {
        mIsEditable = editable;
        if (mMediaListAdapter != null)
            mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with the array's entries in order; a null or empty array leaves an
     * empty list rather than null.
     */
    public void setMediaList(JSONArray jsonArray) {
        mMediaArray = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                mMediaArray.add(jsonArray.optJSONObject(i));
            }
        }
        if (mMediaListAdapter != null)
            mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new JSONArray holding the same JSONObject references; it returns an empty array
     * when nothing is stored.
     */
    public JSONArray getMediaList() {
        JSONArray result = new JSONArray();
        if (mMediaArray != null && !mMediaArray.isEmpty()) {
            for (int i = 0; i < mMediaArray.size(); i++) {
                result.put(mMediaArray.get(i));
            }
        }
        return result;
    }

    /**
     * Takes effect on the next add or adapter refresh; nothing is refreshed here and the value is
     * not clamped.
     */
    public void setMaxMediaCount(int maxCount) {
        mMaxMediaCount = maxCount;
    }

    public void setBabyid(int babyid) {
        mBabyId = babyid;
    }

    public void setEventInfo(EventInformation eventInfo) {
        mEventInfo = eventInfo;
    }

    private void showAlertMediaNumberLimited() {
        // The max_photo_alert string receives the current limit as its format argument, for
        // example 9.
        String warning = String.format(getString(R.string.max_photo_alert), mMaxMediaCount);
        Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
    }

    /**
     * The position comes from the cell's view tag, so it indexes mMediaArray directly; the grid
     * then redraws with one cell fewer.
     */
    private void doDelete(int position) {
        if (mMediaArray != null) {
            mMediaArray.remove(position);
        }
        mMediaListAdapter.notifyDataSetChanged();
    }

    private int getMediaCount() {
        return mMediaArray != null ? mMediaArray.size() : 0;
    }

    private int getMaxMediaCount() {
        return mMaxMediaCount;
    }

    /**
     * Returns null for any index outside the list; getView relies on this to draw the add cell at
     * position == count.
     */
    private JSONObject getMediaByIndex(int position) {
        return position >= 0 && position < getMediaCount() ? mMediaArray.get(position) : null;
    }

    /**
     * Deletion only happens when the user confirms the dialog; the negative button does nothing.
     */
    private void onLongClickPhoto(final int position) {
        if (!isEditable())
            return;
        ZDialogFragment
                .ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doDelete(position);
            }

            @Override
            public void doNegativeClick() {

            }
        })
                .show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Photos and videos share one click path, and it does not check editability, so read-only
     * lists can still be previewed.
     */
    private void onClickPhoto(int position) {
        onClickMedia(position);
    }

    private void onClickAddMedia() {
        if (!isEditable())
            return;
        chooseMediaMenu();
    }

    private void onClickVideo(int position) {
        onClickMedia(position);
    }

    /**
     * Same confirm-then-delete flow as photos, with the video wording in the dialog.
     */
    private void onLongClickVideo(final int position) {
        if (!isEditable())
            return;
        ZDialogFragment
                .ZConfirmDialogFragment.newInstance(R.string.event_video_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doDelete(position);
            }

            @Override
            public void doNegativeClick() {

            }
        })
                .show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Drops the URI without a message when the list is full; onPhotoCropped shows the limit toast
     * before calling this method.
     */
    private void addImage(final Uri uri) {
        if (uri == null) {
            return;
        }
        // For example, with the limit at 9 and 7 stored, three picked photos trigger the toast in
        // onPhotoCropped, the first two are added and the third is dropped here because the count
        // has reached 9.
        if (getMediaCount() >= getMaxMediaCount()) {
            return;
        }
        if (mMediaArray == null) {
            mMediaArray = new ArrayList<>();
        }
        mMediaArray.add(new JSONObject() {
            {
                try {
                    put("src", uri.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * CropHelper reads these params when the picker is built.
     */
    @Override
    public CropParams getCropParams() {
        // multipleLimited set again to the number of free slots.
        mCropParams.multipleLimited = getMaxMediaCount() - getMediaCount();
        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        if (uri == null)
            return;
        // Warns only when this photo would not fit; addImage then discards it.
        if (getMediaCount() + 1 > getMaxMediaCount())
            showAlertMediaNumberLimited();
        addImage(uri);
    }

    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0)
            return;
        if (getMediaCount() + uris.length > getMaxMediaCount())
            showAlertMediaNumberLimited();
        for (int i = 0; i < uris.length; i++) {
            addImage(uris[i]);
        }
    }

    /**
     * Cancelled or failed picks leave the list unchanged and show nothing.
     */
    @Override
    public void onCropCancel() {
    }

    @Override
    public void onCropFailed(String message) {
    }

    /**
     * Cells are built from the outer fragment's state on every call, so each change needs
     * notifyDataSetChanged to show.
     */
    private class MediaListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Adds one trailing add cell when editable and not full. For example, 3 items with a
            // limit of 9 gives 4 cells, while 9 items gives 9 cells.
            return ((getMediaCount() < getMaxMediaCount() && isEditable()) ? getMediaCount() + 1 : getMediaCount());
        }

        @Override
        public Object getItem(int position) {
            // Item and id are not used; cells get their data through getMediaByIndex and their
            // position tags.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new view is inflated for every position, and convertView is not reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            JSONObject mediaJSON = getMediaByIndex(position);
            if (mediaJSON == null) {
                item = createAddItemView(position);
            } else {
                // The media object's MIME type picks either the photo cell, which shows "src", or
                // the video cell, which shows "thumb".
                Mime mime = Media.getMimeTypeByMediaObject(mediaJSON);
                if (Media.isMimeImage(mime)) {
                    if (isPositionAddButton(position)) {
                        item = createAddItemView(position);
                    } else {
                        item = createPhotoItemView(position);
                        setPhotoItemData((ViewHolderImageItem) item.getTag(), mediaJSON);
                    }
                } else if (Media.isMimeVideo(mime)) {
                    item = createVideoItemView(position);
                    setVideoItemData((ViewHolderImageItem) item.getTag(), mediaJSON);
                }
            }
            return item;
        }

        public class ViewHolderAddItem {
            public ImageButton btnAdd;
        }

        /**
         * True only for the slot just past the last item, and only when editable and below the
         * limit.
         */
        private boolean isPositionAddButton(int position) {
            int count = getMediaCount();
            return (count < getMaxMediaCount() &&
                    isEditable() && position == count);
        }

        /**
         * The add cell's button opens the add menu, and it is disabled while the list is
         * read-only.
         */
        private View createAddItemView(int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(R.layout.editphoto_additem, null);
            ViewHolderAddItem holder = new ViewHolderAddItem();
            holder.btnAdd = (ImageButton) item
                    .findViewById(R.id.imagebutton_addphoto);
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddMedia();
                }
            });
            holder.btnAdd.setEnabled(isEditable());
            item.setTag(holder);
            // The position is stored under the button's id as a tag key, separate from the holder
            // kept in the plain tag.
            item.setTag(R.id.imagebutton_addphoto, position);
            return item;
        }

        public class ViewHolderImageItem {
            public WebImageView webImageView;
        }

        /**
         * The click handlers read the position back from the tag under imageView_editphoto, which
         * is set further down, so each cell forwards the index it was built for.
         */
        private View createVideoItemView(int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(R.layout.editphoto_videoitem, null);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    // Views without a holder are ignored; a long press on one is still reported as
                    // handled.
                    if (holder == null)
                        return;
                    onClickVideo((int) v.getTag(R.id.imageView_editphoto));
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder == null)
                        return true;
                    onLongClickVideo((int) v.getTag(R.id.imageView_editphoto));
                    return true;
                }
            });

            ViewHolderImageItem holder = new ViewHolderImageItem();
            holder.webImageView = (WebImageView) item.findViewById(R.id.imageView_editphoto);
            item.setTag(holder);
            item.setTag(R.id.imageView_editphoto, position);
            return item;
        }

        /**
         * The cell shows the video's "thumb" URL, not "src", with zero padding and a centre crop.
         */
        private void setVideoItemData(ViewHolderImageItem holder, JSONObject mediaJSON) {
            int h = holder.webImageView.getMeasuredHeight();
            int w = holder.webImageView.getMeasuredWidth();
            if (h == 0 || w == 0) {
                h = holder.webImageView.getHeight();
                w = holder.webImageView.getWidth();
            }


            if (h == 0 || w == 0) {

                ViewGroup.LayoutParams layoutParams = ((FrameLayout) holder.webImageView.getParent()).getLayoutParams();

                if (layoutParams != null) {
                    h = layoutParams.height;
                    w = layoutParams.width;
                }
            }


            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String src = mediaJSON.optString("src");
            String thumb = mediaJSON.optString("thumb");
            int duration = mediaJSON.optInt("duration");
            Media.displayToWebImageView(thumb, holder.webImageView);
        }

        /**
         * Built like the video cell, except that it has no holder check, and click and long press
         * go to the photo handlers.
         */
        private View createPhotoItemView(int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(R.layout.editphoto_photoitem, null);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPhoto((int) v.getTag(R.id.imageView_editphoto));
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onLongClickPhoto((int) v.getTag(R.id.imageView_editphoto));
                    return true;
                }
            });

            ViewHolderImageItem holder = new ViewHolderImageItem();
            holder.webImageView = (WebImageView) item.findViewById(R.id.imageView_editphoto);
            item.setTag(holder);
            item.setTag(R.id.imageView_editphoto, position);
            return item;
        }

        /**
         * The photo's own "src" is loaded straight into the cell, with zero padding and a centre
         * crop.
         */
        private void setPhotoItemData(ViewHolderImageItem holder, JSONObject mediaJSON) {
            int h = holder.webImageView.getMeasuredHeight();
            int w = holder.webImageView.getMeasuredWidth();
            if (h == 0 || w == 0) {
                h = holder.webImageView.getHeight();
                w = holder.webImageView.getWidth();
            }

            if (h == 0 || w == 0) {
                ViewGroup.LayoutParams layoutParams = ((FrameLayout) holder.webImageView
                        .getParent()).getLayoutParams();
                if (layoutParams != null) {
                    h = layoutParams.height;
                    w = layoutParams.width;
                }
            }

            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Media.displayToWebImageView(mediaJSON.optString("src"), holder.webImageView);
        }
    }

    /**
     * When a listener is set, it takes clicks on media cells in place of the built-in preview
     * screen.
     */
    public interface OnClickMediaListener {
        void onClickMedia(int position);
    }

    private OnClickMediaListener mOnClickMediaListener;

    public void setOnClickMediaListener(OnClickMediaListener onClickMediaListener) {
        mOnClickMediaListener = onClickMediaListener;
    }

    /**
     * The default path opens PreviewMediaFragment inside a BaseReflectActivity with the whole
     * list, the clicked index and the edit flag. "babyId" and "event_info" are added only when
     * they are set, and the result returns under REQUEST_CODE_PREVIEW.
     */
    private void onClickMedia(int position) {
        if (mOnClickMediaListener != null) {
            mOnClickMediaListener.onClickMedia(position);
            return;
        }
        BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
        rd.theme = R.style.GalleryActivity;
        rd.args = PreviewMediaFragment.createArguments(mTitleId, mMediaArray, position, mIsEditable);
        if (mBabyId != 0) {
            rd.args.putInt("babyId", mBabyId);
        }
        if (mEventInfo != null) {
            rd.args.putParcelable("event_info", mEventInfo);
        }
        rd.clz = PreviewMediaFragment.class;
        rd.tag = rd.clz.getName();
        BaseReflectActivity.startReflectActivityForResult(getTopFragment(), REQUEST_CODE_PREVIEW, rd);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK preview result replaces the entire list with the array the preview returns, so
        // removals made there carry over; cancel keeps the current list.
        if (requestCode == REQUEST_CODE_PREVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle args = data.getBundleExtra("args");
                if (args != null) {
                    mMediaArray = PreviewMediaFragment.convertStringToArrayJSONObject(args.getString("ARG_KEY_RESULT_ARRAY"));
                    mMediaListAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == VIDEO_FROM_CAMERA_REQUEST_CODE) {
            videoFromCamera(resultCode, data);
        } else if (requestCode == VIDEO_FROM_SELECTION_REQUEST_CODE) {
            videoFromSelect(resultCode, data);
        } else if (requestCode == COMPRESS_VIDEO_REQUEST_CODE) {
            videoFromCompress(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            CropHelper.handleResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * The menu indexes must follow the order of R.array.menu_multi_media_selector: 0 opens the
     * photo menu and 1 the video menu.
     */
    protected void chooseMediaMenu() {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_multi_media_selector, new ZDialogFragment.OnMenuClickListener(){
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    choosePhotoMenu();
                    break;
                case 1:
                    chooseVideoMenu();
                    break;
                default:
                    break;
                }
            }
        }).show(getFragmentManager(), TAG_CHOOSE_MEDIA_MENU);
    }

    /**
     * Item 0 records video after the capture permission is granted; item 1 picks a video after the
     * storage permission is granted. Both are started through the parent fragment, which receives
     * the result first.
     */
    protected void chooseVideoMenu() {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                        @Override
                        public void onGranted() {
                            // When getTrial returns 1, the notShowTrialTipsDialog preference is
                            // set to true before the camera or picker opens.
                            if (Network.getInstance().getTrial() == 1) {
                                SPUtility.putBoolean("notShowTrialTipsDialog", true);
                            }
                            // The target file is chosen before launch and kept in the field, which
                            // onSaveInstanceState also preserves.
                            mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                            Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
                            getParentFragment().startActivityForResult(intent, VIDEO_FROM_CAMERA_REQUEST_CODE);
                        }
                    });
                    break;
                case 1:
                    requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (Network.getInstance().getTrial() == 1) {
                                SPUtility.putBoolean("notShowTrialTipsDialog", true);
                            }
                            Intent intent = VideoCapture.buildSelectVideoIntent();
                            getParentFragment().startActivityForResult(intent, VIDEO_FROM_SELECTION_REQUEST_CODE);
                        }
                    });
                    break;
                }
            }
        }).show(getFragmentManager(), "getVideoMenu");
    }

    /**
     * Only an OK result sends the saved file to compression and clears the field; on cancel the
     * field keeps its value.
     */
    private void videoFromCamera(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        if (mCaptureVideoOutFile != null) {
            Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
            startCompressVideo(mCaptureVideoOutFile);
        }

        mCaptureVideoOutFile = null;
    }

    /**
     * A picked video must pass four checks in turn before it is compressed: the URI converts, a
     * file path resolves, the file is a video, and it is not too long. Each failed check after the
     * first shows its own toast.
     */
    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();
            videoUri = MediaStoreUtility.converUri(videoUri);
            if (videoUri == null)
                return;
            String path = VideoCapture.getPath(getActivity(), videoUri);
            if (path == null) {
                Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
                return;
            }

            if(!VideoCapture.isVideoFile(path)) {
                Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
                return;
            }

			int duration = VideoCapture.getVideoDuration(getActivity(), videoUri);
			// The returned duration is compared directly with MAX_VIDEO_DURATION, so a value of 45
			// against the limit of 30 shows the video_too_long toast with 30 and stops.
			if (duration > MAX_VIDEO_DURATION) {
				String warning = String.format(getString(R.string.video_too_long), MAX_VIDEO_DURATION);
				Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
				return;
			}
            startCompressVideo(videoUri);
        }

    }

    /**
     * The compression screen returns an "args" bundle holding the "video" URI, the "photo"
     * thumbnail URI and an int "duration".
     */
    private void videoFromCompress(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;
        Bundle args = data.getBundleExtra("args");
        addVideo((Uri) args.getParcelable("video"),
                (Uri) args.getParcelable("photo"),
                args.getInt("duration"));
    }

    /**
     * Needs both URIs, and drops the video without a toast when the list is full. The keys it
     * writes are the ones setVideoItemData and the MIME check read back.
     */
    private void addVideo(final Uri video, final Uri photo, final int duration) {
        if (video == null || photo == null)
            return;

        if (getMediaCount() >= getMaxMediaCount())
            return;

        if (mMediaArray == null) {
            mMediaArray = new ArrayList<JSONObject>();
        }
        mMediaArray.add(new JSONObject() {
            {
                try {
                    put("src", video.toString());
                    put("thumb", photo.toString());
                    put("duration", duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Compression runs in a BaseReflectActivity started from the top fragment, and its result
     * comes back as COMPRESS_VIDEO_REQUEST_CODE.
     */
    private void startCompressVideo(Uri videoUri) {
        BaseReflectActivity.ReflectData rd = new BaseReflectActivity.ReflectData();
        rd.args = CompressVideoFragment.createArguments(videoUri);
        rd.clz = CompressVideoFragment.class;
        rd.tag = rd.clz.getName();

        BaseReflectActivity.startReflectActivityForResult(
                getTopFragment(),
                COMPRESS_VIDEO_REQUEST_CODE, rd);
    }

    /**
     * Opens ViewVideoActivity with an edit flag taken from EventOperation.canEditable. Request
     * code 1001 matches none of the codes checked in onActivityResult, so its result would reach
     * the final branch.
     */
    private void startViewVideoActivity(int position, EventInformation eventInfo) {
        boolean canEdit = EventOperation.canEditable(eventInfo);
        Intent intent = new Intent();
        intent.setClass(getActivity(), ViewVideoActivity.class);
        intent.putExtra("args", VideoViewFragment.createArguments(position, eventInfo, canEdit));

        startActivityForResult(intent, 1001);
    }

    /**
     * Item 0 takes a photo through CropHelper's capture intent with code 128; item 1 picks from
     * the gallery with code 127. The picker limit comes from getCropParams, so it equals the
     * current free slots.
     */
    protected void choosePhotoMenu() {
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo,
                new ZDialogFragment.OnMenuClickListener() {
                    @Override
                    public void onClickItem(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0: {
                            requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    if (Network.getInstance().getTrial() == 1) {
                                        SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                    }
                                    Intent intent = CropHelper.buildCaptureIntent(getCropParams());
                                    getParentFragment().startActivityForResult(intent, 128);
                                }
                            });
                        }
                        break;
                        case 1: {
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    // On Android 13 and later the picker intent is built from the
                                    // crop params and started through the parent fragment; on
                                    // older versions CropHelper.startImagePicker is called with
                                    // this fragment and the free-slot count, with isMatisse set to
                                    // true.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        getCropParams().isMatisse = false;
                                        Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                        getParentFragment().startActivityForResult(intent, 127);
                                    } else {
                                        getCropParams().isMatisse = true;
                                        CropHelper.startImagePicker(MultiMediaSelectorV2.this,
                                                getCropParams().multipleLimited, 127);
                                    }
                                }
                            });
                        }
                        break;
                        }
                    }
                }).show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    /**
     * Gives CropHelper this fragment as the context it uses for the photo flow.
     */
    @Override
    public BaseFragment getCropContext() {
        return MultiMediaSelectorV2.this;
    }
}
