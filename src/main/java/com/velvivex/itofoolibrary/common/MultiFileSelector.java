/*
 * Runs an attachment picker fragment that shows photos, one video or one file in a grid and lets
 * callers read back the chosen local paths and remote URLs through getters. mStatus decides which
 * cells the adapter draws and which menu the add cell opens, while mInitStatus is the state
 * restored once every attachment is removed. Adding follows a fixed path: add cell, menu,
 * permission callback, external picker or camera, onActivityResult routed by request code, then a
 * handler that fills the fields, sets the status and refreshes the adapter. Photo picks also
 * arrive through the CropHandler callbacks, and local attachments, the status and pending capture
 * URIs are kept across recreation through the saved-state bundle.
 */
package com.velvivex.itofoolibrary.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvivex.itofoo.fileprovider.FileProviderUtility;
import com.velvivex.itofoolibrary.BaseApplication;
import com.velvivex.itofoolibrary.BaseReflectActivity;
import com.velvivex.itofoolibrary.PreviewPhotoActivity;
import com.velvivex.itofoolibrary.PreviewPhotoFragment;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.ViewVideoActivity;
import com.velvivex.itofoolibrary.event.CompressVideoFragment;
import com.velvivex.itofoolibrary.network.DownloadFile;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photocropper.CropHandler;
import com.velvivex.itofoolibrary.photocropper.CropHelper;
import com.velvivex.itofoolibrary.photocropper.CropParams;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.MediaStoreUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.util.SPUtility;
import com.velvivex.itofoolibrary.util.WidgetUtility;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;
import com.velvivex.itofoolibrary.video.VideoViewFragment;
import com.velvivex.itofoolibrary.view.TextViewLineFeed;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid positions for photos index one combined list: remote URLs come first, then local paths, so
 * every position-based method subtracts the URL count to reach a local index. Implementing
 * CropHandler lets CropHelper pull the crop settings from getCropParams and push picked images
 * back through onPhotoCropped.
 */
public class MultiFileSelector extends BaseFragment implements CropHandler {

    /**
     * Each value selects both the grid layout and the add menu. INIT offers photo, video and file,
     * PHOTO_VIDEO offers only photo and video, and the other three open the menu for their own
     * kind.
     */
    public enum Status {
        INIT,
        PHOTO_VIDEO,
        VIDEO,
        PHOTO,
        FILE
    }

    /**
     * Keys for the two URIs that must outlive a recreation while the camera or picker is in front;
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String ARG_KEY_CROP_PARAM_URI = "crop_param_uri";
    private static final String ARG_KEY_CAPTURE_VIDEO_OUT_FILE = "arg_key_capture_video_out_file";

    private static final String TAG_CHOOSE_MEDIA_MENU = "chooseMediaMenu";
    private static final String TAG_CHOOSE_MENU = "chooseMenu";
    private static final String CHOOSE_MENU_TAG = "getPhotoMenu";

    /**
     * Created in onCreate; multipleLimited is rewritten on every getCropParams call, so the value
     * set in onCreate matters only until the first call.
     */
    private CropParams mCropParams;
    /**
     * mStatus is the current mode; mInitStatus is the mode set by setInitMediaStatus and returned
     * to by doDelete, doDeleteVideo, doDeleteFile and an empty preview result.
     */
    private Status mStatus = Status.INIT;
    private Status mInitStatus = Status.INIT;
    /**
     * May become null through setImageUrls or the preview result; getURLphotoNum counts null as
     * zero.
     */
    private ArrayList<String> mUrlPhotos;
    private ArrayList<String> mLocalPhotos;
    private String mUrlVideo;
    private String mUrlThumbnail;
    private String mLocalVideo;
    private String mLocalThumbnail;
    /**
     * One duration shared by the remote and the local video, whichever is set.
     */
    private int mVideoDuration;

    private String mUrlFile;
    private String mFileName;
    private String mLocalFile;

    private MediaListAdapter mMediaListAdapter;
    private GridView mMediaList;
    /**
     * Caps remote plus local photos together. The file limit is in megabytes: fileFromSelect
     * multiplies it by 1024 twice, so the default 2 allows up to 2,097,152 bytes.
     */
    private int mMaxPhotos = 9;
    private int mMaxFileSize = 2;
    /**
     * False by default; while false the add cell is disabled and add, delete and long-press delete
     * actions return early.
     */
    boolean mIsEditable;

    /**
     * Holds the camera output target between launching the capture intent and handling its result.
     */
    private Uri mCaptureVideoOutFile = null;
    /**
     * Column width for FILE mode, computed in onViewCreated before setMediaStatus uses it.
     */
    private int widthFile;

    /**
     * Attaches an empty argument bundle so the fragment always has non-null arguments.
     */
    public static MultiFileSelector newInstance() {
        MultiFileSelector photoFragment = new MultiFileSelector();
        photoFragment.setArguments(new Bundle());
        return photoFragment;
    }

