/*
 * Shows a list of media items, photos and videos given as JSON objects with "src" and "thumb"
 * fields, as full-screen pages of a ViewPager that the user can swipe, zoom, delete, save and
 * share. The list and the current index travel through the fragment arguments as an encoded
 * string: onCreate reads them, onViewCreated builds the pager on them, and onPause writes the
 * current state back. When the fragment is editable, a delete button removes the current item and
 * puts the remaining list in the activity result. A long press opens a save/share menu; remote
 * media must be in the disk cache first, so a load may start and a loading listener opens the menu
 * once it finishes. The video listener reads the shared mbShowVideoShareMenu flag to choose
 * between opening that menu and playing the video.
 */
package com.velvivex.itofoolibrary.media;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.velvivex.itofoo.eventparse.Media;
import com.velvivex.itofoolibrary.R;
import com.velvivex.itofoolibrary.common.ActionBarBaseActivity;
import com.velvivex.itofoolibrary.common.CatchExpViewPager;
import com.velvivex.itofoolibrary.common.VideoImageView;
import com.velvivex.itofoolibrary.common.WebImageView;
import com.velvivex.itofoolibrary.common.ZDialogFragment;
import com.velvivex.itofoolibrary.common.ZFragment;
import com.velvivex.itofoolibrary.data.EventInformation;
import com.velvivex.itofoolibrary.data.Mime;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.photoview.PhotoView;
import com.velvivex.itofoolibrary.photoview.PhotoViewAttacher;
import com.velvivex.itofoolibrary.util.BabyUtility;
import com.velvivex.itofoolibrary.util.ImageUtility;
import com.velvivex.itofoolibrary.util.PermissionUtility;
import com.velvivex.itofoolibrary.video.FileUtils;
import com.velvivex.itofoolibrary.video.VideoCapture;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewMediaFragment extends ZFragment implements ViewPager.OnPageChangeListener {
    /**
     * Argument keys. The encoded list, position, editable flag and title id are written only by
     * this class; the result key is public so the caller can read the list that doDelete returns.
     */
    private static final String ARG_KEY_ARRAY_STRING = "ARG_KEY_ARRAY_STRING";
    public static final String ARG_KEY_RESULT_ARRAY = "ARG_KEY_RESULT_ARRAY";
    private static final String ARG_KEY_POSITION = "ARG_KEY_POSITION";
    private static final String ARG_KEY_EDITABLE = "ARG_KEY_EDITABLE";
    private static final String ARG_KEY_TITLE_ID = "ARG_KEY_TITLE_ID";
    /**
     * These two keys are read in onCreate but never written by createArguments, so a caller that
     * wants them must put them into the bundle itself.
     */
    public static final String ARG_KEY_BABYID = "babyId";
    public static final String ARG_KEY_EVENT_INFO = "event_info";

    private EventInformation mEventInfo;

    private int mBabyId;
    LinearLayout mLayoutContainer;
    ViewPager mViewPager;
    PreviewPageAdapter mPagerAdapter;
    private boolean mEditable;
    /**
     * Working copy of the media list. It is null when the arguments had no list, and getMediaCount
     * treats that as zero items. doDelete changes it in place, and onPause saves it back.
     */
    private ArrayList<JSONObject> mMediaArray;
    /**
     * Index of the page shown. onPageSelected and doDelete update it, and it stays 0 when the list
     * is empty.
     */
    private int mPosition;

    /**
     * Each flag asks the matching loading listener to open the share menu once the file is cached.
     * The listener clears the flag when it uses it or when the load is cancelled.
     */
    private boolean mbShowPhotoShareMenu;
    private boolean mbShowVideoShareMenu;

    /**
     * A null list and an empty list both give null, so nothing in the stored form tells them
     * apart. Items keep their order in the JSONArray before Network.encodeJSONArray turns it into
     * a string.
     */
    public static String convertArrayJSONObjectToString(ArrayList<JSONObject> array) {
        if (array == null || array.isEmpty()) {
            return null;
        }
        JSONArray a = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            a.put(array.get(i));
        }
        return Network.encodeJSONArray(a);
    }

    /**
     * The inverse of the method above. It returns null for an empty string, or when
     * Network.parseJSONArray gives null or an empty array. optJSONObject gives null for an entry
     * that is not an object, so the list can hold null items, which onLongClickMedia and
     * instantiateItem check for.
     */
    public static ArrayList<JSONObject> convertStringToArrayJSONObject(String jsonArray) {
        if (TextUtils.isEmpty(jsonArray)) {
            return null;
        }
        JSONArray a = Network.parseJSONArray(jsonArray);
        if (a != null && a.length() > 0) {
            ArrayList<JSONObject> array = new ArrayList<JSONObject>();
            for (int i = 0; i < a.length(); i++) {
                array.add(a.optJSONObject(i));
            }
            return array;
        }
        return null;
    }

    /**
     * Overwrites the list and position in the given bundle. It runs when the arguments are created
     * and again in onPause, so a recreated fragment comes back to the list after deletions and to
     * the page last shown.
     */
    public static void saveArguments(Bundle args, ArrayList<JSONObject> array, int position) {
        args.putString(ARG_KEY_ARRAY_STRING, convertArrayJSONObjectToString(array));
        args.putInt(ARG_KEY_POSITION, position);
    }

    /**
     * Builds the full argument bundle. The baby id and event info are not set here.
     */
    public static Bundle createArguments (int titleId, ArrayList<JSONObject> array, int position, boolean editable)
    {
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_TITLE_ID, titleId);
        args.putBoolean(ARG_KEY_EDITABLE, editable);
        saveArguments(args, array, position);
        return args;
    }

    /**
     * doDelete puts this bundle into the activity result under "args". An empty list is stored as
     * a null string under the key.
     */
    public static Bundle createResultArgs (ArrayList<JSONObject> array)
    {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_RESULT_ARRAY, convertArrayJSONObjectToString(array));
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults stay: list null, position 0, not editable.
        Bundle args = getArguments();
        if (args != null) {
            mTitleId = args.getInt(ARG_KEY_TITLE_ID);
            mEditable = args.getBoolean(ARG_KEY_EDITABLE);
            mMediaArray = convertStringToArrayJSONObject(args.getString(ARG_KEY_ARRAY_STRING));
            mPosition = args.getInt(ARG_KEY_POSITION);
            // getInt gives 0 when the key is absent.
            mBabyId = getArguments().getInt(ARG_KEY_BABYID);
            mEventInfo = getArguments().getParcelable(ARG_KEY_EVENT_INFO);

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the arguments in step with deletions and the current page, so restoring from them
        // does not bring back deleted items.
        saveArguments(getArguments(), mMediaArray, mPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Inflated without a parent; the pager is built in code and added to layout_container in
        // onViewCreated.
        v = inflater.inflate(R.layout.preview_media_fragment, null);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // lay out content as fullscreen
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        super.onViewCreated(view, savedInstanceState);

        // The right slot of the bar gets a delete button only in editable mode; otherwise it is
        // restored.
        super.resetCustomTitle();
        super.setBackButton();
        if (mEditable) {
            super.setImageButton(R.layout.btn_delete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDelete();
                }
            });
        } else {
            super.restoreBarRight();
        }

        // The title is the 1-based position over the count, for example "3/5" at index 2 of five
        // items.
        updateTitle();

        mLayoutContainer = (LinearLayout) view.findViewById(R.id.layout_container);
        
        // The pager is created in code rather than inflated, then filled and sized to match its
        // container below.
        mViewPager = new CatchExpViewPager(view.getContext());
        mPagerAdapter = new PreviewPageAdapter();

        mViewPager.setAdapter(mPagerAdapter);

        // The listener is registered before the jump to mPosition, so any page-selected callback
        // from that jump goes through onPageSelected and keeps the title correct.
        mViewPager.setOnPageChangeListener(this);
        // Opens on the page saved in the arguments, which is 0 by default.
        mViewPager.setCurrentItem(mPosition);
        mViewPager.setBackgroundColor(getResources().getColor(R.color.black));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mViewPager.setLayoutParams(lp);
        mLayoutContainer.addView(mViewPager);
    }

    private boolean isShowAllMedias()
    {
        if (mBabyId == 0) {
            return false;
        }

        if (getMediaCount() == 0) {
            return false;
        }

        if (mPosition < 0 || mPosition >=getMediaCount()) {
            return false;
        }

        JSONObject mediaObj = mMediaArray.get(mPosition);
        if (mediaObj == null) {
            return false;
        }

        // src
        String srcString = mediaObj.optString("src");
        if (TextUtils.isEmpty(srcString)) {
            return false;
        }

        if (Media.isLocalFile(srcString)) {
            return false;
        }

        Mime mediaMime = Media.getMimeTypeByFile(ImageUtility.getFileNameByUrl(BabyUtility.formatPhotoUrl(srcString)));
        if (mediaMime == null) {
            mediaMime = Mime.MIME_IMAGE_JPEG;
        }

        if (Media.isMimeImage(mediaMime)) {
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {

        // Removing the adapter lets the ViewPager call destroyItem on its live pages. That clears
        // their loading listeners, so late load callbacks do not reach this fragment after its
        // view is gone.
        mViewPager.setAdapter(null);

        // showHideBar may have hidden the action bar, so it is shown again for the screen beneath.
        ActionBar actionBar = getActivity().getActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        super.onDestroyView();
    }

    private void onClickDelete()
    {

        if (getMediaCount() == 0) {
            return;
        }

        // The confirm text depends on the type of the current item: the video string for a video,
        // the photo string otherwise. Only the positive button deletes.
        ZDialogFragment.ZConfirmDialogFragment.newInstance(Media.isMimeVideo(Media.getMimeTypeByMediaObject(mMediaArray.get(mPosition))) ? R.string.event_video_suredelete : R.string.event_photo_suredelete, new ZDialogFragment.OnDialogButtonClickListener() {

            @Override
            public void doPositiveClick() {
                doDelete();
            }

            @Override
            public void doNegativeClick() {

            }
        }).show(getFragmentManager(), "confirmdialog");

    }

    /**
     * Removes the current item and clamps the index. Example: three items at index 2, after
     * removal two items, so the index becomes 1. One item at index 0 gives an empty list, the
     * index becomes -1, and it is then raised back to 0.
     */
    private void doDelete()
    {
        if (mMediaArray == null || mMediaArray.isEmpty()) {
            return;
        }

        if (mPosition < 0 || mPosition >= mMediaArray.size()) {
            return;
        }

        mMediaArray.remove(mPosition);

        if (mPosition >= mMediaArray.size()) {
            mPosition = mMediaArray.size() - 1;
        }
        if (mPosition < 0) {
            mPosition = 0;
        }

        updateTitle();
        // Because the adapter returns POSITION_NONE, this rebuilds every page, so pages after the
        // removed item show their new content.
        mPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(mPosition);

        // update result data
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("args", createResultArgs(mMediaArray)));

        // The result is set before the fragment closes, so the caller receives the emptied list
        // even when the last item was deleted.
        if (mMediaArray.isEmpty()) {
            popSelfFragment();
        }
    }

    /**
     * Works on the item at mPosition, the page being shown, not on an index taken from the view.
     * It checks the index and the src first, then takes the local or the remote branch.
     */
    private void onLongClickMedia(View view) {
        if (getMediaCount() == 0) {
            return;
        }
        if (mPosition < 0 || mPosition >= getMediaCount()) {
            return;
        }
        JSONObject mediaObj = mMediaArray.get(mPosition);
        if (mediaObj == null) {
            return;
        }

        String srcString = mediaObj.optString("src");
        if (TextUtils.isEmpty(srcString)) {
            return;
        }
        boolean isLocalFile = Media.isLocalFile(srcString);
        if (isLocalFile) {
            onLongClickLocalFile(srcString);
        } else {
            onLongClickUrlFile(view, srcString);
        }
    }

    /**
     * The Uri is turned into a path so that its file name gives both the MIME type and the name
     * used when saving. An unknown type falls back to JPEG and is handled as a photo. A type that
     * is neither photo nor video shows no menu.
     */
    private void onLongClickLocalFile(String srcString) {
        Uri where = Uri.parse(srcString);
        String whereString = VideoCapture.getPath(getContext(), where);
        final String pathName = ImageUtility.getFileNameByUrl(whereString);
        final Uri localUri = where;
        Mime mediaMime = Media.getMimeTypeByFile(pathName);
        if (mediaMime == null) {
            mediaMime = Mime.MIME_IMAGE_JPEG;
        }

        if (Media.isMimeImage(mediaMime)) {
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {

                @Override
                public void onClickItem(DialogInterface dialogInterface, int which) {
                    // Menu index 0 saves and index 1 shares, matching the order of entries in the
                    // menu array.
                    switch (which) {
                        case 0:
                            // Saving runs only in the granted callback of the storage permission
                            // request, and the toast appears only when saving reports success.
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    ActionBarBaseActivity activity = getActionBarBaseActivity();
                                    if (ImageUtility.saveLocalPhoto(activity,
                                            localUri,
                                            pathName)) {
                                        Toast.makeText(activity,
                                                getString(R.string.saved),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            break;
                        case 1:
                            ImageUtility.shareImageUri(getActionBarBaseActivity(),
                                    localUri,
                                    Mime.MIME_IMAGE.getMimeType());
                            break;
                    }
                }
            }).show(getFragmentManager(), "getPhotoMenu");
        } else if (Media.isMimeVideo(mediaMime)) {
            // Same menu as for photos, but with the video save call and the video MIME type for
            // sharing.
            ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video_share, new ZDialogFragment.OnMenuClickListener() {

                @Override
                public void onClickItem(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case 0:
                            requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                                @Override
                                public void onGranted() {
                                    ActionBarBaseActivity activity = getActionBarBaseActivity();
                                    if (ImageUtility.saveLocalVideo(activity,
                                            localUri,
                                            pathName)) {
                                        Toast.makeText(activity,
                                                getString(R.string.saved),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            break;
                        case 1:
                            ImageUtility.shareImageUri(getActionBarBaseActivity(),
                                    localUri,
                                    Mime.MIME_VIDEO.getMimeType());
                            break;
                    }
                }
            }).show(getFragmentManager(), "getVideoMenu");
        }
    }

    /**
     * For a remote item, the formatted URL is both the disk-cache key and the source of the file
     * name. Cached media opens the menu at once. Otherwise a load starts, and for a video the flag
     * makes the loading listener open the menu when the load ends.
     */
    private void onLongClickUrlFile(final View view, String srcString) {

        final String where = BabyUtility.formatPhotoUrl(srcString);
        final String pathName = ImageUtility.getFileNameByUrl(where);
        Mime mediaMime = Media.getMimeTypeByFile(pathName);
        if (mediaMime == null) {
            mediaMime = Mime.MIME_IMAGE_JPEG;
        }

        if (Media.isMimeImage(mediaMime)) {
            // look up the photo in the disk cache
            ImageLoader imageLoader = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity());
            File imageFile = imageLoader.getDiskCache().get(where);
            if (imageFile != null) {
                showPhotoShareMenu(imageFile, where, pathName);
            } else if (view instanceof PhotoView) {
                PhotoView photoView = (PhotoView)view;
                if (photoView.getPhotoUrl() != null) {
                    // A load that has already begun is not started again; its own callbacks
                    // follow.
                    if (!photoView.isLoadingStarted()) {
                        photoView.loadPhoto();
                    }
                }
            }
        } else if (Media.isMimeVideo(mediaMime)) {
            // look up the video in the disk cache
            ImageLoader videoLoader = ImageUtility.getPhotoCacheImageLoader(getActionBarBaseActivity());
            File videoFile = videoLoader.getDiskCache().get(where);
            if (videoFile == null) {
                if (view instanceof VideoImageView) {
                    VideoImageView videoImage = (VideoImageView)view;
                    if (videoImage.getVideoUrl() != null) {
                        // The flag is set before any load starts and also when a load is already
                        // running, so whichever load finishes opens the menu instead of playing.
                        mbShowVideoShareMenu = true;
                        if (!videoImage.isLoadingStarted()) {
                            videoImage.loadVideo();
                        }
                    }
                }
            } else {
                showVideoShareMenu(videoFile,
                        where,
                        pathName);
            }
        }
    }

    /**
     * Both actions read the file through the photo cache loader by URL and file name. Saving still
     * waits for the storage permission, and the toast appears only when saving reports success.
     */
    private void showPhotoShareMenu(File imagePhoto, final String url, final String pathName) {

        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_photo_share, new ZDialogFragment.OnMenuClickListener() {

            @Override
            public void onClickItem(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                ActionBarBaseActivity activity = getActionBarBaseActivity();
                                if (ImageUtility.saveCachePhoto(activity,
                                        ImageUtility.getPhotoCacheImageLoader(activity),
                                        url,
                                        pathName)) {
                                    Toast.makeText(activity,
                                            getString(R.string.saved),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    case 1:
                        ActionBarBaseActivity activity = getActionBarBaseActivity();
                        ImageUtility.shareCachePhoto(activity,
                                ImageUtility.getPhotoCacheImageLoader(activity),
                                url,
                                pathName,
                                Mime.MIME_IMAGE.getMimeType());
                        break;
                }
            }
        }).show(getFragmentManager(), "getPhotoMenu");
    }

    private void showVideoShareMenu(File imagePhoto, final String url, final String pathName) {

        // Discard if not in the front view anymore
        if (!isResumed()) {
            return;
        }

        // Same pattern as the photo menu, using the video save call and the video MIME type when
        // sharing from the cache.
        ZDialogFragment.MenuDialogFragment.newInstance(null, R.array.menu_video_share, new ZDialogFragment.OnMenuClickListener() {

            @Override
            public void onClickItem(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        requestExternalStoragePermission(new PermissionUtility.IPermissionCallback() {
                            @Override
                            public void onGranted() {
                                ActionBarBaseActivity activity = getActionBarBaseActivity();
                                if (ImageUtility.saveCacheVideo(activity,
                                        ImageUtility.getPhotoCacheImageLoader(activity),
                                        url,
                                        pathName)) {
                                    Toast.makeText(activity,
                                            getString(R.string.saved),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        break;
                    case 1:
                        ActionBarBaseActivity activity = getActionBarBaseActivity();
                        ImageUtility.shareCachePhoto(activity,
                                ImageUtility.getPhotoCacheImageLoader(activity),
                                url,
                                pathName,
                                Mime.MIME_VIDEO.getMimeType());
                        break;
                }
            }
        }).show(getFragmentManager(), "getVideoMenu");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // Keeps mPosition on the page the user swiped to, which delete and long press rely on.
        mPosition = page;
        updateTitle();
    }

    private void updateTitle() {
        // Example: index 0 with four items shows "1/4". After the last item is deleted it briefly
        // shows "1/0" before the fragment closes.
        setCustomTitle(String.format("%d/%d", mPosition + 1, getMediaCount()));
    }

    private int getMediaCount() {
        return mMediaArray != null ? mMediaArray.size() : 0;
    }

    private JSONObject getMediaByIndex(int pos) {
        // No bounds check; the adapter calls it only with positions below getCount.
        return mMediaArray != null ? mMediaArray.get(pos) : null;
    }

    /**
     * Each page is its own key object: instantiateItem returns the view, which isViewFromObject
     * compares and destroyItem removes.
     */
    private class PreviewPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getMediaCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            JSONObject mediaObj = getMediaByIndex(position);
            if (mediaObj == null) {
                return null;
            }

            Mime mediaMime = Media.getMimeTypeByMediaObject(mediaObj);
            if (Media.isMimeImage(mediaMime)) {
                return createPhotoView(container, position, mediaObj);
            } else if (Media.isMimeVideo(mediaMime)) {
                return createVideoView(container, position, mediaObj);
            }

            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed on notifyDataSetChanged, so all pages are rebuilt after
            // a deletion shifts the items.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The loading listener is detached before removal, so a load that finishes after the
            // page is gone does not trigger a menu or playback.
            if (object instanceof PhotoView) {
                PhotoView photoView = (PhotoView)object;
                photoView.setImageLoadingListener(null);
            } else if (object instanceof VideoImageView) {
                VideoImageView videoImageView = (VideoImageView)object;
                videoImageView.setImageLoadingListener(null);
            }
            container.removeView((View) object);
        }

        /**
         * The progress ring and its text are drawn at twice the size of the shared web-image
         * dimensions. Mid and max scale are both 2.0, so zoom stops at 2x. A tap on the photo or
         * beside it toggles the bars, and a long press opens the save/share menu.
         */
        private View createPhotoView(ViewGroup container, final int position, final JSONObject mediaObj) {
            final PhotoView photoView = new PhotoView(container.getContext());
            photoView.setImageLoadingListener(new PhotoLoadingListener(photoView));
            photoView.setProgressRadius(2 * container.getContext().getResources().getDimension(R.dimen.webimageview_radius));
            photoView.setProgressFontSize(2 * container.getContext().getResources().getDimension(R.dimen.webimageview_fontsize));
            photoView.setMidScale(2.0f);
            photoView.setMaxScale(2.0f);
            Media.displayToWebImageView(mediaObj.optString("src"), photoView);
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    onTapMedia();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    onTapView();
                }
            });
            photoView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no tap handling follows it.
                    onLongClickMedia(photoView);
                    return true;
                }
            });

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return photoView;
        }

        /**
         * A local src gets a play listener that holds its path and plays it at once. A missing or
         * remote src gets a listener that plays from the cache or downloads first. Tapping the
         * thumbnail toggles the bars.
         */
        private View createVideoView(ViewGroup container, final int position, final JSONObject mediaObj) {

            final VideoImageView videoImage = new VideoImageView(container.getContext());
            videoImage.setImageLoadingListener(new VideoLoadingListener(videoImage));

            String videoPath = null;
            if (mediaObj != null && mediaObj.has("src")) {
                videoPath = mediaObj.optString("src");
            }
            if (TextUtils.isEmpty(videoPath) || !Media.isLocalFile(videoPath)) {
                videoImage.setPlayHandlerOnClickListener(new VideoPlayerClickListener(videoImage));
            } else {
                videoImage.setPlayHandlerOnClickListener(new VideoPlayerClickListener(videoPath));
            }
            videoImage.setThumbnailOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHideBar();
                }
            });
            videoImage.setThumbnailOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    onLongClickMedia(videoImage);
                    return true;
                }
            });
            // The thumbnail comes from "thumb"; the video itself loads from "src".
            Media.displayToVideoImageView(mediaObj.optString("src"),
                    mediaObj.optString("thumb"),
                    videoImage);
            container.addView(videoImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return videoImage;
        }

        private void onTapMedia() {
            showHideBar();
        }

        private void onTapView() {
            showHideBar();
        }

        /**
         * Hiding the action bar also hides the status bar with the fullscreen flag; showing it
         * clears the flags, so the two bars show and hide together.
         */
        private void showHideBar() {
            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar.isShowing()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                actionBar.hide();
            } else {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                actionBar.show();
            }
        }

    }

    /**
     * Serves a pending photo menu request: whenever the view has a cache file after a load
     * completes or fails, the menu opens once and the flag is cleared.
     */
    class PhotoLoadingListener implements WebImageView.IWebImageLoadingListener {
        private PhotoView _photoView;
        public PhotoLoadingListener(PhotoView photoView) {
            _photoView = photoView;
        }

        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFailed(FailReason failReason) {

            // Failure is handled like completion, so if the view reports a cache file, a pending
            // menu request is still served.
            File photoFile = _photoView.getPhotoCacheFile();
            if (photoFile != null) {
                final String where = _photoView.getPhotoUrl();
                final String pathName = ImageUtility.getFileNameByUrl(where);
                if (mbShowPhotoShareMenu) {
                    mbShowPhotoShareMenu = false;
                    showPhotoShareMenu(photoFile, where, pathName);
                }
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            File photoFile = _photoView.getPhotoCacheFile();
            if (photoFile != null) {
                final String where = _photoView.getPhotoUrl();
                final String pathName = ImageUtility.getFileNameByUrl(where);
                if (mbShowPhotoShareMenu) {
                    mbShowPhotoShareMenu = false;
                    showPhotoShareMenu(photoFile, where, pathName);
                }
            }
        }

        @Override
        public void onLoadingCancelled() {
            // A cancelled load drops the menu request, so a later load does not open a menu the
            // user no longer expects.
            if (mbShowPhotoShareMenu) {
                mbShowPhotoShareMenu = false;
            }
        }

        @Override
        public void onLoadingProgressListener(int current, int total) {

        }
    }

    /**
     * Ends each video load by either opening the share menu, when mbShowVideoShareMenu asked for
     * it, or playing the video. A failure with no cache file only shows a download-failure toast.
     */
    class VideoLoadingListener implements VideoImageView.IWebImageLoadingListener {
        private VideoImageView _videoImage;
        public VideoLoadingListener(VideoImageView videoImage) {
            _videoImage = videoImage;
        }

        @Override
        public void onLoadingStarted() {
            Log.d("Load Video:", "started");
        }

        @Override
        public void onLoadingFailed(FailReason failReason) {
            Log.d("Load Video:", "failed");

            // Failure still goes on when the view reports a cache file, so a video already on disk
            // can be shared or played.
            File videoFile = _videoImage.getVideoCacheFile();
            if (videoFile != null) {
                final String where = _videoImage.getVideoUrl();
                final String pathName = ImageUtility.getFileNameByUrl(where);

                // show the share menu if it was requested, otherwise play
                if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(videoFile, where, pathName);
                } else {
                    playVideo(videoFile, where);
                }
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.video_download_failure),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onLoadingComplete() {
            Log.d("Load Video:", "complete");

            File videoFile = _videoImage.getVideoCacheFile();
            if (videoFile != null) {
                final String where = _videoImage.getVideoUrl();
                final String pathName = ImageUtility.getFileNameByUrl(where);

                // show the share menu if it was requested, otherwise play
                if (mbShowVideoShareMenu) {
                    mbShowVideoShareMenu = false;
                    showVideoShareMenu(videoFile, where, pathName);
                } else {
                    playVideo(videoFile, where);
                }
            }
        }

        /**
         * Copies the cached video to a temporary file named after the URL's file name. That copy
         * is played when it was made; otherwise the cache file itself is played.
         */
        private void playVideo(File videoFile, final String where) {
            final String pathName;
            pathName = ImageUtility.getFileNameByUrl(where);
            File tempFile = ImageUtility.saveCachePhotoToTempFile(getActivity(),
                    ImageUtility.getPhotoCacheImageLoader(getActivity()),
                    where,
                    pathName);
            File videoFileToPlay = videoFile;
            if (tempFile != null) {
                videoFileToPlay = tempFile;
            }
            FileUtils.playVideo(getActivity(), videoFileToPlay);
        }

        @Override
        public void onLoadingCancelled() {
            Log.d("Load Video:", "cancelled");
            // Cancelling drops a pending menu request, so the next completed load plays the video
            // instead.
            if (mbShowVideoShareMenu) {
                mbShowVideoShareMenu = false;
            }
        }

        @Override
        public void onLoadingProgressListener(int current, int total) {
            Log.d("Load Video:", String.format("progress %d / %d", current, total));
        }
    }

    /**
     * Has two modes set by the constructor: with a local path it plays that Uri directly; with a
     * view it plays the cached copy, or starts the download when there is none.
     */
    class VideoPlayerClickListener implements View.OnClickListener {
        private VideoImageView _videoImage;
        private String _videoPath;
        public VideoPlayerClickListener(VideoImageView videoImage) {
            _videoImage = videoImage;
            _videoPath = null;
        }
        public VideoPlayerClickListener(String videoPath) {
            _videoImage = null;
            _videoPath = videoPath;
        }

        @Override
        public void onClick(View v) {
            if (_videoPath != null) {
                FileUtils.playVideo(getActivity(), Uri.parse(_videoPath));
                return;
            }
            // The cached file goes through the same temporary copy step as playVideo before it is
            // played.
            File videoFile = _videoImage.getVideoCacheFile();
            if (videoFile != null) {
                final String where = _videoImage.getVideoUrl();
                final String pathName;
                pathName = ImageUtility.getFileNameByUrl(where);
                File tempFile = ImageUtility.saveCachePhotoToTempFile(getActivity(),
                        ImageUtility.getPhotoCacheImageLoader(getActivity()),
                        where,
                        pathName);
                File videoFileToPlay = videoFile;
                if (tempFile != null) {
                    videoFileToPlay = tempFile;
                }
                FileUtils.playVideo(getActivity(), videoFileToPlay);
            } else {
                // The flag is cleared before loading so that the completion callback plays the
                // video instead of opening the share menu.
                mbShowVideoShareMenu = false;
                _videoImage.loadVideo();
            }
        }
    }
}