    /**
     * Both lists start empty so counting and adding work before any setter is called.
     */
    public MultiFileSelector() {
        mUrlPhotos = new ArrayList<>();
        mLocalPhotos = new ArrayList<>();
        mIsEditable = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cropping is off and multi-select on; the limit copied here is the current mMaxPhotos and
        // is refreshed later by getCropParams.
        mCropParams = new CropParams();
        mCropParams.crop = false;
        mCropParams.allowMultiple = true;
        mCropParams.multipleLimited = mMaxPhotos;
        // Restored here, before the view exists, so the crop URI and the pending video output file
        // are back in place when the result from the camera or picker is handled.
        if (savedInstanceState != null) {
            mCropParams.uri = savedInstanceState.getParcelable(ARG_KEY_CROP_PARAM_URI);
            mCaptureVideoOutFile = savedInstanceState.getParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.multi_media_selector, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //屏幕的宽度
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // For example, if the screen is 1080 px wide and dp2px maps 20 dp to 60 px, each file row
        // is 1020 px wide.
        widthFile = displayMetrics.widthPixels - WidgetUtility.dp2px(getActivity(), 20);

        // Only local attachments, the file name and the status are read back; URL fields are not
        // part of the saved state. mLocalPhotos is replaced only by a non-empty saved list,
        // matching onSaveInstanceState, which skips an empty list.
        if (savedInstanceState != null) {
            ArrayList<String> localPhotos = savedInstanceState.getStringArrayList("mLocalPhotos");
            if (localPhotos != null && localPhotos.size() > 0) {
                mLocalPhotos = localPhotos;
            }
            mLocalVideo = savedInstanceState.getString("mLocalVideo");
            mLocalThumbnail = savedInstanceState.getString("mLocalThumbnail");
            mVideoDuration = savedInstanceState.getInt("mVideoDuration");

            mLocalFile = savedInstanceState.getString("mLocalFile");
            mFileName = savedInstanceState.getString("mFileName");
            String status = savedInstanceState.getString("mStatus");
            if (status != null) {
                // valueOf throws on an unknown name; the value always comes from mStatus.name() in
                // onSaveInstanceState, so the round trip matches.
                mStatus = Status.valueOf(status);
            }

        }
        mMediaList = (GridView) view.findViewById(R.id.gridView_media);
        mMediaListAdapter = new MediaListAdapter();
        mMediaList.setAdapter(mMediaListAdapter);
        // Called after mMediaList is assigned so the column layout finally applies; setters run
        // before the view existed only stored the status.
        setMediaStatus(mStatus);
        mMediaListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onViewCreated; empty values are skipped, and the restore
        // side then keeps its defaults.
        if (!mLocalPhotos.isEmpty()) {
            outState.putStringArrayList("mLocalPhotos", mLocalPhotos);
        }
        if (!TextUtils.isEmpty(mLocalVideo)) {
            outState.putString("mLocalVideo", mLocalVideo);
            outState.putString("mLocalThumbnail", mLocalThumbnail);
            outState.putInt("mVideoDuration", mVideoDuration);
        }
        if (!TextUtils.isEmpty(mLocalFile)) {
            outState.putString("mLocalFile", mLocalFile);
            outState.putString("mFileName", mFileName);
        }
        if (mCropParams.uri != null) {
            outState.putParcelable(ARG_KEY_CROP_PARAM_URI, mCropParams.uri);
        }
        if (mCaptureVideoOutFile != null) {
            outState.putParcelable(ARG_KEY_CAPTURE_VIDEO_OUT_FILE, mCaptureVideoOutFile);
        }
        // Always written, so a recreated fragment comes back in the same mode even with no
        // attachments.
        outState.putString("mStatus", mStatus.name());
    }

    private boolean isEditable() {
        return mIsEditable;
    }

    /**
     * Refreshing matters because editability changes the cell count: the add cell appears or
     * disappears and file delete icons toggle.
     */
    public void setEditable(boolean editable) {
        mIsEditable = editable;
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the caller's list itself, so later addImage and doDelete calls change that same list.
     * Existing remote URLs, video and file fields are left untouched.
     */
    public void setImageLocalPaths(ArrayList<String> imagePathsLocal) {
        mLocalPhotos = imagePathsLocal;
        setMediaStatus(Status.PHOTO);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Also keeps the caller's list reference; null is accepted and counts as zero photos.
     */
    public void setImageUrls(ArrayList<String> imageUrls) {
        mUrlPhotos = imageUrls;
        setMediaStatus(Status.PHOTO);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches to VIDEO without clearing photos or a file, so only the video fields are shown
     * afterwards.
     */
    public void setVideoLocalPath(String localVideo, String localThumbnail, int duration) {
        mLocalVideo = localVideo;
        mLocalThumbnail = localThumbnail;
        mVideoDuration = duration;
        setMediaStatus(Status.VIDEO);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public void setVideoUrls(String urlVideo, String urlThumbnail, int duration) {
        mUrlVideo = urlVideo;
        mUrlThumbnail = urlThumbnail;
        mVideoDuration = duration;
        setMediaStatus(Status.VIDEO);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs an attached activity to resolve the URI. The display name is the text after the last
     * slash of the resolved path, e.g. "/storage/emulated/0/Download/report.pdf" gives
     * "report.pdf"; when no path resolves, the previous mFileName is kept.
     */
    public void setFileLocalPath(String fileLocal) {
        mLocalFile = fileLocal;
        String filePath = VideoCapture.getPath(getActivity(), Uri.parse(fileLocal));
        if (filePath != null) {
            mFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        setMediaStatus(Status.FILE);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public void setFileUrls(String fileUrl, String fileName) {
        mUrlFile = fileUrl;
        mFileName = fileName;
        setMediaStatus(Status.FILE);
        if (mMediaListAdapter != null) {
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public Status getMediaStatus() {
        return mStatus;
    }

    /**
     * Safe to call before the view exists: the status is stored and the layout step is skipped.
     * FILE uses one wide column; every other mode uses auto-fit 60 dp cells.
     */
    private void setMediaStatus(Status value) {
        mStatus = value;
        if (mMediaList == null) return;
        //文件时单列显示，宽度为屏幕宽度减去左右边距
        if (mStatus == Status.FILE) {
            mMediaList.setNumColumns(1);
            mMediaList.setColumnWidth(widthFile);
        } else {
            mMediaList.setNumColumns(GridView.AUTO_FIT);
            mMediaList.setColumnWidth(WidgetUtility.dp2px(getActivity(), 60));
        }
    }


    /**
     * Besides the fallback mode, mInitStatus also picks the add-cell icon in createAddItemView.
     */
    public void setInitMediaStatus(Status status) {
        mInitStatus = status;
        setMediaStatus(status);
    }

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

    public String getFileLocal() {
        return mLocalFile;
    }

    public String getFileUrl() {
        return mUrlFile;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Read lazily by getCount, addImage and getCropParams; already stored photos beyond a lowered
     * limit are not removed.
     */
    public void setMaxNumberOfImage(int max) {
        mMaxPhotos = max;
    }

    public void setMaxFileSize(int max) {
        mMaxFileSize = max;
    }

    /**
     * The formatted alert includes the current limit, e.g. a limit of 9 is inserted into the
     * max_photo_alert text.
     */
    private void showAlertPhotosNumberLimited() {
        String alert = String.format(getString(R.string.max_photo_alert), mMaxPhotos);
        Toast.makeText(getActivity(), alert, Toast.LENGTH_LONG).show();
    }

    private int getURLphotoNum() {
        return mUrlPhotos == null ? 0 : mUrlPhotos.size();
    }

    /**
     * Total shown photos; every limit check and the add-cell position rely on this combined count.
     */
    private int getCurPhotoCount() {
        return getURLphotoNum() + mLocalPhotos.size();
    }

    /**
     * Maps the combined position to the right list. With 2 URLs and 3 local photos, position 1
     * removes URL index 1 and position 3 removes local index 1. When the last photo goes, the mode
     * falls back to mInitStatus.
     */
    private void doDelete(int position) {
        int curUrlPhotoCount = getURLphotoNum();

        if (position < curUrlPhotoCount) {
            mUrlPhotos.remove(position);
        } else {
            mLocalPhotos.remove(position - curUrlPhotoCount);
        }
        if (getCurPhotoCount() == 0) {
            setMediaStatus(mInitStatus);
        }

        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * The position is captured when the dialog opens and used only after the user confirms.
     */
    private void onLongClickPhoto(final int position) {
        if (!isEditable()) return;

        ZDialogFragment.ZConfirmDialogFragment dialogFragment = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doDelete(position);
            }

            @Override
            public void doNegativeClick() {

            }
        });
        dialogFragment.show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Passes a non-null empty delete list only when editable, null otherwise. The preview is
     * started from the parent fragment with request code 1003, whose result replaces both photo
     * lists in onActivityResult.
     */
    private void onClickPhoto(int position) {
        ArrayList<String> mDeletePhotos = isEditable() ? new ArrayList<>() : null;
        //显示图片
        Intent intent = new Intent();
        intent.setClass(getActivity(), PreviewPhotoActivity.class);
        Bundle arg = PreviewPhotoFragment.createBundleByArgs(mLocalPhotos, mUrlPhotos, mDeletePhotos, position);
        intent.putExtra("args", arg);
        getParentFragment().startActivityForResult(intent, 1003);
    }

    /**
     * Rechecks editability even though the add cell is disabled when not editable.
     */
    private void onClickAddMedia() {
        if (!isEditable()) return;

        switch (mStatus) {
            case INIT:
                chooseMenu();
                break;
            case PHOTO_VIDEO:
                chooseMediaMenu();
                break;
            case VIDEO:
                chooseVideoMenu();
                break;
            case PHOTO:
                choosePhotoMenu();
                break;
            case FILE:
                chooseFileMenu();
                break;
        }
    }

    /**
     * A remote video is chosen only when both its URL and thumbnail are set, otherwise the local
     * pair; with neither complete nothing opens. The boolean passed to createArguments is true for
     * the remote pair and false for the local one.
     */
    private void onClickVideo() {
        Bundle args = null;
        if (!TextUtils.isEmpty(mUrlVideo) && !TextUtils.isEmpty(mUrlThumbnail)) {
            args = VideoViewFragment.createArguments(mUrlThumbnail, mUrlVideo, true);
        } else if (!TextUtils.isEmpty(mLocalVideo) && !TextUtils.isEmpty(mLocalThumbnail)) {
            args = VideoViewFragment.createArguments(mLocalThumbnail, mLocalVideo, false);
        } else {
            return;
        }
        //显示视频
        Intent intent = new Intent();
        intent.setClass(getActivity(), ViewVideoActivity.class);
        intent.putExtra("args", args);
        getParentFragment().startActivityForResult(intent, 1006);
    }

    /**
     * Same confirm-then-delete flow as photos, but clears the single video.
     */
    private void onLongClickVideo() {
        if (!isEditable()) return;

        ZDialogFragment.ZConfirmDialogFragment dialogFragment = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_video_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doDeleteVideo();
            }

            @Override
            public void doNegativeClick() {

            }
        });
        dialogFragment.show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Clears the remote and local pairs together; mVideoDuration keeps its old value.
     */
    private void doDeleteVideo() {
        mUrlVideo = null; mUrlThumbnail = null;
        mLocalVideo = null; mLocalThumbnail = null;
        setMediaStatus(mInitStatus);
        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * A local file wins over a remote one. For a remote file the full URL is the SSL domain, a
     * slash and mUrlFile; a cached copy opens at once, otherwise it is downloaded first and then
     * opened.
     */
    private void onClickFile() {
        if (!TextUtils.isEmpty(mLocalFile)) {
            FileUtils.openFile(this, Uri.parse(mLocalFile));
        } else if (!TextUtils.isEmpty(mUrlFile)) {
            String url = Network.getInstance().getDomainSSL() + "/" + mUrlFile;
            String filePath = DownloadFile.getCacheFilePath(url);
            if (!TextUtils.isEmpty(filePath)) {
                Uri uri = FileProviderUtility.fixUri(BaseApplication.sharedApplication(), new File(filePath), null);
                FileUtils.openFile(this, uri);
            } else {
                onDownloadOpenFile(url, false);
            }
        }
    }

    /**
     * Long press saves, and only for remote files with no local file set; it does not check
     * editability. Uncached files are downloaded first with saveOrOpen true so the save dialog
     * follows.
     */
    private void onLongClickFile() {
        if (TextUtils.isEmpty(mLocalFile) && !TextUtils.isEmpty(mUrlFile)) {
            String url = Network.getInstance().getDomainSSL() + "/" + mUrlFile;
            String filePath = DownloadFile.getCacheFilePath(url);
            if (!TextUtils.isEmpty(filePath)) {
                showSaveDialog(filePath);
            } else {
                onDownloadOpenFile(url, true);
            }

        }
    }

    /**
     * On confirm the file is written into the public Documents directory under mFileName; the
     * toast appears only when saveMedia2PublicDir returns a URI, and a null result shows nothing.
     */
    private void showSaveDialog(String filePath) {
        ZDialogFragment.ZConfirmDialogFragment dialogFragment = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_file_suresave, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                String dir = Environment.DIRECTORY_DOCUMENTS;
                Uri src = FileProviderUtility.fixUri(BaseApplication.sharedApplication(), new File(filePath), null);

                Uri success = MediaStoreUtility.saveMedia2PublicDir(BaseApplication.sharedApplication(), src, mFileName, dir);
                if (success != null) {
                    Toast.makeText(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void doNegativeClick() {

            }
        });
        dialogFragment.show(getFragmentManager(), "confirmdialog");
    }

    /**
     * saveOrOpen false opens the file after download, true shows the save dialog. On success the
     * cache path is looked up again from the URL rather than taken from the callback's path, and
     * both the success and error callbacks hide the progress dialog through runOnResume.
     */
    private void onDownloadOpenFile(String url, boolean saveOrOpen) {
        ZDialogFragment.ZProgressDialogFragment.showProgress(getFragmentManager(), "TAG_DOWNLOAD_PROGRESS", false);
        DownloadFile.startDownload(url, true, new DownloadFile.IDownloadFileHandler() {
            @Override
            public void downloadFile(long rcvSize, long totalSize) {
            }

            @Override
            public void downloadFileError(DownloadFile.DownloadError error) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "TAG_DOWNLOAD_PROGRESS");
                    }
                });
            }

            @Override
            public void downloadFinished(String path, String tag) {
                runOnResume(new DoItOnResume() {
                    @Override
                    public void doIt() {
                        ZDialogFragment.ZProgressDialogFragment.hideProgress(getFragmentManager(), "TAG_DOWNLOAD_PROGRESS");
                        String filePath = DownloadFile.getCacheFilePath(url);
                        if (!TextUtils.isEmpty(filePath)) {
                            if (!saveOrOpen) {
                                Uri uri = FileProviderUtility.fixUri(BaseApplication.sharedApplication(), new File(filePath), null);
                                FileUtils.openFile(MultiFileSelector.this, uri);
                            } else {
                                showSaveDialog(filePath);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Triggered by the delete icon on the file row, which is shown only while editable.
     */
    private void onClickDeleteFile() {
        if (!isEditable()) return;

        ZDialogFragment.ZConfirmDialogFragment dialogFragment = ZDialogFragment.ZConfirmDialogFragment.newInstance(R.string.event_file_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void doPositiveClick() {
                doDeleteFile();
            }

            @Override
            public void doNegativeClick() {

            }
        });
        dialogFragment.show(getFragmentManager(), "confirmdialog");
    }

    /**
     * Clears the remote URL, name and local URI together so getCount sees no file, then returns to
     * mInitStatus.
     */
    private void doDeleteFile() {
        mUrlFile = null;
        mFileName = null;
        mLocalFile = null;
        setMediaStatus(mInitStatus);
        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds every cell fresh in getView without reusing convertView; each cell's click handlers
     * call back into the fragment methods above.
     */
    private class MediaListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mStatus == Status.VIDEO) {
                if (TextUtils.isEmpty(mUrlVideo) && TextUtils.isEmpty(mLocalVideo)) {
                    return isEditable() ? 1 : 0;
                } else {
                    return 1;
                }
            } else if (mStatus == Status.PHOTO) {
                if (getCurPhotoCount() < mMaxPhotos && isEditable()) {
                    return getCurPhotoCount() + 1;
                } else {
                    return getCurPhotoCount();
                }
            } else if (mStatus == Status.FILE) {
                if (TextUtils.isEmpty(mUrlFile) && TextUtils.isEmpty(mLocalFile)) {
                    return isEditable() ? 1 : 0;
                } else {
                    return 1;
                }
            }
            return 1;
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
            // INIT and PHOTO_VIDEO only ever show the add cell. In VIDEO and FILE an empty,
            // editable state shows the add cell; otherwise the item cell is built and filled from
            // the fields.
            switch (mStatus) {
                case INIT:
                    return createAddItemView();
                case PHOTO_VIDEO:
                    return createAddItemView();
                case VIDEO:
                    if (TextUtils.isEmpty(mUrlVideo) && TextUtils.isEmpty(mLocalVideo) && isEditable()) {
                        return createAddItemView();
                    } else {
                        View view = createVideoItemView();
                        ViewHolderImageItem holder = (ViewHolderImageItem) view.getTag();
                        setVideoItemData(holder);
                        return view;
                    }
                case PHOTO:
                    if (isPositionAddButton(position)) {
                        return createAddItemView();
                    } else {
                        View view = createPhotoItemView();
                        ViewHolderImageItem holder = (ViewHolderImageItem) view.getTag();
                        setPhotoItemData(position, holder);
                        return view;
                    }
                case FILE:
                    if (TextUtils.isEmpty(mUrlFile) && TextUtils.isEmpty(mLocalFile) && isEditable()) {
                        return createAddItemView();
                    } else {
                        View view = createFileItemView();
                        ViewHolderFileItem holder = (ViewHolderFileItem) view.getTag();
                        setFileItemData(holder);
                        return view;
                    }
            }
            return convertView;
        }

        /**
         * The add cell sits at position equal to the photo count, e.g. index 4 when 4 photos are
         * shown, and only exists while below the limit and editable.
         */
        private boolean isPositionAddButton(int position) {
            int curPhotoCount = getCurPhotoCount();
            return curPhotoCount < mMaxPhotos && isEditable() && position == curPhotoCount;
        }

        /**
         * The layout's default icon is swapped for the file icon when the initial mode is INIT or
         * FILE. The button is disabled while not editable.
         */
        private View createAddItemView() {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View convertView = mInflater.inflate(R.layout.editphoto_additem, null);
            ViewHolderAddItem mHolder = new ViewHolderAddItem();
            mHolder.btnAdd = (ImageButton) convertView.findViewById(R.id.imagebutton_addphoto);
            if (mInitStatus == Status.INIT || mInitStatus == Status.FILE) {
                mHolder.btnAdd.setImageResource(R.drawable.btn_addfile);
            }
            mHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddMedia();
                }
            });
            mHolder.btnAdd.setEnabled(isEditable());
            convertView.setTag(mHolder);
            return convertView;
        }

        /**
         * Clicks act only when the view still carries its holder tag, which is set at the end of
         * this method.
         */
        private View createVideoItemView() {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = mInflater.inflate(R.layout.editphoto_photoitem, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        onClickVideo();
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        onLongClickVideo();
                    }
                    return true;
                }
            });
            ViewHolderImageItem mHolder = new ViewHolderImageItem();
            mHolder.webImageView = (WebImageView) convertView.findViewById(R.id.imageView_editphoto);
            convertView.setTag(mHolder);
            return convertView;
        }

        /**
         * The remote thumbnail is preferred over the local one; with neither set the image is left
         * as inflated.
         */
        private void setVideoItemData(ViewHolderImageItem holder) {
            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int urlPhotoCount = getURLphotoNum();
            if (!TextUtils.isEmpty(mUrlThumbnail)) {
                BabyUtility.displayPhotoImage(mUrlThumbnail, holder.webImageView);
            } else if (!TextUtils.isEmpty(mLocalThumbnail)) {
                BabyUtility.displayPhotoFile(mLocalThumbnail, holder.webImageView);
            }
        }

        /**
         * The photo index is read from the image view's tag at click time; setPhotoItemData stores
         * it, so clicks before binding do nothing.
         */
        private View createPhotoItemView() {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = mInflater.inflate(R.layout.editphoto_photoitem, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        Integer index = (Integer) holder.webImageView.getTag();
                        if (index != null)
                            onClickPhoto(index);
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolderImageItem holder = (ViewHolderImageItem) v.getTag();
                    if (holder != null) {
                        Integer index = (Integer) holder.webImageView.getTag();
                        if (index != null)
                            onLongClickPhoto(index);
                    }
                    return true;
                }
            });
            ViewHolderImageItem mHolder = new ViewHolderImageItem();
            mHolder.webImageView = (WebImageView) convertView.findViewById(R.id.imageView_editphoto);
            convertView.setTag(mHolder);
            return convertView;
        }

        /**
         * Uses the same combined indexing as doDelete; the size check skips loading when a local
         * index is beyond the list. The position is stored as the image tag for the click
         * handlers.
         */
        private void setPhotoItemData(int position, ViewHolderImageItem holder) {
            holder.webImageView.setPadding(0, 0, 0, 0);
            holder.webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int urlPhotoCount = getURLphotoNum();
            if (position < urlPhotoCount) {
                BabyUtility.displayPhotoImage(mUrlPhotos.get(position), holder.webImageView);
            } else {
                int localPosition = position - urlPhotoCount;
                if (localPosition < mLocalPhotos.size()) {
                    BabyUtility.displayPhotoFile(mLocalPhotos.get(localPosition), holder.webImageView);
                }
            }
            holder.webImageView.setTag(position);
        }

        /**
         * The delete icon's visibility is fixed when the row is built, which is why setEditable
         * refreshes the adapter.
         */
        private View createFileItemView() {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = mInflater.inflate(R.layout.editphoto_fileitem, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolderFileItem holder = (ViewHolderFileItem) v.getTag();
                    if (holder != null) {
                        onClickFile();
                    }
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolderFileItem holder = (ViewHolderFileItem) v.getTag();
                    if (holder != null) {
                        onLongClickFile();
                    }
                    return true;
                }
            });
            ViewHolderFileItem mHolder = new ViewHolderFileItem();
            mHolder.tv_name = (TextViewLineFeed) convertView.findViewById(R.id.tv_name);
            mHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
            mHolder.iv_delete.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
            mHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDeleteFile();
                }
            });
            convertView.setTag(mHolder);
            return convertView;
        }

        /**
         * The name is set only when non-empty, leaving the layout's default text otherwise.
         */
        private void setFileItemData(ViewHolderFileItem holder) {
            if (!TextUtils.isEmpty(mFileName)) {
                holder.tv_name.setEllipsizeMode(true, 2, true);
                holder.tv_name.setText(mFileName);
            }
        }

        public class ViewHolderImageItem {
            public WebImageView webImageView;
        }

        public class ViewHolderFileItem {
            public TextViewLineFeed tv_name;
            public ImageView iv_delete;
        }

        public class ViewHolderAddItem {
            public ImageButton btnAdd;
        }
    }

    /**
     * Reports the remaining slots, e.g. limit 9 with 2 URLs and 3 local photos gives 4. It changes
     * the shared params object each time it is called.
     */
    @Override
    public CropParams getCropParams() {
        mCropParams.multipleLimited = mMaxPhotos - getCurPhotoCount();
        return mCropParams;
    }

    /**
     * Over the limit, the alert is shown and addImage then drops the image.
     */
    @Override
    public void onPhotoCropped(Uri mUri) {
        if (mUri == null) {
            return;
        }
        if (getCurPhotoCount() + 1 > mMaxPhotos) {
            showAlertPhotosNumberLimited();
        }
        addImage(mUri);
    }

    @Override
    public void onCropCancel() {

    }

    @Override
    public void onCropFailed(String message) {

    }

    /**
     * With 7 photos, limit 9 and 3 picks, the alert shows, the first two are added and addImage
     * skips the third once the count reaches 9.
     */
    @Override
    public void onPhotoCropped(Uri[] uris) {
        if (uris == null || uris.length == 0) {
            return;
        }
        if (getCurPhotoCount() + uris.length > mMaxPhotos) {
            showAlertPhotosNumberLimited();
        }
        for (int i = 0; i < uris.length; i++) {
            addImage(uris[i]);
        }
    }

    /**
     * Stores the URI as a string and switches to PHOTO; null URIs and images over the limit are
     * ignored silently.
     */
    private void addImage(Uri uri) {
        if (uri != null && getCurPhotoCount() < mMaxPhotos) {
            mLocalPhotos.add(uri.toString());
            setMediaStatus(Status.PHOTO);
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles its own request codes and returns; any other code, including 128 and 127 used by
     * choosePhotoMenu, goes to super and then to CropHelper.handleResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {//图片
            if (resultCode == Activity.RESULT_OK) {
                // The preview returns both lists; the mode becomes PHOTO if either is non-empty,
                // otherwise it falls back to mInitStatus.
                Bundle bundle = data.getBundleExtra("args");
                mLocalPhotos = bundle.getStringArrayList("localPhotos");
                mUrlPhotos = bundle.getStringArrayList("urlPhotos");
                if (mLocalPhotos == null || mLocalPhotos.size() == 0) {
                    if (mUrlPhotos == null || mUrlPhotos.size() == 0) {
                        mStatus = mInitStatus;
                    } else {
                        mStatus = Status.PHOTO;
                    }
                } else {
                    mStatus = Status.PHOTO;
                }
                setMediaStatus(mStatus);
                mMediaListAdapter.notifyDataSetChanged();
            }
            return;
        } else if (requestCode == 2001) {//视频,Camera
            videoFromCamera(resultCode, data);
            return;
        } else if (requestCode == 2002) {//视频,select
            videoFromSelect(resultCode, data);
            return;
        } else if (requestCode == 1005) {//视频,compress
            videoFromCompress(resultCode, data);
            return;
        } else if (requestCode == 1008) {//文件,select
            fileFromSelect(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    @Override
    public BaseFragment getCropContext() {
        return this;
    }

    /**
     * Menu entries are matched by index in the array resource order: photo, video, file.
     */
    protected void chooseMenu() {
        ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_multi3_selector, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        choosePhotoMenu();
                        break;
                    case 1:
                        chooseVideoMenu();
                        break;
                    case 2:
                        chooseFileMenu();
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), TAG_CHOOSE_MENU);
    }

    /**
     * Same index matching with two entries: photo, video.
     */
    protected void chooseMediaMenu() {
        ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_multi_media_selector, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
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
        dialog.show(getFragmentManager(), TAG_CHOOSE_MEDIA_MENU);
    }

    /**
     * Entry 0 records with the camera, entry 1 picks from storage; each runs only after its
     * permission is granted and both set the trial tip flag when getTrial returns 1.
     */
    protected void chooseVideoMenu() {
        ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video, new ZDialogFragment.OnMenuClickListener() {
            @Override
            public void onClickItem(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        requestCapturePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                // Stored before launching so videoFromCamera and the saved state
                                // can locate the recording.
                                mCaptureVideoOutFile = VideoCapture.getOutputMediaFile();
                                Intent intent = VideoCapture.buildCaptureVideoIntent(mCaptureVideoOutFile);
                                getParentFragment().startActivityForResult(intent, 2001);
                            }
                        }); break;
                    case 1:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Network.getInstance().getTrial() == 1) {
                                    SPUtility.putBoolean("notShowTrialTipsDialog", true);
                                }
                                Intent intent = VideoCapture.buildSelectVideoIntent();
                                getParentFragment().startActivityForResult(intent, 2002);
                            }
                        }); break;
                }
            }
        });
        dialog.show(getFragmentManager(), "getVideoMenu");
    }

    /**
     * On a non-OK result the method returns before the field is cleared; after an OK result it is
     * cleared whether or not compression started.
     */
    private void videoFromCamera(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        if (mCaptureVideoOutFile != null) {
            Log.d("BaseFragment-LifeCycle", "Video saved to:\n" + mCaptureVideoOutFile);
            startCompressVideo(mCaptureVideoOutFile);
        }
        mCaptureVideoOutFile = null;
    }

    /**
     * A picked video must resolve to a path, pass isVideoFile and have a duration of at most 30 by
     * getVideoDuration; each failure shows its own toast and stops before compression.
     */
    private void videoFromSelect(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = MediaStoreUtility.converUri(data.getData());
            if (uri == null) return;
            String path = VideoCapture.getPath(getActivity(), uri);
            if (path == null) {
                Toast.makeText(getActivity(), R.string.video_open_failure, Toast.LENGTH_LONG).show();
                return;
            }
            if (!VideoCapture.isVideoFile(path)) {
                Toast.makeText(getActivity(), R.string.video_not_video_file, Toast.LENGTH_LONG).show();
                return;
            }
            if (VideoCapture.getVideoDuration(getActivity(), uri) > 30) {
                String tips = String.format(getString(R.string.video_too_long), 30);
                Toast.makeText(getActivity(), tips, Toast.LENGTH_LONG).show();
                return;
            }
            startCompressVideo(uri);
        }
    }

    /**
     * The compressor returns the video URI, thumbnail URI and duration under the keys "video",
     * "photo" and "duration"; they become the local video fields and the mode becomes VIDEO.
     */
    private void videoFromCompress(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;

        Bundle args = data.getBundleExtra("args");
        Uri videoUri = args.getParcelable("video");
        Uri photoUri = args.getParcelable("photo");
        int duration = args.getInt("duration");
        mLocalVideo = videoUri.toString();
        mLocalThumbnail = photoUri.toString();
        mVideoDuration = duration;
        setMediaStatus(Status.VIDEO);
        mMediaListAdapter.notifyDataSetChanged();
    }

    /**
     * Opens CompressVideoFragment inside BaseReflectActivity, tagged with its class name, from the
     * top fragment with request code 1005, which videoFromCompress handles.
     */
    private void startCompressVideo(Uri path) {
        BaseReflectActivity.ReflectData reflectData = new BaseReflectActivity.ReflectData();
        reflectData.args = CompressVideoFragment.createArguments(path);
        reflectData.clz = CompressVideoFragment.class;
        reflectData.tag = reflectData.clz.getName();

        BaseReflectActivity.startReflectActivityForResult(getTopFragment(), 1005, reflectData);
    }

    /**
     * Entry 0 captures with code 128 and entry 1 picks with code 127; both results reach
     * CropHelper through onActivityResult. On Android 13 (TIRAMISU) and later a system picker
     * intent is used, otherwise CropHelper's own picker, limited to the remaining slots.
     */
    protected void choosePhotoMenu() {
        ZDialogFragment.MenuDialogFragment dialog = ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo, new ZDialogFragment.OnMenuClickListener() {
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
                    case 1:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    MultiFileSelector.this.getCropParams().isMatisse = false;
                                    Intent intent = CropHelper.buildImagePickerIntent(getCropParams());
                                    getParentFragment().startActivityForResult(intent, 127);
                                } else {
                                    MultiFileSelector.this.getCropParams().isMatisse = true;
                                    CropHelper.startImagePicker(MultiFileSelector.this, getCropParams().multipleLimited, 127);
                                }
                            }
                        });
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), CHOOSE_MENU_TAG);
    }

    /**
     * Uses the document picker for any openable type, started from this fragment with code 1008
     * rather than through the parent fragment like the other pickers.
     */
    protected void chooseFileMenu() {
        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 1008);
            }
        });
    }

    /**
     * Reads the size from the resolved path and, when that gives 0, asks getFileSize for the URI's
     * size instead. A file of exactly the limit is accepted, e.g. 2,097,152 bytes with the default
     * 2; a larger one only shows the size toast.
     */
    private void fileFromSelect(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = MediaStoreUtility.converUri(data.getData());
            if (uri == null) return;
            String path = VideoCapture.getPath(getActivity(), uri);
            if (path == null) return;
            long size = new File(path).length();
            if (size == 0) {
                Log.d("BaseFragment-LifeCycle", "fileFromSelect size==0, uri=" + uri);
                size = VideoCapture.getFileSize(getContext(), uri);
                Log.d("BaseFragment-LifeCycle", "fileFromSelect getFileSize=" + size);
            }
            if (size <= mMaxFileSize*1024*1024) {
                // setFileLocalPath already sets FILE mode and refreshes the adapter, and also
                // derives the display name from the path.
                setFileLocalPath(uri.toString());
                setMediaStatus(Status.FILE);
                mMediaListAdapter.notifyDataSetChanged();
                return;
            }
            String tips = String.format(getString(R.string.file_max_size_alert), mMaxFileSize);
            Toast.makeText(getActivity(), tips, Toast.LENGTH_SHORT).show();
        }
    }
}
